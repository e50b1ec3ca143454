package com.galdaro.mas.android.library.v3.model.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Notificación recibida del servidor MAS en un mensaje push. Extras del mensaje: "message" (texto),
 * "title" y, en una notificación URL, "url" y "mode" (FULL_SCREEN, por defecto, o BROWSER).
 */
public abstract class MASNotification {

    public enum TYPE {
        URL
    }

    private static final String CHANNEL = "mas";

    private final TYPE mType;

    protected MASNotification(TYPE type) {
        mType = type;
    }

    public TYPE getType() {
        return mType;
    }

    /**
     * @return the notification the extras of a push message carry, or null for a plain message
     */
    public static MASNotification fromExtras(Bundle extras) {
        String url = extras == null ? null : extras.getString("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new URLNotification(url, "BROWSER".equalsIgnoreCase(extras.getString("mode")) ? URLNotification.MODE.BROWSER : URLNotification.MODE.FULL_SCREEN);
    }

    /**
     * Shows a push message with a text as a system notification. Tapping it opens a BROWSER URL
     * notification's page, or else the app's launcher activity with the message extras and
     * "fromNotification".
     */
    public static void show(Context context, Bundle extras) {
        String message = extras == null ? null : extras.getString("message");
        if (TextUtils.isEmpty(message)) {
            return;
        }
        MASNotification notification = fromExtras(extras);
        Intent open = notification != null && ((URLNotification) notification).getMode() == URLNotification.MODE.BROWSER
                ? ((URLNotification) notification).getActionIntent(context)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtras(extras).putExtra("fromNotification", true);
        String app = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, app, NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = (int) System.currentTimeMillis();
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(extras.getString("title", app)).setContentText(message).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
