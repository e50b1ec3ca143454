package com.galdaro.visor.metric.xml.eventdata;

/**
 * Enlace web abierto desde un pageItem.
 */
public class EventDataWebLink extends EventData {
    public EventDataWebLink(String id, String href) {
        super("webLink");
        put("id", id);
        put("href", href);
    }
}
