// Stand-in for Minecraft's ParentElement, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    /** children */
    List<? extends class_364> method_25396();

    class_364 getFocused();

    /** setFocused */
    void method_25395(class_364 focused);
}
