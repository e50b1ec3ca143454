/*
 * Builds, in code, a white full-screen column with a title, a message and an update button, all
 * texts taken through ResourceResolver.getTextByLevel. The fragment is the button's listener: a
 * click opens the app's store page, first through the market scheme and, when no activity takes
 * it, through the store's web address.
 */
package com.galdaro.visor.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdaro.visor.resourcesmanager.ResourceResolver;

/**
 * Shown over the screen when the kiosk server needs a newer app (extra "oldVersion"): asks the
 * user to update and opens the application's page in the store.
 */
public class UpdateFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "UpdateFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(0xFFFFFFFF);
		// Covers the screen below it, so touches must not reach it.
		layout.setClickable(true);
		// 24 dp in pixels; the cast truncates, so density 1.5 gives 36 and density 2 gives 48.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(getActivity());
		title.setText(ResourceResolver.getTextByLevel("text_update_title"));
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		layout.addView(title);

		TextView message = new TextView(getActivity());
		message.setText(ResourceResolver.getTextByLevel("text_update_app_required"));
		message.setGravity(Gravity.CENTER);
		// Vertical padding only, to space the message from the title above and the button below.
		message.setPadding(0, padding, 0, padding);
		layout.addView(message);

		Button update = new Button(getActivity());
		update.setText(ResourceResolver.getTextByLevel("text_dialog_update_button"));
		update.setOnClickListener(this);
		layout.addView(update);
		return layout;
	}

	@Override
	public void onClick(View v) {
		String packageName = getActivity().getPackageName();
		try {
			// With no activity able to handle the market scheme this throws
			// ActivityNotFoundException, which sends the user to the web address below.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
