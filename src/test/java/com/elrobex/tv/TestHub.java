/*
 * Keeps at most one hub stub process for the test JVM and relaunches it only when the requested
 * arguments change, so tests that ask for the same hub share one. The key store and the tv account
 * always lead the arguments.
 */
package com.elrobex.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hub.HubStub;

/** Runs the hub stub (stubs/hub) as its own process, with the app's default account. */
final class TestHub {
    private static Process hub;
    private static List<String> running;

    private TestHub() {
    }

    /** Starts the stub with these extra start arguments, unless it already runs with them. */
    static synchronized void start(String... extra) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("target/hub-key.p12", "tv:" + BuildConfig.TV_PASSWORD));
        args.addAll(Arrays.asList(extra));
        // running and hub are set and cleared together, so equal arguments imply hub is not null;
        // isAlive catches a process that has exited on its own.
        if (args.equals(running) && hub.isAlive()) return;
        stop();
        hub = HubStub.launch(args);
        running = args;
    }

    static synchronized void stop() throws InterruptedException {
        if (hub != null) {
            hub.destroy();
            hub.waitFor();
            hub = null;
            running = null;
        }
    }
}
