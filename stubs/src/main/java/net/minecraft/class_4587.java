// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** Matrix stack; tracks the vertical translation, which is what nametag lines differ by. */
public class class_4587 {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double lift;

    public void method_22903() { stack.push(new double[]{lift}); }

    public void method_22909() { lift = stack.pop()[0]; }

    public void method_22904(double x, double y, double z) { lift += y; }

    public void method_22907(class_1158 rotation) {}

    public void method_22905(float x, float y, float z) {}

    public class_4665 method_23760() { return new class_4665(new class_1159(lift)); }

    public record class_4665(class_1159 matrix) {
        public class_1159 method_23761() { return matrix; }
    }
}
