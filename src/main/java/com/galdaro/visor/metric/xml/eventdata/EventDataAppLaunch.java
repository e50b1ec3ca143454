package com.galdaro.visor.metric.xml.eventdata;

/**
 * Arranque de la aplicación; coldStart indica que el proceso acaba de crearse.
 */
public class EventDataAppLaunch extends EventData {
    public EventDataAppLaunch(boolean coldStart) {
        super("appLaunch");
        put("coldStart", coldStart);
    }
}
