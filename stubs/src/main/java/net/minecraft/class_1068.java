// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.UUID;

/** Default skins: Steve or Alex by UUID. */
public final class class_1068 {
    public static class_2960 method_4648(UUID id) {
        return new class_2960("minecraft", (id.hashCode() & 1) == 0 ? "textures/entity/steve.png" : "textures/entity/alex.png");
    }
}
