/*
 * Runs two clients against one RelayStub relay on a free local port. Alice runs through Launcher
 * in this JVM and her Java Sound playback goes to alice.wav; Bob runs in a child JVM fed lines on
 * stdin, and his OpenAL output is written to bob.wav. Both send the same 440 Hz WAV tone as their
 * microphone. Tests judge what is heard by the peak samples added to those files, and Bob's state
 * by the lines he prints. Methods run in the String order of their names, so a2_ runs before a_,
 * c2_ before c_ and f2_ before f_, and h_ runs last; each test puts positions, modes and groups
 * back for the next one.
 */
package com.ralrarex.proxietalkie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.ralrarex.proxietalkie.net.RelayConnection;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import relay.RelayStub;

/**
 * Alice runs in this JVM, Bob in a second launcher process with OpenAL writing what he hears to a WAV file;
 * both join one relay stand-in and talk through a WAV microphone.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.MethodName.class)
class RelayTest {
    static final class_310 MC = class_310.method_1551();
    static final String ALICE = "00000000-0000-0000-0000-00000000000a";
    static final String BOB = "00000000-0000-0000-0000-00000000000b";
    static Path dir;
    static RelayStub relay;
    static int port;
    static Process bob;
    static final List<String> bobOut = new ArrayList<>();
    static PrintWriter bobIn;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("proxvoice");
        // Opens and closes a socket on port 0 only to learn a free port number for the relay.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The password "pw" must match serverPassword in both configs written below.
        relay = new RelayStub(port, "pw");
        relay.start();
        Path mic = dir.resolve("tone.wav");
        // System properties for the launcher in this JVM: the microphone WAV, and the file that
        // Alice's Java Sound output is written to.
        System.setProperty("mic.wav", mic.toString());
        System.setProperty("speaker.wav", dir.resolve("alice.wav").toString());
        // One second of a 440 Hz sine at amplitude 8000, made of 16000 samples at 16 kHz, two
        // bytes each, low byte first. For example, sample 10 is 8000·sin(10·2π·440/16000) ≈
        // 8000·0.9877, which truncates to 7901.
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // 16 kHz, 16-bit, mono, signed and little-endian, matching the byte order written above;
        // the length is given in frames, here 16000.
        AudioFormat fmt = new AudioFormat(16000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2), AudioFileFormat.Type.WAVE, mic.toFile());
        // ALWAYS_ON lets both microphones send without a key held.
        String config = "{\"serverUrl\": \"ws://127.0.0.1:" + port + "\", \"serverPassword\": \"pw\", \"checkForUpdates\": false, \"mode\": \"ALWAYS_ON\"}";
        for (String who : List.of("a", "b")) {
            Files.createDirectories(dir.resolve(who));
            // The config has a single closing brace, so only Alice's copy gains useOpenAL false
            // and plays through Java Sound; Bob's copy has no useOpenAL entry.
            Files.writeString(dir.resolve(who).resolve("proxvoice.json"), who.equals("a") ? config.replace("}", ", \"useOpenAL\": false}") : config);
        }
        // OpenAL Soft settings for Bob's process: its wave backend writes what it plays to bob.wav
        // as plain 16-bit samples without dither, which is the form heard() decodes.
        Files.writeString(dir.resolve("alsoft.conf"), "[general]\nsample-type = int16\ndither = false\n[wave]\nfile = " + dir.resolve("bob.wav") + "\n");
        // Bob runs the same classpath in a fresh JVM, with his own config directory "b", the same
        // tone as microphone and no speaker.wav.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dfabric.configDir=" + dir.resolve("b"), "-Dmic.wav=" + mic, "host.Launcher", "Bob", BOB).redirectErrorStream(true);
        // Makes OpenAL Soft in Bob's process use the wave-file backend and read the settings
        // written above.
        pb.environment().put("ALSOFT_DRIVERS", "wave");
        pb.environment().put("ALSOFT_CONF", dir.resolve("alsoft.conf").toString());
        bob = pb.start();
        // Autoflush makes each line reach Bob as soon as bob() prints it.
        bobIn = new PrintWriter(bob.getOutputStream(), true);
        // Collects Bob's merged stdout and stderr line by line, under the bobOut lock that
        // expectBob and mark also take; the exception from a closed stream ends the thread
        // quietly.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(bob.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (bobOut) {
                        bobOut.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive after Bob is killed.
        reader.setDaemon(true);
        reader.start();
        // Bob places Alice at 3 64 0, matching the move Alice makes below.
        bob("join localhost:25565", "player Alice " + ALICE + " 3 64 0");

        // Set only now, after Bob was started with his own directory, so that Alice's
        // Launcher.start reads config "a".
        System.setProperty("fabric.configDir", dir.resolve("a").toString());
        Launcher.start("Alice", ALICE);
        Launcher.run("join localhost:25565");
        Launcher.run("move 3 64 0");
        // As Alice sees it, Bob at 0 64 0 is three blocks from her at 3 64 0.
        Launcher.run("player Bob " + BOB + " 0 64 0");
        // Tests start only once the relay has told Alice about Bob.
        until(() -> ProxVoiceClient.RELAY.peerIds().contains(UUID.fromString(BOB)));
    }

    @AfterAll
    static void stop() throws Exception {
        if (bob != null) {
            // Kills Bob and waits up to ten seconds for the process to end before the relay is
            // stopped.
            bob.destroyForcibly();
            bob.waitFor(10, TimeUnit.SECONDS);
        }
        relay.stop(1000);
    }

    static void bob(String... lines) {
        for (String line : lines) bobIn.println(line);
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Polls the check every 100 ms and fails after ten seconds; an exception thrown by the check
     * ends the wait at once.
     */
    static void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; Bob printed ");
            Thread.sleep(100);
        }
    }

    /** Waits for a line from Bob, counting only lines printed after the given mark. */
    static void expectBob(int from, Predicate<String> line) throws Exception {
        until(() -> {
            synchronized (bobOut) {
                // Only lines added after the mark are searched, so earlier matches do not count;
                // Math.min keeps subList in range.
                return bobOut.subList(Math.min(from, bobOut.size()), bobOut.size()).stream().anyMatch(line);
            }
        });
    }

    /**
     * Taken before Bob is sent a command, so that expectBob ignores the lines he printed earlier.
     */
    static int mark() {
        synchronized (bobOut) {
            return bobOut.size();
        }
    }

    /** The loudest left and right 16-bit samples written to a stereo WAV file during the next second and a half. */
    static int[] heard(String file) throws Exception {
        File wav = dir.resolve(file).toFile();
        // Only bytes written after this length are read, so each call measures a fresh window of
        // 1.5 s.
        long from = wav.length();
        Thread.sleep(1500);
        int[] peak = new int[2];
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // "& ~3" rounds down to whole stereo frames of four bytes, two per channel, so a
            // half-written frame at the end is dropped.
            byte[] b = new byte[(int) (f.length() - from) & ~3];
            f.seek(from);
            f.readFully(b);
            for (int i = 0; i < b.length; i += 2) {
                // Sample k = i/2 goes to channel k % 2, left for even and right for odd, which
                // holds when the window starts on a frame boundary. The bytes are little-endian
                // and the cast to short sign-extends the high one: 0x00, 0x80 gives -32768, whose
                // absolute value is 32768. With no new bytes both peaks stay 0.
                peak[i / 2 % 2] = Math.max(peak[i / 2 % 2], Math.abs((short) ((b[i] & 0xFF) | (b[i + 1] << 8))));
            }
        }
        return peak;
    }

    /** What Bob's OpenAL plays, through the wave writer. */
    static int heardByBob() throws Exception {
        int[] peak = heard("bob.wav");
        // Taking the louder channel keeps Bob's tests independent of where Alice is panned.
        return Math.max(peak[0], peak[1]);
    }

    @Test
    void a2_javaSoundAttenuatesAndPansByPosition() throws Exception {
        // Waits for Alice's right-channel peak to settle within 200 of 7932 before it is used as
        // the near reference.
        until(() -> Math.abs(heard("alice.wav")[1] - 7932) < 200);
        int[] near = heard("alice.wav");
        assertEquals(0.4, near[0] / (double) near[1], 0.02);
        // Puts Bob 28 blocks from Alice, where the right peak should fall to about 0.2066 of the
        // near one (about 1639 when near is 7932) while the left/right ratio stays near 0.4.
        Launcher.run("player Bob " + BOB + " -25 64 0");
        // Gives the new position time to take effect before the 1.5 s window starts.
        Thread.sleep(500);
        int[] far = heard("alice.wav");
        assertEquals(0.2066 * near[1], far[1], 200);
        assertEquals(0.4, far[0] / (double) far[1], 0.05);
        // Puts Bob back at 0 64 0 for the later tests.
        Launcher.run("player Bob " + BOB + " 0 64 0");
    }

    @Test
    void a_playersSeeEachOtherAndTalkIsHeardOnlyInRange() throws Exception {
        assertTrue(ProxVoiceClient.RELAY.isConnected());
        assertEquals("Bob", ProxVoiceClient.RELAY.playerName(UUID.fromString(BOB)));
        until(() -> heardByBob() > 1000);
        // Both clients must agree: Alice moves herself and Bob is told the same position, 200
        // blocks along x, where nothing should reach his wave file.
        Launcher.run("move 200 64 0");
        bob("player Alice " + ALICE + " 200 64 0");
        Thread.sleep(500);
        assertEquals(0, heardByBob());
        Launcher.run("move 3 64 0");
        bob("player Alice " + ALICE + " 3 64 0");
        until(() -> heardByBob() > 1000);
    }

    @Test
    void b_mutedOrDeafenedIsNotHeard() throws Exception {
        // M mutes Alice's microphone, and pressing it again restores sending.
        Launcher.run("press M");
        Thread.sleep(500);
        assertEquals(0, heardByBob());
        Launcher.run("press M");
        until(() -> heardByBob() > 1000);
        // Deafen on Bob's side stops his playback while Alice keeps sending.
        bob("press deafen");
        Thread.sleep(500);
        assertEquals(0, heardByBob());
        bob("press deafen");
        until(() -> heardByBob() > 1000);
    }

    @Test
    void c_groupFormsByInviteAndItsVoiceIsNotAttenuated() throws Exception {
        Launcher.run("/voice create cave");
        until(() -> "cave".equals(ProxVoiceClient.RELAY.groupName()));
        int from = mark();
        Launcher.run("/voice invite Bob");
        // Bob is told of the invite in chat, and then plays the bell sound, which his launcher
        // prints as a [sound] line.
        expectBob(from, l -> l.contains("Alice invited you to voice group \"cave\""));
        expectBob(from, l -> l.startsWith("[sound] minecraft:block.note_block.bell"));
        bob("/voice accept");
        until(() -> ProxVoiceClient.RELAY.groupMembers().contains("Bob"));
        // Alice's nameplate output marks Bob as in her group.
        assertTrue(Launcher.run("nameplates").stream().anyMatch(l -> l.contains("In group")));
        Launcher.run("move 200 64 0");
        bob("player Alice " + ALICE + " 200 64 0");
        Thread.sleep(500);
        // 200 blocks apart, Bob still hears Alice, so group voice is not cut off by distance.
        assertTrue(heardByBob() > 1000);
        bob("/voice leave");
        // After Bob leaves only Alice remains, and her own leave clears the group name.
        until(() -> ProxVoiceClient.RELAY.groupMembers().equals(List.of("Alice")));
        Launcher.run("/voice leave");
        until(() -> ProxVoiceClient.RELAY.groupName() == null);
        Launcher.run("move 3 64 0");
        bob("player Alice " + ALICE + " 3 64 0");
    }

    @Test
    void c2_passwordGroupJoinListAndRemoveByTheHostOnly() throws Exception {
        Launcher.run("/voice create den secret");
        until(() -> "den".equals(ProxVoiceClient.RELAY.groupName()));
        int from = mark();
        // Bob's chat messages print with a [chat] prefix; the listing shows one member because Bob
        // has not joined yet.
        bob("/voice join den wrong", "/voice groups");
        expectBob(from, l -> l.equals("[chat] [Voice] Wrong password for group \"den\"."));
        expectBob(from, l -> l.equals("[chat] [Voice] Groups: den (1)"));
        // Bob joins with the right password, then his remove and invite are refused because he is
        // not the host.
        bob("/voice join den secret", "/voice remove Alice", "/voice invite Alice");
        expectBob(from, l -> l.equals("[chat] [Voice] Only the group host can remove players."));
        expectBob(from, l -> l.equals("[chat] [Voice] Only the group host can invite players."));
        until(() -> ProxVoiceClient.RELAY.groupMembers().contains("Bob"));
        // The host removes Bob, which Bob is told and Alice sees in her member list.
        Launcher.run("/voice remove Bob");
        expectBob(from, l -> l.equals("[chat] [Voice] You were removed from \"den\"."));
        until(() -> ProxVoiceClient.RELAY.groupMembers().equals(List.of("Alice")));
        Launcher.run("/voice leave");
        until(() -> ProxVoiceClient.RELAY.groupName() == null);
    }

    @Test
    void d_nameplateShowsBobsMicTalkingThenMuted() throws Exception {
        // Bob's N switches him to PUSH_TO_TALK, and with no key held Alice sees his glyph in grey.
        bob("press N");
        until(() -> Launcher.run("nameplates").toString().contains("\"\uE003\" colour #E0E0E0"));
        bob("press N");
        // Back in ALWAYS_ON Bob is sending, and Alice's nameplate must show each of three green
        // frames in turn.
        for (String frame : List.of("\uE004", "\uE005", "\uE006")) {
            until(() -> Launcher.run("nameplates").toString().contains("\"" + frame + "\" colour #55FF55"));
        }
        // Once Bob is muted, his nameplate shows another glyph, in white.
        bob("press M");
        until(() -> Launcher.run("nameplates").toString().contains("\"\uE001\" colour #FFFFFF"));
        bob("press M");
    }

    @Test
    void e_pushToTalkAndVoiceActivationDecideWhatIsSent() throws Exception {
        // The mode is set on CONFIG directly, without saving, and is put back to ALWAYS_ON at the
        // end.
        ProxVoiceClient.CONFIG.mode = VoiceMode.PUSH_TO_TALK;
        Launcher.run("hold V");
        until(() -> ProxVoiceClient.MIC.isTransmitting());
        Launcher.run("release V");
        until(() -> !ProxVoiceClient.MIC.isTransmitting());
        ProxVoiceClient.CONFIG.mode = VoiceMode.VOICE_ACTIVATION;
        // At -10 dB the tone must not open sending during the whole 600 ms, while at -20 dB it
        // must.
        ProxVoiceClient.CONFIG.activationThresholdDb = -10;
        Thread.sleep(600);
        assertEquals(false, ProxVoiceClient.MIC.isTransmitting());
        ProxVoiceClient.CONFIG.activationThresholdDb = -20;
        until(() -> ProxVoiceClient.MIC.isTransmitting());
        ProxVoiceClient.CONFIG.mode = VoiceMode.ALWAYS_ON;
    }

    @Test
    void f_playersScreenSetsVolumeAndMutesOnePlayer() throws Exception {
        int from = mark();
        // Bob opens the players screen, sets Alice's volume slider to 0.25 and prints the screen,
        // where Alice is listed in green.
        bob("press \\", "click Players...", "slide Volume 0.25", "wait 200", "screen");
        expectBob(from, l -> l.endsWith("\"Alice\" colour #55FF55"));
        Thread.sleep(500);
        int half = heardByBob();
        // With the slider at 0.25 Bob's peak lies between 3000 and 5000; after it is set back to
        // 0.5 below, the peak must rise above 7000.
        assertTrue(half > 3000 && half < 5000, "peak " + half);
        // Mute on this screen silences Alice for Bob alone, and the second click undoes it.
        bob("click Mute");
        Thread.sleep(500);
        assertEquals(0, heardByBob());
        bob("click Mute", "slide Volume 0.5", "click Done", "close");
        until(() -> heardByBob() > 7000);
    }

    @Test
    void f2_playersScreenPagesWhenMorePlayersThanFit() throws Exception {
        List<WebSocket> others = new ArrayList<>();
        // Eight extra WebSocket clients say hello to the relay directly, with the same password
        // and version and a UUID from new UUID(1, i), and Alice places each of them one block
        // away.
        for (int i = 0; i < 8; i++) {
            others.add(HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port), new WebSocket.Listener() {}).get());
            others.get(i).sendText("{\"type\": \"hello\", \"uuid\": \"" + new UUID(1, i) + "\", \"name\": \"P" + i
                    + "\", \"session\": \"localhost\", \"password\": \"pw\", \"modVersion\": \"1.0.0\"}", true).get();
            Launcher.run("player P" + i + " " + new UUID(1, i) + " 1 64 1");
        }
        // Waits until Alice's relay connection reports ten peer ids.
        until(() -> ProxVoiceClient.RELAY.peerIds().size() == 10);
        Launcher.run("press \\");
        Launcher.run("click Players...");
        // The extra players do not fit on one page of the players screen, which shows two pages.
        assertTrue(Launcher.run("screen").toString().contains("\"Page 1 / 2\""));
        Launcher.run("click Next >");
        assertTrue(Launcher.run("screen").toString().contains("\"Page 2 / 2\""));
        Launcher.run("click Done");
        Launcher.run("close");
        // abort drops the extra sockets without a close handshake.
        for (WebSocket w : others) w.abort();
    }

    @Test
    void g_micTestPlaysYourOwnVoiceBack() throws Exception {
        // Alice mutes herself, so anything Bob then plays can only be his own mic test.
        Launcher.run("press M");
        Thread.sleep(500);
        bob("press \\", "click Mic Test");
        until(() -> heardByBob() > 1000);
        // Closing the screen ends the playback.
        bob("close");
        Thread.sleep(500);
        assertEquals(0, heardByBob());
        Launcher.run("press M");
    }

    @Test
    void h_wrongPasswordAndOutdatedModStopReconnecting() throws Exception {
        ProxVoiceClient.CONFIG.serverPassword = "nope";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured so the log line of the refused handshake can be found, and it is
        // restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            Launcher.run("/voice reconnect");
            until(() -> MC.chat.contains("[Voice] Wrong relay password."));
            // 1008 is the WebSocket close code for a policy violation.
            until(() -> log.toString().contains("Voice relay connection failed before it was ready (closed, code 1008"));
        } finally {
            System.setErr(err);
        }
        // A fatal error leaves the connection DISCONNECTED instead of retrying.
        until(() -> ProxVoiceClient.RELAY.status() == RelayConnection.Status.DISCONNECTED);
        assertEquals("Wrong relay password.", ProxVoiceClient.RELAY.statusDetail());
        assertTrue(ProxVoiceClient.RELAY.hasFatalError());
        ProxVoiceClient.CONFIG.serverPassword = "pw";
        // Raising relay.minVersion above 1.0.0 makes the next connect fail as too old; the
        // property is left set, and h_ is the last method by name.
        System.setProperty("relay.minVersion", "9.0.0");
        Launcher.run("/voice reconnect");
        until(() -> MC.chat.contains("[Voice] Can't connect to voice chat: your ProxyTalkie version (1.0.0) is too old."));
        assertTrue(ProxVoiceClient.RELAY.hasFatalError());
    }
}
