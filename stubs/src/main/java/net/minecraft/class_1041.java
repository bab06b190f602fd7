// Stand-in for Minecraft's Window, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** The window's size and GUI scale, and the keys held down (GLFW codes). */
public class class_1041 {
    private int framebufferWidth = 1280;
    private int framebufferHeight = 800;
    private double scaleFactor = 1.0;
    private final Set<Integer> keysDown = new HashSet<>();

    public void setFramebufferSize(int width, int height) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
    }

    public int getFramebufferWidth() {
        return this.framebufferWidth;
    }

    public int getFramebufferHeight() {
        return this.framebufferHeight;
    }

    /** calculateScaleFactor: the largest scale that leaves at least 320x240, or guiScale if smaller (0 = auto). */
    public int method_4476(int guiScale, boolean forceUnicodeFont) {
        int scale = 1;
        while (scale != guiScale && this.framebufferWidth / (scale + 1) >= 320
                && this.framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    /** setScaleFactor */
    public void method_15997(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public double getScaleFactor() {
        return this.scaleFactor;
    }

    /** getScaledWidth */
    public int method_4486() {
        return (int) Math.ceil(this.framebufferWidth / this.scaleFactor);
    }

    /** getScaledHeight */
    public int method_4502() {
        return (int) Math.ceil(this.framebufferHeight / this.scaleFactor);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            this.keysDown.add(key);
        } else {
            this.keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return this.keysDown.contains(key);
    }
}
