package com.apptimize;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtil {
    // The SHA-256 digest in lower-case hex, so it can stand in a file name.
    static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
