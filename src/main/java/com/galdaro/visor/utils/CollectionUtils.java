package com.galdaro.visor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** The elements of b that are also in a, in b's order, as a List. */
    public static <T> Collection<T> intersect(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> result = new ArrayList<T>();
        for (T item : b) {
            if (a.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
