/*
 * Names one field of a received broadcast and its numeric type code. A code holds a base type in
 * the low 16 bits and modifiers in the high 16 bits. For example, TYPE_BYTE_ARRAY is 2 + 0x10000 =
 * 0x10002, and 0x10002 & BASE_TYPE_MASK gives 2, which is TYPE_BYTE.
 */
package com.e1c.piodevice;

public class PBroadcastReceaverDataField {
    String m_Name = "";
    int    m_Type = TYPE_VOID;

    public PBroadcastReceaverDataField(String name, int type)
    {
        m_Name = name;
        m_Type = type;
    }

    public String name()
    {
        return m_Name;
    }

    public int type()
    {
        return m_Type;
    }

    // Base types are in the range from 0x0000 to 0xffff
    public static final int BASE_TYPE_MASK = 0xffff;
    public static final int TYPE_VOID       = 0;
    public static final int TYPE_BOOL       = 1;
    public static final int TYPE_BYTE       = 2;
    public static final int TYPE_CHAR       = 3;
    public static final int TYPE_SHORT      = 4;
    public static final int TYPE_INT        = 5;
    public static final int TYPE_LONG       = 6;
    public static final int TYPE_REAL       = 7;
    public static final int TYPE_DOUBLE     = 8;
    public static final int TYPE_STRING     = 9;

    // Type modifiers are in the range from 0x0001 0000 to 0xffff 0000
    public static final int TYPE_ARRAY      = 0x10000;

    /**
     * The array types are built by addition, which here gives the same result as a bitwise or,
     * because base values never reach 0x10000.
     */
    public static final int TYPE_BYTE_ARRAY = TYPE_BYTE + TYPE_ARRAY;
    public static final int TYPE_CHAR_ARRAY = TYPE_CHAR + TYPE_ARRAY;

}
