/*
 * Turns times, durations and byte counts into display text, and turns byte counts into
 * progress-bar units.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    static String formatTime(int milliseconds) {
        // Negative input counts as zero. For example, 3,725,000 ms gives 3725 s, which is 1 h, 2
        // min and 5 s and prints as "1:02:05"; 65,000 ms prints as "1:05".
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    static String formatDuration(int seconds) {
        // seconds * 1000 overflows int beyond about 2,147,483 seconds (roughly 24.8 days).
        return formatTime(seconds * 1000);
    }

    static String formatBytes(Context context, long bytes, String format) {
        // The format string must hold one string slot for the short size, such as "%s free".
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    static String formatBytesOfTotal(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Bytes as whole KiB, so a ProgressBar's int range holds files of any size that plays.
     */
    static int toProgressUnits(long bytes) {
        // Integer division drops the remainder, so 1,500 bytes gives 1; the int range covers sizes
        // up to about 2 TiB.
        return (int) (bytes / 1024L);
    }
}
