package com.galdaro.visor.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlHelper {

    private static final String URL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    /** Percent-escapes (as UTF-8) every character that may not stand in a URL; the rest is kept. */
    public static String stringByAddingPercentEscapesUsingEncoding(String url) throws UnsupportedEncodingException {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            int codePoint = url.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            if (URL_CHARS.indexOf(codePoint) >= 0) {
                escaped.append(ch);
            } else {
                for (byte b : ch.getBytes("UTF-8")) {
                    escaped.append(String.format("%%%02X", b & 0xFF));
                }
            }
            i += Character.charCount(codePoint);
        }
        return escaped.toString();
    }

    /** The URL with its percent-escapes decoded as UTF-8, or null when it is malformed. */
    public static String decodeURL(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
