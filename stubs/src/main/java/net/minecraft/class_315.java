// Stand-in for Minecraft's GameOptions, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> guiScale = new class_7172<>(0);

    /** getGuiScale: 0 means auto (the largest scale that fits). */
    public class_7172<Integer> method_42474() {
        return this.guiScale;
    }
}
