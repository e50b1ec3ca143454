/*
 * A broadcast receiver for connectivity changes that reads the current active network and passes
 * it to VisorApp.networkStateChanged, which tells the network state observers.
 */
package com.galdaro.visor.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galdaro.visor.application.VisorApp;

/** Hands each connectivity change to VisorApp, which tells the network state observers. */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and that null is passed on
        // unchanged.
        VisorApp.getInstance().networkStateChanged(cm.getActiveNetworkInfo());
    }
}
