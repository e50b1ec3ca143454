/*
 * Parses the JSON list of choosable notifications, grouped by category, into an ordered map from
 * group name to notifications. It also keeps the set of every notification id. The constructor
 * fills both collections in one pass. Callers then record which ids were chosen with
 * setNotificationPersisted and ask about them one at a time with isNotificationPersisted.
 */
package com.galdaro.mas.android.library.v3.notificationpreference.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Notificaciones que el usuario puede elegir, agrupadas por categoría:
 * {"groups": [{"name": "...", "notifications": [{"id": "...", "name": "..."}]}]}.
 */
public class NotificationGroupsModel {

    /**
     * LinkedHashMap keeps the groups in their JSON order.
     */
    private final LinkedHashMap<String, List<Notification>> mCategoriesGrouped = new LinkedHashMap<>();
    /**
     * Insertion ordered, so ids keep first-seen order and an id repeated across groups appears
     * only once.
     */
    private final Set<String> mAllSurveysId = new LinkedHashSet<>();
    /**
     * Only ever grows; no method removes a chosen id.
     */
    private final Set<String> mNotificationPersisted = new HashSet<>();

    public NotificationGroupsModel(String json) throws JSONException {
        // A document without a "groups" array, or a group without "notifications", throws
        // JSONException.
        JSONArray groups = new JSONObject(json).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray items = group.getJSONArray("notifications");
            List<Notification> list = new ArrayList<>();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                // A notification without "name" shows its id as its name; a missing "id" throws
                // JSONException.
                Notification notification = new Notification(item.getString("id"), item.optString("name", item.getString("id")));
                list.add(notification);
                mAllSurveysId.add(notification.getId());
            }
            // Groups with no notifications are left out of the map.
            if (!list.isEmpty()) {
                // A group without "name" is stored under the key "". A later group with the same
                // name replaces the earlier list but keeps its original position.
                mCategoriesGrouped.put(group.optString("name"), list);
            }
        }
    }

    public Map<String, List<Notification>> getCategoriesGrouped() {
        // Returns the live map, not a copy.
        return mCategoriesGrouped;
    }

    public Set<String> getAllSurveysId() {
        return mAllSurveysId;
    }

    /**
     * Marks the notifications as chosen; each call adds to the ones marked before.
     */
    public void setNotificationPersisted(Set<String> ids) {
        mNotificationPersisted.addAll(ids);
    }

    public boolean isNotificationPersisted(String id) {
        return mNotificationPersisted.contains(id);
    }

    public static class Notification {
        private final String mId;
        private final String mName;

        Notification(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }
    }
}
