package com.example.excelcomputer;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;

/**
 * Fabric client entry point. Wires ClientHooks up to opening the workbook
 * picker screen.
 */
public class ExcelComputerFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Each call of the hook builds a new WorkbookPickerScreen. Nothing is opened here.
        ClientHooks.openWorkbookPicker =
                () -> class_310.method_1551().method_1507(new WorkbookPickerScreen());
    }
}
