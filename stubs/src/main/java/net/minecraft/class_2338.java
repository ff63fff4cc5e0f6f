// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A block position. */
public record class_2338(int x, int y, int z) {}
