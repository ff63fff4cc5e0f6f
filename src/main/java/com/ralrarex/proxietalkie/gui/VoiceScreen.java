/*
 * Builds a two-column settings screen for proximity voice chat: the left column edits the shared
 * ProxVoiceClient.CONFIG, and the right column sends group commands to the relay and shows either
 * the Enhanced Audio toggle or the reason it is unavailable. Widgets made by button and stepper
 * change the config and then call refresh, which rewrites every caption from the config and saves
 * it. updateStatus rebuilds the two status lines from relay, retry and mic-error state; it runs at
 * the end of method_25426 and on each method_25393. method_25419 turns mic loopback off and saves
 * before passing the parent screen on.
 */
package com.ralrarex.proxietalkie.gui;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.VoiceConfig;
import com.ralrarex.proxietalkie.audio.MicrophoneCapture;
import com.ralrarex.proxietalkie.audio.SoundPhysicsBridge;
import com.ralrarex.proxietalkie.audio.VoiceAcoustics;
import com.ralrarex.proxietalkie.net.RelayConnection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_6599;

/**
 * Main config + relay screen.
 */
public class VoiceScreen extends CompatScreen {
    /**
     * Width of each column and of most widgets; with a 10-pixel gap the two columns span COL_W * 2
     * + 10 = 310 pixels, which the status labels reuse as their width.
     */
    private static final int COL_W = 150;
    /**
     * Vertical step between rows: a 20-pixel widget plus 2 pixels of space.
     */
    private static final int ROW = 22;
    /** The Relay settings section is hidden. */
    private static final boolean SHOW_RELAY_SETTINGS = false;

    /**
     * Passed to field_22787.method_1507 when this screen closes.
     */
    private final class_437 parent;
    private class_4185 modeButton, micButton, hudButton, micTestButton;
    private class_4286 enhancedAudioBox, inGroupsBox;
    private class_4185 gainValue, thresholdValue;
    private class_342 groupNameBox, groupPasswordBox;
    private Label statusLabel, groupLabel;
    /**
     * Empty until method_25426 fills it, with "" at index 0 standing for the system default.
     */
    private List<String> devices = List.of();

