/*
 * Shows the faxes sent to the current fax number. Its controls change with the fax receive status,
 * and a HIPAA key check runs each time the screen resumes. reloadFaxes filters the shared fax
 * history into the list that getView binds row by row. updateControls sets the number label, the
 * buttons and the forwarding banner. onResume queues the key check on taskQueue; it asks
 * FaxNetwork for key status, may show one of two dialogs, and each answer path shown ends by
 * calling the Completion it was handed.
 */
package com.alsaro;

import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import app.dialog.WaitDialog;
import app.dialog.DialogHelper;

import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.FaxEntry;

public class ScreenFaxActive extends FaxListAdapter {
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
        List<FaxEntry> active = new ArrayList<>();

        String faxNumber = AppConfig.getFaxNumber();

        // The cutoff is now minus 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A 0-page fax dated
        // 25 hours ago falls before it and is dropped, while one dated 23 hours ago is kept.
        long cutoffTime = new Date().getTime() - 1000L * 60L * 60L * 24L;

        for (FaxEntry fax : AppConfig.get().faxHistory.getFaxes()) {
            // Drops page-less faxes received more than a day ago. Faxes with a null date are
            // still arriving, so they are always kept.
            if (fax.pages < 1 && fax.date != null && fax.date.getTime() < cutoffTime) {
                continue;
            }

            // Only faxes sent to the current order's number are shown.
            if (AppUtils.equalsNullable(fax.recipient, faxNumber))
            {
                active.add(fax);
            }
        }

        // This runs on every reload, so the empty-state alert is shown only while the filter
        // leaves no faxes and is hidden again once one matches.
        setViewVisible(R.id.alertnofaxes, active.size() == 0);

