/*
 * Runs each test on an app reset by TestUtil.resetApp and stops app work afterwards. The settings
 * classes are checked against the app's SharedPreferences directly, so a setting's key is also its
 * preference key. The remaining tests drive AppCore's upgrade check and server-option parser,
 * ActionQueue's chaining, and ProgressTracker's display on a live ScreenIntro.
 */
package com.alsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.alsaro.faxreceive.R;
import com.alsaro.util.ProgressTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import app.prefs.BooleanSetting;
import app.prefs.InstantSetting;
import app.prefs.KeyedSettingStore;
import app.prefs.StringMapSetting;
import app.prefs.StringSetting;

/** The rules under the start (settings, upgrade check, server options, step queue, progress). */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @After
    public void stopAppWork() throws Exception {
        TestUtil.stopAppWork();
    }

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
    }

    @Test
    public void settingsAreKeptInTheSharedPreferences() {
        SharedPreferences prefs = AppCore.getInstance().getPrefs();
        StringSetting name = new StringSetting(new KeyedSettingStore("t_name"));
        assertTrue(name.setValue("Ann"));
        // setValue reports whether anything changed, so writing the same value again returns
        // false.
        assertFalse(name.setValue("Ann"));
        assertEquals("Ann", prefs.getString("t_name", null));
        // Null removes the key rather than storing an empty value.
        name.setValue(null);
        assertFalse(prefs.contains("t_name"));

        BooleanSetting flag = new BooleanSetting(new KeyedSettingStore("t_flag"), true);
        assertTrue(flag.getValue());
        // The default true is returned while nothing is stored, and isSet tells the two cases
        // apart.
        assertFalse(flag.isSet());
        flag.setValue(false);
        // A new setting on the same key reads the stored false, so the value lives in the
        // preferences, not in the object.
        assertFalse(new BooleanSetting(new KeyedSettingStore("t_flag"), true).getValue());

        StringMapSetting map = new StringMapSetting(new KeyedSettingStore("t_map"));
        map.setValue("a", "1=x");
        assertEquals("1=x", new StringMapSetting(new KeyedSettingStore("t_map")).getValue("a"));

        InstantSetting when = new InstantSetting(new KeyedSettingStore("t_when"));
        Instant t = Instant.ofEpochMilli(1234567);
        when.setValue(t);
        // Instants are stored as epoch milliseconds.
        assertEquals(1234567L, prefs.getLong("t_when", 0));
        when.clear();
        assertNull(new InstantSetting(new KeyedSettingStore("t_when")).getValue());
        // restore brings back the value removed by clear.
        when.restore();
        assertEquals(t, new InstantSetting(new KeyedSettingStore("t_when")).getValue());
    }

    @Test
    public void upgradeIsReportedOnceTheBuildGoesUpWithReleaseNotes() {
        AppCore core = AppCore.getInstance();
        assertFalse(core.needsUpgrade()); // first run stores the build
        assertFalse(core.needsUpgrade());
        // Stores a last build one below the current one, under the key needsUpgrade compares
        // against, so the build appears to have gone up.
        core.setInt("_lnbi", core.getVersionCode() - 1);
        assertTrue(core.needsUpgrade());
        assertTrue(core.needsUpgrade()); // until saved
        core.saveLastBuildVersion();
        assertFalse(core.needsUpgrade());
    }

    @Test
    public void serverOptionsAreParsedIntoTheOptionMap() {
        AppCore core = AppCore.getInstance();
        // Entries are separated by pipes and split at their first "=". Keys are trimmed and
        // lowercased and values are trimmed, so "A = 1" gives a to 1 and "b=x=y" gives b to x=y.
        // "c" with no "=" and "=z" with an empty key are dropped, leaving two options.
        core.parseAndStoreParams("A = 1|b=x=y|c|=z");
        assertEquals("1", core.serverOptionsPref.getValue("a"));
        assertEquals("x=y", core.serverOptionsPref.getValue("b"));
        assertEquals(2, core.serverOptionsPref.getUnmodifiableMap().size());
        // An empty string changes nothing, so the earlier two options remain.
        core.parseAndStoreParams("");
        assertEquals(2, core.serverOptionsPref.getUnmodifiableMap().size());
    }

    @Test
    public void actionQueueRunsStepsInOrderAndStopsAfterAFailure() {
        List<String> ran = new ArrayList<>();
        List<ActionQueue.Completion> waiting = new ArrayList<>();
        ActionQueue queue = new ActionQueue();
        // enqueue returns the queue, and each step gets a Completion. The next step starts only
        // when that Completion is called.
        queue.enqueue(c -> { ran.add("a"); waiting.add(c); })
                .enqueue(c -> { ran.add("b"); c.onComplete(false); })
                .enqueue(c -> { ran.add("c"); c.onComplete(true); });
        assertEquals(List.of("a"), ran); // one at a time
        waiting.get(0).onComplete(true);
        assertEquals(List.of("a", "b"), ran); // "c" is dropped after b failed
        // clearQueue returns the queue emptied, and a step enqueued afterwards runs at once, even
        // after the earlier failure.
        queue.clearQueue().enqueue(c -> { ran.add("d"); c.onComplete(true); });
        assertEquals(List.of("a", "b", "d"), ran);
    }

    @Test
    public void progressTrackerCallsBackWhenTheLastActionEnds() throws Exception {
        ProgressTracker tracker = new ProgressTracker();
        int[] done = {0};
        tracker.addAction("one");
        tracker.addAction("two");
        ScreenIntro screen = Robolectric.buildActivity(ScreenIntro.class).setup().get();
        // Returns true once the screen is attached. The tracker then shows the most recently added
        // action still pending in helptext.
        assertTrue(tracker.setOutputScreen(screen, R.id.helptext, () -> done[0]++));
        TestUtil.waitUntil(() -> "two".equals(screen.getTextFromView(R.id.helptext)));
        tracker.removeAction("two");
        TestUtil.waitUntil(() -> "one".equals(screen.getTextFromView(R.id.helptext)));
        // One action is still pending, so the callback has not run.
        assertEquals(0, done[0]);
        tracker.removeAction("one");
        // Removing the last action runs the callback.
        TestUtil.waitUntil(() -> done[0] == 1);
    }
}
