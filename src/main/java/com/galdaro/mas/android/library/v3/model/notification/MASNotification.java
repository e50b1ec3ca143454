package com.galdaro.mas.android.library.v3.model.notification;

/**
 * Notificación recibida del servidor MAS.
 */
public abstract class MASNotification {

    public enum TYPE {
        URL
    }

    private final TYPE mType;

    protected MASNotification(TYPE type) {
        mType = type;
    }

    public TYPE getType() {
        return mType;
    }
}
