/*
 * Models one metric event: its type, a start time and an optional end time, optional publication
 * and issue contexts, and type-specific data. toJSON and fromJSON convert the event to and from a
 * JSON object. cloneEvent builds an independent copy by a round trip through that JSON text, which
 * is how MetricManager keeps an event that has to wait. send hands the event to the MetricManager
 * singleton.
 */
package com.galdaro.visor.metric.xml;

import com.galdaro.visor.metric.MetricManager;
import com.galdaro.visor.metric.xml.eventdata.EventData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * Evento de métrica: tipo, tiempos, contextos de publicación e issue y datos propios.
 * Se serializa a JSON al enviarlo, así que los cambios posteriores no alteran el evento encolado.
 */
public class MetricEvent {

    /**
     * The declaration order fixes each type's mask bit, so adding or reordering constants changes
     * every mask after that point. Java uses the shift count modulo 32, so masks stay distinct
     * only for the first 32 constants; the 25 declared here use bits 0 to 24.
     */
    public enum EventType {
        APPLAUNCH, APPACTIVATE, APPDESACTIVATE,
        VISITSPLASH, VISITKIOSKEND, VISITLIBRARYEND, VISITISSUESTART, VISITISSUEEND, VISITPAGE, VISITNAVIGATOR, VISITURL,
        KIOSKINTERACTION, LIBRARYINTERACTION,
        ISSUEDOWNLOAD, ISSUEDOWNLOADEND, ISSUEDELETION, ITEMPURCHASED,
        ARTLINK, HOTSPOT, LAYER, PAGELINK, SLIDESHOW, STRIP, VIEW360, PLAY;

        /**
         * One bit per type, in declaration order.
         */
        public int getMask() {
            // VISITPAGE has ordinal 8, so its mask is 1 << 8 = 256.
            return 1 << ordinal();
        }

        public String getLiteral() {
            // Locale.ENGLISH keeps the lowercasing independent of the device locale, so VIEW360
            // always gives "view360".
            return name().toLowerCase(Locale.ENGLISH);
        }

        public static long allEventsMask() {
            // ORs the int mask of each type into a long; with bits 0 to 24 set, the result is 2^25
            // - 1 = 33554431.
            long mask = 0L;
            for (EventType type : values()) {
                mask |= type.getMask();
            }
            return mask;
        }
    }

    /**
     * Start is the creation time of the event; the end is set by whoever closes a timed event.
     */
    public static class TimeCtx {
        private Date mStart;
        private Date mEnd;

        public TimeCtx(Date start) {
            mStart = start;
        }

        public Date getStart() {
            return mStart;
        }

        public Date getEnd() {
            return mEnd;
        }

        public void setEnd(Date end) {
            mEnd = end;
        }
    }

    private EventType mType;
    private TimeCtx mTimeCtx;
    private PubCtx mPubCtx;
    private IssueCtx mIssueCtx;
    private EventData mEventData;

    /**
     * The start time is taken here, so it marks when the event was created rather than when it was
     * sent.
     */
    public MetricEvent(EventType type) {
        mType = type;
        mTimeCtx = new TimeCtx(new Date());
    }

    public EventType getType() {
        return mType;
    }

    public void setType(EventType type) {
        mType = type;
    }

    public TimeCtx getTimeCtx() {
        return mTimeCtx;
    }

    public MetricEvent setPubCtx(PubCtx pubCtx) {
        mPubCtx = pubCtx;
        return this;
    }

    public MetricEvent setIssueCtx(IssueCtx issueCtx) {
        mIssueCtx = issueCtx;
        return this;
    }

    public MetricEvent setEventData(EventData eventData) {
        mEventData = eventData;
        return this;
    }

    /**
     * Queues the event as it is now; the same object can be sent again later.
     */
    public void send() {
        MetricManager.getInstance().sendEvent(this);
    }

    public MetricEvent cloneEvent() {
        // Copies the event by writing and re-parsing its JSON, so the contexts and data in the
        // copy are new objects and later changes to this event do not reach it.
        return fromJSON(toJSON().toString());
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Only the type and the start time are always written. The end time, the contexts and
            // the data are added only when they are set, and times are written as milliseconds
            // since the epoch.
            json.put("type", mType.name());
            JSONObject time = new JSONObject();
            time.put("start", mTimeCtx.mStart.getTime());
            if (mTimeCtx.mEnd != null) {
                time.put("end", mTimeCtx.mEnd.getTime());
            }
            json.put("timeCtx", time);
            if (mPubCtx != null) {
                json.put("pubCtx", mPubCtx.toJSON());
            }
            if (mIssueCtx != null) {
                json.put("issueCtx", mIssueCtx.toJSON());
            }
            if (mEventData != null) {
                json.put("eventData", mEventData.toJSON());
            }
        } catch (JSONException e) {
            // Any JSONException is rethrown unchecked, so callers of toJSON need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Rebuilds an event written by toJSON.
     */
    public static MetricEvent fromJSON(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // An unknown type name makes valueOf throw IllegalArgumentException. This catch does
            // not handle it, so it escapes without the text in its message.
            MetricEvent event = new MetricEvent(EventType.valueOf(json.getString("type")));
            JSONObject time = json.getJSONObject("timeCtx");
            // The start time read from the JSON replaces the one the constructor set to the
            // current time, so the copy keeps the original creation time.
            event.mTimeCtx = new TimeCtx(new Date(time.getLong("start")));
            if (time.has("end")) {
                event.mTimeCtx.mEnd = new Date(time.getLong("end"));
            }
            if (json.has("pubCtx")) {
                event.mPubCtx = PubCtx.fromJSON(json.getJSONObject("pubCtx").toString());
            }
            if (json.has("issueCtx")) {
                event.mIssueCtx = IssueCtx.fromJSON(json.getJSONObject("issueCtx").toString());
            }
            // optJSONObject yields null when "eventData" is absent, and EventData.fromJSON then
            // returns null. Otherwise the data comes back as a plain EventData, not as the
            // subclass it was built as.
            event.mEventData = EventData.fromJSON(json.optJSONObject("eventData"));
            return event;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Evento mal formado: " + text, e);
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
