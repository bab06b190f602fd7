// Stand-in for Minecraft's Text, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A string with one style (siblings are left out). */
public interface class_2561 extends class_5348 {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    class_2583 getStyle();
}
