// Stand-in for Minecraft's StringVisitable, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public interface class_5348 {
    String getString();
}
