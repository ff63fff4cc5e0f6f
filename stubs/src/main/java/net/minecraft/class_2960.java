// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Resource identifier namespace:path. */
public record class_2960(String namespace, String path) {
    @Override
    public String toString() { return namespace + ":" + path; }
}
