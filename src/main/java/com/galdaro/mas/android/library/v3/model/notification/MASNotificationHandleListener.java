package com.galdaro.mas.android.library.v3.model.notification;

/**
 * Quien atiende una notificación MAS recibida.
 */
public interface MASNotificationHandleListener {
}
