package com.elrobex.tv;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the hub stub (stubs/hub) as its own process, with the app's default account. */
final class TestHub {
    private static Process hub;
    private static List<String> running;

    private TestHub() {
    }

    /** Starts the stub with these extra start arguments, unless it already runs with them. */
    static synchronized void start(String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "hub.HubStub",
                "target/hub-key.p12", "tv:" + BuildConfig.TV_PASSWORD));
        cmd.addAll(Arrays.asList(extra));
        if (cmd.equals(running) && hub.isAlive()) return;
        stop();
        hub = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/hub-stub.log")).start();
        running = cmd;
        Runtime.getRuntime().addShutdownHook(new Thread(hub::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("hub stub did not start");
    }

    static synchronized void stop() throws InterruptedException {
        if (hub != null) {
            hub.destroy();
            hub.waitFor();
            hub = null;
        }
    }
}
