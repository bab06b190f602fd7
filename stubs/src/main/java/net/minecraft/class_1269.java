// Stand-in for Minecraft's ActionResult, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public enum class_1269 {
    /** SUCCESS */
    field_5812,
    /** PASS */
    field_5811
}
