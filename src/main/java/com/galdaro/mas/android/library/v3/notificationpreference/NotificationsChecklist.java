/*
 * Builds a scrollable list of checkboxes for the notifications fragments, with a title per
 * category and one box per notification. The constructor builds the view and starts a thread that
 * fetches the groups through the client's MASPreferences. The result is then drawn on the UI
 * thread. destroyView stops a late result from touching a discarded view. persistPreferences reads
 * the boxes kept in mChecks and passes the checked and unchecked ids to MASPreferences.save.
 */
package com.galdaro.mas.android.library.v3.notificationpreference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdaro.mas.android.library.v3.MASClient;
import com.galdaro.mas.android.library.v3.notificationpreference.model.NotificationGroupsModel;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lista de casillas de las notificaciones por categoría que muestran NotificationsFragment y
 * NotificationsFragmentSupport. Se carga en segundo plano con MASPreferences.downloadNotifications
 * y persistPreferences guarda lo marcado.
 */
class NotificationsChecklist {

    private static final String ARG_CUSTOM_PREFERENCE_GROUP = "customPreferenceGroup";

    /**
     * Layout resource id; 0 means no custom layout, so a plain vertical LinearLayout is used.
     */
    private final int mCustomPreferenceGroup;
    /**
     * Keyed by notification id. If the same id appears in two categories, the later box replaces
     * the earlier one, and only that box is read when saving.
     */
    private final Map<String, CheckBox> mChecks = new LinkedHashMap<>();
    private final View mView;
    private ViewGroup mList;
    /**
     * Stays null until a load succeeds, which keeps persistPreferences from saving an empty
     * selection.
     */
    private NotificationGroupsModel mModel;

    /**
     * The arguments of a notifications fragment whose list is the layout customPreferenceGroup.
     */
    static Bundle arguments(int customPreferenceGroup) {
        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_PREFERENCE_GROUP, customPreferenceGroup);
        return args;
    }

    /**
     * The list of a notifications fragment with these arguments (no custom layout: a plain vertical
     * list), loading for the activity.
     */
    NotificationsChecklist(Bundle arguments, LayoutInflater inflater, ViewGroup container, Activity activity) {
        mCustomPreferenceGroup = arguments == null ? 0 : arguments.getInt(ARG_CUSTOM_PREFERENCE_GROUP);
        mView = createView(inflater, container);
        load(activity);
    }

    View getView() {
        return mView;
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        Context context = inflater.getContext();
        if (mCustomPreferenceGroup != 0) {
            // attachToRoot is false because the inflated view goes into the ScrollView below, not
            // into container.
            mList = (ViewGroup) inflater.inflate(mCustomPreferenceGroup, container, false);
        } else {
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            mList = list;
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(mList);
        return scroll;
    }

    private void load(final Activity activity) {
        // The preferences are read on the calling thread. The worker then holds only that
        // reference, and a null client leads to the empty message.
        final MASPreferences preferences = MASClient.MAS() == null ? null : MASClient.MAS().getPreferences();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // downloadNotifications is called on this thread, off the UI thread, because it
                // may block on the network.
                final NotificationGroupsModel model = preferences == null ? null : preferences.downloadNotifications();
                // The views can only be touched on the UI thread, so the model is handed back
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, model);
                    }
                });
            }
        }, "NotificationsChecklist").start();
    }

    private void show(Context context, NotificationGroupsModel model) {
        // mList is null after destroyView, so a download that finishes after the view is gone is
        // dropped.
        if (mList == null) {
            return;
        }
        mModel = model;
        mList.removeAllViews();
        // Clearing here keeps boxes from an earlier show out of the saved selection.
        mChecks.clear();
        if (model == null || model.getCategoriesGrouped().isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No hay notificaciones disponibles");
            mList.addView(empty);
            return;
        }
        for (Map.Entry<String, List<NotificationGroupsModel.Notification>> group : model.getCategoriesGrouped().entrySet()) {
            TextView title = new TextView(context);
            title.setText(group.getKey());
            mList.addView(title);
            for (NotificationGroupsModel.Notification notification : group.getValue()) {
                CheckBox check = new CheckBox(context);
                check.setText(notification.getName());
                // The box starts checked when the model already holds that id as persisted.
                check.setChecked(model.isNotificationPersisted(notification.getId()));
                mList.addView(check);
                mChecks.put(notification.getId(), check);
            }
        }
    }

    void destroyView() {
        // Also keeps mChecks and mModel, so persistPreferences can still run after the view is
        // gone.
        mList = null;
    }

    /**
     * Saves the checked notifications as selected and the rest as unselected; nothing before the
     * list is loaded.
     */
    void persistPreferences() {
        MASPreferences preferences = MASClient.MAS() == null ? null : MASClient.MAS().getPreferences();
        // This covers a list that is still loading, a failed load, and a client with no
        // preferences.
        if (mModel == null || preferences == null) {
            return;
        }
        Set<String> selected = new HashSet<>();
        Set<String> unselected = new HashSet<>();
        for (Map.Entry<String, CheckBox> entry : mChecks.entrySet()) {
            (entry.getValue().isChecked() ? selected : unselected).add(entry.getKey());
        }
        // Every shown notification lands in exactly one of the two sets, e.g. 3 boxes with 1
        // checked give 1 selected and 2 unselected.
        preferences.save(selected, unselected);
    }
}
