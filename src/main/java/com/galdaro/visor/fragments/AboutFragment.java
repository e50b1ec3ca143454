/*
 * Builds its view in code with no layout resource: a centered vertical column holding a title
 * looked up by text key and a line with the app name followed by its version.
 */
package com.galdaro.visor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.AppUtils;

/**
 * "About" screen of the side menu: the application name and its version.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Converts 16 dp to pixels: at density 2.0 this is 32 px, used around the column and above
		// the version line.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(getActivity());
		title.setText(ResourceResolver.getTextByLevel("text_about_title"));
		title.setTextSize(22);
		layout.addView(title);

		TextView app = new TextView(getActivity());
		app.setText(AppUtils.getAppName(getActivity()) + " " + AppUtils.getAppVersion(getActivity()));
		// Only top padding, to separate the version line from the title.
		app.setPadding(0, padding, 0, 0);
		layout.addView(app);
		return layout;
	}
}
