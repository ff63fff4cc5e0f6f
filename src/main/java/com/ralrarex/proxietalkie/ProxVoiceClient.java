/*
 * Drives the voice client from the end of every client tick. Each tick it handles key presses,
 * then does one of two things. Outside a world it pauses audio and disconnects once a grace period
 * runs out. In a world it reconnects when the session id changes, picks the next relay and paces
 * retries with a backoff, keeps the mic running, sends positions and updates spatial playback. The
 * static connection fields are shared by the tick and by the public helpers forceReconnect,
 * secondsUntilRetry and onBackupRelay. Backup relays advertised by a relay are cached in the
 * config under a hash of the main relay URL.
 */
package com.ralrarex.proxietalkie;

import com.ralrarex.proxietalkie.audio.AudioPlayback;
import com.ralrarex.proxietalkie.audio.MicrophoneCapture;
import com.ralrarex.proxietalkie.gui.VoiceHud;
import com.ralrarex.proxietalkie.gui.VoiceNameplates;
import com.ralrarex.proxietalkie.gui.VoiceScreen;
import com.ralrarex.proxietalkie.net.RelayConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.PlayerLabelRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Everything happens on the client tick: keys, the relay
 * connection, the mic, position updates and spatial playback.
 *
 * Shared instances: {@link #CONFIG}, {@link #RELAY},
 * {@link #MIC}, {@link #PLAYBACK}.
 */
public class ProxVoiceClient implements ClientModInitializer {

    /**
     * Serves as the logger name, the namespace for id(), and the middle part of every key-binding
     * translation key.
     */
    public static final String MOD_ID = "proxvoice";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /**
     * All four are set in onInitializeClient and are null before it runs, so every method here
     * that reads them depends on that setup.
     */
    public static VoiceConfig CONFIG;
    public static RelayConnection RELAY;
    public static MicrophoneCapture MIC;
    public static AudioPlayback PLAYBACK;

    /**
     * For example, id("hud") names "hud" in the "proxvoice" namespace.
     */
    public static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    // --- keybindings --------------------------------------------------------
    private static class_304 pushToTalkKey;
    private static class_304 toggleAlwaysOnKey;
    private static class_304 cycleModeKey;
    private static class_304 muteKey;
    private static class_304 deafenKey;
    private static class_304 openMenuKey;

    // --- connection bookkeeping --------------------------------------------
    private static long nextConnectAttempt = 0;
    private static int connectFailures = 0;
    private static final long RETRY_EVERY_MS = 15_000;    // after one full pass over all relays

    // position in the list of relays we try in order (main + backup fallbacks)
    private static int relayIndex = 0;       // next relay to try
    /**
     * Read by onBackupRelay: index 0 is always the main relay, because relayCandidates adds it
     * first.
     */
    private static int currentRelayIndex = 0;    // the relay we last tried / are on

    /** When the current connection came up. A connection that drops within QUICK_DROP_MS counts as a
        quick drop, and each quick drop in a row lengthens the wait before the next reconnect. */
    private static long connectedSince = 0;
    private static int quickDrops = 0;   // connections that dropped almost at once, in a row
    private static final long QUICK_DROP_MS = 30_000;  // a drop within 30s counts as quick
    private static int tickCounter = 0;

    // After leaving a world, pause voice but keep the connection for this long before dropping it,
    // so a quick rejoin doesn't have to reconnect.
    private static final long WORLD_SWITCH_GRACE_MS = 20_000;
    /**
     * Zero means no exit is being timed; it is stamped on the first tick spent outside a world.
     */
    private static long leftWorldAt = 0;

    /** The session we are currently connected to; when the session id changes we reconnect under the new one.
     */
    private static String connectedSession = null;

    @Override
    public void onInitializeClient() {
        // The config must load first, because UpdateChecker.checkAsync below reads its
        // checkForUpdates flag.
        CONFIG = VoiceConfig.load();
        RELAY = new RelayConnection();
        MIC = new MicrophoneCapture();
        PLAYBACK = new AudioPlayback();

        String category = "key.category.proxvoice.voice";
        // Each binding gets a translation key such as "key.proxvoice.push_to_talk" under one
        // shared category.
        pushToTalkKey = key("push_to_talk", GLFW.GLFW_KEY_V, category);
        toggleAlwaysOnKey = key("toggle_always_on", GLFW.GLFW_KEY_N, category);
        cycleModeKey = key("cycle_mode", class_3675.field_16237.method_1444(), category);
        muteKey = key("mute", GLFW.GLFW_KEY_M, category);
        deafenKey = key("deafen", class_3675.field_16237.method_1444(), category);
        openMenuKey = key("open_menu", GLFW.GLFW_KEY_BACKSLASH, category);

        VoiceHud.register();
        PlayerLabelRenderCallback.EVENT.register(VoiceNameplates::render);
        VoiceCommands.register();
        UpdateChecker.checkAsync();

        // From here on, onTick is the only place the tick-driven connection state changes, apart
        // from the public helpers further down.
        ClientTickEvents.END_CLIENT_TICK.register(ProxVoiceClient::onTick);
        LOG.info("Proximity Voice loaded");
    }

    private static class_304 key(String name, int defaultKey, String category) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                "key." + MOD_ID + "." + name, class_3675.class_307.field_1668, defaultKey, category));
    }

    private static void onTick(class_310 mc) {
        // Keys are read first so that a mode or mute toggle takes effect in the same tick. The
        // update checker runs even outside a world so it can restart its join timer.
        handleKeys(mc);
        UpdateChecker.tick(mc);

        // Both fields must be non-null, because later steps in this tick dereference them without
        // checking again.
        boolean inWorld = mc.field_1724 != null && mc.field_1687 != null;

        long now = System.currentTimeMillis();

        // --- left the world: pause all audio, and drop the connection only
        //     if we don't re-enter within the grace window.
        if (!inWorld) {
            // Stopping and clearing repeats on every tick spent outside a world, not only on the
            // first.
            MIC.stop();
            PLAYBACK.setActive(false);
            PLAYBACK.clear();

            if (leftWorldAt == 0) leftWorldAt = now;
            // Example: if the player left at time t, the tick at t+20,001 ms disconnects and
            // resets the backoff state, so the next join starts fresh. Later ticks repeat the
            // reset, but the status check keeps disconnect from being called twice.
            if (now - leftWorldAt > WORLD_SWITCH_GRACE_MS) {
                if (RELAY.status() != RelayConnection.Status.DISCONNECTED) RELAY.disconnect();
                connectedSession = null;
                nextConnectAttempt = 0;
                connectFailures = 0;
                connectedSince = 0;
                quickDrops = 0;
            }
            return; // nothing else to do while out of the world
        }
        // Resetting the stamp gives the next exit a full grace window of its own.
        leftWorldAt = 0; // back in a world
        PLAYBACK.setActive(true); // re-enable audio once we're in a world again
        // --- session changed (e.g. another server): reconnect under the new one ---
        String session = sessionId(mc);
        // This only fires when an attempt was already made under another id, for example after
        // joining a different server.
        if (connectedSession != null && !connectedSession.equals(session)) {
            // If the relay is already disconnected, nothing is reset here; the reconnect branch
            // below connects under the new id and records it.
            if (RELAY.status() != RelayConnection.Status.DISCONNECTED) {
                RELAY.disconnect(); // next attempt connects under the new session
                connectedSession = null;
                nextConnectAttempt = 0;
                connectedSince = 0;
            }
        }

        // --- relay connection lifecycle ---
        RelayConnection.Status status = RELAY.status();
        if (status == RelayConnection.Status.CONNECTED) {
            connectFailures = 0;
            relayIndex = 0; // connected; restart the list from the top next time
            // The connect time is stamped only on the first tick seen as connected.
            if (connectedSince == 0) connectedSince = now;
            // stayed up over a minute: forget past quick drops.
            if (quickDrops > 0 && now - connectedSince > 60_000) quickDrops = 0;
        } else {
            // A nonzero stamp while not connected means this is the first tick after a drop.
            // Because of the else-if, that tick only records the drop, so a reconnect comes one
            // tick later at the earliest.
            if (connectedSince != 0) {  // went from connected to dropped
                if (now - connectedSince < QUICK_DROP_MS) {
                    quickDrops++; // only a connection that dropped soon after connecting raises the penalty
                    // The wait doubles and is capped: 1 quick drop gives 5 s, 2 give 10 s, 3 give
                    // 20 s, 4 give 40 s, and 5 or more give 5,000<<4 = 80 s, cut to 60 s. A drop
                    // after 30 s or more leaves the schedule alone.
                    long wait = Math.min(60_000, 5_000L << Math.min(quickDrops - 1, 4)); // every quick drop doubles the wait
                    nextConnectAttempt = now + wait;  // hold off this long before reconnecting
                    LOG.warn("Voice connection keeps dropping (time #{}): waiting {}s before reconnecting",
                            quickDrops, wait / 1000);
                }
                connectedSince = 0;
            }
            // Reconnect after a disconnect or failed connect, unless the relay reported a fatal error.
            else if ((status == RelayConnection.Status.DISCONNECTED || status == RelayConnection.Status.FAILED)
                    && !RELAY.hasFatalError() && now >= nextConnectAttempt) {
                List<String> relays = relayCandidates();
                // The list always holds at least the main relay, so its size is never zero. The
                // modulo also covers a relayIndex left past the end after the list shrank.
                int index = relayIndex % relays.size();
                RELAY.connect(relays.get(index), CONFIG.usingDefaultRelay(), mc.field_1724.method_5667(),
                        mc.field_1724.method_5477().getString(), session, CONFIG.serverPassword);
                currentRelayIndex = index;
                connectedSession = session;
                connectFailures++;
                // Example with [main, b1, b2]: main is tried and the next try comes 1 s later on
                // b1, then 1 s later on b2. After b2, relayIndex reaches 3, wraps to 0, and the
                // next pass waits 15 s.
                relayIndex = index + 1;
                boolean triedAll = relayIndex >= relays.size();
                if (triedAll) relayIndex = 0; // wrapped the whole set: rest before the next pass
                nextConnectAttempt = now + (triedAll ? RETRY_EVERY_MS : 1_000); // a quick hop to the next backup, not the full pause
            }
        }

        // --- mic --------------------------------------------------------
        MIC.start(); // the mic stays started while in a world; push-to-talk state is passed on every tick
        MIC.setPushToTalkHeld(pushToTalkKey.method_1434());

        // --- network keepalive + position ---------------------------------
        RELAY.syncStatus();
        // The counter only advances on ticks spent in a world, so sends keep to every fifth of
        // those ticks.
        if (++tickCounter % 5 == 0) { // ~4 position pings per second
            RELAY.sendPosition(mc.field_1724.method_23317(), mc.field_1724.method_23320(), mc.field_1724.method_23321(),
                    mc.field_1687.method_27983().toString());
        }

        PLAYBACK.updateSpatial(mc);
    }

    private static void handleKeys(class_310 mc) {
        // Each loop repeats for as long as its key call returns true, so every press it reports is
        // handled within this tick.
        while (openMenuKey.method_1436()) {
            mc.method_1507(new VoiceScreen(null));
        }
        while (toggleAlwaysOnKey.method_1436()) {
            // Any mode other than always-on switches to always-on, and always-on switches to
            // push-to-talk.
            CONFIG.mode = (CONFIG.mode == VoiceMode.ALWAYS_ON) ? VoiceMode.PUSH_TO_TALK : VoiceMode.ALWAYS_ON;
            CONFIG.save();
            chat("Voice mode: " + CONFIG.mode.label, class_124.field_1054);
        }
        while (cycleModeKey.method_1436()) {
            CONFIG.mode = CONFIG.mode.next();
            CONFIG.save();
            chat("Voice mode: " + CONFIG.mode.label, class_124.field_1054);
        }
        while (muteKey.method_1436()) {
            CONFIG.muted = !CONFIG.muted;
            CONFIG.save();
            chat(CONFIG.muted ? "Microphone muted" : "Microphone unmuted",
                    CONFIG.muted ? class_124.field_1061 : class_124.field_1060);
        }
        while (deafenKey.method_1436()) {
            CONFIG.deafened = !CONFIG.deafened;
            // Deafening also drops current playback at once; undeafening restores nothing.
            if (CONFIG.deafened) PLAYBACK.clear();
            CONFIG.save();
            chat(CONFIG.deafened ? "Deafened" : "Undeafened",
                    CONFIG.deafened ? class_124.field_1061 : class_124.field_1060);
        }
    }

    /** The session id for the current world: manual override, else the server
     *  address, else a singleplayer-specific slot. */
    public static String sessionId(class_310 mc) {
        // A non-blank override wins and is trimmed and lowercased, so " MyGroup " becomes
        // "mygroup".
        if (CONFIG.sessionOverride != null && !CONFIG.sessionOverride.isBlank())
            return CONFIG.sessionOverride.trim().toLowerCase(Locale.ROOT);
        class_642 server = mc.method_1558();
        if (server != null && server.field_3761 != null && !server.field_3761.isBlank())
            return sessionFromAddress(server.field_3761);
        // Every singleplayer world, and any server entry without an address, shares this one id.
        return "singleplayer";
    }

    /** Two-part public suffixes under which a domain is one more label long
     *  (a site under "com.au" keeps three labels, not two). Anything not
     *  listed falls back to the two-label rule. */
    private static final Set<String> TWO_PART_SUFFIXES = Set.of(
            "co.uk", "org.uk", "me.uk", "ac.uk", "gov.uk", "ltd.uk", "plc.uk",
            "com.au", "net.au", "org.au",
            "co.nz", "net.nz", "org.nz",
            "com.br", "net.br", "com.mx", "com.ar",
            "co.za",
            "co.jp", "ne.jp", "or.jp",
            "co.kr", "or.kr",
            "com.cn", "net.cn",
            "com.tw", "com.hk", "com.sg", "com.my",
            "co.in", "net.in",
            "com.tr", "com.pl", "com.ua",
            "co.il",
            "com.ph",
            "co.id");

    /**
     * Collapse a server address into a session id: the site the address
     * belongs to. The last two labels are kept (three under a listed two-part
     * suffix), so subdomains of one site share a session. A bare IP is kept
     * whole, and a port is dropped.
     */
    static String sessionFromAddress(String address) {
        // Example: "Play.Example.co.uk:25565" is lowercased, loses its port, and splits into
        // [play, example, co, uk]. Its tail "co.uk" is listed, so three labels are kept and the
        // result is "example.co.uk".
        String host = address.trim().toLowerCase(Locale.ROOT);
        // "[::1]:25565" gives "::1". With no closing bracket, the host is returned whole, bracket
        // included.
        if (host.startsWith("[")) {                 // [v6]:port
            int end = host.indexOf(']');
            return end > 0 ? host.substring(1, end) : host;
        }
        int colon = host.indexOf(':');              // host:port (single colon only; bare IPv6 passes through whole)
        // An address with two or more colons, such as "::1", keeps them all and is returned whole
        // below.
        if (colon >= 0 && host.indexOf(':', colon + 1) < 0) host = host.substring(0, colon);
        // A trailing dot is dropped, so "example.com." matches "example.com".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // bare IP (or bare IPv6): the labels aren't a hierarchy
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) return host;

        String[] labels = host.split("\\.");
        // Names such as "localhost" or "example.com" come back unchanged.
        if (labels.length <= 2) return host;
        String tail = labels[labels.length - 2] + "." + labels[labels.length - 1];
        // Example: "a.b.example.com" has the tail "example.com", which is not listed, so two
        // labels are kept and the result is "example.com".
        int keep = TWO_PART_SUFFIXES.contains(tail) ? 3 : 2;
        return String.join(".", Arrays.copyOfRange(labels, labels.length - keep, labels.length));
    }

    /**
     * Every relay we try on connect, in order. The main relay always goes first; the cached
     * fallback relays follow only if they were received for the current main relay, since
     * another relay's list is meaningless.
     */
    private static List<String> relayCandidates() {
        List<String> list = new ArrayList<>();
        String main = CONFIG.effectiveServerUrl();
        list.add(main);
        // After the main relay changes, the old cached list stays unused until the new relay
        // advertises its own.
        if (fingerprint(main).equals(CONFIG.fallbackRelaysFor)) {
            // skip null or blank entries and relays already in the list,
            // or we'd try one relay twice per pass
            for (String r : CONFIG.fallbackRelays) {
                if (r == null || r.isBlank()) continue;
                boolean dup = false;
                // Duplicates are judged by RelayConnection.sameRelay, not by string equality.
                for (String have : list) if (RelayConnection.sameRelay(have, r)) dup = true;
                if (!dup) list.add(r);
            }
        }
        return list;
    }

    /** Identifies the main relay the cached fallback list was received for. */
    private static String fingerprint(String url) {
        // Case and surrounding whitespace don't change the fingerprint, and null is hashed as an
        // empty string.
        return Integer.toHexString((url == null ? "" : url.trim().toLowerCase(Locale.ROOT)).hashCode());
    }

    /**
     * Cache the backup relays the relay advertised, keyed to the current main relay. May be called
     * off-thread; the work runs on the client thread.
     */
    public static void onRelayList(List<String> relays) {
        // Running on the client thread keeps CONFIG changes in step with the tick. The relays list
        // is only read later, inside the queued task.
        class_310.method_1551().execute(() -> {
            String main = CONFIG.effectiveServerUrl();
            List<String> backups = new ArrayList<>();
            for (String r : relays) {
                // The main relay itself is removed because relayCandidates always adds it first.
                if (!r.isEmpty() && !RelayConnection.sameRelay(r, main)) backups.add(r);
            }
            // save only if the list or the relay it belongs to changed
            String key = fingerprint(main);
            // List equality depends on order, so the same relays in a new order are saved too.
            if (!backups.equals(CONFIG.fallbackRelays) || !key.equals(CONFIG.fallbackRelaysFor)) {
                CONFIG.fallbackRelays = backups;
                CONFIG.fallbackRelaysFor = key;
                CONFIG.save();
            }
        });
    }

    /** True while connected via a fall-back relay, rather than the main one. */
    public static boolean onBackupRelay() {
        return RELAY.status() == RelayConnection.Status.CONNECTED && currentRelayIndex > 0;
    }

    /** Seconds until the next connect attempt, 0 if we're connected, connecting, stopped by a fatal
        error, or an attempt is due now. */
    public static int secondsUntilRetry() {
        RelayConnection.Status s = RELAY.status();
        if (s == RelayConnection.Status.CONNECTED || s == RelayConnection.Status.CONNECTING || RELAY.hasFatalError())
            return 0;
        long left = nextConnectAttempt - System.currentTimeMillis();
        // Rounds up to whole seconds: 1 ms left gives 1, 15,000 ms gives 15, and 15,001 ms gives
        // 16.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** Drop the connection and retry on the next tick, ignoring the drop-streak cooldown. */
    public static void forceReconnect() {
        RELAY.disconnect();
        connectedSession = null; // the next tick rebuilds the session id and reconnects
        RELAY.clearFatalError(); // try again even after a fatal error
        nextConnectAttempt = 0;
        connectFailures = 0;
        // With the index back at 0, the main relay is tried first on the next tick, since
        // nextConnectAttempt is 0.
        relayIndex = 0; // start the relay list over from the top
        quickDrops = 0; // manual reconnect clears the anti-flap cooldown
        connectedSince = 0;
    }

    public static void chat(String message, class_124 color) {
        class_310 mc = class_310.method_1551();
        // The message is built on the client thread and dropped when there is no player to show it
        // to.
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_43496(
                        class_2561.method_43470("[Voice] ").method_27692(class_124.field_1065)
                                .method_10852(class_2561.method_43470(message).method_27692(color)));
            }
        });
    }
}
