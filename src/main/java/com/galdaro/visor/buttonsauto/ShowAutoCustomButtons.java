package com.galdaro.visor.buttonsauto;

import android.app.Activity;
import android.content.Intent;

import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.Constants;
import com.galdaro.visor.custombutton.AccessChecker;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.TileMenu;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;

/**
 * Opens the configured autoplay custom button (AppConfig.getCustomButtonAuto) in WebActivity once
 * its activity is showing. A button URL plays by itself only once: when its page is closed it is
 * marked disabled, and it stays an ordinary menu tile.
 */
public class ShowAutoCustomButtons {

    private Activity mActivity;
    private final TileMenu mButton;
    private boolean mPending;
    private boolean mOpened;

    private ShowAutoCustomButtons(Activity activity, TileMenu button) {
        mActivity = activity;
        mButton = button;
    }

    public static ShowAutoCustomButtons insertAutoCustomButton(Activity activity) {
        return new ShowAutoCustomButtons(activity, AppConfig.getInstance().getCustomButtonAuto());
    }

    /** Queues the button if there is one that has not played yet and the user may open it. */
    public void show() {
        mPending = mButton != null && !SharedPreferencesWrapper.isAutoCustomButtonDisabled(mButton.getUrl())
                && new AccessChecker(null).isAccesible(mButton);
    }

    public void onResumeActivity() {
        if (mPending && NetworkUtils.isConnected()) {
            mPending = false;
            mOpened = true;
            mActivity.startActivityForResult(new Intent(mActivity, WebActivity.class)
                    .putExtra(WebActivity.FROM_CUSTOM_BUTTON, true)
                    .putExtra(WebActivity.URI_WEB, mButton.getUrl())
                    .putExtra(WebActivity.AUTOSCALE, true)
                    .putExtra(WebActivity.URI_NAME, mButton.getDisplayText()),
                    Constants.REQUEST_CODE_AUTO_CUSOM_BUTTONS);
        }
    }

    /** An activity that finishes before the button opened drops it. */
    public void onPauseActivity() {
        if (mActivity.isFinishing()) {
            mPending = false;
        }
    }

    public void onDestroyActivity() {
        mPending = false;
        mActivity = null;
    }

    /** Back from the button's page: it is not played by itself again. */
    public void onActivityResult() {
        if (mOpened) {
            mOpened = false;
            SharedPreferencesWrapper.saveAutoCustomButtonDisabled(mButton.getUrl());
        }
    }
}
