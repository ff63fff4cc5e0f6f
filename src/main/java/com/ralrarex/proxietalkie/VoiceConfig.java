/*
 * Holds client voice settings as public fields that Gson writes to and reads from proxvoice.json
 * in the Fabric config directory. load parses the file, replaces null fields with defaults, clears
 * a stored URL equal to DEFAULT_RELAY_URL and fills hudPosition from showHud. For a missing, empty
 * or unreadable file it builds defaults and saves them. Callers change fields directly or through
 * the mute and per-player volume helpers, then call save themselves. Both the mute list and the
 * volume map, whose keys are lowercased, compare names ignoring case.
 */
package com.ralrarex.proxietalkie;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrarex.proxietalkie.gui.HudPosition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted client settings. Stored at config/proxvoice.json.
 *
 * <p>Missing fields keep their defaults when loading. The server URL is blank by default
 * (the default relay is baked in); set it only to use your own relay.
 */
public class VoiceConfig {

    /**
     * Gson skips static fields, so GSON, FILE and the constants never appear in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("proxvoice.json");

    /** Default relay baked in. */
    public static final String DEFAULT_RELAY_URL = RelayDefaults.DEFAULT_RELAY_URL;

    /** Empty (the default) = use the built-in relay. Only set this if you run your own relay. */
    public String serverUrl = "";
    /** Optional private relay password. Blank = no password. */
    public String serverPassword = "";
    public String sessionOverride = "";

    public VoiceMode mode = VoiceMode.PUSH_TO_TALK;

    public boolean muted = false;          // mic muted
    public boolean deafened = false;       // hear nobody

    public float micGain = 1.0f;
    public float outputVolume = 1.0f;
    public float groupVolume = 1.0f;

    public float activationThresholdDb = -40.0f;

    public float fullVolumeDistance = 4.0f;
    public float maxDistance = 48.0f;

    /** Empty = default device. Otherwise the name of an input device to use. */
    public String inputDevice = "";

    /**
     * load reads this only to derive hudPosition when that field is null.
     */
    public boolean showHud = true;
    /** null until first load; loader assigns TOP_RIGHT when showHud was true else OFF. */
    public HudPosition hudPosition = null;

    public boolean useOpenAL = true;
    /** Occlusion: muffle players when a wall/terrain blocks the line to them. */
    public boolean soundPhysics = true;
    /** Occlusion also applies to group members. */
    public boolean groupSoundPhysics = true;
    /** Play a sound when you're invited to join a group. */
    public boolean inviteSound = true;

    /** Show player icons. */
    public boolean showPlayerIcons = true;
    /** Check for a newer release. */
    public boolean checkForUpdates = true;

    /** Players you've muted (by name). */
    public List<String> mutedPlayers = new ArrayList<>();

    /** Per-listener personal volume override for each player, stored as a percent keyed by
     *  lowercase name. 100 = normal, 0 = silent, up to 200 = boosted. Local only — this changes
     *  how loud YOU hear them. Empty = all at 100%. */
    public Map<String, Integer> playerVolumes = new HashMap<>();

    /** Hard cap, in percent, for a per-player volume boost. */
    public static final int MAX_PLAYER_VOLUME = 200;

    /** Backup relays to try if the main one won't connect. Empty by default. */
    public List<String> fallbackRelays = new ArrayList<>();

    /** The relay these fallbacks belong to. Blank = not yet set. */
    public String fallbackRelaysFor = "";

    /** Personal volume for a player as a percent in [0, MAX_PLAYER_VOLUME]; 100 = normal. */
    public int playerVolumePercent(String name) {
        // A null name gets 100, and the lookup lowercases the name, so with {"steve": 50} stored,
        // "Steve" returns 50.
        if (name == null) return 100;
        Integer v = playerVolumes.get(name.toLowerCase(Locale.ROOT));
        return v == null ? 100 : v;
    }

    /** Personal volume for a player as an audio gain multiplier; 1.0 = normal. */
    public float playerVolume(String name) {
        // E.g. 150 percent gives 1.5f and 0 gives 0.0f.
        return playerVolumePercent(name) / 100f;
    }

