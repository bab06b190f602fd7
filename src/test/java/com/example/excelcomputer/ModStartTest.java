/*
 * Starts the mod through the test driver and checks what the host and the player get from it: the
 * registered block and its block item, the single-stack stick item, and one entry each in two
 * creative tabs. It also checks the client hook that opens the workbook picker, and that using the
 * block or the stick opens that picker only in the world built with true. Each test starts from a
 * fresh run folder that JUnit provides.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.excelcomputer.block.ExcelComputerBlock;
import com.example.excelcomputer.item.ExcelOnAStickItem;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/** The mod as the host starts it, and the block and the item in a player's hands. */
class ModStartTest {
    @TempDir
    Path run;

    @BeforeEach
    void start() {
        // Each test starts the mod again in its own temporary folder, so an open screen from one
        // test does not carry into the next.
        Driver.start(this.run);
    }

    /**
     * Reads a creative tab's contents by firing the tab's modify-entries event into an empty
     * entries holder and returning what the registered handlers added to it.
     */
    private static List<class_1792> tab(class_5321<class_1761> key) {
        FabricItemGroupEntries entries = new FabricItemGroupEntries();
        ItemGroupEvents.modifyEntriesEvent(key).invoker().modifyEntries(entries);
        return entries.getItems();
    }

    @Test
    void modStartRegistersBlockItemsAndTabs() {
        class_2248 block = class_7923.field_41175.get(ExcelComputer.id("excel_computer"));
        class_1792 blockItem = class_7923.field_41178.get(ExcelComputer.id("excel_computer"));
        class_1792 stick = class_7923.field_41178.get(ExcelComputer.id("excel_on_a_stick"));
        assertInstanceOf(ExcelComputerBlock.class, block);
        // The block item must wrap the very block instance that was registered, not a second copy.
        assertSame(block, ((class_1747) blockItem).getBlock());
        assertInstanceOf(ExcelOnAStickItem.class, stick);
        assertEquals(1, stick.getMaxCount());
        // Each tab must hold exactly one item from this mod, so a duplicate registration would
        // fail these equality checks.
        assertEquals(List.of(blockItem), tab(class_7706.field_40197));
        assertEquals(List.of(stick), tab(class_7706.field_41060));
    }

    @Test
    void clientStartSetsTheHookThatOpensThePicker() {
        ClientHooks.openWorkbookPicker.run();
        assertInstanceOf(WorkbookPickerScreen.class, Driver.screen());
    }

    @Test
    void usingTheBlockOpensThePickerOnTheClientOnly() {
        class_2248 block = class_7923.field_41175.get(ExcelComputer.id("excel_computer"));
        class_3965 hit = new class_3965(new class_2338(0, 64, 0));
        // The world built with false still reports the same result, but opens no screen.
        assertEquals(class_1269.field_5812, block.getDefaultState().onUse(new class_1937(false), new class_1657(), hit));
        assertNull(Driver.screen());
        assertEquals(class_1269.field_5812, block.getDefaultState().onUse(new class_1937(true), new class_1657(), hit));
        assertInstanceOf(WorkbookPickerScreen.class, Driver.screen());
    }

    @Test
    void usingTheStickOpensThePickerAndHandsBackTheStack() {
        class_1792 stick = class_7923.field_41178.get(ExcelComputer.id("excel_on_a_stick"));
        class_1657 player = new class_1657();
        class_1799 stack = new class_1799(stick);
        player.setStackInHand(class_1268.MAIN_HAND, stack);
        // On the world built with false, the stick hands back the same stack object and opens
        // nothing.
        assertSame(stack, stick.method_7836(new class_1937(false), player, class_1268.MAIN_HAND).getValue());
        assertNull(Driver.screen());
        class_1271<class_1799> result = stick.method_7836(new class_1937(true), player, class_1268.MAIN_HAND);
        assertSame(stack, result.getValue());
        // The result kind matches the one the block returns on use.
        assertEquals(class_1269.field_5812, result.getResult());
        assertInstanceOf(WorkbookPickerScreen.class, Driver.screen());
    }
}
