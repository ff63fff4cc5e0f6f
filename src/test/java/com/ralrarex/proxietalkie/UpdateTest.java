/*
 * Starts a launcher process for each test against UpdateApiStub, which serves the versions.json
 * written for that test, and checks what the process printed after joining. Unlike the other test
 * configs, this one leaves checkForUpdates unset, so the update check runs.
 */
package com.ralrarex.proxietalkie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import update.UpdateApiStub;

/** A launcher process pointed at the update-API stand-in joins a world and waits for the notice. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class UpdateTest {
    static Path dir;
    static HttpServer api;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("proxvoice");
        Files.writeString(dir.resolve("proxvoice.json"), "{\"serverUrl\": \"ws://127.0.0.1:9\"}");
        // Port 0 lets the server take any free port, which afterJoin reads back.
        api = UpdateApiStub.start(0, dir.resolve("versions.json"));
    }

    @AfterAll
    static void stop() {
        api.stop(0);
    }

    static String afterJoin(String versions) throws Exception {
        Files.writeString(dir.resolve("versions.json"), versions);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dfabric.configDir=" + dir, "-Dproxvoice.updateApi=http://127.0.0.1:" + api.getAddress().getPort(),
                "host.Launcher", "Alice").redirectErrorStream(true).start();
        // Joins, waits 4.5 s for the notice, then quits; closing stdin ends the input.
        p.getOutputStream().write("join localhost\nwait 4500\nquit\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Reads until the process closes its output, so this blocks until the process quits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(10, TimeUnit.SECONDS);
        return out;
    }

    static String version(String number, String type) {
        return "{\"version_number\": \"" + number + "\", \"version_type\": \"" + type
                + "\", \"loaders\": [\"fabric\"], \"game_versions\": [\"1.19.4\"]}";
    }

    @Test
    void newestReleaseIsAnnouncedAfterJoin() throws Exception {
        // 1.10.0 must win over 1.2.0, so versions are compared by number and not as strings, where
        // "1.10.0" would sort first.
        String out = afterJoin("[" + String.join(",", List.of(version("1.2.0", "release"), version("1.10.0", "release"))) + "]");
        assertTrue(out.contains("ProxyTalkie 1.10.0 is available on Modrinth (you have 1.0.0)"), out);
        assertTrue(out.contains("[chat] [Voice UPDATE!] A new version is available on MODRINTH!"), out);
    }

    @Test
    void currentOlderAndBetaVersionsGiveNoNotice() throws Exception {
        // The equal and older releases give no notice, and the beta 2.0.0 is ignored even though
        // it is higher.
        String out = afterJoin("[" + String.join(",", List.of(version("1.0.0", "release"), version("0.9.0", "release"),
                version("2.0.0", "beta"))) + "]");
        assertTrue(out.contains("ProxyTalkie is up to date (1.0.0)"), out);
        assertFalse(out.contains("UPDATE!"), out);
    }
}
