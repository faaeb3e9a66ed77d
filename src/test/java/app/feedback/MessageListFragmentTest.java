/*
 * Exercises the message list screen against the stub fax server. The test opens a message, clears
 * it, unclears it and then clears all. After each step it checks the local MessageStore at once,
 * then polls the server's getMessages reply. In that reply, keys made of msgr_ or msgc_ plus the
 * message id mark the message as read or cleared. onServer sends that request on a separate thread
 * and joins it.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alsaro.AppCore;
import com.alsaro.ScreenMessages;
import com.alsaro.TestUtil;
import com.alsaro.data.MessageData;
import com.alsaro.data.MessageStore;
import com.alsaro.faxreceive.R;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.FaxServer;

/** The message list: messages from the server's getMessages, open, clear and unclear, clear all. */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {
    private FaxServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
        // one account for every request below
        AtomicReference<Response> first = new AtomicReference<>();
        BaseNetwork.updateSettings(first::set);
        TestUtil.waitUntil(() -> first.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        server.stop();
    }

    /** The server's copy of a message field, asked off the main thread. */
    private static String onServer(String field) {
        AtomicReference<Response> r = new AtomicReference<>();
        // Sends an empty hash parameter and returns one field of the reply, or null when the reply
        // has no such field.
        Thread t = new Thread(() -> r.set(AppCore.getInstance().newNetwork("getMessages").addParam("hash", "").execute(null)));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            // Turns an interruption into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        return r.get().get(field);
    }

    private static View row(ListView list) {
        // A ListView under Robolectric creates no child views by itself; populateItems builds them
        // so getChildAt(0) returns the first row.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    @Test
    public void listOpensClearsUnclearsAndClearsAll() throws Exception {
        ScreenMessages activity = Robolectric.buildActivity(ScreenMessages.class).setup().get();
        ListView list = activity.findViewById(R.id.messageList);
        // Waits until the first row's view type is 1, the type this test takes for a message row;
        // after clear all it expects 0.
        TestUtil.waitUntil(() -> list.getAdapter().getItemViewType(0) == 1);
        // By this point MessageStore has been filled, so its first message matches the first row.
        MessageData message = MessageStore.getMessages().get(0);
        String id = message.messageId;
        assertEquals(message.title, ((TextView) row(list).findViewById(R.id.messageTitle)).getText().toString());

        // open: the full message, read here and viewed on the server
        list.performItemClick(row(list), 0, list.getItemIdAtPosition(0));
        assertTrue(TestUtil.dialogText().contains(message.body));
        // Opening sets readAt locally at once, while the server is polled because its copy is
        // updated in the background.
        assertNotNull(MessageStore.getMessage(id).readAt);
        TestUtil.waitUntil(() -> onServer("msgr_" + id) != null);

        // the read button clears, and again unclears
        View readButton = row(list).findViewById(R.id.readButton);
        readButton.performClick();
        // The same button toggles: the first press sets clearAt and shows the read text, and the
        // second press sets clearAt back to null.
        assertNotNull(MessageStore.getMessage(id).clearAt);
        assertEquals(View.VISIBLE, row(list).findViewById(R.id.readText).getVisibility());
        TestUtil.waitUntil(() -> onServer("msgc_" + id) != null);
        readButton.performClick();
        assertNull(MessageStore.getMessage(id).clearAt);
        TestUtil.waitUntil(() -> onServer("msgc_" + id) == null);

        // clear all clears every listed message on the server, then fetches its list
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        RoboMenu menu = new RoboMenu(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((RoboMenuItem) menu.getItem(0)).click();
        TestUtil.waitUntil(() -> activity.getString(R.string.cleared_all).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(onServer("msgc_" + id));
        // After the list is fetched again, the first row's view type goes back to 0.
        assertEquals(0, list.getAdapter().getItemViewType(0));
    }
}
