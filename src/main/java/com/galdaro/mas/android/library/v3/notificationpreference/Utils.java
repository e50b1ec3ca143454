/*
 * Small static helpers for the notification preferences code: joining a set of strings with a
 * separator, checking for an active network connection, and reading a whole file as UTF-8 text.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class Utils {

    /**
     * {a, b} with "," gives "a,b"; an empty set gives "".
     */
    public static String toString(Set<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // The separator is added only between values, so there is none at the start or end.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, both count as not connected.
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static String getStringFromFile(String path) throws IOException {
        // Reads the whole file into memory; a missing or unreadable file raises IOException to the
        // caller.
        return FileUtils.readFileToString(new File(path), "UTF-8");
    }
}
