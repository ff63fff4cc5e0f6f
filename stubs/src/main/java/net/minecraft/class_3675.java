// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Input keys; UNKNOWN has code -1. */
public final class class_3675 {
    public static final class_306 field_16237 = new class_306(-1);

    public record class_306(int code) {
        public int method_1444() { return code; }
    }

    public enum class_307 { field_1668 }
}
