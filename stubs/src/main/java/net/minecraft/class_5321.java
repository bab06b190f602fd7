// Stand-in for Minecraft's RegistryKey, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** The id of a value within the registry named by registry; registries themselves are keys in "minecraft:root". */
public record class_5321<T>(class_2960 registry, class_2960 value) {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return new class_5321<>(registry.value(), value);
    }

    public static <T> class_5321<class_2378<T>> ofRegistry(class_2960 id) {
        return new class_5321<>(ROOT, id);
    }
}
