/*
 * Drives the fax screens end to end as Robolectric activities against a local fax server. A
 * typical test buys a number, has the server receive a generated PDF for it, loads the history or
 * refreshes a screen, and then checks views, toasts, notifications, started intents and files. The
 * static helpers are shared with FaxRulesTest: freshApp prepares the server and settings, send and
 * its wrappers turn asynchronous network calls into a one-slot reply plus a wait, and pdf builds
 * documents with known content. Preview rendering goes through the registered ShadowPdfRenderer
 * shadows, and all app state is read through AppConfig.get().
 */
package com.alsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alsaro.billing.Purchase;
import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;
import com.alsaro.net.ResponseCallback;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.dialog.ShadowPdfRenderer;
import model.FaxEntry;
import stubserver.FaxServer;

/** The fax screens against the stand-in server, with faxes it is handed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class FaxScreensTest {
    // Unformatted sender digits. Screens and notifications show them grouped with parentheses and
    // a dash.
    static final String SENDER = "2125551234";
    private FaxServer server;

    @Before public void setUp() throws Exception {
        server = freshApp();
    }

    @After public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        server.stop();
    }

    //region helpers

    /** A fresh core on a new server, with its static data. */
    static FaxServer freshApp() throws Exception {
        // Each test gets its own server, stopped in tearDown after app work is stopped.
        FaxServer server = TestUtil.startServer();
        // Off here by default. Only the clear-old test turns it on, and that test expects clearing
        // to turn it off again.
        AppConfig.flags.suggestClearOld = false;
        AppConfig.loadSettings();
        // loadSettings starts fetching static data. The wait makes sure that fetch has finished
        // before any test step relies on it.
        TestUtil.waitUntil(() -> AppConfig.get().isStaticsFetched());
        return server;
    }

    /** A 24-hour order, sent to the server as the purchase screens send a store purchase; its fax number. */
    static String buyNumber() throws Exception {
        // A random token makes each purchase distinct, so two calls in one test give two orders,
        // as the active-screen test needs.
        String token = UUID.randomUUID().toString();
        // The token fills both token fields and the JSON body, and receive_24h is the single
        // product bought.
        Purchase purchase = new Purchase(Purchase.Type.INAPP, token, null, List.of("receive_24h"), 0, 0, null, token,
                "{\"purchaseToken\":\"" + token + "\"}", "");
        assertTrue(send(c -> FaxNetwork.sendPurchase(purchase, c)).success);
        // Read from the app after a successful purchase reply, which the assertion above
        // guarantees.
        return AppConfig.getFaxNumber();
    }

    /** Sends one request and waits for its reply. */
    static Response send(Consumer<ResponseCallback> request) throws Exception {
        // The one-element array lets the callback lambda store the reply for this method to
        // return.
        Response[] reply = {null};
        request.accept(r -> reply[0] = r);
        TestUtil.waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    // With full true, the local list is replaced by the server's. With false, faxes are only
    // added, as FaxRulesTest shows. The reply is returned so callers can read fields such as
    // fullhistory or faxhistory_faxids.
    static Response loadHistory(boolean full) throws Exception {
        return send(c -> FaxNetwork.fetchFaxHistory(full, c));
    }

    /** A PDF with the given number of letter pages, each filled red; uncompressed, as fax machines send. */
    static byte[] pdf(int pages) throws IOException {
        // The document and stream are closed by try-with-resources even if a page fails to build.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                // 612 by 792 points covers the whole letter page, so each page is solid red and
                // the preview's centre pixel reads as red.
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(0, 0, 612, 792);
                    content.fill();
                }
            }
            // These bytes are what tests compare against the cached, saved, shared and decrypted
            // copies, so they must match exactly.
            doc.save(out, CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    // Builds a local history entry without the server. ageMs is subtracted from now, so 0 means
    // just received. Pages default to 1 and the sender to SENDER.
    static FaxEntry entry(String id, String status, long ageMs) {
        FaxEntry fax = new FaxEntry();
        fax.id = id;
        fax.pages = 1;
        fax.date = new Date(System.currentTimeMillis() - ageMs);
        fax.sender = SENDER;
        fax.status = status;
        return fax;
    }

    static String text(View root, int id) {
        // Throws a ClassCastException if the view with that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int listId, int position) {
        // The screen activity itself serves as the list adapter. The row is built with no recycled
        // view and parented to the list with that id.
        return ((ListAdapter) screen).getView(position, null, (ViewGroup) screen.findViewById(listId));
    }

    static void clickMenu(Activity screen, String title) {
        // A fake menu is filled by the screen and the titled item clicked. A missing title fails
        // with a NullPointerException.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        menu.findMenuItem(title).click();
    }

    /** Taps the row of the latest dialog whose label is text. */
    static void clickDialog(String text) {
        // The assertion's message is the text, so a failure names the row that was not found.
        assertTrue(text, TestUtil.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Waits for a dialog row labelled text and taps it, answering the start's dialogs before it
     *  (terms, update notes, new messages), which the steps queued behind them wait for. */
    static void clickWhenShown(String text) throws InterruptedException {
        // Each poll does one of three things. With no dialog showing, it keeps waiting. If the
        // wanted row is there, it taps it and ends the wait. Otherwise it dismisses one start-up
        // dialog, trying Accept, then Later, then OK, so the next poll sees the dialog behind it.
        TestUtil.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return false;
            View view = dialog.getWindow().getDecorView();
            if (TestUtil.clickText(view, text)) return true;
            if (!TestUtil.clickText(view, "Accept") && !TestUtil.clickText(view, "Later")) TestUtil.clickText(view, "OK");
            return false;
        });
    }

    // Joins the text of every TextView below view, depth first, each followed by a bar. It is used
    // to make the preview failure message readable.
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static byte[] read(Uri uri) throws IOException {
        // Reading through the content resolver works for both the file URIs and the content URIs
        // these tests receive.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static ScreenPreviewPDF openPreview(String faxId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenPreviewPDF.class).putExtra("FAX_ID", faxId);
        ScreenPreviewPDF preview = Robolectric.buildActivity(ScreenPreviewPDF.class, intent).setup().get();
        // The wait ends when the preview is marked as viewed or the screen finishes early. If it
        // finished, the assertion shows the texts of the latest dialog to explain why.
        TestUtil.waitUntil(() -> AppConfig.get().hasViewedPreview.getValue() || preview.isFinishing());
        assertFalse(String.valueOf(ShadowDialog.getLatestDialog() == null ? null : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())), preview.isFinishing());
        return preview;
    }

    //endregion

    @Test public void activeScreenShowsTheOrdersFaxesStateAndCountdown() throws Exception {
        // The first order gets a fax from another sender, then a second order gets one from
        // SENDER. The active screen lists only the current order's fax, while history holds both.
        server.receiveFax(buyNumber(), "2125550000", pdf(1));
        String number = buyNumber();
        server.receiveFax(number, SENDER, pdf(2));

        ScreenFaxActive active = Robolectric.buildActivity(ScreenFaxActive.class).setup().get();
        clickMenu(active, "Refresh");
        TestUtil.waitUntil(() -> active.getCount() == 1);
        assertEquals(2, AppConfig.get().faxHistory.getFaxes().size());
        assertEquals("2 pages", text(row(active, R.id.option_list, 0), R.id.pages));
        // The screen shows the bought number in formatted form.
        assertEquals("(202) 555-0102", text(active.getWindow().getDecorView(), R.id.faxnumber));
        View screen = active.getWindow().getDecorView();
        // a day or less left: 1 day 00:00:00 at most
        assertTrue(text(screen, R.id.hours) + text(screen, R.id.minutes) + text(screen, R.id.seconds),
                screen.findViewById(R.id.dayssection).getVisibility() == View.VISIBLE
                        || !"000000".equals(text(screen, R.id.hours) + text(screen, R.id.minutes) + text(screen, R.id.seconds)));
        assertEquals(View.VISIBLE, active.findViewById(R.id.extendtimebutton).getVisibility());
        // A refresh ends with this toast, so waiting for it ensures the refresh completed before
        // the number is paused.
        TestUtil.waitUntil(() -> "List Refreshed".equals(ShadowToast.getTextOfLatestToast()));

        // Pausing on the server shows, after the next refresh, as a "(paused)" suffix on the
        // number and a visible disabled banner.
        server.setPaused(number, true);
        clickMenu(active, "Refresh");
        TestUtil.waitUntil(() -> text(active.getWindow().getDecorView(), R.id.faxnumber).equals("(202) 555-0102 (paused)"));
        assertEquals(View.VISIBLE, active.findViewById(R.id.faxdisabled).getVisibility());
    }

    @Test public void historyListsFaxesWithPagesAndOpensThePreview() throws Exception {
        String faxId = server.receiveFax(buyNumber(), SENDER, pdf(2));
        loadHistory(true);

        ScreenFaxHistory history = Robolectric.buildActivity(ScreenFaxHistory.class).setup().get();
        assertEquals(1, history.getCount());
        View row = row(history, R.id.history_list, 0);
        assertEquals("(212) 555-1234", text(row, R.id.from));
        assertEquals("2", text(row, R.id.pages));
        // With an order active, the history screen also shows the countdown section.
        assertEquals(View.VISIBLE, history.findViewById(R.id.faxtimecountdownsection).getVisibility());

        // Tapping the row starts the preview, which is read back from the next started intent
        // together with the fax id it carries.
        row.performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(ScreenPreviewPDF.class.getName(), next.getComponent().getClassName());
        assertEquals(faxId, next.getStringExtra("FAX_ID"));
    }

    @Test public void faxArrivingInTheBackgroundIsNotified() throws Exception {
        server.receiveFax(buyNumber(), SENDER, pdf(3));
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("com.alsaro.faxreceive", Process.myPid(), null);
        // The app's process is reported as cached, so the app sees itself in the background when
        // the fax arrives.
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(app));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The start's unread-message notification comes first; notifications closer than 10 s are dropped.
        TestUtil.waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Setting the last notification date to the epoch lets the next notification pass the gap
        // check.
        AppConfig.get().setDate("LAST_NOTIFICATION_DATE", new Date(0));
        // The partial load discovers the fax and raises its notification.
        loadHistory(false);

        List<String> texts = new ArrayList<>();
        // All notifications are collected because the start's unread-message notification is among
        // them.
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(texts.toString(), texts.contains("Received a 3 page fax from (212) 555-1234"));
    }

    // Native graphics make the pager really draw, so a pixel can be read back.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void previewFetchesDecryptsAndShowsThePages() throws Exception {
        byte[] pdf = pdf(2);
        String faxId = server.receiveFax(buyNumber(), SENDER, pdf);
        AppConfig.get().faxHistory.addFaxes(List.of(entry(faxId, "1", 0)));

        ScreenPreviewPDF preview = openPreview(faxId);
        // The cache holds the decrypted bytes, equal to what the server was given.
        assertArrayEquals(pdf, Files.readAllBytes(FaxRepository.getCacheFile(faxId).toPath()));
        assertEquals("(212) 555-1234", text(preview.getWindow().getDecorView(), R.id.from));
        assertFalse(preview.isFinishing());
        View pager = preview.findViewById(R.id.pagerview);
        // The bitmap matches the pager's size, and its centre falls inside the red-filled first
        // page.
        Bitmap shown = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888);
        pager.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(pager.getWidth() / 2, pager.getHeight() / 2));
    }

    @Test public void previewSavesPrintsSharesAndDeletes() throws Exception {
        byte[] pdf = pdf(2);
        String faxId = server.receiveFax(buyNumber(), SENDER, pdf);
        loadHistory(true);
        ScreenPreviewPDF preview = openPreview(faxId);

        // The save button asks for a new document named by getFaxFileName. Answering with a temp
        // file's URI makes the app write the PDF there and show the toast.
        preview.findViewById(R.id.savebutton).performClick();
        Intent save = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals(AppConfig.getFaxFileName(faxId), save.getStringExtra(Intent.EXTRA_TITLE));
        File saved = File.createTempFile("saved", ".pdf");
        shadowOf(preview).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        TestUtil.waitUntil(() -> "PDF saved".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));

        preview.findViewById(R.id.printbutton).performClick();
        TestUtil.waitUntil(() -> "printing...".equals(ShadowToast.getTextOfLatestToast()));

        // A PDF viewer is registered for ACTION_SEND of PDFs so the share has a target. The
        // chooser wraps the share intent, which must grant read access and stream the exact PDF.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdfviewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(preview.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), viewer);
        preview.findViewById(R.id.sharebutton).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(pdf, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        // A file is created in the share folder under the fax's file name, so the delete step can
        // be shown to remove it.
        File shareFile = new File(preview.getExternalFilesDir("share"), AppConfig.getFaxFileName(faxId));
        assertTrue(shareFile.createNewFile());

        // Confirming the delete removes the history entry, the cached file and the shared copy,
        // and the server's full history then lists no ids.
        preview.findViewById(R.id.deletebutton).performClick();
        clickDialog("Delete fax");
        TestUtil.waitUntil(preview::isFinishing);
        assertNull(AppConfig.get().faxHistory.getFax(faxId));
        assertFalse(FaxRepository.getCacheFile(faxId).exists());
        assertFalse(shareFile.exists());
        assertEquals("", loadHistory(true).get("faxhistory_faxids"));
    }

    @Test public void sharePickerReturnsTheFaxAsContentUri() throws Exception {
        byte[] pdf = pdf(1);
        server.receiveFax(buyNumber(), SENDER, pdf);
        loadHistory(true);

        ScreenFaxHistoryShare picker = Robolectric.buildActivity(ScreenFaxHistoryShare.class).setup().get();
        // Tapping a row finishes the picker with a content URI that grants read access and yields
        // the original PDF.
        row(picker, R.id.history_list, 0).performClick();
        TestUtil.waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("content", result.getData().getScheme());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(pdf, read(result.getData()));
    }

    @Test public void clearOldFaxesRemovesThemAndRefreshes() throws Exception {
        String number = buyNumber();
        // The old fax is dated 40 days back, past the 30-day line. The second fax is new.
        String oldId = server.receiveFax(number, SENDER, pdf(1), System.currentTimeMillis() - 40L * 86400000);
        String faxId = server.receiveFax(number, SENDER, pdf(1));
        loadHistory(true);
        assertNotNull(AppConfig.get().faxHistory.getFax(oldId));
        // The suggestion is switched on only after the load, so the menu built next offers Clear
        // Old Faxes.
        AppConfig.flags.suggestClearOld = true;

        ScreenFaxActive active = Robolectric.buildActivity(ScreenFaxActive.class).setup().get();
        clickMenu(active, "Clear Old Faxes");
        clickDialog("Delete Old Faxes");
        // Only the old fax is removed locally. The full load after that confirms the server
        // dropped it too while the new fax stays.
        TestUtil.waitUntil(() -> AppConfig.get().faxHistory.getFax(oldId) == null);
        loadHistory(true); // the server holds it no more
        assertNull(AppConfig.get().faxHistory.getFax(oldId));
        assertNotNull(AppConfig.get().faxHistory.getFax(faxId));
        // Clearing turns the suggestion flag off.
        assertFalse(AppConfig.flags.suggestClearOld);
    }

    @Test public void missingHipaaKeyPromptDisablesHipaa() throws Exception {
        assertTrue(send(FaxNetwork::enableHipaa).success);
        // Emptying the key store while HIPAA is on creates the missing-key state the active screen
        // checks for.
        AppConfig.get().keyStore.setMap(Map.of());
        AppConfig.get().setGoogleSignInAsked(true); // else the sign-in screen opens before the check

        ScreenFaxActive active = Robolectric.buildActivity(ScreenFaxActive.class).setup().get();
        // Start-up dialogs are dismissed until the missing-key prompt shows and its Disable HIPAA
        // row can be tapped.
        clickWhenShown("Disable HIPAA");
        TestUtil.waitUntil(() -> !AppConfig.get().lastKnownHipaaMode.getValue());
        Intent next;
        // Skips other started screens until ScreenHipaa. next is null if that screen was never
        // started.
        do next = shadowOf(active).getNextStartedActivity(); while (next != null && !next.getComponent().getClassName().equals(ScreenHipaa.class.getName()));
        assertNotNull(next);
    }
}
