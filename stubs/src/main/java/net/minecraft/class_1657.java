// Stand-in for Minecraft's PlayerEntity, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_1657 extends class_1309 {
}
