/*
 * Holds the mod identifier and shared logger, and builds ids namespaced under that identifier.
 */
package com.example.excelcomputer;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelComputer {
    public static final String MOD_ID = "excelcomputer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
