/*
 * Classifies a date pattern once, at construction, into flags that callers can test instead of
 * parsing it again. The flags cover the keywords iso8601, unixtime and millis, the two fixed
 * yyyy-MM-dd layouts, the compact yyyyMMddHHmmssSSSZ layout, and whether the pattern holds day or
 * hour letters. A fastjson2 DateTimeFormatter is built lazily from the pattern and cached in
 * formatter. getFormatter reuses that cache, while getFormatterFor can rebuild it for another
 * locale and overwrite it. The keyword patterns never get a formatter.
 */
package jsoninfo;

import com.alibaba.fastjson2.time.DateTimeFormatter;

import java.util.Locale;

public abstract class DateFormatter {
    public final String pattern;
    public final Locale locale;

    protected final boolean isDefaultDateTime;
    protected final boolean isMinuteDateTime;

    public final boolean isUnixTime;
    public final boolean isMillis;
    public final boolean isIso8601;
    protected final boolean hasDayPattern;

    protected final boolean hasTimePattern;

    public final boolean isCompactZone;
    DateTimeFormatter formatter;

    public DateFormatter(String pattern) {
        this(pattern, null);
    }

    public DateFormatter(final String givenPattern, Locale locale) {
        // Every aa becomes a, so hh:mm aa turns into hh:mm a, and all later checks see the
        // rewritten pattern.
        String format = givenPattern == null
                ? null
                : givenPattern.replaceAll("aa", "a")
        ;

        this.pattern = format;
        this.locale = locale;

        this.isDefaultDateTime = "yyyy-MM-dd HH:mm:ss".equals(format);
        this.isMinuteDateTime = "yyyy-MM-dd HH:mm".equals(format);

        boolean hasDay = false;
        boolean isMillis = false;
        boolean hasTime = false;
        boolean isIso8601 = false;
        boolean isUnixTime = false;

        if (format != null) {
            // Keyword patterns skip the letter scan, so they report neither a day nor a time.
            switch (format) {
                case "iso8601":
                    isIso8601 = true;
                    break;
                case "unixtime":
                    isUnixTime = true;
                    break;
                case "millis":
                    isMillis = true;
                    break;
                default:
                    // Examples: yyyy-MM-dd HH:mm sets both flags, HH:mm sets only the time flag,
                    // and yyyy-MM sets neither.
                    hasDay = format.indexOf('d') != -1;
                    hasTime = format.indexOf('H') != -1
                            || format.indexOf('h') != -1
                            || format.indexOf('K') != -1
                            || format.indexOf('k') != -1;
                    break;
            }
        }

        this.isUnixTime = isUnixTime;
        this.isMillis = isMillis;
        this.isIso8601 = isIso8601;
        this.hasDayPattern = hasDay;
        this.hasTimePattern = hasTime;

        this.isCompactZone = "yyyyMMddHHmmssSSSZ".equals(format);
    }

    public DateTimeFormatter getFormatter() {
        // Null for a null pattern or any keyword. Otherwise the first call builds and caches the
        // formatter, using the constructor's locale when one was given.
        if (formatter == null
                && pattern != null
                && !isMillis
                && !isIso8601
                && !isUnixTime
        ) {
            if (locale == null) {
                formatter = DateTimeFormatter.ofPattern(pattern);
            } else {
                formatter = DateTimeFormatter.ofPattern(pattern, locale);
            }
        }
        return formatter;
    }

    public DateTimeFormatter getFormatterFor(Locale otherLocale) {
        if (pattern == null
                || isMillis
                || isIso8601
                || isUnixTime
        ) {
            return null;
        }

        if (formatter != null) {
            // The cache is reused when no locale was configured and the caller asks for none or
            // the default, or when the requested locale equals the configured one.
            if ((locale == null && (otherLocale == null || otherLocale == Locale.getDefault()))
                    || (locale != null && locale.equals(otherLocale))) {
                return formatter;
            }
        }

        // A null request falls back to the configured locale, and when that is also null the
        // pattern is built without a locale.
        if (otherLocale == null) {
            otherLocale = this.locale;
        }

        if (otherLocale == null) {
            // The new formatter replaces the cached one, so a later getFormatter call returns it
            // too.
            formatter = DateTimeFormatter.ofPattern(pattern);
        } else {
            formatter = DateTimeFormatter.ofPattern(pattern, otherLocale);
        }
        return formatter;
    }
}
