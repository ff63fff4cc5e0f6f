// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Sound events. */
public final class class_3417 {
    public static final class_3414 field_14793 = new class_3414(new class_2960("minecraft", "block.note_block.bell"));
}
