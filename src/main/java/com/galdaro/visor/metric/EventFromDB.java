/*
 * Holds one row read by DBWrapper.selectEvent and turns it into the metric XML. The event is
 * parsed from the stored JSON only when first needed and then cached; getXML writes the event's
 * type and times, its pubCtx, issueCtx and eventData objects, and the app, device and device-info
 * blocks that AppConfig switches on. Every text value passes through element, which escapes it.
 */
package com.galdaro.visor.metric;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.metric.xml.MetricEvent;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Una fila de la tabla Metric: el evento en JSON, su fecha de inserción, los procesos que aún
 * deben entregarlo (delivered) y la máscara del proceso que lo ha recogido.
 */
public class EventFromDB {

    /**
     * Row _id; DBWrapper uses it to update delivered and position and to keep fetched rows from
     * being deleted.
     */
    private final long mId;
    private final String mJson;
    private final long mDate;
    /**
     * Same mask that was given to selectEvent; updateDelivered tests and clears this bit in the
     * row's delivered column.
     */
    private final int mMask;
    private final String mPosition;
    private MetricEvent mEvent;

    /**
     * Package-private: rows are built from a Metric query in this package.
     */
    EventFromDB(long id, String json, long date, String position, int mask) {
        mId = id;
        mJson = json;
        mDate = date;
        mPosition = position;
        mMask = mask;
    }

    long getId() {
        return mId;
    }

    int getMask() {
        return mMask;
    }

    String getPosition() {
        return mPosition;
    }

    /**
     * @return the insert time in ms
     */
    public long getDate() {
        return mDate;
    }

    public synchronized MetricEvent getMetricEvent() {
        // Synchronized so the JSON is parsed once even when several threads ask; if fromJSON
        // returns null, the next call parses again.
        if (mEvent == null) {
            mEvent = MetricEvent.fromJSON(mJson);
        }
        return mEvent;
    }

    /**
     * The event as the XML that metric.xsl transforms: the event with its times, its contexts and
     * data, and the app, device and device-info contexts when the config asks for them.
     */
    public String getXML() {
        MetricEvent event = getMetricEvent();
        // The nested blocks come from the event's own toJSON, not from the stored text.
        JSONObject json = event.toJSON();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><metric><event>");
        element(sb, "type", event.getType().getLiteral());
        element(sb, "start", formatDate(event.getTimeCtx().getStart()));
        Date end = event.getTimeCtx().getEnd();
        if (end != null) {
            element(sb, "end", formatDate(end));
            // Milliseconds between start and end, e.g. start 10:00:00.000 and end 10:00:02.500
            // give 2500.
            element(sb, "timespan", String.valueOf(end.getTime() - event.getTimeCtx().getStart().getTime()));
        }
        // The time the row was queued, not when the event happened.
        element(sb, "insertDate", formatDate(new Date(mDate)));
        if (mPosition != null) {
            element(sb, "position", mPosition);
        }
        sb.append("</event>");
        for (String key : new String[]{"pubCtx", "issueCtx", "eventData"}) {
            // optJSONObject gives null both for a missing key and for a value that is not an
            // object, so such a block is left out.
            JSONObject part = json.optJSONObject(key);
            if (part != null) {
                object(sb, key, part);
            }
        }
        AppConfig config = AppConfig.getInstance();
        if (config.getSendAppCtx()) {
            sb.append("<appCtx>");
            appCtx(sb);
            sb.append("</appCtx>");
        }
        if (config.getSendDevCtx()) {
            sb.append("<devCtx>");
            element(sb, "platform", "Android");
            element(sb, "osVersion", Build.VERSION.RELEASE);
            element(sb, "sdk", String.valueOf(Build.VERSION.SDK_INT));
            element(sb, "manufacturer", Build.MANUFACTURER);
            element(sb, "model", Build.MODEL);
            element(sb, "language", Locale.getDefault().toString());
            sb.append("</devCtx>");
        }
        if (config.getSendDeviceInfo()) {
            sb.append("<deviceInfo>");
            deviceInfo(sb);
            sb.append("</deviceInfo>");
        }
        return sb.append("</metric>").toString();
    }

    private static void appCtx(StringBuilder sb) {
        Context ctx = VisorApp.getInstance();
        element(sb, "name", String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager())));
        element(sb, "package", ctx.getPackageName());
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // A null versionName still writes an empty version element.
            element(sb, "version", info.versionName);
            element(sb, "versionCode", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Sin versión conocida
        }
    }

    private static void deviceInfo(StringBuilder sb) {
        Context ctx = VisorApp.getInstance();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        element(sb, "screenWidth", String.valueOf(dm.widthPixels));
        element(sb, "screenHeight", String.valueOf(dm.heightPixels));
        element(sb, "densityDpi", String.valueOf(dm.densityDpi));
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        String connection = "none";
        if (ni != null && ni.isConnected()) {
            // A connected network of any other type, e.g. ethernet, is reported as other; no
            // active network gives none.
            connection = ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                    : ni.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
        }
        element(sb, "connection", connection);
    }

    private static String formatDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; time 0 formats
        // as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static void object(StringBuilder sb, String name, JSONObject json) {
        sb.append('<').append(name).append('>');
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects become nested elements named by their keys; null values are skipped,
            // and any other value, arrays included, is written as its optString text.
            JSONObject child = json.optJSONObject(key);
            if (child != null) {
                object(sb, key, child);
            } else if (!json.isNull(key)) {
                element(sb, key, json.optString(key));
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static void element(StringBuilder sb, String name, String value) {
        // Only the value is escaped; the name goes in as given. For example a<b&c is written as
        // a&lt;b&amp;c, and a null value as an empty element.
        sb.append('<').append(name).append('>');
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
        }
        sb.append("</").append(name).append('>');
    }
}
