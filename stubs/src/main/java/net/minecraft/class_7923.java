// Stand-in for Minecraft's Registries, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public final class class_7923 {
    /** ITEM */
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_7924.field_41197);
    /** BLOCK */
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_7924.field_41254);

    private class_7923() {}
}
