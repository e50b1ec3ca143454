package com.galdaro.visor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Handset issue carousel (layout "single" with the horizontal addons pager): the addons panel
 * fades in when the current issue has addons and fades out when it has none.
 */
public class SingleViewFragmentHandset11 extends SingleViewFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mAddonsPanel.setVisibility(getAddonsAdapterCount() > 0 ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	protected void updateVisibilityAddonsView() {
		boolean show = getAddonsAdapterCount() > 0;
		mAddonsPanel.animate().cancel();
		if (show) {
			if (mAddonsPanel.getVisibility() != View.VISIBLE) {
				mAddonsPanel.setAlpha(0f);
				mAddonsPanel.setVisibility(View.VISIBLE);
			}
			mAddonsPanel.animate().alpha(1f).setDuration(ANIMATIONS_DURATION);
		} else if (mAddonsPanel.getVisibility() == View.VISIBLE) {
			mAddonsPanel.animate().alpha(0f).setDuration(ANIMATIONS_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					mAddonsPanel.setVisibility(View.GONE);
				}
			});
		}
	}
}
