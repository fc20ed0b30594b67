package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text in the default time zone and locale.
 */
public final class DateFormats {
    private DateFormats() {
    }

    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat per call, since instances are not thread-safe. An invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * Text that does not match the pattern throws IllegalArgumentException.
     */
    public static Date parse(String text, String pattern) {
        try {
            // Text after a leading match is ignored, and lenient parsing accepts out-of-range
            // fields.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
