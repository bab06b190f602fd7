// Stand-in for Minecraft's ItemConvertible, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public interface class_1935 {
    class_1792 asItem();
}
