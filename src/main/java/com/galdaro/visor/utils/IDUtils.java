package com.galdaro.visor.utils;

/**
 * Packs the ids of a downloaded edition into one internal id ("sys#tpu#pub#dummy") and back. The
 * id is also a SharedPreferences file name and a LIKE pattern, so the separator is none of '/',
 * '_' and '%'.
 */
public class IDUtils {

    private static final String SEPARATOR = "#";

    public static String generatedInternalId(String idSys, String idTpu, String idPub, String idDummy) {
        return idSys + SEPARATOR + idTpu + SEPARATOR + idPub + SEPARATOR + idDummy;
    }

    private static String part(String id, int index) {
        String[] parts = id.split(SEPARATOR, -1);
        return index < parts.length ? parts[index] : "";
    }

    public static String getIdSys(String id) {
        return part(id, 0);
    }

    public static String getIdTPU(String id) {
        return part(id, 1);
    }

    public static String getIdPub(String id) {
        return part(id, 2);
    }

    public static String getIdDummy(String id) {
        return part(id, 3);
    }
}
