/*
 * Encodes with Android's Base64; without lineBreaks the output is a single NO_WRAP line.
 */
package com.e1c.player;

import android.util.Base64;

public class PBase64 {

    public static String encodeToString(byte[] data, boolean lineBreaks) {
        return Base64.encodeToString(data, lineBreaks ? Base64.DEFAULT : Base64.NO_WRAP);
    }
}
