/*
 * Drives the spreadsheet screen through Driver with clicks and key presses to check the formatting
 * ribbon, colour palettes, number format menu, and undo and redo. It then saves with Ctrl+S and
 * reopens the file with POI to check the stored styles. The last three tests call WorkbookManager
 * directly on their own files to check decimal steps per format section, style reuse and reset,
 * and a save and reload of every format kind. Each test gets a fresh temporary directory and a
 * screen opened on f.xlsx.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.excelcomputer.CellFormat.Change;
import com.example.excelcomputer.CellFormat.Kind;

/** The formatting ribbon, its palettes and format menu, and the style rules under them. */
class FormattingTest {
    /**
     * JUnit gives each test its own directory, so files never carry over between tests.
     */
    @TempDir
    Path run;
    private Path file;

    @BeforeEach
    void start() {
        this.file = Driver.start(this.run).resolve("f.xlsx");
        Driver.open(this.file);
    }

    private static CellFormat f(int row, int column) {
        return Driver.manager().getCellFormat(0, row, column);
    }

    /** Saves with Ctrl+S and reads the file back with POI. */
    private XSSFSheet saved() throws IOException {
        // 83 is the GLFW key code for S, so this presses Ctrl+S on the screen before the file is
        // read.
        Driver.ctrl(83);
        try (XSSFWorkbook book = Driver.reopen(this.file)) {
            return book.getSheetAt(0);
        }
    }

    private static XSSFCellStyle style(XSSFSheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getCellStyle();
    }

    // Palettes open at y 98; swatches are 14 px on a 16 px pitch after 6 px padding, the strip and a 4 px spacer.
    private static void pick(int palette, int column, int y) {
        Driver.press("v", palette);
        Driver.click((palette == 0 ? 14 : 72) + 6 + 16 * column + 7, y, 0);
    }

    @Test
    void fillAndTextColourButtonsAndPalettes() throws IOException {
        Driver.clickCell(0, 0);
        Driver.press("Fill");
        // Before any colour is picked, the Fill button applies yellow.
        assertEquals(0xFFFF00, f(0, 0).fill());
        pick(0, 1, 231); // standard red
        Driver.press("A");
        pick(1, 4, 131); // theme 0x4472C4
        // The Fill and A buttons reuse the last colour picked in their palettes, so cell (1, 0)
        // gets red fill and blue text.
        Driver.clickCell(1, 0);
        Driver.press("Fill");
        Driver.press("A");
        assertEquals(List.of(0xFF0000, 0x4472C4), List.of(f(1, 0).fill(), f(1, 0).fontColor()));
        pick(0, 2, 110); // "No fill"
        pick(1, 2, 110); // "Automatic"
        assertEquals(CellFormat.DEFAULT, f(1, 0));
        XSSFSheet sheet = saved();
        assertEquals("FFFF0000", style(sheet, 0, 0).getFillForegroundColorColor().getARGBHex());
        assertEquals("FF4472C4", style(sheet, 0, 0).getFont().getXSSFColor().getARGBHex());
        assertEquals(FillPatternType.NO_FILL, style(sheet, 1, 0).getFillPattern());
    }

    @Test
    void boldItalicUnderlineFollowTheActiveCell() throws IOException {
        Driver.clickCell(1, 1);
        // Ctrl+B (66) bolds (1, 1) alone. B on the two-by-two selection then bolds every cell,
        // because the active cell (0, 0) was not bold. The next Ctrl+B unbolds all of them, and I,
        // Ctrl+U (85) and Ctrl+I (73) leave only underline on.
        Driver.ctrl(66);
        Driver.clickCell(0, 0);
        Driver.shiftClickCell(1, 1);
        Driver.press("B");
        assertTrue(f(0, 0).bold() && f(1, 1).bold());
        Driver.ctrl(66);
        Driver.press("I");
        Driver.ctrl(85);
        Driver.ctrl(73);
        assertEquals(List.of(false, false, true), List.of(f(1, 1).bold(), f(1, 1).italic(), f(1, 1).underline()));
        assertEquals(f(1, 1), f(0, 0));
        assertEquals(Font.U_SINGLE, style(saved(), 0, 0).getFont().getUnderline());
    }

    @Test
    void alignmentAndBackToGeneral() throws IOException {
        Driver.clickCell(0, 0);
        List<Integer> seen = new ArrayList<>();
        // Pressing the current alignment again goes back to general (0), so C, R, R, L give 2, 3,
        // 0, 1.
        for (String button : List.of("C", "R", "R", "L")) {
            Driver.press(button);
            seen.add(f(0, 0).hAlign());
        }
        assertEquals(List.of(2, 3, 0, 1), seen);
        assertEquals(HorizontalAlignment.LEFT, style(saved(), 0, 0).getAlignment());
    }

