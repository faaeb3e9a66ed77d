/*
 * Drives the support and registration screens against the stub fax server that each test starts.
 * Fields are filled directly and submit is pressed through the fragment's options menu. Each
 * submit idles the main looper and reads the newest toast, which carries the validation message.
 * serverProfile then asks the server, off the main thread, whether the profile reached it. The
 * support test also follows the mail chooser intent and reads the debug report through its content
 * URI. tearDown stops the app's work first, then the server.
 */
package app.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alsaro.AppCore;
import com.alsaro.ScreenRegister;
import com.alsaro.ScreenSupport;
import com.alsaro.TestUtil;
import com.alsaro.faxreceive.R;
import com.alsaro.net.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.FaxServer;

/** Contact support (with DebugReport's report) and registration, with their field checks. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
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

    /** The fragment's submit item as its menu has it now. */
    private static MenuItem submitItem(FragmentActivity activity, int id) {
        // Builds a new menu through the first fragment's onCreateOptionsMenu. The item returned
        // belongs to this detached menu, not to the activity's toolbar.
        RoboMenu menu = new RoboMenu(activity);
        fragment(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu.findItem(id);
    }

    private static Fragment fragment(FragmentActivity activity) {
        // Assumes the screen hosts its form as the first fragment in the support fragment manager.
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String submit(FragmentActivity activity, int id) {
        // Calls the fragment's handler directly, ignoring whether the item is enabled. This lets
        // validation toasts be read even while submit is disabled.
        fragment(activity).onOptionsItemSelected(submitItem(activity, id));
        // Idles the main looper so posted work, such as showing the toast, runs before the toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the submit showed no new toast, this still returns the previous toast's text.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the action item on the toolbar itself (not in the overflow), once the bar has rebuilt its menu. */
    private static boolean clickToolbar(Activity activity, String title) {
        // Gives the toolbar 100 ms of looper time; callers assert on the boolean that clickText
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return TestUtil.clickText(activity.getWindow().getDecorView(), title);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** The client data the server keeps for this account. */
    private static String serverProfile() throws InterruptedException {
        AtomicReference<Response> r = new AtomicReference<>();
        // Runs the updateSettings request on its own thread and joins it, so r is set before it is
        // read. The reply's clientData field holds the profile the server stored.
        Thread t = new Thread(() -> r.set(AppCore.getInstance().newNetwork("updateSettings").execute(null)));
        t.start();
        t.join();
        return r.get().get("clientData");
    }

    @Test
    public void supportChecksTheFormSavesTheProfileAndMailsTheDebugReport() throws Exception {
        // Seeds a profile whose fourth value is expected both in the company field and later in
        // the report's Zip line. The last argument false leaves the opt-in box unchecked.
        AppCore.getInstance().updateUserProfile("", "", "", "ACME", false);
        ScreenSupport activity = Robolectric.buildActivity(ScreenSupport.class).setup().get();
        assertEquals("ACME", ((TextView) activity.findViewById(R.id.companyField)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.optInCheckbox)).isChecked());

        // comment, then name, then email; from the first failure on, labels show and submit follows the fields
        assertTrue(submitItem(activity, R.id.submitAction).isEnabled());
        // Empty form: the first message names the comment field.
        assertEquals("Please describe your problem or enter a comment", submit(activity, R.id.submitAction));
        type(activity, R.id.commentField, "No faxes arrive");
        assertEquals("Please enter your name", submit(activity, R.id.submitAction));
        type(activity, R.id.nameField, "Ann Lee");
        // An email without a domain: typing it turns the email label red and disables submit
        // without another submit.
        type(activity, R.id.emailField, "ann@");
        assertEquals(Color.RED, color(activity, R.id.emailLabel));
        assertEquals(Color.BLACK, color(activity, R.id.nameLabel));
        assertFalse(submitItem(activity, R.id.submitAction).isEnabled());
        assertEquals("Please enter your email so we can respond", submit(activity, R.id.submitAction));
        type(activity, R.id.emailField, "ann@example.com");
        assertTrue(submitItem(activity, R.id.submitAction).isEnabled());

        // A real submit, through the toolbar view rather than the handler.
        assertTrue(clickToolbar(activity, "Submit"));
        // Waits for the chooser to start; only then is the saved email expected on the server.
        TestUtil.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(serverProfile().contains("ann@example.com"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[SUPPORT] " + AppCore.getInstance().getAppDisplayName() + " a"));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the comment and the name, but not the Notify line, which only the
        // attached report has.
        assertTrue(body.contains("No faxes arrive") && body.contains("Name: Ann Lee") && !body.contains("Notify:"));

        // debug.txt: the extended report, readable by the mail app through SupportDataProvider
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri debug = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.alsaro.faxreceive.supportdata/debug.txt", debug.toString());
        String report;
        try (InputStream in = activity.getContentResolver().openInputStream(debug)) {
            report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(report.startsWith(AppCore.getInstance().getAppDisplayName() + " a"));
        assertTrue(report.contains("Email: ann@example.com\n") && report.contains("Zip: ACME\n") && report.contains("Notify: no\n"));
        // Querying the same URI with no projection must still return a row with
        // OpenableColumns.DISPLAY_NAME, which the receiving app can use as the attachment's file
        // name.
        try (Cursor named = activity.getContentResolver().query(debug, null, null, null, null)) {
            assertTrue(named.moveToFirst());
            assertEquals("debug.txt", named.getString(named.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }

        // Returning RESULT_OK from the chooser finishes the support screen.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registrationChecksNameAndEmailAndSavesTheProfile() throws Exception {
        // Empty profile, so registration starts with no name and no email.
        AppCore.getInstance().updateUserProfile("", "", "", "", true);
        ScreenRegister activity = Robolectric.buildActivity(ScreenRegister.class).setup().get();
        assertEquals(activity.getString(R.string.registration_title), ((TextView) activity.findViewById(R.id.regTitle)).getText().toString());

        // Here the first failed submit turns the name label red, and typing a name turns it black
        // without another submit.
        assertEquals("Please enter your name", submit(activity, R.id.menuDoneButton));
        assertEquals(Color.RED, color(activity, R.id.nameLabel));
        type(activity, R.id.nameEdit, "Bo Diaz");
        assertEquals(Color.BLACK, color(activity, R.id.nameLabel));
        // A name alone is not enough: submit stays disabled until an email is entered.
        assertFalse(submitItem(activity, R.id.menuDoneButton).isEnabled());
        assertEquals("Please enter your email so we can provide support", submit(activity, R.id.menuDoneButton));
        type(activity, R.id.emailEdit, "bo@example.com");
        type(activity, R.id.addressEdit, "12 Main St");
        // The address is not needed to enable submit here, but it is expected in the server
        // profile at the end.
        assertTrue(submitItem(activity, R.id.menuDoneButton).isEnabled());

        assertTrue(clickToolbar(activity, "Done"));
        // Saving runs in the background; the confirmation toast marks its end, and by then the
        // screen is finishing.
        TestUtil.waitUntil(() -> "Registration saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        String profile = serverProfile();
        assertTrue(profile.contains("Bo Diaz") && profile.contains("bo@example.com") && profile.contains("12 Main St"));
    }
}
