// Stand-in for Minecraft's ItemStack, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** One item (stack counts are left out); EMPTY holds none. */
public final class class_1799 {
    public static final class_1799 EMPTY = new class_1799(null);

    private final class_1792 item;

    public class_1799(class_1935 item) {
        this.item = item == null ? null : item.asItem();
    }

    /** The item, or null for EMPTY. */
    public class_1792 getItem() {
        return this.item;
    }
}
