// Stand-in for Minecraft's SimpleOption, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** getValue */
    public T method_41753() {
        return this.value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
