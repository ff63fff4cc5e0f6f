// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A block state: air. */
public class class_2680 {
    public boolean method_26225() { return false; }
}
