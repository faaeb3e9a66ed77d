/*
 * Robolectric tests that buy fax time through the purchase, confirm, setup and extend screens,
 * with the Google and Amazon billing libraries' StandIn state reset in setUp and a FaxServer
 * started only by tests that need one. startServerWithStatics starts the server, loads settings
 * and waits for the extend SKU list to arrive. rows builds a screen's option_list rows by calling
 * the screen's own adapter, and texts gathers their labels depth-first. idle advances the main
 * looper's clock, which is how the tests reach the screens' scheduled retries and countdown ticks.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alsaro.billing.AmazonBillingService;
import com.alsaro.billing.BillingService;
import com.alsaro.billing.Purchase;
import com.alsaro.billing.PurchaseResult;
import com.alsaro.faxreceive.R;
import com.alsaro.util.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.FaxServer;

/** Buying fax time through the screens, the store stand-ins and the fax service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Stays null in tests that start no server; tearDown stops it only when set.
     */
    private FaxServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        // Both libraries' StandIn classes are reset and billing is set up again, so no purchase or
        // pending result carries over between tests.
        com.android.billingclient.api.StandIn.reset();
        com.amazon.device.iap.StandIn.reset();
        AppConfig.get().initBilling(null);
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        if (server != null) server.stop();
    }

    private void startServerWithStatics() throws Exception {
        server = TestUtil.startServer();
        AppConfig.loadSettings();
        // Waits for the extend SKU list, a sign that the static data is in.
        TestUtil.waitUntil(() -> !AppConfig.getExtendSkus().isEmpty());
    }

    private static void idle(long ms) {
        // idleFor runs the main looper's tasks due within ms of simulated time; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Depth-first in child order; Button extends TextView, so a row's Buy label is collected
        // too.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static void click(Dialog d, String label) {
        // Clicks the view labelled label in the dialog's window, then runs due main-looper tasks
        // so the click's posted work has happened.
        TestUtil.clickText(d.getWindow().getDecorView(), label);
        idle(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows of a screen's option_list, made by the screen as its list adapter. */
    private static List<View> rows(Activity a) {
        ListView list = a.findViewById(R.id.option_list);
        // The screen itself must be the list's adapter; each row comes from getView with no
        // recycled view.
        assertTrue(list.getAdapter() == a);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    @Test
    public void purchaseScreenListsTheStoreProductsAndAPurchaseEndsUnpaid() throws Exception {
        startServerWithStatics();
        ActivityController<ScreenPurchaseTime> screen = Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        idle(1500); // the first try asks the store for the details, the retry a second later lists them
        List<View> rows = rows(screen.get());
        // Four products, with 24 hours first and 1 year last.
        assertEquals(4, rows.size());
        assertEquals(List.of("24 Hours of Fax Time", "$1.99", "Buy"), texts(rows.get(0)));
        assertEquals(List.of("1 Year of Fax Time", "$59.99", "Buy"), texts(rows.get(3)));

        // The second row's Buy starts the confirm screen for result with sku receive_7d.
        rows.get(1).findViewById(R.id.buybutton).performClick();
        Intent toConfirm = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals("receive_7d", toConfirm.getStringExtra("sku"));
        // The purchase screen is paused while confirm runs, and the confirm result is delivered to
        // it before resume.
        screen.pause();
        ScreenPurchaseConfirm confirm = Robolectric.buildActivity(ScreenPurchaseConfirm.class, toConfirm).setup().get();
        confirm.findViewById(R.id.confirmbutton).performClick();
        shadowOf(screen.get()).receiveResult(toConfirm, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        screen.resume();
        idle(500);
        // The store answers the purchase as canceled: a toast, no waiting-for-approval dialog, no
        // purchase and no fax number.
        assertEquals("purchase canceled", ShadowToast.getTextOfLatestToast());
        assertNull(TestUtil.dialogWith("waiting for approval"));
        assertTrue(AppCore.getBillingOrDefault().getPurchases().isEmpty());
        assertTrue(AppUtils.isEmpty(AppConfig.getFaxNumber()));
    }

    @Test
    public void amazonInstallListsTheStoreProductsOnceTheStaticDataAreIn() throws Exception {
        // The Amazon app store as installer makes the new core choose AmazonBillingService, as
        // asserted below.
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        startServerWithStatics(); // a new core: billing starts before any SKU list is known
        assertTrue(AppCore.getBillingOrDefault() instanceof AmazonBillingService);
        ActivityController<ScreenPurchaseTime> screen = Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        idle(1500);
        List<View> rows = rows(screen.get());
        assertEquals(4, rows.size());
        assertEquals(List.of("24 Hours of Fax Time", "$1.99", "Buy"), texts(rows.get(0)));
    }

    @Test
    public void confirmScreensShowTheProductAndStartTheStorePurchase() throws Exception {
        startServerWithStatics();
        Date end = new Date(System.currentTimeMillis() + 2 * 3600_000L);
        // Two hours left, so the extend confirm screen has a future end time to add seven days to.
        AppConfig.setActiveFaxNumber("2025550101", end);
        TestUtil.waitUntil(() -> AppConfig.getSkuDetails("receive_30d") != null && AppConfig.getSkuDetails("extend_7d") != null);

        ScreenPurchaseConfirm confirm = Robolectric.buildActivity(ScreenPurchaseConfirm.class,
                new Intent().putExtra("sku", "receive_30d")).setup().get();
        assertEquals("30 Days of Fax Time", text(confirm, R.id.time));
        assertEquals("$9.99", text(confirm, R.id.price));
        assertEquals("A fax number that receives faxes for 30 days, with fax forwarding.", text(confirm, R.id.description));

        ScreenExtendTimeConfirm extend = Robolectric.buildActivity(ScreenExtendTimeConfirm.class,
                new Intent().putExtra("sku", "extend_7d")).setup().get();
        assertEquals(List.of("Extend 7 Days", "$3.99", "Keeps your fax number for 7 more days."),
                List.of(text(extend, R.id.time), text(extend, R.id.price), text(extend, R.id.description)));
        // 604800_000 ms is seven days; the shown end is the current end plus that, formatted in
        // the local time zone.
        assertEquals(AppUtils.formatDateLocal(new Date(end.getTime() + 604800_000L), "MMMM d, yyyy h:mm a zzzz"),
                text(extend, R.id.timeendsat));

        for (Activity screen : new Activity[]{confirm, extend}) {
            // A success is queued before the click, yet USER_CANCELED is read back after it, so
            // the purchase flow the click launched replaced it; the screen still finishes with
            // RESULT_OK.
            AppCore.getBillingOrDefault().pendingResults.postSuccess();
            screen.findViewById(R.id.confirmbutton).performClick();
            idle(0);
            // the store stand-in's answer to a launched purchase flow: nobody paid
            assertEquals(PurchaseResult.ResultCode.USER_CANCELED, AppCore.getBillingOrDefault().pendingResults.get().getResultCode());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
    }

    /** An Amazon store that holds a test's own purchase of receive_24h, which the server doesn't know yet. */
    private Purchase storedPurchase() throws Exception {
        startServerWithStatics();
        // Grants receive_24h in the Amazon StandIn, makes a new AmazonBillingService the core's
        // billing and queries purchase updates; it returns once both the purchase and its product
        // are known.
        com.amazon.device.iap.StandIn.grantPurchase("receive_24h");
        BillingService store = new AmazonBillingService(RuntimeEnvironment.getApplication());
        AppCore.setBilling(store);
        store.queryPurchaseUpdates(() -> {});
        TestUtil.waitUntil(() -> store.getPurchase("receive_24h") != null && store.getProduct("receive_24h") != null);
        return store.getPurchase("receive_24h");
    }

    private Dialog activationPrompt() throws Exception {
        // Polls until the Activate Purchase dialog exists, then checks that it offers all three
        // choices.
        TestUtil.waitUntil(() -> TestUtil.dialogWith("Activate Purchase") != null);
        Dialog d = TestUtil.dialogWith("Activate Purchase");
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(List.of("Activate Now", "Later", "Never")));
        return d;
    }

    @Test
    public void storedPurchaseLaterKeepsItAndNeverDiscardsItAfterConfirming() throws Exception {
        Purchase purchase = storedPurchase();
        Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        // Later closes the prompt and leaves the purchase inactive; below, Never asks for a
        // discard confirmation, and Keep Purchase also leaves it inactive.
        click(activationPrompt(), "Later");
        assertNull(TestUtil.dialogWith("Activate Purchase"));
        assertFalse(AppConfig.isPurchaseActive(purchase));

        Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        click(activationPrompt(), "Never");
        Dialog discard = TestUtil.dialogWith("Discard Purchase");
        assertNotNull(discard);
        click(discard, "Keep Purchase");
        assertFalse(AppConfig.isPurchaseActive(purchase));

        Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        click(activationPrompt(), "Never");
        click(TestUtil.dialogWith("Discard Purchase"), "Discard Purchase");
        // After the discard is confirmed, isPurchaseActive turns true while no fax number is set,
        // and a new purchase screen shows no prompt.
        assertTrue(AppConfig.isPurchaseActive(purchase));
        Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        idle(500);
        assertNull(TestUtil.dialogWith("Activate Purchase"));
        assertTrue(AppUtils.isEmpty(AppConfig.getFaxNumber()));
    }

    @Test
    public void activatedPurchaseBecomesAFaxNumberThatSetupShowsAndCopies() throws Exception {
        Purchase purchase = storedPurchase();
        ActivityController<ScreenPurchaseTime> screen = Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        click(activationPrompt(), "Activate Now");
        // The setup screen is started for result once activation finishes, so the test polls for
        // it.
        TestUtil.waitUntil(() -> shadowOf(screen.get()).peekNextStartedActivityForResult() != null);
        Intent toSetup = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScreenPurchaseSetup.class.getName(), toSetup.getComponent().getClassName());
        assertTrue(AppConfig.isPurchaseActive(purchase));
        long hoursLeft = (AppConfig.getActiveEndTime().getTime() - System.currentTimeMillis()) / 3600_000L;
        // A 24-hour purchase just activated has slightly under 24 hours left, so integer division
        // gives 23.
        assertEquals(23, hoursLeft);

        ActivityController<ScreenPurchaseSetup> setup = Robolectric.buildActivity(ScreenPurchaseSetup.class, toSetup).setup();
        String number = AppConfig.getFaxNumber();
        // The number is ten digits; the screen shows it formatted, while the clipboard gets it
        // unformatted.
        assertTrue(number.matches("\\d{10}"));
        assertEquals(AppConfig.formatPhoneNumber(number), text(setup.get(), R.id.faxnumber));
        assertEquals(AppUtils.formatDate(AppConfig.getActiveEndTime(), "MMMM d, yyyy h:mm a zzzz", TimeZone.getDefault()),
                text(setup.get(), R.id.timeexpires));
        setup.get().findViewById(R.id.copyButton).performClick();
        idle(0);
        ClipboardManager clipboard = (ClipboardManager) setup.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(number, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("fax number copied to clipboard", ShadowToast.getTextOfLatestToast());
        setup.get().findViewById(R.id.confirmbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
    }

    @Test
    public void extendScreenCountsDownShowsEachNewEndAndLeavesForPurchaseOnceExpired() throws Exception {
        startServerWithStatics();
        Date end = new Date(System.currentTimeMillis() + 2 * 3600_000L);
        // Two hours left, so the screen counts down to a future end.
        AppConfig.setActiveFaxNumber("2025550101", end);
        ActivityController<ScreenExtendTime> screen = Robolectric.buildActivity(ScreenExtendTime.class).setup();
        assertTrue(text(screen.get(), R.id.timeexpires).startsWith("Fax Time Expires in "));
        idle(1500);
        List<View> rows = rows(screen.get());
        assertEquals(3, rows.size());
        // Row end times are the current end plus each extension: one day (86400_000 ms) shown as
        // weekday and hour, seven days (604800_000 ms) shown as a date.
        assertEquals(List.of("Extend 24 Hours", "$1.49", AppUtils.formatDate(new Date(end.getTime() + 86400_000L), "EEE @ h a", TimeZone.getDefault()), "Buy"),
                texts(rows.get(0)));
        assertEquals(List.of("Extend 7 Days", "$3.99", AppUtils.formatDate(new Date(end.getTime() + 604800_000L), "MMM d, yyyy", TimeZone.getDefault()), "Buy"),
                texts(rows.get(1)));
        // The third row is extend_30d, which goes to the extend confirm screen.
        rows.get(2).findViewById(R.id.buybutton).performClick();
        Intent toConfirm = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScreenExtendTimeConfirm.class.getName(), toConfirm.getComponent().getClassName());
        assertEquals("extend_30d", toConfirm.getStringExtra("sku"));

        // Ten seconds past the end the next tick shows the expiring-now text; six minutes past,
        // the screen starts ScreenPurchaseTime and finishes.
        AppConfig.setActiveFaxNumber("2025550101", new Date(System.currentTimeMillis() - 10_000L));
        idle(1000);
        assertEquals("Fax Time Expiring NOW!", text(screen.get(), R.id.timeexpires));
        AppConfig.setActiveFaxNumber("2025550101", new Date(System.currentTimeMillis() - 6 * 60_000L));
        idle(1000);
        assertEquals(ScreenPurchaseTime.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void skuListRetriesThenSaysThePlayStoreIsUnavailableAndCloses() {
        // no server: no SKU list, so no product details
        ActivityController<ScreenPurchaseTime> screen = Robolectric.buildActivity(ScreenPurchaseTime.class).setup();
        idle(5500); // tries at 0, 1, 3 s
        assertNull(TestUtil.dialogWith("Play Store Unavailable"));
        idle(1000); // last try at 6 s
        // The dialog appears only after the last failed try, and its OK finishes the screen.
        Dialog d = TestUtil.dialogWith("Play Store Unavailable");
        assertNotNull(d);
        click(d, "OK");
        assertTrue(screen.get().isFinishing());
    }
}
