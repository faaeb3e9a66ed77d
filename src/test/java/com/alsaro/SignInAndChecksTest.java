/*
 * Checks Google sign-in and sign-out on ScreenIntro and the network diagnostics run against the
 * loopback address. Sign-in is driven by faking the result of the sign-in activity, and sign-out
 * by the options menu; because both finish off the main thread, each is waited for with
 * TestUtil.waitUntil. ShadowDnsResolver is installed through @Config for the whole class. The
 * diagnostics write their findings to AppLog, and logged drains those entries so that a wait loop
 * can collect text over repeated polls.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.alsaro.faxreceive.R;
import com.alsaro.net.DnsProbe;
import com.alsaro.net.NetworkChecker;
import com.alsaro.net.ShadowDnsResolver;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Google sign-in and sign-out, and the network diagnostics against this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDnsResolver.class)
public class SignInAndChecksTest {

    @Before
    public void setUp() {
        TestUtil.resetApp();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
    }

    /**
     * Draining with true makes each call return only entries that are new since the last call.
     * Callers therefore keep every result in a list, because a line that was returned once never
     * comes back.
     */
    private static String logged() {
        StringBuilder text = new StringBuilder();
        for (AppLog.LogEntry e : AppLog.drainLogs(true)) text.append(e.detail).append('\n');
        return text.toString();
    }

    @Test
    public void signInStepSignsInFromTheResultAndTheMenuSignsOut() throws Exception {
        // checkSignIn must start an activity for result with the sign-in action; the test then
        // answers it with receiveResult, carrying id, name and email extras.
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.checkSignIn();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("name", "Pat Lee").putExtra("email", "pat@mail.test"));
        // The result is handled asynchronously, so the test polls until the stored id becomes
        // "g-1" before it checks the name and the toast.
        TestUtil.waitUntil(() -> "g-1".equals(AppCore.getInstance().getGoogleId()));
        assertEquals("Pat Lee", AppCore.getInstance().getGoogleName());
        assertEquals("Signed in as Pat Lee", ShadowToast.getTextOfLatestToast());

        // The menu is rebuilt so that it reflects the signed-in state: the login item is gone, and
        // the logout item is located by its title text.
        screen.invalidateOptionsMenu();
        Menu menu = shadow.getOptionsMenu();
        assertNull(menu.findItem(R.id.menu_google_login));
        MenuItem logout = null;
        for (int i = 0; i < menu.size(); i++) if ("Google Logout".contentEquals(menu.getItem(i).getTitle())) logout = menu.getItem(i);
        assertNotNull(logout);
        menu.performIdentifierAction(logout.getItemId(), 0);
        // Sign-out also finishes asynchronously; the wait ends once the stored Google id is empty.
        TestUtil.waitUntil(() -> AppCore.getInstance().getGoogleId().isEmpty());
        assertEquals("Logout", ShadowToast.getTextOfLatestToast());

        // the login item asks again even though the sign-in was offered already
        screen.invalidateOptionsMenu();
        // After sign-out, the rebuilt menu must offer login again, and using it starts a new
        // sign-in intent.
        assertTrue(shadow.getOptionsMenu().performIdentifierAction(R.id.menu_google_login, 0));
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void networkChecksRunAgainstThisMachineAndAreLogged() throws Exception {
        // runAllChecks returns before the checks finish. The wait keeps appending drained log text
        // until three expected messages all appear, and only then does the test look for
        // "LocalIp".
        NetworkChecker.runAllChecks();
        List<String> lines = new ArrayList<>();
        TestUtil.waitUntil(() -> {
            lines.add(logged());
            String all = String.join("", lines);
            return all.contains("Probe 127.0.0.1 failed") && all.contains("for localhost, using 127.0.0.1")
                    && all.contains("DNS  localhost");
        });
        assertTrue(String.join("", lines).contains("LocalIp"));

        // a probe answered by an echo responder of this test
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The responder handles exactly one datagram of up to 1500 bytes and sends the same
            // bytes back to the sender's address. Exceptions are ignored, so a receive still
            // blocked when try-with-resources closes the socket simply ends the thread.
            Thread responder = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    echo.receive(p);
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            responder.start();
            // Binding to port 0 picked a free port; the probe is aimed at that port, so its packet
            // reaches the echo instead of the port used by the earlier check.
            new DnsProbe(echo.getLocalPort()).probe("127.0.0.1");
            // Cleared so that text logged by the earlier checks cannot satisfy the new wait.
            lines.clear();
            TestUtil.waitUntil(() -> {
                lines.add(logged());
                return String.join("", lines).contains("Probe 127.0.0.1: 8 bytes from 127.0.0.1, echoed true");
            });
        }
    }
}
