/*
 * Parses a parameter string into named values that can be read as text or as a number, with an
 * empty value for a name that is absent.
 */
package com.e1c.player;

import java.util.HashMap;

// parameter string: "name=value;name=value;..."
public class PParameters {

    private final HashMap<String, Value> m_values = new HashMap<String, Value>();

    public static PParameters fromStringList(String strParams) {
        PParameters parameters = new PParameters();
        for (String item : strParams.split(";")) {
            // Items without '=' are dropped; the first '=' splits, so "a=b=c" gives a the value
            // "b=c", and a repeated name keeps its last value.
            int pos = item.indexOf('=');
            if (pos >= 0) {
                parameters.m_values.put(item.substring(0, pos), new Value(item.substring(pos + 1)));
            }
        }
        return parameters;
    }

    public Value getValue(String name) {
        Value value = m_values.get(name);
        return value != null ? value : new Value("");
    }

    public static class Value {
        private final String m_value;

        Value(String value) {
            m_value = value;
        }

        public String toStringVal() {
            return m_value;
        }

        public long toLong(int radix, long defaultValue) {
            try {
                // A value that does not parse, the empty one included, gives defaultValue; "ff" is
                // 255 in radix 16.
                return Long.parseLong(m_value, radix);
            }
            catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}