        setFaxes(active);
    }

    @Override
    protected void updateControls()
    {
        // super runs first, then this screen sets its own status-dependent views.
        super.updateControls();

        String faxNumber = AppConfig.getFaxNumber();
        // The label is formatted once, and each status branch below appends its suffix to it, e.g.
        // label + " (paused)".
        String label = AppConfig.formatPhoneNumber(faxNumber);

        int faxstate = AppConfig.getFaxRecvStatus();

        // Status 2 shows the bare number in black with the extend-time button. Status 3 appends "
        // (paused)" in light gray and keeps extend-time. Any other value, including unknown ones,
        // appends " (expired)" and swaps extend-time for purchase. The history button is visible
        // in all three.
        switch (faxstate)
        {
            case 2:
                // The limit warning appears only under status 2 and only while the limit is
                // reached; tapping it opens the limits dialog.
                setViewVisible(R.id.limitWarning, AppConfig.get().isFaxLimitReached());
                setTextForView(R.id.faxnumber, label);
                setViewVisible(R.id.extendtimebutton, true);
                setViewVisible(R.id.purchasetimebutton, false);
                setViewVisible(R.id.showhistorybutton, true);
                setTextColor(R.id.faxnumber, Color.BLACK);
                break;

            case 3:
                setViewVisible(R.id.limitWarning, false);
                setTextForView(R.id.faxnumber, label + " (paused)");
                setViewVisible(R.id.extendtimebutton, true);
                setViewVisible(R.id.purchasetimebutton, false);
                setViewVisible(R.id.showhistorybutton, true);
                setTextColor(R.id.faxnumber, Color.LTGRAY);
                break;

            default:
                setViewVisible(R.id.limitWarning, false);
                setTextForView(R.id.faxnumber, label + " (expired)");
                setViewVisible(R.id.extendtimebutton, false);
                setViewVisible(R.id.purchasetimebutton, true);
                setViewVisible(R.id.showhistorybutton, true);
                setTextColor(R.id.faxnumber, Color.LTGRAY);
                break;
        }

        // The forwarding banner is shown only once the trial has expired. A saved address wins and
        // is shown as "Copies to: ...". With no address, the banner is hidden if the user chose to
        // hide it; otherwise it offers configuration next to a hide button.
        if (AppConfig.get().isTrialExpired())
        {
            String address = AppConfig.get().forwardingEmail.getValue();

            if (AppUtils.isNotEmpty(address))
            {
                setViewVisible(R.id.faxForwardGroup, true);
                setViewVisible(R.id.hideFaxForwardingConfig, false);
                setTextOnUiThread(R.id.faxForwardConfig, "Copies to: " + address);
            }
            else if (AppConfig.get().hideFaxForwardConfig.getValue())
            {
                setViewVisible(R.id.faxForwardGroup, false);
            }
            else
            {
                setViewVisible(R.id.faxForwardGroup, true);
                setViewVisible(R.id.hideFaxForwardingConfig, true);
                setTextOnUiThread(R.id.faxForwardConfig, "Configure Fax Fowarding");
            }
        }
        else
        {
            setViewVisible(R.id.faxForwardGroup, false);
        }
    }

    private void onConfigureForwardingClicked(View v)
    {
        showForwardingConfig();
    }

    private void onHideForwardingClicked(View v)
    {
        // hideForwardingConfig stores the hide flag and then reruns updateControls, so the banner
        // takes the hidden branch at once.
        hideForwardingConfig();
    }

    private void onFaxNumberClicked(View v)
    {
        // A plain tap is turned into a long click on the number, so both gestures end in
        // onFaxNumberLongClicked, which selects the whole number.
        longClickView(R.id.faxnumber);
    }

    private boolean onFaxNumberLongClicked(View v)
    {
        selectAllText(R.id.faxnumber);

        // Returning false leaves the long click unconsumed, so the view's own long-click handling
        // can still run after the selection.
        return false;
    }

    private void onFaxLimitsDialogResult(int which)
    {
        // Only answer 0 opens the extend-time screen; any other value closes the dialog with no
        // action.
        switch (which)
        {
            case 0:
                openExtendTimeScreen();
                break;
        }
    }

    private void onHipaaBackupDialogResult(ActionQueue.Completion c, int which)
    {
        switch (which)
        {
            case 0:
                openHipaaScreen();
                break;
        }
        // The queue goes on unless the HIPAA screen opened.
        c.onComplete(which != 0);
    }

    private void onHipaaMissingDialogResult(ActionQueue.Completion c, int which)
    {
        // Answer 0 opens the HIPAA screen and completes with false. Answer 1 shows a wait dialog
        // and asks FaxNetwork to disable HIPAA; completion waits for the reply in onHipaaDisabled.
        // Any other answer completes with true.
        switch (which)
        {
            case 0:
                openHipaaScreen();
                c.onComplete(false);
                break;

            case 1:
            {
                final WaitDialog disableDialog = new WaitDialog(this, "");
                FaxNetwork.disableHipaa(response -> onHipaaDisabled(c, disableDialog, response));
            }
                break;

            default:
                c.onComplete(true);
                break;
        }
    }

    private void onHipaaDisabled(ActionQueue.Completion c, WaitDialog dialog, Response response)
    {
        // The wait dialog from the disable request is dismissed first. The HIPAA screen then
        // opens, and false is passed, as on the other path that opens that screen.
        dialog.dismiss();

        openHipaaScreen();
        c.onComplete(false);
    }

    private void showForwardingConfig()
    {
        openSettingsScreen();
    }

    private void hideForwardingConfig()
    {
        // The flag is persisted in AppConfig, so updateControls keeps the banner hidden on later
        // visits while no forwarding address is set.
        AppConfig.get().hideFaxForwardConfig.setValue(true);
        updateControls();
    }

    private void showFaxLimitsDialog()
    {
        DialogHelper.showMessageWithCallback(this,
                getString(R.string.fax_limits_reached_dialog_title),
                getString(R.string.fax_limits_reached_dialog_continue_button),
                getString(R.string.fax_limits_reached_dialog_body),
                which -> onFaxLimitsDialogResult(which));
    }

    private void showHipaaEnabledDialog(ActionQueue.Completion c)
    {
        // This runs from an asynchronous status reply, so the screen may no longer be resumed. In
        // that case no dialog is shown and the Completion is still called with true, so the queue
        // is not left waiting.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            c.onComplete(true);
            return;
        }

        DialogHelper.showChoiceConfirm(this,
                "HIPAA Enabled",
                "Your faxes are being encrypted with a secret key.\n\n" +
                "Please ensure you have backed up the key somewhere safe.\n\n" +
                "You can backup your key on the HIPAA configuration page. ",
                "Backup Key ",
                "Already Done ",
                which -> onHipaaBackupDialogResult(c, which));
    }

    private void showHipaaKeyMissingDialog(ActionQueue.Completion c)
    {
        // The same resumed-state guard as the backup dialog applies: no dialog off-screen, and the
        // Completion still receives true.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            c.onComplete(true);
            return;
        }

        DialogHelper.showChoiceConfirm(this,
                "HIPAA Key Missing",
                "Your device is missing the key required to decrypt incoming faxes.\n\n" +
                "If you have backed up the key, you can restore the key from the backup.\n\n" +
                "If you no longer have the secure key, disable HIPAA and enable it " +
                "again to generate a new key.",
                "Restore Key ",
                "Disable HIPAA ",
                which -> onHipaaMissingDialogResult(c, which));
    }

    private void checkHipaaState(ActionQueue.Completion c)
    {
        // The reply goes to handleKeyCheck with the same Completion, so whichever dialog follows
        // is the one that finishes it.
        FaxNetwork.requestHipaaStatusKnownKeys(response -> handleKeyCheck(c, response));
    }

    private boolean isKeyMissing()
    {
        // A null or empty active key id becomes "", which the return line treats as no key in use.
        String lastKeyUsed = AppUtils.defaultIfEmpty(AppConfig.get().hipaaActiveKeyId.getValue(), "");

        Set<String> keys = AppConfig.get().keyStore.getUnmodifiableMap().keySet();

        // The key counts as missing only if an id was recorded and the key store lacks it. Active
        // id "k1" with stored keys {"k2"} gives true; active id "" gives false whatever is stored.
        return !lastKeyUsed.isEmpty() && !keys.contains(lastKeyUsed);
    }

    private void handleKeyCheck(ActionQueue.Completion c, Response response)
    {
        // A missing key takes priority; the backup reminder is considered only when the active key
        // is present.
        if (isKeyMissing())
        {
            showHipaaKeyMissingDialog(c);
        }
        else if (AppConfig.get().statusFlag.getValue() && AppConfig.get().lastKnownHipaaMode.getValue())
        {
            // Popup dialog to backup key
            AppConfig.get().statusFlag.setValue(false);
            // The flag is cleared before the dialog is shown, so the reminder appears once each
            // time the flag is raised, even when the dialog is skipped because the screen is not
            // resumed.
            showHipaaEnabledDialog(c);
        }
        else
        {
            c.onComplete(true);
        }
    }

    private void onFaxItemClicked(String id, View v)
    {
        openFax(id);
    }

    private void onExtendTimeClicked(View v)
    {
        extendTime();
    }

    private void onPurchaseTimeClicked(View v)
    {
        openPurchaseScreen();
    }

    private void onShowHistoryClicked(View v)
    {
        openFaxHistoryScreen();
    }

    private void onLimitWarningClicked(View v)
    {
        showFaxLimitsDialog();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are recycled: a layout is inflated only when there is no view to reuse. Every field
        // and the click listener are rebound below, so nothing from a previously shown fax
        // remains.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this).inflate(R.layout.faxactive_item, parent, false);
        }

        FaxEntry e = getFax(position);

        // id is copied into a final local so the click lambda captures this row's fax rather than
        // reading the recycled entry later.
        final String id = e.id;

        String pages;

        // A null date means the fax is still arriving. Otherwise pages > 1 is plural, exactly 1
        // is singular, and 0 or less shows "no fax".
        if (e.date == null)
        {
            pages = "receiving";
        }
        else
        {
            if (e.pages > 1)
            {
                pages = e.pages + " pages";
            }
            else if (e.pages > 0)
            {
                pages = e.pages + " page";
            }
            else
            {
                pages = "no fax";
            }
        }

        // The sender is formatted using the country of the device's default locale.
        ViewHelper.setTextForViewId(convertView, R.id.from, PhoneNumberUtils.formatNumber(e.sender, Locale.getDefault().getCountry()));

        ViewHelper.setTextForViewId(convertView, R.id.pages, pages);

        convertView.setOnClickListener(v -> onFaxItemClicked(id, v));

        return convertView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout is set first so the view ids used by reloadFaxes and the listeners below
        // resolve in it.
        setContentView(R.layout.activity_screen_faxactive);

        reloadFaxes();

        setListAdapter(R.id.option_list, this);

        // The fax-disabled view in this layout is always hidden on this screen.
        setViewVisible(R.id.faxdisabled, false);

        setButtonListener(R.id.extendtimebutton, v -> onExtendTimeClicked(v));
        setButtonListener(R.id.purchasetimebutton, v -> onPurchaseTimeClicked(v));
        setButtonListener(R.id.showhistorybutton, v -> onShowHistoryClicked(v));
        setButtonListener(R.id.limitWarning, v -> onLimitWarningClicked(v));

        setButtonListener(R.id.faxForwardConfig, v -> onConfigureForwardingClicked(v));
        setButtonListener(R.id.hideFaxForwardingConfig, v -> onHideForwardingClicked(v));

        setClickListener(R.id.faxnumber, v -> onFaxNumberClicked(v));
        setLongClickListener(R.id.faxnumber, v -> onFaxNumberLongClicked(v));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The check is enqueued on every resume, so it and its dialogs run again each time the
        // user returns. The task must call the Completion it receives on every path.
        taskQueue.enqueue(c -> checkHipaaState(c));
    }

    protected void extendTime()
    {
        openExtendTimeScreen();
    }
}
