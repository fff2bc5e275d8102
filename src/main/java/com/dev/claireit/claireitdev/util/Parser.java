package com.dev.claireit.claireitdev.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lenient number parsing for text typed by users or sent by the server, and parsing of the
 * server's UTC timestamps.
 */
public class Parser {
    /**
     * Returns 0 for null, empty or unreadable text.
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    /**
     * Surrounding spaces are ignored. A decimal value is truncated, with "." or "," as separator,
     * so "12345.9" gives 12345. Null, empty or unreadable text gives defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) return defaultValue;
        String text = value.trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(text.replace(',', '.'));
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    /**
     * Accepts "." or "," as decimal separator, so "17,5" gives 17.5. Null, empty or unreadable
     * text gives 0.
     */
    public static float parseFloat(String value) {
        if (value == null) return 0f;
        try {
            return Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Reads a server timestamp such as 2024-03-07T09:30:00Z as UTC. Throws on any other form;
     * a null value throws a NullPointerException.
     */
    public static Date parseDate(String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value);
    }
}
