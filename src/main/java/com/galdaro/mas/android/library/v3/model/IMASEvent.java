package com.galdaro.mas.android.library.v3.model;

import java.util.HashMap;

/**
 * Evento MAS: identificador, fecha, posición opcional, parámetros extra con orden de salida y
 * medición de tiempo (start/pause/resume/finish).
 */
public interface IMASEvent {

    /**
     * Constants shared by the event implementations.
     */
    interface EventConstants {
    }

    /**
     * Names of the extra parameters; apps extend it with their own.
     */
    interface ParamNames {
    }

    int getEventId();

    long getDate();

    IMASEvent setDate(long date);

    String getPosition();

    void setPosition(String position);

    boolean needPosition();

    /**
     * @return the parameter values in the order given when the event was created
     */
    String[] getOrderedValues();

    IMASEvent addExtraParameter(String key, Object value);

    IMASEvent addExtraParameters(HashMap<String, Object> params);

    IMASEvent addOfuscatedExtraParameter(String key, Object value);

    IMASEvent addOfuscatedExtraParameterWithNumber(String key, Object value, int number);

    IMASEvent addHiddenExtraParameter(String key, Object value);

    IMASEvent addCounterExtraParameter(String key);

    IMASEvent concatExtraParameter(String key, String value, String separator);

    IMASEvent concatExtraParameter(String key, int[] ids, String separator);

    IMASEvent incCounter(String key);

    IMASEvent incCounter(String key, String id);

    IMASEvent start();

    IMASEvent resume();

    IMASEvent pause();

    IMASEvent pauseBackground();

    IMASEvent resumeBackground();

    IMASEvent forcePause();

    IMASEvent finish();

    IMASEvent finish(String timespanParameterName);

    IMASEvent copy();

    boolean getWasPlaying();

    void setWasPlaying(boolean wasPlaying);
}
