// Stand-in for Minecraft's Tooltip, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** of */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }

    public class_2561 getText() {
        return this.text;
    }
}
