package com.alsaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsaro.data.MessageStore;
import com.alsaro.data.UpdateMessageList;
import com.alsaro.net.BaseNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubserver.FaxServer;

/** Test helpers: the fax service stand-in on a free port, and waiting for the app's requests. */
public final class TestUtil {
    private TestUtil() {}

    /**
     * Robolectric gives each test a new application and empty settings but keeps static state:
     * call this first in each test (startServer does) for a new core, store and message lists.
     */
    public static void resetApp() {
        AppCore.instance = null;
        AppCore.billing = null;
        AppConfig.get();
        MessageStore.setMessages(null);
        MessageStore.setMessageId("");
        UpdateMessageList.updateFromJson("{}");
    }

    /**
     * Ends the app's background work of a test (requests, waits of dialogs and the log upload),
     * so that none of it reaches the next test: call it after each test.
     */
    public static void stopAppWork() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread()) continue;
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("com.alsaro.") || frame.getClassName().startsWith("app.")) {
                    t.interrupt();
                    t.join(5000);
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the stand-in server on a free port with a new core pointed at it, and waits for the
     * core's first settings sync (sent when the push token arrives), which gives it its account.
     */
    public static FaxServer startServer() throws Exception {
        resetApp();
        FaxServer server = FaxServer.start(0);
        BaseNetwork.setServers(false, new String[]{"localhost:" + server.getPort()}, "/api");
        waitUntil(() -> AppCore.getInstance().termsVersionPref.isSet());
        return server;
    }

    /** Runs the main looper until the condition holds; requests answer on background threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; dialog: " + ShadowDialog.getLatestDialog() + " " + dialogText());
            Thread.sleep(10);
        }
    }

    /** The requests the app sent to the server with this mode. */
    public static List<Map<String, List<String>>> sent(FaxServer server, String mode) {
        List<Map<String, List<String>>> found = new ArrayList<>();
        synchronized (server.requests) {
            for (Map<String, List<String>> r : server.requests) if (List.of(mode).equals(r.get("mode"))) found.add(r);
        }
        return found;
    }

    /** The texts of the latest dialog while it shows, else "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Clicks the view of the latest dialog that shows this text. */
    public static void clickDialogText(String label) {
        if (!clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label))
            throw new AssertionError("no \"" + label + "\" in: " + dialogText());
    }

    /** Clicks the text view under root that shows this text; false when there is none. */
    public static boolean clickText(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString().trim())) return root.performClick();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (clickText(((ViewGroup) root).getChildAt(i), label)) return true;
        return false;
    }

    /** A showing dialog with a text view that shows this text, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder texts = new StringBuilder("\n");
            if (d.isShowing()) collect(d.getWindow().getDecorView(), texts);
            if (texts.indexOf("\n" + text + "\n") >= 0) return d;
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }
}
