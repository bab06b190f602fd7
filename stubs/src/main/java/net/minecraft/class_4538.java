// Stand-in for Minecraft's WorldView, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public interface class_4538 {
    /** isClient */
    boolean method_8608();
}
