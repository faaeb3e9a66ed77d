/*
 * Static helpers for string defaults and splitting, lenient number and boolean parsing,
 * fixed-pattern date and Instant formatting and parsing in explicit zones, a spelled-out
 * elapsed-time formatter, UUID-to-Base64 encoding, email checks, stream copying and a Gson
 * factory. The date helpers are layered: the UTC and local wrappers fill in a pattern and zone and
 * defer to formatDate or parseDate, and createGson's DateAdapter uses the UTC "yyyy-MM-dd
 * HH:mm:ss" pair in both directions. formatDuration drives formatElapsed, which builds text
 * through pluralize, formatWithUnits and zeroPad. The only state kept is the email Pattern,
 * compiled once when the class loads.
 */
package com.alsaro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppUtils
{
    public static final Pattern emailPattern;

    static {
        // The local part takes 1 to 256 of the listed characters; after the @ come one or more
        // dot-terminated labels and then a final label, each label starting and ending
        // alphanumeric with at most 61 characters between; one trailing dot is allowed.
        emailPattern = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]\\.?");
    }

    /**
     * Returns fallback, which may be null, when s is null or empty.
     */
    public static String orDefault(final String s, final String fallback) {
        // Example: orDefault("", "x") and orDefault(null, "x") both give "x", and orDefault("a",
        // "x") gives "a".
        String result = fallback;
        if (s != null) {
            result = fallback;
            if (s.length() > 0) {
                result = s;
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File getDocumentsDir() {
        File result;
        // On Q and above the directory is the app's own Documents folder on external storage,
        // while older releases get the shared public Documents folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }
        // mkdirs' result is not checked, so the returned File may name a directory that could not
        // be created.
        if (result != null) {
            result.mkdirs();
        }
        return result;
    }

    public static Gson createGson() {
        // Date values go through the registered DateAdapter, so they are written and read as UTC
        // strings.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").registerTypeAdapter(Date.class, new DateAdapter()).create();
    }

    public static int dpToPx(Context context, int n) {
        // Scales by the screen's physical horizontal dpi against a 160 dpi baseline, then rounds:
        // 10 at an xdpi of 320 gives 20.
        return Math.round(n * (context.getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /**
     * Keeps only the characters of s that occur in filterChars, in their order; a null filterChars
     * throws NullPointerException unless s is empty.
     */
    public static String retainChars(String s, String filterChars) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (filterChars.indexOf(c) != -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static Instant parseInstantWithFallback(String s, String primaryPattern, String fallbackPattern, ZoneId z) {
        // Returns null only when both patterns fail, including when s is null.
        Instant result = tryParseInstant(s, primaryPattern, z);
        if (result != null) {
            return result;
        }
        return tryParseInstant(s, fallbackPattern, z);
    }

    public static Instant tryParseInstant(String s, String pattern, ZoneId zoneId) {
        if (s == null) {
            return null;
        }
        try {
            // withZone supplies the zone Instant::from needs when the pattern has no offset; any
            // failure, including a bad pattern, gives null.
            return DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(zoneId).parse(s, Instant::from);
        } catch (Exception e) {
            return null;
        }
    }

    public static Instant parseDefaultInstant(String s) {
        // The fallback pattern expects one digit of fractional seconds after the whole seconds.
        return parseInstantWithFallback(s, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.S", ZoneOffset.UTC);
    }

    public static boolean isNotEmpty(final String s) {
        return s != null && s.length() != 0;
    }

    private static String formatElapsed(long n, boolean fitToWidth) {
        String[] names_second = { "second", "seconds" };
        String[] names_minute = { "minute", "minutes" };
        String[] names_hour = { "hour", "hours" };
        String[] names_day = { "day", "days" };

        // Under 10 s the exact value is kept: 1500 gives "1.500 sec", 2000 gives "2 seconds" and 0
        // gives "0 seconds".
        if (n < 10000) {
            long sec = n / 1000;
            long ms = n % 1000;
            if (ms > 0) {
                return sec + "." + zeroPad(ms, 3) + " sec";
            }
            return pluralize(sec, names_second);
        }
        // Adding 500 before dividing rounds to the nearest second, so 12400 ms becomes 12 s.
        n = 500 + n; // rounding
        n = n / 1000;
        if (n < 90) {
            return pluralize(n, names_second);
        }

        if (n < 600) {
            long sec = n % 60;
            // When fitting to width, a value within two seconds of a whole minute becomes plain
            // minutes: 179 s has sec 59 and gives (179 + 2) / 60 = "3 minutes".
            if (((sec <= 2) || (sec >= 58)) && fitToWidth) {
                long min = (n + 2) / 60;
                return pluralize(min, names_minute);
            }

            long min = n / 60;
            // Otherwise 125 s gives "2:05 minutes" when fitting to width and "2 minutes 5 seconds"
            // when not.
            return formatWithUnits(min, names_minute, sec, names_second, fitToWidth, 2);
        }
        if (n < 3600) {
            long min = n / 60;
            // Between 10 and 60 minutes the minutes are truncated, so 1799 s gives "29 minutes".
            return pluralize(min, names_minute);
        }
        if (n < 3600 * 3) {
            long min = n / 60;
            long minPastHour = min % 60;
            long hr = (min + 1) / 60;
            // Within a minute of a whole hour this snaps to hours: 7170 s is 119 minutes, 59 past
            // the hour, so hr is 120 / 60 = 2 and gives "2 hours".
            if (((minPastHour <= 1) || (minPastHour >= 59)) && fitToWidth) {
                return pluralize(hr, names_hour);
            }
            return formatWithUnits(min / 60, names_hour, minPastHour, names_minute, fitToWidth, 2);
        }

        if (n < 86400) {
            // Adding 60 rounds up only within the last minute of an hour: 14350 s gives 14410 /
            // 3600 = "4 hours".
            return pluralize((n + 60) / 3600, names_hour);
        }
        if (n < 86400 * 3) {
            long hr = (n + 60) / 3600;
            long rHr = hr % 24;
            long day = hr / 24;
            // 90000 s gives hr 25, so "1 day 1 hour" spelled out or "1:01 days" when fitting to
            // width; an exact 48 hours fitted to width gives "2 days".
            if ((rHr > 0) || !fitToWidth) {
                return formatWithUnits(day, names_day, rHr, names_hour, fitToWidth, 2);
            }
            return pluralize(day, names_day);
        }
        // Adding 3600 rounds up only within the last hour of a day.
        return pluralize((n + 3600) / 86400, names_day);
    }

    public static String formatDuration(long n) {
        // Always uses the spelled-out form, never the fit-to-width one.
        return formatElapsed(n, false);
    }

    public static String defaultIfEmpty(String s, String def) {
        if (isEmpty(s)) {
            s = def;
        }
        return s;
    }

    public static boolean isEmpty(final String s) {
        return !isNotEmpty(s);
    }

    private static String zeroPad(long value, int digits) {
        String s = "";
        s += value;
        // Pads on the left to the given width: zeroPad(5, 3) gives "005"; a value already that
        // long is left as is.
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    public static boolean toBoolean(String s) {
        // Matches "true", "yes", "on" and "checked" ignoring case; anything else is true only if
        // it parses as the integer 1, so "1.0" and null give false.
        if (equalsIgnoreCase(s, "true")) {
            return true;
        }
        if (equalsIgnoreCase(s, "yes")) {
            return true;
        }
        if (equalsIgnoreCase(s, "on")) {
            return true;
        }
        if (equalsIgnoreCase(s, "checked")) {
            return true;
        }
        long n = toLong(s);
        return (n == 1);
    }

    public static double toDouble(String s) {
        return toDoubleOr(s, 0);
    }

    public static double toDoubleOr(String s, double defaultValue) {
        try {
            // Catching Exception also covers null input, which makes parseDouble throw
            // NullPointerException.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toInt(String s) {
        return toIntOr(s, 0);
    }

    public static long toLong(String s) {
        return toLongOr(s, 0);
    }

    public static int toIntOr(String s, int defaultValue) {
        try {
            // Out-of-range text such as "3000000000" fails parseInt and yields defaultValue.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long toLongOr(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Performs sleep in the current thread, not throwing InterruptedExceptions.
     *
     * @param ms milliseconds
     * @return true if succeeds, false if the sleep was interrupted.
     */
    public static boolean sleepSafely(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            // Throwing InterruptedException clears the thread's interrupt status and it is not set
            // again here, so false is the only sign left.
            return false;
        }
    }

    public static TextPair splitAtFirst(final String s, final String delimiter) {
        if (s == null) {
            return new TextPair("", "");
        }
        if (delimiter == null) {
            return new TextPair(s, "");
        }
        // Example: "a=b=c" with "=" gives ("a", "b=c"); an empty delimiter matches at 0 and gives
        // ("", s).
        final int index = s.indexOf(delimiter);
        if (index == -1) {
            return new TextPair(s, "");
        }
        return new TextPair(s.substring(0, index), s.substring(index + delimiter.length()));
    }

    public static TextPair splitAtLast(final String s, final String delimiter) {
        if (s == null) {
            return new TextPair("", "");
        }
        if (delimiter == null) {
            return new TextPair(s, "");
        }
        // Example: "a=b=c" with "=" gives ("a=b", "c"); an empty delimiter matches at s.length()
        // and gives (s, "").
        final int index = s.lastIndexOf(delimiter);
        if (index == -1) {
            return new TextPair(s, "");
        }
        return new TextPair(s.substring(0, index), s.substring(index + delimiter.length()));
    }

    /**
     * Converts UUID to a short Base64 string without padding or line breaks.
     */
    public static String uuidToBase64(UUID uuid) {
        // The 16 UUID bytes encode to 22 characters without padding, using the standard alphabet
        // with '+' and '/'.
        return base64Encode(uuidToBytes(uuid));
    }

    public static long now() {
        return (new Date()).getTime();
    }

    public static byte[] uuidToBytes(UUID uuid) {
        // ByteBuffer writes big-endian, so the most significant half fills bytes 0 to 7 and the
        // least significant half bytes 8 to 15.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public static <T> int compareNullable(Comparable<T> left, T right) {
        // null sorts before any value; the reference check also makes two nulls equal.
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        return left.compareTo(right);
    }


    public static String ellipsize(String s, final int max, final String suffix) {
        if (s == null) {
            return "";
        }

        // Trims before measuring; "Hello world" with max 8 and "..." gives "Hello..."; if max is
        // shorter than the suffix, the result is the suffix alone and can exceed max.
        s = s.trim();
        if (s.length() > max) {
            return s.substring(0, Math.max(0, max - suffix.length())) + suffix;
        }
        return s;
    }

    public static int compareStrings(String s1, String s2) {
        // null is compared as "", so null and "" are equal.
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }
        return s1.compareTo(s2);
    }

    public static String substringBetween(String from, String prefix, String postfix) {
        if (from == null) {
            return from;
        }
        int i;

        // Each bound applies on its own: a missing prefix keeps the start, a missing postfix keeps
        // the end, and the postfix is searched only after the prefix; "a[b]c" with "[" and "]"
        // gives "b".
        if (isNotEmpty(prefix)) {
            i = from.indexOf(prefix);
            if (i >= 0) {
                from = from.substring(i + prefix.length());
            }
        }

        if (isNotEmpty(postfix)) {
            i = from.indexOf(postfix);
            if (i >= 0) {
                from = from.substring(0, i);
            }
        }
        return from;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        // Copies until read returns a count of zero or less; neither stream is closed or flushed,
        // so the caller owns both.
        while (true) {
            int c = is.read(buf);
            if (c > 0) {
                os.write(buf, 0, c);
            } else {
                break;
            }
        }
    }

    public static boolean isValidEmail(String target) {
        // null and "" are rejected before matching; matches() requires the whole string to fit the
        // pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            if (emailPattern.matcher(target).matches()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static byte[] base64Decode(String s) {
        // Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        return Base64.decode(s, Base64.DEFAULT);
    }

    public static void runDelayed(final long ms, final Runnable task) {
        // Builds an anonymous MainThreadTask with ms whose run() calls task; no reference to it is
        // kept.
        new MainThreadTask(ms) {
            @Override
            public void run() {
                task.run();
            }
        };
    }

    public static String base64Encode(byte[] data) {
        // No padding and no line breaks
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP).replaceAll(" ", "");
    }

    public static boolean equalsNullable(Object s1, Object s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            if (s2 == null) {
                return false;
            } else {
                return s1.equals(s2);
            }
        }
    }

    public static boolean equalsMaybeIgnoreCase(String s1, String s2, boolean ignoreCase) {
        if (ignoreCase) {
            return equalsIgnoreCase(s1, s2);
        } else {
            return equalsNullable(s1, s2);
        }
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            if (s2 == null) {
                return false;
            } else {
                return s1.equalsIgnoreCase(s2);
            }
        }
    }

    public static Date withServerOffset(Date date) {
        if (date == null) {
            return null;
        }
        // Adds AppCore's getMaxServerTimeOffset value to the epoch milliseconds; null in gives
        // null out.
        return new Date(date.getTime() + AppCore.getInstance().getMaxServerTimeOffset());
    }

    public static String selectPlural(long count, String singular, String plural) {
        // Only a count of exactly 1 is singular, so 0 and -1 take the plural.
        return count != 1 ? plural : singular;
    }

    private static String pluralize(long count, String[] names) {
        return "" + count + " " + selectPlural(count, names[0], names[1]);
    }

    private static String formatWithUnits(long num1, String[] name1, long num2, String[] name2, boolean fitToWidth, int num2Digits) {
        String result;
        if (fitToWidth) {
            // The fitted form always uses the plural first unit name: (2, minutes, 5, seconds, 2
            // digits) gives "2:05 minutes".
            result = "" + num1 + ":" + zeroPad(num2, num2Digits) + " " + name1[1];
        } else {
            result = "" + num1 + " " + selectPlural(num1, name1[0], name1[1]) + " " + num2 + " " + selectPlural(num2, name2[0], name2[1]);
        }
        return result;
    }

    public static String formatInstant(Instant instant, String format, TimeZone zone) {
        Date date = null;
        String result = null;

        if (instant != null) {
            date = Date.from(instant);
            result = formatDate(date, format, zone);
        }

        return result;
    }

    public static String formatDate(Date date, String format, TimeZone zone) {
        try {
            if (date == null) {
                return null;
            }

            // A new SimpleDateFormat per call avoids sharing one, since SimpleDateFormat is not
            // thread-safe; a bad pattern lands in the catch and gives null.
            final SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
            df.setTimeZone(zone);

            return df.format(date);
        } catch (Exception x) {
            return null;
        }
    }

    public static Date dateFromNow(long offsetMs) {
        return new Date(AppUtils.now() + offsetMs);
    }

    public static Date parseDate(String value, String format, TimeZone zone) {
        if (value == null) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(zone);
        try {
            // parse reads a date from the start of value, so trailing text is ignored; only
            // ParseException is caught, and a bad pattern throws IllegalArgumentException to the
            // caller.
            return sdf.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDateTimeZone(Date date) {
        // The trailing "z" appends the default zone's short name, such as "UTC".
        return formatDate(date, "yyyy-MM-dd HH:mm:ss z", TimeZone.getDefault());
    }

    public static String formatDateLocal(Date date, String pattern) {
        return formatDate(date, pattern, TimeZone.getDefault());
    }

    public static String formatInstantUtc(Instant instant) {
        return formatInstant(instant, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
    }

    public static String formatDateUtc(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
    }

    public static String formatDateUtcPattern(Date date, String pattern) {
        return formatDate(date, pattern, TimeZone.getTimeZone("UTC"));
    }

    public static Date parseDateUtc(String value) {
        return parseDate(value, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
    }

    public static String formatDateUtcMillis(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
    }

    public static String nullToEmpty(String s) {
        if (s == null) {
            s = "";
        }
        return s;
    }

    public static boolean isEqual(long val, long val2) {
        return val == val2;
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
    {
        @Override
        public synchronized Date deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) {
            // Text that does not fit the UTC pattern, including "", deserializes to null.
            return AppUtils.parseDateUtc(json.getAsString());
        }

        @Override
        public synchronized JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
            // formatDateUtc's null result becomes "", so the written value is always a JSON
            // string.
            return new JsonPrimitive(AppUtils.nullToEmpty(AppUtils.formatDateUtc(src)));
        }
    }
}
