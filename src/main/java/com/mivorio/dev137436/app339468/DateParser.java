/*
 * Formats dates in the stored UTC pattern, and parses text by trying each known pattern strictly,
 * taking the first one that consumes the whole trimmed text. Every formatter is built fresh in US
 * locale and UTC, because SimpleDateFormat is not thread-safe. The US locale lets English month
 * and day names parse whatever the device locale is.
 */
package com.mivorio.dev137436.app339468;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them (UTC "yyyy-MM-dd HH:mm:ss", which sorts as text) and as feeds
 * deliver them (RSS pubDate, Atom published, a plain year).
 */
final class DateParser {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /**
     * Patterns without a zone (the stored one, date-only and year-only) read their text as UTC,
     * because every formatter is given the UTC zone.
     */
    private static final String[] FORMATS = {
            STORED, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        return format(STORED).format(date);
    }

    /**
     * Returns null when the text matches none of the formats.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : FORMATS) {
            try {
                SimpleDateFormat format = format(pattern);
                format.setLenient(false);
                // Parsing with a ParsePosition returns null instead of throwing, and the
                // position's index shows how far the pattern read.
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = format.parse(trimmed, position);
                // Requiring the whole text to be consumed stops a short pattern such as "yyyy"
                // from matching only the leading year of a longer string; with lenient parsing
                // off, out-of-range fields fail as well.
                if (date != null && position.getIndex() == trimmed.length()) {
                    return date;
                }
            } catch (IllegalArgumentException e) {
                // pattern not supported here, try the next one
            }
        }
        return null;
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Using UTC here makes stored strings comparable as text and makes input without a zone
        // read as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
