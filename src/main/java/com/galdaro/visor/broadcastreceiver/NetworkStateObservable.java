package com.galdaro.visor.broadcastreceiver;

import android.net.NetworkInfo;

import java.util.Observable;

/** Tells its observers of each change of network state; the data is the NetworkInfo (maybe null). */
public class NetworkStateObservable extends Observable {

    public void notifyNetworkChanged(NetworkInfo netInfo) {
        setChanged();
        notifyObservers(netInfo);
    }
}
