package com.galdaro.visor.metric.xml.eventdata;

/**
 * Reproducción de un audio o vídeo de un pageItem.
 */
public class EventDataPlay extends EventData {
    public EventDataPlay(String id) {
        super("play");
        put("id", id);
    }
}
