package com.galdaro.visor.utils;

import android.app.AlertDialog;
import android.content.Context;

public class UIUtils {

    /** A cancelable dialog with the title, the message and one "Ok" button. */
    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }
}
