/*
 * Drives the workbook picker and the spreadsheet screen through clicks, drags, keys and wheel
 * events sent by the test driver. It then reads the screen's private fields, the shown cell texts
 * and saved files to check the results. Selection, editing, clipboard, undo, saving, sheet tabs,
 * scrolling, zoom, header resizing and stored view state are each checked by one test. Keys are
 * sent as numeric key codes; calls with two numbers add a modifier key. Cells are addressed as row
 * then column, both from 0.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The picker and the spreadsheet screen as the player uses them. */
class WorkbookScreenTest {
    @TempDir
    Path run;
    Path folder;

    @BeforeEach
    void start() {
        // The driver returns the folder the picker lists workbooks from.
        this.folder = Driver.start(this.run);
    }

    /** An .xlsx in the workbook folder, made by POI. */
    private Path book(String name, Consumer<XSSFWorkbook> fill) throws IOException {
        Files.createDirectories(this.folder);
        Path file = this.folder.resolve(name);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            fill.accept(workbook);
            workbook.write(out);
        }
        return file;
    }

    private SpreadsheetScreen open() {
        return Driver.open(this.folder.resolve("t.xlsx"));
    }

    private static int get(String field) {
        // The selection fields are read by reflection and unboxed.
        return (Integer) Driver.field(field);
    }

    /** selectedRow, selectedColumn, rangeEndRow, rangeEndColumn. */
    private static void selection(int... expected) {
        assertArrayEquals(expected, new int[]{get("selectedRow"), get("selectedColumn"), get("rangeEndRow"),
                get("rangeEndColumn")});
    }

    private static void dragCells(int fromRow, int fromColumn, int toRow, int toColumn) {
        Driver.drag(Driver.cellX(fromColumn), Driver.cellY(fromRow), Driver.cellX(toColumn), Driver.cellY(toRow), 0);
    }

    @Test
    void pickerListsWorkbooksAndOpensOne() throws IOException {
        book("b.xlsx", w -> w.createSheet().createRow(0).createCell(0).setCellValue("hi"));
        Files.writeString(this.folder.resolve("notes.txt"), "x");
        Driver.CLIENT.method_1507(new WorkbookPickerScreen());
        // Driver.widget fails with an AssertionError when no widget has that text, so the .txt
        // file must not be listed.
        assertThrows(AssertionError.class, () -> Driver.widget("notes.txt", 0));
        Driver.press("b.xlsx");
        assertInstanceOf(SpreadsheetScreen.class, Driver.screen());
        assertEquals("hi", Driver.text(0, 0));
    }

    @Test
    void newWorkbookTakesTheNextFreeNameAndSaves() throws IOException {
        book("Workbook1.xlsx", w -> w.createSheet());
        Driver.CLIENT.method_1507(new WorkbookPickerScreen());
        Driver.press("New workbook");
        // Workbook1.xlsx already exists, so the new workbook takes the next free number.
        assertEquals(this.folder.resolve("Workbook2.xlsx"), Driver.field("workbookPath"));
        assertEquals("", Driver.text(0, 0));
        Driver.enter(0, 0, "x");
        Driver.press("Save");
        assertEquals("x", Driver.reopen(this.folder.resolve("Workbook2.xlsx")).getSheetAt(0).getRow(0).getCell(0)
                .getStringCellValue());
    }

    @Test
    void gridShowsValuesFormatsSizesAndHiddenRows() throws IOException {
        Path file = book("v.xlsx", w -> {
            XSSFSheet sheet = w.createSheet();
            XSSFCellStyle number = w.createCellStyle();
            number.setDataFormat(w.createDataFormat().getFormat("#,##0.00"));
            sheet.createRow(0).createCell(0).setCellValue(1234.5);
            sheet.getRow(0).getCell(0).setCellStyle(number);
            XSSFFont font = w.createFont();
            font.setBold(true);
            font.setItalic(true);
            font.setUnderline(XSSFFont.U_SINGLE);
            font.setFontHeightInPoints((short) 14);
            font.setColor(new XSSFColor(new byte[]{(byte) 255, 0, 0}));
            XSSFCellStyle fonted = w.createCellStyle();
            fonted.setFont(font);
            sheet.getRow(0).createCell(1).setCellStyle(fonted);
            XSSFCellStyle filled = w.createCellStyle();
            filled.setFillForegroundColor(new XSSFColor(new byte[]{(byte) 255, (byte) 255, 0}));
            filled.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            filled.setAlignment(HorizontalAlignment.CENTER);
            sheet.createRow(3).createCell(2).setCellStyle(filled);
            // POI takes width in 1/256 of a character; the screen shows this column as 160 pixels,
            // as the render below relies on.
            sheet.setColumnWidth(1, 128 * 256 / 7);
            sheet.createRow(1).setHeightInPoints(30);
            sheet.createRow(2).setZeroHeight(true);
        });
        Driver.open(file);
        assertEquals("1,234.50", Driver.text(0, 0));
        // Column B's cell shows the red, bold, italic, underlined 14-point font, and has the
        // General number format.
        assertEquals(new CellFormat(-1, 0xFF0000, true, true, true, 14, 0, false, "General"),
                Driver.manager().getCellFormat(0, 0, 1));
        // A centred cell reads back horizontal alignment 2.
        assertEquals(2, Driver.manager().getCellFormat(0, 3, 2).hAlign());
        // C4 sits right of a 160 px column B and below a 50 px row 2 and the hidden row 3.
        assertEquals(0xFFFF00, Driver.render(0, 0).getRGB(2 * (45 + 80 + 160 + 40), 2 * (155 + 25 + 50 + 12)) & 0xFFFFFF);
        // Overwriting the same file with text makes the next open fail: the status reports it and
        // no manager is left.
        Files.writeString(file, "not a workbook");
        Driver.open(file);
        assertTrue(Driver.status().startsWith("Could not open workbook"));
        assertNull(Driver.manager());
    }

    @Test
    void selectingByKeysClicksAndDrags() throws IOException {
        Driver.open(book("s.xlsx", w -> w.createSheet().createRow(5).setZeroHeight(true)));
        Driver.clickCell(4, 1);
        // The move down skips the hidden row 5 and lands on row 6.
        Driver.key(264);
        selection(6, 1, 6, 1);
        Driver.key(265);
        Driver.key(262);
        Driver.key(258);
        // The next moves return to row 4 over the hidden row and then two columns right to column
        // 3.
        selection(4, 3, 4, 3);
        Driver.key(258, 340);
        Driver.key(263);
        Driver.key(257, 340);
        // The moves sent with the modifier, plus one without, leave a single cell at row 3, column
        // 1.
        selection(3, 1, 3, 1);
        Driver.key(257);
        selection(4, 1, 4, 1);
        dragCells(0, 0, 3, 2);
        selection(0, 0, 3, 2);
        Driver.shiftClickCell(1, 1);
        Driver.key(264, 340);
        // The shift-click keeps A1 as the anchor, and the shifted move down then extends the range
        // end from row 1 to row 2.
        selection(0, 0, 2, 1);
    }

    @Test
    void editingCommitsCancelsAndRecalculates() {
        open();
        Driver.enter(0, 0, "5");
        Driver.enter(1, 0, "50%");
        Driver.enter(2, 0, "true");
        Driver.enter(3, 0, "=A1*2+A2");
        assertEquals("50%", Driver.text(1, 0));
        assertEquals("TRUE", Driver.text(2, 0));
        // A4 is A1*2+A2 = 5*2+0.5 = 10.5.
        assertEquals("10.5", Driver.text(3, 0));
        Driver.clickCell(0, 0);
        Driver.type("7");
        // Typing starts an edit that this key commits, and the selection moves right to B1.
        Driver.key(258);
        selection(0, 1, 0, 1);
        Driver.type("x");
        // With the modifier the commit moves left instead, back to A1.
        Driver.key(258, 340);
        selection(0, 0, 0, 0);
        Driver.clickCell(1, 1);
        Driver.type("y");
        // With the modifier this commit moves up, from B2 to B1.
        Driver.key(257, 340);
        selection(0, 1, 0, 1);
        Driver.clickCell(0, 0);
        // This key edits the existing text, so typing 1 after 7 gives 71, where plain typing would
        // replace it.
        Driver.key(291);
        Driver.type("1");
        Driver.press("Apply");
        // With A1 = 71, A4 becomes 71*2+0.5 = 142.5.
        assertEquals("142.5", Driver.text(3, 0));
        Driver.clickCell(0, 0);
        Driver.type("9");
        Driver.key(256);
        // This key cancels the edit: A1 keeps 71, B1 keeps x, and the screen stays open.
        assertEquals("71", Driver.editorText());
        assertEquals("x", Driver.text(0, 1));
        assertInstanceOf(SpreadsheetScreen.class, Driver.screen());
    }

    @Test
    void pointModeInsertsReferences() {
        open();
        Driver.enter(0, 0, "1");
        Driver.enter(1, 1, "2");
        Driver.clickCell(2, 0);
        Driver.type("=SUM(");
        // While the formula is being typed, dragging over cells inserts their range reference
        // instead of moving the selection.
        dragCells(0, 0, 1, 1);
        Driver.type(")*");
        Driver.clickCell(1, 1);
        assertEquals("=SUM(A1:B2)*B2", Driver.editorText());
        Driver.key(257);
        // SUM(A1:B2) is 1+2 = 3, times B2 = 2 gives 6.
        assertEquals("6", Driver.text(2, 0));
    }

    @Test
    void deleteAndBackspaceClearTheSelection() {
        open();
        Driver.enter(0, 0, "1");
        Driver.enter(1, 1, "2");
        Driver.enter(3, 0, "3");
        dragCells(0, 0, 1, 1);
        // Both of these keys clear cells: the first clears the whole dragged range, the second the
        // one selected cell.
        Driver.key(261);
        Driver.clickCell(3, 0);
        Driver.key(259);
        assertEquals("", Driver.text(0, 0) + Driver.text(1, 1) + Driver.text(3, 0));
    }

    @Test
    void copyCutAndPaste() {
        open();
        Driver.enter(0, 0, "1");
        Driver.enter(0, 1, "=A1*2");
        Driver.clickCell(0, 1);
        Driver.ctrl(67);
        Driver.clickCell(1, 2);
        Driver.ctrl(86);
        // Pasting one row down and one column right shifts the relative reference from A1 to B2.
        assertEquals("=B2*2", Driver.manager().getCellInput(0, 1, 2));
        Driver.clickCell(0, 0);
        Driver.ctrl(67);
        dragCells(2, 0, 3, 1);
        Driver.ctrl(86);
        // A single copied cell fills every cell of the selected 2x2 range.
        assertEquals("1111", Driver.text(2, 0) + Driver.text(2, 1) + Driver.text(3, 0) + Driver.text(3, 1));
        Driver.clickCell(0, 1);
        Driver.ctrl(88);
        Driver.clickCell(0, 3);
        Driver.ctrl(86);
        Driver.clickCell(1, 3);
        Driver.ctrl(86);
        assertEquals("", Driver.text(0, 1));
        // A formula pasted from a cut keeps its reference A1 unchanged, and the cut source is
        // emptied.
        assertEquals("=A1*2", Driver.manager().getCellInput(0, 0, 3));
        // A second paste of the cut gives the value 2, not the formula.
        assertEquals("2", Driver.manager().getCellInput(0, 1, 3));
        // Text put on the system clipboard is split at tabs into columns and at CRLF or LF into
        // rows, and =1+1 is entered as a formula.
        Driver.CLIENT.field_1774.method_1455("7\tx\r\n=1+1\n");
        Driver.clickCell(4, 0);
        Driver.ctrl(86);
        assertEquals("7x2", Driver.text(4, 0) + Driver.text(4, 1) + Driver.text(5, 0));
    }

    @Test
    void undoAndRedoWholeSteps() {
        open();
        Driver.enter(0, 0, "1");
        Driver.enter(1, 0, "2");
        dragCells(0, 0, 1, 0);
        Driver.ctrl(67);
        Driver.clickCell(0, 1);
        Driver.ctrl(86);
        dragCells(0, 0, 1, 1);
        Driver.key(261);
        // Undo takes back the whole range clear at once, restoring all four cells.
        Driver.ctrl(90);
        assertEquals("1212", Driver.text(0, 0) + Driver.text(1, 0) + Driver.text(0, 1) + Driver.text(1, 1));
        Driver.ctrl(90);
        // A second undo removes both cells of the paste in one step.
        assertEquals("12", Driver.text(0, 0) + Driver.text(1, 0) + Driver.text(0, 1) + Driver.text(1, 1));
        Driver.ctrl(89);
        assertEquals("1212", Driver.text(0, 0) + Driver.text(1, 0) + Driver.text(0, 1) + Driver.text(1, 1));
    }

    @Test
    void savingWritesTheFileAndClearsTheStar() throws IOException {
        open();
        Driver.enter(0, 0, "5");
        // Any edit sets the dirty flag, which is cleared only by a save.
        assertTrue((Boolean) Driver.field("dirty"));
        Driver.ctrl(83);
        assertFalse((Boolean) Driver.field("dirty"));
        assertEquals(5, Driver.reopen(this.folder.resolve("t.xlsx")).getSheetAt(0).getRow(0).getCell(0)
                .getNumericCellValue());
    }

    @Test
    void leavingWarnsOnceAboutUnsavedChanges() {
        open();
        Driver.enter(0, 0, "5");
        Driver.key(256);
        assertTrue(Driver.status().startsWith("Unsaved changes"));
        // The first leave attempt only warns; the second leaves without saving, so t.xlsx is never
        // written.
        Driver.key(256);
        assertInstanceOf(WorkbookPickerScreen.class, Driver.screen());
        assertFalse(Files.exists(this.folder.resolve("t.xlsx")));
        open();
        // With no edits, Back to files leaves at once.
        Driver.press("Back to files");
        assertInstanceOf(WorkbookPickerScreen.class, Driver.screen());
    }

    @Test
    void sheetTabsScrollAndSwitch() throws IOException {
        Driver.open(book("m.xlsx", w -> {
            for (int i = 0; i < 7; i++) {
                w.createSheet("S" + i).createRow(0).createCell(0).setCellValue("v" + i);
            }
        }));
        // With seven sheets, S5 has no visible tab until the tab row is scrolled.
        assertThrows(AssertionError.class, () -> Driver.widget("S5", 0));
        Driver.press(">");
        Driver.press("S5");
        assertEquals("v5", Driver.text(0, 0));
        // The current sheet's tab is labelled with a "* " prefix.
        Driver.widget("* S5", 0);
        Driver.press("<");
        Driver.press("S0");
        assertEquals("v0", Driver.text(0, 0));
    }

    @Test
    void scrollingByWheelButtonsAndMiddleDrag() {
        open();
        Driver.screen().method_25401(300, 200, 0, -1);
        Driver.screen().method_25401(300, 200, 0, -1);
        Driver.screen().method_25401(300, 200, 0, 1);
        Driver.press("Columns >");
        Driver.press("Columns >");
        Driver.press("< Columns");
        Driver.screen().method_25401(300, 200, -1, 0);
        // Button 2 drags the grid: moving the mouse left and up scrolls right and down.
        Driver.drag(300, 250, 126, 200, 2);
        assertEquals(5, get("firstVisibleRow"));
        assertEquals(7, get("firstVisibleColumn"));
    }

    @Test
    void zoomIsKeptForAllWorkbooks() {
        open();
        Driver.click(618, 382, 0);
        assertEquals(300, get("zoomPercent"));
        // The zoom chosen here is kept when another workbook, u.xlsx, is opened.
        Driver.click(490, 382, 0);
        Driver.press("Back to files");
        Driver.open(this.folder.resolve("u.xlsx"));
        assertEquals(50, get("zoomPercent"));
        Driver.widget("Zoom: 50%", 0);
    }

    @Test
    void resizingHeadersIsSavedInTheFile() throws IOException {
        open();
        Driver.drag(125, 140, 165, 140, 0);
        Driver.drag(20, 180, 20, 205, 0);
        Driver.ctrl(83);
        WorkbookManager saved = WorkbookManager.open(this.folder.resolve("t.xlsx"));
        // The 40-pixel drag adds 32 pixels to the 64-pixel default column, and the 25-pixel drag
        // adds 20 pixels to the 20-pixel default row.
        assertEquals(96, saved.getColumnWidthPixels(0, 0));
        assertEquals(40, saved.getRowHeightPixels(0, 0));
    }

    @Test
    void viewStateAndGuiScaleComeBack() throws IOException {
        Path file = book("w.xlsx", w -> {
            w.createSheet();
            w.createSheet("Sheet2");
        });
        Driver.open(file);
        assertEquals(2, Driver.CLIENT.method_22683().getScaleFactor());
        Driver.press("Sheet2");
        Driver.screen().method_25401(300, 200, 0, -1);
        Driver.clickCell(1, 2);
        Driver.key(256);
        // The screen uses GUI scale 2 while open and puts back scale 3 when the player leaves it.
        assertEquals(3, Driver.CLIENT.method_22683().getScaleFactor());
        Driver.open(file);
        assertEquals(1, get("sheetIndex"));
        // The click at visible row 1 selected row 4 because the grid was scrolled, and reopening
        // brings back that sheet, selection and scroll.
        selection(4, 2, 4, 2);
        assertEquals(3, get("firstVisibleRow"));
    }
}
