/*
 * Steps through 30 rounds of about 100 ms each. In each round it prints any dialog newly shown and
 * presses Accept when the dialog's text has it. When the current screen has started another
 * activity, it builds that activity from the started intent and carries on with it. After the
 * loop, the last screen's decor view is laid out at 480 by 800 and drawn into a bitmap, which is
 * saved as a PNG.
 */
package com.alsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stubserver.FaxServer;

/**
 * The README's start command (not part of the test suite, run with -Dtest=AppStart): starts the
 * fax service stand-in, launches the app's launcher activity, follows it to the screen it opens
 * (accepting the terms as a user would), prints the dialogs on the way, that screen's title and
 * visible texts and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @After
    public void stopAppWork() throws Exception {
        TestUtil.stopAppWork();
    }


    @Test
    public void start() throws Exception {
        FaxServer server = TestUtil.startServer();
        AppConfig.loadSettings();
        // The first screen is built only after AppConfig reports its statics fetched.
        TestUtil.waitUntil(() -> AppConfig.get().isStaticsFetched());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(ScreenSplash.class).setup();
        Activity screen = controller.get();
        Dialog seen = null;
        for (int i = 0; i < 30; i++) {
            TestUtil.waitUntil(() -> true);
            Thread.sleep(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog not yet seen and still showing is printed, so the same dialog is not
            // printed again on later rounds.
            if (dialog != null && dialog != seen && dialog.isShowing()) {
                seen = dialog;
                print("Dialog on " + screen.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                // The newlines on both sides match Accept only as its own line of the dialog text.
                if (TestUtil.dialogText().contains("\nAccept\n")) {
                    System.out.println("  (Accept)");
                    TestUtil.clickDialogText("Accept");
                }
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The old screen is taken through pause, stop and destroy only if it was
                // finishing; otherwise its controller is simply dropped.
                if (screen.isFinishing()) controller.pause().stop().destroy();
                // Loads the started intent's component class by name and builds it with that
                // intent, so the new screen receives the same extras.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, next).setup();
                screen = controller.get();
            }
        }
        View root = screen.getWindow().getDecorView();
        print("Screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle(), root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Exact measure specs force a 480 by 800 layout that matches the bitmap, whatever the
        // display size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The class's NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        server.stop();
    }

    private static void print(String heading, View root) {
        System.out.println("== " + heading);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Skips invisible and gone subtrees, so only texts on shown views are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
