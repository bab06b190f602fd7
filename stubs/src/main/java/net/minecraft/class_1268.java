// Stand-in for Minecraft's Hand, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public enum class_1268 {
    MAIN_HAND,
    OFF_HAND
}
