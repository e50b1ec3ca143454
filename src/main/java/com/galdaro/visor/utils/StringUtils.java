package com.galdaro.visor.utils;

import java.text.Normalizer;

public class StringUtils {

    /**
     * An ASCII token usable in a template key: accents are dropped and every run of other
     * characters than letters and digits becomes "_", e.g. "Economía y Política" gives
     * "Economia_y_Politica".
     */
    public static String transliterate(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replaceAll("[^A-Za-z0-9]+", "_");
    }
}
