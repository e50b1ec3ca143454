/*
 * Builds a message bar in code and adds it, hidden, to the bottom of the activity's content view.
 * The bar is a horizontal row with a message and an optional action text. show fills in the texts,
 * fades the bar in if it is hidden and, unless the message is permanent, posts a Handler runnable
 * that hides it after 5000 ms. Any later show, hide or clear removes that pending runnable first.
 * The last message is kept in fields so it can go into a Bundle and be shown again on restore.
 */
package com.galdaro.visor.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar at the bottom of an activity with a message and an action button. A permanent message stays
 * until the action is tapped or the bar is cleared; any other hides itself after a while.
 */
public class MessageBar {

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    /**
     * Time in ms a message that is not permanent stays on screen.
     */
    private static final int HIDE_DELAY = 5000;
    private static final int FADE_DURATION = 300;
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String STATE_SHOWING = "messagebar_showing";
    private static final String STATE_MESSAGE = "messagebar_message";
    private static final String STATE_ACTION = "messagebar_action";
    private static final String STATE_PERMANENT = "messagebar_permanent";

    private final LinearLayout mContainer;
    private final TextView mMessageView;
    private final TextView mActionView;
    private final Handler mHandler = new Handler();
    private OnMessageClickListener mClickListener;
    /**
     * The last shown values; hide does not clear them, but after a hide the saved state has
     * showing false and restore skips them.
     */
    private String mMessage;
    private String mAction;
    private boolean mPermanent;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MessageBar(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // 12 dp in pixels: at density 2 this is 24 px.
        int pad = (int) (12 * density);

        mContainer = new LinearLayout(activity);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        mContainer.setBackgroundColor(0xEE323232);
        mContainer.setPadding(pad, pad, pad, pad);
        mContainer.setVisibility(View.GONE);

        mMessageView = new TextView(activity);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // With width 0 and weight 1, the message takes the leftover width and the action keeps its
        // natural width at the right.
        mContainer.addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mActionView = new TextView(activity);
        mActionView.setTextColor(0xFF33B5E5);
        mActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mActionView.setPadding(pad, 0, 0, 0);
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides before calling the listener, so a show from inside the listener fades the
                // bar in again. The listener receives null as the token.
                hide();
                if (mClickListener != null) {
                    mClickListener.onMessageClick(null);
                }
            }
        });
        mContainer.addView(mActionView);

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The BOTTOM gravity in these layout params puts the bar at the bottom of the content
        // frame.
        content.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setOnClickListener(OnMessageClickListener listener) {
        mClickListener = listener;
    }

    public void show(String message, String actionText, boolean permanent) {
        mMessage = message;
        mAction = actionText;
        mPermanent = permanent;
        // Removes a pending hide, so the timer of an earlier message cannot hide this one early.
        mHandler.removeCallbacks(mHideRunnable);

        mMessageView.setText(message);
        mActionView.setText(actionText);
        mActionView.setVisibility(actionText != null ? View.VISIBLE : View.GONE);
        // Fades in only from hidden; changing the text of a visible bar has no fade.
        if (mContainer.getVisibility() != View.VISIBLE) {
            mContainer.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION);
            mContainer.startAnimation(fadeIn);
        }
        // Raises the bar above content children added after it.
        mContainer.bringToFront();
        if (!permanent) {
            mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    public boolean isShowing() {
        return mContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the bar at once and takes it out of the activity.
     */
    public void clear() {
        mHandler.removeCallbacks(mHideRunnable);
        // Stops a fade-in that is still running.
        mContainer.clearAnimation();
        mContainer.setVisibility(View.GONE);
        if (mContainer.getParent() != null) {
            ((ViewGroup) mContainer.getParent()).removeView(mContainer);
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putBoolean(STATE_SHOWING, isShowing());
        state.putString(STATE_MESSAGE, mMessage);
        state.putString(STATE_ACTION, mAction);
        state.putBoolean(STATE_PERMANENT, mPermanent);
        return state;
    }

    /**
     * Shows again the message that was showing when the state was saved; null (nothing saved, as
     * when the bar was not showing) restores nothing.
     */
    public void onRestoreInstanceState(Bundle state) {
        // getBoolean gives false for a missing key, so a bundle without the showing flag restores
        // nothing.
        if (state != null && state.getBoolean(STATE_SHOWING)) {
            show(state.getString(STATE_MESSAGE), state.getString(STATE_ACTION), state.getBoolean(STATE_PERMANENT));
        }
    }

    private void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        // Hides at once, without a fade.
        mContainer.setVisibility(View.GONE);
    }
}
