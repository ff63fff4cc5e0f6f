// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Click event: an action and its value (URL or command). */
public record class_2558(class_2559 action, String value) {
    public enum class_2559 { field_11749, field_11750 }
}
