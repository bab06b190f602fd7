// Stand-in for Minecraft's ItemGroup, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A creative tab; only its Entries type is needed here. */
public final class class_1761 {
    private class_1761() {}

    /** Entries */
    public interface class_7704 {
        void method_45421(class_1935 item);
    }
}
