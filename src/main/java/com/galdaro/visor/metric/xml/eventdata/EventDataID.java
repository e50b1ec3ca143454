package com.galdaro.visor.metric.xml.eventdata;

/**
 * Identificador del elemento (página o pageItem) sobre el que se produce el evento.
 */
public class EventDataID extends EventData {
    public EventDataID(String id) {
        super("id");
        put("id", id);
    }
}
