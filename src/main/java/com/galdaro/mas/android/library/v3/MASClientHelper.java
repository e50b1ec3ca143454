package com.galdaro.mas.android.library.v3;

import com.galdaro.mas.android.library.v3.model.IMASEvent;
import com.galdaro.mas.android.library.v3.model.MASEvent;

import java.util.HashMap;

/**
 * Eventos MAS comunes a las apps y órdenes básicos de parámetros. Las apps lo extienden con los
 * suyos.
 */
public class MASClientHelper {

    /**
     * Event id of the time spent reading a section.
     */
    private static final int EVENT_ID_READ_SECTION = 3;

    /**
     * Prefixes of the keys of lazy events; apps extend it with their own.
     */
    public interface KeyPrefix {
    }

    public static final String[] BASIC_ORDER_CAT = {
            "tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
            "pageItemId", "artIDs"};

    public static final String[] BASIC_ORDER_CAT_TIME = {
            "tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
            "pageItemId", "artIDs", "timespan"};

    private static final String[] READ_SECTION_ORDER = {
            "tpuIDsys", "tpuID", "pubID", "edcID", "addonID",
            "section", "timespan"};

    private static final String READ_SECTION_KEY = ";*readSection*;";

    /**
     * Sends the section being read, if any, and starts timing the new one.
     *
     * @param section the section now read, may be null
     * @param ctx     context ids added to the event
     */
    public static void startReadSection(String section, HashMap<String, Object> ctx) {
        sendReadSection();

        IMASEvent event = MASEvent.newInstance(EVENT_ID_READ_SECTION, true, READ_SECTION_ORDER);
        event.addExtraParameters(ctx);
        event.addExtraParameter("section", section);
        event.start();
        MASClient.MAS().pushEventLazy(READ_SECTION_KEY, event);
    }

    /**
     * Sends the section being read with its reading time, if there is one.
     */
    public static void sendReadSection() {
        IMASEvent event = MASClient.MAS().popEventLazy(READ_SECTION_KEY);
        if (event != null) {
            event.finish();
            MASClient.MAS().sendEvent(event);
        }
    }
}
