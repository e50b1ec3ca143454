package com.galdaro.visor.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

    /** The entries that are neither null nor empty; a null array gives an empty one. */
    public static String[] clean(String[] array) {
        List<String> kept = new ArrayList<String>();
        if (array != null) {
            for (String s : array) {
                if (s != null && !s.isEmpty()) {
                    kept.add(s);
                }
            }
        }
        return kept.toArray(new String[kept.size()]);
    }
}
