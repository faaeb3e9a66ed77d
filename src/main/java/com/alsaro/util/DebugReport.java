/*
 * Builds a plain-text diagnostic report from app identity, device build fields, stored user
 * preferences, display metrics, memory figures read from /proc/meminfo and collected log entries.
 * createEmailIntent writes the extended report to debug.txt in the cache directory and attaches it
 * to an email chooser through EmailIntentBuilder. On newer platforms the attachment goes out as
 * the provider's content URI, and on older ones as the file itself. buildReport catches every
 * exception and returns whatever text it had appended up to that point.
 */
package com.alsaro.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alsaro.AppCore;
import com.alsaro.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DebugReport {
    public static Intent createEmailIntent(Activity activity, String toAddress, String subject, String message) {
        EmailIntentBuilder builder = new EmailIntentBuilder(toAddress, subject, message);
        // The file is written here even though KitKat and later attach only the content URI; the
        // provider writes the file again each time it is opened.
        builder.attachFile(SupportDataProvider.getDebugUri(), createDebugFile(activity));
        return builder.build(activity);
    }

    /**
     * Overwrites cache/debug.txt with the extended report including logs and makes it
     * world-readable; any exception is logged and turned into a null return.
     */
    @SuppressLint("SetWorldReadable")
    public static File createDebugFile(Context context) {
        try {
            File attachment = new File(context.getCacheDir(), "debug.txt");
            writeReport(context, attachment);
            // Passing false for ownerOnly lets every app read the file, which a file URI
            // attachment on older platforms needs.
            attachment.setReadable(true, false);
            return attachment;
        } catch (Exception e) {
            AppLog.errorFor(context, "Failed to write debug attachment file");
            return null;
        }
    }

    /**
     * extended selects the full version string, a network monitor dump, hardware fields,
     * resolution, density and memory lines; otherwise only locale and a network summary follow the
     * user fields. includeLogs appends sorted entries from AppLog.drainLogs(true).
     */
    public static String buildReport(Context context, boolean extended, boolean includeLogs) {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the metrics keep their zero defaults, so the extended report
        // shows "Resolution: 0 x 0".
        if(wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        StringBuilder r = new StringBuilder();

        AppCore appCore = AppCore.getInstance();
        try {
            r.append(appCore.getAppDisplayName());
            r.append(" a");
            r.append((extended ? appCore.getVersionString() : appCore.getVersionNameDev()));

            r.append(" ");
            r.append(AppUtils.substringBetween(appCore.getSessionId(), null, "-"));
            r.append("\n");

            r.append("Model: "); r.append(Build.MODEL); r.append("\n");
            r.append("OS: "); r.append(Build.VERSION.RELEASE); r.append(" (SDK "); r.append(Build.VERSION.SDK_INT); r.append(")"); r.append("\n");

            r.append("Name: "); r.append(appCore.usernamePref.getValueOr("")); r.append("\n");
            r.append("Email: "); r.append(appCore.useremailPref.getValueOr("")); r.append("\n");
            r.append("Phone: "); r.append(appCore.userphonePref.getValueOr("")); r.append("\n");
            r.append("Zip: "); r.append(appCore.useraddressPref.getValueOr("")); r.append("\n");
            r.append("Level: "); r.append(AppUtils.defaultIfEmpty(appCore.getRateResponse(), "")); r.append("\n");

            if(extended) {
                r.append(appCore.getNetworkMonitorCopy().toString()); r.append("\n");

                r.append("Notify: ");
                r.append((appCore.usernotifyPref.isEnabled() ? "yes" : "no"));
                r.append("\n");

                r.append("Manufacturer: "); r.append(Build.MANUFACTURER); r.append("\n");
                r.append("Brand: "); r.append(Build.BRAND); r.append("\n");
                r.append("Product: "); r.append(Build.PRODUCT); r.append("\n");
                r.append("Hardware: "); r.append(Build.HARDWARE); r.append(" "); r.append(Build.ID); r.append("\n");
                r.append("Type: "); r.append(Build.TYPE); r.append(" ("); r.append(Build.TAGS); r.append(")"); r.append("\n");
                r.append("CPU: "); r.append(Build.CPU_ABI); r.append(" ("); r.append(Build.CPU_ABI2); r.append(")"); r.append("\n");
                r.append("Boot: "); r.append(Build.BOOTLOADER); r.append("\n");
                r.append("Resolution: "); r.append(w); r.append(" x "); r.append(h); r.append("\n");
                r.append("Density: "); r.append(metrics.density); r.append(" ("); r.append(metrics.densityDpi); r.append(")"); r.append(" x"); r.append(metrics.scaledDensity); r.append("\n");
                r.append("Locale: "); r.append(context.getResources().getConfiguration().locale); r.append(" ("); r.append(Locale.getDefault()); r.append(")"); r.append("\n");

                try {
                    // Each meminfo line has the form name, colon, value; only the six names below
                    // are copied, so "MemTotal:   3809036 kB" becomes "MemTotal: 3809036 kB". An
                    // IOException leaves the report without memory lines.
                    RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                    String load = null;
                    while ((load = reader.readLine()) != null) {
                        int sep = load.indexOf(":");
                        // sep > 0 skips lines with no colon and lines that start with one.
                        if (sep > 0) {
                            String name = load.substring(0, sep).trim();
                            String value = load.substring(sep + 1).trim();
                            if (name.equals("MemTotal") ||
                                    name.equals("MemFree") ||
                                    name.equals("Buffers") ||
                                    name.equals("Cached") ||
                                    name.equals("Active") ||
                                    name.equals("Inactive")) {
                                r.append(name);
                                r.append(": ");
                                r.append(value);
                                r.append("\n");
                            }
                        }
                    }
                    reader.close();
                    reader = null;
                } catch (IOException ex) {
                }
            } else {
                r.append("Locale: "); r.append(context.getResources().getConfiguration().locale); r.append(" ("); r.append(Locale.getDefault()); r.append(")"); r.append("\n");
                r.append("Stat: "); r.append(appCore.getNetworkMonitorCopy().summary()); r.append("\n");
            }

            if(includeLogs) {
                ArrayList<AppLog.LogEntry> logs = AppLog.drainLogs(true);
                // Orders entries by timestamp first, then by the text fields (see compareEntries),
                // so the log section reads chronologically.
                Collections.sort(logs, (e1, e2) -> compareEntries(e1, e2));

                for(AppLog.LogEntry e : logs) {
                    // Locale.US keeps the date digits and separators the same whatever the device
                    // locale is.
                    String line = e.tag + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(e.timestamp) + " (" + e.location + ") " + e.detail;
                    r.append(line);r.append("\n");
                }
            }
        } catch(Exception ignored) {
        }

        // After any exception the text appended so far is returned, so a failure partway through
        // yields a shorter report, not an error.
        return r.toString();
    }

    public static String buildBasicReport(Context context) {
        return buildReport(context, false, false);
    }

    /**
     * Compares timestamp, then tag, location and detail, and returns the first non-zero result.
     * Two entries with equal timestamps and tags "E" and "W" are therefore ordered by tag alone.
     */
    private static int compareEntries(AppLog.LogEntry e1, AppLog.LogEntry e2) {
        int result = AppUtils.compareNullable(e1.timestamp, e2.timestamp);
        if(result != 0) {
            return result;
        }

        result = AppUtils.compareStrings(e1.tag, e2.tag);
        if(result != 0) {
            return result;
        }

        result = AppUtils.compareStrings(e1.location, e2.location);
        if(result != 0) {
            return result;
        }

        result = AppUtils.compareStrings(e1.detail, e2.detail);
        if(result != 0) {
            return result;
        }

        // they are exactly the same for sorting purposes
        return 0;
    }

    /**
     * The FileOutputStream truncates any earlier report. PrintWriter does not throw on write
     * errors, so only a failure to open the file reaches the caller.
     */
    private static void writeReport(Context context, File attachment) throws FileNotFoundException {
        FileOutputStream fo = new FileOutputStream(attachment);
        PrintWriter pw = new PrintWriter(fo);
        pw.println(buildReport(context, true, true));
        pw.close();
    }
}
