/*
 * Plays incoming voice frames with one stream per speaker UUID. receive() queues mu-law frames
 * into a SpeakerStream, whose own daemon thread decodes them and writes them to a VoiceOutput;
 * createOutput picks either a positioned OpenAL source or a Java Sound line panned in software.
 * updateSpatial stores the listener position and each speaker's gains, world position and volume
 * in concurrent maps, which the playback threads read on every write; it also closes streams idle
 * for more than 10 s. Each playback thread keeps an adaptive jitter cushion, drops frames to bound
 * latency, and reopens its output with backoff after failures. Once building an OpenAL output
 * fails, every later output uses Java Sound.
 */
package com.ralrarex.proxietalkie.audio;

import com.ralrarex.proxietalkie.ProxVoiceClient;
import com.ralrarex.proxietalkie.VoiceConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.class_1657;
import net.minecraft.class_310;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Per-speaker voice playback with distance attenuation and panning.
 *
 * Each speaker has its own queue and playback thread. When the queue runs dry, output pauses
 * and a cushion of targetFrames frames is buffered before playing again. The cushion grows
 * when the queue runs dry shortly after resuming (an underrun), up to MAX_TARGET_FRAMES,
 * and shrinks back towards MIN_TARGET_FRAMES after SHRINK_AFTER_MS without underruns.
 */
public final class AudioPlayback {

    /**
     * Format of every Java Sound line: 16 kHz, 16-bit, 2 channels, signed, little-endian, which
     * matches the low-byte-first packing in JavaSoundOutput.write.
     */
    public static final AudioFormat OUT_FORMAT = new AudioFormat(MicrophoneCapture.SAMPLE_RATE, 16, 2, true, false);

    /**
     * Passed to alBufferData, and must agree with FRAME_SAMPLES for a frame to last 20 ms (320 /
     * 16000 = 0.02 s); the cushion and wait arithmetic below assume 20 ms per frame.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = MicrophoneCapture.FRAME_SAMPLES; // 20 milliseconds of mono PCM16

    private static final int MIN_TARGET_FRAMES = 4;            // 80 ms — minimum cushion (= 4 × 20 ms)
    private static final int MAX_TARGET_FRAMES = 10;           // 200ms — upper limit when underruns persist
    private static final long SHRINK_AFTER_MS = 20_000L;      // Shrink the cushion after 20 s without underruns
    // When the queue comes to life again within this many milliseconds of running out, it is counted as an underrun.
    // Beyond this, the gap is treated as a pause in speech and the cushion is left unchanged.
    private static final long GAP_IS_UNDERRUN_MS = 400L;
    // Frames pending in the queue plus the output beyond this are dropped to bound latency
    // (~500ms of headroom, 25 × 20ms).
    private static final int MAX_BEHIND_FRAMES = 25;
    private static final long STATS_INTERVAL_MS = 10_000L;    // Interval for per-speaker playback stats logging
    /**
     * Only checked inside updateSpatial, so idle streams are closed only while that method keeps
     * being called.
     */
    private static final long STREAM_IDLE_CLOSE_MS = 10_000L;

    /**
     * Filled lazily by receive(); an entry is removed either by the idle check in updateSpatial or
     * by clear().
     */
    private final Map<UUID, SpeakerStream> streams = new ConcurrentHashMap<>();
    // L/R gains from distance and orientation, computed on the main thread and read by the Java Sound output.
    private final Map<UUID, float[]> spatialGains = new ConcurrentHashMap<>();
    // Per-speaker volume, looked up on the main thread and cached for the playback threads.
    private final Map<UUID, Float> speakerVolumes = new ConcurrentHashMap<>();
    // Upper gain limit of an OpenAL source
    private static final float MAX_SOURCE_GAIN = 4.0F;
    // Speaker world positions for OpenAL output and built-in acoustics (VoiceAcoustics)
    private final Map<UUID, double[]> spatialPositions = new ConcurrentHashMap<>();
    /**
     * Read by OpenAlOutput.place for group voice; it stays null until updateSpatial has run once
     * with field_1724 and field_1687 both present.
     */
    private volatile double[] listenerPos = null;//Listener position, used for group voice sound physics
    /**
     * Only gates receive(); streams that already exist keep playing whatever frames they have
     * queued.
     */
    private volatile boolean active = true;
    /**
     * Set only in createOutput and never reset, so it is shared by all speakers for the life of
     * this object.
     */
    private volatile boolean openAlBroken = false;  // OpenAL starts failing → Permanently fall back to Java Sound

