// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A sound event. */
public record class_3414(class_2960 id) {}
