// Stand-in for Minecraft's DefaultedRegistry, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** The type of the item and block registries; the default value of a missing id is left out (get gives null). */
public class class_7922<T> extends class_2378<T> {
    public class_7922(class_5321<? extends class_2378<T>> key) {
        super(key);
    }
}
