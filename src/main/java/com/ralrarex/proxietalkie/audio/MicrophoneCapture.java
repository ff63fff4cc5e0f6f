/*
 * Runs one background capture thread that opens an input line, reads fixed 20 ms chunks, mixes
 * them to mono, resamples them to 320 samples, applies gain, measures the level and mu-law encodes
 * each frame. Each encoded frame then goes either to local playback in loopback mode or, when the
 * talk mode allows and a relay is connected, to the relay. The volatile fields hand state between
 * that thread and callers: the setters feed it the push-to-talk and loopback flags, and the
 * getters expose its level, transmit state and last error. Capture runs from start until stop
 * clears the thread field, which run and captureLoop poll.
 */
package com.ralrarex.proxietalkie.audio;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.VoiceConfig;
import com.ralrarex.proxietalkie.net.RelayConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.class_124;

/**
 * Captures the local microphone, gates it by the configured talk mode, and emits
 * 16 kHz mono mu-law frames of {@link #FRAME_SAMPLES} samples (20 ms each).
 */
public final class MicrophoneCapture implements Runnable {

    public static final float SAMPLE_RATE = 16000;
    public static final int FRAME_SAMPLES = 320; // 20 ms
    /**
     * Signed 16-bit little-endian mono at 16 kHz; every candidate format is also signed 16-bit
     * little-endian, which the byte decoding in captureLoop relies on.
     */
    public static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    /**
     * Sender id under which loopback frames are handed to playback, so the user hears their own
     * mic.
     */
    public static final UUID LOOPBACK_ID = new UUID(0, 0);

    /** Keep transmitting this long after the voice gate closes, so words aren't clipped. */
    private static final long VOICE_HANGOVER_MS = 400;
    /** Drop queued audio once more than this many frames are waiting (keeps latency bounded). */
    private static final int MAX_BACKLOG_FRAMES = 20;
    /** If an open mic delivers nothing for this long, treat it as disconnected. */
    private static final long STALL_REOPEN_MS = 2000;
    /** Warn once after this many all-zero frames (3 s) - the classic macOS TCC silence. */
    private static final int SILENCE_WARN_FRAMES = 150;

    /** Common capture formats, preferred first. The mic is opened at the first one it supports. */
    private static final AudioFormat[] CANDIDATE_FORMATS = {
            FORMAT,
            new AudioFormat(48000, 16, 1, true, false),
            new AudioFormat(44100, 16, 1, true, false),
            new AudioFormat(48000, 16, 2, true, false),
            new AudioFormat(44100, 16, 2, true, false),
            new AudioFormat(SAMPLE_RATE, 16, 2, true, false),
    };

    /**
     * Identity token for the capture thread: run and captureLoop keep going only while this equals
     * their own thread, so stop (null) or restart (a new thread) makes the old one exit.
     */
    private volatile Thread thread;
    private volatile boolean loopback;
    private volatile boolean pushToTalkHeld;
    private volatile boolean transmitting;
    /**
     * -100 is the floor reported when silent, stopped, muted or failing.
     */
    private volatile float levelDb = -100;
    private volatile String error = "";
    /**
     * Read and written only by the capture thread.
     */
    private boolean silenceWarned;

    /**
     * Does nothing while a thread is already registered; the daemon flag keeps the capture thread
     * from holding the JVM open.
     */
    public synchronized void start() {
        if (thread != null) return;
        Thread t = new Thread(this, "ProxVoice-Mic");
        t.setDaemon(true);
        t.setPriority(Thread.MAX_PRIORITY);
        thread = t;
        t.start();
    }

