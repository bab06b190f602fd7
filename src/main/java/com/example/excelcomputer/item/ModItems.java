/*
 * Creates the single ExcelOnAStickItem, with method_7889(1) applied to its settings. Then
 * initialize registers it under the id "excel_on_a_stick" and adds it to the item group under
 * class_7706.field_41060.
 */
package com.example.excelcomputer.item;

import com.example.excelcomputer.ExcelComputer;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class ModItems {
    public static final class_5321<class_1792> EXCEL_ON_A_STICK_KEY =
            class_5321.method_29179(class_7924.field_41197, ExcelComputer.id("excel_on_a_stick"));

    public static final class_1792 EXCEL_ON_A_STICK =
            new ExcelOnAStickItem(new class_1792.class_1793().method_7889(1));

    /**
     * Nothing is registered until this runs, although the static fields above are created when the
     * class loads.
     */
    public static void initialize() {
        class_2378.method_39197(class_7923.field_41178, EXCEL_ON_A_STICK_KEY, EXCEL_ON_A_STICK);

        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060)
                .register(entries -> entries.method_45421(EXCEL_ON_A_STICK));
    }
}
