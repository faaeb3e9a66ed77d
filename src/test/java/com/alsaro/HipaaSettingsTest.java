/*
 * Exercises encryption-mode switching, the key backup file, key-list parsing and the settings
 * screen's saving and eligibility checks, each test on its own freshly started server. Purchases
 * and HIPAA enabling go straight through FaxNetwork, with a flag set in the callback and then
 * waited for. Screen tests build Robolectric activities, click views, answer dialogs and result
 * intents, and idle the main looper where results are handled there. Key state is read through
 * AppConfig.get().keyStore, and a private parser is reached by reflection.
 */
package com.alsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alsaro.billing.Purchase;
import com.alsaro.faxreceive.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.FaxServer;

/** HIPAA mode, key backup and restore, the settings screen and their rules. */
@RunWith(RobolectricTestRunner.class)
public class HipaaSettingsTest {
    /**
     * Supplies the backup file and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FaxServer server;

    /** A fresh core per test, whose settings start from the emptied prefs (its start-up request goes nowhere). */
    @Before public void start() throws Exception {
        server = TestUtil.startServer();
    }
    @After public void stop() throws Exception {
        TestUtil.stopAppWork();
        server.stop();
    }

    /**
     * Shorthand for the shared app state every assertion reads.
     */
    private static AppConfig app() { return AppConfig.get(); }

    /** Fax time bought straight from the service, as a verified store purchase would be. */
    private static void buy(String sku) throws InterruptedException {
        // done takes the reply's success flag, so a failed purchase leaves the wait unfinished.
        AtomicBoolean done = new AtomicBoolean();
        // The token comes from the SKU, so each SKU yields the same token every time.
        String token = "tok-" + sku;
        FaxNetwork.sendPurchase(new Purchase(Purchase.Type.INAPP, token, null, List.of(sku), 0, 0, null, token,
                "{\"purchaseToken\":\"" + token + "\"}", ""), r -> done.set(r.success));
        TestUtil.waitUntil(done::get);
    }

