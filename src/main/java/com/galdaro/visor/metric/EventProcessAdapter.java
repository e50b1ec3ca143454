package com.galdaro.visor.metric;

/**
 * Base de cada proceso que entrega eventos: un hilo con su bit de proceso (getMask) y la
 * máscara de tipos de evento a los que se suscribe.
 */
public abstract class EventProcessAdapter extends Thread {

    public abstract void setup(IEventProcessCallback callback);

    public abstract int getMask();

    public abstract long getEventSubscribeMask();
}
