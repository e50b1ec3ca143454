package com.galdaro.mas.android.library.v3.model;

import com.galdaro.mas.android.library.utils.PMLibSecurity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * An event with an id, a date, an optional position and keyed extra parameters, plus a play-time
 * tracker. Only the timing methods are guarded by timeLock; parameter maps are not synchronized.
 */
public class MASEvent implements IMASEvent, IMASEvent.EventConstants {

    private int eventId;

    // Date of the event
    private long date;

    /**
     * Shared by every event and created on the first toString() call.
     */
    private static SimpleDateFormat dateFormatter;

    // Mobile position
    private String position;

    // Indicate if the event needs to load the position.
    private boolean needPosition;

    // Extra parameters of the event
    protected HashMap<String, Object> extraParameters;

    // Play counting and total time calculation
    private long startTime = 0l;
    /**
     * Start of the current playing stretch; totalDuration only grows when the last user pauses.
     */
    private long lastPlayTime = 0l;
    /**
     * Number of start/resume calls not yet matched by a pause. Something is playing while this is
     * above zero.
     */
    private long users = 0l;

    // Total time calculated
    private long totalDuration = 0l;

    // Format of the parameters
    private String[] parametersOrder;
    /**
     * Keys that copy() leaves out; null means every parameter is copied.
     */
    private String[] excludedParamsFromCopy;

    // Parameters to be ofuscated
    private Set<String> ofuscatedParameters;

    // Number of letters to be ofuscated
    private Map<String, Integer> ofuscatedNumbers;

    // Hidden parameters to be hide
    private Set<String> hiddenParameters;

    // Ids already counted for each counter key
    private HashMap<String, Set<String>> counterCollections;

    // Lock object for play timing operations.
    private final Object timeLock = new Object();

    // Was playing when going in background
    protected boolean wasPlaying = false;

    /**
     * @return Event ID.
     */

    public int getEventId() {
        return eventId;
    }

    /**
     * Public setter for the date. NOT RECOMMENDED.
     *
     * @param date der date
     * @return der event
     */
    @Override
    public IMASEvent setDate(long date) {
        this.date = date;

        return this;
    }

    /**
     * @return Date of the event.
     */

    public long getDate() {
        return date;
    }

    /**
     * @return Mobile position.
     */

    public String getPosition() {
        return position;
    }

    /**
     * Set mobile position.
     *
     * @param position Position
     */

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * @return true if need load position.
     */

    public boolean needPosition() {
        return needPosition;
    }

    /**
     * Protected constructor.
     *
     * @param eventId                The event id of the event.
     * @param needPosition           True if the position is nessesary to add to the
     *                               event.
     * @param parametersOrder        Parameters order
     * @param excludedParamsFromCopy If an event is copied, the parameters that won't be copied.
     */

    protected MASEvent(int eventId, boolean needPosition, String[] parametersOrder, String[] excludedParamsFromCopy) {

        // Set the attributes
        this.eventId = eventId;
        this.needPosition = needPosition;
        this.parametersOrder = parametersOrder;
        this.excludedParamsFromCopy = excludedParamsFromCopy;

        // Set current date by default
        setCurrentDate();

        // Init map of extra parameters
        extraParameters = new HashMap<>();
    }

    /**
     * Event generation
     *
     * @param eventId                The event id of the event.
     * @param needPosition           True if the position is nessesary to add to the
     *                               event.
     * @param parametersOrder        Parameters order
     * @param excludedParamsFromCopy If an event is copied, the parameters that won't be copied.
     * @return the generated event
     */

    public static IMASEvent newInstance(int eventId, boolean needPosition, String[] parametersOrder,
                                        String[] excludedParamsFromCopy) {

        return new MASEvent(eventId, needPosition, parametersOrder, excludedParamsFromCopy);
    }

    /**
     * Event generation
     *
     * @param eventId         The event id of the event.
     * @param needPosition    True if the position is nessesary to add to the event.
     * @param parametersOrder Parameters order
     * @return the generated event
     */

    public static IMASEvent newInstance(int eventId, boolean needPosition, String[] parametersOrder) {
        return new MASEvent(eventId, needPosition, parametersOrder, null);
    }

    /**
     * Set current date and hour as date event.
     */
    public IMASEvent setCurrentDate() {
        return setDate(System.currentTimeMillis());
    }

    /**
     * To add a extra parameters to the event.
     *
     * @param key   the key of the extra parameter.
     * @param value The value of the extra parameter.
     */

    public IMASEvent addExtraParameter(String key, Object value) {
        extraParameters.put(key, value);
        return this;
    }

    /**
     * To add a extra parameters to the event.
     *
     * @param params the parameters.
     */

    public IMASEvent addExtraParameters(HashMap<String, Object> params) {
        for (String key : params.keySet()) {
            addExtraParameter(key, params.get(key));
        }
        return this;
    }

