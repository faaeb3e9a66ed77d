/*
 * Purchase list built on PurchaseCheckAdapter. Each row shows a SKU's title and price text, and
 * tapping the row or its buy button opens the confirm screen for that SKU under request code 1.
 * The SKU set to load is chosen on each resume, and removing a stored purchase opens the setup
 * screen under request code 2.
 */
package com.alsaro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsaro.billing.SkuInfo;
import com.alsaro.faxreceive.R;

public class ScreenPurchaseTime extends PurchaseCheckAdapter
{
	private void onBuyClick(SkuInfo purchase, View v)
	{
		openConfirm(purchase.sku);
	}

	private void onRowClick(SkuInfo purchase, View v)
	{
		openConfirm(purchase.sku);
	}

	private void onHistoryClick(View v)
	{
		openHistory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_purchasetime);

		setButtonListener(R.id.faxhistorybutton, this::onHistoryClick);
	}

	@Override
	protected void onResume()
	{
		// Consumable SKUs are listed only once a permanent SKU has been bought; until then the
		// permanent SKUs are offered.
		if (AppConfig.hasPurchaseIn(AppConfig.getPermanentSkus()))
		{
			AppLog.infoFor( this, "Using consumable purchases");
			loadItemsWithRetry( AppConfig.getConsumableSkus(), 0);
		}
		else
		{
			AppLog.infoFor( this, "Using permanent purchases");
			loadItemsWithRetry( AppConfig.getPermanentSkus(), 0);
		}

		super.onResume();
	}

	@Override
	protected void removeStoredPurchase(String sku)
	{
		super.removeStoredPurchase(sku);
		// After the base class removes the stored purchase, the setup screen opens to show the fax
		// number and end time.
		startActivityForResult(new Intent(this, ScreenPurchaseSetup.class), 2);
	}

	protected void openConfirm(final String sku)
	{
		Intent intent = new Intent(this, ScreenPurchaseConfirm.class);
		intent.putExtra( "sku", sku);
		startActivityForResult(intent, 1);
	}

	protected void openHistory()
	{
		openFaxHistoryScreen();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is reused as is; a new row is inflated only when convertView is null.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			view = inflater.inflate(R.layout.purchasetime_item, parent, false);
		}

		final SkuInfo purchase = items.get(position);
		ViewHelper.setTextForViewId(view, R.id.time, purchase.title);
		ViewHelper.setTextForViewId(view, R.id.price, purchase.priceCurrencyCode);

		ViewHelper.setButtonEnabledById(view, R.id.buybutton, true);
		ViewHelper.setButtonClickListenerById(view, R.id.buybutton, (v) -> onBuyClick(purchase, v));

		view.setOnClickListener((v) -> onRowClick(purchase, v));

		return view;
	}
}
