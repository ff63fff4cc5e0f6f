// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.UUID;

/** A player on the client. */
public class class_742 extends class_1657 {
    public class_742(String name, UUID uuid) { super(name, uuid); }
}
