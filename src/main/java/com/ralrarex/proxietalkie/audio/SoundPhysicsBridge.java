/*
 * Checks for the sound-physics mod once, on first use, and binds three of its static methods by
 * public lookup; available() caches the outcome and status() reports it. processAsync and
 * resetAsync queue their calls on one daemon worker that runs them one at a time in submission
 * order, so calls for a source never overlap. A concurrent set keeps at most one process job
 * pending per source, and invocation failures are logged once and otherwise ignored.
 */
package com.ralrarex.proxietalkie.audio;

import com.ralrarex.proxietalkie.ProxVoiceClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3419;

/**
 * Optional integration with Sound Physics Remastered: when it is installed, proximity voices
 * are run through SPR's environment acoustics (muffled and echoing with the world) via
 * reflection, with no compile-time dependency on SPR. When it is absent (or its API changes),
 * nothing happens and voice plays dry.
 */
public final class SoundPhysicsBridge {

    private static final String MOD_ID = "sound_physics_remastered";
    private static final String CLASS = "com.sonicether.soundphysics.SoundPhysics";
    /** Non-vanilla sound id reported to SPR for voice. */
    private static final class_2960 SOUND_ID = new class_2960("proxvoice", "voice");

    /**
     * Guarded by the lock on available(), so init runs at most once.
     */
    private static boolean checked = false;
    private static volatile boolean ready = false;

    /**
     * Assigned only by init and used only once ready is true, by which point all three are bound.
     */
    private static MethodHandle setLastSound;
    private static MethodHandle onPlaySound;
    private static MethodHandle setDefaultEnv;
    private static boolean warnedFailure = false;

    /** Why SPR is (not) usable. */
    public enum Status { NOT_INSTALLED, INCOMPATIBLE, READY }

    /**
     * Stays NOT_INSTALLED until the first available() call runs init.
     */
    private static Status status = Status.NOT_INSTALLED;

    /**
     * Sources with a job queued or running, so a voice source never piles up more than one
     * pending job while packets keep arriving.
     */
    private static final Set<Integer> pending = ConcurrentHashMap.newKeySet();
    /** A single worker thread, so SPR calls run one at a time and off the caller's thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ProxyTalkie-SoundPhysics");
        t.setDaemon(true);
        return t;
    });

    private SoundPhysicsBridge() {
    }

    /** Whether the installed SPR exposes an API this bridge can drive. */
    public static synchronized boolean available() {
        if (!checked) {
            checked = true;
            init();
        }
        return ready;
    }

    public static Status status() {
        available();
        return status;
    }

    private static void init() {
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            status = Status.NOT_INSTALLED;
            return;
        }
        // Set before binding so any failure in the try leaves INCOMPATIBLE; catching Throwable
        // also covers a missing class and linkage errors, not only lookup exceptions.
        status = Status.INCOMPATIBLE; // a failed bind below explains itself in the log
        try {
            Class<?> sp = Class.forName(CLASS);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            setLastSound = lookup.findStatic(sp, "setLastSoundCategoryAndName",
                    MethodType.methodType(void.class, class_3419.class, class_2960.class));
            onPlaySound = lookup.findStatic(sp, "onPlaySound",
                    MethodType.methodType(void.class, double.class, double.class, double.class, int.class));
            setDefaultEnv = lookup.findStatic(sp, "setDefaultEnvironment",
                    MethodType.methodType(void.class, int.class, boolean.class));
            // Reached only after all three lookups succeed.
            ready = true;
            status = Status.READY;
            ProxVoiceClient.LOG.info("Sound Physics Remastered found: voices will echo and muffle with the world");
        } catch (Throwable t) {
            ProxVoiceClient.LOG.warn(
                    "Sound Physics Remastered is installed but its API couldn't be used "
                            + "(different version?): {}", t.toString());
        }
    }

    /** Queue SPR processing for a voice source unless one is already queued/running. */
    public static void processAsync(int source, double x, double y, double z) {
        // add returns false while the source is already pending, so packets arriving during that
        // time trigger no new job.
        if (!available() || !pending.add(source)) return;
        WORKER.execute(() -> {
            try {
                // Both calls run back to back on the single worker, so no other job runs between
                // them.
                setLastSound.invoke(class_3419.field_15250, SOUND_ID);
                onPlaySound.invoke(x, y, z, source);
            } catch (Throwable t) {
                logOnce(t);
            } finally {
                // Removed even after a failure, so the source can be queued again.
                pending.remove(source);
            }
        });
    }

    /** Clear a voice source's OpenAL effects, run from the worker so it can't race onPlaySound. */
    public static void resetAsync(int source) {
        // Not deduplicated: every reset is queued, and it runs after any job already waiting on
        // the worker.
        if (!available()) return;
        WORKER.execute(() -> {
            try {
                setDefaultEnv.invoke(source, false);
            } catch (Throwable t) {
                logOnce(t);
            }
        });
    }

    /**
     * Only the first failure across all jobs is logged; later ones are silently dropped.
     */
    private static synchronized void logOnce(Throwable t) {
        if (warnedFailure) return;
        warnedFailure = true;
        ProxVoiceClient.LOG.warn("Sound Physics processing failed for voice (further errors hidden): {}",
                t.toString());
    }
}
