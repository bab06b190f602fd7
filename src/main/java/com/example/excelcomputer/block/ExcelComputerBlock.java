/*
 * Defines a class_2248 subclass whose method_55766 override runs the
 * ClientHooks.openWorkbookPicker hook when level.method_8608() is true and returns
 * class_1269.field_5812 in every case.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.ClientHooks;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

public class ExcelComputerBlock extends class_2248 {
    public ExcelComputerBlock(class_4970.class_2251 props) {
        super(props);
    }

    @Override
    public class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // Only this branch opens the picker, and the return value below does not depend on it.
        if (level.method_8608()) {
            ClientHooks.openWorkbookPicker.run();
        }
        return class_1269.field_5812;
    }
}
