// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A rotation (the camera facing). */
public class class_1158 {}
