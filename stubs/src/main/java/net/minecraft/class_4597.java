// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Vertex consumers; here the lines drawn into it, as text. */
public class class_4597 {
    public final List<String> drawn = new ArrayList<>();
}
