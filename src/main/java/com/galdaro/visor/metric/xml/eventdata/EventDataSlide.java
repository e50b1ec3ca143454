package com.galdaro.visor.metric.xml.eventdata;

/**
 * Diapositiva mostrada de un slideshow y si pasa sola (autoplay).
 */
public class EventDataSlide extends EventData {
    public EventDataSlide(String id, String currSlide, String totalSlides, boolean autoplay) {
        super("slide");
        put("id", id);
        put("slide", currSlide);
        put("total", totalSlides);
        put("autoplay", autoplay);
    }
}
