// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

/** Chat formatting: yellow, green, red, dark grey, gold, bold, white, aqua, grey, with their RGB colours. */
public enum class_124 {
    field_1054(0xFFFF55), field_1060(0x55FF55), field_1061(0xFF5555), field_1063(0x555555), field_1065(0xFFAA00),
    field_1067(null), field_1068(0xFFFFFF), field_1075(0x55FFFF), field_1080(0xAAAAAA);

    public final Integer rgb;

    class_124(Integer rgb) { this.rgb = rgb; }
}
