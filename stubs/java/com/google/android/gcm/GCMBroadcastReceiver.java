// Stand-in for the legacy GCM client library (not served): hands GCM broadcasts to the app's GCM service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The target is the manifest's service that extends GCMBaseIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMRegistrar.deliver(context, new Intent(intent));
	}
}
