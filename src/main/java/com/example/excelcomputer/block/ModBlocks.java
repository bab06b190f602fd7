/*
 * Builds one ExcelComputerBlock and its class_1747 wrapper as static constants. In initialize it
 * registers both under the id "excel_computer" in two registries and adds the item to an item
 * group through Fabric's ItemGroupEvents. The constants exist once the class loads, but nothing is
 * registered until initialize is called.
 */
package com.example.excelcomputer.block;

import com.example.excelcomputer.ExcelComputer;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class ModBlocks {
    /**
     * Both key helpers pass the name through ExcelComputer.id, so the block and its item get the
     * same id in separate registries, class_7924.field_41254 and field_41197.
     */
    private static class_5321<class_2248> blockKey(String name) {
        return class_5321.method_29179(class_7924.field_41254, ExcelComputer.id(name));
    }
    private static class_5321<class_1792> itemKey(String name) {
        return class_5321.method_29179(class_7924.field_41197, ExcelComputer.id(name));
    }

    public static final class_5321<class_2248> EXCEL_COMPUTER_KEY = blockKey("excel_computer");
    /**
     * The settings start from method_9637 with method_9632(1.0F) applied, and the constructor only
     * forwards them.
     */
    public static final class_2248 EXCEL_COMPUTER = new ExcelComputerBlock(
            class_4970.class_2251.method_9637().method_9632(1.0F)
    );
    /**
     * This field reads EXCEL_COMPUTER, so it must stay declared after it, because static
     * initializers run in textual order and swapping them would pass null.
     */
    public static final class_1792 EXCEL_COMPUTER_ITEM = new class_1747(EXCEL_COMPUTER, new class_1792.class_1793());

    public static void initialize() {
        class_2378.method_39197(class_7923.field_41175, EXCEL_COMPUTER_KEY, EXCEL_COMPUTER);
        class_2378.method_39197(class_7923.field_41178, itemKey("excel_computer"), EXCEL_COMPUTER_ITEM);

        // The listener adds the item when the group under class_7706.field_40197 builds its
        // entries, not at registration time.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(EXCEL_COMPUTER_ITEM));
    }
}
