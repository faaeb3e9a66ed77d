/*
 * Robolectric tests that drive the info screens against a FaxServer started fresh for each test.
 * The FAQ and Help screens, opened from the intro screen's menu, must show the static data the app
 * fetched. The what's-new screen lists the release notes and closes, and the about screen shows
 * app info, starts intents for its links and opens a developer options list after seven icon taps.
 * tearDown stops app work, then the server, and clears the two static AppConfig flags so later
 * tests start with them off. Helpers read a TextView's text, open a screen from a menu item and
 * pick an entry in the newest list dialog.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alsaro.faxreceive.R;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FaxServer;

/** About and developer options, what's new, FAQ and help. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Started in setUp and stopped in tearDown, so every test gets its own server.
     */
    private FaxServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.stopAppWork();
        server.stop();
        // These flags are static on AppConfig.flags and outlive the test object, so they are reset
        // here; the developer-options test switches suggestClearOld on.
        AppConfig.flags.suggestClearOld = false;
        AppConfig.flags.devServers = false;
    }

    /**
     * Casts without a check, so the id must name a TextView in the activity's current layout; any
     * other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The options menu item with this title opens the screen it names; its intent. */
    private static Intent openFromMenu(Activity screen, String title, Class<?> expected) {
        // Clears queued started activities first so the intent read back is the one this menu
        // click started, not one left from earlier.
        shadowOf(screen).clearNextStartedActivities();
        FaxScreensTest.clickMenu(screen, title);
        // If the click started nothing this is null, and the next line throws instead of failing
        // an assertion.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void faqAndHelpOpenFromTheMenuWithTheServersStaticData() throws Exception {
        AppConfig.loadSettings();
        TestUtil.waitUntil(() -> AppConfig.get().isStaticsFetched());
        Map<String, String> faqs = AppConfig.getFaqs();
        // Guards against the count check below passing on an empty map and an empty adapter.
        assertFalse(faqs.isEmpty());
        // The intro screen only hosts the menu; each info screen is then built from the intent
        // that menu produced.
        ScreenIntro intro = Robolectric.buildActivity(ScreenIntro.class).setup().get();

        ScreenFAQ faq = Robolectric.buildActivity(ScreenFAQ.class, openFromMenu(intro, "FAQ", ScreenFAQ.class)).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) faq.findViewById(R.id.faqlist)).getExpandableListAdapter();
        assertEquals(faqs.size(), adapter.getGroupCount());
        // Uses the map's first key in iteration order, so the adapter's groups must follow
        // getFaqs' order; child (0, 0) is that question's answer.
        String question = new ArrayList<>(faqs.keySet()).get(0);
        assertEquals(question, adapter.getGroup(0));
        assertEquals(faqs.get(question), adapter.getChild(0, 0));

        ScreenHelp help = Robolectric.buildActivity(ScreenHelp.class, openFromMenu(intro, "Help", ScreenHelp.class)).setup().get();
        assertFalse(AppConfig.getIntroText().isEmpty());
        assertEquals(AppConfig.getIntroText(), text(help, R.id.helptext));
    }

    @Test
    public void whatsNewListsTheReleaseNotesAndCloses() {
        ScreenWhatsNew activity = Robolectric.buildActivity(ScreenWhatsNew.class).setup().get();
        String[] notes = AppConfig.get().getReleaseNotes();
        ViewGroup list = activity.findViewById(R.id.changeList);
        // One child view per release note; an empty notes array would make notes[0] below throw.
        assertEquals(notes.length, list.getChildCount());
        assertEquals(notes[0], ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.about_title), text(activity, R.id.aboutTitle));
        activity.findViewById(R.id.closeButton).performClick();
        // isFinishing reports that finish() was called by the close button's handler.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheAppInfoAndItsLinksOpen() throws Exception {
        AtomicReference<Response> settings = new AtomicReference<>();
        BaseNetwork.updateSettings(settings::set);
        // The wait also requires the EULA URL preference to be filled, since the rate link's
        // intent is compared against it below.
        TestUtil.waitUntil(() -> settings.get() != null && AppConfig.get().termsEulaUrlPref.getValue() != null);
        ScreenAbout about = Robolectric.buildActivity(ScreenAbout.class).setup().get();
        assertEquals(AppConfig.get().getAppDisplayName(), text(about, R.id.baseUrlText));
        assertEquals(AppConfig.get().getVersionWithBuild(), text(about, R.id.versionText));
        assertEquals(AppConfig.get().getYearMessage(), text(about, R.id.yearMessageText));
        assertTrue(text(about, R.id.promoText).startsWith(about.getString(R.string.promotional_link_description)));

        // Each click queues one started activity, read right after it: the rate link opens the
        // EULA URL and the feedback link the privacy URL.
        about.findViewById(R.id.rateLink).performClick();
        assertEquals(AppConfig.get().termsEulaUrlPref.getValue(), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.feedbackLink).performClick();
        assertEquals(AppConfig.get().termsPrivacyUrlPref.getValue(), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.supportLink).performClick();
        // The support link opens a dialog rather than starting an activity.
        assertTrue(TestUtil.dialogText().contains("Open Source Licenses"));
        about.findViewById(R.id.promoText).performClick(); // shares the app
        assertEquals(Intent.ACTION_SEND, shadowOf(about).getNextStartedActivity().getAction());
    }

    private static AlertDialog chooseOption(int index) {
        // Clicks the list item at index in the most recent AlertDialog, presses its positive
        // button, then idles the main looper so work posted by the choice has run before the
        // caller asserts.
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, index, index);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    @Test
    public void sevenTapsOnTheIconOpenDeveloperOptionsWhoseEntriesRunTheirJobs() throws Exception {
        ScreenAbout about = Robolectric.buildActivity(ScreenAbout.class).setup().get();
        View icon = about.findViewById(R.id.appIcon);
        TextView hint = about.findViewById(R.id.developerHint);
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Expected hint after each of the first six taps: taps one to three keep it hidden, taps
        // four and five show 3 and then 2 steps left, tap six shows the last-step text.
        String[] hints = {null, null, null, about.getString(R.string.developerHintStepsLeft, 3),
                about.getString(R.string.developerHintStepsLeft, 2), about.getString(R.string.developerHintLastStep)};
        for (String expected : hints) {
            icon.performClick();
            if (expected != null) assertEquals(expected, hint.getText().toString());
            else assertTrue(hint.getVisibility() != View.VISIBLE);
        }
        // assertSame shows that none of the six taps created a new AlertDialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        icon.performClick();
        // The seventh tap opens the options list, 14 entries, with entry 0 starting
        // ScreenWhatsNew.
        ListAdapter entries = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        assertEquals(14, entries.getCount());
        assertEquals("Show whats new screen", entries.getItem(0));
        chooseOption(0);
        assertEquals(ScreenWhatsNew.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // every later tap opens it again, once a second; ScreenAbout's own entries set their flags
        Thread.sleep(1100);
        // entries is still the first dialog's adapter, so labels are read from it while
        // chooseOption acts on the newest dialog; both must list entries in the same order.
        icon.performClick();
        assertEquals("Enable Fax Cleanup Icon", entries.getItem(12));
        chooseOption(12);
        assertTrue(AppConfig.flags.suggestClearOld);

        // resetting the onboarding prompts shows the intro on the next start
        AppConfig.setFirstRun(false);
        Thread.sleep(1100);
        icon.performClick();
        assertEquals("Reset onboarding prompts", entries.getItem(4));
        chooseOption(4);
        assertTrue(AppConfig.isFirstRun());

        // simulating a reinstall deletes the stored preferences
        File prefs = new File(about.getFilesDir().getParentFile(), "shared_prefs");
        // shared_prefs sits beside the files dir and must hold files beforehand, so an empty
        // listing afterwards shows the reinstall entry deleted them.
        assertTrue(prefs.list().length > 0);
        Thread.sleep(1100);
        icon.performClick();
        assertEquals("Simulate reinstall", entries.getItem(10));
        chooseOption(10);
        assertEquals(0, prefs.list().length);
    }
}
