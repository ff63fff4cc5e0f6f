// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Draw helper: there is no renderer, so every draw call is recorded as a text line in DRAWN. */
public class class_332 {
    public static final List<String> DRAWN = new CopyOnWriteArrayList<>();

    public static void method_25294(class_4587 matrices, int x1, int y1, int x2, int y2, int color) {
        DRAWN.add(String.format("fill %d,%d-%d,%d #%08X", x1, y1, x2, y2, color));
    }

    public static void method_25293(class_4587 matrices, int x, int y, int w, int h, float u, float v,
            int regionW, int regionH, int textureW, int textureH) {
        DRAWN.add(String.format("texture %s %d,%d %dx%d uv %.0f,%.0f", RenderSystem.texture, x, y, w, h, u, v));
    }

    public static void method_27535(class_4587 matrices, class_327 font, class_2561 text, int x, int y, int color) {
        String colour = class_327.colour(text);
        DRAWN.add(String.format("text %d,%d \"%s\"%s", x, y, text.getString(), colour.equals("-") ? "" : " colour " + colour));
    }
}
