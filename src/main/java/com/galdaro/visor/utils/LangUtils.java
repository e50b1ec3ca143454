package com.galdaro.visor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lenient conversions that never throw. The nested names shadow java.lang.Integer,
 * java.lang.Boolean and java.util.Date here, so those are written out in full.
 */
public class LangUtils {

    public static long parseDateWithDefault(String date, String pattern, String timeZoneId, long def) {
        if (date == null) {
            return def;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return def;
        }
    }

    public static class Integer {

        /** A missing or non-numeric value gives 0. */
        public static java.lang.Integer valueOf(String value) {
            return valueOf(value, false);
        }

        /** With nullIfInvalid, a missing or non-numeric value gives null instead of 0. */
        public static java.lang.Integer valueOf(String value, boolean nullIfInvalid) {
            return valueOfWithDefaultValue(value, nullIfInvalid ? null : 0);
        }

        public static java.lang.Integer valueOfWithDefaultValue(String value, java.lang.Integer def) {
            if (value == null) {
                return def;
            }
            try {
                return java.lang.Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public static String displayBinaryString(long value) {
            return Long.toBinaryString(value);
        }
    }

    public static class Boolean {

        /** "true" (any case) or "1" is true; anything else, null included, is false. */
        public static java.lang.Boolean valueOf(String value) {
            return "1".equals(value) || java.lang.Boolean.parseBoolean(value);
        }
    }

    public static class Date {

        /** UTC, in the form SQLite's strftime reads, e.g. 2018-02-22T23:32:00.000Z. */
        private static SimpleDateFormat iso8601() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        public static String dateToStringInISO8601(java.util.Date date) {
            return iso8601().format(date);
        }

        /** Null when the text is missing or not in that form. */
        public static java.util.Date stringToDateInISO8601(String text) {
            if (text == null) {
                return null;
            }
            try {
                return iso8601().parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