    @Override
    public IMASEvent addOfuscatedExtraParameter(String key, Object value) {
        // Uses 2 as the number stored for this key.
        return addOfuscatedExtraParameterWithNumber(key, value, 2);
    }

    @Override
    public IMASEvent addOfuscatedExtraParameterWithNumber(String key, Object value, int number) {

        if (ofuscatedParameters == null) {
            ofuscatedParameters = new HashSet<String>();
        }

        if (ofuscatedNumbers == null) {
            ofuscatedNumbers = new HashMap<String, Integer>();
        }

        ofuscatedParameters.add(key);
        // Adding the same key again replaces its number and value.
        ofuscatedNumbers.put(key, number);

        return addExtraParameter(key, value);
    }

    @Override
    public IMASEvent addHiddenExtraParameter(String key, Object value) {

        if (hiddenParameters == null) {
            hiddenParameters = new HashSet<String>();
        }

        hiddenParameters.add(key);

        return addExtraParameter(key, value);
    }

    @Override
    public IMASEvent addCounterExtraParameter(String key) {
        // Resets the value to 0. Call it before incCounter(key), because incCounter unboxes the
        // current value.
        extraParameters.put(key, 0);
        return this;
    }

    @Override
    public IMASEvent concatExtraParameter(String key, String value, String separator) {
        // Any existing value must be a StringBuffer made by a concat call, or the cast throws
        // ClassCastException. The first value gets no separator: "a" then "b" with "," gives
        // "a,b".
        StringBuffer s = (StringBuffer) extraParameters.get(key);
        if (s == null) {
            s = new StringBuffer(value);
            extraParameters.put(key, s);
        }
        else {
            s.append(separator).append(value);
        }
        return this;
    }

    @Override
    public IMASEvent concatExtraParameter(String key, int[] ids, String separator) {
        // A null array changes nothing. An empty array on a new key stores an empty buffer. For
        // example, {1,2} with "," on a new key gives "1,2", and a later {3} gives "1,2,3".
        if (ids != null) {
            StringBuffer s = (StringBuffer) extraParameters.get(key);
            int i = 0;
            if (s == null) {
                s = new StringBuffer();
                extraParameters.put(key, s);
                if (ids.length > 0) {
                    s.append(ids[0]);
                    i++;
                }
            }
            if (ids.length > 0) {
                for (; i < ids.length; i++) {
                    s.append(separator).append(ids[i]);
                }
            }
        }

        return this;
    }

    @Override
    public IMASEvent incCounter(String key) {
        // Throws NullPointerException if the key has no value, and ClassCastException if the value
        // is not an Integer.
        Integer val = (Integer) extraParameters.get(key);
        extraParameters.put(key, val + 1);
        return this;
    }

    @Override
    public IMASEvent incCounter(String key, String id) {
        if (counterCollections == null) {
            counterCollections = new HashMap<>();
        }

        if (counterCollections.containsKey(key)) {
            Set<String> col = counterCollections.get(key);
            if (col.add(id)) {
                incCounter(key);
            }
        }
        else {
            counterCollections.put(key, new HashSet<String>());
            Set<String> col = counterCollections.get(key);
            col.add(id);
            incCounter(key);
        }

        return this;
    }

    /**
     * Get a extra parameter by id.
     *
     * @param key The key of the extra parameter.
     * @return the value of the extra parameters.
     */

    public String getExtraParameter(String key) {

        Object ret = extraParameters.get(key);
        return ret == null ? null : ret.toString();

    }

    /**
     * Get a extra parameter by id.
     *
     * @param key The key of the extra parameter.
     * @param def Default param
     * @return the value of the extra parameters.
     */

    public String getExtraParameter(String key, String def) {

        Object ret = extraParameters.get(key);
        return ret != null ? ret.toString() : def;

    }

    /*
     * Timing section. Something > 0 means something is playing
     */
    @Override
    public IMASEvent start() {
        // Does not clear totalDuration; finish() does that.
        synchronized (timeLock) {
            startTime = System.currentTimeMillis();
            lastPlayTime = startTime;
            users = 1;

            return this;
        }
    }

    @Override
    public IMASEvent resume() {
        synchronized (timeLock) {
            // A never-started or finished event (startTime 0) is started instead.
            if (startTime == 0l) {
                // not started yet
                start();
            }
            else {
                // Only the first user opens a new stretch. Nested resumes leave lastPlayTime
                // alone.
                if (users == 0) {
                    lastPlayTime = System.currentTimeMillis();
                }

                users++;
            }

            return this;
        }
    }

    @Override
    public IMASEvent pause() {
        synchronized (timeLock) {
            // Extra pauses are ignored. Time is added only when the last user pauses. Example:
            // start at 0 s, resume at 2 s (2 users), pause at 5 s, pause at 8 s gives 8000 ms.
            if (users > 0) {
                users--;
                if (users == 0) {
                    totalDuration += System.currentTimeMillis() - lastPlayTime;
                }
            }

            return this;
        }
    }

