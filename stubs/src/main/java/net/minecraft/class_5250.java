// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Text with a style and appended siblings; getString is the plain text. */
public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    public class_2583 style = new class_2583();

    class_5250(String text) { this.text = text; }

    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    public class_5250 method_27692(class_124 formatting) { style = style.method_10977(formatting); return this; }

    public class_5250 method_27695(class_124... formattings) { for (class_124 f : formattings) method_27692(f); return this; }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) { style = styler.apply(style); return this; }

    public List<class_2561> siblings() { return siblings; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() { return getString(); }
}
