// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Screen: title, size, font and the widgets it holds; rendering draws the widgets. */
public abstract class class_437 extends class_332 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) { field_22785 = title; }

    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() { children.clear(); }

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    public List<class_339> method_25396() { return children; }

    public class_2561 method_25440() { return field_22785; }

    public void method_25393() {}

    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        for (class_339 w : children) w.method_25394(matrices, mouseX, mouseY, delta);
    }

    /**
     * Draws no background in this stub, unlike the game's screen, which paints a backdrop here
     * before the widgets are drawn.
     */
    public void method_25420(class_4587 matrices) {}

    public void method_25417(class_4587 matrices, List<class_2561> lines, int x, int y) {
        for (class_2561 line : lines) DRAWN.add("tooltip \"" + line.getString() + "\"");
    }

    public boolean method_25397() { return false; }

    public boolean method_25421() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}
}
