/*
 * Builds and posts status bar notifications on the "base" channel, which the constructor creates
 * on Android O and later. showNotification drops a message that comes within 10 seconds of the
 * previous one, using a date kept through AppCore, and otherwise passes the app's name and icons
 * to postNotification. postNotification builds the notification and hands it to
 * NotificationManager, and cancelNotification and isNotificationActive query that same service by
 * id.
 */
package com.alsaro;

import com.alsaro.faxreceive.R;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;


import java.util.Arrays;
import java.util.Date;


public class NotificationHelper {

	protected final Context context;

	public NotificationHelper(Context ctx) {
		context = ctx;
		createChannel(ctx);
	}

	private void createChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		// The channel id "base" is the one showNotification posts to; the app id is used as the
		// channel's visible name.
		NotificationChannel notificationChannel = new NotificationChannel("base", AppCore.getInstance().getAppId(), NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.setDescription( "Channel description");
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * A notification matches on id alone, so one posted with a tag but the same id also counts as
	 * a match.
	 */
	@SuppressWarnings("RedundantIfStatement")
	private static boolean matchesId(int id, StatusBarNotification n) {
		if (n.getId() != id) {
			return false;
		}
		return true;
	}

	@SuppressLint("UnspecifiedImmutableFlag")
	public Notification buildNotification(String title, String text, int smallIconId, int largeIconId, String channelId, boolean ongoing, int priority, Intent intent) {
		PendingIntent pend;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			pend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		else
			pend = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(pend)
			.setWhen(when)
			.setOngoing(ongoing)
			.setAutoCancel(!ongoing)
			.setPriority(priority);

		// Text longer than 32 characters gets an expandable big-text style, so it is not cut to
		// one line.
		if(text.length() > 32) {
			NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
			bs.setBigContentTitle(title);
			bs.bigText(text);
			builder.setStyle(bs);
		}

		if(largeIconId != 0) {
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIconId);
			if(bm != null) {
				int width = bm.getWidth();
				int height = bm.getHeight();
				// near-square images outside 40..200 px are rescaled to 128x128
				if(width * 4 < height * 5 && height * 4 < width * 5 && (width < 40 || width > 200)) {
					bm = Bitmap.createScaledBitmap(bm, 128, 128, false);
				}
				builder.setLargeIcon(bm);
			}
		}

		if(smallIconId != 0) {
			builder.setSmallIcon(smallIconId);
		} else {
			// fall back to the default small icon
			builder.setSmallIcon(R.drawable.notification_icon);
		}
		return builder.build();
	}

	public boolean cancelNotification(int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm == null) return false;
		nm.cancel(id);
		return true;
	}

	public boolean isNotificationActive(int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm == null) return false;
		// getActiveNotifications exists only from API 23, so on older devices this always reports
		// false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Arrays.stream(nm.getActiveNotifications())
				.anyMatch((n) -> matchesId(id, n));
		}
		return false;
	}

	/**
	 * Does nothing when the package has no launcher activity.
	 */
	public void launchApp(String message) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(intent == null) return;
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		showLaunchNotification(message, intent);
	}

	/**
	 * Math.abs also suppresses a message when the stored time lies up to 10 s in the future. The
	 * date is saved before posting, so an attempt that then fails still starts the 10 s window.
	 */
	public boolean showNotification(int id, String message, int priority, Intent intent) {
		AppLog.debugFor(this, "showing a new notification for " + message);

		AppCore core = AppCore.getInstance();
		Date lastTime = core.getDate("LAST_NOTIFICATION_DATE");
		if(lastTime != null && Math.abs(new Date().getTime() - lastTime.getTime()) < DateUtils.SECOND_IN_MILLIS * 10) {
			AppLog.infoFor(this, "Suppressing duplicate notification: " + message);
			return false;
		}
		core.setDate("LAST_NOTIFICATION_DATE", new Date());
		return postNotification(id, core.getAppDisplayName(), message, core.getNotificationSmallIconId(), core.getNotificationLargeIconId(), "base", false, priority, intent);
	}

	public boolean showNotificationWithIntent(int id, String message, Intent intent) {
		return showNotification(id, message, 1, intent);
	}

	public boolean postNotification(int id, String title, String text, int smallIconId, int largeIconId, String channelId, boolean ongoing, int priority, Intent intent) {
		Notification n = buildNotification(title, text, smallIconId, largeIconId, channelId, ongoing, priority, intent);
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		n.defaults |= Notification.DEFAULT_ALL;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm == null) return false;
		nm.notify(id, n);
		AppLog.infoFor(this.context, "created notification for message " + text);
		return true;
	}

	public boolean showLaunchNotification(String message, Intent intent) {
		// Always uses id 0, so each launch notification replaces the previous one.
		return showNotification(0, message, 1, intent);
	}
}
