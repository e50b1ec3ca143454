package com.galdaro.visor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.R;

/**
 * Tablet issue carousel: the weekly tablet screen with its addons and editions side panels,
 * without the strip of past issues.
 */
public class SingleViewFragmentTablet extends WeeklyViewFragmentTablet11 {

	{
		mLayoutId = R.layout.weekly;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.weekly_horiz_scrollview).setVisibility(View.GONE);
		return view;
	}
}
