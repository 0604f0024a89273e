/*
 * Turns each received broadcast into one string for its owner. Every declared field whose extra is
 * present is read with the getter for its type, made into bytes, base64-encoded on one line and
 * joined with '#', and sendData gets the result with a closing ';'. The field map is stored as
 * passed, not copied, so the owner and this receiver see the same entries.
 */
package com.e1c.piodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.player.PBase64;
import com.e1c.player.PLogger;

import java.nio.charset.Charset;
import java.util.HashMap;

// hands the declared extras of each broadcast to its owner as "name:<base64>#name:<base64>;"
public class PBroadcastReceaverWraper extends BroadcastReceiver {

    private final PBroadcastReceaver m_Owner;
    private final HashMap<String, PBroadcastReceaverDataField> m_fields;

    public PBroadcastReceaverWraper(PBroadcastReceaver owner, HashMap<String, PBroadcastReceaverDataField> fields) {
        m_Owner = owner;
        m_fields = fields;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PLogger.write("PBroadcastReceaverWraper::onReceive: " + intent.getAction());
        String res = "";
        // HashMap order, so the pairs need not follow the order the fields were declared in.
        for (PBroadcastReceaverDataField field : m_fields.values()) {
            String name = field.name();
            // Absent extras are skipped, so the getters' defaults such as false or 0 are never
            // sent as values.
            if (!intent.hasExtra(name)) {
                continue;
            }
            Object value;
            switch (field.type()) {
                case PBroadcastReceaverDataField.TYPE_BOOL:       value = intent.getBooleanExtra(name, false); break;
                case PBroadcastReceaverDataField.TYPE_BYTE:       value = intent.getByteExtra(name, (byte) 0); break;
                case PBroadcastReceaverDataField.TYPE_CHAR:       value = intent.getCharExtra(name, '\0'); break;
                case PBroadcastReceaverDataField.TYPE_SHORT:      value = intent.getShortExtra(name, (short) 0); break;
                case PBroadcastReceaverDataField.TYPE_INT:        value = intent.getIntExtra(name, 0); break;
                case PBroadcastReceaverDataField.TYPE_LONG:       value = intent.getLongExtra(name, 0L); break;
                case PBroadcastReceaverDataField.TYPE_REAL:       value = intent.getFloatExtra(name, 0f); break;
                case PBroadcastReceaverDataField.TYPE_DOUBLE:     value = intent.getDoubleExtra(name, 0d); break;
                case PBroadcastReceaverDataField.TYPE_STRING:     value = intent.getStringExtra(name); break;
                case PBroadcastReceaverDataField.TYPE_BYTE_ARRAY: value = intent.getByteArrayExtra(name); break;
                case PBroadcastReceaverDataField.TYPE_CHAR_ARRAY: value = intent.getCharArrayExtra(name); break;
                default:
                    PLogger.write("PBroadcastReceaverWraper::onReceive: type not supported " + field.type());
                    continue;
            }
            // The string and array getters give null when the extra holds another type, and such a
            // field is left out.
            if (value == null) {
                continue;
            }
            byte[] bytes;
            // Byte arrays go as they are; anything else goes as UTF-8 text, so an int 7 becomes
            // "7" and then "Nw==".
            if (value instanceof byte[]) {
                bytes = (byte[]) value;
            }
            else if (value instanceof char[]) {
                bytes = new String((char[]) value).getBytes(Charset.forName("UTF-8"));
            }
            else {
                bytes = value.toString().getBytes(Charset.forName("UTF-8"));
            }
            // Only later pairs get a '#': barcode "460" then count 3 give
            // "barcode:NDYw#count:Mw==".
            res += (res.isEmpty() ? "" : "#") + name + ":" + PBase64.encodeToString(bytes, false);
        }
        // With no field present the owner still gets a lone ";".
        m_Owner.sendData(res + ";");
    }
}
