package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Formats the millisecond positions and durations that AudioService reports.
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    /**
     * Minutes and two-digit seconds: 65000 gives "1:05", 0 gives "0:00".
     */
    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
