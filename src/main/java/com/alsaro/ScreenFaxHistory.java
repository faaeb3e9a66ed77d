/*
 * Lists every fax in the shared history that has at least one page, and each row opens its fax.
 * The screen also shows either a countdown section or a purchase button, depending on the fax
 * receive status. reloadFaxes builds the list that getView binds, and updateControls swaps the two
 * controls.
 */
package com.alsaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsaro.faxreceive.R;

import java.util.ArrayList;
import java.util.List;

import model.FaxEntry;

public class ScreenFaxHistory extends FaxListAdapter {
    @Override
    public int getItemViewType(int position) {
        // Every row uses faxhistory_item, so a single view type, 0, goes with the count of 1
        // below.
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
            // Faxes need more than 0 pages. Unlike the active screen, this list applies no date or
            // recipient filter, so older faxes to any number stay listed.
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

        int faxstate = AppConfig.getFaxRecvStatus();

        // Statuses 2 and 3 both show the countdown and hide purchase; every other value does the
        // reverse, so exactly one of the two controls is visible.
        switch (faxstate)
        {
            case 2:
                setViewVisible(R.id.purchasetimebutton, false);
                setViewVisible(R.id.faxtimecountdownsection, true);
                break;

            case 3:
                setViewVisible(R.id.purchasetimebutton, false);
                setViewVisible(R.id.faxtimecountdownsection, true);
                break;

            default:
                setViewVisible(R.id.purchasetimebutton, true);
                setViewVisible(R.id.faxtimecountdownsection, false);
                break;
        }
    }

    private void onHistoryItemClicked(String id, View v)
    {
        openFax(id);
    }

    private void onPurchaseTimeClicked(View v)
    {
        openPurchaseScreen();
    }

    private void onCountdownClicked(View v)
    {
        // Tapping the countdown leads back to the active fax screen.
        openActiveFaxScreen();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // A row layout is inflated only when no recycled view is offered; every field below is
            // rebound either way.
            convertView = LayoutInflater.from(this).inflate(R.layout.faxhistory_item, parent, false);
        }

        FaxEntry e = getFax(position);

        final String id = e.id;

        ViewHelper.setTextForViewId(convertView, R.id.received, DrawerActivity.formatRelativeDate(e.date));
        ViewHelper.setTextForViewId(convertView, R.id.from, AppConfig.formatPhoneNumber(e.sender));

        // The icon and count depend on pages: below 1 gives a transparent icon and "?", exactly 1
        // the single-page icon and "1", and 2 or more the multiple-page icon with the count, e.g.
        // 5 shows "5".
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

        // The listener is set on each bind because a recycled row may still carry another fax's
        // id.
        convertView.setOnClickListener(v -> onHistoryItemClicked(id, v));

        return convertView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_faxhistory);

        reloadFaxes();

        setListAdapter(R.id.history_list, this);

        setButtonListener(R.id.purchasetimebutton, v -> onPurchaseTimeClicked(v));
        setButtonListener(R.id.faxtimecountdownbutton, v -> onCountdownClicked(v));
    }
}
