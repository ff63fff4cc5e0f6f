// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A 4x4 matrix: the lift applied so far. */
public record class_1159(double lift) {}
