/*
 * Robolectric tests for the app's network jobs against a local FaxServer: static data fetched
 * after a failed first try, terms shown and saved, server messages fetched and announced, update
 * notes, push acknowledgement and token upload, and the settings sync with log upload. setUp
 * resets the app but starts no server, so each test chooses how one comes up. TestUtil.startServer
 * gives a fresh core; serverUp attaches a server to the core already running after a connection
 * failure. Tests read what the server received through TestUtil.sent, keyed by request name, and
 * use a count taken before an action to find the request that action caused.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alsaro.data.MessageStore;
import com.alsaro.data.UpdateMessageList;
import com.alsaro.net.BaseNetwork;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubserver.FaxServer;

/** Static data, terms, messages, update notes, push, settings sync against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Stays null in tests that start no server; tearDown stops it only when set.
     */
    private FaxServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        if (server != null) server.stop();
    }

    /** The server comes up for the core already running (TestUtil.startServer starts a new core). */
    private static FaxServer serverUp() throws Exception {
        // Port 0 lets the system choose a free port; setServers points the running core at it,
        // keeping that core's state, unlike TestUtil.startServer.
        FaxServer server = FaxServer.start(0);
        BaseNetwork.setServers(false, new String[]{"localhost:" + server.getPort()}, "/api");
        return server;
    }

    @Test
    public void staticDataIsFetchedAfterTryAgain() throws Exception {
        // Nothing answers on localhost:1, so the intro screen shows its connection error; the
        // server starts only after that, and Try Again must fetch from it.
        BaseNetwork.setServers(false, new String[]{"localhost:1"}, "/api");
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Unable to connect"));
        server = serverUp();
        TestUtil.clickDialogText("Try Again");
        TestUtil.waitUntil(() -> AppConfig.get().isStaticsFetched());
        assertTrue(AppConfig.getIntroText().startsWith("Receive faxes"));
        assertTrue(AppConfig.getPermanentSkus().contains("receive_24h"));
        assertTrue(AppConfig.getExtendSkus().contains("extend_7d"));
        // 7L * 24 * 3600 is 604800, seven days in seconds for receive_7d.
        assertEquals(7L * 24 * 3600, AppConfig.getSkuSeconds("receive_7d"));
        assertEquals("How do I get a fax number?", AppConfig.getFaqs().keySet().iterator().next());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void termsAreShownAcceptedAndSaved() throws Exception {
        server = TestUtil.startServer();
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        // startupTasks is called directly to run the terms check, which shows the Welcome dialog
        // with a View EULA entry.
        screen.startupTasks();
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Welcome"));
        assertTrue(TestUtil.dialogText().contains("View EULA"));
        // Counts updateSettings requests before Accept; the request at that index is the save, and
        // its clientData JSON must carry the accepted terms version.
        int saves = TestUtil.sent(server, "updateSettings").size();
        TestUtil.clickDialogText("Accept");
        TestUtil.waitUntil(() -> TestUtil.sent(server, "updateSettings").size() > saves);
        String clientData = TestUtil.sent(server, "updateSettings").get(saves).get("clientData").get(0);
        assertTrue(clientData, clientData.contains("\"termsAcceptedVersion\":\"2024-06-01 00:00:00"));
        assertFalse(AppCore.getInstance().needsTermsAcceptance()); // accepted for this version
    }

    @Test
    public void termsWithoutTheServerOfferTryAgain() throws Exception {
        // With no server reachable the terms step lacks its policy data and offers Try Again; once
        // serverUp is running, the retry must reach the Welcome dialog.
        BaseNetwork.setServers(false, new String[]{"localhost:1"}, "/api");
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        screen.startupTasks();
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Missing policy information"));
        server = serverUp();
        TestUtil.clickDialogText("Try Again");
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Welcome"));
    }

    @Test
    public void serverMessagesAreFetchedAndAnnounced() throws Exception {
        server = TestUtil.startServer(); // its first sync's action list asks for the messages
        TestUtil.waitUntil(() -> !MessageStore.getMessages().isEmpty());
        assertEquals("Welcome", MessageStore.getMessages().get(0).title);
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        // The callback is left empty; only the New Message dialog and the ScreenMessages intent
        // from View Message are checked.
        screen.showMessages(ok -> { });
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("New Message"));
        TestUtil.clickDialogText("View Message");
        assertEquals(ScreenMessages.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateNotesShowAndARequiredOneGoesToTheStore() throws Exception {
        server = TestUtil.startServer();
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        boolean[] done = {false};
        // The one-element array lets the lambda report out; done[0] turns true once OK closes
        // What's New, and that note's id is then listed as viewed.
        screen.showUpdateChanges(ok -> done[0] = ok);
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("What's New"));
        TestUtil.clickDialogText("OK");
        TestUtil.waitUntil(() -> done[0]);
        assertEquals(List.of("note-2024-06"), UpdateMessageList.getViewedIds());

        // Loads a single update titled Update Required straight into the list, so the next
        // showUpdateAlerts shows it without asking the server.
        UpdateMessageList.updateFromJson("{\"messages\":[{\"updateId\":\"u2\",\"redirect\":\"2\",\"keepInList\":\"false\",\"title\":\"Update Required\",\"body\":\"Please update.\"}]}");
        screen.showUpdateAlerts(ok -> done[0] = ok);
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Update Required"));
        TestUtil.clickDialogText("Update Now");
        assertFalse(done[0]); // the store opened, so the steps behind it stop
        assertEquals(AppCore.getInstance().getMarketUrl(), shadowOf(screen).getNextStartedActivity().getDataString());

        // an empty list from the server leaves no note to show
        UpdateMessageList.updateFromJson("");
        // done[0] is false after the store step, so the wait passes only if an empty list leads
        // showUpdateAlerts to call back with true.
        screen.showUpdateAlerts(ok -> done[0] = ok);
        TestUtil.waitUntil(() -> done[0]);
    }

    @Test
    public void pushIsAcknowledgedAndANewTokenIsSent() throws Exception {
        server = TestUtil.startServer();
        BaseNotify service = Robolectric.setupService(BaseNotify.class);
        int syncs = TestUtil.sent(server, "updateSettings").size();
        // setupService creates BaseNotify; onMessageReceived is called directly with a message
        // whose msgid is 42.
        service.onMessageReceived(new RemoteMessage("notify", "m1", "fcm", Map.of("msgid", "42", "type", "notify"), null));
        // Both requests must arrive: a setMessage acknowledging msgid 42 as received, and an
        // updateSettings beyond the count taken before.
        TestUtil.waitUntil(() -> !TestUtil.sent(server, "setMessage").isEmpty() && TestUtil.sent(server, "updateSettings").size() > syncs);
        Map<String, List<String>> ack = TestUtil.sent(server, "setMessage").get(0);
        assertEquals(List.of("42"), ack.get("msgid"));
        assertEquals(List.of("true"), ack.get("received"));

        service.onNewToken("token-2");
        // anyMatch scans every updateSettings, since other syncs can be sent in between; one must
        // carry token-2 in its clientData.
        TestUtil.waitUntil(() -> TestUtil.sent(server, "updateSettings").stream()
                .anyMatch(r -> r.get("clientData").get(0).contains("\"deviceToken\":\"token-2\"")));
    }

    @Test
    public void settingsSyncAppliesTheServersCopyAndUploadsLogs() throws Exception {
        server = TestUtil.startServer();
        AppCore core = AppCore.getInstance();
        int before = TestUtil.sent(server, "updateSettings").size();
        // Set before the sync so the updateSettings at index before must carry it in clientData.
        core.usernamePref.setValue("Ann");
        boolean[] synced = {false};
        BaseNetwork.updateSettings(r -> synced[0] = r.success);
        TestUtil.waitUntil(() -> synced[0]);
        String sent = TestUtil.sent(server, "updateSettings").get(before).get("clientData").get(0);
        assertTrue(sent, sent.contains("\"userName\":\"Ann\""));
        // After the sync the local values hold the server's reply: the user name stays Ann, and
        // the rate user id, the skipnetworktest option, the EULA URL and a session id are filled.
        assertEquals("Ann", core.usernamePref.getValue());
        assertEquals("1", core.getRateUserId());
        assertEquals("false", core.serverOptionsPref.getValue("skipnetworktest"));
        assertNotNull(core.termsEulaUrlPref.getValue());
        assertFalse(core.getSessionId().isEmpty());

        // The wait is the only check here: some ack request's logs parameter must contain the
        // logged error text.
        AppLog.errorFor(this, "a logged error");
        TestUtil.waitUntil(() -> TestUtil.sent(server, "ack").stream().anyMatch(r -> String.valueOf(r.get("logs")).contains("a logged error")));
    }
}
