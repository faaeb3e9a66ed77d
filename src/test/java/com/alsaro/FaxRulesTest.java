/*
 * Checks rules that sit under the fax screens. Each test starts from FaxScreensTest.freshApp and
 * ends by stopping app work and then the server. Faxes come in one of two ways: the server
 * receives them and a history load pulls them in, or they are written straight into the history
 * repository as entries whose age is given in milliseconds, so list caps and age cutoffs can be
 * checked without the network. Asynchronous results, whether a PDF open or a request reply, are
 * caught in a one-slot holder and waited for before asserting.
 */
package com.alsaro;

import static com.alsaro.FaxScreensTest.SENDER;
import static com.alsaro.FaxScreensTest.buyNumber;
import static com.alsaro.FaxScreensTest.entry;
import static com.alsaro.FaxScreensTest.loadHistory;
import static com.alsaro.FaxScreensTest.pdf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alsaro.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import model.FaxEntry;
import stubserver.FaxServer;

/** The rules under the fax screens: history replies, the list cap, decryption, names, the clear-old suggestion. */
@RunWith(RobolectricTestRunner.class)
public class FaxRulesTest {
    /**
     * One day in milliseconds, for the age argument of entry, which subtracts it from the current
     * time.
     */
    private static final long DAY = 86400000L;
    private FaxServer server;

    @Before public void setUp() throws Exception {
        // Reuses FaxScreensTest's setup, so the clear-old suggestion flag starts off and static
        // data has been fetched before any test step.
        server = FaxScreensTest.freshApp();
    }

    @After public void tearDown() throws Exception {
        // App work is stopped first, then the server.
        TestUtil.stopAppWork();
        server.stop();
    }

    /**
     * Starts the asynchronous PDF load and waits until its callback fills the one-element array,
     * which lets the lambda hand back a value. A failed open also delivers a result, carrying a
     * message instead of usable content, as the missing-key checks show.
     */
    private static FaxPdf open(String faxId) throws Exception {
        FaxPdf[] pdf = {null};
        FaxPdf.getPdf(faxId, p -> pdf[0] = p);
        TestUtil.waitUntil(() -> pdf[0] != null);
        return pdf[0];
    }

    @Test public void fullHistoryReplacesAndPartialAdds() throws Exception {
        String number = buyNumber();
        String first = server.receiveFax(number, SENDER, pdf(2));
        FaxRepository history = AppConfig.get().faxHistory;
        // GONE exists only locally, so a full history load is expected to drop it.
        history.addFaxes(List.of(entry("GONE", "1", DAY)));

        // A full load replaces the local list with the server's: GONE disappears and the received
        // fax appears with its page count, sender, recipient and status.
        loadHistory(true);
        assertNull(history.getFax("GONE"));
        FaxEntry fax = history.getFax(first);
        assertEquals(2, fax.pages);
        assertEquals(SENDER, fax.sender);
        assertEquals(number, fax.recipient);
        assertEquals("1", fax.status);
        // The date comes from the server's receive time, so it must lie within a minute of now.
        assertTrue(Math.abs(fax.date.getTime() - System.currentTimeMillis()) < 60000);

        // KEPT again exists only locally, and the second fax reaches the server after the last
        // load.
        history.addFaxes(List.of(entry("KEPT", "1", DAY)));
        String second = server.receiveFax(number, SENDER, pdf(1));
        // Checked before the partial load, while only the server knows the second fax.
        assertEquals(first, history.getNewestFaxId());
        // A partial load reports fullhistory as false, keeps the local-only KEPT entry and adds
        // the second fax with its single page.
        assertEquals("false", loadHistory(false).get("fullhistory"));
        assertNotNull(history.getFax("KEPT"));
        assertEquals(1, history.getFax(second).pages);
    }

