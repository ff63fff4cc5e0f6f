// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Hover event: an action and its value. */
public record class_2568(class_5247 action, Object value) {
    public enum class_5247 { field_24342 }
}
