/*
 * Lets another activity pick a completed fax and receive its PDF as the result. The list is
 * filtered and drawn as on the history screen, but openFax is overridden: a tap fetches the PDF
 * behind a wait dialog. onPdfRetrieved then either returns an ACTION_SEND intent carrying a read
 * grant with RESULT_OK, or shows an error whose dismissal finishes with RESULT_CANCELED.
 */
package com.alsaro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.WaitDialog;
import app.dialog.DialogHelper;

import com.alsaro.faxreceive.FaxFileProvider;
import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import model.FaxEntry;

public class ScreenFaxHistoryShare extends FaxListAdapter {
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    protected void reloadFaxes()
    {
        List<FaxEntry> completed = new ArrayList<>();

        for (FaxEntry fax : AppConfig.get().faxHistory.getFaxes()) {
            // Only faxes with more than 0 pages are offered, since a PDF is fetched for the chosen
            // one.
            if (fax.pages > 0)
            {
                completed.add(fax);
            }
        }

        setViewVisible(R.id.alertnofaxes, completed.size() == 0);

        setFaxes(completed);
    }

    @Override
    protected void updateControls()
    {
        super.updateControls();

        // The purchase button is hidden whatever the status; only the countdown section depends on
        // it here.
        setViewVisible(R.id.purchasetimebutton, false);

        int faxstate = AppConfig.getFaxRecvStatus();

        // Statuses 2 and 3 show the countdown; any other value hides it.
        switch (faxstate)
        {
            case 2:
                setViewVisible(R.id.faxtimecountdownsection, true);
                break;

            case 3:
                setViewVisible(R.id.faxtimecountdownsection, true);
                break;

            default:
                setViewVisible(R.id.faxtimecountdownsection, false);
                break;
        }
    }

    private void onShareItemClicked(String id, View v)
    {
        openFax(id);
    }

    private void onCountdownClicked(View v)
    {
        openActiveFaxScreen();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Rows share the history screen's layout, and are inflated only when nothing is
            // recycled.
            convertView = LayoutInflater.from(this).inflate(R.layout.faxhistory_item, parent, false);
        }

        FaxEntry e = getFax(position);

        final String id = e.id;

        ViewHelper.setTextForViewId(convertView, R.id.received, DrawerActivity.formatRelativeDate(e.date));
        ViewHelper.setTextForViewId(convertView, R.id.from, AppConfig.formatPhoneNumber(e.sender));

        // Same mapping as the history list: below 1 is "?", exactly 1 is "1", and 2 or more shows
        // the page count with the multiple-page icon.
        if (e.pages < 1)
        {
            ViewHelper.setImageById(convertView, R.id.pageicon, R.drawable.trans);
            ViewHelper.setTextForViewId(convertView, R.id.pages, "?");
        }
        else if (e.pages < 2)
        {
            ViewHelper.setImageById(convertView, R.id.pageicon, R.drawable.page_single);
            ViewHelper.setTextForViewId(convertView, R.id.pages, "1");
        }
        else
        {
            ViewHelper.setImageById(convertView, R.id.pageicon, R.drawable.page_multiple);
            ViewHelper.setTextForViewId(convertView, R.id.pages, e.pages + "");
        }

        // Tapping a row calls the overridden openFax below, which fetches the PDF instead of
        // opening the fax.
        convertView.setOnClickListener(v -> onShareItemClicked(id, v));

        return convertView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This reuses the history screen's layout.
        setContentView(R.layout.activity_screen_faxhistory);

        reloadFaxes();

        setListAdapter(R.id.history_list, this);

        setButtonListener(R.id.faxtimecountdownbutton, v -> onCountdownClicked(v));

        // Cancelled unless a fax PDF is handed back
        setResult(Activity.RESULT_CANCELED, null);
    }

    private void onShareDialogDismissed(int which)
    {
        // The result is set to cancelled again before finishing, so the caller never receives a
        // partial result after a failed fetch.
        setResult(Activity.RESULT_CANCELED);

        getActivityContext().finish();
    }

    private void onPdfRetrieved(WaitDialog dialog, String faxId, FaxPdf pdf)
    {
        dialog.dismiss();

        // Success needs both an empty message and an existing file. Otherwise the error dialog
        // shows pdf.message.
        if (!AppUtils.isNotEmpty(pdf.message) && pdf.file.exists())
        {
            Intent data = new Intent(Intent.ACTION_SEND);
            // The URI comes from the fax file provider. FLAG_GRANT_READ_URI_PERMISSION lets the
            // receiving activity read that content URI without any storage permission of its own.
            data.setDataAndType(FaxFileProvider.getUriForFax(faxId), "application/pdf");
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The result must be set before finish so the caller receives RESULT_OK together with
            // this intent.
            setResult(Activity.RESULT_OK, data);

            finish();
        }
        else
        {
            DialogHelper.showMessageWithCallback(this,
                    "",
                    "OK",
                    "Unable to retrieve the fax PDF: " + pdf.message,
                    which -> onShareDialogDismissed(which));
        }
    }

    @Override
    public void openFax(String faxId)
    {
        // The wait dialog is created before the request and is dismissed in onPdfRetrieved on both
        // the success and the error path.
        WaitDialog dialog = new WaitDialog(getActivityContext(), "Retrieving fax PDF");

        FaxPdf.getPdf(faxId, pdf -> onPdfRetrieved(dialog, faxId, pdf));
    }
}
