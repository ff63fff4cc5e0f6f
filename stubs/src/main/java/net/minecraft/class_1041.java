// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Window: the scaled GUI size. */
public class class_1041 {
    public int method_4486() { return 480; }

    public int method_4502() { return 270; }
}
