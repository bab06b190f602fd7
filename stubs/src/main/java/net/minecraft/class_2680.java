// Stand-in for Minecraft's BlockState, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A block's only state (properties are left out). */
public final class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    /** The player uses this block with an empty hand where hit points. */
    public class_1269 onUse(class_1937 world, class_1657 player, class_3965 hit) {
        return this.block.method_55766(this, world, hit.blockPos(), player, hit);
    }
}
