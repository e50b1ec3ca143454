// Stand-in for the old Gigya Android SDK (not served): the screen-set (login/profile) UI fragment.
package com.gigya.socialize.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSPluginListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows which plugin and screen-set it stands for. With no Gigya server, a login is completed only
 * by whoever calls login(session, account) (the caller or test code).
 */
public class GSPluginFragment extends Fragment {

	private static final String ARG_PLUGIN = "plugin";
	private static final String ARG_PARAMS = "params";

	private GSPluginListener pluginListener;

	/** The last argument (false in the app) has no effect here. */
	public static GSPluginFragment newInstance(String plugin, GSObject params, boolean unused) {
		GSPluginFragment fragment = new GSPluginFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PLUGIN, plugin);
		args.putString(ARG_PARAMS, params.toJsonString());
		fragment.setArguments(args);
		return fragment;
	}

	public void setPluginListener(GSPluginListener listener) {
		pluginListener = listener;
	}

	/** Nothing is loaded from a server here, so there is no loading progress to show. */
	public void setShowLoadingProgress(boolean show) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getContext());
		text.setText(getArguments().getString(ARG_PLUGIN) + ": " + screenSet());
		return text;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.post(new Runnable() {
			public void run() {
				if (pluginListener != null) {
					pluginListener.onLoad(GSPluginFragment.this, event("load"));
				}
			}
		});
	}

	/** Completes a login in this screen-set: sets the session and sends the login events. */
	public void login(GSSession session, GSObject account) {
		if (pluginListener != null) {
			pluginListener.onEvent(this, event("login"));
		}
		GSAPI.getInstance().login(session, account);
	}

	private String screenSet() {
		try {
			return new JSONObject(getArguments().getString(ARG_PARAMS)).optString("screenSet");
		} catch (JSONException e) {
			return "";
		}
	}

	private GSObject event(String eventName) {
		GSObject event = new GSObject();
		event.put("eventName", eventName);
		event.put("screenSetID", screenSet());
		return event;
	}
}
