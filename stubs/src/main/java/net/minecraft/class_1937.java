// Stand-in for Minecraft's World, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A client or server world; nothing is in it. */
public class class_1937 implements class_4538 {
    private final boolean client;

    public class_1937(boolean client) {
        this.client = client;
    }

    @Override
    public boolean method_8608() {
        return this.client;
    }
}
