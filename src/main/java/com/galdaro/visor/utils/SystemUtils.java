package com.galdaro.visor.utils;

public class SystemUtils {

    private static final String TAG = LogUtils.makeTagName(SystemUtils.class);

    public static int getNumCores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /** Reports an error the app recovered from; here it goes to the error log. */
    public static void sendHandledException(Throwable t) {
        LogUtils.errorLog(TAG, "Handled exception", t);
    }

    public static void sendHandledException(String message) {
        sendHandledException(new Exception(message));
    }
}
