package com.galdaro.visor.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Modal spinner shown while something loads. Every dialog of the app (this one, the billing and
 * the login dialogs) is shown under the tag {@link #TAG}, so dismissDialogFragment closes any of them.
 */
public class LoadingDialogFragment extends DialogFragment {

	public static final String TAG = "loadingDialog";

	private boolean mShowTitle = false;

	public void setShowTitle(boolean showTitle) {
		mShowTitle = showTitle;
	}

	public static void show(FragmentManager fm) {
		new LoadingDialogFragment().show(fm, TAG);
	}

	public static DialogFragment getDialogFragment(FragmentManager fm) {
		Fragment f = fm.findFragmentByTag(TAG);
		return (f instanceof DialogFragment) ? (DialogFragment) f : null;
	}

	/** May be called from async callbacks after the state was saved. */
	public static void dismissDialogFragment(FragmentManager fm) {
		DialogFragment dialog = getDialogFragment(fm);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (!mShowTitle) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(getActivity()));
		return layout;
	}
}
