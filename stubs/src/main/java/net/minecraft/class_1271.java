// Stand-in for Minecraft's TypedActionResult, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public final class class_1271<T> {
    private final class_1269 result;
    private final T value;

    public class_1271(class_1269 result, T value) {
        this.result = result;
        this.value = value;
    }

    /** success */
    public static <T> class_1271<T> method_22427(T value) {
        return new class_1271<>(class_1269.field_5812, value);
    }

    public class_1269 getResult() {
        return this.result;
    }

    public T getValue() {
        return this.value;
    }
}
