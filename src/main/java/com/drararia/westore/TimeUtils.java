package com.drararia.westore;

/**
 * Splits a remaining time in milliseconds into whole days and the hours, minutes and seconds left
 * over, e.g. 90061000 ms = 1 day, 1 hour, 1 minute, 1 second.
 */
public class TimeUtils {

    public static int getDays(long millis) {
        return (int) (millis / (24L * 60 * 60 * 1000));
    }

    public static int getHours(long millis) {
        return (int) (millis / (60L * 60 * 1000) % 24);
    }

    public static int getMinutes(long millis) {
        return (int) (millis / (60L * 1000) % 60);
    }

    public static int getSeconds(long millis) {
        return (int) (millis / 1000 % 60);
    }
}
