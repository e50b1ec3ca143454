package com.galdaro.visor.metric;

import java.util.List;

/**
 * Lo que un proceso de entrega pide al gestor de eventos.
 */
public interface IEventProcessCallback {

    /**
     * Blocks until there are events for the process, or returns null once it has terminated.
     */
    List<EventFromDB> getEventForMask(int mask);

    void eventDelivered(EventFromDB event);

    void eventPositionUpdated(EventFromDB multiPartEvent);

    void eventProcessTerminated(int mask);

    /**
     * Waits for a connection; false if the wait was interrupted.
     */
    boolean checkNetworkAvailability();
}
