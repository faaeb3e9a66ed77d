/*
 * Serves a price-sorted list of SkuInfo items to the option list and reconciles store purchases
 * with the server. When the screen starts, purchases from the billing client are checked one at a
 * time, and one that the server accepts without an app order id brings up an activation dialog.
 * Activating sends the purchase through onPurchaseVerified, which configures it and then fulfils
 * consumable or extend SKUs. Item loading retries with growing delays before reporting the store
 * as unavailable.
 */
package com.alsaro;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.widget.ListAdapter;

import app.dialog.DialogHelper;
import app.dialog.WaitDialog;

import com.alsaro.billing.Purchase;
import com.alsaro.billing.SkuInfo;
import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BooleanCallback;

import java.time.Instant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public abstract class PurchaseCheckAdapter extends PurchaseActivity implements ListAdapter {

	/**
	 * onStart runs the purchase check when the current time is past this value plus 60,000 ms; at
	 * 0, the first onStart always runs it.
	 */
	protected long lastCheck = 0;
	/**
	 * Instant.MIN lets the first onPurchaseCompleted pass the 10-second guard.
	 */
	private Instant lastRefresh = Instant.MIN;
	protected ArrayList<SkuInfo> items = new ArrayList<>();

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Request 1 takes the chosen sku from the returned intent, and only on RESULT_OK. Request 2
	 * sets statusFlag, opens the active fax screen and finishes this one, whatever the result
	 * code.
	 */
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == 1 ) {
			if ( data == null ) return;
			if ( resultCode == Activity.RESULT_OK ) {
				String sku = data.getStringExtra("sku");
				setPendingPurchase(sku);
			}
		} else if ( requestCode == 2 ) {
			AppConfig.get().statusFlag.setValue(true);
			openActiveFaxScreen();
			finish();
		}
	}

	@Override protected void onStart() {
		super.onStart();
		if ( lastCheck + 60000 < new Date().getTime() ) {
			onPurchaseCompleted();
		}
	}

	@Override void onPurchaseCompleted() {
		// skip if already refreshed within the last 10 seconds
		if ( Instant.now().isBefore(lastRefresh.plusSeconds(10)) ) return;
		lastRefresh = Instant.now();

		List<Purchase> existing = AppCore.getBillingOrDefault().getPurchases();
		processPurchases(existing);
	}

	/**
	 * Works recursively on a copy, so the caller's list is left untouched. The head is checked,
	 * and the rest are handled only after its callback reports true, so at most one dialog is open
	 * at a time. Null entries are skipped; for example, with [p1, null, p2], p1 is checked, then
	 * the null is dropped and p2 is checked.
	 */
	private void processPurchases(List<Purchase> existing) {
		try {
			if ( existing.isEmpty() ) return;

			ArrayList<Purchase> remaining = new ArrayList<>(existing);

			final Purchase next = remaining.remove(0);

			if ( next == null ) {
				processPurchases(remaining);
				return;
			}

			checkPurchase(next, valid -> continueProcessing(remaining, valid));
		} catch (Exception e) {
			AppLog.errorFor(this, "exception while processing existing purchases", e);
		}
	}

	/**
	 * A false result, given after the user chooses Activate Now or Never, stops the walk for the
	 * remaining purchases.
	 */
	private void continueProcessing(ArrayList<Purchase> remaining, boolean valid) {
		if ( valid ) {
			processPurchases(remaining);
		}
	}

	/**
	 * Purchases already marked active locally skip the server round trip.
	 */
	private void checkPurchase(Purchase next,
			BooleanCallback callback) {
		if ( AppConfig.isPurchaseActive(next) ) {
			callback.onResult(true);
		} else {
			FaxNetwork.checkPurchaseOrder(next, response -> onPurchaseValidated(next, callback, response));
		}
	}

	/**
	 * Only a successful response with an empty apporderid counts as unactivated; a failed
	 * response, or one that carries an id, lets the walk go on. An exception is logged and the
	 * callback is never called, which also ends the walk.
	 */
	private void onPurchaseValidated(Purchase next,
			BooleanCallback callback,
			Response response) {
		try {
			if ( response.success && AppUtils.isEmpty(response.get("apporderid")) ) {
				offerActivation(next, callback);
				return;
			}
		} catch (Exception e) {
			AppLog.errorFor(this, "exception validation purchase", e);
			return;
		}
		callback.onResult(true);
	}

	@Override void onPurchaseVerified(Purchase purchase) {
		final WaitDialog pd = new WaitDialog(this,
				"Configuring Purchase");
		FaxNetwork.sendPurchase(purchase,
				response -> onPurchaseConfigured(pd, purchase, response));
	}

	private void onPurchaseConfigured(final WaitDialog pd,
			Purchase purchase,
			Response response) {
		pd.dismiss();

		// With no faxes in the history, the stored purchase is fulfilled at once. Otherwise the
		// review prompt runs first, and fulfilment follows in its callback, which ignores the
		// pendingRefresh value.
		if ( response.success ) {
			if ( AppConfig.get().faxHistory.getFaxes().isEmpty() ) {
				removeStoredPurchase(purchase.sku);
			} else {
				reviewPrompt.requestReview(pendingRefresh ->
						removeConfirmed(purchase, pendingRefresh));
			}
		} else {
			showSetupFailure(purchase, response.message);
		}
	}

	private void removeConfirmed(Purchase purchase,
			boolean pendingRefresh) {
		removeStoredPurchase(purchase.sku);
	}

	/**
	 * Fulfils only consumable and extend SKUs, and only when the billing client still holds a
	 * purchase for that sku.
	 */
	protected void removeStoredPurchase(String sku) {
		if ( AppConfig.getConsumableSkus().contains(sku) || AppConfig.getExtendSkus().contains(sku) ) {
			Purchase purchase = AppCore.getBillingOrDefault().getPurchase(sku);
			if ( purchase != null ) {
				AppCore.getBillingOrDefault().fulfill(purchase);
			}
		}
	}

	private void offerActivation(final Purchase purchase, final BooleanCallback callback) {
		final SkuInfo skuinfo = AppConfig.getSkuDetails(purchase.sku);

		AppLog.infoFor(this, "Dialog: unactivated purchase " + purchase.sku);
		DialogHelper.showAlertWithNeutral(this,
				"Activate Purchase",
				"It appears that you have an unactivated purchase for " + skuinfo.title + ". Would you like to activate it now?",
				"Activate Now",
				"Later",
				"Never",
				(int which) -> onActivationChoice(purchase, callback, which));
	}

	private void onActivationChoice(Purchase purchase,
			BooleanCallback callback,
			int which) {
		// 0: activate now, 2: never
		switch ( which ) {
			case 0 -> {
				onPurchaseVerified(purchase);
				callback.onResult(false);
			}
			case 2 -> {
				confirmDiscard(purchase);
				callback.onResult(false);
			}
			// Later, or any other button value, lets the walk continue.
			default -> {
				callback.onResult(true);
			}
		}
	}

	protected void showSetupFailure(Purchase purchase,
			String msg) {
		AppLog.errorFor(this, "Failed to setup FaxReceive: " + msg);

		DialogHelper.showAlert(this, "",
				"Unfortunately we were not able to setup your purchase. This may be a temporary problem and you should try again to make additional attempts. However, if it still is not working after a few tries, please contact support using the contact support menu option so that we can assist you in resolving the issue.",
				"Try Again",
				"Contact Support",
				(int which) -> onSetupChoice(purchase, which));
	}

	private void onSetupChoice(Purchase purchase,
			int which) {
		// Button 0 (Try Again) reruns the configuration; the other button opens the purchase
		// screen.
		if ( which == 0 ) {
			onPurchaseVerified(purchase);
		} else {
			openPurchase();
		}
	}

	/**
	 * Unknown skus are logged and dropped. False is returned only when none of them resolve, which
	 * is what drives the retry in loadItemsWithRetry. The adapter is rebound only when the sorted
	 * list differs from the current items.
	 */
	protected boolean loadItems(final Set<String> skus) {
		ArrayList<SkuInfo> list = new ArrayList<>();
		for ( String sku : skus ) {
			final SkuInfo item = AppConfig.getSkuDetails(sku);
			if ( item != null ) {
				list.add(item);
			} else {
				AppLog.errorFor(this, "Missing item data for sku " + sku);
			}
		}

		if ( list.size() == 0 ) return false;

		Collections.sort(list, (a, b) -> compareByPrice(a, b));

		if ( list.equals(items) ) return true;

		items = list;
		setListAdapter(R.id.option_list, PurchaseCheckAdapter.this);

		return true;
	}

	/**
	 * Orders items by price in micros, cheapest first.
	 */
	private static int compareByPrice(SkuInfo a, SkuInfo b) {
		return (int) (a.priceAmountMicros - b.priceAmountMicros);
	}

	protected void showStoreUnavailable() {
		AppLog.infoFor(this, "Dialog: play store unavailable");
		DialogHelper.showMessageWithCallback(this, "Play Store Unavailable", "OK",
				"The Google Play Store is not currently responding. All purchases are made through the Play Store and we are unable to continue without it.\n\nPlease verify your wireless or wifi connection is working, open the play store app and verify it is working, and if the problem persists, reboot your device and try again.",
				this::closeScreen);
	}

	private void closeScreen(int which) {
		getActivityContext().finish();
	}

	/**
	 * Attempt i waits (i+1) seconds before the next one, giving 1 s, 2 s, then 3 s. Starting from
	 * 0, this makes four load attempts before the store-unavailable dialog; the 1-second floor and
	 * the 10-second cap never change these values.
	 */
	protected void loadItemsWithRetry(Set<String> skus,
			int i) {
		if ( loadItems(skus) ) return;

		if ( i >= 3 ) {
			showStoreUnavailable();
		} else {
			long delay = Math.max((i + 1) * 1000, 1000);
			delay = Math.min(delay, 10000);

			final WaitDialog wd = new WaitDialog(this,
					null,
					0L,
					300L,
					null);
			// new Handler() binds to the calling thread's looper, so the retry runs on the thread
			// that called this method.
			new Handler().postDelayed(() ->
					retryLoad(wd, skus, i), delay);
		}

	}

	private void retryLoad(WaitDialog wd,
			Set<String> skus,
			int i) {
		wd.dismiss();
		loadItemsWithRetry(skus, i + 1);
	}

	/**
	 * Button 0 marks the purchase active locally and fulfils it through the billing client; Keep
	 * Purchase does nothing.
	 */
	private static void discardPurchase(Purchase purchase,
			int which) {
		if ( which == 0 ) {
			AppConfig.markPurchaseActive(purchase);
			AppCore.getBillingOrDefault().fulfill(purchase);
		}
	}

	private void confirmDiscard(Purchase purchase) {
		try {
			SkuInfo item = AppConfig.getSkuDetails(purchase.sku);
			AppLog.infoFor(this, "Dialog: confirm discard purchase " + purchase.sku);
			DialogHelper.showAlert(this,
					"Discard Purchase",
					"Confirm you wish to permanently remove the purchase information for " + item.title + ". Removing the information will NOT refund any payments. If you keep the purchase information, you can activate it later.",
					"Discard Purchase",
					"Keep Purchase",
					(int which) -> discardPurchase(purchase, which));
		} catch (Exception e) {
			AppLog.errorFor(this, "exception confirming purchase discard", e);
		}
	}
}
