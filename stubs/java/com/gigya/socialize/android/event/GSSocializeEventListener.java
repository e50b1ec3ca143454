// Stand-in for the old Gigya Android SDK (not served): social login and connection events.
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSSocializeEventListener {
	void onConnectionAdded(String provider, GSObject user, Object context);

	void onConnectionRemoved(String provider, Object context);

	void onLogin(String provider, GSObject user, Object context);

	void onLogout(Object context);
}
