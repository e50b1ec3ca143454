/*
 * Kiosk mosaic screen for multi-kiosk mode, which also drives periodic login prompts and re-login.
 * onCreate picks a web view layout when the config asks for it and the device is online, and can
 * add an update fragment. mIsOpeningCabecera tells the app's own navigation apart from leaving the
 * screen, so that onPause sends the visit-end metric only in the second case. onResume may show
 * the login dialog on a timer. As an Observer, update() handles two roles: foreground or reload
 * signals start a re-login, and any other observable delivers an integer login result from the
 * login flow.
 */
package com.galdaro.visor.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.broadcastreceiver.AppEnterForeground;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.UpdateFragment;
import com.galdaro.visor.loginmanager.DialogLoginFragment;
import com.galdaro.visor.loginmanager.Login;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.ImageLoaderWrapper;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SecurePreferences;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.UIUtils;

import java.util.Observable;
import java.util.Observer;

public class MultiCabeceraActivity extends ProtecFragmentActivity implements Observer {

    /**
     * Set by startActivity and cleared in onResume; onPause reads it to skip the visit-end event
     * when this screen opened another activity.
     */
    private boolean mIsOpeningCabecera;
    private boolean dialogVisible = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.getInstance().isMulticabeceraWebView() && NetworkUtils.isConnected()) {
            setContentView(R.layout.activity_multicabecera_webview);
        } else {
            setContentView(R.layout.activity_multicabecera);
        }

        init();

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }


        // An oldVersion extra adds the update fragment on top of the main layout.
        if (extras != null && extras.getBoolean("oldVersion", false)) {
            Fragment fg = new UpdateFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, fg, UpdateFragment.TAG).commit();
        }

        // Clear the image cache.
        ImageLoaderWrapper.clearCache();

        // A reload runs the same path as returning to the foreground, but the marker observable
        // forces the re-login regardless of timing.
        if (getIntent().getBooleanExtra("EXTRA_KEY_WAS_RELOADED", false)) {
            update(new MulticabeceraObservable(), "EXTRA_KEY_WAS_RELOADED");
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every activity launched from here goes through this override, including the home intent
        // started by the inherited back-key handler.
        mIsOpeningCabecera = true;
        super.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ImageLoaderWrapper.pause();

        if (!mIsOpeningCabecera) {
            sendEventVisitKioskEnd("mosaic");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation is also recorded as a mosaic interaction.
        sendEventKioskInteraction(false, "mosaic");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so the login success dialog can be shown again after each resume.
        this.dialogVisible = false;

        ImageLoaderWrapper.resume();

        mIsOpeningCabecera = false;

        sendEventKioskInteraction(false, "mosaic");
        // Called after the interaction event; the lazy visit-end event is only created if none is
        // already registered.
        initEventVisitKioskEnd(); // Entrando en la cabecera se inicia el evento lazy visitkioskend.

        // The dialog is considered only when an entitlements service is configured, the user is
        // logged out, the stored timestamp is not negative and showLoginDialogTime is positive, in
        // minutes.
        if (AppConfig.getInstance().getURLService("entitlementsService") != null && !LoginManager.getInstance().isLogged()
                && SharedPreferencesWrapper.getLastLoginDialogShown() >= 0
                && VisorApp.getInstance().config.getOptionValueInteger("showLoginDialogTime", ResourceResolver.Level.GLOBAL_PAYLOAD).intValue() > 0) {
            long date = System.currentTimeMillis();
            long time = date - SharedPreferencesWrapper.getLastLoginDialogShown();
            // With showLoginDialogTime 30, the limit is 30 * 1000 * 60 = 1,800,000 ms, so the
            // dialog appears once more than 30 minutes have passed since it was last shown, and
            // then the timestamp is reset to now.
            if (NetworkUtils.isConnected() && time > VisorApp.getInstance().config.getOptionValueInteger("showLoginDialogTime", ResourceResolver.Level.GLOBAL_PAYLOAD).intValue() * 1000 * 60) {
                showLoginDialog();
                SharedPreferencesWrapper.saveLastLoginDialogShown(date);
            }
        }

        // Iniciar el manager de eventos
        VisorApp.getInstance().startEventManager();
    }

    public void showLoginDialog() {
        // An existing login dialog fragment is left in place instead of stacking a second one.
        if (DialogLoginFragment.getDialogFragment(getSupportFragmentManager()) == null) {
            DialogLoginFragment dialog = DialogLoginFragment.newInstance(this, new DialogLoginFragment.DialogLoginFragmentCallback() {
                @Override
                public void onLogin() {

                }
            });
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "loadingDialog");
            } else {
                LogUtils.wtf("TAG", "No se ha podido mostrar el dialogo de Login.");
            }
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Foreground and reload signals return early, so they never reach the result switch or the
        // observer removal below.
        if (observable instanceof AppEnterForeground || observable instanceof MulticabeceraObservable) {
            VisorApp.getInstance().checkIfResetApp(this);

            int reloginTime = AppConfig.getInstance().getOptionValueInteger("reloginTime", ResourceResolver.Level.GLOBAL_PAYLOAD);
            // && binds tighter than ||, so this reads as (reloginTime > 0 and logged in) or a
            // reload.
            if (reloginTime > 0 && LoginManager.getInstance().isLogged() || (observable instanceof MulticabeceraObservable)) {
                long timeUserWentBackground = SharedPreferencesWrapper.getTimeUserWentBackground();
                // For example, with reloginTime 15, re-login runs once the app spent more than
                // 900,000 ms in the background; a reload skips the time check.
                if (System.currentTimeMillis() - timeUserWentBackground > reloginTime * 60 * 1000 || observable instanceof MulticabeceraObservable) {
                    Login mLogin = LoginManager.getInstance().getCurrentLogin();

                    SecurePreferences preferences = new SecurePreferences(VisorApp.getInstance(), "gigya", "PLACEHOLDER_SECURE_PREFS_KEY", true);

                    String gigyaToken = preferences.getString("key_gigya_token");
                    String gigyaSecret = preferences.getString("key_gigya_secret");

                    // The stored Gigya session is restored only when both token and secret are
                    // present.
                    if (gigyaToken != null && gigyaSecret != null) {
                        GSAPI.getInstance().setSession(new GSSession(gigyaToken, gigyaSecret));
                    }

                    GSSession gsSession = GSAPI.getInstance().getSession();

                    // Re-logs in with the stored profile data and passes this activity as the
                    // observer of the result.
                    if (mLogin != null) {
                        LoginManager.getInstance().login(mLogin.getProfileData(), this);
                    }

                }
            }

            return;
        }

        final LoginManager loginManager = LoginManager.getInstance();
        // Any observable other than the two above is expected to pass an Integer login result
        // code.
        int loginResult = (Integer) data;
        switch (loginResult) {
            case LoginManager.LOGIN_SUCCESS:
                showLoginSuccessDialog();
                break;
            // On error, the Gigya session is logged out first when the config has Gigya data, then
            // the current login.
            case LoginManager.LOGIN_ERROR:

                if (AppConfig.getInstance().hasGigyaData()) {
                    GSAPI.getInstance().logout();
                }
                LoginManager.getInstance().getCurrentLogin().logout();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Login mLogin = loginManager.getCurrentLogin();
                        String message = mLogin.getMessage();
                        int action = mLogin.getmAction();

                        if (message != null && !message.isEmpty()) {
                            Toast.makeText(MultiCabeceraActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        // Action 1 reopens the login dialog; any other action only shows the
                        // message.
                        switch (action) {
                            case 1:
                                showLoginDialog();
                                break;
                            default:
                                break;
                        }

                    }
                });
                break;
            default:
                break;
        }

        // The activity stops observing after one result, so later login results do not reach it
        // until it is registered again.
        loginManager.deleteObserver(this);
    }

    private void showLoginSuccessDialog() {
        Login mLogin = LoginManager.getInstance().getCurrentLogin();
        if (mLogin != null) {
            final String message = mLogin.getMessage();
            // Posted to the main looper because update may be called off the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // dialogVisible allows at most one success dialog until the next onResume.
                    if (message != null && !message.isEmpty() && !dialogVisible) {
                        String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
                        // Turns literal backslash-n sequences in the message into real line
                        // breaks.
                        String mensaje = message.replace("\\n", "\n");
                        UIUtils.showAlertDialog(MultiCabeceraActivity.this, title, mensaje);
                        dialogVisible = true;
                    }
                }
            });
        }
    }

    /**
     * Marker type that lets update tell a reload started by this activity apart from other
     * observables.
     */
    private class MulticabeceraObservable extends Observable {
    }

}
