/*
 * Defines an item whose method_7836 override runs the ClientHooks.openWorkbookPicker hook when
 * level.method_8608() is true, as ExcelComputerBlock does.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.ClientHooks;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public class ExcelOnAStickItem extends class_1792 {
    public ExcelOnAStickItem(class_1792.class_1793 props) { super(props); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.method_8608()) ClientHooks.openWorkbookPicker.run();
        // Wraps the stack in the used hand with class_1271.method_22427 on both sides, so the
        // picker call never changes what is returned.
        return class_1271.method_22427(player.method_5998(hand));
    }
}
