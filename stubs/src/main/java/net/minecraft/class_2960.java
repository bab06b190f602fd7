// Stand-in for Minecraft's Identifier, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A namespaced id such as "excelcomputer:excel_computer". */
public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
