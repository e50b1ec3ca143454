/*
 * Socialize event listener that writes connection, login and logout events to the debug log and
 * has no other effect.
 */
package com.galdaro.visor.loginmanager.gigya;

import android.util.Log;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSSocializeEventListener;

public class GigyaSocializeListener implements GSSocializeEventListener {
	
	private static final String TAG = GigyaSocializeListener.class.getSimpleName();

	@Override
	public void onConnectionAdded(String provider, GSObject obj, Object context) {
		Log.d(TAG, "onConnectionAdded - GSObject: " + obj.toJsonString());
	}

    @Override
    public void onConnectionRemoved(String provider, Object context) {
        Log.d(TAG, "onConnectionRemoved - Provider: " + provider);
    }

	@Override
	public void onLogin(String provider, GSObject obj, Object context) {
		// The label and the JSON are joined without a separator.
		Log.d(TAG, "onLogin" + obj.toJsonString());		
	}

	@Override
	public void onLogout(Object context) {
		// The context is joined into the text as is, so a null shows as "null".
		Log.d(TAG, "onLogout: " + context);
	}
}
