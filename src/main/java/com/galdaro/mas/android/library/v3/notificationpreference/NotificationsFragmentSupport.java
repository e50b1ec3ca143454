/*
 * Support library twin of the platform notification preferences fragment, with the same flow.
 * newInstance puts the preference group into arguments built by NotificationsChecklist.arguments.
 * onCreateView builds a NotificationsChecklist from those arguments with the hosting activity and
 * returns its view. onDestroyView lets the checklist release itself, and persistPreferences
 * forwards a save request.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pantalla de elección de notificaciones push (support library).
 */
public class NotificationsFragmentSupport extends Fragment {

    /**
     * Stays null until the first onCreateView builds the checklist.
     */
    private NotificationsChecklist mChecklist;

    public static NotificationsFragmentSupport newInstance(int customPreferenceGroup) {
        NotificationsFragmentSupport fragment = new NotificationsFragmentSupport();
        // Kept in the arguments Bundle so it is restored when the fragment is recreated.
        fragment.setArguments(NotificationsChecklist.arguments(customPreferenceGroup));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mChecklist = new NotificationsChecklist(getArguments(), inflater, container, getActivity());
        return mChecklist.getView();
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so the checklist is torn down while the view still
        // exists.
        mChecklist.destroyView();
        super.onDestroyView();
    }

    /**
     * Calls before the view has been created are ignored instead of failing.
     */
    public void persistPreferences() {
        if (mChecklist != null) {
            mChecklist.persistPreferences();
        }
    }
}
