/*
 * Queries Modrinth's version API once, on a background thread, for Fabric builds of the running
 * Minecraft version. It compares the returned releases with the installed version using Fabric's
 * version ordering. Only a strictly newer release name is stored, in a volatile field. The client
 * tick then calls tick(), which waits until the player has been in a world for three seconds and
 * prints one clickable chat notice per game session. Any failure is logged at info level and
 * leaves the notice off.
 */
package com.ralrarex.proxietalkie;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Checks Modrinth for a newer release of ProxyTalkie and, if one exists, tells the
 * player about it once after joining a world.
 *
 * <p>The check runs once on a background thread and caches its result; the join
 * notice then reads that cache, so it never blocks a frame. All of it is gated on
 * {@link VoiceConfig#checkForUpdates}.
 */
public final class UpdateChecker {

    /** Modrinth project slug: https://modrinth.com/mod/proxytalkie */
    public static final String MODRINTH_PROJECT = "proxytalkie";

    /** Opened when the player clicks the update chat line ("MODRINTH"). */
    private static final String PAGE_URL = "https://modrinth.com/mod/" + MODRINTH_PROJECT;

    /** The join notice waits a few seconds so it's read, not lost in login text. */
    private static final long SHOW_AFTER_JOIN_MS = 3000;

    /** Newest release found by the background check; written from that thread, read on the client thread. */
    private static volatile String newerVersion = null;  // null = up to date (or can't tell)

    /**
     * started is guarded by the class lock in checkAsync; announced and joinedAt are only touched
     * by tick.
     */
    private static boolean started = false;
    private static boolean announced = false;
    private static long joinedAt = 0;

    private UpdateChecker() {}

    /**
     * Kick off the one version check for this session (no-op if the setting is
     * off or a check was already started). Called from client init.
     */
    public static synchronized void checkAsync() {
        // CONFIG must already be loaded. The setting is read once per session, so turning it on
        // later starts no check.
        if (started || !ProxVoiceClient.CONFIG.checkForUpdates) return;
        started = true;

        Thread t = new Thread(UpdateChecker::check, "ProxyTalkie-UpdateCheck");
        t.setDaemon(true); // never keep the game alive for this
        t.start();
    }

    /** Ask Modrinth for the latest released version and cache it if it's newer
     * than the locally installed version. */
    private static void check() {
        try {
            String installed = ModInfo.version();
            String minecraft = modVersion("minecraft");

            // Only consider versions built for Fabric and this Minecraft
            String query = "?loaders=" + enc("[\"fabric\"]")
                    + "&game_versions=" + enc("[\"" + minecraft + "\"]")
                    + "&include_changelog=false";

            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(System.getProperty("proxvoice.updateApi", "https://api.modrinth.com") + "/v2/project/" + MODRINTH_PROJECT + "/version" + query))
                    // Modrinth's API rules ask for an identifying User-Agent on
                    // anything automated, this mod is exactly that.
                    .header("User-Agent", "example-dev/" + MODRINTH_PROJECT + "/" + installed + " (update checker)")
                    .header("Accept", "application/json")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();

            // A fresh client is built for this one request, and send blocks only this background
            // thread, bounded by the 10-second timeouts.
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build()
                    .send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                ProxVoiceClient.LOG.info("Update check skipped: Modrinth answered {}", response.statusCode());
                return;
            }

            // The installed version is parsed before the loop; if it can't be parsed, the
            // exception reaches the outer catch and ends the check.
            Version current = parse(installed);
            Version best = null;
            String bestName = null;
            // The body must be a JSON array of objects; anything else throws and is caught below.
            for (JsonElement el : JsonParser.parseString(response.body()).getAsJsonArray()) {
                JsonObject v = el.getAsJsonObject();
                // Never advertise a beta/alpha to players who didn't ask for it.
                if (!v.has("version_type") || !"release".equals(v.get("version_type").getAsString())) continue;
                String number = v.get("version_number").getAsString();
                try {
                    Version remote = parse(number);
                    // The highest parsed version wins, and on a tie the first one seen is kept.
                    // The raw string, including any leading "v", is stored for display.
                    if (best == null || remote.compareTo(best) > 0) {
                        best = remote;
                        bestName = number;
                    }
                } catch (VersionParsingException e) {
                    ProxVoiceClient.LOG.info("ProxyTalkie error: " + e);
                    // A published version_number that can't be parsed can't be
                    // compared against mine, so neither can it win "newer".
                }
            }

            // An equal or older best release leaves newerVersion null, so no notice is shown.
            if (best != null && best.compareTo(current) > 0) {
                newerVersion = bestName;
                ProxVoiceClient.LOG.info("ProxyTalkie {} is available on Modrinth (you have {})", bestName, installed);
            } else {
                ProxVoiceClient.LOG.info("ProxyTalkie is up to date ({})", installed);
            }
        } catch (Exception e) {
            // Offline, Modrinth down, bad JSON: an update nudge is never worth surfacing.
            ProxVoiceClient.LOG.info("Update check failed: {}", e.toString());
        }
    }

    /**
     * Once after joining, if a newer version was found, print a clickable notice
     * in chat. Called every client tick; does nothing until the check has
     * landed, the player is in a world, and the grace delay has passed.
     */
    public static void tick(class_310 mc) {
        // The volatile read picks up the background thread's write. Once announced, or while
        // nothing newer is known, each tick returns here at once.
        if (announced || newerVersion == null) return;

        // Wait until actually in a world; if the player left again before the
        // delay ran out, start waiting over again for the next world join
        // instead of announcing at the menu.
        if (mc.field_1724 == null) {
            // Leaving the world resets the timer, so the three seconds start over on the next
            // join.
            joinedAt = 0;
            return;
        }

        long now = System.currentTimeMillis();
        // Example: after joining at time t, the notice goes out on the first tick where now - t ≥
        // 3000.
        if (joinedAt == 0) joinedAt = now;
        if (now - joinedAt < SHOW_AFTER_JOIN_MS) return;

        // Set before sending, so the notice appears only once per game session, even after leaving
        // and rejoining.
        announced = true;

        // Green, bold and underlined; the click opens the mod page, the hover
        // shows the new version.
        class_5250 link = class_2561.method_43470("MODRINTH")
                .method_27694(style -> style
                        .method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_30938(true)
                        .method_10958(new class_2558(class_2558.class_2559.field_11749, PAGE_URL))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Click to open the ProxyTalkie page\nNew version: " + newerVersion))));

        class_5250 message = class_2561.method_43470("[Voice UPDATE!] ").method_27695(class_124.field_1065, class_124.field_1067)
                .method_10852(class_2561.method_43470("A new version is available on ").method_27692(class_124.field_1054))
                .method_10852(link)
                .method_10852(class_2561.method_43470("! Get it now to not miss out on new features!").method_27692(class_124.field_1054));

        mc.field_1724.method_43496(class_2561.method_43470(""));  // extra new line to make it more visible to players.
        mc.field_1724.method_43496(message);
        mc.field_1724.method_43496(class_2561.method_43470(""));  // extra new line to make it more visible to players.
    }

    /**
     * Returns "0" when no mod with that id is loaded.
     */
    private static String modVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("0");
    }

    /** Parse a version string with Fabric's Version, ignoring a leading "v" or "V". */
    private static Version parse(String s) throws VersionParsingException {
        String v = s.trim();
        // For example, "v1.2.0" is parsed as "1.2.0".
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        return Version.parse(v);
    }

    /**
     * Encodes in form style with UTF-8, for use inside the query string.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
