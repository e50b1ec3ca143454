package com.galdaro.visor.metric;

import android.os.Handler;
import android.os.Looper;

import com.galdaro.visor.metric.xml.MetricEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Punto de entrada de las métricas: crea los eventos, guarda los eventos diferidos (lazy) hasta
 * que se cierran y pasa los enviados al EventProcessManager, que los encola en la base de datos.
 * El EventProcessManager crea un WebView, así que se construye en el hilo principal, en cuanto
 * este queda libre; los eventos enviados antes esperan en memoria, tal como se enviaron.
 */
public class MetricManager {

    private static MetricManager sInstance;

    private EventProcessManager mEventProcessManager;
    private final List<MetricEvent> mPendingEvents = new ArrayList<>();
    private boolean mReset;
    private final HashMap<String, MetricEvent> mLazyEvents = new HashMap<>();

    private MetricManager() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startProcesses();
            }
        });
    }

    public static synchronized MetricManager getInstance() {
        if (sInstance == null) {
            sInstance = new MetricManager();
        }
        return sInstance;
    }

    /**
     * A reset instance never starts its processes, so a reset right after getInstance() leaves no
     * process behind.
     */
    private void startProcesses() {
        List<MetricEvent> pending;
        synchronized (this) {
            if (mReset) {
                return;
            }
            mEventProcessManager = new EventProcessManager();
            pending = new ArrayList<>(mPendingEvents);
            mPendingEvents.clear();
        }
        for (MetricEvent event : pending) {
            add(event);
        }
    }

    /**
     * Stops the event processes of this instance and replaces it at once with a new one, with no
     * pending lazy events. Events sent and not yet queued pass to the new instance.
     */
    public void resetSingleton() {
        MetricManager next = new MetricManager();
        synchronized (this) {
            mReset = true;
            if (mEventProcessManager != null) {
                mEventProcessManager.terminatedProcess();
            }
            next.mPendingEvents.addAll(mPendingEvents);
            mPendingEvents.clear();
        }
        synchronized (MetricManager.class) {
            if (sInstance == this) {
                sInstance = next;
            }
        }
    }

    public MetricEvent newEvent(MetricEvent.EventType type) {
        return new MetricEvent(type);
    }

    /**
     * Replaces any event already pending under the key.
     */
    public void addLazyEvent(String key, MetricEvent event) {
        synchronized (mLazyEvents) {
            mLazyEvents.put(key, event);
        }
    }

    /**
     * Removes and returns the pending event of the key, or null if there is none.
     */
    public MetricEvent getLazyEvent(String key) {
        synchronized (mLazyEvents) {
            return mLazyEvents.remove(key);
        }
    }

    public boolean containtLazyEvent(String key) {
        synchronized (mLazyEvents) {
            return mLazyEvents.containsKey(key);
        }
    }

    /**
     * Queues the event, as it is now, for the processes subscribed to its type; with none it is
     * dropped. An instance already reset hands it to the current one.
     */
    public void sendEvent(MetricEvent event) {
        boolean reset;
        synchronized (this) {
            reset = mReset;
            if (!reset && mEventProcessManager == null) {
                mPendingEvents.add(event.cloneEvent());
                return;
            }
        }
        if (reset) {
            getInstance().sendEvent(event);
        } else {
            add(event);
        }
    }

    private void add(MetricEvent event) {
        int flags = mEventProcessManager.getDeliveredValue(event.getType());
        if (flags != 0) {
            mEventProcessManager.eventAdded(event, flags);
        }
    }
}
