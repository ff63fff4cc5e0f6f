// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Text style: colour, formatting, click and hover events, font. */
public class class_2583 {
    public class_124 formatting;
    public Integer color;
    public boolean bold, underline;
    public class_2558 click;
    public class_2568 hover;
    public class_2960 font;

    private class_2583 copy() {
        class_2583 s = new class_2583();
        s.formatting = formatting; s.color = color; s.bold = bold; s.underline = underline;
        s.click = click; s.hover = hover; s.font = font;
        return s;
    }

    public class_2583 method_10977(class_124 f) {
        class_2583 s = copy();
        if (f == class_124.field_1067) s.bold = true; else s.formatting = f;
        return s;
    }

    public class_2583 method_36139(int rgb) { class_2583 s = copy(); s.color = rgb; return s; }

    public class_2583 method_10982(Boolean b) { class_2583 s = copy(); s.bold = b; return s; }

    public class_2583 method_30938(Boolean u) { class_2583 s = copy(); s.underline = u; return s; }

    public class_2583 method_10958(class_2558 c) { class_2583 s = copy(); s.click = c; return s; }

    public class_2583 method_10949(class_2568 h) { class_2583 s = copy(); s.hover = h; return s; }

    public class_2583 method_27704(class_2960 f) { class_2583 s = copy(); s.font = f; return s; }
}
