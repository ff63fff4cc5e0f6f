// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Entity render dispatcher: squared distance from the camera (the local player). */
public class class_898 {
    public double method_23168(class_1657 e) {
        class_746 me = class_310.method_1551().field_1724;
        double dx = e.x - me.x, dy = e.y - me.y, dz = e.z - me.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_1158 method_24197() { return new class_1158(); }
}
