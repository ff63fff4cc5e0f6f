/*
 * Plays a two-note invite chime through the game's sound manager. The first note is queued on the
 * client thread at once. A short-lived daemon thread sleeps for the gap and then queues the second
 * note the same way. Both pitches are computed once, when the class loads, from note-block keys.
 */
package com.ralrarex.proxietalkie;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * The double chime that plays for an invite.
 *
 * The first note plays right away, then after a short gap the second note
 * follows, so the two are easy to tell apart. Both notes use a sound the game
 * already has, so the mod ships no audio file of its own.
 */
public final class InviteChime {
    /** Note-block pitch for a note-block key; key 12 plays 1.0 (untuned). */
    private static float notePitch(int midiKey) {
        // Each key step is one semitone, so key 16 gives 2^(4/12), about 1.26, four semitones
        // above the base.
        return (float) Math.pow(2.0, (midiKey - 12) / 12.0);
    }

    // First note higher, second note at the base pitch.
    private static final float DING = notePitch(16);
    private static final float DONG = notePitch(12);
    private static final long GAP_MS = 380;

    private InviteChime() {}

    /** Play the double chime, if it's turned on. Safe to call from any thread. */
    public static void play() {
        if (!ProxVoiceClient.CONFIG.inviteSound) return;
        class_310 mc = class_310.method_1551();
        mc.execute(() -> note(mc, DING));

        Thread t = new Thread(() -> {
            // If the thread is interrupted while sleeping, only the first note plays.
            try { Thread.sleep(GAP_MS); } catch (InterruptedException e) { return; }
            mc.execute(() -> note(mc, DONG));
        }, "ProxyTalkie-Chime");
        t.setDaemon(true);
        t.start();
    }

    private static void note(class_310 mc, float pitch) {
        mc.method_1483().method_4873(
                class_1109.method_4758(class_3417.field_14793, pitch));
    }
}
