package com.galdaro.mas.android.library.utils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /** The whole stream read as UTF-8 text, or null if it cannot be read; the stream is left open. */
    public static String streamToString(InputStream is) {
        try {
            return org.apache.commons.io.IOUtils.toString(is, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
