/*
 * Base screen for buying: while resumed it listens to the billing component's pending results, and
 * a pending SKU set by setPendingPurchase keeps a wait dialog open until its result arrives.
 * Completed results are passed to the subclass through onPurchaseCompleted or onPurchaseVerified,
 * and cancellations and failures close the dialog and inform the user.
 */
package com.alsaro;

import app.dialog.WaitDialog;
import app.dialog.DialogHelper;

import com.alsaro.billing.Purchase;
import com.alsaro.billing.PurchaseResult;
import com.alsaro.util.AppUtils;

import app.prefs.SettingHolder;

public abstract class PurchaseActivity extends DrawerActivity {
	private SettingHolder.Listener purchaseListener;
	private String pendingSku;
	private WaitDialog progressDialog;

	/**
	 * Does nothing when no dialog is showing; otherwise it also forgets the pending SKU.
	 */
	private void dismissProgress() {
		if(progressDialog == null) return;
		progressDialog.dismiss();
		progressDialog = null;
		pendingSku = null;
	}

	/**
	 * A completed result with a pending SKU whose purchase is not yet in AppConfig leaves the
	 * dialog open and waits for a later result.
	 */
	private void onPurchaseResult() {
		PurchaseResult result = AppCore.getBillingOrDefault().pendingResults.get();
		if(result == null) return;
		String msg = result.getDescription();
		if(AppUtils.isEmpty(msg)) msg = "Purchase Canceled";
		switch(result.getResultCode()) {
			case COMPLETED: {
				if(AppUtils.isEmpty(pendingSku)) {
					onPurchaseCompleted();
				} else {
					Purchase p = AppConfig.getPurchase(pendingSku);
					if(p == null) {
						break;
					}
					dismissProgress();
					onPurchaseVerified(p);
				}
				break;
			}
			case USER_CANCELED: {
				dismissProgress();
				showToast("purchase canceled");
				break;
			}
			case PURCHASE_FAILED: {
				dismissProgress();
				DialogHelper.showMessage(getActivityContext(), "", "OK", msg + "\n\nYou may be able to fix this problem by rebooting your device. " +
						"Many problems associated with the store are fixed by clearing the cache as part of the reboot. ");
				break;
			}
			default: {
				dismissProgress();
				DialogHelper.showMessage(getActivityContext(), "", "OK", msg);
			}
		}
	}

	/**
	 * At most one wait dialog exists at a time.
	 */
	private void showApprovalWait() {
		if(progressDialog != null) return;
		progressDialog = new WaitDialog(this, "waiting for approval");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is registered only between onResume and onPause, so results that arrive
		// while paused are read from pendingResults on the next change after resuming.
		AppCore.getBillingOrDefault().pendingResults.removeListener(purchaseListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		purchaseListener = AppCore.getBillingOrDefault().pendingResults.addListener(this::onPurchaseResult);
	}

	/**
	 * An empty SKU is ignored, so no wait dialog appears for it.
	 */
	void setPendingPurchase(String sku) {
		if(AppUtils.isEmpty(sku)) return;
		pendingSku = sku;
		showApprovalWait();
	}

	abstract void onPurchaseCompleted();

	abstract void onPurchaseVerified(Purchase purchase);
}
