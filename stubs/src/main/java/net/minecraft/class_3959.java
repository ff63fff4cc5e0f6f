// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** A ray from start to end. */
public record class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1657 entity) {
    public enum class_3960 { field_17558 }

    public enum class_242 { field_1348 }
}