    @Override
    public IMASEvent pauseBackground() {
        synchronized (timeLock) {
            if (users > 0) {
                // Set only when something was playing, so callers can tell whether to resume after
                // coming back.
                wasPlaying = true;
                users--;
                if (users == 0) {
                    totalDuration += System.currentTimeMillis() - lastPlayTime;
                }
            }
            return this;
        }
    }

    @Override
    public IMASEvent resumeBackground() {

        // Clears the flag and moves the event date to now, both outside timeLock.
        wasPlaying = false;

        setCurrentDate();

        synchronized (timeLock) {
            if (startTime == 0l) {
                // not started yet
                start();
            }
            else {
                if (users == 0) {
                    lastPlayTime = System.currentTimeMillis();
                }

                users++;
            }

            return this;
        }
    }

    @Override
    public IMASEvent forcePause() {
        synchronized (timeLock) {
            // Drops every user at once, whatever the count was.
            if (users > 0) {
                users = 0;
                totalDuration += System.currentTimeMillis() - lastPlayTime;
            }

            return this;
        }
    }

    @Override
    public IMASEvent finish() {
        return finish("timespan");
    }

    @Override
    public IMASEvent finish(String timespanParameterName) {

        // The key is reserved only while it holds a non-Long. A Long from an earlier finish is
        // overwritten.
        if (extraParameters.containsKey(timespanParameterName) && !(extraParameters.get(timespanParameterName) instanceof Long)) {
            throw new IllegalArgumentException("The key [ " + timespanParameterName + " ] is already in use.");
        }

        synchronized (timeLock) {
            if (startTime != 0l) {
                // If nothing was ever accumulated, the value is the wall time since start. Otherwise
                // it is the closed stretches plus the one still playing. Example: start at 0 s, pause
                // at 3 s, resume at 10 s, finish at 12 s stores 5000.
                long tmpDuration = totalDuration == 0l ? System.currentTimeMillis() - startTime
                        : totalDuration + (users > 0 ? System.currentTimeMillis() - lastPlayTime : 0l);

                extraParameters.put(timespanParameterName, tmpDuration);

                // A second finish without a new start stores nothing. users and lastPlayTime keep
                // their values.
                startTime = 0l;
                totalDuration = 0l;
            }
        }

        return this;

    }

    @Override
    public IMASEvent copy() {

        IMASEvent ev = MASEvent.newInstance(eventId, needPosition, parametersOrder);
        ev.setWasPlaying(wasPlaying);

        // Use a temporary map to add there the parameters before adding to the
        // event.
        HashMap<String, Object> tempParams = new HashMap<>();

        Iterator it = extraParameters.entrySet().iterator();
        if (excludedParamsFromCopy == null) {
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                tempParams.put((String) pair.getKey(), pair.getValue());
            }
        }
        else {
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                if (!Arrays.asList(excludedParamsFromCopy).contains(pair.getKey())) {
                    tempParams.put((String) pair.getKey(), pair.getValue());
                }
            }
        }

        ev.addExtraParameters(tempParams);

        return ev;

    }

    @Override
    public boolean getWasPlaying() {
        return wasPlaying;
    }

    @Override
    public void setWasPlaying(boolean wasPlaying) {
        this.wasPlaying = wasPlaying;

    }

    /**
     * Get the ordered values for this event.
     *
     * @return Values in the format specified in constructor.
     */
    public String[] getOrderedValues() {
        // Hidden keys are skipped without advancing i, so trailing slots stay null. For order
        // {a,h,b} with h hidden, the result is {va, vb, null}.
        String[] values = new String[parametersOrder.length];

        int i = 0;
        for (String s : parametersOrder) {
            // Take care of hidden parameters not to be displayed in the
            // output..
            if (hiddenParameters != null && hiddenParameters.contains(s)) {
                continue;
            }

            if (ofuscatedParameters != null && ofuscatedParameters.contains(s)) {
                // A missing key yields "".
                String txt = getExtraParameter(s, "");
                if (txt != null) {
                    txt = PMLibSecurity.encriptMetadataToHex(txt, ofuscatedNumbers.get(s));
                }
                values[i++] = txt;
            }
            else {
                values[i++] = getExtraParameter(s, "");
            }
        }

        return values;
    }

    public String toString() {

        String formattedDate;
        synchronized (MASEvent.class) {
            if (dateFormatter == null) {
                dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS z", Locale.US);
            }
            formattedDate = dateFormatter.format(Long.valueOf(date));
        }

        try {
            // id, date and position override extra parameters of the same name. On Android a null
            // position leaves no "position" key.
            JSONObject jobj = new JSONObject(extraParameters);
            jobj.put("id", eventId);
            jobj.put("date", formattedDate);
            jobj.put("position", position);

            return jobj.toString(4);

        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure returns this fixed marker instead of throwing.
            return "[ ERROR ]";
        }

    }
}