    /**
     * The field is cleared before the interrupt so the woken thread already sees it is no longer
     * current; transmit state and level are reset here so they read idle at once instead of after
     * the thread notices.
     */
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
        transmitting = false;
        levelDb = -100;
    }

    /**
     * Each half is synchronized on its own, so the old thread may still be closing its line while
     * the new one starts opening.
     */
    public void restart() {
        stop();
        start();
    }

    public void setPushToTalkHeld(boolean held) {
        pushToTalkHeld = held;
    }

    public void setLoopback(boolean on) {
        loopback = on;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public boolean isTransmitting() {
        return transmitting;
    }

    public float levelDb() {
        return levelDb;
    }

    /** Last microphone problem, or "" when the mic is capturing normally. */
    public String error() {
        return error;
    }

    @Override
    public void run() {
        // Each pass opens a line, runs captureLoop until it returns or throws, closes the line,
        // and after a failure waits before retrying.
        Thread me = Thread.currentThread();
        int failures = 0;
        while (thread == me) {
            VoiceConfig cfg = ProxVoiceClient.CONFIG;
            // Loopback keeps the mic open even when muted, so a muted user can still test it.
            if (cfg.muted && !loopback) {
                // Stay asleep (and mic-free) until unmuted or stopped.
                transmitting = false;
                levelDb = -100;
                // An interrupt means stop was called, so the thread exits instead of polling
                // again.
                if (!sleep(200)) return;
                continue;
            }
            TargetDataLine line = null;
            try {
                OpenedLine opened = openLine(cfg.inputDevice);
                line = opened.line;
                if (failures > 0) ProxVoiceClient.LOG.info("Microphone reconnected");
                failures = 0;
                // A silence warning survives a reopen, so it stays visible until non-zero audio
                // actually arrives.
                if (!error.startsWith("Mic is silent")) error = "";
                // Returns normally on mute or stop; a stalled mic throws IllegalStateException,
                // which lands in the catch below and counts as a failure, forcing a reopen.
                captureLoop(me, opened);
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                failures++;
                error = "Microphone unavailable: " + e.getMessage();
                transmitting = false;
                levelDb = -100;
                // Only the first failure of a streak is logged with its stack trace; later retries
                // just refresh the error text.
                if (failures == 1) ProxVoiceClient.LOG.warn("Microphone error", e);
            } finally {
                // Runs after both normal return and failure, so the device is released before any
                // backoff sleep or reopen.
                if (line != null) {
                    line.stop();
                    line.close();
                }
                // Stop may land mid-frame, after its own reset; a thread that is no longer current
                // leaves the state idle.
                if (thread != me) {
                    transmitting = false;
                    levelDb = -100;
                }
            }
            // Exponential backoff (1 s .. 10 s) so a missing mic doesn't spin.
            if (thread == me && failures > 0 && !sleep(Math.min(10000, 1000L << Math.min(failures - 1, 4)))) return;
        }
    }

    private void captureLoop(Thread me, OpenedLine opened) {
        TargetDataLine line = opened.line;
        AudioFormat fmt = opened.format;
        int channels = fmt.getChannels();
        // Device-rate frames per 20 ms chunk: 48000 * 0.02 = 960, 44100 * 0.02 = 882, 16000 * 0.02
        // = 320.
        int inFrames = Math.round(fmt.getSampleRate() * (FRAME_SAMPLES / SAMPLE_RATE));
        // Two bytes per sample per channel, e.g. 960 * 2 * 2 = 3840 bytes for 48 kHz stereo.
        int inBytes = inFrames * channels * 2;
        // These buffers are allocated once per opened line and reused for every frame, which is
        // why outgoing frames are cloned below.
        byte[] raw = new byte[inBytes];
        float[] mono = new float[inFrames];
        short[] pcm = new short[FRAME_SAMPLES];
        byte[] encoded = new byte[FRAME_SAMPLES];
        long voiceUntil = 0;
        long lastAudioAt = System.currentTimeMillis();
        int silentFrames = 0;

        while (thread == me) {
            VoiceConfig cfg = ProxVoiceClient.CONFIG;
            if (cfg.muted && !loopback) return; // unmute reopens via the outer loop

            // If we fell behind, discard the oldest audio rather than lag.
            int backlog = line.available();
            // Trims once more than 20 chunks (400 ms) are queued; skip is a whole number of
            // chunks, leaving between one and two unread, which also keeps channel alignment: with
            // inBytes 640 and backlog 13000, skip = (12360 / 640) * 640 = 12160, leaving 840
            // bytes.
            if (backlog > inBytes * MAX_BACKLOG_FRAMES) {
                int skip = ((backlog - inBytes) / inBytes) * inBytes;
                line.read(new byte[skip], 0, skip);
            }

            int off = 0;
            // Reads until the chunk is full; a zero or negative count ends the attempt early, and
            // stop breaks it between reads.
            while (off < raw.length && thread == me) {
                int n = line.read(raw, off, raw.length - off);
                if (n <= 0) break;
                off += n;
            }
            // A read that was blocked when stop came must not publish or send this chunk.
            if (thread != me) return;
            // A short read is not kept: the next pass refills raw from offset 0, brief gaps retry
            // after 10 ms, and only a gap longer than STALL_REOPEN_MS since the last full chunk
            // throws.
            if (off < raw.length) {
                // Mic stopped delivering (headset unplugged / device lost mid-session).
                if (System.currentTimeMillis() - lastAudioAt > STALL_REOPEN_MS) {
                    throw new IllegalStateException("microphone stopped sending audio (disconnected?)");
                }
                if (!sleep(10)) return;
                continue;
            }
            lastAudioAt = System.currentTimeMillis();

            // Interleaved frames -> mono average (handles stereo/mixed channel layouts).
            boolean allZero = true;
            for (int i = 0; i < inFrames; i++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    int idx = (i * channels + c) * 2;
                    // Low byte masked to 0..255, high byte sign-extended by the shift, then cast
                    // to short; e.g. bytes 0x00, 0x80 give -32768.
                    int s = (short) ((raw[idx] & 0xFF) | (raw[idx + 1] << 8));
                    if (s != 0) allZero = false;
                    sum += s;
                }
                // Channel average, e.g. left 1000 and right -200 give 400.
                mono[i] = (float) sum / channels;
            }
            // Resample to 16 kHz (box filter down / nearest up).
            resample(mono, inFrames, pcm);

            // A perfectly silent stream means the OS is blocking the mic (macOS TCC):
            // the call still "succeeds", it just hands us zeros. Tell the user instead
            // of letting them talk into the void.
            if (allZero) {
                // Fires once, on exactly the 150th consecutive all-zero chunk (150 * 20 ms = 3 s);
                // a chunk with any non-zero sample restarts the count, and the check uses raw
                // input, before gain.
                if (++silentFrames == SILENCE_WARN_FRAMES) warnSilent();
            } else {
                silentFrames = 0;
                if (error.startsWith("Mic is silent")) error = "";
            }

            float gain = cfg.micGain;
            double sumSquares = 0;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                // Gain is applied after resampling and saturated to the 16-bit range, so gain 2 on
                // a sample of 20000 gives 32767 rather than an overflowed value.
                int s = (int) (pcm[i] * gain);
                if (s > 32767) s = 32767;
                if (s < -32768) s = -32768;
                // The level is measured on these clamped samples, just before encoding.
                sumSquares += (double) s * s;
                encoded[i] = MuLaw.encode((short) s);
            }
            double rms = Math.sqrt(sumSquares / FRAME_SAMPLES);
            // An RMS below 1 is pinned to -100 instead of taking log10 of a near-zero value;
            // otherwise it is dB relative to full scale, e.g. RMS 3276.8 gives 20 * log10(0.1) =
            // -20 dB.
            float db = rms < 1.0 ? -100f : (float) (20.0 * Math.log10(rms / 32768.0));
            levelDb = db;

            // Loopback bypasses talk mode, mute and the relay: every frame goes to local playback
            // and none is sent out.
            if (loopback) {
                transmitting = true;
                // Cloned so the receiver gets its own array rather than the buffer overwritten by
                // the next frame.
                ProxVoiceClient.PLAYBACK.receive(LOOPBACK_ID, true, encoded.clone());
                continue;
            }

            long now = System.currentTimeMillis();
            // Each loud enough frame pushes the deadline 400 ms ahead; a last loud frame at t =
            // 1000 keeps sending until t = 1400, about 20 more frames.
            if (db >= cfg.activationThresholdDb) voiceUntil = now + VOICE_HANGOVER_MS;
            boolean send = switch (cfg.mode) {
                case PUSH_TO_TALK -> pushToTalkHeld;
                case VOICE_ACTIVATION -> now < voiceUntil;
                case ALWAYS_ON -> true;
            };
            RelayConnection relay = ProxVoiceClient.RELAY;
            // Mute and the relay connection are checked on every frame whatever the mode, so
            // nothing is sent without a connected relay.
            if (cfg.muted || relay == null || !relay.isConnected()) send = false;
            transmitting = send;
            // Cloned for the same reason as the loopback frame.
            if (send) relay.sendAudio(encoded.clone());
        }
    }

    /** After a few silent seconds, explain why and how to fix it (only informs once). */
    private void warnSilent() {
        // A case-insensitive substring match on the os.name property picks the platform-specific
        // wording.
        boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
        error = mac ? "Mic is silent: macOS is blocking it. Use Prism Launcher (see chat)."
                    : "Mic is silent: check it isn't muted, unplugged, or blocked in privacy settings.";
        // The error text is set on every warning, but the chat explanation is sent at most once
        // per instance.
        if (silenceWarned) return;
        silenceWarned = true;
        if (mac) {
            ProxVoiceClient.chat("Your microphone is sending complete silence. On macOS the official " +
                    "Minecraft launcher can't get microphone permission, so macOS blocks it. " +
                    "Play through Prism Launcher (prismlauncher.org) and allow the microphone when asked.",
                    class_124.field_1061);
        } else {
            ProxVoiceClient.chat("Your microphone is sending complete silence. Check it isn't muted " +
                    "or unplugged, that Windows allows apps to use the microphone " +
                    "(Settings > Privacy > Microphone), or pick another Mic in the voice menu.",
                    class_124.field_1061);
        }
    }

    /** Resample {@code count} mono floats down/up to exactly {@link #FRAME_SAMPLES} shorts. */
    private static void resample(float[] in, int count, short[] out) {
        // A 320-frame chunk, as from a 16 kHz line, is only rounded, clamped and copied.
        if (count == FRAME_SAMPLES) {
            for (int i = 0; i < FRAME_SAMPLES; i++) out[i] = clamp(in[i]);
            return;
        }
        // Each output averages the input slice from floor(i * step) up to floor((i + 1) * step);
        // for 960 inputs step is 3, so out[i] averages in[3i..3i+2], and for 882 inputs step is
        // 2.75625, so out[0] averages in[0..1] and out[1] averages in[2..4].
        double step = count / (double) FRAME_SAMPLES;
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            int from = (int) Math.floor(i * step);
            int to = (int) Math.floor((i + 1) * step);
            if (to > count) to = count;
            // With step below 1 a slice can come out empty; widening it to one sample makes
            // upsampling take the input at floor(i * step).
            if (to <= from) to = Math.min(count, from + 1);
            float sum = 0;
            for (int j = from; j < to; j++) sum += in[j];
            out[i] = clamp(sum / (to - from));
        }
    }

    private static short clamp(float v) {
        // Rounds to nearest and saturates at the 16-bit limits instead of wrapping.
        return (short) Math.max(-32768, Math.min(32767, Math.round(v)));
    }

    /**
     * The caught exception clears the interrupt status, so the false return is the only remaining
     * signal; callers treat it as a request to exit.
     */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private record OpenedLine(TargetDataLine line, AudioFormat format) {}

    /**
     * Resolves the device by exact mixer name, falling back to the system default when the name is
     * blank or not found, then opens and starts the line in the first candidate format it
     * supports.
     */
    private static OpenedLine openLine(String deviceName) throws LineUnavailableException {
        Mixer mixer = null;
        if (deviceName != null && !deviceName.isBlank()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (mi.getName().equals(deviceName)) {
                    mixer = AudioSystem.getMixer(mi);
                    break;
                }
            }
            if (mixer == null) {
                ProxVoiceClient.LOG.warn("Mic '{}' not found, using system default", deviceName);
            }
        }
        LineUnavailableException lastError = null;
        for (AudioFormat fmt : CANDIDATE_FORMATS) {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
            try {
                TargetDataLine line;
                if (mixer != null) {
                    // Unsupported formats are skipped without recording an error, so if none
                    // match, the generic message at the end is thrown.
                    if (!mixer.isLineSupported(info)) continue;
                    line = (TargetDataLine) mixer.getLine(info);
                } else {
                    if (!AudioSystem.isLineSupported(info)) continue;
                    line = (TargetDataLine) AudioSystem.getLine(info);
                }
                // Same 20 ms chunk size that captureLoop computes.
                int frameBytes = Math.round(fmt.getSampleRate() * (FRAME_SAMPLES / SAMPLE_RATE))
                        * fmt.getChannels() * 2;
                // 25 chunks of 20 ms, e.g. 25 * 640 bytes at 16 kHz mono.
                line.open(fmt, frameBytes * 25); // ~0.5 s ring buffer
                line.start();
                // Reference comparison is enough because FORMAT is itself the first candidate
                // object.
                if (fmt != FORMAT) {
                    ProxVoiceClient.LOG.info("Microphone opened at {} Hz, {} channel(s) (converted to 16 kHz mono)",
                            (int) fmt.getSampleRate(), fmt.getChannels());
                }
                return new OpenedLine(line, fmt);
            } catch (LineUnavailableException | IllegalArgumentException e) {
                // IllegalArgumentException is rewrapped so callers handle one checked type; only
                // the error from the last format tried is kept.
                lastError = e instanceof LineUnavailableException lue
                        ? lue : new LineUnavailableException(e.getMessage());
            }
        }
        throw lastError != null ? lastError : new LineUnavailableException("no microphone found");
    }

    /** Input devices the mod can actually capture from (format-compatible). */
    public static List<String> listInputDevices() {
        List<String> names = new ArrayList<>();
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                Mixer mixer = AudioSystem.getMixer(mi);
                // A mixer is listed once, at the first candidate format it can capture in; mixers
                // offering no matching target line are left out.
                for (AudioFormat fmt : CANDIDATE_FORMATS) {
                    if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, fmt))) {
                        names.add(mi.getName());
                        break;
                    }
                }
            } catch (Exception e) {
                // A mixer that throws is logged and skipped, so the remaining ones are still
                // listed.
                ProxVoiceClient.LOG.info("Audio Error! " + e);
            }
        }
        return names;
    }
}
