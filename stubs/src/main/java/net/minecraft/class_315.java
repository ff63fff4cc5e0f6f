// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Game options: the key bindings and the text background opacity. */
public class class_315 {
    public final List<class_304> field_1839 = new ArrayList<>();

    public float method_19343(float fallback) { return fallback; }
}
