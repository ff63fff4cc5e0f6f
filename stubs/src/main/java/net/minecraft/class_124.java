// Stand-in for a Minecraft client class (the game is not served): only the members the mod calls, as plain working objects.
package net.minecraft;

public enum class_124 { field_1054, field_1060, field_1061, field_1063, field_1065, field_1067, field_1068, field_1075, field_1080 }
