/*
 * Connects Gigya account events to the app's own login flow and fragment UI. On a Gigya login it
 * shows a loading dialog, saves the session token and secret in SecurePreferences, and copies
 * profile fields into SharedPreferencesWrapper. It then runs AttachToRegularLoginFlow on a
 * background thread, which calls LoginManager.loginSync with a profile built from the Gigya UID
 * and registers this object as the observer. LoginManager reports back through update with an
 * Integer status. Errors end the Gigya session and show an alert, while success and logout swap
 * the visible fragment on the UI thread.
 */
package com.galdaro.visor.loginmanager.gigya;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.galdaro.R;
import com.galdaro.visor.activities.ProtecFragmentActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.fragments.LoadingDialogFragment;
import com.galdaro.visor.fragments.LoggedGigyaFragment;
import com.galdaro.visor.loginmanager.Login;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.UIUtils;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class GigyaAccountsListener implements GSAccountsEventListener, Observer {

	private static final String TAG = GigyaAccountsListener.class.getSimpleName();
	
	private AppCompatActivity activity;
	/**
	 * Copied once from ProtecFragmentActivity.mHasDetailFragment at construction, so later changes
	 * to that static are not seen; true means the details pane is replaced, false means fragments
	 * are stacked on the menu container.
	 */
	private boolean isDetailFragment;
	
	public GigyaAccountsListener(AppCompatActivity activity) {
		this.activity = activity;
		isDetailFragment = ProtecFragmentActivity.mHasDetailFragment ;
	}

	public void updateActivity(AppCompatActivity activity){
		this.activity = activity;
	}

	@Override
	public void onLogin(GSObject eventObject, Object context) {
		// Shown first; update dismisses it only for HTTP_ERROR, LOGIN_ERROR and LOGIN_SUCCESS.
		LoadingDialogFragment.show(activity.getSupportFragmentManager());

		GSSession gSession = GSAPI.getInstance().getSession();
		// Same "gigya" preferences that the LOGOUT_SUCCESS branch clears.
		SecurePreferences pref = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);
		pref.put("key_gigya_token", gSession.getToken());
		pref.put("key_gigya_secret", gSession.getSecret());

		
		// A missing key or unparsable profile stops the copying at that field, keeps fields
		// already stored, and the app login below still starts.
		try {
			String uid = eventObject.getString("UID");
			SharedPreferencesWrapper.setGigyaUID(uid);
			
			String jsonStr = eventObject.getString("profile");
			JSONObject json = new JSONObject(jsonStr);
			SharedPreferencesWrapper.setGigyaEmail(json.getString("email"));
			// Joined with one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
			String username = json.getString("firstName").concat(" ").concat(json.getString("lastName"));
			SharedPreferencesWrapper.setGigyaUsername(username);
			SharedPreferencesWrapper.setGigyaNickname(json.getString("nickname"));
			SharedPreferencesWrapper.setGigyaPhotoURL(json.getString("photoURL"));
			SharedPreferencesWrapper.setGigyaProfileURL(json.getString("profileURL"));
			SharedPreferencesWrapper.setGigyaThumbnailURL(json.getString("thumbnailURL"));
		} catch (GSKeyNotFoundException | JSONException e) {
			e.printStackTrace();
		}
		
		// The outcome of this login comes back later through update, not through this call.
		new AttachToRegularLoginFlow().execute(eventObject);
	}
	
	private class AttachToRegularLoginFlow extends AsyncTask<GSObject, Void, String>{

		@Override
		protected String doInBackground(GSObject... args) {
			// Only the first argument is read; if it has no UID the trace is printed and no login
			// is started. The null return is not used.
			GSObject obj = args[0];
			String uid;
			try {
				uid = obj.getString("UID");
				// The Gigya UID stands in for the user name, with an empty password.
				ProfileData profile = new UserPasswordProfile(uid, "");
				LoginManager.getInstance().loginSync(profile, GigyaAccountsListener.this);
			} catch (GSKeyNotFoundException e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}

	@Override
	public void onLogout(Object context) {
		// Passes this listener so the logout result is handled in update.
		LoginManager.getInstance().logout(this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		final LoginManager loginManager = LoginManager.getInstance();
		
		// Observable.addObserver skips an observer that is already registered, so repeating this
		// on every notification adds no duplicates.
		synchronized (loginManager) {
			loginManager.addObserver(this);
		}
		
		// data must be an Integer, since a null would fail on unboxing; statuses not listed below
		// do nothing.
		Integer value = (Integer)data;
		switch (value) {
		case LoginManager.HTTP_ERROR:
			LoadingDialogFragment.dismissDialogFragment(activity.getSupportFragmentManager());
			// Ends the Gigya session so it does not stay open after the app login failed.
			GSAPI.getInstance().logout();
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
					String msg = ResourceResolver.getTextByLevel("literal_login_error_http");
					UIUtils.showAlertDialog(activity, title, msg);
				}
			});
			
			break;
			
		case LoginManager.LOGIN_ERROR:
			LoadingDialogFragment.dismissDialogFragment(activity.getSupportFragmentManager());
			Login login = loginManager.getCurrentLogin();
			// Read before posting, so the runnable shows the message as it was at notification
			// time.
			final String message = login.getMessage();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty or null message means no alert; only the dialog is dismissed.
					if(message != null && !message.isEmpty()){
						String title = ResourceResolver.getTextByLevel("text_dialog_billing_warning");
						// Turns literal backslash-n sequences from the message into real line
						// breaks, e.g. "a\\nb" becomes two lines.
						String msg = message.replace("\\n", "\n");
						UIUtils.showAlertDialog(activity, title, msg);
					}
				}
			});
			GSAPI.getInstance().logout();
			break;
			
		case LoginManager.LOGIN_SUCCESS:
			LoadingDialogFragment.dismissDialogFragment(activity.getSupportFragmentManager());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(isDetailFragment) {
						activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_menu_details, new LoggedGigyaFragment(), "Details")
						.commitAllowingStateLoss();
					} else {
						// Drops the top back-stack entry first, so the new fragment takes its
						// place on the back stack. After the state is saved the pop is refused and
						// skipped.
						try {
							activity.getSupportFragmentManager().popBackStack();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						activity.getSupportFragmentManager().beginTransaction()
						.add(R.id.content_menu_container, new LoggedGigyaFragment())
						.addToBackStack(null)
						.commitAllowingStateLoss();
					}
					
					// The login message, if any, is shown after the fragment swap, with the login
					// title instead of the warning title.
					Login login = loginManager.getCurrentLogin();
					if(login != null){
						String message = login.getMessage();
						if(message != null && !message.isEmpty()){
							String titulo = ResourceResolver.getTextByLevel("text_loginfragment_title");
							String msg = message.replace("\\n", "\n");
							UIUtils.showAlertDialog(activity, titulo, msg);
						}
					}
				}
			});
			break;

		case LoginManager.LOGOUT_SUCCESS:
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the UID and email are cleared; the other stored Gigya fields keep their
					// values.
					SharedPreferencesWrapper.setGigyaUID("");
					SharedPreferencesWrapper.setGigyaEmail("");
					
					SecurePreferences pref = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);
					pref.clear();
					
					// A null listener means the new login fragment reports no plugin events.
					Fragment fragment = GigyaFragmentChooser.getGigyaLoginFragment(null);
					
					if(isDetailFragment) {
						activity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_menu_details, fragment, "Details")
						.commit();
					} else {
						// Pops only when the back stack has entries, so an empty stack is left
						// alone.
						if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0){
							activity.getSupportFragmentManager().popBackStack();
						}
						activity.getSupportFragmentManager().beginTransaction()
						.add(R.id.content_menu_container, fragment)
						.addToBackStack(null)
						.commitAllowingStateLoss();
					}
				}
			});
			break;
		}
	}
}
