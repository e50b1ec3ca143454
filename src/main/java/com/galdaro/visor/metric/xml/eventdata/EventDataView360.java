package com.galdaro.visor.metric.xml.eventdata;

/**
 * Vista 360; timed indica que el evento mide el tiempo de visualización.
 */
public class EventDataView360 extends EventData {
    public EventDataView360(String id, boolean timed) {
        super("view360");
        put("id", id);
        put("timed", timed);
    }
}
