// Stand-in for Minecraft's BlockHitResult, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A hit on the block at blockPos (hit point and side are left out). */
public record class_3965(class_2338 blockPos) {
}
