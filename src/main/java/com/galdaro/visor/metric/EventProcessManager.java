/*
 * Coordinates event delivery between the code that records metric events and the background
 * processor threads that send them. The constructor starts each processor thread, ORs its mask
 * into mCurrentProcessMask as its "active" bit, and registers this object as the processor's
 * callback and as a network-state observer. Producers call eventAdded, which inserts into the
 * database and wakes waiters on notEmpty. Processors loop on checkNetworkAvailability, which
 * blocks on notConnected until update reports a connection, then call getEventForMask, which
 * blocks until events exist or their bit is cleared by eventProcessTerminated. Both conditions
 * belong to one static lock, so they are awaited and signalled only while holding it.
 */
package com.galdaro.visor.metric;

import android.net.NetworkInfo;
import android.util.SparseIntArray;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.broadcastreceiver.NetworkStateObservable;
import com.galdaro.visor.metric.xml.MetricEvent;
import com.galdaro.visor.utils.LangUtils;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.utils.NetworkUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementa IEventProcessCallback
 * Class in charge to manage the send of the events
 */
public class EventProcessManager implements IEventProcessCallback, Observer {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "EventProcessManager";

    /**
     * Static, so every instance shares this lock and its two conditions.
     */
    private static final ReentrantLock lock = new ReentrantLock(false);
    // Màscara dels processos actius
    private int mCurrentProcessMask = 0;
    // Memòria caché
    private SparseIntArray mCacheEventTypeToDeliveredValue = new SparseIntArray();
    /**
     * Written in update and read in checkNetworkAvailability, both while holding the lock.
     */
    private boolean isConnected = false;
    private final Condition notEmpty = lock.newCondition();
    private final Condition notConnected = lock.newCondition();
    private EventProcessAdapter[] mProcessorEvent;