    public VoiceScreen(class_437 parent) {
        super(class_2561.method_43470("Proximity Voice"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Every callback below captures this same object, so edits land directly in
        // ProxVoiceClient.CONFIG.
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        List<String> options = new ArrayList<>();
        // The empty entry keeps the list non-empty, so the modulo in the mic button's cycle never
        // divides by zero; refresh shows it as "System Default".
        options.add("");
        options.addAll(MicrophoneCapture.listInputDevices());
        devices = options;

        // With field_22789 = 400, left = 200 - 150 - 5 = 45 and right = 205, centring both columns
        // around a 10-pixel gap.
        int left = field_22789 / 2 - COL_W - 5;
        int right = field_22789 / 2 + 5;
        int y = 30;

        int title = field_22793.method_27525(field_22785);
        label(field_22789 / 2 - title / 2, 12, title, field_22785);

        // Left column: voice settings.
        modeButton = button(left, y, COL_W, b -> cfg.mode = cfg.mode.next());
        tooltip(modeButton, class_2561.method_43470(
                "Push to Talk: hold the key.\nAlways On: mic is always live.\nVoice Activation: sends when you speak."));
        y += ROW;

        // Checkbox callbacks do not go through refresh, so they save the config themselves.
        class_4286 muted = checkbox(left, y, class_2561.method_43470("Mute Mic"), cfg.muted, v -> {
            cfg.muted = v;
            cfg.save();
        });
        tooltip(muted, class_2561.method_43470("Checked: nobody can hear you."));

        class_4286 deafen = checkbox(left + 75, y, class_2561.method_43470("Deafen"), cfg.deafened, v -> {
            cfg.deafened = v;
            // Only turning deafen on clears ProxVoiceClient.PLAYBACK; turning it off does not.
            if (v) ProxVoiceClient.PLAYBACK.clear();
            cfg.save();
        });
        tooltip(deafen, class_2561.method_43470("Checked: you can't hear anyone."));
        y += ROW;

        // Writes cfg.outputVolume itself; see VolumeSlider for the 0 to 2 mapping.
        method_37063(new VolumeSlider(left, y, COL_W, cfg));
        y += ROW;

        // Steps of 0.1 within 0 to 4, rounded to one decimal so repeated steps do not drift: 1.0
        // minus one step gives 0.9, shown as "Mic Gain: 90%".
        gainValue = stepper(left, y,
                () -> cfg.micGain = round(Math.max(0f, cfg.micGain - 0.1f)),
                () -> cfg.micGain = round(Math.min(4f, cfg.micGain + 0.1f)));
        y += ROW;

        // Steps of 2 dB within -80 to 0: -40 becomes -42 on minus, and plus at 0 leaves it at 0.
        thresholdValue = stepper(left, y,
                () -> cfg.activationThresholdDb = Math.max(-80f, cfg.activationThresholdDb - 2f),
                () -> cfg.activationThresholdDb = Math.min(0f, cfg.activationThresholdDb + 2f));
        tooltip(thresholdValue, class_2561.method_43470(
                "Voice Activation only: how loud you must be before the mic opens."));
        y += ROW;

        // A device no longer listed gives indexOf -1, so the next pick is index 0, the system
        // default; the last entry wraps too: with ["", A, B] and B chosen, (2 + 1) % 3 = 0.
        micButton = button(left, y, COL_W, b -> {
            int idx = devices.indexOf(cfg.inputDevice);
            cfg.inputDevice = devices.get((idx + 1) % devices.size());
            // Restarts capture so the newly chosen device takes effect.
            ProxVoiceClient.MIC.restart();
        });
        y += ROW;

        hudButton = button(left, y, COL_W, b -> cfg.hudPosition = cfg.hudPosition.next());
        tooltip(hudButton, class_2561.method_43470(
                "Where the mic icon, level bar and talking heads appear. Click to change."));

        // Right column: groups.
        y = 30;
        groupNameBox = new class_342(field_22793, right, y, COL_W, 20, class_2561.method_43470("Group name"));
        groupNameBox.method_1880(24);
        hint(groupNameBox, "Group name", null);
        method_37063(groupNameBox);
        y += ROW;

        groupPasswordBox = new class_342(field_22793, right, y, COL_W, 20, class_2561.method_43470("Group password"));
        groupPasswordBox.method_1880(64);
        hint(groupPasswordBox, "Group password (optional)", null);
        method_37063(groupPasswordBox);
        y += ROW;

        // Two buttons share one column: (150 - 4) / 2 = 73 pixels each, and 73 + 4 + 73 = 150.
        int half = (COL_W - 4) / 2;
        method_37063(btn(class_2561.method_43470("Create"), b -> {
            // The name is trimmed and a blank one is refused with a chat message; the password is
            // sent as typed and may be empty.
            String name = groupNameBox.method_1882().trim();
            if (name.isEmpty()) {
                ProxVoiceClient.chat("Type a group name first.", class_124.field_1061);
                return;
            }
            ProxVoiceClient.RELAY.createGroup(name, groupPasswordBox.method_1882());
        }, right, y, half, 20));
        method_37063(btn(class_2561.method_43470("Join"), b -> {
            String name = groupNameBox.method_1882().trim();
            if (name.isEmpty()) {
                ProxVoiceClient.chat("Type a group name first.", class_124.field_1061);
                return;
            }
            ProxVoiceClient.RELAY.joinGroup(name, groupPasswordBox.method_1882());
        }, right + half + 4, y, half, 20));
        y += ROW;

        // These two act on the relay directly and do not read the text fields.
        method_37063(btn(class_2561.method_43470("Leave Group"),
                b -> ProxVoiceClient.RELAY.leaveGroup(), right, y, half, 20));
        method_37063(btn(class_2561.method_43470("List Groups"),
                b -> ProxVoiceClient.RELAY.listGroups(), right + half + 4, y, half, 20));
        y += ROW + 6;

        // A non-null reason replaces the checkbox with a grey heading and the reason text, both
        // carrying the same help tooltip.
        String unavailable = enhancedAudioUnavailableReason(cfg);
        if (unavailable != null) {
            // Show why Enhanced Audio is unavailable instead of a checkbox; the tooltip
            // explains how to fix it.
            class_2561 why = class_2561.method_43470(enhancedAudioHelp(cfg));
            Label heading = label(right, y + 1, COL_W,
                    class_2561.method_43470("Enhanced Audio").method_27692(class_124.field_1080));
            tooltip(heading, why);
            Label reason = label(right, y + 13, COL_W,
                    class_2561.method_43470(unavailable).method_27692(class_124.field_1063));
            tooltip(reason, why);
            // This branch takes 28 pixels; the checkbox branch takes 44.
            y += 28;
        } else {
            // Toggling also shows or hides the "In groups?" sub-option to match.
            enhancedAudioBox = checkbox(right, y, class_2561.method_43470("Enhanced Audio"), cfg.soundPhysics, v -> {
                cfg.soundPhysics = v;
                inGroupsBox.field_22764 = v;
                cfg.save();
            });
            tooltip(enhancedAudioBox, class_2561.method_43470(
                    "Voices echo in caves and big rooms, and sound muffled through walls. Built in: no other mod needed."));
            y += 22;
            inGroupsBox = checkbox(right + 12, y, class_2561.method_43470("In groups?"), cfg.groupSoundPhysics, v -> {
                cfg.groupSoundPhysics = v;
                cfg.save();
            });
            tooltip(inGroupsBox, class_2561.method_43470(
                    "Group voices also echo, like the place YOU are in. They stay full volume and are never muffled."));
            // Starts hidden when Enhanced Audio is off, the same rule the parent callback applies
            // on later toggles.
            inGroupsBox.field_22764 = cfg.soundPhysics;
            y += 22;
        }

        // Status block, spanning both columns below the left column and above the bottom row.
        int statusY = 30 + 7 * ROW + 2;
        statusLabel = label(left, statusY, COL_W * 2 + 10, class_2561.method_43473());
        groupLabel = label(left, statusY + 12, COL_W * 2 + 10, class_2561.method_43473());

        // Normally 26 pixels above the bottom edge, but never above statusY + 28 = 214: with a
        // height of 200 the row stays at 214 rather than covering the status lines.
        int bottom = Math.max(field_22790 - 26, statusY + 28);
        // Four 74-pixel buttons with 4-pixel gaps span 4 * 74 + 3 * 4 = 308 pixels from left.
        int quarter = 74;
        method_37063(btn(class_2561.method_43470("Key Binds..."),
                b -> field_22787.method_1507(new class_6599(this, field_22787.field_1690)),
                left, bottom, quarter, 20));
        class_4185 players = method_37063(btn(class_2561.method_43470("Players..."),
                b -> field_22787.method_1507(new PlayersScreen(this)),
                left + quarter + 4, bottom, quarter, 20));
        tooltip(players, class_2561.method_43470(
                "Turn individual players up or down, or mute them. Works nearby and in groups."));
        // Created without a caption; refresh sets "Mic Test" or "Test: ON".
        micTestButton = method_37063(btn(class_2561.method_43473(),
                b -> {
                    ProxVoiceClient.MIC.setLoopback(!ProxVoiceClient.MIC.isLoopback());
                    refresh();
                }, left + (quarter + 4) * 2, bottom, quarter, 20));
        tooltip(micTestButton, class_2561.method_43470(
                "Plays your own mic back to you through the exact same audio path, without the network. "
                        + "If this sounds clean but other players sound robotic, the problem is the network connection."));
        method_37063(btn(class_2561.method_43470("Done"),
                b -> method_25419(),
                left + (quarter + 4) * 3, bottom, quarter, 20));

        // Fills the captions and status labels that were created empty above.
        refresh();
        updateStatus();
    }

    private class_4185 button(int x, int y, int w, class_4185.class_4241 action) {
        // Wraps the action so every press is followed by refresh.
        return method_37063(btn(class_2561.method_43473(), b -> { action.onPress(b); refresh(); }, x, y, w, 20));
    }

    /**
     * Lays out "-" 20 wide at x, the value 106 wide at x + 22 and "+" at x + 130, returning the
     * middle button so refresh can set its caption.
     */
    private class_4185 stepper(int x, int y, Runnable minus, Runnable plus) {
        method_37063(btn(class_2561.method_43470("-"), b -> { minus.run(); refresh(); }, x, y, 20, 20));
        // Does nothing on press; it only displays the value.
        class_4185 value = method_37063(btn(class_2561.method_43473(), b -> {}, x + 22, y, COL_W - 44, 20));
        value.field_22763 = false;
        method_37063(btn(class_2561.method_43470("+"), b -> { plus.run(); refresh(); }, x + COL_W - 20, y, 20, 20));
        return value;
    }

    /**
     * Runs after each button or stepper press and at the end of method_25426, so the config is
     * saved on each of those.
     */
    private void refresh() {
        VoiceConfig cfg = ProxVoiceClient.CONFIG;
        modeButton.method_25355(class_2561.method_43470("Mode: " + cfg.mode.label));
        gainValue.method_25355(class_2561.method_43470("Mic Gain: " + Math.round(cfg.micGain * 100) + "%"));
        thresholdValue.method_25355(class_2561.method_43470(
                "Activation: " + Math.round(cfg.activationThresholdDb) + " dB"));
        micButton.method_25355(class_2561.method_43470("Mic: "
                + (cfg.inputDevice.isEmpty() ? "System Default" : shorten(cfg.inputDevice, 16))));
        tooltip(micButton, class_2561.method_43470(
                cfg.inputDevice.isEmpty() ? "System Default" : cfg.inputDevice));
        // Shows "HUD: Off" in grey, or "HUD: On " followed by the position label in brackets.
        hudButton.method_25355(class_2561.method_43470("HUD: ").method_10852(cfg.hudPosition == HudPosition.OFF
                ? class_2561.method_43470("Off").method_27692(class_124.field_1080)
                : class_2561.method_43470("On ").method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470("(" + cfg.hudPosition.label + ")")
                        .method_27692(class_124.field_1068))));
        micTestButton.method_25355(ProxVoiceClient.MIC.isLoopback()
                ? class_2561.method_43470("Test: ON").method_27692(class_124.field_1060)
                : class_2561.method_43470("Mic Test"));
        cfg.save();
    }

    private void updateStatus() {
        RelayConnection relay = ProxVoiceClient.RELAY;
        String label = ProxVoiceClient.CONFIG.usingDefaultRelay() ? " (default relay)" : " (custom relay)";
        // The backup relay suffix replaces the default or custom one.
        if (ProxVoiceClient.onBackupRelay()) label = " (backup relay)";
        // No default branch, so a new status constant needs a case here; Connecting gets no
        // suffix, and Disconnected omits " - " when the detail is empty.
        class_2561 status = switch (relay.status()) {
            case CONNECTED -> class_2561.method_43470("Relay: Connected" + label).method_27692(class_124.field_1060);
            case CONNECTING -> class_2561.method_43470("Relay: Connecting...").method_27692(class_124.field_1054);
            case FAILED -> class_2561.method_43470(
                    "Relay: Failed - " + relay.statusDetail() + retryText()).method_27692(class_124.field_1061);
            case DISCONNECTED -> class_2561.method_43470("Relay: Disconnected"
                    + (relay.statusDetail().isEmpty() ? "" : " - " + relay.statusDetail())
                    + retryText()).method_27692(class_124.field_1080);
        };
        String micError = ProxVoiceClient.MIC.error();
        // A mic error replaces the relay line entirely while it is non-empty.
        if (!micError.isEmpty()) status = class_2561.method_43470(micError).method_27692(class_124.field_1061);
        statusLabel.setMessage(status);

        String group = relay.groupName();
        // No group means proximity chat; otherwise name, host when known and members, e.g. "Group:
        // cave (host: A) - A, B".
        groupLabel.setMessage(group == null
                ? class_2561.method_43470("Group: none (proximity chat)").method_27692(class_124.field_1080)
                : class_2561.method_43470("Group: " + group
                + (relay.groupOwner() != null ? " (host: " + relay.groupOwner() + ")" : "")
                + " - " + String.join(", ", relay.groupMembers())).method_27692(class_124.field_1075));
    }

    @Override
    public void method_25393() {
        super.method_25393();
        groupNameBox.method_1865();
        groupPasswordBox.method_1865();
        // Runs on every call, so relay, retry and mic changes show while the screen stays open.
        updateStatus();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Stops a running mic test first, then saves so slider changes, which VolumeSlider does
        // not save, are kept.
        ProxVoiceClient.MIC.setLoopback(false);
        ProxVoiceClient.CONFIG.save();
        field_22787.method_1507(parent);
    }

    private static String retryText() {
        int s = ProxVoiceClient.secondsUntilRetry();
        // 5 gives " (retrying in 5s)"; zero or less gives "".
        return s > 0 ? " (retrying in " + s + "s)" : "";
    }

    /** Null when Enhanced Audio is available; otherwise the reason it is not, for display. */
    private static String enhancedAudioUnavailableReason(VoiceConfig cfg) {
        // enhancedAudioHelp repeats the first two checks in the same order, so the tooltip
        // explains the same reason shown here.
        if (!cfg.useOpenAL) return "Turned off in config";
        if (ProxVoiceClient.PLAYBACK.isOpenAlBroken()) return "Sound engine error";
        if (SoundPhysicsBridge.available()) return null;

        // The built-in effects need OpenAL EFX support from the sound device.
        return VoiceAcoustics.status() == VoiceAcoustics.Status.READY ? null : "Not supported here";
    }

    /**
     * Tooltip text explaining the reason given by {@link #enhancedAudioUnavailableReason}.
     */
    private static String enhancedAudioHelp(VoiceConfig cfg) {
        // Only called when a reason exists, so reaching the last return means the EFX status is
        // the cause.
        if (!cfg.useOpenAL) {
            return "\"useOpenAL\" is false in config/proxvoice.json. "
                    + "Set it to true and restart the game.";
        }
        if (ProxVoiceClient.PLAYBACK.isOpenAlBroken()) {
            return "Minecraft's sound engine refused voice playback, so voices use basic audio. "
                    + "Restart the game; if it keeps happening, check latest.log "
                    + "for \"OpenAL voice output unavailable\".";
        }
        return "Your sound device doesn't support the effects Enhanced Audio needs (OpenAL EFX).";
    }

    /**
     * Maps slider position 0..1 to output volume 0..MAX in steps of 0.05.
     */
    private static final class VolumeSlider extends class_357 {
        private static final double MAX = 2.0;
        private final VoiceConfig cfg;

        VolumeSlider(int x, int y, int width, VoiceConfig cfg) {
            super(x, y, width, 20, class_2561.method_43473(),
                    Math.max(0, Math.min(1, cfg.outputVolume / MAX)));
            this.cfg = cfg;
            // Sets the caption now, since super received empty text.
            method_25346();
        }

        private float snapped() {
            // Position 0.4137 gives 0.4137 * 2 * 20 = 16.548, rounded to 17, then 17 / 20 = 0.85,
            // shown as "Volume: 85%".
            return (float) (Math.round(field_22753 * MAX * 20) / 20.0);
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470("Volume: " + Math.round(snapped() * 100) + "%"));
        }

        @Override
        protected void method_25344() {
            // Only writes the field; saving happens in refresh or method_25419.
            cfg.outputVolume = snapped();
        }
    }

    private static float round(float v) {
        // 0.30000001 * 10 = 3.0000001, rounded to 3, gives 0.3.
        return Math.round(v * 10f) / 10f;
    }

    private static String shorten(String s, int max) {
        // Keeps max - 1 characters plus an ellipsis: a 20-character name with max 16 becomes 15
        // characters and "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }
}
