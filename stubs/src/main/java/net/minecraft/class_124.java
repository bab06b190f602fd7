// Stand-in for Minecraft's Formatting, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public enum class_124 {
    /** BOLD */
    field_1067,
    /** ITALIC */
    field_1056,
    /** UNDERLINE */
    field_1073
}
