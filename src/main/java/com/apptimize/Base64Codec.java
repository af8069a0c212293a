/*
 * Decodes Base64 text with Android's default flags into raw bytes.
 */
package com.apptimize;

import android.util.Base64;

class Base64Codec {
    static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
