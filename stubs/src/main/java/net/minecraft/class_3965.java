// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A block ray hit. */
public class class_3965 extends class_239 {
    public class_3965(class_240 type, class_243 pos) { super(type, pos); }
}
