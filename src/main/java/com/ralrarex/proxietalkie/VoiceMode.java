/*
 * Three voice modes, each with a display label; next() cycles them in declaration order, wrapping
 * from the last to the first.
 */
package com.ralrarex.proxietalkie;

public enum VoiceMode {
    PUSH_TO_TALK("Push to Talk"),
    ALWAYS_ON("Always On"),
    VOICE_ACTIVATION("Voice Activation");

    public final String label;

    VoiceMode(String label) {
        this.label = label;
    }

    public VoiceMode next() {
        VoiceMode[] all = values();
        return all[(ordinal() + 1) % all.length];
    }
}