    @Test public void listsKeepTheFourNewestFaxesOfStatusZero() throws Exception {
        List<FaxEntry> faxes = new ArrayList<>();
        // Six status-0 entries aged 0 to 5 days and one status-1 entry aged 9 days give five rows:
        // the four newest status-0 faxes, F0 to F3, then S. F4 and F5 are cut.
        for (int i = 0; i < 6; i++) faxes.add(entry("F" + i, "0", i * DAY));
        faxes.add(entry("S", "1", 9 * DAY));
        AppConfig.get().faxHistory.setFaxes(faxes);

        ScreenFaxHistory screen = Robolectric.buildActivity(ScreenFaxHistory.class).setup().get();
        assertEquals(5, screen.getCount());
        assertEquals("F0", screen.getFax(0).id);
        assertEquals("F3", screen.getFax(3).id);
        assertEquals("S", screen.getFax(4).id);
    }

    @Test public void faxPdfDecryptsWithTheServersKeyAndWithAHipaaKey() throws Exception {
        String number = buyNumber();
        byte[] plain = pdf(1);
        String faxId = server.receiveFax(number, SENDER, plain);
        AppConfig.get().faxHistory.addFaxes(List.of(entry(faxId, "1", 0)));
        FaxPdf pdf = open(faxId);
        // An empty message means success. The cached file holds exactly the plain PDF, and before
        // HIPAA only one key is stored.
        assertEquals("", pdf.message);
        assertArrayEquals(plain, Files.readAllBytes(pdf.file.toPath()));
        assertEquals(1, AppConfig.get().keyStore.getUnmodifiableMap().size());

        // Enabling HIPAA adds a second key. The map is copied now because it is emptied further
        // down, and the count is checked at the end.
        assertTrue(FaxScreensTest.send(FaxNetwork::enableHipaa).success);
        Map<String, String> keys = AppConfig.get().keyStore.copyMap();
        String hipaaFax = server.receiveFax(number, SENDER, plain);
        AppConfig.get().faxHistory.addFaxes(List.of(entry(hipaaFax, "1", 0)));
        assertArrayEquals(plain, Files.readAllBytes(open(hipaaFax).file.toPath()));

        // With every key removed and the cached plain copy deleted, the open cannot reuse the
        // cache and must fail with the missing-key message.
        AppConfig.get().keyStore.setMap(Map.of());
        FaxRepository.getCacheFile(hipaaFax).delete();
        assertEquals("You are missing your HIPAA encryption key and we cannot decode your fax.", open(hipaaFax).message);
        assertEquals(2, keys.size());
    }

    @Test public void faxFileNameAndNotificationTitle() throws Exception {
        FaxEntry fax = entry("F1", "1", 0);
        fax.pages = 2;
        AppConfig.get().faxHistory.addFaxes(List.of(fax));
        // For a known fax the name joins the formatted sender, the zoned date and the page count.
        // An unknown id falls back to the id alone.
        assertEquals("Fax (212) 555-1234 " + AppUtils.formatDateTimeZone(fax.date) + " 2pg.pdf", AppConfig.getFaxFileName("F1"));
        assertEquals("Fax F2.pdf", AppConfig.getFaxFileName("F2"));

        // With an empty sender the notification text drops the "from" part and keeps only the page
        // count.
        fax.sender = "";
        AppConfig.get().setDate("LAST_NOTIFICATION_DATE", new Date(0)); // notifications closer than 10 s are dropped
        FaxAlertNotifier.notifyNewFax(fax);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Received a 2 page fax.", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void clearOldIsSuggestedForTwentyFaxesWithTenOlderThanThirtyDays() throws Exception {
        List<FaxEntry> faxes = new ArrayList<>();
        // Twenty faxes, of which indices 0 to 8 are 31 days old: nine old faxes are not enough for
        // the menu item. Adding a 40-day-old fax makes ten old among twenty-one, and the item
        // appears.
        for (int i = 0; i < 20; i++) faxes.add(entry("F" + i, "1", (i < 9 ? 31 : 1) * DAY));
        AppConfig.get().faxHistory.setFaxes(faxes);
        assertNull(clearOldItem());

        faxes.add(entry("OLD", "1", 40 * DAY));
        AppConfig.get().faxHistory.setFaxes(faxes);
        assertNotNull(clearOldItem());
    }

    /**
     * Builds a fresh history screen, lets it fill a fake menu, and returns the clear-old item, or
     * null when the screen did not add it.
     */
    private static Object clearOldItem() {
        ScreenFaxHistory screen = Robolectric.buildActivity(ScreenFaxHistory.class).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu.findMenuItem("Clear Old Faxes");
    }
}
