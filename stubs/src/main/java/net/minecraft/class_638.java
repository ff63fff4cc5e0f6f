// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The client world: its players and dimension. It holds no blocks (all air, open sky). */
public class class_638 {
    public final List<class_742> players = new CopyOnWriteArrayList<>();
    public String dimension;

    public class_638(String dimension) { this.dimension = dimension; }

    public List<class_742> method_18456() { return players; }

    public class_1657 method_18470(UUID id) {
        for (class_742 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }

    public Object method_27983() { return "ResourceKey[minecraft:dimension / " + dimension + "]"; }

    public class_3965 method_17742(class_3959 context) { return new class_3965(class_239.class_240.field_1333, context.end()); }

    public boolean method_8311(class_2338 pos) { return true; }

    public class_2680 method_8320(class_2338 pos) { return new class_2680(); }
}
