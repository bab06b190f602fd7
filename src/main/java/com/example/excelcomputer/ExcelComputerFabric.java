package com.example.excelcomputer;

import com.example.excelcomputer.block.ModBlocks;
import com.example.excelcomputer.item.ModItems;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric loader entry point. Delegates block and item registration to
 * ModBlocks and ModItems.
 */
public class ExcelComputerFabric implements ModInitializer {

    /**
     * Called once by the Fabric loader at startup. Blocks are registered before items.
     */
    @Override
    public void onInitialize() {
        ModBlocks.initialize();
        ModItems.initialize();

        ExcelComputer.LOGGER.info("Columns and rows, delicious.");
    }
}
