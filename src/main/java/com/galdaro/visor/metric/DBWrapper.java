package com.galdaro.visor.metric;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.metric.xml.MetricEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cola persistente de eventos de métrica (tabla Metric). La columna delivered guarda los bits de
 * los procesos que aún tienen que entregar el evento; con 0 ya se puede borrar.
 */
public class DBWrapper {

    private static final int DEFAULT_MAX_EVENTS_IN_QUEUE = 1000;
    /**
     * Rows whose bit was cleared when fetched but not yet reported as delivered; they are kept
     * until then.
     */
    private static final Set<Long> sFetched = new HashSet<>();
    /**
     * Events handed to a process at a time; the process asks again when it has handled them.
     */
    private static final int BATCH_SIZE = 100;

    private static ContentResolver getContentResolver() {
        return VisorApp.getInstance().getContentResolver();
    }

    public static synchronized int deleteDeliveredEvent(int delivered) {
        StringBuilder selection = new StringBuilder("delivered=?");
        String[] args = new String[sFetched.size() + 1];
        args[0] = String.valueOf(delivered);
        int i = 1;
        for (Long id : sFetched) {
            selection.append(i == 1 ? " AND _id NOT IN (?" : ", ?");
            args[i++] = String.valueOf(id);
        }
        if (i > 1) {
            selection.append(')');
        }
        return getContentResolver().delete(DBClasses.EventEntry.CONTENT_URI, selection.toString(), args);
    }

    /**
     * Stores the event as it is now. When the queue goes over the configured maximum, the oldest
     * events are dropped.
     */
    public static void insertEvent(MetricEvent event, int flagsDeliveredTo) {
        ContentValues values = new ContentValues();
        values.put("json", event.toJSON().toString());
        values.put("insert_date", System.currentTimeMillis());
        values.put("delivered", flagsDeliveredTo);
        getContentResolver().insert(DBClasses.EventEntry.CONTENT_URI, values);

        int max = VisorApp.getInstance().config.getMaxEventsInQueue(DEFAULT_MAX_EVENTS_IN_QUEUE);
        if (max > 0) {
            getContentResolver().delete(DBClasses.EventEntry.CONTENT_URI,
                    "_id NOT IN (SELECT _id FROM Metric ORDER BY _id DESC LIMIT CAST(? AS INTEGER))", new String[]{String.valueOf(max)});
        }
    }

    /**
     * @return the events still pending for the process, oldest first and at most BATCH_SIZE, or
     * null if there are none
     */
    public static List<EventFromDB> selectEvent(int mask) {
        Cursor c = getContentResolver().query(DBClasses.EventEntry.CONTENT_URI,
                new String[]{"_id", "json", "insert_date", "position"},
                "(delivered & CAST(? AS INTEGER)) != 0", new String[]{String.valueOf(mask)}, "_id LIMIT " + BATCH_SIZE);
        if (c == null) {
            return null;
        }
        List<EventFromDB> list = null;
        while (c.moveToNext()) {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(new EventFromDB(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), mask));
        }
        c.close();
        return list;
    }

    /**
     * Clears the bit of the process that fetched the event. It is called when the event is fetched
     * (the bit is still set: the row is kept) and again when it is delivered (the bit is clear: the
     * row can go).
     */
    public static synchronized int updateDelivered(EventFromDB item) {
        String[] id = new String[]{String.valueOf(item.getId())};
        Cursor c = getContentResolver().query(DBClasses.EventEntry.CONTENT_URI, new String[]{"delivered"}, "_id=?", id, null);
        if (c == null) {
            return 0;
        }
        int rows = 0;
        if (c.moveToFirst()) {
            if ((c.getInt(0) & item.getMask()) != 0) {
                sFetched.add(item.getId());
            } else {
                sFetched.remove(item.getId());
            }
            ContentValues values = new ContentValues();
            values.put("delivered", c.getInt(0) & ~item.getMask());
            rows = getContentResolver().update(DBClasses.EventEntry.CONTENT_URI, values, "_id=?", id);
        }
        c.close();
        return rows;
    }

    public static int updatePosition(EventFromDB item) {
        ContentValues values = new ContentValues();
        values.put("position", item.getPosition());
        return getContentResolver().update(DBClasses.EventEntry.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(item.getId())});
    }
}
