package com.galdaro.mas.android.library.v3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.notificationpreference.MASPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Cliente MAS: guarda los eventos diferidos (lazy), opcionalmente agrupados (p. ej. por página), y
 * envía los eventos al servidor MAS en segundo plano. Cada evento se envía como un POST JSON
 * {device, id, date, position, values}; los que fallan quedan pendientes para el siguiente envío.
 */
public class MASClient {

    private static final String LOG_TAG = MASClient.class.getSimpleName();
    private static final int MAX_PENDING = 500;

    private static MASClient sInstance;

    private final Context mContext;
    private final String mServerUrl;
    private final String mDeviceId;
    private final MASPreferences mPreferences;
    private final LinkedHashMap<String, IMASEvent> mLazyEvents = new LinkedHashMap<>();
    private final HashMap<String, LinkedHashSet<String>> mGroups = new HashMap<>();
    private final List<IMASEvent> mPending = new ArrayList<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MASClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    private boolean mDebug;

    private MASClient(Context context, String serverUrl, String deviceId, MASPreferences preferences) {
        mContext = context.getApplicationContext();
        mServerUrl = serverUrl;
        mDeviceId = deviceId;
        mPreferences = preferences;
    }

    /**
     * Creates the client, replacing any previous one with its pending lazy events.
     *
     * @param serverUrl   MAS server; with null events are not sent
     * @param preferences notification preferences, or null when the app has none
     */
    public static synchronized MASClient init(Context context, String serverUrl, String deviceId, MASPreferences preferences) {
        MASClient old = sInstance;
        sInstance = new MASClient(context, serverUrl, deviceId, preferences);
        if (old != null) {
            sInstance.mDebug = old.mDebug;
            old.mExecutor.shutdown();
        }
        return sInstance;
    }

    public static synchronized MASClient MAS() {
        return sInstance;
    }

    public MASPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Logs every event sent.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized boolean hasEventLazy(String key) {
        return mLazyEvents.containsKey(key);
    }

    public synchronized void pushEventLazy(String key, IMASEvent event) {
        mLazyEvents.put(key, event);
    }

    /**
     * Keeps the event under the key and in the group, so popGroupEventsLazy can take them all.
     */
    public synchronized void pushEventLazy(String group, String key, IMASEvent event) {
        mLazyEvents.put(key, event);
        LinkedHashSet<String> keys = mGroups.get(group);
        if (keys == null) {
            keys = new LinkedHashSet<>();
            mGroups.put(group, keys);
        }
        keys.add(key);
    }

    /**
     * @return the pending event of the key, left in place; null if there is none
     */
    public synchronized IMASEvent getEventLazy(String key) {
        return mLazyEvents.get(key);
    }

    /**
     * Removes the pending event of the key, also from its group.
     */
    public synchronized IMASEvent popEventLazy(String key) {
        Iterator<Map.Entry<String, LinkedHashSet<String>>> it = mGroups.entrySet().iterator();
        while (it.hasNext()) {
            Set<String> keys = it.next().getValue();
            if (keys.remove(key) && keys.isEmpty()) {
                it.remove();
            }
        }
        return mLazyEvents.remove(key);
    }

    /**
     * Removes the pending events of the group.
     *
     * @return the events in the order they were pushed, or null if the group has none
     */
    public synchronized ArrayList<IMASEvent> popGroupEventsLazy(String group) {
        LinkedHashSet<String> keys = mGroups.remove(group);
        if (keys == null) {
            return null;
        }
        ArrayList<IMASEvent> events = new ArrayList<>();
        for (String key : keys) {
            IMASEvent event = mLazyEvents.remove(key);
            if (event != null) {
                events.add(event);
            }
        }
        return events.isEmpty() ? null : events;
    }

    public void sendEvent(IMASEvent event) {
        if (event.needPosition() && event.getPosition() == null) {
            event.setPosition(getPosition());
        }
        if (mDebug) {
            Log.d(LOG_TAG, "sendEvent " + event);
        }
        synchronized (mPending) {
            mPending.add(event);
            while (mPending.size() > MAX_PENDING) {
                mPending.remove(0);
            }
        }
        flush();
    }

    /**
     * Sends the event, dropping any unsent event with the same id.
     */
    public void sendUniqueEvent(IMASEvent event) {
        synchronized (mPending) {
            Iterator<IMASEvent> it = mPending.iterator();
            while (it.hasNext()) {
                if (it.next().getEventId() == event.getEventId()) {
                    it.remove();
                }
            }
        }
        sendEvent(event);
    }

    /**
     * @param updateFromServer true to ask the server (blocking)
     * @return whether the app has notification preferences published
     */
    public boolean isNotificationEnabled(boolean updateFromServer) {
        return mPreferences != null && mPreferences.isNotificationEnabled(updateFromServer);
    }

    private void flush() {
        if (mServerUrl == null || mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    IMASEvent event;
                    synchronized (mPending) {
                        if (mPending.isEmpty()) {
                            return;
                        }
                        event = mPending.get(0);
                    }
                    if (!post(event)) {
                        // Se reintenta con el siguiente envío
                        return;
                    }
                    synchronized (mPending) {
                        mPending.remove(event);
                    }
                }
            }
        });
    }

    private boolean post(IMASEvent event) {
        HttpURLConnection connection = null;
        try {
            JSONObject json = new JSONObject();
            json.put("device", mDeviceId);
            json.put("id", event.getEventId());
            json.put("date", event.getDate());
            json.put("position", event.getPosition());
            JSONArray values = new JSONArray();
            for (String value : event.getOrderedValues()) {
                values.put(value == null ? JSONObject.NULL : value);
            }
            json.put("values", values);

            connection = (HttpURLConnection) new URL(mServerUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Evento no serializable, se descarta", e);
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "No se ha podido enviar el evento " + event.getEventId() + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the last known position as "latitude,longitude", or null without permission or fix
     */
    private String getPosition() {
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "Sin permiso de localización");
        }
        return null;
    }
}
