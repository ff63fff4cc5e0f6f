// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Scoreboard: no objectives shown. */
public class class_269 {
    public Object method_1189(int slot) { return null; }
}