    public void setActive(boolean active) { this.active = active; }

    /** Whether OpenAL output failed and Java Sound is used instead. */
    public boolean isOpenAlBroken() { return openAlBroken; }

    /**
     * Frames are dropped before queuing while inactive or deafened. The first frame from a new
     * UUID builds a SpeakerStream, whose constructor starts its playback thread at once.
     */
    public void receive(UUID speaker, boolean group, byte[] ulaw) {
        if (!active || ProxVoiceClient.CONFIG.deafened) return;
        streams.computeIfAbsent(speaker, SpeakerStream::new).offer(new Frame(ulaw, group));
    }

    /** Calculates spatialization (distance attenuation + pan) from the player's location and closes idle streams. */
    public void updateSpatial(class_310 mc) {
        // Returns before anything is updated, so gains, positions and idle closing all stay as
        // they were until both fields are non-null again.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        VoiceConfig cfg = ProxVoiceClient.CONFIG;

        // Listener eye position
        double lx = mc.field_1724.method_23317(), ly = mc.field_1724.method_23320(), lz = mc.field_1724.method_23321();
        // Replaced with a fresh array instead of changed in place, so playback threads that read
        // the volatile field always see a complete position.
        listenerPos = new double[]{lx, ly, lz};

        // Horizontal right vector of listener (left ear direction is -right)
        double yaw = Math.toRadians(mc.field_1724.method_36454());
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);

        float full = Math.max(0f, cfg.fullVolumeDistance);
        float max = Math.max(full + 1f, cfg.maxDistance);

