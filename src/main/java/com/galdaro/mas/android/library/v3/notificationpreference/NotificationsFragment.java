package com.galdaro.mas.android.library.v3.notificationpreference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pantalla de elección de notificaciones push (framework).
 */
public class NotificationsFragment extends Fragment {

    private static final String ARG_CUSTOM_PREFERENCE_GROUP = "customPreferenceGroup";

    private NotificationsChecklist mChecklist;

    public static NotificationsFragment newInstance(int customPreferenceGroup) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_PREFERENCE_GROUP, customPreferenceGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mChecklist = new NotificationsChecklist(getArguments() == null ? 0 : getArguments().getInt(ARG_CUSTOM_PREFERENCE_GROUP));
        View view = mChecklist.createView(inflater, container);
        mChecklist.load(getActivity());
        return view;
    }

    @Override
    public void onDestroyView() {
        mChecklist.destroyView();
        super.onDestroyView();
    }

    public void persistPreferences() {
        if (mChecklist != null) {
            mChecklist.persistPreferences();
        }
    }
}
