/*
 * Wraps the login screen in a dialog. newInstance builds one only when an entitlements service URL
 * is configured, and onCreateView places either the custom or the standard login fragment into the
 * dialog container as a child. The callback and the last created dialog are kept in static fields,
 * so each new instance replaces the values that all instances share.
 */
package com.galdaro.visor.loginmanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galdaro.R;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.CustomLoginFragment;
import com.galdaro.visor.fragments.LoadingDialogFragment;
import com.galdaro.visor.fragments.LoginFragment;
import com.galdaro.visor.resourcesmanager.ResourceResolver;

public class DialogLoginFragment extends LoadingDialogFragment {

	public interface DialogLoginFragmentCallback {
		public void onLogin();
	}

	/**
	 * Static, so a later newInstance call overwrites the callback and current dialog for every
	 * instance.
	 */
	private static DialogLoginFragmentCallback mCallback;
	private static DialogFragment mCurrentDialog;
	private Activity mActivity;

	/**
	 * Si falta configuración necesaria para el login no podremos mostralo y devolveremos null
	 */
	public static DialogLoginFragment newInstance(Activity activity, DialogLoginFragmentCallback callback) {

		DialogLoginFragment dialogLoginFragment = null;

		// Callers must handle a null result when the entitlements URL is missing or empty.
		if (isThereLoginTab()) {
			mCallback = callback;
			dialogLoginFragment = new DialogLoginFragment();
			mCurrentDialog = dialogLoginFragment;
			dialogLoginFragment.mActivity = activity;
		}

		return dialogLoginFragment;
	}

	private static boolean isThereLoginTab() {
		// XXX Mirar si hay mas configuraciones previas antes de mostrar el dialogo (Ej: ISAPI)
		String url = AppConfig.getInstance().getURLService("entitlementsService");
		return !TextUtils.isEmpty(url);
	}

	public DialogLoginFragment() {
		setShowTitle(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment, container, false);
		view.findViewById(R.id.dialogContainer);

		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Child fragments are only added while this fragment is attached.
		if (isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();

	        Fragment newFragment;
			// With the customLogin option the dialog window is made transparent and
			// CustomLoginFragment fills it; otherwise LoginFragment is used.
			if (AppConfig.getInstance().getOptionValueBoolean("customLogin", ResourceResolver.Level.GLOBAL_PAYLOAD)) {
				getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	            newFragment = new CustomLoginFragment();
	        } else {
	            newFragment = new LoginFragment();
	        }

			// Both flags are set true for the child login fragment to read.
			Bundle bundle = new Bundle();
			bundle.putBoolean("AUTO_DIALOG", true);
			bundle.putBoolean("IS_DIALOG", true);
			newFragment.setArguments(bundle);

			// The add is skipped when the container already holds a fragment, so a recreated view
			// does not stack a second login form.
			if (getChildFragmentManager().findFragmentById(R.id.dialogContainer) == null) {
				ft.add(R.id.dialogContainer, newFragment);
			}
			// commitAllowingStateLoss lets the transaction run after the host has saved its state
			// instead of throwing.
			ft.commitAllowingStateLoss();

		}

		return view;
	}
}