        for (Map.Entry<UUID, SpeakerStream> e : streams.entrySet()) {
            UUID id = e.getKey();
            // Close streams of speakers silent for longer than STREAM_IDLE_CLOSE_MS.
            if (e.getValue().idleMillis() > STREAM_IDLE_CLOSE_MS) {
                e.getValue().close();
                streams.remove(id);
                spatialGains.remove(id);
                spatialPositions.remove(id);
                speakerVolumes.remove(id);
                continue;
            }
            // Per-player volume; the local loopback always plays at full volume
            float personal = id.equals(MicrophoneCapture.LOOPBACK_ID)
                    ? 1f : cfg.playerVolume(ProxVoiceClient.RELAY.playerName(id));
            // Cached here because the playback threads read volumes through personalVolume() and
            // do not call the config lookup themselves.
            speakerVolumes.put(id, personal);
            class_1657 other = mc.field_1687.method_18470(id);
            // With gains and position removed, JavaSoundOutput writes silence and
            // OpenAlOutput.place sets gain 0 until the speaker is found again.
            if (other == null) {//Speaker not in the loaded world
                spatialGains.remove(id);
                spatialPositions.remove(id);
                continue;
            }
            spatialPositions.put(id, new double[]{other.method_23317(), other.method_23320(), other.method_23321()});
            double dx = other.method_23317() - lx;
            double dy = other.method_23320() - ly;
            double dz = other.method_23321() - lz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Attenuation: full volume within fullVolumeDistance, fading to 0 at maxDistance, 0 beyond.
            final float attenuation;
            if (dist <= full) attenuation = 1f;
            else if (dist >= max) attenuation = 0f;
            else {
                // Example with full = 8, max = 48, dist = 28: t = 1 - 20/40 = 0.5, giving
                // attenuation 0.25.
                float t = 1f - (float) ((dist - full) / (max - full));
                attenuation = t * t; // Quadratic decay to tail off
            }
            // Pan from projecting the direction to the speaker onto the listener's right vector.
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // The dot product with the right vector divided by horizontal distance gives the sine
            // of the bearing: +1 is fully to the right, -1 fully to the left, and 0 straight
            // ahead, straight behind, or under 0.01 blocks away horizontally.
            float pan = horiz < 0.01 ? 0f : (float) ((dx * rightX + dz * rightZ) / horiz);
            pan = Math.max(-1f, Math.min(1f, pan));
            // Simple panning: lower the far side by up to 60%.
            float left = pan > 0f ? 1f - pan * 0.6f : 1f;
            float right = pan < 0f ? 1f + pan * 0.6f : 1f;
            // These stored gains are used only by JavaSoundOutput; OpenAlOutput computes its own
            // gain and leaves distance fading to OpenAL.
            float vol = attenuation * cfg.outputVolume * personal;
            spatialGains.put(id, new float[]{left * vol, right * vol});
        }
        // The built-in acoustics act only on OpenAL sources, so they are skipped once OpenAL
        // output has failed.
        if (cfg.soundPhysics && cfg.useOpenAL && !openAlBroken) {
            // Built-in acoustics (VoiceAcoustics) only when Sound Physics isn't available to handle it.
            if (!SoundPhysicsBridge.available()) VoiceAcoustics.update(mc, spatialPositions);
        }
    }

    /** Number of speakers currently speaking. */
    public int speakingCount() {
        // Counts every stream that received a frame within 250 ms, including the local loopback
        // stream if it is present.
        int n = 0;
        for (SpeakerStream s : streams.values()) {
            if (s.speaking()) n++;
        }
        return n;
    }

    /** Whether this player has spoken in the last ~250ms */
    public boolean isSpeaking(UUID player) {
        // A speaker with no stream, either never heard or already closed for idleness, counts as
        // not speaking.
        SpeakerStream s = streams.get(player);
        return s != null && s.speaking();
    }

    /** IDs of players currently speaking. */
    public List<UUID> speakingIds() {
        // Builds a new list on each call, so callers may keep or change it without affecting the
        // streams.
        List<UUID> ids = new ArrayList<>();
        for (Map.Entry<UUID, SpeakerStream> e : streams.entrySet()) {
            if (e.getValue().speaking()) ids.add(e.getKey());
        }
        return ids;
    }

    /** Closes all speaker streams and clears cached state. */
    public void clear() {
        // close() only flags and interrupts each thread; each output is released in that thread's
        // finally block. A later receive() creates a fresh stream.
        for (SpeakerStream s : streams.values()) s.close();
        streams.clear();
        spatialGains.clear();
        spatialPositions.clear();
        speakerVolumes.clear();
    }

    /** Cached per-speaker volume; 1 if none is cached */
    private float personalVolume(UUID id) {
        // Defaults to 1 when updateSpatial has not cached a volume yet, for example for a stream
        // created since the last update.
        Float v = speakerVolumes.get(id);
        return v == null ? 1f : v;
    }

    /**
     * Holds one network frame of mu-law bytes, one byte per sample, and whether it is group voice
     * (head-relative, no distance fading) or proximity voice.
     */
    private record Frame(byte[] data, boolean group) {
    }

    /** Playback output for one speaker. */
    private interface VoiceOutput {
        /** Number of frames queued at this output. Source of measurement for buffering control. */
        int queuedFrames();

        /** Outputs one frame, blocking while the output is full. */
        void write(short[] pcm, int samples, boolean group) throws InterruptedException;

        /**
         * Called exactly once, from the finally block of playUntilError, after which the output is
         * not used again.
         */
        void close();
    }

    /**
     * OpenAL output: a positioned source fed from a fixed pool of buffers,
     * which are reclaimed with `alSourceUnqueueBuffers` once processed.
     */
    private final class OpenAlOutput implements VoiceOutput {
        /**
         * Each buffer holds one 20 ms frame, so at most 32 frames (640 ms) can be queued on the
         * source at once.
         */
        private static final int BUFFER_COUNT = 32;
        private final UUID id;
        private final int source;
        private final int[] buffers = new int[BUFFER_COUNT];
        private final ArrayDeque<Integer> free = new ArrayDeque<>();
        /**
         * Sized to 1280 shorts, the same as SpeakerStream's pcm array, so any sample count that
         * write receives fits.
         */
        private final ShortBuffer data = ByteBuffer.allocateDirect(FRAME_SAMPLES * 2 * 4)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        /**
         * Starts as null, meaning not yet set, so the first setRelative call always issues the
         * OpenAL call.
         */
        private Boolean relative = null;
        // Time of the last Sound Physics request; repeated requests are rate-limited.
        private long lastPhysicsAt = 0;
        private double[] lastPhysicsPos = null;//Position where Sound Physics was applied last time
        private boolean physicsApplied = false;//true=a filter is applied and needs to be cleared when turned off.
        // Whether built-in acoustics (VoiceAcoustics) are in effect and should be reset when switched off.
        private boolean builtInApplied = false;

        OpenAlOutput(UUID id) {
            this.id = id;
            AL10.alGetError();//Clear any earlier error so the checks below only see ours.
            source = AL10.alGenSources();
            check("alGenSources");
            // Fills all 32 ids in one call; the error check right after it covers both this call
            // and any failure left from the source setup.
            AL10.alGenBuffers(buffers);
            // Release the source if the buffers couldn't be generated.
            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                AL10.alDeleteSources(source);
                throw new IllegalStateException("alGenBuffers failed: " + err);
            }
            // Every buffer starts free; each one returns to this deque through reclaim() after the
            // source has played it.
            for (int b : buffers) free.add(b);
            AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
            AL10.alSourcef(source, AL10.AL_PITCH, 1f);
            // Requests a linear fade between AL_REFERENCE_DISTANCE and AL_MAX_DISTANCE, which
            // place() sets from the config distances.
            AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE_CLAMPED);
            AL10.alGetError(); // Errors from this optional setting are ignored

            // Raises OpenAL's default gain cap of 1 so that combined output and personal volumes
            // up to 4 take effect; errors are cleared on the next line.
            AL10.alSourcef(source, AL10.AL_MAX_GAIN, MAX_SOURCE_GAIN);
            AL10.alGetError();
        }

        @Override
        public int queuedFrames() {
            // Each queued buffer is one frame, so queued minus processed gives the frames still
            // waiting to be heard, which the cushion and drop logic in SpeakerStream depend on.
            return AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED)
                    - AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        }

        @Override
        public void write(short[] pcm, int samples, boolean group) throws InterruptedException {
            // Reclaiming first means that with buffers already played, no waiting happens at all.
            reclaim();                                             // Get back the played buffer
            long waitStart = System.currentTimeMillis();
            while (free.isEmpty()) {                               // Back pressure: wait until AL has played a buffer
                // With no buffer processed for 2 s, the source is assumed stalled; the exception
                // makes SpeakerStream.run reopen the output.
                if (System.currentTimeMillis() - waitStart > 2000) {
                    throw new IllegalStateException("OpenAL stopped playing (audio device changed?)");
                }
                Thread.sleep(2);
                reclaim();
            }
            // Position and gain are refreshed before every frame, so movement and volume changes
            // take effect within about 20 ms.
            place(group);
            int buffer = free.poll();
            data.clear();
            data.put(pcm, 0, samples);
            data.flip();
            // Mono data: OpenAL can position a mono source in 3D, and the source itself does the
            // panning that JavaSoundOutput does in software.
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, SAMPLE_RATE);
            AL10.alSourceQueueBuffers(source, buffer);
            // The source stops when its queue runs out; restart it if it is not playing
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                AL10.alSourcePlay(source);
            }
            check("queue audio");
        }

        /**
         * Each alSourceUnqueueBuffers call removes the oldest processed buffer, so calling it
         * exactly 'processed' times returns all finished buffers and none still playing.
         */
        private void reclaim() {
            int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
            for (int i = 0; i < processed; i++) {
                free.add(AL10.alSourceUnqueueBuffers(source));
            }
        }

        private void place(boolean group) {
            VoiceConfig cfg = ProxVoiceClient.CONFIG;
            if (group) {
                // Group voice plays head-relative at the listener, without distance attenuation.
                setRelative(true);
                AL10.alSource3f(source, AL10.AL_POSITION, 0f, 0f, 0f);
                AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0f);//don't attenuate group voice
                // Group gain is set directly because rolloff 0 turns off OpenAL's distance fade.
                AL10.alSourcef(source, AL10.AL_GAIN, cfg.outputVolume * cfg.groupVolume * personalVolume(id));
                // Sound physics for group voice is centred on the listener.
                double[] me = listenerPos;
                if (cfg.soundPhysics && cfg.groupSoundPhysics && me != null) {
                    if (SoundPhysicsBridge.available()) maybeApplySoundPhysics(me);
                    else {
                        builtInApplied = true;
                        // Marked as applied before the call so clearSoundPhysics will reset it
                        // once group sound physics is turned off.
                        VoiceAcoustics.applyGroup(source);
                    }
                } else clearSoundPhysics();
                return;
            }
            double[] p = spatialPositions.get(id);
            // Gain 0 keeps frames flowing through the queue silently, so the source does not stall
            // while the speaker is out of view.
            if (p == null) {//Speaker not in the world: mute.
                AL10.alSourcef(source, AL10.AL_GAIN, 0f);
                return;
            }
            setRelative(false);
            float full = Math.max(0f, cfg.fullVolumeDistance);
            float max = Math.max(full + 1f, cfg.maxDistance);
            AL10.alSource3f(source, AL10.AL_POSITION, (float) p[0], (float) p[1], (float) p[2]);
            // With the linear clamped model, the gain is full up to fullVolumeDistance and falls
            // linearly to 0 at maxDistance; the same clamping as updateSpatial keeps max above the
            // reference distance.
            AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, full);
            AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, max);
            AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f);
            AL10.alSourcef(source, AL10.AL_GAIN, cfg.outputVolume * personalVolume(id));
            if (!cfg.soundPhysics) clearSoundPhysics();
            else if (SoundPhysicsBridge.available()) maybeApplySoundPhysics(p);
            else {
                builtInApplied = true;
                VoiceAcoustics.applyProximity(source, id);
            }
        }

        /** Switches between head-relative and world positioning; skips the call when unchanged. */
        private void setRelative(boolean rel) {
            // Boolean unboxing is safe here because the null check comes first.
            if (relative != null && relative == rel) return;
            relative = rel;
            AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, rel ? AL10.AL_TRUE : AL10.AL_FALSE);
            // Clearing the last physics position makes the next maybeApplySoundPhysics call skip
            // its rate limit, since the old position belonged to the other coordinate space.
            lastPhysicsPos = null;
        }

        /** Removes Sound Physics filtering and built-in acoustics from the source. */
        private void clearSoundPhysics() {
            if (builtInApplied) {
                builtInApplied = false;
                VoiceAcoustics.reset(source);
            }
            // The flags make repeated calls cheap: with nothing applied, no reset is sent for each
            // frame.
            if (!physicsApplied) return;
            physicsApplied = false;
            lastPhysicsPos = null;
            SoundPhysicsBridge.resetAsync(source);
        }

        /** Requests Sound Physics processing asynchronously, at most every 500 ms unless moved at least a block. */
        private void maybeApplySoundPhysics(double[] p) {
            if (!SoundPhysicsBridge.available()) return;
            long now = System.currentTimeMillis();
            // Example: a second call 300 ms later with the speaker 0.5 blocks away (squared
            // distance 0.25) is skipped; a call 600 ms later, or after moving 1 block or more, is
            // sent.
            if (lastPhysicsPos != null && now - lastPhysicsAt < 500) {
                double dx = p[0] - lastPhysicsPos[0], dy = p[1] - lastPhysicsPos[1], dz = p[2] - lastPhysicsPos[2];
                if (dx * dx + dy * dy + dz * dz < 1.0) return;
            }
            lastPhysicsAt = now;
            // Cloned because the array passed in comes from a shared map or field that can be
            // replaced or reused later.
            lastPhysicsPos = p.clone();
            physicsApplied = true;
            SoundPhysicsBridge.processAsync(source, p[0], p[1], p[2]);
        }

        private void check(String what) {
            // alGetError returns and clears the oldest pending error, so this reports any failure
            // since the last check, not just from the most recent call.
            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                throw new IllegalStateException(what + " failed (OpenAL error " + err + ")");
            }
        }

        @Override
        public void close() {
            try {
                AL10.alSourceStop(source);
                // Detaching all buffers from the stopped source lets alDeleteBuffers succeed,
                // since OpenAL refuses to delete buffers still queued on a source.
                AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
                VoiceAcoustics.release(source);
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(buffers);
                AL10.alGetError();
            } catch (Throwable ignored) {
                ProxVoiceClient.LOG.info("Game shutdown in progress");
            }
        }
    }

    /** Fallback: one stereo SourceDataLine per speaker, panned in software. */
    private final class JavaSoundOutput implements VoiceOutput {
        /**
         * 320 samples × 2 channels × 2 bytes = 1280 bytes per 20 ms frame.
         */
        private static final int FRAME_BYTES = FRAME_SAMPLES * 2 * 2; // Stereo PCM16 = 1280 bytes
        private final UUID id;
        private final SourceDataLine line;
        // Reused output buffer, grown only when needed.
        private byte[] out = new byte[FRAME_BYTES];
        // Gains are ramped across each frame to avoid clicks; -1 until the first frame.
        private float curLeft = -1f, curRight = -1f;

        JavaSoundOutput(UUID id) throws LineUnavailableException {
            this.id = id;
            // Can throw LineUnavailableException, which run() treats as an output failure and
            // retries with backoff.
            this.line = AudioSystem.getSourceDataLine(OUT_FORMAT);
            // The line buffer holds 30 frames (38400 bytes, 600 ms), so writes block only when
            // that much is pending.
            line.open(OUT_FORMAT, FRAME_BYTES * 30);
            line.start();
        }

        @Override
        public int queuedFrames() {
            // Bytes written but not yet drained, divided into whole frames; for example 5000
            // pending bytes count as 3 frames.
            return (line.getBufferSize() - line.available()) / FRAME_BYTES;
        }

        @Override
        public void write(short[] pcm, int samples, boolean group) throws InterruptedException {
            VoiceConfig cfg = ProxVoiceClient.CONFIG;
            float targetLeft, targetRight;
            // Group voice is centred, so both channels get the same gain and there is no distance
            // fade.
            if (group) targetLeft = targetRight = cfg.outputVolume * cfg.groupVolume * personalVolume(id);
            else {
                float[] g = spatialGains.get(id);//No spatial data: mute
                targetLeft = g == null ? 0f : g[0];
                targetRight = g == null ? 0f : g[1];
            }
            // First frame: start at the target gain.
            if (curLeft < 0) {
                curLeft = targetLeft;
                curRight = targetRight;
            }
            // Grows only when a frame is longer than 320 samples, up to the 1280-sample cap set by
            // SpeakerStream.
            if (out.length < samples * 4) out = new byte[samples * 4];
            // Example: going from 0.2 to 1.0 over 320 samples gives a step of 0.0025, so the gain
            // reaches the target at the last sample and no jump is heard at the frame boundary.
            float stepLeft = (targetLeft - curLeft) / samples;
            float stepRight = (targetRight - curRight) / samples;
            float l = curLeft, r = curRight;
            for (int i = 0; i < samples; i++) {
                l += stepLeft;
                r += stepRight;
                // Clamp to the 16-bit range
                int sl = Math.max(-32768, Math.min(32767, (int) (pcm[i] * l)));
                int sr = Math.max(-32768, Math.min(32767, (int) (pcm[i] * r)));
                int o = i * 4;
                // Low byte first in each 16-bit sample, left then right, to match the
                // little-endian stereo OUT_FORMAT.
                out[o] = (byte) sl;
                out[o + 1] = (byte) (sl >> 8);
                out[o + 2] = (byte) sr;
                out[o + 3] = (byte) (sr >> 8);
            }
            curLeft = targetLeft;
            curRight = targetRight;
            // Wait for space in the line; give up if it stops draining.
            int bytes = samples * 4;
            long waitStart = System.currentTimeMillis();
            // Waiting for space before writing keeps line.write from blocking indefinitely, so a
            // stalled device is caught after 2 s.
            while (line.available() < bytes) {
                if (System.currentTimeMillis() - waitStart > 2000) {
                    throw new IllegalStateException("audio output stopped (device disconnected?)");
                }
                Thread.sleep(5);
            }
            line.write(out, 0, bytes);
        }

        @Override
        public void close() {
            line.stop();
            line.close();
        }
    }

    /**
     * Queue and playback thread for one speaker.
     */
    private final class SpeakerStream implements Runnable {
        private final UUID id;
        /**
         * 64 frames is 1.28 s of audio; when full, offer() discards the oldest frame rather than
         * the newest.
         */
        private final BlockingQueue<Frame> queue = new ArrayBlockingQueue<>(64);
        private final Thread thread;
        private volatile boolean open = true;
        /**
         * Starts at creation time so a new stream is not judged idle before its first frame is
         * offered.
         */
        private volatile long lastReceived = System.currentTimeMillis();
        /**
         * Holds up to 1280 decoded samples; longer frames are cut to this length in
         * playUntilError.
         */
        private final short[] pcm = new short[FRAME_SAMPLES * 4];
        // Number of consecutive output failures (for backoff and to log only the first one)
        private int outputFailures = 0;

        SpeakerStream(UUID id) {
            this.id = id;
            this.thread = new Thread(this, "ProxVoice-Speaker-" + id);
            thread.setDaemon(true);
            // Maximum priority helps each write keep pace with the 20 ms frame period.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        void offer(Frame f) {
            lastReceived = System.currentTimeMillis();
            // The receiving thread is the only producer, so after one poll the second offer
            // normally finds room.
            if (!queue.offer(f)) {
                queue.poll();  // When behind, discard the oldest one
                queue.offer(f);
            }
        }

        long idleMillis() {
            return System.currentTimeMillis() - lastReceived;
        }

        /** Whether a frame arrived within the last 250 ms */
        boolean speaking() {
            return idleMillis() < 250;
        }

        void close() {
            open = false;
            // The interrupt wakes the thread from any poll or sleep, which then throws
            // InterruptedException and ends run().
            thread.interrupt();
        }

        @Override
        public void run() {
            // playUntilError returns normally only after open turns false, so looping here happens
            // only after an output exception.
            while (open) {
                try {
                    playUntilError();
                    return;//Stream closed
                } catch (InterruptedException e) {
                    return;
                } catch (LineUnavailableException | IllegalArgumentException
                         | IllegalStateException e) {
                    // Output failed or the device went away: reopen with backoff.
                    outputFailures++;
                    if (outputFailures == 1) {
                        ProxVoiceClient.LOG.warn("Audio output problem ({}), reopening...", e.getMessage());
                    }
                    try {
                        // Backoff grows by 500 ms per consecutive failure: 500 ms after the first,
                        // 1 s after the second, capped at 5 s from the tenth on.
                        Thread.sleep(Math.min(5000L, 500L * outputFailures));//backoff up to 5 s
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        /** Plays frames until the stream is closed or the output fails. */
        private void playUntilError() throws InterruptedException, LineUnavailableException {
            // A new output is built on each attempt, so a changed useOpenAL setting or an OpenAL
            // failure takes effect when the output is reopened.
            VoiceOutput output = createOutput(id);
            try {
                if (outputFailures > 0) {
                    ProxVoiceClient.LOG.info("Audio output reconnected");
                }
                // Reset only once an output has been built, so the backoff keeps growing while
                // outputs fail to open.
                outputFailures = 0;
                int targetFrames = MIN_TARGET_FRAMES;  // Current cushion in frames
                long lastAdjust = System.currentTimeMillis();
                // When the queue last ran dry (0 = never)
                long wentDryAt = 0;
                // Waiting to fill the cushion before playing
                boolean buffering = true;
                // Playback stats, logged every STATS_INTERVAL_MS
                long statsSince = System.currentTimeMillis();
                int played = 0, underruns = 0, dropped = 0;
                while (open) {
                    long now = System.currentTimeMillis();
                    if (now - statsSince >= STATS_INTERVAL_MS) {
                        if (played > 0) {
                            ProxVoiceClient.LOG.info(
                                    "[Voice] speaker {}: played {} frames, {} gaps, {} dropped, cushion {} ms",
                                    id, played, underruns, dropped, targetFrames * 20);
                        }
                        statsSince = now;
                        dropped = underruns = played = 0;
                    }
                    Frame f;
                    if (buffering) {
                        // Wait for the first frame after a pause.
                        f = queue.poll(500, TimeUnit.MILLISECONDS);
                        // Polling with a timeout instead of blocking lets the loop recheck open
                        // and log stats about every 500 ms while silent.
                        if (f == null) continue;
                        now = System.currentTimeMillis();
                        // Ran dry shortly before: count an underrun and grow the cushion.
                        if (wentDryAt > 0 && now - wentDryAt < GAP_IS_UNDERRUN_MS) {
                            underruns++;
                            if (targetFrames < MAX_TARGET_FRAMES) targetFrames++;
                            lastAdjust = now;
                        }
                        // Fill the cushion, but don't wait much longer than it lasts.
                        long deadline = now + targetFrames * 20L + 40;
                        // Compares with targetFrames - 1 because the frame already taken in f
                        // counts as one frame of the cushion.
                        while (open && queue.size() < targetFrames - 1
                                && System.currentTimeMillis() < deadline) {
                            Thread.sleep(5);
                        }
                        buffering = false;
                    } else {
                        f = queue.poll();
                        if (f == null) {//When the queue runs out
                            // Wait about as long as the output still has queued, then treat it as dry.
                            long msLeft = output.queuedFrames() * 20L;
                            f = queue.poll(msLeft + 20, TimeUnit.MILLISECONDS);
                            if (f == null) {
                                buffering = true;
                                // This timestamp lets the next buffering pass tell an underrun
                                // from a pause in speech.
                                wentDryAt = System.currentTimeMillis();
                                continue;
                            }
                        }
                    }
                    now = System.currentTimeMillis();
                    // Shrink the cushion after a long stretch without underruns.
                    if (now - lastAdjust > SHRINK_AFTER_MS && targetFrames > MIN_TARGET_FRAMES) {
                        targetFrames--;
                        lastAdjust = now;
                    }
                    // Too far behind: drop frames to bound latency.
                    if (queue.size() + output.queuedFrames() > MAX_BEHIND_FRAMES) {
                        dropped++;
                        continue;
                    }
                    byte[] ulaw = f.data();
                    int samples = Math.min(ulaw.length, pcm.length);
                    for (int i = 0; i < samples; i++) {
                        // MuLaw.decode turns each mu-law byte into one 16-bit sample, so a frame
                        // has as many samples as it has bytes.
                        pcm[i] = MuLaw.decode(ulaw[i]);
                    }
                    // Blocks until the output accepts the frame
                    output.write(pcm, samples, f.group());
                    played++;
                }
            } finally {
                // Runs on a normal return, on interrupt and on output failure, so each output
                // built by createOutput is closed exactly once.
                output.close();
            }
        }
    }

    /**
     * Select the output method for the speaker.
     */
    private VoiceOutput createOutput(UUID id) throws LineUnavailableException {
        // openAlBroken is checked on each call, so after one speaker's OpenAL setup fails, no
        // other stream tries OpenAL again.
        if (ProxVoiceClient.CONFIG.useOpenAL && !openAlBroken) {
            try {
                return new OpenAlOutput(id);
            } catch (Throwable t) {
                // Switch to Java Sound permanently. Throwable also catches errors from the native library.
                openAlBroken = true;
                ProxVoiceClient.LOG.warn("OpenAL voice output unavailable ({}); "
                        + "using Java Sound instead (no 3D/Sound Physics effects)", t.toString());
            }
        }
        // May throw LineUnavailableException, which the caller's retry loop in run() handles.
        return new JavaSoundOutput(id);
    }
}
