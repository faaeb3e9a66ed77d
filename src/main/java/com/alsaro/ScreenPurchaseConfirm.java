/*
 * Confirmation screen for buying the one SKU named by the intent's sku extra: it shows that SKU's
 * details and, on confirm, starts the purchase through the billing object and returns the SKU to
 * the caller with RESULT_OK.
 */
package com.alsaro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alsaro.billing.SkuInfo;
import com.alsaro.faxreceive.R;

public class ScreenPurchaseConfirm
        extends DrawerActivity
{
    private String sku = "";

    private void onConfirmClick(View v)
    {
        purchase(sku);
    }

    private void purchase(final String sku)
    {
        AppCore.getBillingOrDefault().purchase(this, sku, AppCore.getInstance().getSessionId());
        // The SKU is returned and the screen finished as soon as the purchase call returns.
        returnResult(sku);
    }

    private void returnResult(final String sku)
    {
        Intent intent = new Intent();
        intent.putExtra("sku", sku);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_purchase_confirm);

        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        // A missing extra or an unknown SKU finishes with no result set, so the caller receives
        // RESULT_CANCELED.
        if(sku == null)
        {
            AppLog.errorFor(this,"Missing sku to purchase");
            finish();
            return;
        }

        SkuInfo skuDetails = AppConfig.getSkuDetails(sku);
        if(skuDetails == null)
        {
            AppLog.errorFor(this,"Missing sku data for purchasing sku "+sku);
            finish();
            return;
        }

        setTextForView(R.id.time, skuDetails.title);
        setTextForView( R.id.price, skuDetails.priceCurrencyCode);
        setTextForView( R.id.description, skuDetails.description);
        setButtonListener( R.id.confirmbutton, this::onConfirmClick);
    }

    @Override
    protected int getContentLayoutId()
    {
        return 0;
    }
}
