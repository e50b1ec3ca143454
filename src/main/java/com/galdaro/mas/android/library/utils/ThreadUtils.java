package com.galdaro.mas.android.library.utils;

public class ThreadUtils {

    /** Sleeps; an interrupt only ends the sleep early. */
    public static void silentSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken early: nothing to do
        }
    }
}
