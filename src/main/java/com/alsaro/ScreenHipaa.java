/*
 * Lets the user turn HIPAA mode on or off and back up or restore the locally stored encryption
 * keys to a user-chosen text file. Flipping the switch goes through setHipaaEnabled, which may
 * first ask the user to drop fax forwarding, then calls FaxNetwork to enable or disable and, when
 * the reply arrives, requests a status sync for the known keys. Backup and restore use the system
 * document picker, and onActivityResult routes request code 1001 to writeKeysToFile and 1002 to
 * readKeysFromFile. All shown state lives in AppConfig (lastKnownHipaaMode and keyStore), and
 * refreshUi redraws from it both directly and through listeners that exist only between onResume
 * and onPause.
 */
package com.alsaro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.dialog.DialogHelper;
import app.dialog.WaitDialog;
import app.prefs.SettingHolder;

import com.alsaro.faxreceive.R;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.TextPair;

import java.time.Instant;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScreenHipaa extends BaseActivity {

    private SwitchCompat hipaaSwitch;
    private TextView keysKnownText;
    private Button backupButton;

    /**
     * Handles returned by addListener in onResume, kept so onPause can remove those same
     * listeners; null until the first resume.
     */
    private SettingHolder.Listener keysObserver = null;
    private SettingHolder.Listener hipaaObserver = null;
    /**
     * Set while an enable or disable is pending or the forwarding dialog is open; while true,
     * refreshUi leaves the switch where the user put it instead of snapping it back to
     * lastKnownHipaaMode.
     */
    private boolean userToggling = false;

    // defaults, replaced by string resources in onCreate
    private String hipaaInfo = "By enabling HIPAA compliance your fax(es) will be encrypted from reception until you view, print or Share the fax.";
    private String backupDoneMessage = "Your HIPAA encryption key has been saved.";

    private void disableHipaa() {
        // The wait dialog stays up until onDisableResult dismisses it when the network reply
        // arrives.
        WaitDialog waitDialog = new WaitDialog(this, "updating");
        FaxNetwork.disableHipaa(res -> onDisableResult(waitDialog, res));
    }

    private void onDisableResult(WaitDialog waitDialog, Response res) {
        waitDialog.dismiss();
        // userToggling is cleared before refreshUi so the switch again mirrors lastKnownHipaaMode,
        // whatever the outcome of the request.
        userToggling = false;
        if (res.success == false) showToast(res.message);
        refreshUi();
        // then sync the status of the known keys
        FaxNetwork.requestHipaaStatusKnownKeys(res2 -> { onDisableSynced(res2); });
    }

    private void enableHipaa() {
        WaitDialog waitDialog = new WaitDialog(this, "updating");
        FaxNetwork.enableHipaa(res -> onEnableResult(waitDialog, res));
    }

    private void onEnableResult(WaitDialog waitDialog, Response res) {
        // Same sequence as onDisableResult: dismiss, clear the toggle flag, report a failure,
        // redraw, then sync the known keys.
        waitDialog.dismiss();
        userToggling = false;
        if (res.success == false) showToast(res.message);
        refreshUi();
        // then sync the status of the known keys
        FaxNetwork.requestHipaaStatusKnownKeys(res2 -> { onEnableSynced(res2); });
    }

    private static void onEnableSynced(Response response) {
        // FaxNetwork has stored the reply and the observers refresh the screen; the status sync
        // hooks only log a failure.
        if (!response.success) AppLog.errorFor(ScreenHipaa.class, "HIPAA status sync after enable failed: " + response.message);
    }

    private static void onDisableSynced(Response response) {
        if (!response.success) AppLog.errorFor(ScreenHipaa.class, "HIPAA status sync after disable failed: " + response.message);
    }

    private void showDetails() {
        DialogHelper.showMessage(this, "HIPAA Compliance Details", "OK", hipaaInfo);
    }

    private void onMoreInfoClick(View view) { showDetails(); }

    private void onHipaaSwitchChanged(CompoundButton buttonView, boolean isChecked) { setHipaaEnabled(isChecked); }
    private void onBackupClick(View view) { startBackupPicker(); }
    private void onRestoreClick(View view) { launchRestorePicker(); }

    /**
     * Receives the button index from the forwarding-conflict alert; index 0 also stamps
     * settingsUpdatedAt with the current time and pushes the changed settings through
     * BaseNetwork.updateSettings after starting the enable request, while any other index redraws,
     * which returns the switch to the stored mode.
     */
    private void onForwardingDialogResult(int button) {
        if (button == 0) {
            // forwarding mode was canceled
            AppConfig.get().forwardingEmail.setValue("");
            AppConfig.get().settingsUpdatedAt.setValue(Instant.now());
            enableHipaa();
            BaseNetwork.updateSettings(null);
        } else {
            // enable switch has been canceled
            userToggling = false;
            refreshUi();
        }
    }

    /**
     * Also reached when refreshUi calls setChecked, because that fires the switch listener; the
     * early return when the requested state equals lastKnownHipaaMode keeps such programmatic
     * changes from starting a network call.
     */
    private void setHipaaEnabled(boolean enable) {
        boolean hipaaMode = AppConfig.get().lastKnownHipaaMode.getValue();
        if (enable == hipaaMode) {
            refreshUi();
            return;
        }
        // Set before any branch so the switch is not reset while the dialog or request is pending.
        userToggling = true;
        if (enable) {
            if (AppConfig.get().isTrialExpired() && AppUtils.isNotEmpty(AppConfig.get().forwardingEmail.getValue())) {
                // let user know that they will lose forwarding
                DialogHelper.showAlert(this, "Incompatible Options", "Fax forwarding is currently enabled. It will no longer be possible to forward faxes once HIPAA compliance is enabled. Please confirm you wish to disable fax forwarding and enable HIPAA compliance.",
                        "Enable HIPAA", "Cancel", which -> onForwardingDialogResult(which));
                // userToggling stays true until onForwardingDialogResult runs.
                return;
            }
            enableHipaa();
        } else {
            disableHipaa();
        }
    }

    /**
     * With three stored keys and HIPAA on, the label reads "Keys Known: 3" and the backup button
     * is fully opaque; with the same keys but HIPAA off, or with zero keys ("No Local Keys"), it
     * is dimmed to half alpha but still clickable, so startBackupPicker does its own empty check.
     */
    private void refreshUi() {
        boolean hipaaMode = AppConfig.get().lastKnownHipaaMode.getValue();
        int keysKnown = AppConfig.get().keyStore.getUnmodifiableMap().size();

        if (!userToggling) {
            hipaaSwitch.setChecked(hipaaMode);
        }
        keysKnownText.setText(keysKnown < 1 ? "No Local Keys" : "Keys Known: " + keysKnown);
        backupButton.setAlpha(keysKnown > 0 && hipaaMode ? 1.0f : 0.5f);
    }

    // file save/restore

    protected void startBackupPicker() {
        // Checked here and again in writeKeysToFile, since the key store can change while the
        // picker is open.
        if (AppConfig.get().keyStore.getUnmodifiableMap().size() == 0) {
            showToast("no keys to backup");
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/plain");
        // Only a suggested name that the user may change in the picker; request code 1001 must
        // match the case in onActivityResult.
        intent.putExtra(Intent.EXTRA_TITLE, "FaxKey " + AppUtils.formatDateLocal(new Date(), "yyyy-MM-dd") + ".txt");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1001);
    }

    private void writeKeysToFile(Uri uri) {
        if (uri == null) {
            showToast("no file selected");
            return;
        }
        Map<String, String> keys = AppConfig.get().keyStore.getUnmodifiableMap();
        if (keys.size() == 0) {
            showToast("no keys to backup");
            return;
        }
        // Gson writes the map as one flat JSON object of id to key string, which is the shape
        // readKeysFromFile parses back.
        String keysJson = AppUtils.createGson().toJson(keys);
        if (AppUtils.isEmpty(keysJson)) {
            showToast("error formatting keys");
            return;
        }
        // ----SA-<date>-<json>-<device id>-E----
        String date = AppUtils.formatDateUtcPattern(new Date(), "yyyyMMddHHmmss");
        // For keys {"a":"k"} this gives ----SA-<14-digit UTC timestamp>-{"a":"k"}-<device
        // id>-E----; the restore side ignores the date and device id and uses only the text
        // between the first { and the last } inside the markers.
        String data = "----SA-" + date + "-" + keysJson + "-" + AppConfig.get().getDeviceId() + "-E----";
        // Both streams are closed by try-with-resources, including on the early return when the
        // resolver gives no output stream.
        try (OutputStream os = getContentResolver().openOutputStream(uri);
             InputStream is = new ByteArrayInputStream(data.getBytes());
        ) {
            if (os == null) {
                AppLog.errorFor(this, "Save keys output file faild to open: " + uri.toString());
                showToast("unable to open output file");
                return;
            }
            AppUtils.copyStream(is, os);
            AppLog.infoFor(this, "Keys Saved " + uri.toString());
            DialogHelper.showMessage(this, "HIPAA Key Backup", "OK", backupDoneMessage);
            // sync the status of the saved keys
            FaxNetwork.requestHipaaStatus(keys.keySet(), keys.keySet(), null, res -> onBackupSynced(res));
        } catch (Exception ex) {
            AppLog.errorFor(this, "Unable to save keys to file", ex);
            showToast("Error saving keys: " + ex.getMessage());
        }
    }
    /**
     * Static, so the callback lambda holds no reference to the activity; like the other sync hooks
     * it only logs a failure.
     */
    private static void onBackupSynced(Response res) {
        if (!res.success) AppLog.errorFor(ScreenHipaa.class, "HIPAA status sync after backup failed: " + res.message);
    }

    /**
     * Request code 1002 routes the chosen document to readKeysFromFile.
     */
    private void launchRestorePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1002);
    }

    private void readKeysFromFile(Uri uri) {
        if (uri == null) {
            showToast("no file selected");
            return;
        }
        String data;
        // The whole file is buffered in memory and turned into a string with the platform default
        // charset by toString.
        try (InputStream is = getContentResolver().openInputStream(uri);
            OutputStream os = new ByteArrayOutputStream()) {
            if (is == null) {
                showToast("unable open file");
                return;
            }
            AppUtils.copyStream(is, os);
            data = os.toString();
        } catch (Exception ex) {
            AppLog.errorFor(this, "Unable to read keys from file", ex);
            showToast("Error reading file: " + ex.getMessage());
            return;
        }
        // and parse the keys
        TextPair parts = AppUtils.splitAtFirst(data, "----S");
        // With the previous split this narrows the text to what lies between the first ----S and
        // the last E----, then to what lies between the first { and the last } inside that,
        // re-wrapped in braces. For ----SA-<date>-{"a":"k"}-<id>-E---- this yields {"a":"k"}, and
        // any text outside the markers is dropped.
        parts = AppUtils.splitAtLast(parts.second, "E----");
        parts = AppUtils.splitAtFirst(parts.first, "{");
        parts = AppUtils.splitAtLast(parts.second, "}");
        String keysJson = "{" + parts.first + "}";
        // Parsed as a map of id to key string; a bare "{}" gives an empty map, which the isEmpty
        // check below rejects.
        HashMap<String,String> keys = AppUtils.createGson().fromJson(keysJson, new TypeToken<HashMap<String, String>>(){}.getType());
        if (keys == null) {
            showToast("file does not contain key data");
            return;
        }
        // remove empty keys
        for (String id : new ArrayList<>(keys.keySet()))
            if (AppUtils.isEmpty(keys.get(id)))
                keys.remove(id);
        // and do I still have any keys?
        if (keys.isEmpty()) {
            showToast("file does not contain key data");
            return;
        }
        // Counting before and after the merge shows how many ids were new: restoring 5 keys into a
        // store of 3 where 2 ids already exist gives 6 total and 3 new.
        int oldKeyCnt = AppConfig.get().keyStore.getUnmodifiableMap().size();
        AppConfig.get().keyStore.putAllValues(keys);
        int newkeyCnt = AppConfig.get().keyStore.getUnmodifiableMap().size();
        AppLog.infoFor(this, "Restore Keys: found " + keys.size() + " keys, " + (newkeyCnt-oldKeyCnt) + " new keys, " + newkeyCnt + " total keys");
        showToast("Keys Restored");
        // sync the status of the restored keys
        FaxNetwork.requestHipaaStatus(keys.keySet(), null, keys.keySet(), res -> { onRestoreSynced(res); });
    }
    private static void onRestoreSynced(Response res) {
        if (!res.success) AppLog.errorFor(ScreenHipaa.class, "HIPAA status sync after restore failed: " + res.message);
    }

    // Activity goo

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two picker request codes are handled here; a cancelled picker, meaning any
        // result other than RESULT_OK, does nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) writeKeysToFile(data.getData());
                break;
            case 1002:
                if (resultCode == RESULT_OK) readKeysFromFile(data.getData());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_hipaa);

        // long text from strings
        hipaaInfo = getString(R.string.hipaa_compliance_info);
        backupDoneMessage = getString(R.string.hipaa_backup_completed);

        // If any view lookup or listener setup throws, the screen closes itself instead of running
        // with null fields.
        try {
            hipaaSwitch = findViewOfType(R.id.hipaa_enabled_switch, SwitchCompat.class);
            keysKnownText = findViewOfType(R.id.keys_known_text, TextView.class);
            backupButton = findViewOfType(R.id.backup_button, Button.class);
            Button restoreButton = findViewOfType(R.id.restore_button, Button.class);

            setClickListener(R.id.moreinfo, view -> onMoreInfoClick(view));
            hipaaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> { onHipaaSwitchChanged(buttonView, isChecked); });
            backupButton.setOnClickListener(view -> { onBackupClick(view); });
            restoreButton.setOnClickListener(view -> { onRestoreClick(view); });

            // Runs after the switch listener is attached, so its setChecked reaches
            // setHipaaEnabled, which returns early because the value equals the stored mode.
            refreshUi();

        } catch (Exception ex) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the listeners added in onResume so a paused screen no longer redraws on store
        // changes.
        AppConfig.get().keyStore.removeListener(keysObserver);
        AppConfig.get().lastKnownHipaaMode.removeListener(hipaaObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshUi();
        // Each resume registers fresh listeners and overwrites the stored handles, pairing with
        // the removal in onPause.
        keysObserver = AppConfig.get().keyStore.addListener(() -> refreshUi());
        hipaaObserver = AppConfig.get().lastKnownHipaaMode.addListener(() -> refreshUi());
        // A status sync for the known keys is requested every time the screen becomes visible.
        FaxNetwork.requestHipaaStatusKnownKeys(res -> { onResumeSynced(res); });
    }

    private static void onResumeSynced(Response res) {
        if (!res.success) AppLog.errorFor(ScreenHipaa.class, "HIPAA status sync after resume failed: " + res.message);
    }
}
