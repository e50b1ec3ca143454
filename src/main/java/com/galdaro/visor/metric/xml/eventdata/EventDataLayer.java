package com.galdaro.visor.metric.xml.eventdata;

import java.util.Locale;

/**
 * Acción sobre una capa: moverla, mostrarla u ocultarla, a mano o automáticamente.
 */
public class EventDataLayer extends EventData {

    public enum EventDataLayerWhat {
        MOVE, SHOW, HIDE
    }

    public EventDataLayer(String pageItemId, EventDataLayerWhat what, boolean automatic) {
        super("layer");
        put("id", pageItemId);
        put("what", what == null ? null : what.name().toLowerCase(Locale.ENGLISH));
        put("automatic", automatic);
    }
}
