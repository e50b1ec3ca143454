/*
 * Builds Gigya screen-set plugin fragments, taking the screen names from AppConfig: the
 * login/registration one has a listener and a loading indicator, while the profile-update one has
 * neither.
 */
package com.galdaro.visor.loginmanager.gigya;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSPluginFragment;
import com.galdaro.visor.flowmanager.AppConfig;

public class GigyaFragmentChooser {
	public static GSPluginFragment getGigyaLoginFragment(GigyaPluginListener listener) {
		GSObject loginParams = new GSObject();
		loginParams.put("screenSet", AppConfig.getInstance().getGigyaRegistrationLoginScreen());
		// The value -2 is passed to the plugin exactly as given.
		loginParams.put("sessionExpiration", -2);
		GSPluginFragment loginFragment = GSPluginFragment.newInstance("accounts.screenSet", loginParams, false);
		// The listener may be null, as it is when GigyaAccountsListener rebuilds the login screen.
		loginFragment.setPluginListener(listener);
		loginFragment.setShowLoadingProgress(true);
		return loginFragment;
	}
	
	public static GSPluginFragment getGigyaProfileFragment() {
		GSObject profileParams = new GSObject();
		profileParams.put("screenSet", AppConfig.getInstance().getGigyaProfileUpdateScreen());
		return GSPluginFragment.newInstance("accounts.screenSet", profileParams, false);
	}
}
