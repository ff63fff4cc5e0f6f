// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/** A player: name, UUID, position, yaw. */
public class class_1657 {
    private final String name;
    private final UUID uuid;
    public double x, y, z;
    public float yaw;
    public boolean sneaking;

    public class_1657(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public UUID method_5667() { return uuid; }

    public double method_23317() { return x; }

    public double method_23320() { return y + 1.62; }

    public double method_23321() { return z; }

    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public float method_36454() { return yaw; }

    public float method_17682() { return 1.8f; }

    public boolean method_5765() { return false; }

    public boolean method_21751() { return sneaking; }

    public Collection<Object> method_6026() { return new ArrayList<>(); }

    public class_269 method_7327() { return new class_269(); }
}
