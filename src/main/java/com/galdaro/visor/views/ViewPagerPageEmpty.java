package com.galdaro.visor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Reader page shown while its PDF is still being downloaded; the adapter replaces it with the
 * real page once the download progresses.
 */
public class ViewPagerPageEmpty extends FrameLayout {

    public ViewPagerPageEmpty(Context context) {
        super(context);
        addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
