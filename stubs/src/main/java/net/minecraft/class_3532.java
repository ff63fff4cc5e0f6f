// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Math helpers. */
public final class class_3532 {
    public static int method_15357(double v) { return (int) Math.floor(v); }
}
