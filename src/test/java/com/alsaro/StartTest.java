/*
 * Checks how the app starts: the splash screen, the intro with its startup dialogs, the choice of
 * start screen, and the options menu and drawer of ScreenIntro. Tests that need server answers
 * start the stub FaxServer through TestUtil.startServer, and tearDown stops it as well as the
 * app's background threads. Screens are checked by taking the next started intent from the
 * Robolectric shadow and comparing its component class name. Because that call consumes the
 * intent, tests also call it to discard starts they don't check, which keeps later asserts
 * aligned.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.alsaro.faxreceive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;

import stubserver.FaxServer;

/** The start, the intro, the menus and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set only by tests that use the stub service; when it is null, tearDown skips stopping it.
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

    @Test
    public void splashShowsVersionAndOpensIntroOnFirstRun() throws Exception {
        // startServer resets the app and waits for the first settings sync; loadSettings then
        // fetches the configuration that the splash screen works through.
        server = TestUtil.startServer();
        AppConfig.loadSettings();
        ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
        assertEquals("1.1", splash.getTextFromView(R.id.splash_version_text)); // the manifest's versionName
        ShadowActivity shadow = shadowOf(splash);
        try {
            TestUtil.waitUntil(splash::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError("progress: " + splash.getTextFromView(R.id.splash_progress_text) + " / " + e.getMessage());
        }
        assertEquals(ScreenIntro.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderSavedBuildOpensWhatsNewFromTheStartupSteps() throws Exception {
        server = TestUtil.startServer();
        // A saved value of 1 below versionCode 2 makes startupTasks show What's New after the
        // welcome dialog.
        AppCore.getInstance().setInt("_lnbi", 1); // the build before the manifest's versionCode 2
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        screen.startupTasks();
        // The dialogs come one after another: Welcome must be accepted before What's New appears.
        // Each one is waited for because it is shown from background work.
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("Welcome"));
        TestUtil.clickDialogText("Accept");
        TestUtil.waitUntil(() -> TestUtil.dialogText().contains("What's New"));
        TestUtil.clickDialogText("OK");
        TestUtil.waitUntil(() -> {
            Intent next = shadowOf(screen).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ScreenWhatsNew.class.getName());
        });
        // After the flow, "_lnbi" holds the current versionCode 2, so What's New would not come
        // again.
        assertEquals(2, AppCore.getInstance().getIntPref("_lnbi", 0));
    }

    @Test
    public void introNextClearsFirstRunAndOpensTheStartScreen() throws Exception {
        server = TestUtil.startServer();
        AppConfig.loadSettings();
        // Waits for the fetched statics so that the intro's help text is the loaded text beginning
        // "Receive faxes".
        TestUtil.waitUntil(() -> AppConfig.get().isStaticsFetched());
        ScreenIntro intro = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        assertTrue(intro.getTextFromView(R.id.helptext).startsWith("Receive faxes"));
        assertTrue(AppConfig.isFirstRun());
        intro.findViewById(R.id.nextbutton).performClick();
        // A single click on Next clears the first-run flag, finishes the intro and starts the next
        // screen.
        assertFalse(AppConfig.isFirstRun());
        assertTrue(intro.isFinishing());
        // no fax time and no faxes: the purchase screen
        assertEquals(ScreenPurchaseTime.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startScreenFollowsTheFaxTimeAndTheKeptFaxes() throws Exception {
        AppConfig.setFirstRun(false);
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // Discards whatever creating the activity started, so the checks below read only the
        // starts made by openStartScreen.
        shadow.getNextStartedActivity();
        // bought time ended a minute ago: still within the 120 s grace
        AppConfig.setActiveFaxNumber("5551234567", new Date(System.currentTimeMillis() - 60_000));
        // 60_000 ms puts the end 60 s in the past, which is under the 120 s grace, so the fax
        // screen still opens.
        screen.openStartScreen();
        assertEquals(ScreenFaxActive.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // past the grace, with a fax kept: the history
        AppConfig.setActiveFaxNumber("5551234567", new Date(System.currentTimeMillis() - 200_000));
        AppConfig.get().faxHistory.setFaxes(List.of(FaxScreensTest.entry("f1", "1", 0)));
        screen.openStartScreen();
        assertEquals(ScreenFaxHistory.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuAndDrawerItemsOpenTheScreensTheyName() throws Exception {
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        Menu menu = shadow.getOptionsMenu();
        // These parallel arrays must keep the same length and order: item i must start screens[i].
        int[] items = {R.id.settings, R.id.about, R.id.profile, R.id.help, R.id.feedback, R.id.purchase};
        Class<?>[] screens = {ScreenSettings.class, ScreenAbout.class, ScreenRegister.class, ScreenMessages.class, ScreenSupport.class, ScreenPurchaseTime.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // Share starts no screen class; it is checked by its ACTION_SEND action.
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        assertEquals(Intent.ACTION_SEND, shadow.getNextStartedActivity().getAction());

        ListView drawer = screen.findViewById(R.id.left_drawer);
        // The expected list has seven entries and must match the adapter's count. For a null entry
        // no class is checked, but its started intent is still consumed, so it cannot be mistaken
        // for the next entry's start.
        Class<?>[] drawerScreens = {ScreenFaxActive.class, ScreenPurchaseTime.class, ScreenFaxHistory.class, null, ScreenSettings.class, ScreenHipaa.class, null};
        assertEquals(drawerScreens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < drawerScreens.length; i++) {
            // The click is given position i and id i; no view is passed.
            drawer.performItemClick(null, i, i);
            Intent started = shadow.getNextStartedActivity();
            if (drawerScreens[i] != null) assertEquals(drawerScreens[i].getName(), started.getComponent().getClassName());
        }
    }
}
