package com.galdaro.visor.utils;

import com.galdaro.BuildConfig;

public class VersionNameUtils {

    /**
     * Compares the app's versionName with version, number by number ("2.9.1" against "2.10"):
     * -1 if the app's is lower, 0 if equal, 1 if higher. A missing number counts as 0; a part that
     * is not a number throws NumberFormatException.
     */
    public static int compareTo(String version) {
        String[] mine = BuildConfig.VERSION_NAME.split("\\.");
        String[] other = version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, other.length); i++) {
            long a = i < mine.length ? Long.parseLong(mine[i].trim()) : 0;
            long b = i < other.length ? Long.parseLong(other[i].trim()) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
