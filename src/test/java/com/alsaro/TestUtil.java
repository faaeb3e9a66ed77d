package com.alsaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alsaro.net.BaseNetwork;

import java.util.function.BooleanSupplier;

import stubserver.FaxServer;

/** Test helpers: the fax service stand-in on a free port, and waiting for the app's requests. */
public final class TestUtil {
    private TestUtil() {}

    /** Starts the stand-in server on a free port and points the app at it. */
    public static FaxServer startServer() throws Exception {
        FaxServer server = FaxServer.start(0);
        BaseNetwork.setServers(false, new String[]{"localhost:" + server.getPort()}, "/api");
        return server;
    }

    /** Runs the main looper until the condition holds; requests answer on background threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