    public EventProcessManager() {

        // EventProcessGoogle reports mask 1, so after the loop mCurrentProcessMask is 1.
        this.mProcessorEvent = new EventProcessAdapter[]{new EventProcessGoogle()};

        // Establecer la callback para cada modulo de business process
        for (EventProcessAdapter process : mProcessorEvent) {
            mCurrentProcessMask = mCurrentProcessMask | process.getMask();
            process.setup(this);
            // bajar la prioridad
            process.setPriority(Thread.MIN_PRIORITY);
            // The thread starts before the observer is registered and isConnected is read, so its
            // first callbacks can run while the constructor is still executing.
            process.start();
        }
        lock.lock();
        try {
            VisorApp.getInstance().registerNetworkStateObserver(this);
            isConnected = NetworkUtils.isConnected();
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the observer when the object is collected, so the observable stops calling
        // update on it.
        VisorApp.getInstance().deleteNetworkStateObserver(this);
        super.finalize();
    }

    /**
     * Eliminar los eventos de la base de datos
     */
    private void deleteEventsProcessed() {
        int num = DBWrapper.deleteDeliveredEvent(0);
        if (num > 0) {
            // The count returned by the delete is only logged.
            LogUtils.debugLog(LOG_TAG, "Se han borrado " + num + " eventos. ");
        }
    }

    /**
     * Returns the bitmask of processors subscribed to this event type, cached per type mask.
     * Example: a type with mask 4 and a subscribe mask with bit 4 set gives 0 | 1 = 1; a type no
     * processor wants caches 0.
     */
    public int getDeliveredValue(MetricEvent.EventType event) {

        Integer res = 0;
        int indice = 0;

        synchronized (mCacheEventTypeToDeliveredValue) {

            // Comprueba si ya tiene ese tipo de evento en la caché
            indice = mCacheEventTypeToDeliveredValue.indexOfKey(event.getMask());
            if (indice >= 0) {
                res = mCacheEventTypeToDeliveredValue.get(event.getMask());

            } else { // Si no está en la lista lo gestiona
                for (EventProcessAdapter process : mProcessorEvent) {
                    if ((event.getMask() & process.getEventSubscribeMask())
                            != 0) {
                        res |= process.getMask();
                    }
                }
                // The cache is cleared by eventProcessTerminated, and the next call for this type
                // recomputes the value.
                mCacheEventTypeToDeliveredValue.put(event.getMask(), res);
            }
            return res;
        }
    }

    /**
     * Los eventos quedan bloqueados mediante el ESTADO TERMINATE
     */
    public void terminatedProcess() {
        if (mProcessorEvent != null) {

            lock.lock();
            try {
                for (EventProcessAdapter process : mProcessorEvent) {
                    // interrupt stops the processor's run loop, and eventProcessTerminated clears
                    // its bit. signal then wakes one thread blocked in getEventForMask so it
                    // rechecks and returns.
                    process.interrupt(); //status terminated
                    this.eventProcessTerminated(process.getMask());
                    notEmpty.signal();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public void eventAdded(MetricEvent event, int flagsDeliveredTo) {

        lock.lock();
        try {
            // almacena el evento a la BD
            DBWrapper.insertEvent(event, flagsDeliveredTo);
            LogUtils.info(LOG_TAG, "EventAdded: " + event.getType());

            // signalAll wakes every processor waiting in getEventForMask so each one queries the
            // database again.
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Espera hasta que haya eventos para la mask o el proceso haya terminado
     *
     * @return los eventos pendientes, o null si el proceso ha terminado o se ha interrumpido
     */
    @Override
    public List<EventFromDB> getEventForMask(int mask) {
        List<EventFromDB> auxEvent = null;

        try {
            // Interruptible, so an interrupted processor returns null instead of blocking on the
            // lock.
            lock.lockInterruptibly();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.errorLog(LOG_TAG, "Error al bloquear EventProcessAdapter with mask: " + mask);
            return null;
        }
        try {
            try {
                // The loop ends once selectEvent returns a non-null list or the mask's bit is
                // gone. On termination it returns whatever selectEvent gave, possibly null, which
                // is what ends the drain loops in the processor.
                while (((auxEvent = DBWrapper.selectEvent(mask)) == null) &&
                        !isProcessTerminated(mask)) {

                    LogUtils.info(LOG_TAG, "EventProcessAdapter with state: " + mask + " blocked");
                    notEmpty.await();
                    LogUtils.info(LOG_TAG, "EventProcessAdapter with state: " + mask + " unblocked");

                }
            } catch (InterruptedException e) {
                // Passes the wake-up to another waiter so a signal consumed by this interrupted
                // thread is not lost.
                notEmpty.signal();
                LogUtils.errorLog(LOG_TAG, "Error al bloquear EventProcessAdapter with mask: " + mask);
                return null;
            }
            this.deleteEventsProcessed();

            // Actualizar el estado de las llamadas
            if ((auxEvent != null) && auxEvent.size() > 0) {
                for (EventFromDB item : auxEvent) {
                    // Each fetched event is updated while the lock is still held, before the list
                    // is returned.
                    DBWrapper.updateDelivered(item);
                }
            }
        } finally {
            lock.unlock();
        }
        return auxEvent;
    }

    /**
     * Un modulo de business del visor ha procesado el evento
     */
    @Override
    public void eventDelivered(EventFromDB event) {

        lock.lock();
        try {
            // Exactly one row is expected. Any other count is only logged, and processed rows are
            // still purged.
            int rows = DBWrapper.updateDelivered(event);
            if (rows != 1) {
                LogUtils.errorLog(LOG_TAG, "Se esperaba actualizar 1 row y se han actualizado " + rows);
            }
            // Elimina los eventos procesados de la BD de control
            this.deleteEventsProcessed();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Actualizar la posición del evento
     *
     * @param multiPartEvent
     */
    @Override
    public void eventPositionUpdated(EventFromDB multiPartEvent) {
        // The count is checked and logged like eventDelivered, but no lock is taken here.
        int rows = DBWrapper.updatePosition(multiPartEvent);
        if (rows != 1) {
            LogUtils.errorLog(LOG_TAG, "Se esperaba actualizar 1 row y se han actualizado " + rows);
        }
    }

    @Override
    public void eventProcessTerminated(int mask) {

        synchronized (mCacheEventTypeToDeliveredValue) {

            // Eliminar del estado terminado
            mCurrentProcessMask = mCurrentProcessMask & ~mask;
            // Invalida la caché.
            mCacheEventTypeToDeliveredValue.clear();
        }
    }

    private boolean isProcessTerminated(int mask) {

        // A mask counts as terminated when none of its bits are active. Mask 2 against current 1
        // gives 0, so getEventForMask(2) never waits.
        int auxMask = (mCurrentProcessMask & mask);

        return (auxMask == 0);
    }

    /**
     * Espera a que haya conexión
     */
    @Override
    public boolean checkNetworkAvailability() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            LogUtils.errorLog(LOG_TAG, "Error al bloquear EventProcessAdapter: " + this.toString(), e);
            return false;
        }
        try {
            // Returns true only once connected. An interrupt returns false, which ends the
            // processor's while loop.
            while (!isConnected) {
                notConnected.await();
            }

        } catch (InterruptedException e) {
            notConnected.signal();
            LogUtils.errorLog(LOG_TAG, "Error al bloquear EventProcessAdapter: " + this.toString(), e);
            return false;
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Lo importante para el envio de eventos, es estar o no conectado
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof NetworkStateObservable) {
            NetworkInfo anInfo = (NetworkInfo) data;

            lock.lock();
            try {
                // A null NetworkInfo counts as disconnected. Only the change to connected signals,
                // because waiters only wait for that.
                this.isConnected = ((anInfo != null) && anInfo.isConnected());
                if (isConnected) {
                    LogUtils.info(LOG_TAG, "Connection ON");
                    notConnected.signalAll();
                }

            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public String toString() {
        String res = "";
        res = res + "mCurrentProcessMask: [" + LangUtils.Integer.displayBinaryString(mCurrentProcessMask) + "]\n";
        res = res + "mProcessorEvent: [" + (mProcessorEvent == null ? 0 : mProcessorEvent.length) + "]\n";
        // Iterates mProcessorEvent directly although the previous line allows it to be null.
        for (EventProcessAdapter process : mProcessorEvent) {
            String mask = LangUtils.Integer.displayBinaryString(process.getEventSubscribeMask());
            res = res + " # [" + process.getName() + "] mask: [" + mask + "]\n";
        }
        return res;
    }
}
