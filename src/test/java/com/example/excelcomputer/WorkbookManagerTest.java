/*
 * Calls the workbook manager without any screen to check how typed text becomes cell values and
 * types, and that formula results change only after recalculate. It also checks the pixel sizes of
 * rows and columns across a save and reopen, and that a file that is not a workbook fails to open
 * with an IOException. Files go in a JUnit temporary folder, and saved files are checked by
 * reading them again with POI.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workbook rules the screen rests on: typed inputs, formulas, recalculation, sizes and unreadable files. */
class WorkbookManagerTest {
    @TempDir
    Path dir;

    @Test
    void inputsAreStoredWithTheirTypes() throws IOException {
        // A path with no file yet opens as a new empty workbook.
        WorkbookManager manager = WorkbookManager.open(this.dir.resolve("new.xlsx"));
        // The six inputs cover, in order, exponent notation, a percent, a boolean, a number with a
        // thousands separator, a formula and spaces around a number.
        String[] inputs = {"-1.5e3", "50%", "true", "1,000", "=A1", " 12 "};
        for (int i = 0; i < inputs.length; i++) {
            manager.setCellValueDeferred(0, 0, i, inputs[i]);
        }
        // The return is non-null for a percent typed into an empty cell and null below when a
        // formula is replaced by a number.
        assertNotNull(manager.setCellValueDeferred(0, 1, 0, "5%"));
        manager.setCellValueDeferred(0, 1, 1, "=1");
        assertNull(manager.setCellValueDeferred(0, 1, 1, "7"));
        manager.recalculate();
        assertEquals("-1500", manager.getCellInput(0, 0, 0));
        // 50% is stored as the number 0.5 and keeps its percent display.
        assertEquals("0.5", manager.getCellInput(0, 0, 1));
        assertEquals("50%", manager.getCellText(0, 0, 1));
        // The formula =A1 shows -1500 only after the recalculate call above.
        assertEquals("-1500", manager.getCellText(0, 0, 4));
        // The spaces are trimmed and 12 is stored as a number.
        assertEquals("12", manager.getCellInput(0, 0, 5));
        manager.save(this.dir.resolve("new.xlsx"));
        XSSFRow row = Driver.reopen(this.dir.resolve("new.xlsx")).getSheetAt(0).getRow(0);
        // "1,000" stays a string, as the expected types show.
        CellType[] types = {CellType.NUMERIC, CellType.NUMERIC, CellType.BOOLEAN, CellType.STRING, CellType.FORMULA,
                CellType.NUMERIC};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], row.getCell(i).getCellType());
        }
        // Typing 7 over the formula =1 leaves a plain number in B2.
        assertEquals(CellType.NUMERIC, row.getSheet().getRow(1).getCell(1).getCellType());
    }

    @Test
    void formulasGiveErrorsAndRecalculate() throws IOException {
        Path file = this.dir.resolve("f.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFRow row = workbook.createSheet().createRow(0);
            row.createCell(0).setCellValue(2);
            row.createCell(1).setCellFormula("A1*3");
            workbook.write(out);
        }
        WorkbookManager manager = WorkbookManager.open(file);
        assertEquals("6", manager.getCellText(0, 0, 1));
        manager.setCellValueDeferred(0, 0, 0, "5");
        // A1 changed to 5, but B1 still shows 6 until recalculate runs.
        assertEquals("6", manager.getCellText(0, 0, 1));
        manager.setCellValueDeferred(0, 0, 2, "=1/0");
        manager.setCellValueDeferred(0, 0, 3, "=NOSUCH(1)");
        // A formula that does not parse throws at once and leaves B1's formula A1*3 in place.
        assertThrows(RuntimeException.class, () -> manager.setCellValueDeferred(0, 0, 1, "=1+"));
        manager.recalculate();
        // After recalculating, A1*3 with A1 = 5 gives 15, and the input still shows the formula
        // with its equals sign.
        assertEquals("15", manager.getCellText(0, 0, 1));
        assertEquals("=A1*3", manager.getCellInput(0, 0, 1));
        // Division by zero and an unknown function show as spreadsheet error texts instead of
        // throwing.
        assertEquals("#DIV/0!", manager.getCellText(0, 0, 2));
        assertEquals("#NAME?", manager.getCellText(0, 0, 3));
    }

    @Test
    void sizesReadBackAfterSaveAndReopen() throws IOException {
        Path file = this.dir.resolve("s.xlsx");
        WorkbookManager manager = WorkbookManager.open(file);
        manager.setColumnWidthPixels(0, 1, 100);
        manager.setRowHeightPixels(0, 2, 33);
        manager.save(file);
        WorkbookManager reopened = WorkbookManager.open(file);
        assertEquals(100, reopened.getColumnWidthPixels(0, 1));
        // Column A was never set, so it reads back the default of 64 pixels; row 1 likewise reads
        // back 20 pixels.
        assertEquals(64, reopened.getColumnWidthPixels(0, 0));
        assertEquals(33, reopened.getRowHeightPixels(0, 2));
        assertEquals(20, reopened.getRowHeightPixels(0, 0));
    }

    @Test
    void aFileThatIsNotAWorkbookIsAnIoError() throws IOException {
        Path file = Files.writeString(this.dir.resolve("x.xlsx"), "hello");
        // Text that is not a workbook must fail with an IOException, not an unchecked exception.
        assertThrows(IOException.class, () -> WorkbookManager.open(file));
    }
}
