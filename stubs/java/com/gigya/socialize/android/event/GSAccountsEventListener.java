// Stand-in for the old Gigya Android SDK (not served): account login/logout events.
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSAccountsEventListener {
	void onLogin(GSObject account, Object context);

	void onLogout(Object context);
}