    @Test
    void fontSizeGrowsRows() throws IOException {
        Driver.clickCell(0, 0);
        Driver.shiftClickCell(1, 0);
        // Each press changes the size by one point from 11: two presses give 13, and one step back
        // gives 12.
        Driver.press("+");
        Driver.press("+");
        assertEquals(13, f(1, 0).fontPoints());
        Driver.press("-");
        assertEquals(12, f(1, 0).fontPoints());
        // Rows 0 and 1 grow to 24 px, which matches the 18 pt saved below, while the untouched row
        // 2 keeps 20 px.
        assertEquals(List.of(24, 24, 20), List.of(Driver.manager().getRowHeightPixels(0, 0),
                Driver.manager().getRowHeightPixels(0, 1), Driver.manager().getRowHeightPixels(0, 2)));
        XSSFSheet sheet = saved();
        assertEquals(12, style(sheet, 1, 0).getFont().getFontHeightInPoints());
        assertEquals(18F, sheet.getRow(1).getHeightInPoints());
    }

    @Test
    void clearFormatting() throws IOException {
        Driver.clickCell(0, 0);
        for (String button : List.of("B", "Fill", "C", "+", "$", "Clear")) {
            Driver.press(button);
        }
        assertEquals(CellFormat.DEFAULT, f(0, 0));
        // Clearing returns the cell to the workbook's first style rather than an equal copy of it.
        assertEquals(0, style(saved(), 0, 0).getIndex());
    }

    /**
     * Joins the format menu's name for the cell's number format with the cell's displayed text,
     * such as "Number 1,234.50".
     */
    private static String shown() {
        return FormatMenu.nameOf(f(0, 0).numberFormat()) + " " + Driver.text(0, 0);
    }

    // The format menu opens at (14, 121): 4 px padding, then 16 px rows.
    private static void menu(int item) {
        Driver.press("");
        Driver.click(89, 121 + 4 + 16 * item + 8, 0);
    }

    @Test
    void numberFormats() throws IOException {
        Driver.enter(0, 0, "1234.5");
        Driver.clickCell(0, 0);
        menu(4);
        List<String> seen = new ArrayList<>(List.of(shown()));
        // "$", "%" and "," switch kind, "+.0" adds one decimal, and each "-.0" removes one. The
        // last two menu picks are General (item 0) and Text (item 9), whose "@" format is saved.
        for (String button : List.of("$", "%", ",", "+.0", "-.0", "-.0")) {
            Driver.press(button);
            seen.add(shown());
        }
        menu(0);
        seen.add(shown());
        menu(9);
        seen.add(shown());
        assertEquals(List.of("Scientific 1.23E+03", "Currency $1,234.50", "Percentage 123450%", "Number 1,234.50",
                "Number 1,234.500", "Number 1,234.50", "Number 1,234.5", "General 1234.5", "Text 1234.5"), seen);
        assertEquals("@", style(saved(), 0, 0).getDataFormatString());
    }

    @Test
    void formattingUndoesAndRedoes() throws IOException {
        Driver.clickCell(0, 0);
        Driver.shiftClickCell(0, 1);
        Driver.press("B");
        CellFormat bold = f(0, 1);
        Driver.press("Fill");
        CellFormat filled = f(0, 1);
        // Ctrl+Z (90) undoes a whole multi-cell step at a time, and Ctrl+Y (89) redoes it.
        Driver.ctrl(90);
        assertEquals(List.of(bold, bold), List.of(f(0, 0), f(0, 1)));
        Driver.ctrl(90);
        assertEquals(List.of(CellFormat.DEFAULT, CellFormat.DEFAULT), List.of(f(0, 0), f(0, 1)));
        Driver.ctrl(89);
        Driver.ctrl(89);
        assertEquals(List.of(filled, filled), List.of(f(0, 0), f(0, 1)));
        XSSFCellStyle b1 = style(saved(), 0, 1);
        assertTrue(b1.getFont().getBold());
        assertEquals("FFFFFF00", b1.getFillForegroundColorColor().getARGBHex());
    }

    @Test
    void ribbonTooltips() {
        Set<String> tips = new HashSet<>();
        // 19 labels plus the second "v" and the empty-label menu button make 21 widgets, and every
        // tooltip must be different.
        for (String label : "Fill v A B I U L C R - + Clear $ % , +.0 -.0 Table Filter".split(" ")) {
            tips.add(Driver.widget(label, 0).getTooltip().getText().getString());
        }
        tips.add(Driver.widget("v", 1).getTooltip().getText().getString());
        tips.add(Driver.widget("", 0).getTooltip().getText().getString());
        assertEquals(21, tips.size());
        assertTrue(tips.contains("Bold (Ctrl+B)"));
    }