    private static void enableHipaa() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // Known keys are requested only from inside the enable callback. done turns true only if
        // both replies succeed.
        FaxNetwork.enableHipaa(r -> FaxNetwork.requestHipaaStatusKnownKeys(r2 -> done.set(r.success && r2.success)));
        TestUtil.waitUntil(done::get);
    }

    /** HIPAA on (after the forwarding conflict is settled) makes a device key the server encrypts for; off goes back. */
    @Test public void hipaaSwitchOnAndOff() throws Exception {
        buy("receive_30d");
        // A forwarding address is set so that enabling HIPAA runs into the forwarding conflict.
        app().forwardingEmail.setValue("pat@mail.test");
        ScreenHipaa screen = Robolectric.buildActivity(ScreenHipaa.class).setup().get();
        // Opening the screen fills the active key id. Before HIPAA it is the server's key,
        // remembered so switching off can be checked against it.
        TestUtil.waitUntil(() -> app().hipaaActiveKeyId.getValue() != null);
        String serverKey = app().hipaaActiveKeyId.getValue();
        CompoundButton hipaa = screen.findViewById(R.id.hipaa_enabled_switch);
        assertFalse(hipaa.isChecked());

        hipaa.performClick();
        // Choosing Enable HIPAA in the conflict dialog goes ahead and clears the forwarding
        // address.
        TestUtil.clickText(TestUtil.dialogWith("Incompatible Options").getWindow().getDecorView(), "Enable HIPAA");
        // Success shows as HIPAA on plus a different active id. That id is the device key, whose
        // value is held in the local store.
        TestUtil.waitUntil(() -> app().lastKnownHipaaMode.getValue() && !serverKey.equals(app().hipaaActiveKeyId.getValue()));
        String deviceKey = app().hipaaActiveKeyId.getValue();
        assertNotNull(app().keyStore.getValue(deviceKey));
        assertEquals("", app().forwardingEmail.getValue());
        assertTrue(hipaa.isChecked());
        int keys = app().keyStore.getUnmodifiableMap().size();
        // The label counts every stored key, not just the active one.
        assertEquals("Keys Known: " + keys, ((TextView) screen.findViewById(R.id.keys_known_text)).getText().toString());

        // Switching off restores the server's key as active but keeps the device key stored.
        hipaa.performClick();
        TestUtil.waitUntil(() -> !app().lastKnownHipaaMode.getValue() && serverKey.equals(app().hipaaActiveKeyId.getValue()));
        assertFalse(hipaa.isChecked());
        assertNotNull(app().keyStore.getValue(deviceKey));
    }

    /** Key backup and the backup file's format: keys saved to a chosen file, lost, and read back from it. */
    @Test public void keysBackUpToAFileAndRestoreFromIt() throws Exception {
        enableHipaa();
        ScreenHipaa screen = Robolectric.buildActivity(ScreenHipaa.class).setup().get();
        Map<String, String> keys = new HashMap<>(app().keyStore.getUnmodifiableMap());
        File file = tmp.newFile("FaxKey.txt");

        // The backup asks for a new document, and the answer points it at the temp file.
        screen.findViewById(R.id.backup_button).performClick();
        Intent save = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        shadowOf(screen).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        String text = new String(Files.readAllBytes(file.toPath()));
        // Expected layout: a prefix, digits, the keys as a JSON object, the device id, and a
        // closing marker, joined by dashes.
        assertTrue(text, text.matches("----SA-\\d+-\\{.*}-" + app().getDeviceId() + "-E----"));
        // the backup's date, day of the month (dd), in UTC
        assertTrue(text.substring(0, 25), text.startsWith("----SA-" + DateTimeFormatter.ofPattern("yyyyMMdd")
                .withZone(ZoneOffset.UTC).format(Instant.now())));
        // The text from the first opening brace to the last closing brace is the JSON map of key
        // ids to keys.
        Map<String, String> saved = new Gson().fromJson(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1),
                new TypeToken<HashMap<String, String>>(){}.getType());
        assertEquals(keys, saved);

        // The store is emptied so the restore has to bring every key back.
        app().keyStore.setMap(new HashMap<>());
        screen.findViewById(R.id.restore_button).performClick();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The restore result is handled on the main looper, so the looper is idled before the
        // toast and map are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Keys Restored", ShadowToast.getTextOfLatestToast());
        assertEquals(keys, app().keyStore.getUnmodifiableMap());
    }

    /** The settings screen saves the name, notifications and forwarding address it shows, and sends them. */
    @Test public void settingsScreenSavesWhatItShows() throws Exception {
        buy("receive_30d");
        app().useremailPref.setValue("me@mail.test");
        ActivityController<ScreenSettings> controller = Robolectric.buildActivity(ScreenSettings.class).setup();
        ScreenSettings screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton notify = screen.findViewById(R.id.notificationvalue);
        assertTrue(notify.isChecked());

        ((EditText) screen.findViewById(R.id.namevalue)).setText("Pat Doe");
        // Each change is stored as soon as it is made, with no save step. Turning the show switch
        // off sets the hide flag true, and the email set earlier is left as it was.
        notify.setChecked(false);
        ((EditText) screen.findViewById(R.id.faxForwardValue)).setText("pat@mail.test");
        ((CompoundButton) screen.findViewById(R.id.showFaxForwardConfigSwitch)).setChecked(false);
        assertEquals("Pat Doe", app().usernamePref.getValue());
        assertFalse(app().usernotifyPref.getValue());
        assertEquals("pat@mail.test", app().forwardingEmail.getValue());
        assertEquals("me@mail.test", app().useremailPref.getValue());
        assertTrue(app().hideFaxForwardConfig.getValue());

        // Pausing sends the settings. The two values are then overwritten, so the wait passes only
        // once the reply has written the sent values back.
        controller.pause();
        // the service answers updateSettings with the settings it was sent
        app().usernamePref.setValue("changed here");
        app().forwardingEmail.setValue("");
        TestUtil.waitUntil(() -> "Pat Doe".equals(app().usernamePref.getValue()) && "pat@mail.test".equals(app().forwardingEmail.getValue()));
        // After resuming, the views reflect the stored values, so the notification switch stays
        // off.
        controller.resume();
        assertFalse(notify.isChecked());
    }

    /** Forwarding needs 30 days of fax time and HIPAA off; otherwise focusing the field says why. */
    @Test public void forwardingEligibility() {
        ScreenSettings screen = Robolectric.buildActivity(ScreenSettings.class).setup().get();
        EditText forward = screen.findViewById(R.id.faxForwardValue);
        // Fax time is in seconds: 7 days is 604800, short of the 30 days needed, so focusing the
        // field shows the activation dialog.
        app().faxTimeTotal.setValue(7L * 86400);
        forward.getOnFocusChangeListener().onFocusChange(forward, true);
        assertNotNull(TestUtil.dialogWith("Yearly or Monthly Activation Required"));
        app().lastKnownHipaaMode.setValue(true);
        app().faxTimeTotal.setValue(30L * 86400);
        // Enough time but HIPAA on shows the HIPAA dialog instead. With both conditions met, no
        // dialog is added and the count stays the same.
        forward.getOnFocusChangeListener().onFocusChange(forward, true);
        assertNotNull(TestUtil.dialogWith("HIPAA Compliance"));
        int shown = ShadowDialog.getShownDialogs().size();
        app().lastKnownHipaaMode.setValue(false);
        forward.getOnFocusChangeListener().onFocusChange(forward, true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** FaxNetwork.parseKeyList: "id::key" entries, an empty key taken from the device, keyless entries dropped. */
    @Test public void keyListParsing() throws Exception {
        // The device's own key value, which an empty key in the list is filled from.
        app().keyStore.setValue("device", "LOCAL");
        // parseKeyList is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method parse = FaxNetwork.class.getDeclaredMethod("parseKeyList", List.class);
        parse.setAccessible(true);
        // "server::PRIV" gives server to PRIV. "device::" has no key and takes LOCAL from the
        // store. "lost::" has no key and no stored value, so it is dropped.
        assertEquals(Map.of("server", "PRIV", "device", "LOCAL"), parse.invoke(null, List.of("server::PRIV", "device::", "lost::")));
        // A null list yields an empty map instead of failing.
        assertEquals(Map.of(), parse.invoke(null, (Object) null));
    }

    /** A fax received while HIPAA is on opens with the device's key, and without it fails with the missing-key message. */
    @Test public void hipaaFaxOpensOnlyWithTheDeviceKey() throws Exception {
        buy("receive_24h");
        enableHipaa();
        // Any readable byte string works because the test compares bytes and never renders them.
        byte[] pdf = "%PDF-1.4\n1 0 obj <</Type /Page>> endobj\n%%EOF\n".getBytes();
        String faxId = server.receiveFax(AppConfig.getFaxNumber(), "5550100", pdf);
        AtomicBoolean listed = new AtomicBoolean();
        // A full history load lists the fax before it is opened.
        FaxNetwork.fetchFaxHistory(true, r -> listed.set(r.success));
        TestUtil.waitUntil(listed::get);

        AtomicReference<FaxPdf> opened = new AtomicReference<>();
        FaxPdf.getPdf(faxId, opened::set);
        TestUtil.waitUntil(() -> opened.get() != null);
        assertEquals("", opened.get().message);
        assertArrayEquals(pdf, Files.readAllBytes(opened.get().file.toPath()));

        // The cached copy is deleted so the next open must decrypt again. Only the active key is
        // removed, leaving the other keys in place.
        FaxRepository.getCacheFile(faxId).delete();
        Map<String, String> keys = app().keyStore.copyMap();
        keys.remove(app().hipaaActiveKeyId.getValue());
        app().keyStore.setMap(keys);
        AtomicReference<FaxPdf> failed = new AtomicReference<>();
        FaxPdf.getPdf(faxId, failed::set);
        TestUtil.waitUntil(() -> failed.get() != null);
        assertEquals("You are missing your HIPAA encryption key and we cannot decode your fax.", failed.get().message);
    }
}
