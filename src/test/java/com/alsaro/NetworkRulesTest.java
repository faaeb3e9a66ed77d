/*
 * Robolectric tests for the rules under BaseNetwork requests. A host that answers is moved ahead
 * of one that fails, and reply lines are split into keys, values and lists. A callback hears
 * begin, result and end with end last, messages are kept when the server reports a hash match, and
 * a failed terms save offers Try Again until it succeeds. Each test has a FaxServer from
 * TestUtil.startServer, and send turns a callback request into a blocking call by polling for the
 * reply.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsaro.data.MessageStore;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.NetworkCallback;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubserver.FaxServer;

/** The rules under the requests (server order, reply parsing, message hash, terms retry). */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private FaxServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        server.stop();
    }

    private static Response send(BaseNetwork request) throws InterruptedException {
        // The one-element array carries the reply out of the lambda; waitUntil blocks the test
        // thread until it is set.
        Response[] reply = {null};
        request.sendWithCallback(r -> reply[0] = r);
        TestUtil.waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void aWorkingHostMovesFirstAndReplyLinesAreDecoded() throws Exception {
        // A plain HttpServer on loopback with a free port serves a fixed body, so parsing is
        // checked apart from FaxServer.
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/api", ex -> {
            // Per the asserts, each line splits at its first colon, the key is URL-decoded (a%3Ab
            // becomes a:b) and the rest, c:d, stays the value; repeated keys form a list.
            byte[] body = "result:success\na%3Ab:c:d\nlist:1\nlist:2\nbare\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        own.start();
        try {
            String live = "localhost:" + own.getAddress().getPort();
            // The first host, localhost:1, fails; after the request succeeds on the live host, the
            // servers list must put the live host first.
            BaseNetwork.setServers(false, new String[]{"localhost:1", live}, "/api");
            Response r = send(AppCore.getInstance().newNetwork("ack"));
            assertTrue(r.success);
            assertEquals("c:d", r.get("a:b"));
            assertEquals(List.of("1", "2"), r.getList("list"));
            // serverConfig is a private static field, so it is read by reflection.
            Object config = ReflectionHelpers.getStaticField(BaseNetwork.class, "serverConfig");
            assertEquals(List.of(live, "localhost:1"), ReflectionHelpers.getField(config, "servers"));
        } finally {
            own.stop(0);
        }
    }

    @Test
    public void aCallbackHearsTheEndLastAndTheClockIsSentInMilliseconds() throws Exception {
        // A synchronized list, since the callbacks can run off the test thread; the test waits for
        // all three entries, then checks that end came last.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        AppCore.getInstance().newNetwork("ack").sendAsync(new NetworkCallback() {
            @Override public void onBegin() { heard.add("begin"); }
            @Override public void onResult(boolean success, String message, Response data) { heard.add("result"); }
            @Override public void onEnd() { heard.add("end"); }
        });
        TestUtil.waitUntil(() -> heard.size() == 3);
        assertEquals("end", heard.get(2));
        // Date(5) is 5 ms after the epoch, so the UTC text must end in .005, showing milliseconds
        // are kept.
        assertEquals("1970-01-01 00:00:00.005", AppUtils.formatDateUtcMillis(new Date(5)));
    }

    @Test
    public void messagesAreKeptWhenTheServersHashMatches() throws Exception {
        TestUtil.waitUntil(() -> !MessageStore.getMessages().isEmpty()); // the first sync asks for them
        String hash = MessageStore.getMessageId();
        Response again = send(AppCore.getInstance().newNetwork("getMessages").addParam("hash", hash));
        assertEquals("true", again.get("hashmatch"));
        // fetchMessages(null) makes the third getMessages request, after the first sync's and the
        // one above; it must send the same hash, and the store must still hold exactly one
        // message.
        BaseNetwork.fetchMessages(null);
        TestUtil.waitUntil(() -> TestUtil.sent(server, "getMessages").size() >= 3);
        assertEquals(List.of(hash), TestUtil.sent(server, "getMessages").get(2).get("hash"));
        assertEquals(1, MessageStore.getMessages().size());
    }

    @Test
    public void aFailedTermsSaveOffersTryAgainUntilItIsSaved() throws Exception {
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        boolean[] done = {false};
        screen.checkTerms(ok -> done[0] = ok);
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Welcome"));
        // The server list is switched only after the dialog appears, so Accept's save fails;
        // pointed back at the running server, Try Again must save and call back with true.
        BaseNetwork.setServers(false, new String[]{"localhost:1"}, "/api");
        TestUtil.clickDialogText("Accept");
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Unable to access the servers"));
        BaseNetwork.setServers(false, new String[]{"localhost:" + server.getPort()}, "/api");
        TestUtil.clickDialogText("Try Again");
        TestUtil.waitUntil(() -> done[0]);
        assertFalse(AppCore.getInstance().needsTermsAcceptance());
    }
}
