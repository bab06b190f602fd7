// Stand-in for Minecraft's Drawable, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public interface class_4068 {
    /** render */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
