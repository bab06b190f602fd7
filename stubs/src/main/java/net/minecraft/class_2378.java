// Stand-in for Minecraft's Registry, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Values by id and ids by value; an id can be registered once. */
public class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        if (registry.byId.putIfAbsent(key.value(), entry) != null) {
            throw new IllegalStateException("Duplicate registration of " + key.value() + " in " + registry.key.value());
        }
        registry.ids.put(entry, key.value());
        return entry;
    }

    /** The value registered under id, or null. */
    public T get(class_2960 id) {
        return this.byId.get(id);
    }

    /** The id value was registered under, or null. */
    public class_2960 getId(T value) {
        return this.ids.get(value);
    }
}
