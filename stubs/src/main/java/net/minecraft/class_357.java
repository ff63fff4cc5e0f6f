// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Slider holding a value from 0 to 1. */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        field_22753 = value;
    }

    /** Moves the slider, as dragging it would. */
    public void method_25347(double value) {
        field_22753 = Math.max(0, Math.min(1, value));
        method_25344();
        method_25346();
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public String value() { return String.format("%.3f", field_22753); }
}
