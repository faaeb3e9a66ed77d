/*
 * Abstract base screen that sets up the navigation drawer, the options menu and the action bar,
 * and routes to the app's other screens. On every resume it closes the drawer and runs
 * checkConnectivity, and the choice dialogs shown there either reload configuration and retry
 * startupConnect or close the screen. It also holds the date formatting helpers used by its
 * subclasses, and openStartScreen picks the landing screen from the first-run flag, the active end
 * time and the fax history.
 */
package com.alsaro;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.WaitDialog;
import app.dialog.DialogHelper;

import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;

import androidx.appcompat.app.ActionBar;

import java.util.Date;

import model.FaxEntry;

@SuppressWarnings({"unused","WeakerAccess"})
public abstract class DrawerActivity extends BaseActivity2 {

	// Long form such as "MMMM d, yyyy h:mm a zzzz" in local time; dflt is returned for a null
	// date.
	protected static String formatDate(Date value, String dflt) {
		if(value == null) return dflt;
		return AppUtils.formatDateLocal(value, "MMMM d, yyyy h:mm a zzzz");
	}

	protected static String formatDateShort(Date value, String dflt) {
		if(value == null) return dflt;
		return AppUtils.formatDateTimeZone(value);
	}

	// A null date means the fax is still being received. Dates more than 61 days old show only the
	// date, and dates more than 7 days old show month, day and time. A date with the same local
	// day as now shows "Today @" and the time, and anything else shows the weekday, so a fax from
	// 3 days ago gives "EEE @ h:mm a z".
	protected static String formatRelativeDate(Date value) {
		if(value == null) return "receiving";
		long cur = new Date().getTime();
		long d = value.getTime();
		if(d + (DateUtils.DAY_IN_MILLIS * 61) < cur)
			return AppUtils.formatDateLocal(value, "MMM d, yyyy");
		if(d + (DateUtils.DAY_IN_MILLIS * 7) < cur)
			return  AppUtils.formatDateLocal(value, "MM-dd, h:mm a z");
		// Comparing the local yyyy-MM-dd strings tests for the calendar day, not for the last 24
		// hours.
		if (AppUtils.equalsNullable(AppUtils.formatDateLocal(new Date(), "yyyy-MM-dd"), AppUtils.formatDateLocal(value, "yyyy-MM-dd")))
			return "Today @ " + AppUtils.formatDateLocal(value, "h:mm a z");
		return AppUtils.formatDateLocal(value, "EEE @ h:mm a z");
	}

