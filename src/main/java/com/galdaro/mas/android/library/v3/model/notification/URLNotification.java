package com.galdaro.mas.android.library.v3.model.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Notificación que abre una URL: a pantalla completa sobre la app o en el navegador.
 */
public class URLNotification extends MASNotification {

    public enum MODE {
        FULL_SCREEN, BROWSER
    }

    private final String mUrl;
    private final MODE mMode;

    public URLNotification(String url, MODE mode) {
        super(TYPE.URL);
        mUrl = url;
        mMode = mode;
    }

    public MODE getMode() {
        return mMode;
    }

    public Intent getActionIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
    }
}
