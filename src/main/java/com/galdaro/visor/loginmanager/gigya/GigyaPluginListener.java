/*
 * Plugin listener that writes load and event payloads as JSON to the debug log; errors are
 * ignored.
 */
package com.galdaro.visor.loginmanager.gigya;

import android.util.Log;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSPluginListener;

public class GigyaPluginListener implements GSPluginListener {
	
	private static final String TAG = GigyaPluginListener.class.getSimpleName();

    @Override
    public void onLoad(GSPluginFragment fragment, GSObject event) {
        Log.d(TAG, "onLoad: " + event.toJsonString());
    }

    /**
     * Errors from the plugin are dropped without being logged.
     */
    @Override
    public void onError(GSPluginFragment fragment, GSObject event) {}

    @Override
    public void onEvent(GSPluginFragment fragment, GSObject event) {
        Log.d(TAG, "onEvent: " + event.toJsonString());
    }
}