    @Test
    void decimalsChangeEachSectionsNumberOnly() throws IOException {
        WorkbookManager m = WorkbookManager.open(this.run.resolve("n.xlsx"));
        // Each case is {start format, decimal step, expected format}, and null expects applyFormat
        // to report no change. Every section of a format moves, so "0.00;[Red]-0.00" plus one
        // gives "0.000;[Red]-0.000". General can gain decimals but not lose them, and date and
        // text formats never change.
        String[][] cases = {{"General", "1", "0.0"}, {"General", "-1", null}, {"0", "-1", null}, {"0.0", "-1", "0"},
                {"0.00%", "-1", "0.0%"}, {"\"$\"#,##0.00", "1", "\"$\"#,##0.000"}, {"0.00E+00", "1", "0.000E+00"},
                {"0.00;[Red]-0.00", "1", "0.000;[Red]-0.000"}, {"m/d/yyyy", "1", null}, {"@", "1", null}};
        for (int i = 0; i < cases.length; i++) {
            // Each case uses its own row in column 0, so cases do not affect each other.
            m.applyFormat(0, i, 0, new Change(Kind.NUMBER_FORMAT, 0, cases[i][0]));
            int[] styles = m.applyFormat(0, i, 0, new Change(Kind.DECIMALS, Integer.parseInt(cases[i][1])));
            assertEquals(cases[i][2], styles == null ? null : m.getCellFormat(0, i, 0).numberFormat(), cases[i][0]);
        }
    }

    @Test
    void equalStylesAreReusedAndResetGivesTheDefault() throws IOException {
        WorkbookManager m = WorkbookManager.open(this.run.resolve("n.xlsx"));
        int before = m.workbook().getNumCellStyles();
        // applyFormat returns the cell's style index before and after the change, or null when
        // nothing changes.
        int[] bold = m.applyFormat(0, 0, 0, new Change(Kind.BOLD, 1));
        for (int row = 1; row < 300; row++) {
            // Bold on each new row reuses bold's style, and removing the green fill (-1) returns
            // to it. Only two styles are added over 299 rows: bold, and bold with green fill.
            assertArrayEquals(bold, m.applyFormat(0, row, 3, new Change(Kind.BOLD, 1)));
            m.applyFormat(0, row, 3, new Change(Kind.FILL, 0x00FF00));
            assertEquals(bold[1], m.applyFormat(0, row, 3, new Change(Kind.FILL, -1))[1]);
        }
        assertEquals(before + 2, m.workbook().getNumCellStyles());
        assertTrue(m.getCellFormat(0, 299, 3).bold());
        assertArrayEquals(new int[]{bold[1], 0}, m.applyFormat(0, 0, 0, new Change(Kind.BOLD, 0)));
        assertNull(m.applyFormat(0, 0, 0, new Change(Kind.BOLD, 0)));
        m.applyFormat(0, 0, 0, new Change(Kind.ALIGN, 2));
        // Undoing the last difference from the default, by alignment back to general or by RESET,
        // lands on style index 0 instead of a new equal style.
        assertEquals(0, m.applyFormat(0, 0, 0, new Change(Kind.ALIGN, 0))[1]);
        m.applyFormat(0, 0, 0, new Change(Kind.FONT_SIZE, 20));
        assertEquals(0, m.applyFormat(0, 0, 0, new Change(Kind.RESET, 0))[1]);
        assertNull(m.applyFormat(0, 0, 0, new Change(Kind.RESET, 0)));
    }

    @Test
    void formatsReadBackFromTheFileAndStyleIndexesUndoAndRedo() throws IOException {
        Path path = this.run.resolve("r.xlsx");
        WorkbookManager m = WorkbookManager.open(path);
        m.setCellValueDeferred(0, 0, 0, "2.5");
        int[] styles = null;
        for (Change change : List.of(new Change(Kind.FILL, 0x00FF00), new Change(Kind.FONT_COLOR, 0x0000FF),
                new Change(Kind.BOLD, 1), new Change(Kind.ITALIC, 1), new Change(Kind.UNDERLINE, 1),
                new Change(Kind.FONT_SIZE, 14), new Change(Kind.ALIGN, 3), new Change(Kind.NUMBER_FORMAT, 0, "0.00"))) {
            styles = m.applyFormat(0, 0, 0, change);
        }
        // Cell (0, 0) holds every kind of format after the loop, and the file read back must give
        // it the same CellFormat.
        CellFormat all = new CellFormat(0x00FF00, 0x0000FF, true, true, true, 14, 3, true, "0.00");
        m.save(path);
        assertEquals(all, WorkbookManager.open(path).getCellFormat(0, 0, 0));
        // styles[0] is the style before the last change, the number format "0.00", so applying it
        // returns the cell to General. styles[1] restores every format, which is how raw style
        // indexes serve undo and redo.
        m.setCellStyleIndex(0, 0, 0, styles[0]);
        assertEquals("General", m.getCellFormat(0, 0, 0).numberFormat());
        m.setCellStyleIndex(0, 0, 0, styles[1]);
        assertEquals(all, m.getCellFormat(0, 0, 0));
        m.setCellStyleIndex(0, 2, 2, styles[1]);
        // The same style on an empty cell gives the same colours, font, size, alignment and number
        // format; only the one flag in the eighth position differs.
        assertEquals(new CellFormat(0x00FF00, 0x0000FF, true, true, true, 14, 3, false, "0.00"), m.getCellFormat(0, 2, 2));
    }
}