	private void addGoogleLogoutItem(Menu menu) {
		if(AppUtils.isNotEmpty(AppConfig.get().getGoogleId())) {
			addMenuItemNoIcon(menu, "Google Logout", this::onGoogleLogoutClicked);
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.drawer_menu_list;
	}

	// The menu is rebuilt so the Google Logout item, shown only while a Google id is set, can
	// disappear.
	private void onLogoutConfirmed(boolean completed) {
		showToast("Logout");
		invalidateOptionsMenu();
	}

	private boolean onGoogleLogoutClicked(MenuItem item) {
		signOutGoogle(this::onLogoutConfirmed);
		return true;
	}

	// Button 0 ("Try Again") reloads the settings and retries startup; any other button closes the
	// screen.
	private void onConnectFailureChoice(int buttonNumber) {
		if(buttonNumber == 0) {
			AppConfig.loadSettings();
			startupConnect();
		} else {
			finish();
		}
	}

	private void onInvalidResponseChoice(int buttonNumber) {
		if(buttonNumber == 0) {
			AppConfig.loadSettings();
			startupConnect();
		} else {
			finish();
		}
	}

	// Unlike the other two choice handlers, this one calls verifyStatus before retrying instead of
	// reloading the settings.
	private void onPlayStoreChoice(int buttonNumber) {
		if(buttonNumber == 0) {
			AppConfig.verifyStatus();
			startupConnect();
		} else {
			finish();
		}
	}

	// Clearing the choices stops the tapped row from staying highlighted; the position is then
	// handed to the menu adapter.
	private void onDrawerItemClicked(ListView drawer, FaxMenu menu, AdapterView<?> av, View v, int position, long id) {
		drawerLayout.closeDrawer(Gravity.START, true);
		drawer.clearChoices();
		menu.clickItem(position);
	}

	// Retry path from the progress screen: it dismisses the wait dialog and runs the connectivity
	// checks again.
	private void onStartupRetry(WaitDialog wait) {
		wait.dismiss();
		checkConnectivity();
	}

	private boolean onGoogleLoginSelected(MenuItem item) {
		AppConfig.get().setGoogleSignInAsked(false);
		checkSignIn();
		return true;
	}

	// Registers a progress action around setOutputScreen, whose retry callback closes this wait
	// dialog. If the screen cannot be attached, the error is logged and the activity finishes.
	private void startupConnect() {
		final WaitDialog wait = new WaitDialog(getActivityContext(), "Connecting", 0L, 300L, null);
		AppCore.addProgressAction("contacting network");
		boolean success = AppCore.getInstance().progressTracker.setOutputScreen(getActivityContext(), 0, () -> this.onStartupRetry(wait));
		if (!success) {
			AppLog.errorFor(this, "Logic error in startup progress handler");
			finish();
		}
		AppCore.removeProgressAction("contacting network");
	}

	// The splash screen is skipped. The checks run in order (statics fetched, permanent SKUs
	// present, billing checked), and only the first that fails shows its dialog.
	void checkConnectivity() {
		if(this instanceof ScreenSplash) return;
		if(!AppConfig.get().isStaticsFetched()) {
			DialogHelper.showMessageWithCallback(this, "Unable to connect", "Try Again", "Please verify you are able to access the network and try again.", this::onConnectFailureChoice);
		} else if(AppConfig.getPermanentSkus().size() == 0) {
			DialogHelper.showMessageWithCallback(this, "Invalid response from server", "Try Again", "Please verify you are able to access the network and try again.", this::onInvalidResponseChoice);
		} else if(!AppConfig.get().isBillingChecked()) {
			DialogHelper.showMessageWithCallback(this, "Unable to access play store", "Try Again", "Please verify you are able to access the play store and try again.", this::onPlayStoreChoice);
		}
	}

	// A subscription whose end time is still in the future gets the extend screen; a missing or
	// past end time gets the purchase screen.
	public boolean openPurchaseOrExtendScreen() {
		if(AppConfig.getActiveEndTime() != null && AppConfig.getActiveEndTime().getTime() > new Date().getTime()) {
			return openExtendTimeScreen();
		} else {
			return openPurchaseScreen();
		}
	}

	// The active-fax screen is chosen while the end time plus a 120 s grace period is still ahead,
	// so a session that ended 60 s ago still opens it.
	public boolean openStartScreen() {
		if(AppConfig.isFirstRun()) {
			return openIntroScreen();
		} else if(AppConfig.getActiveEndTime() != null && AppConfig.getActiveEndTime().getTime() + 120 * DateUtils.SECOND_IN_MILLIS > new Date().getTime()) {
			return openActiveFaxScreen();
		} else if(AppConfig.get().faxHistory.getFaxes().size() > 0) {
			return openFaxHistoryScreen();
		} else {
			return openPurchaseScreen();
		}
	}

	protected boolean openExtendTimeScreen() {
		return openScreen(ScreenExtendTime.class);
	}

	protected boolean openActiveFaxScreen() {
		return openScreen(ScreenFaxActive.class);
	}

	protected boolean openFaxHistoryScreen() {
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing history screen in the task and removes the
		// activities above it, instead of stacking another copy.
		Intent intent = new Intent(this, ScreenFaxHistory.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return true;
	}

	protected boolean openHipaaScreen() {
		return openScreen(ScreenHipaa.class);
	}

	protected boolean openIntroScreen() {
		return openScreen(ScreenIntro.class);
	}

	// Returns false for an unknown id. A null date means the fax is still arriving, and fewer than
	// 1 page means there is nothing to preview; both show a message instead of opening the viewer.
	protected boolean openFaxPreview(String fid) {
		FaxEntry fax = AppConfig.get().faxHistory.getFax(fid);
		if(fax == null) return false;
		if(fax.date == null) {
			DialogHelper.showMessage(this, "", "OK", "Receiving Fax");
			return false;
		}
		if(fax.pages < 1) {
			DialogHelper.showMessage(this, "", "OK", "No fax was sent");
			return false;
		}
		Intent intent = new Intent(this, ScreenPreviewPDF.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("FAX_ID", fid);
		startActivity(intent);
		return true;
	}

	protected boolean openPurchaseScreen() {
		return openScreen(ScreenPurchaseTime.class);
	}

	// Always returns true, even if startActivitySafely does not start the screen.
	protected boolean openScreen(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivitySafely(intent);
		return true;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(R.drawable.actionbar_icon);
			ab.setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the menu from being shown at all.
		if(shouldHideMenu()) return false;

		// Inflated before the superclass call so that it sees and can adjust these items.
		getMenuInflater().inflate(R.menu.app_menu, menu);

		if(!super.onCreateOptionsMenu(menu)) return false;

		menu.removeItem(R.id.menu_share_social);
		// The login item is removed once a Google id exists, and the logout item is added only
		// then.
		if(AppUtils.isNotEmpty(AppConfig.get().getGoogleId())) {
			menu.removeItem(R.id.menu_google_login);
		}
		setMenuItemListener(menu, R.id.menu_google_login, this::onGoogleLoginSelected);

		if(AppConfig.flags.googleSignIn) addGoogleLogoutItem(menu);
		addMenuItemNoIcon(menu, "FAQ", item -> openScreen(ScreenFAQ.class));
		addMenuItemNoIcon(menu, "Help", item -> openScreen(ScreenHelp.class));

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(drawerLayout != null) drawerLayout.closeDrawer(Gravity.START, true);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(drawerToggle != null) {
			ListView drawer;
			try {
				drawer = findViewOfType(R.id.left_drawer, ListView.class);
				FaxMenu menu = new FaxMenu(this);
				drawer.setAdapter(menu);
				drawer.setOnItemClickListener((av, v, position, id) -> this.onDrawerItemClicked(drawer, menu, av, v, position, id));
			} catch (Exception e) {
				AppLog.errorFor(this, "Failed to set drawer list view adapter", e);
			}
		}
	}

	@Override
	protected void onResume() {
		// Closed without animation so the drawer is already shut when the screen becomes visible.
		if(drawerLayout != null)  drawerLayout.closeDrawer(Gravity.START, false);
		super.onResume();
		// Runs on every resume, so a dialog reappears each time the user comes back while a check
		// still fails.
		checkConnectivity();
	}

	protected boolean openSettingsScreen() {
		return openScreen(ScreenSettings.class);
	}

	/**
	 * indicates that the screen has a custom menu
	 */
	@Override
	protected boolean hasCustomMenu() {
		return false;
	}
}
