/*
 * Shapes how voice sources sound using OpenAL EFX, split into measuring and applying. update()
 * casts rays from the listener's eye to estimate how enclosed the space is and how big it is, and
 * samples the line to each speaker to count blocking blocks. Results go into shared static state:
 * smoothed reverb targets and a per-speaker wall map. They reach OpenAL only when applyProximity
 * or applyGroup run, which first call refreshReverb. The single reverb effect and slot are created
 * lazily by available() on the current context and rebuilt when it changes, while per-source
 * low-pass filters are kept until release() deletes them.
 */
package com.ralrarex.proxietalkie.audio;

import com.ralrarex.proxietalkie.ProxVoiceClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Built-in listening environment using OpenAL EFX. Two pieces:
 *
 *  - ONE shared reverb slot, driven by ray-tracing around the listener:
 *    how enclosed the space is and how far the walls are set the wet level and decay.
 *  - PER SOURCE, a low-pass filter that muffles and quiets voices behind walls.
 *
 * On any failure {@link #available()} stays false and voices play without effects.
 */
public final class VoiceAcoustics {
    public enum Status {
        READY, NOT_SUPPORTED
    }

    /**
     * 32 rays of 32 blocks each; DIRECTIONS is built once from RAYS when the class loads.
     */
    private static final int RAYS = 32;
    private static final double RAY_LENGTH = 32.0;
    /**
     * One timestamp, lastEnvironmentAt, throttles the environment scan for all speakers together.
     */
    private static final long ENVIRONMENT_EVERY_MS = 400L;
    // Wall counts are re-measured per source at most this often.
    private static final long OCCLUSION_EVERY_MS = 200L;
    /**
     * With the cap of 8, applyProximity's gain bottoms out at 1/(1+2.4) ≈ 0.29, and its treble at
     * the 0.04 floor.
     */
    private static final int MAX_WALLS = 8;

    // Scale for the built-in echo's wet level.
    private static final float ECHO_STRENGTH = 0.75f;

    private VoiceAcoustics() {
    }

    /**
     * initTried stays true after a failed init, so a failure is retried only when the OpenAL
     * context changes.
     */
    private static boolean initTried;
    /**
     * The context the effect, slot and filters were created on; available() compares it with the
     * current one.
     */
    private static long context;
    private static volatile boolean ready;
    /**
     * effect and slot hold handles that are only meaningful while ready is true.
     */
    private static int effect;
    private static int slot;

    // Reverb targets written by update(), applied to the effect by refreshReverb()
    // (only when they actually moved).
    private static volatile float targetWet;
    private static volatile float targetDecay = 1f;
    private static volatile float targetRoom = 8f;
    /**
     * -1 lies outside the 0..1 range of wet, so the first refreshReverb after a reset always
     * reprograms the effect.
     */
    private static float appliedWet = -1f;
    private static float appliedDecay = -1f;

    private static long lastEnvironmentAt;
    /**
     * Keyed by speaker UUID and holding smoothed wall counts; entries are pruned in update() to
     * the speakers passed in.
     */
    private static final Map<UUID, Float> walls = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastOcclusionAt = new ConcurrentHashMap<>();
    /**
     * Maps an OpenAL source id to its private low-pass filter id.
     */
    private static final Map<Integer, Integer> filters = new ConcurrentHashMap<>();

    /** True once OpenAL EFX set up on the current context; false before the sound engine starts. */
    public static synchronized boolean available() {
        // synchronized, like refreshReverb, because this method resets the shared applied values
        // and filter map.
        long current = ALC10.alcGetCurrentContext();
        // Effects and filters belong to one OpenAL context; re-initialize when it changes.
        if (initTried && current != context) {
            initTried = false;
            ready = false;
            filters.clear();
            // The old filter ids and applied reverb values belong to the old context, so they are
            // dropped and the new effect will be programmed afresh.
            appliedDecay = appliedWet = -1f;
        }
        if (!initTried) {
            initTried = true;
            context = current;
            if (current != 0L) {
                init();
            } else {
                initTried = false; // sound engine not started yet — try again later
            }
        }
        return ready;
    }

    public static Status status() {
        return available() ? Status.READY : Status.NOT_SUPPORTED;
    }

    private static void init() {
        try {
            AL10.alGetError(); // flush stale errors so the checks below mean something
            effect = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);

            slot = EXTEfx.alGenAuxiliaryEffectSlots();
            // Automatic send is off and gain starts at 0, so nothing is wet until setReverb sets a
            // level.
            EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_AUXILIARY_SEND_AUTO, AL10.AL_FALSE);
            EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, 0f);

            // One check covers every generation call above; any error or exception leaves ready
            // false.
            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                throw new IllegalStateException("OpenAL error " + err);
            }
            ready = true;
            // Uses the same values as the target fields' defaults, so refreshReverb stays idle
            // until a measurement moves them.
            setReverb(0f, 1f, 8f);
            ProxVoiceClient.LOG.info("Enhanced Audio ready (built-in echo + muffling)");
        } catch (Throwable t) {
            ready = false;
            ProxVoiceClient.LOG.warn("Enhanced Audio isn't supported by this sound device: {}", t.toString());
        }
    }

    // ----- measurement -----

    /** Measure the space around the listener and the walls between it and each speaker. */
    public static void update(class_310 mc, Map<UUID, double[]> speakerPositions) {
        // Without a level or player the call returns early and leaves all maps untouched.
        class_638 level = mc.field_1687;
        class_746 me = mc.field_1724;
        if (level == null || me == null) {
            return;
        }
        long now = System.currentTimeMillis();
        class_243 eye = me.method_33571();

        // Room size + openness around the listener, every ENVIRONMENT_EVERY_MS.
        if (now - lastEnvironmentAt >= ENVIRONMENT_EVERY_MS) {
            lastEnvironmentAt = now;
            measureEnvironment(level, me, eye);
        }

        // Wall count per speaker, at most every OCCLUSION_EVERY_MS each.
        for (Map.Entry<UUID, double[]> e : speakerPositions.entrySet()) {
            UUID id = e.getKey();
            Long last = lastOcclusionAt.get(id);
            if (last != null && now - last < OCCLUSION_EVERY_MS) {
                continue;
            }
            lastOcclusionAt.put(id, now);
            double[] p = e.getValue();
            float count = countWalls(level, eye, new class_243(p[0], p[1], p[2]));
            // Smoothed so a speaker moving around a corner doesn't click through the muffle.
            Float old = walls.get(id);
            // Moves 60% of the way toward the new count each time: old 0 and count 5 give 3.0,
            // then 4.2, then 4.68.
            walls.put(id, old == null ? count : old + (count - old) * 0.6f);
        }
        // Speakers missing from this call are forgotten, so one who returns starts again without
        // smoothing.
        walls.keySet().retainAll(speakerPositions.keySet());
        lastOcclusionAt.keySet().retainAll(speakerPositions.keySet());
    }

    /** Count ray hits to set room size and decay; sky visibility also lowers the wet mix. */
    private static void measureEnvironment(class_638 level, class_1657 me, class_243 eye) {
        int hits = 0;
        double total = 0.0;
        // Each ray runs from the eye to eye + dir × 32; any result whose type is not field_1333
        // counts as a hit, and its distance from the eye is added up.
        for (class_243 dir : DIRECTIONS) {
            class_243 end = eye.method_1019(dir.method_1021(RAY_LENGTH));
            class_3965 hit = level.method_17742(new class_3959(
                    eye, end,
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, me));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                hits++;
                total += hit.method_17784().method_1022(eye);
            }
        }
        // Example: 20 of 32 rays hit, so enclosed = 0.625 and wet = (0.625 − 0.3) / 0.7 ≈ 0.46, or
        // about 0.16 with sky.
        float enclosed = hits / (float) RAYS;               // 1 = fully boxed in, 0 = open
        // With no hits the room is taken as the full ray length of 32.
        float room = hits == 0 ? (float) RAY_LENGTH : (float) (total / hits);
        // The sky test is made on the block one above the eye.
        boolean sky = level.method_8311(blockAt(eye.field_1352, eye.field_1351 + 1, eye.field_1350));

        // Below 30% enclosure the signal stays dry, ramping up to full when fully enclosed.
        float wet = clamp((enclosed - 0.3f) / 0.7f, 0f, 1f);
        if (sky) {
            wet *= 0.35f;
        }
        // Bigger rooms decay longer.
        float decay = clamp(0.35f + room * 0.1f, 0.3f, 4f);

        // Smoothed so the reverb doesn't lurch when you move through a doorway.
        targetWet += (wet - targetWet) * 0.5f;
        targetDecay += (decay - targetDecay) * 0.5f;
        targetRoom = room;
    }

    /** Solid block samples along the eye→speaker line, capped at MAX_WALLS. */
    private static float countWalls(class_638 level, class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        double length = delta.method_1033();
        // Below half a block the loop would have almost no samples, so the speaker is treated as
        // unoccluded.
        if (length < 0.5) {
            return 0f; // speaker is right here
        }
        final double sampleEvery = 0.3; // sample spacing in blocks
        // Example: length 3.0 gives 10 steps; i runs 1..9, so both endpoints are left out.
        int steps = (int) Math.ceil(length / sampleEvery);
        int count = 0;
        class_2338 last = null;
        class_2338 speakerBlock = blockAt(to.field_1352, to.field_1351, to.field_1350);
        class_2338 myBlock = blockAt(from.field_1352, from.field_1351, from.field_1350);
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            class_2338 pos = blockAt(
                    from.field_1352 + delta.field_1352 * t,
                    from.field_1351 + delta.field_1351 * t,
                    from.field_1350 + delta.field_1350 * t);
            // Consecutive samples in the same block count once, and the speaker's and listener's
            // own blocks never count.
            if (pos.equals(last) || pos.equals(speakerBlock) || pos.equals(myBlock)) {
                continue;
            }
            last = pos;
            // A sampled block counts only when method_26225 on its state returns true.
            if (level.method_8320(pos).method_26225()) {
                count++;
                if (count >= MAX_WALLS) {
                    break;
                }
            }
        }
        return count;
    }

    // ----- application (per source) -----

    /**
     * Muffle + send-to-reverb for one voice source: walls lower its gain and cut its
     * treble through a per-source low-pass filter.
     */
    public static void applyProximity(int source, UUID speaker) {
        if (!available()) {
            return;
        }
        // Refreshes the shared slot before routing this source to it.
        refreshReverb();
        // A speaker not yet measured counts as 0 walls: gain 1 and treble 1.
        float w = walls.getOrDefault(speaker, 0f);

        int filter = filterFor(source);
        // Each wall makes the voice quieter.
        float gain = 1f / (1f + 0.3f * w);
        // Treble falls away exponentially per wall, floored so it never fully vanishes.
        float gainHf = clamp((float) Math.exp(-0.75 * w), 0.04f, 1f);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, gain);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, gainHf);
        // The filter is set first and attached again on every call, so the new values take effect
        // on the source.
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
        // Send 0 goes to the shared reverb slot with no filter on the send.
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, 0);
        AL10.alGetError(); // reverb sends can be refused on odd devices; never a crash
    }

    /** Group voices: no wall filter, reverb send only. */
    public static void applyGroup(int source) {
        if (!available()) {
            return;
        }
        refreshReverb();
        // Clears any wall filter left from proximity use; the source still feeds the reverb.
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, 0);
        AL10.alGetError();
    }

    /** Clear the filter and reverb send on a source. */
    public static void reset(int source) {
        if (!available()) {
            return;
        }
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
        // Detaches both, but the source's filter stays in the map for reuse until release().
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, 0, 0);
        AL10.alGetError();
    }

    /** Forget a released source and free its private filter. */
    public static void release(int source) {
        // The map entry is always removed, but the OpenAL filter is deleted only while EFX is
        // ready.
        Integer f = filters.remove(source);
        if (f != null && ready) {
            EXTEfx.alDeleteFilters(f);
            AL10.alGetError();
        }
    }

    private static int filterFor(int source) {
        // One filter per source, created on first use and reused for every later call.
        return filters.computeIfAbsent(source, s -> {
            int f = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            return f;
        });
    }

    private static synchronized void refreshReverb() {
        float wet = targetWet;
        float decay = targetDecay;
        // Reprograms only when wet moved at least 0.02 or decay at least 0.05; a change in room
        // alone does not trigger it.
        if (Math.abs(wet - appliedWet) < 0.02f && Math.abs(decay - appliedDecay) < 0.05f) {
            return;
        }
        setReverb(wet, decay, targetRoom);
    }

    /**
     * Program the reverb from a wet level (0 = dry .. 1 = full), decay time (seconds)
     * and room dimension (blocks). The slot gain is the wet level.
     */
    private static void setReverb(float wet, float decay, float room) {
        appliedWet = wet;
        appliedDecay = decay;

        // Room 8 gives 8/343 ≈ 0.023 s late delay and 0.047 s for reflections; room 32 gives about
        // 0.093 s and 0.19 s.
        float delay = clamp(room / 343f, 0.005f, 0.1f); // time for sound to cross the room once
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DENSITY, 1f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DIFFUSION, 1f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAIN, 0.6f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAINHF, 0.7f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_TIME, decay);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_HFRATIO, 0.6f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, 0.8f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, clamp(delay * 2f, 0f, 0.3f));
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, 1.4f);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, delay);
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
        // Full enclosure without sky gives a slot gain of 1 × 0.75 = 0.75.
        EXTEfx.alAuxiliaryEffectSlotf(slot, EXTEfx.AL_EFFECTSLOT_GAIN, wet * ECHO_STRENGTH);
        AL10.alGetError();
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Evenly spread ray directions (Fibonacci sphere) all around the listener. */
    private static final class_243[] DIRECTIONS = fibonacciSphere(RAYS);

    /**
     * Heights step evenly from near 1 down to near −1 (n = 32: first y = 0.96875), each turned by
     * the same angle of about 2.4 rad. The radius √(1 − y²) keeps every vector at unit length.
     */
    private static class_243[] fibonacciSphere(int n) {
        class_243[] out = new class_243[n];
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < n; i++) {
            double y = 1.0 - (i + 0.5) * 2.0 / n;     // -1..1
            double r = Math.sqrt(1.0 - y * y);
            double a = golden * i;
            out[i] = new class_243(Math.cos(a) * r, y, Math.sin(a) * r);
        }
        return out;
    }

    /**
     * Used for every block lookup, so sampled, speaker and listener blocks compare equal when they
     * share a cell.
     */
    private static class_2338 blockAt(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }
}
