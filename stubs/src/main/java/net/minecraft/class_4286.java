// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Checkbox: pressing flips it. */
public class class_4286 extends class_339 {
    private boolean checked;

    public class_4286(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.checked = checked;
    }

    @Override
    public void method_25306() { checked = !checked; }

    public boolean method_20372() { return checked; }

    @Override
    public String value() { return checked ? "[x]" : "[ ]"; }
}
