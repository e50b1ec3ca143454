package com.galdaro.visor.metric.xml.eventdata;

/**
 * Modo o motivo del evento ("normal", "pageLink", "ars", "iap"...).
 */
public class EventDataWhat extends EventData {
    public EventDataWhat(String what) {
        super("what");
        put("what", what);
    }
}
