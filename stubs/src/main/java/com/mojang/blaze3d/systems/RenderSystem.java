// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

/** Render state: remembers the bound texture so textured draws can be recorded by name. */
public final class RenderSystem {
    public static class_2960 texture;

    public static void setShaderTexture(int unit, class_2960 id) { texture = id; }

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void enableBlend() {}

    public static void disableBlend() {}
}
