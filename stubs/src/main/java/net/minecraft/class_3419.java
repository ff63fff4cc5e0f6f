// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Sound categories. */
public enum class_3419 { field_15250 }
