// Stand-in for Minecraft's Block, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_2248 extends class_4970 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
    }

    public class_2680 getDefaultState() {
        return this.defaultState;
    }
}
