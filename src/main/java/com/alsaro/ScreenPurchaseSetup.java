/*
 * Shown after a purchase to display the assigned fax number and the end of the active period. The
 * user can copy the number by tapping it or the copy button, and confirming returns RESULT_OK.
 * Both values are read again on every resume.
 */
package com.alsaro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;

import java.util.Date;

public class ScreenPurchaseSetup extends DrawerActivity
{
	private String faxNumber = "";

	private void copyFaxNumber()
	{
		// The formatted number becomes the clip label and the unformatted number is the copied
		// text.
		ClipData clipData = ClipData.newPlainText(AppConfig.formatPhoneNumber(faxNumber), faxNumber);
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// With no clipboard service, nothing is copied and no toast is shown.
		if(clipboard != null)
		{
			clipboard.setPrimaryClip(clipData);
			showToast( "fax number copied to clipboard");
		}
	}

	private void onFaxNumberClick(View control)
	{
		copyFaxNumber();
	}

	private void onCopyClick(View control)
	{
		copyFaxNumber();
	}

	private void onConfirmClick(View control)
	{
		finishSetup();
	}




	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_purchase_setup);

		setClickListener( R.id.faxnumber, this::onFaxNumberClick);
		setButtonListener( R.id.copyButton, this::onCopyClick);
		setButtonListener( R.id.confirmbutton, this::onConfirmClick);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// check for required data or return failure
		this.faxNumber = AppConfig.getFaxNumber();
		Date expiresAt = AppConfig.getActiveEndTime();
		// If either value is missing, the screen cancels, logging each missing value separately.
		if(AppUtils.isEmpty(faxNumber) || expiresAt == null)
		{
			if(AppUtils.isEmpty(faxNumber))
			{
				AppLog.errorFor(this, "Missing faxnumber for setup result display");
			}
			if(expiresAt == null)
			{
				AppLog.errorFor(this, "Missing expires at for setup result display");
			}
			setResult(RESULT_CANCELED);
			finish();
		}

		setTextForView( R.id.faxnumber, AppConfig.formatPhoneNumber(faxNumber));
		setTextForView( R.id.timeexpires, formatDate(expiresAt, "already expired"));
	}

	protected void finishSetup()
	{
	    setResult(RESULT_OK);
		finish();
	}

	@Override
	protected int getContentLayoutId()
	{
		return 0;
	}
}
