package com.pelrabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Set;

import stubserver.StubServer;

/** Test helper: the stand-in server (stubs/server), started once per test JVM, and a wait for ThreadTasks. */
final class LocalServer {

    private static StubServer server;

    static synchronized StubServer get() throws Exception {
        if (server == null) {
            server = StubServer.fromSystemProperties();
            server.start();
        }
        return server;
    }

    /** Stops the server, so nothing listens on its port until the next get(). */
    static synchronized void stop() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Runs start, waits for the threads it started (a ThreadTask's worker), then runs what they posted to the main thread. */
    static void runTask(Runnable start) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon()) {
                t.join(20000);
                if (t.isAlive())
                    throw new AssertionError(t.getName() + " still running");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
