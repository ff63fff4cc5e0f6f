// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A widget: bounds, message, active and visible flags; rendering records its caption. */
public abstract class class_339 extends class_332 {
    public int field_22760, field_22761;
    protected int field_22758, field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        field_22760 = x;
        field_22761 = y;
        field_22758 = width;
        field_22759 = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    public int method_25368() { return field_22758; }

    public int method_25364() { return field_22759; }

    /** Pressed by the host's click. */
    public void method_25306() {}

    /** The widget's state beside its caption, e.g. a checkbox's tick or a field's text. */
    public String value() { return ""; }

    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        String v = value();
        DRAWN.add(String.format("%s \"%s\"%s%s", getClass().getSimpleName(), message.getString(),
                v.isEmpty() ? "" : " = " + v, field_22763 ? "" : " (inactive)"));
    }
}
