// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.List;

/** Text renderer: 6 px per character; draw calls are recorded as text. */
public class class_327 {
    public int method_27525(class_2561 text) { return text.getString().length() * 6; }

    public List<class_2561> method_1728(class_2561 text, int width) { return List.of(text); }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, class_1159 matrix,
            class_4597 buffer, boolean seeThrough, int background, int light) {
        buffer.drawn.add(String.format("text \"%s\" colour %s lift %.3f argb %08X", text.getString(),
                colour(text), matrix.lift(), color));
        return 0;
    }

    static String colour(class_2561 text) {
        if (text instanceof class_5250 t) {
            if (t.style.color != null) return String.format("#%06X", t.style.color);
            if (t.style.formatting != null) return String.format("#%06X", t.style.formatting.rgb);
            for (class_2561 s : t.siblings()) if (!s.getString().isEmpty()) return colour(s);
        }
        return "-";
    }
}
