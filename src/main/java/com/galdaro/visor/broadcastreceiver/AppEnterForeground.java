package com.galdaro.visor.broadcastreceiver;

import java.util.Observable;

/** Tells its observers that the app came back to the foreground. */
public class AppEnterForeground extends Observable {

    public void notifyAppEnterForeground() {
        setChanged();
        notifyObservers();
    }
}
