/*
 * Starts one Alice client in this JVM with its config in a temporary directory and adds Bob as a
 * nearby player. Each test then drives chat commands, key presses, menu clicks or HUD drawing
 * through Launcher.run. It reads the results from the client's chat list, its open screen and the
 * saved proxvoice.json. All tests share that one client and config, so several of them put back
 * what they change: M and N are pressed twice, Bob is unmuted and the HUD corner is reset.
 */
package com.ralrarex.proxietalkie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrarex.proxietalkie.audio.MuLaw;
import com.ralrarex.proxietalkie.gui.HudPosition;
import com.ralrarex.proxietalkie.gui.PlayersScreen;
import com.ralrarex.proxietalkie.gui.VoiceScreen;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One player started the way the game starts the mod, driven by typed lines; no relay is running. */
class LauncherTest {
    /**
     * The client object that Launcher drives: chat holds the chat lines the tests read, and
     * field_1755 holds the open screen, or null when none is open.
     */
    static final class_310 MC = class_310.method_1551();
    static final String BOB = "00000000-0000-0000-0000-00000000000b";
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("proxvoice");
        // Must be set before Launcher.start, so the client reads and saves proxvoice.json in the
        // temp directory, where saved() looks.
        System.setProperty("fabric.configDir", dir.toString());
        // checkForUpdates false keeps the update check out of these tests.
        Files.writeString(dir.resolve("proxvoice.json"), "{\"serverUrl\": \"ws://127.0.0.1:9\", \"checkForUpdates\": false}");
        Launcher.start("Alice", null);
        Launcher.run("join localhost:25565");
        // Bob at 3 64 0 is the player that the volume, mute and suggestion tests name.
        Launcher.run("player Bob " + BOB + " 3 64 0");
    }

    static String lastChat() {
        // Throws IndexOutOfBoundsException if nothing has reached chat yet.
        return MC.chat.get(MC.chat.size() - 1);
    }

    static String saved() throws Exception {
        return Files.readString(dir.resolve("proxvoice.json"));
    }

    @Test
    void helpListsTheCommands() throws Exception {
        Launcher.run("/voice help");
        assertTrue(MC.chat.contains("[Voice] /voice groups - list groups"), MC.chat.toString());
    }

    @Test
    void versionComesFromFabricModJson() {
        assertEquals("1.0.0", ModInfo.version());
    }

    @Test
    void volumeCommandSavesAndRefusesBadInput() throws Exception {
        Launcher.run("/voice volume Bob 150");
        // Setting "Bob" and then reading "bob" passes only if player names are matched without
        // regard to case.
        assertEquals(150, VoiceConfig.load().playerVolumePercent("bob"));
        Launcher.run("/voice volume Bob 300");
        // The value 300 is refused with the integer argument's range error for an upper bound of
        // 200.
        assertEquals("Integer must not be more than 200, found 300", lastChat());
        Launcher.run("/voice volume Alice 50");
        assertTrue(lastChat().startsWith("[Voice] That's you!"), lastChat());
        Launcher.run("/voice volume");
        // With neither a name nor a value, the dispatcher ends on a node that has no command, so
        // it throws "Unknown or incomplete command".
        assertEquals("Unknown or incomplete command", lastChat());
    }

    @Test
    void muteCommandsKeepTheListAndRefuseYourself() throws Exception {
        Launcher.run("/voice mute Bob");
        assertTrue(saved().contains("\"Bob\""));
        Launcher.run("/voice muted");
        assertEquals("[Voice] Muted: Bob", lastChat());
        // Lower-case "alice" is still recognised as the local player.
        Launcher.run("/voice mute alice");
        assertTrue(lastChat().contains("You can't mute yourself"));
        // Unmuting "bob" clears the entry saved as "Bob", so the second unmute finds nothing to
        // remove.
        Launcher.run("/voice unmute bob");
        assertFalse(ProxVoiceClient.CONFIG.isMuted("Bob"));
        Launcher.run("/voice unmute Bob");
        assertEquals("[Voice] Bob isn't muted.", lastChat());
    }

    @Test
    void relayCommandsNeedAConnectionOrAnInvite() throws Exception {
        Launcher.run("/voice create cave");
        assertEquals("[Voice] Not connected to the voice relay.", lastChat());
        Launcher.run("/voice accept");
        assertEquals("[Voice] You don't have any group invites.", lastChat());
    }

    @Test
    void suggestionsCompleteSubcommandsAndNearbyPlayers() throws Exception {
        // Both subcommands that begin with "mu" come back as one space-joined string.
        assertEquals(List.of("mute muted"), Launcher.run("suggest /voice mu"));
        // The lower-case prefix completes to the nearby player added in start().
        assertEquals(List.of("Bob"), Launcher.run("suggest /voice invite b"));
    }

    @Test
    void keysToggleModeAndMuteAndAreSaved() throws Exception {
        boolean muted = ProxVoiceClient.CONFIG.muted;
        Launcher.run("press M");
        // Reads the file back, so the test checks what was saved and not only the in-memory
        // config.
        assertEquals(!muted, VoiceConfig.load().muted);
        Launcher.run("press M");
        VoiceMode mode = ProxVoiceClient.CONFIG.mode;
        Launcher.run("press N");
        // Expects ALWAYS_ON to become PUSH_TO_TALK, and any other mode to become ALWAYS_ON.
        assertEquals(mode == VoiceMode.ALWAYS_ON ? VoiceMode.PUSH_TO_TALK : VoiceMode.ALWAYS_ON, VoiceConfig.load().mode);
        Launcher.run("press N");
    }

    @Test
    void menuScreenChangesConfigAndOpensPlayers() throws Exception {
        // The Java literal is a single backslash, the key that opens VoiceScreen.
        Launcher.run("press \\");
        assertTrue(MC.field_1755 instanceof VoiceScreen);
        VoiceMode mode = ProxVoiceClient.CONFIG.mode;
        Launcher.run("click Mode");
        assertEquals(mode.next(), VoiceConfig.load().mode);
        Launcher.run("click +");
        assertEquals(1.1f, ProxVoiceClient.CONFIG.micGain, 1e-6);
        Launcher.run("type Group_name cave");
        // Create with a typed name still needs the relay, so it gives the same not-connected
        // message as the command.
        Launcher.run("click Create");
        assertEquals("[Voice] Not connected to the voice relay.", lastChat());
        Launcher.run("click Players...");
        assertTrue(MC.field_1755 instanceof PlayersScreen);
        Launcher.run("click Done");
        assertTrue(MC.field_1755 instanceof VoiceScreen);
        Launcher.run("click Done");
        // Done on PlayersScreen returns to VoiceScreen, and Done there closes the screen, leaving
        // null.
        assertEquals(null, MC.field_1755);
    }

    @Test
    void hudDrawsInItsCornerOrNotAtAll() throws Exception {
        ProxVoiceClient.CONFIG.hudPosition = HudPosition.OFF;
        // With OFF the HUD records no draw calls at all.
        assertEquals(List.of(), Launcher.run("hud"));
        ProxVoiceClient.CONFIG.hudPosition = HudPosition.BOTTOM_LEFT;
        assertEquals("fill 4,250-16,266 #80000000", Launcher.run("hud").get(0));
        // Restores a corner, because CONFIG is shared with the other tests.
        ProxVoiceClient.CONFIG.hudPosition = HudPosition.TOP_RIGHT;
    }

    @Test
    void muLawRoundTripKeepsSignAndStaysWithinItsStep() {
        assertEquals(0, MuLaw.decode(MuLaw.encode((short) 0)));
        // The counter is an int so that it can pass 32767 and stop; a short counter would wrap and
        // loop forever.
        for (int s = -32768; s <= 32767; s++) {
            int back = MuLaw.decode(MuLaw.encode((short) s));
            // The allowed error grows with the sample: for s = 1600 the decoded value may be off
            // by 1600/16 + 8 = 108, and near zero by at most 8.
            assertTrue(Math.abs(back - s) <= Math.abs(s) / 16 + 8, s + " came back as " + back);
        }
    }
}
