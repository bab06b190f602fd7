/*
 * Keeps one zoom level for all workbooks and, keyed by workbook file name, a ViewState in a
 * properties file under the config folder. Every load re-reads the file, and every save reads the
 * whole file, sets two entries and writes it all back, so entries for other workbooks survive.
 * Read errors count as no saved state, and malformed values fall back to the caller's default or
 * to null.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.class_310;

/** Remembers the zoom and, per workbook file name, the sheet, selection and scroll position. */
public final class ViewStateStore {
    /**
     * The five ints are stored in this order as one comma-separated value, for example 2,10,3,5,0.
     */
    public record ViewState(int sheet, int selectedRow, int selectedColumn, int firstRow, int firstColumn) {}

    private ViewStateStore() {}

    private static Path file() {
        return class_310.method_1551().field_1697.toPath().resolve("config").resolve("excelcomputer-view.properties");
    }

    private static Properties read() {
        Properties properties = new Properties();
        // A missing or unreadable file is the same as no saved state.
        try (InputStream in = Files.newInputStream(file())) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException exception) {
            // Clearing drops whatever a partial load read before the error.
            properties.clear();
        }
        return properties;
    }

    public static int loadZoom(int fallback) {
        try {
            return Integer.parseInt(read().getProperty("zoom", Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public static ViewState load(String fileName) {
        String value = read().getProperty("view." + fileName);
        if (value == null) {
            return null;
        }
        try {
            // Fewer than five parts throws ArrayIndexOutOfBoundsException and a non-integer part
            // throws NumberFormatException; both end in null, and parts after the fifth are
            // ignored.
            String[] parts = value.split(",");
            return new ViewState(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public static void save(String fileName, int zoom, ViewState state) {
        Properties properties = read();
        // The zoom is one value for all workbooks, so saving any workbook overwrites it.
        properties.setProperty("zoom", Integer.toString(zoom));
        properties.setProperty("view." + fileName, state.sheet() + "," + state.selectedRow() + ","
                + state.selectedColumn() + "," + state.firstRow() + "," + state.firstColumn());
        try {
            Files.createDirectories(file().getParent());
            try (OutputStream out = Files.newOutputStream(file())) {
                properties.store(out, "Excel Computer view state");
            }
        } catch (IOException exception) {
            // Losing the view state is harmless; the workbook itself is saved elsewhere.
            ExcelComputer.LOGGER.warn("Could not save the view state", exception);
        }
    }
}
