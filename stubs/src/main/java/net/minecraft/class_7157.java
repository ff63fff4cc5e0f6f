// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Command registry access handed to command registration; the mod reads nothing from it. */
public class class_7157 {
}
