package com.galdaro.mas.android.library.utils;

import java.nio.charset.Charset;

public class PMLibSecurity {

    /**
     * Obfuscates an event value for sending: each UTF-8 byte of text is shifted up by number
     * (mod 256) and written as two lowercase hex digits. The receiver shifts back by the same number.
     */
    public static String encriptMetadataToHex(String text, int number) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(Charset.forName("UTF-8"))) {
            hex.append(String.format("%02x", (b + number) & 0xFF));
        }
        return hex.toString();
    }
}
