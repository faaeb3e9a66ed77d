/*
 * Turns a newly received fax entry into a launch notification whose tap opens ScreenFaxActive with
 * the no-history flag set. Entries with fewer than one page post nothing.
 */
package com.alsaro;

import android.content.Intent;

import com.alsaro.util.AppUtils;

import model.FaxEntry;

class FaxAlertNotifier {

	public static void notifyNewFax(FaxEntry faxEntry) {
		if (faxEntry.pages < 1) {
			return;
		}

		String title = "Received a " + faxEntry.pages + " page fax.";
		// A non-empty sender replaces the generic title with one that names the formatted number.
		if (AppUtils.isNotEmpty(faxEntry.sender)) {
			String senderNumber = AppConfig.formatPhoneNumber(faxEntry.sender);
			title = "Received a " + faxEntry.pages + " page fax from " + senderNumber;
		}
		Intent intent = new Intent(AppContext.getInstance(), ScreenFaxActive.class)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		AppLog.infoFor(FaxAlertNotifier.class, "showing new fax alert: " + title);
		AppConfig.get().getNotifier().showLaunchNotification(title, intent);

	}
}
