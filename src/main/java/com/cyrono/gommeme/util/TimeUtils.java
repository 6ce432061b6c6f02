package com.cyrono.gommeme.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    /**
     * Splits millis into hours, minutes and seconds and drops the sub-second part. Example:
     * 3,723,000 ms gives "1:2:03". With omitZeroHour true, a zero hour is left out, so 123,000
     * ms gives "2:03".
     */
    public static String formatDuration(long millis, boolean omitZeroHour) {
        float total = millis;
        int hours = (int) (total / (60 * 60 * 1000));
        float remainder = (int) (total % (60 * 60 * 1000));
        int minutes = (int) (remainder / (60 * 1000));
        int seconds = (int) ((int) (remainder % (60 * 1000)) / (float) (1000));
        if (omitZeroHour) {
            if (hours == 0) {
                return String.format(Locale.getDefault(), "%01d:%02d", minutes, seconds);
            } else {
                return String.format(Locale.getDefault(), "%01d:%01d:%02d", hours, minutes, seconds);
            }
        } else {
            return String.format(Locale.getDefault(), "%01d:%01d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Uses the default locale and the default time zone.
     */
    public static String formatDate(String format, long millis) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(millis);
    }
}
