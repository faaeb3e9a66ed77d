/*
 * Shows the remaining fax time as a live countdown and lists time-extension items to buy. onResume
 * starts the countdown and reloads the items, and onPause stops it; updateCountdown reposts
 * tickRunnable on the handler after each run while paused is false. getView builds each row with
 * the end time that purchase would give, and a tap on an enabled row or its buy button opens
 * ScreenExtendTimeConfirm with that row's sku.
 */
package com.alsaro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsaro.billing.SkuInfo;
import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * An activity displayed to the user to display information about fax time expiration
 * and to provide purchase options for extending the purchase.
 */
public class ScreenExtendTime
    extends PurchaseCheckAdapter
{
    /**
     * Starts true so no tick runs before onResume; updateCountdown checks it first, so a call
     * while paused does nothing.
     */
    private boolean paused = true;
    private Handler handler = new Handler();
    /**
     * One shared Runnable instance lets handler.removeCallbacks in stopTicking match and drop the
     * pending post.
     */
    Runnable tickRunnable = () -> updateCountdown();

    private void onBuyClicked(SkuInfo item, View view)
    {
        launchConfirm(item.sku);
    }

    private void onRowClicked(SkuInfo item, View view)
    {
        launchConfirm(item.sku);
    }

    private void stopTicking()
    {
        paused = true;
        handler.removeCallbacks(tickRunnable);
    }

    private void startTicking()
    {
        paused = false;
        // The first update runs at once; later ones come from the post at the end of
        // updateCountdown.
        updateCountdown();
    }

    private void updateCountdown()
    {
        try {
            if (paused) {
                return;
            }

            // Seconds left pick the text: above 0 a formatted duration, from -59 to 0 the expiring
            // notice, at -60 or below the expired text.
            long remaining = AppConfig.get().getSecondsLeft();
            String timeStatus;
            if (remaining > 0) {
                timeStatus = "Fax Time Expires in " + AppUtils.formatDuration(remaining * 1000);
            } else if (remaining > -60) {
                timeStatus = "Fax Time Expiring NOW!";
            } else {
                // Expired: show it and stop updating until the purchase screen is due
                setTextForView(R.id.timeexpires, "Fax Time has expired");
                // From -60 to -299 seconds this returns without reposting, so the countdown stops;
                // at -300 or below, for example -400, the purchase screen opens and this screen
                // closes.
                if (remaining > -(5 * 60)) {
                    return;
                }
                openPurchaseScreen();
                finish();
                return;
            }

            if (!AppUtils.equalsNullable(getTextFromView(R.id.timeexpires), timeStatus)) {
                setTextForView(R.id.timeexpires, timeStatus);
            }

            // Update less often when far from expiring and more often when close to it
            long delay = 1000;  // one second
            // Example: 100000 seconds left gives 10 s, 3600 gives 1 s, and 600 or less, such as
            // 300, gives 250 ms.
            if (remaining > 24 * 60 * 60) {
                delay = 10000;  // ten seconds
            } else if (remaining <= 10 * 60) {
                delay = 250;
            }
            handler.postDelayed(tickRunnable, delay);
        } catch (Exception e) {
            // An exception skips the postDelayed, so the countdown stays stopped until the next
            // resume restarts it.
            AppLog.errorOnce(this, "Error while updating countdown", e);
        }
    }

    @Override
    protected void removeStoredPurchase(String sku)
    {
        super.removeStoredPurchase(sku);
        // Once a stored purchase is removed, the active fax screen replaces this one.
        openActiveFaxScreen();
        finish();
    }

    protected void launchConfirm(String sku)
    {
        Intent intent = new Intent(this, ScreenExtendTimeConfirm.class);
        intent.putExtra("sku", sku);
        startActivityForResult(intent, 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            convertView = inflater.inflate(R.layout.extendtime_item, parent, false);
        }

        SkuInfo item = items.get(position);

        // End times within 12 hours are shown as a time (9:00 am), those within 4 days as the
        // day and hour (Mon @ 9 am) and anything beyond that as the date.

        Date currentEnd = AppConfig.getActiveEndTime();
        if (currentEnd == null) {
            currentEnd = new Date();
        }

        // With no active end time the extension counts from now; the 1000L keeps the milliseconds
        // in long arithmetic. Example: a 3600-second sku added to now ends within 12 hours and
        // shows as h:mm a.
        Date newEnd = new Date(currentEnd.getTime() + (AppConfig.getSkuSeconds(item.sku) * 1000L));

        String endText;
        Date twelveHoursAhead = AppUtils.dateFromNow(12 * 60 * 60 * 1000);
        if (twelveHoursAhead.after(newEnd)) {
            endText = AppUtils.formatDate(newEnd, "h:mm a", TimeZone.getDefault());
        } else {
            Date fourDaysAhead = AppUtils.dateFromNow(4 * 24 * 60 * 60 * 1000);
            if (fourDaysAhead.after(newEnd)) {
                endText = AppUtils.formatDate(newEnd, "EEE @ h a", TimeZone.getDefault());
            } else {
                endText = AppUtils.formatDate(newEnd, "MMM d, yyyy", TimeZone.getDefault());
            }
        }

        ViewHelper.setTextForViewId(convertView, R.id.time, item.title);
        ViewHelper.setTextForViewId(convertView, R.id.price, item.priceCurrencyCode);
        ViewHelper.setTextForViewId(convertView, R.id.newendtime, endText);

        // Disabled rows clear the click listener explicitly because a recycled convertView may
        // still carry the previous row's listener.
        if (item.priceAmountMicros != 0) {
            ViewHelper.setButtonEnabledById(convertView, R.id.buybutton, true);
            ViewHelper.setButtonClickListenerById(convertView, R.id.buybutton, (view) -> onBuyClicked(item, view));
            convertView.setOnClickListener((view) -> onRowClicked(item, view));
        } else {
            ViewHelper.setButtonEnabledById(convertView, R.id.buybutton, false);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

        return convertView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_extendtime);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopTicking();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        startTicking();
        // Items are reloaded on every resume, after ticking has started.
        loadItemsWithRetry(AppConfig.getExtendSkus(), 0);
    }
}
