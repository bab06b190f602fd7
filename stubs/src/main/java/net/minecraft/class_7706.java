// Stand-in for Minecraft's ItemGroups, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** Keys of the creative tabs the mod adds to. */
public final class class_7706 {
    private static final class_5321<class_2378<class_1761>> ITEM_GROUP =
            class_5321.ofRegistry(class_2960.method_60655("minecraft", "item_group"));

    /** FUNCTIONAL */
    public static final class_5321<class_1761> field_40197 =
            class_5321.method_29179(ITEM_GROUP, class_2960.method_60655("minecraft", "functional_blocks"));
    /** TOOLS */
    public static final class_5321<class_1761> field_41060 =
            class_5321.method_29179(ITEM_GROUP, class_2960.method_60655("minecraft", "tools_and_utilities"));

    private class_7706() {}
}
