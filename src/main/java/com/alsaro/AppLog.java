/*
 * Static logging front end that sends each debug, info and error call to an installed AppLog
 * subclass, to the Android log in debug builds, and into three in-memory lists capped at 99
 * entries. Adding an info or trace entry schedules a flush whose background task sleeps until a
 * deadline and then calls sendLogs, and drainLogs empties the lists and cancels a pending flush.
 * The lists are guarded by their own monitors, while the flush state is guarded by lock. The Once
 * variants keep sets of tags already reported so that repeats can be suppressed.
 */
package com.alsaro;

import android.util.Log;

import app.dialog.DialogHelper;

import com.alsaro.net.BaseNetwork;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class AppLog {

	public static class LogEntry {
		public final String tag;
		public final String location;
		public final String detail;
		/**
		 * Creation time of the entry, not the time it was flushed.
		 */
		public final Date   timestamp = new Date();

		LogEntry(String t, String l, String d) {
			tag = t;
			location = l;
			detail = d;
		}
	}

	/**
	 * Installed through setInstance; when it is null, write calls are skipped.
	 */
	protected static AppLog instance;
	/**
	 * Time of the last error toast, used for the 5000 ms window in error.
	 */
	private static long lastErrorTime;
	// messages and classes already reported, so repeats can be suppressed
	private static Set<String> onceMessages = Collections.synchronizedSet(new HashSet<>());
	private static Set<String> reportedClasses = Collections.synchronizedSet(new HashSet<>());

	private static final ArrayList<LogEntry> debugLogs = new ArrayList<>();
	private static final ArrayList<LogEntry> infoLogs  = new ArrayList<>();
	private static final ArrayList<LogEntry> traceLogs = new ArrayList<>();
	private static       boolean             enabled   = true;
	private static final Object lock = new Object();
	/**
	 * Target time for the next flush; 0 means none is set. Only drainLogs puts it back to 0.
	 */
	private static long flushDeadline = 0;
	/**
	 * Time the current BackgroundTask was created for; 0 means none is pending.
	 */
	private static long scheduledFlushTime = 0;
	private static BackgroundTask flushTask = null;
	/**
	 * Becomes true only once a flush task's run has started, and blocks further scheduling until
	 * it ends.
	 */
	private static boolean flushScheduled = false;
	private static String packageName = "com.alsaro";

	public static void setEnabled(boolean e) {
		enabled = e;
	}

	/**
	 * Short tag for the Android log: "com.alsaro.AppLog" gives "AppLog". A leading dot (dot == 0)
	 * is kept, so ".Foo" stays ".Foo".
	 */
	private static String simpleTag(String t) {
		if (t == null) return "";
		// keep only the part after the last dot
		final int dot = t.lastIndexOf('.');
		if (dot > 0) t = t.substring(dot + 1);
		return t;
	}

	/**
	 * Appends under the list's own monitor and drops the oldest entry once size exceeds max. The
	 * monitor is released before scheduleFlush takes lock, so lock is never acquired while a list
	 * monitor is held.
	 */
	protected static void addEntry(ArrayList<LogEntry> l, String t, String loc, String d, int max) {
		synchronized (l) {
			if (loc == null) loc = "";
			// For example "com.alsaro.net.Foo" is stored as ".net.Foo".
			if (loc.startsWith(packageName)) {
				// drop the package prefix shared by all entries
				loc = loc.substring(packageName.length());
			}
			l.add(new LogEntry(t, loc, d));
			if(l.size() > max) l.remove(0);
		}
		// Only trace entries ask for the short 300 ms flush.
		scheduleFlush(l == traceLogs);
	}

	/**
	 * Records the message under l and up to 10 stack frames in traceLogs, then recurses into the
	 * cause. Called from error with level 1, so the error and at most one cause are recorded. A
	 * throwable with an empty message ends the walk, so its causes are not recorded either.
	 */
	public static void addThrowable(ArrayList<LogEntry> l, Throwable e, int level) {
		if(e == null) return;
		if(level > 2) return;
		String msg = e.getMessage();
		if(AppUtils.isEmpty(msg)) return;
		addEntry(l, "trace", tagFor(e), msg, 99);
		StackTraceElement[] st = e.getStackTrace();
		for(int i=0; i < 10 && i < st.length; i++) {
			StackTraceElement ste = st[i];
			addEntry(traceLogs, "trace",
					ste.getClassName(),
					ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")",
					99);
		}
		addThrowable(l, e.getCause(), level + 1);
	}

	/**
	 * When no instance is installed, it calls AppCore.getInstance() and then reads instance again,
	 * which can still be null.
	 */
	private static AppLog currentLogger() {
		if (instance != null) return instance;
		AppCore.getInstance();
		return instance;
	}

	/**
	 * Returns trace entries first, then info entries, then debug entries only if allLevels is
	 * true, clearing every list it copies. Taking lock first and each list monitor inside it keeps
	 * the same order addEntry and scheduleFlush use.
	 */
	public static ArrayList<LogEntry> drainLogs(boolean allLevels) {
		synchronized(lock) {
			ArrayList<LogEntry> out = new ArrayList<>();

			synchronized(traceLogs) {
				out.addAll(traceLogs);
				traceLogs.clear();
			}

			synchronized(infoLogs) {
				out.addAll(infoLogs);
				infoLogs.clear();
			}

			synchronized(debugLogs) {
				if (allLevels) {
					out.addAll(debugLogs);
					debugLogs.clear();
				}
			}

			flushDeadline = 0;
			if (flushTask != null) flushTask.cancel();
			return out;
		}
	}

	/**
	 * Accepts a Class or any instance. Anonymous classes have an empty simple name, so the full
	 * binary name is used for them.
	 */
	private static String tagFor(Object o) {
		String tag = null;
		if(o == null) return "null object";
		if(o instanceof Class) {
			Class c = (Class)o;
			tag = c.getSimpleName();
			if(AppUtils.isEmpty(tag)) tag = c.getName();
		} else {
			tag = o.getClass().getSimpleName();
			if(AppUtils.isEmpty(tag)) tag = o.getClass().getName();
		}
		return tag;
	}

	protected abstract void write(char level, String tag, String msg, Throwable e);

	public static void debugFor(Object tagvalue, String msg) {
		debug(tagFor(tagvalue), msg);
	}

	public static void debug(String tag, String msg) {
		AppLog logger = currentLogger();
		if(logger != null)
			logger.write('d', tag, msg, null);
		if (AppCore.getInstance().debugCheck.isDebug()) {
			Log.d(simpleTag(tag), msg);
		}
		addEntry(debugLogs, "logDebug", tag, msg, 99);
	}

	public static void errorFor(Object tagvalue, String msg) {
		errorMessage(tagFor(tagvalue), msg);
	}

	public static void errorFor(Object tagvalue, String msg, Throwable e) {
		AppLog.error(tagFor(tagvalue), msg, e);
	}

	public static void errorMessage(String tag, String msg) {
		AppLog.error(tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable e) {
		AppLog logger = currentLogger();
		if(logger != null)
			logger.write('e', tag, msg, e);
		if (AppCore.getInstance().debugCheck.isDebug()) {
			Log.e(simpleTag(tag), msg, e);
		}
		// The throwable's message is added to the entry text so it stays visible even when
		// addThrowable skips it.
		addEntry(traceLogs, "logError", tag, (msg + (e != null ? (": " + e.getMessage()) : "")), 99);
		addThrowable(traceLogs, e, 1);

		if (AppCore.getInstance().debugCheck.isDebug()) {
			if(e != null && AppUtils.isNotEmpty(e.getMessage())) msg += " (" + e.getMessage() + ")";
			// Both branches refresh lastErrorTime, so the flag is true only for an error that
			// comes more than 5000 ms after the previous one. For errors at 0, 3000 and 9000 ms it
			// is true, false and true.
			if (new Date().getTime() - lastErrorTime > 5000) {
				DialogHelper.showToastFlag(msg, true);
				lastErrorTime = new Date().getTime();
			} else {
				DialogHelper.showToastFlag(msg, false);
				lastErrorTime = new Date().getTime();
			}
		}
	}

	/**
	 * Keyed by tag only, so after the first report for a class every later error from the same
	 * class is dropped, whatever its message.
	 */
	public static void errorOnce(Object tagvalue, String msg, Throwable e) {
		String tag = tagFor(tagvalue);
		if(reportedClasses.add(tag)) {
			errorFor(tagvalue, msg, e);
		}
	}

	/**
	 * The first error per tag is logged with its throwable. Later ones keep only the throwable's
	 * message in the text, so no stack frames are recorded.
	 */
	public static void errorOnceOrRepeat(Object tagvalue, String msg, Throwable e) {
		String tag = tagFor(tagvalue);
		if(reportedClasses.add(tag)) {
			errorFor(tagvalue, msg, e);
		} else {
			errorFor(tagvalue, msg + (e != null ? (": " + e.getMessage()) : ""));
		}
	}

	public static void infoFor(Object tagvalue, String msg) {
		info(tagFor(tagvalue), msg);
	}

	public static void info(String tag, String msg) {
		AppLog logger = currentLogger();
		if(logger != null) {
			logger.write('i', tag, msg, null);
		}
		if (AppCore.getInstance().debugCheck.isDebug()) {
			Log.i(simpleTag(tag), msg);
		}
		addEntry(infoLogs, "logInfo", tag, msg, 99);
	}

	/**
	 * The key is the tag, a tab, and the message ellipsized to 50 characters, so a message counts
	 * as a repeat when the tag and that shortened form both match.
	 */
	public static void infoOnce(Object tagvalue, String msg) {
		String tag = tagFor(tagvalue);
		tag += "\t" + AppUtils.ellipsize(msg, 50, "...");
		if (onceMessages.add(tag)) {
			infoFor(tagvalue, msg);
		}
	}

	/**
	 * Debug entries alone never start a flush. The first entry sets the deadline 10000 ms ahead,
	 * and a trace entry pulls it to 300 ms ahead. For example, an info entry at t=0 schedules a
	 * flush at 10000, and an error at t=2000 moves the deadline to 2300, which is earlier, so a
	 * second task is created for 2300.
	 */
	private static void scheduleFlush(boolean immediate) {
		synchronized(lock) {
			if (!enabled) return;

			if (flushScheduled) return;

			if (infoLogs.size() == 0 && traceLogs.size() == 0) return;

			if (flushDeadline == 0) flushDeadline = new Date().getTime() + 10000;

			if (immediate) {
				long t = new Date().getTime() + 300;
				if (t < flushDeadline) flushDeadline = t;
			}

			if (scheduledFlushTime == 0 || scheduledFlushTime > flushDeadline) {
				scheduleFlushAt(scheduledFlushTime = flushDeadline);
			}
		}
	}

	/**
	 * Nothing is sent when the "ack" request carries no "logs" parameter.
	 */
	public static void sendLogs() {
		final BaseNetwork net = AppCore.getInstance().newNetwork("ack");
		if(!net.hasParam("logs")) return;
		net.sendAndForget();
	}

	/**
	 * The task sleeps until deadline and then sends. An interrupt during the sleep returns without
	 * sending, but finally still clears the flags so a new flush can be scheduled.
	 */
	private static void scheduleFlushAt(final long deadline) {
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					synchronized(lock) {
						flushScheduled = true;
						flushTask = this;
					}
					long sleepTime = deadline - new Date().getTime();
					if (sleepTime > 0) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e1) {
							return;
						}
					}
					synchronized(lock) {
						// Cleared before sending, so a drainLogs call made during the send does
						// not cancel this task.
						if (flushTask == this) flushTask = null;
					}
					sendLogs();
				} finally {
					synchronized(lock) {
						flushScheduled = false;
						scheduledFlushTime = 0;
						if (flushTask == this) flushTask = null;
					}
				}
			}
		};
	}

	public static void setInstance(AppLog inst) {
		instance = inst;
	}
}
