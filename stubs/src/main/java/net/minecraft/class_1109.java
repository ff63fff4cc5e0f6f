// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A sound to play. */
public record class_1109(class_3414 sound, float pitch) {
    public static class_1109 method_4758(class_3414 sound, float pitch) { return new class_1109(sound, pitch); }
}
