// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A server list entry: its address. */
public class class_642 {
    public String field_3761;

    public class_642(String address) { this.field_3761 = address; }
}
