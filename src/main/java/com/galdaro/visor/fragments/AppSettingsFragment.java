/*
 * Builds the settings column in code, with no layout resource, and writes each choice to its
 * preference the moment it changes, so there is no save step. The kiosk spinner appears only when
 * the manager reports several kiosks; the auto-delete checkbox always follows. The notification
 * list comes from the superclass's own onCreateView and is added last with a weight so it takes
 * the remaining height.
 */
package com.galdaro.visor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdaro.mas.android.library.v3.notificationpreference.NotificationsFragmentSupport;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.settings.AutoDeletePreference;
import com.galdaro.visor.settings.DefaultKioskPreference;
import com.galdaro.visor.xml.objects.PublicationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen of the side menu: the kiosk opened at start (with several kiosks), the
 * auto-delete of old issues and, below, the push notification groups. It is the notifications
 * fragment, so ProtecFragmentActivity persists the notification choice when the menu closes.
 */
public class AppSettingsFragment extends NotificationsFragmentSupport {

	public static AppSettingsFragment newInstance() {
		return new AppSettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		if (VisorApp.getManager().isMultiKiosk()) {
			layout.addView(newLabel("text_settings_default_kiosk"));
			final List<PublicationType> types = VisorApp.getManager().getPublicationTypes();
			String current = DefaultKioskPreference.getPersistedPreference(ctx);
			List<String> names = new ArrayList<String>();
			names.add(ResourceResolver.getTextByLevel("text_settings_no_default_kiosk"));
			// Position 0 is the "no default kiosk" entry, so type i sits at position i+1; selected
			// stays 0 when the saved id is null or matches no type. With three types and the saved
			// id equal to the third, names has four entries and selected is 3.
			int selected = 0;
			for (PublicationType type : types) {
				names.add(type.getName());
				if (type.getId().equals(current)) {
					selected = names.size() - 1;
				}
			}
			Spinner kiosks = new Spinner(ctx);
			kiosks.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, names));
			kiosks.setSelection(selected);
			kiosks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Reverses the offset: position 0 saves null, which clears the default, and
					// position 3 saves types.get(2).getId().
					DefaultKioskPreference.persistPreference(getActivity(), position == 0 ? null : types.get(position - 1).getId());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			layout.addView(kiosks);
		}

		CheckBox autoDelete = new CheckBox(ctx);
		autoDelete.setText(ResourceResolver.getTextByLevel("text_settings_auto_delete"));
		autoDelete.setChecked(AutoDeletePreference.getPersistentValue(ctx));
		autoDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved on every toggle, not when the screen closes.
				AutoDeletePreference.setPersistentValue(getActivity(), isChecked);
			}
		});
		layout.addView(autoDelete);

		layout.addView(newLabel("text_settings_notifications"));
		// Height 0 with weight 1 makes the notification list fill the space left under the
		// controls above it.
		layout.addView(super.onCreateView(inflater, layout, savedInstanceState),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return layout;
	}

	/**
	 * Section heading whose text is looked up by key through ResourceResolver.
	 */
	private TextView newLabel(String textKey) {
		TextView label = new TextView(getActivity());
		label.setText(ResourceResolver.getTextByLevel(textKey));
		label.setTextSize(18);
		return label;
	}
}