    /** Sets a player's personal volume percent (clamped to [0, MAX_PLAYER_VOLUME]). 100 clears the override. */
    public void setPlayerVolumePercent(String name, int percent) {
        // Null or blank names are ignored, so no empty key is ever stored.
        if (name == null || name.isBlank()) return;
        // Clamping example: 250 becomes 200 and -5 becomes 0; storing nothing for 100 keeps the
        // map limited to real overrides.
        int p = Math.max(0, Math.min(MAX_PLAYER_VOLUME, percent));
        String key = name.toLowerCase(Locale.ROOT);
        if (p == 100) playerVolumes.remove(key); else playerVolumes.put(key, p);
    }

    /** True when you haven't pointed voice at your own relay and are using the built-in one. */
    public boolean usingDefaultRelay() {
        // A whitespace-only URL counts as unset, the same as null or empty.
        return serverUrl == null || serverUrl.isBlank();
    }

    /** The relay URL actually dialed: your own if set, otherwise the built-in default relay. */
    public String effectiveServerUrl() {
        // The custom URL is trimmed, so stray spaces in the file never reach the dialed address.
        return usingDefaultRelay() ? DEFAULT_RELAY_URL : serverUrl.trim();
    }

    /** Case-insensitive mute check. */
    public boolean isMuted(String name) {
        if (name == null) return false;
        // Scans the whole list in order, so the cost grows with the number of muted names.
        for (String m : mutedPlayers) {
            if (m.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Adds or removes a player from the local mute list. Returns true if anything
     * actually changed. Caller is responsible for {@link #save()}.
     */
    public boolean setMuted(String name, boolean mute) {
        if (name == null || name.isBlank()) return false;
        if (mute) {
            // Adding is skipped, returning false, when any case variant is present; removing
            // returns true only if removeIf matched at least one entry.
            if (isMuted(name)) return false;
            mutedPlayers.add(name);
            return true;
        }
        return mutedPlayers.removeIf(m -> m.equalsIgnoreCase(name));
    }

    public static VoiceConfig load() {
        if (Files.exists(FILE)) {
            try (Reader r = Files.newBufferedReader(FILE)) {
                // Gson starts from the no-argument constructor, so fields missing from the JSON
                // keep their declared defaults, while fields written as null become null and are
                // repaired below. An empty file makes fromJson return null, which falls through to
                // defaults.
                VoiceConfig cfg = GSON.fromJson(r, VoiceConfig.class);
                if (cfg != null) {
                    if (cfg.mode == null) cfg.mode = VoiceMode.PUSH_TO_TALK;
                    if (cfg.serverUrl == null) cfg.serverUrl = "";
                    // A stored URL equal to the built-in default is cleared so the default is used.
                    if (cfg.serverUrl.trim().equalsIgnoreCase(DEFAULT_RELAY_URL)) cfg.serverUrl = "";
                    if (cfg.serverPassword == null) cfg.serverPassword = "";
                    if (cfg.sessionOverride == null) cfg.sessionOverride = "";
                    if (cfg.inputDevice == null) cfg.inputDevice = "";
                    if (cfg.mutedPlayers == null) cfg.mutedPlayers = new ArrayList<>();
                    if (cfg.playerVolumes == null) cfg.playerVolumes = new HashMap<>();
                    if (cfg.fallbackRelays == null) cfg.fallbackRelays = new ArrayList<>();
                    if (cfg.fallbackRelaysFor == null) cfg.fallbackRelaysFor = "";
                    // Migrate legacy showHud to a position. Old boolean semantics: true = top-right shown.
                    if (cfg.hudPosition == null) {
                        // E.g. a file with showHud false and no hudPosition loads as OFF.
                        cfg.hudPosition = cfg.showHud ? HudPosition.TOP_RIGHT : HudPosition.OFF;
                    }
                    return cfg;
                }
            } catch (Exception e) {
                // Any parse or I/O failure is logged and falls through to the defaults below,
                // which are then saved over the unreadable file.
                ProxVoiceClient.LOG.warn("Could not read {}, using defaults", FILE, e);
            }
        }
        VoiceConfig cfg = new VoiceConfig();
        // Set before save so a fresh file is written with TOP_RIGHT rather than null.
        cfg.hudPosition = HudPosition.TOP_RIGHT;
        cfg.save();
        return cfg;
    }

    public void save() {
        try {
            // Creates the config directory first so the write also works when it does not exist
            // yet.
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            // Failures are logged, not thrown, so callers keep running with the in-memory values.
            ProxVoiceClient.LOG.warn("Could not save {}", FILE, e);
        }
    }
}
