// Stand-in for Minecraft's RegistryKeys, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public final class class_7924 {
    /** ITEM */
    public static final class_5321<class_2378<class_1792>> field_41197 =
            class_5321.ofRegistry(class_2960.method_60655("minecraft", "item"));
    /** BLOCK */
    public static final class_5321<class_2378<class_2248>> field_41254 =
            class_5321.ofRegistry(class_2960.method_60655("minecraft", "block"));

    private class_7924() {}
}
