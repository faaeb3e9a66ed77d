package com.alsaro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alsaro.billing.SkuInfo;
import com.alsaro.faxreceive.R;

import java.util.Date;

/**
 * An activity displayed to the user to display information about the selected purchase in
 * the {@link ScreenExtendTime} activity.  The user will have an opportunity to review and
 * confirm the purchase, including the time their fax time will end after the purchase.
 */
public class ScreenExtendTimeConfirm
    extends DrawerActivity
{
    /**
     * Empty until onCreate reads the intent extra; onCreate finishes early when the extra is
     * missing.
     */
    private String sku = "";

    private void onConfirmClicked(View view)
    {
        purchaseSku(sku);
    }

    /**
     * finishWithSku runs right after purchase returns, so the caller always gets RESULT_OK with
     * this sku.
     */
    private void purchaseSku(String sku)
    {
        // Trigger the purchase
        AppCore.getBillingOrDefault().purchase(this, sku, AppCore.getInstance().getSessionId());

        // Always finish with the sku as the result
        finishWithSku(sku);
    }

    private void finishWithSku(String sku)
    {
        // Provide the sku as a return result for this activity
        Intent resultIntent = new Intent();
        resultIntent.putExtra("sku", sku);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_extendtime_confirm);

        // sku is required for the activity
        sku = getIntent().getStringExtra("sku");
        // Both early exits finish without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (sku == null) {
            AppLog.errorFor(this, "Missing sku to purchase");
            finish();
            return;
        }
        SkuInfo skuInfo = AppConfig.getSkuDetails(sku);
        if (skuInfo == null) {
            AppLog.errorFor(this, "Missing sku data for purchasing sku " + sku);
            finish();
            return;
        }

        // Default end counted from now, kept when there is no active time or it has passed. E.g.
        // an end 2 hours ahead plus a 1 day sku ends 26 hours from now; an end 2 hours ago gives
        // 24 hours.
        Date newEnd = new Date(new Date().getTime() + (AppConfig.getSkuSeconds(skuInfo.sku) * 1000L));
        // If reading the active end time throws, the from-now end is kept and the screen is still
        // filled.
        try {
            Date currentEnd = AppConfig.getActiveEndTime();
            if (currentEnd != null && currentEnd.after(new Date())) {
                // an active time is extended from its current end time
                newEnd = new Date(currentEnd.getTime() + (AppConfig.getSkuSeconds(skuInfo.sku) * 1000L));
            }
        } catch (Exception e) {
            AppLog.errorFor(this, "Failed to calculate modified end time", e);
        }

        // Update the fields of the screen
        setTextForView(R.id.time, skuInfo.title);
        setTextForView(R.id.price, skuInfo.priceCurrencyCode);
        setTextForView(R.id.description, skuInfo.description);
        setTextForView(R.id.timeendsat, DrawerActivity.formatDate(newEnd, "expired"));

        // Set the final button
        setButtonListener(R.id.confirmbutton, view -> onConfirmClicked(view));
    }

    @Override
    protected int getContentLayoutId()
    {
        // this screen supplies no content layout id
        return 0;
    }
}
