// Stand-in for Minecraft's BlockPos, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public record class_2338(int x, int y, int z) {
}
