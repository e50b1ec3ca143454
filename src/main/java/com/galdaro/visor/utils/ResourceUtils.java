package com.galdaro.visor.utils;

import com.galdaro.visor.application.VisorApp;

public class ResourceUtils {

    public static boolean isNinePatch(String fileName) {
        return fileName.endsWith(".9.png");
    }

    /** The id of the app's string resource with that name, or 0 when there is none. */
    public static int getIdStringByName(String name) {
        VisorApp app = VisorApp.getInstance();
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }
}
