/*
 * Drives the Table and Filter buttons and the column filter menu through the screen, and calls the
 * workbook manager's table and filter methods directly. Each test writes a workbook built by POI
 * to t.xlsx in the run's workbook folder and opens it in the screen. It then checks the status
 * text, which rows are hidden, and what a save writes back as POI reads it. Rows count from 0 and
 * include the header row, so hidden(n) reports data rows 1 to n.
 */
package com.example.excelcomputer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTAutoFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCustomFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilterColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STFilterOperator;

/** The Table and Filter buttons, the filter list, and the table and filter rules under them. */
class TablesTest {
    @TempDir
    Path run;
    Path file;

    @BeforeEach
    void start() {
        // Driver.start returns the workbook folder, and every test in this class reads and writes
        // the same file in it.
        this.file = Driver.start(this.run).resolve("t.xlsx");
    }

    /** A workbook whose rows are comma-separated cell texts, empty meaning no cell. */
    private static XSSFWorkbook book(String... rows) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Sheet1");
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = sheet.createRow(r);
            // The -1 limit keeps trailing empty fields, so ",b" gives two fields and places b in
            // column 1.
            String[] cells = rows[r].split(",", -1);
            for (int c = 0; c < cells.length; c++) {
                if (!cells[c].isEmpty()) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
        }
        return workbook;
    }

    private WorkbookManager open(XSSFWorkbook workbook) throws IOException {
        Files.createDirectories(this.file.getParent());
        // The workbook sits in the resources list, so it is closed once written; the screen then
        // reads the file from disk.
        try (workbook; OutputStream out = Files.newOutputStream(this.file)) {
            workbook.write(out);
        }
        Driver.open(this.file);
        return Driver.manager();
    }

    /** Rows 1..last as 'h' (hidden) or '.'. */
    private static String hidden(int last) {
        StringBuilder rows = new StringBuilder();
        for (int r = 1; r <= last; r++) {
            // A filtered-out row is detected by its height of 0 pixels, not by a separate flag.
            rows.append(Driver.manager().getRowHeightPixels(0, r) == 0 ? 'h' : '.');
        }
        return rows.toString();
    }

    private static boolean menuOpen() {
        // Reads the screen's private filterMenu field by reflection through the driver.
        return ((FilterMenu) Driver.field("filterMenu")).isOpen();
    }

    @Test
    void tableFromSelectionIsDrawnSavedAndTurnedBack() throws IOException {
        // Row 4 has only "x", so the shift-click range A1:B4 decides the table's extent, not the
        // detected region.
        open(book("Name,Qty", "a,1", "b,2", "a,3", "x"));
        Driver.clickCell(0, 0);
        Driver.shiftClickCell(3, 1);
        Driver.press("Table");
        assertEquals("Created Table1", Driver.status());
        // Selects D1, away from the sampled cells in column A.
        Driver.clickCell(0, 3);
        BufferedImage image = Driver.render(0, 0);
        // Samples three points 50 image pixels apart down column A: the header fill, the banded
        // fill of the first data row, and an unfilled second data row.
        assertEquals(0x4472C4, image.getRGB(110, 356) & 0xFFFFFF);
        assertEquals(0xDAE3F3, image.getRGB(110, 406) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(110, 456) & 0xFFFFFF);
        // Ctrl with key code 83 saves, as the reopen below shows.
        Driver.ctrl(83);
        try (XSSFWorkbook saved = Driver.reopen(this.file)) {
            XSSFTable table = saved.getSheetAt(0).getTables().get(0);
            assertEquals("Table1 A1:B4 TableStyleMedium2", table.getName() + " " + table.getCTTable().getRef()
                    + " " + table.getCTTable().getTableStyleInfo().getName());
        }
        // Pressing Table on any cell inside an existing table, here C2's neighbour B3, turns the
        // table back into a normal range.
        Driver.clickCell(2, 1);
        Driver.press("Table");
        assertEquals("Table1 is a normal range again", Driver.status());
        assertEquals(List.of(), Driver.manager().getTables(0));
    }

    @Test
    void filterButtonsOnRegionAndTable() throws IOException {
        WorkbookManager manager = open(book("Name,Qty", "a,1", "b,2"));
        Driver.clickCell(1, 1);
        Driver.press("Filter");
        assertEquals("Filter buttons added", Driver.status());
        // Filter on B2 detects the region A1:B3 and adds an unnamed filter range rather than a
        // table.
        assertEquals(List.of(new TableInfo("", false, 0, 0, 2, 1, "", true, false, Set.of())), manager.getTables(0));
        Driver.press("Filter");
        // A second press on the same range removes the filter range again.
        assertEquals(List.of(), manager.getTables(0));
        Driver.press("Filter");
        // Table on a cell with a filter range makes it a table, after which Filter only hides and
        // shows that table's buttons.
        Driver.press("Table");
        Driver.press("Filter");
        assertEquals("Filter buttons hidden", Driver.status());
        assertFalse(manager.tableAt(0, 0, 0).filterButtons());
        Driver.press("Filter");
        assertEquals("Filter buttons shown", Driver.status());
        Driver.ctrl(83);
        try (XSSFWorkbook saved = Driver.reopen(this.file)) {
            // The filter is saved on the table, not as a sheet-level autoFilter.
            assertFalse(saved.getSheetAt(0).getCTWorksheet().isSetAutoFilter());
            assertEquals("A1:B3", saved.getSheetAt(0).getTables().get(0).getCTTable().getAutoFilter().getRef());
        }
    }

    @Test
    void filterListTicksScrollsAndHidesRows() throws IOException {
        String[] rows = new String[13];
        rows[0] = "Name";
        for (int r = 1; r < 13; r++) {
            // The names n01 to n12 sort in row order, so list row k shows n0k until the list is
            // scrolled.
            rows[r] = String.format("n%02d", r);
        }
        open(book(rows));
        Driver.clickCell(0, 0);
        Driver.press("Table");
        // The menu sits at (4, 180): Select All at y 194, list rows from 214, buttons at y 381.
        Driver.click(116, 167, 0);
        // Select All unticks every name; OK with nothing ticked leaves the menu open.
        Driver.click(50, 194, 0);
        Driver.click(98, 381, 0);
        assertTrue(menuOpen());
        Driver.click(50, 214, 0);
        Driver.screen().method_25401(50, 250, 0, -1);
        // After the wheel scroll, the tenth visible list row holds n12, so n01 and n12 are ticked
        // and rows 2 to 11 are hidden.
        Driver.click(50, 214 + 9 * 16, 0);
        Driver.click(98, 381, 0);
        assertEquals("Filter applied", Driver.status());
        assertEquals(".hhhhhhhhhh.", hidden(12));
        Driver.click(116, 167, 0);
        Driver.click(50, 194, 0);
        // Cancel closes the menu without applying the unticked list, so the hidden rows stay as
        // they were.
        Driver.click(158, 381, 0);
        assertFalse(menuOpen());
        assertEquals(".hhhhhhhhhh.", hidden(12));
        Driver.click(116, 167, 0);
        // Clear removes the column filter; the menu then opens with every name ticked.
        Driver.click(38, 381, 0);
        assertEquals("Filter cleared", Driver.status());
        Driver.click(116, 167, 0);
        // y 230 is the second list row, n02; unticking it hides only row 2.
        Driver.click(50, 230, 0);
        Driver.click(98, 381, 0);
        assertEquals(".h..........", hidden(12));
        // A bigger font grows the rows around the filtered-out row and leaves it hidden: Down skips it.
        Driver.clickCell(1, 0);
        Driver.shiftClickCell(2, 0);
        // Growing the font on rows 1 and 2 must not make the filtered-out row 2 visible again.
        Driver.press("+");
        Driver.key(264);
        // Down from row 1 skips hidden row 2 and lands on row 3.
        assertEquals(3, Driver.field("selectedRow"));
        Driver.ctrl(83);
        try (XSSFWorkbook saved = Driver.reopen(this.file)) {
            assertTrue(saved.getSheetAt(0).getRow(2).getZeroHeight());
            CTAutoFilter filter = saved.getSheetAt(0).getTables().get(0).getCTTable().getAutoFilter();
            // The saved filter lists the 11 names still ticked, that is, all except n02.
            assertEquals(11, filter.getFilterColumnArray(0).getFilters().sizeOfFilterArray());
        }
    }

    @Test
    void regionsAndErrorsShowInTheStatus() throws IOException {
        WorkbookManager manager = open(book("a", ",b"));
        // B2 touches A1 only at a corner, yet the detected region still spans A1:B2.
        assertArrayEquals(new int[]{0, 0, 1, 1}, manager.detectRegion(0, 0, 0));
        // An empty cell with no neighbours gives a one-cell region at E4.
        assertArrayEquals(new int[]{4, 3, 4, 3}, manager.detectRegion(0, 4, 3));
        Driver.clickCell(4, 3);
        Driver.press("Table");
        assertEquals("A table needs a header row and at least one row under it", Driver.status());
        Driver.press("Filter");
        assertEquals("There is nothing to filter here. Select a cell in a block of data.", Driver.status());
        Driver.clickCell(0, 0);
        Driver.press("Table");
        Driver.clickCell(0, 2);
        // The range B1:C2 reaches into Table1 at A1:B2, so both Table and Filter refuse it.
        Driver.shiftClickCell(1, 1);
        Driver.press("Table");
        assertEquals("The range overlaps Table1", Driver.status());
        Driver.press("Filter");
        assertEquals("The range overlaps Table1", Driver.status());
    }

    @Test
    void tableNamesAndHeaders() throws IOException {
        WorkbookManager manager = open(book(",,x,X", "1,2,3,4", "", "k", "1"));
        // The table covers A1:D2; its header row has blanks in A1 and B1 and the headers x and X.
        assertEquals("Table1", manager.createTable(0, 0, 0, 1, 3, "TableStyleMedium2").name());
        // Blank headers become Column1 and Column2, and X repeats x, case aside, so it becomes X2.
        assertEquals("Column1 Column2 x X2", manager.getCellInput(0, 0, 0) + " " + manager.getCellInput(0, 0, 1)
                + " " + manager.getCellInput(0, 0, 2) + " " + manager.getCellInput(0, 0, 3));
        assertEquals("Table2", manager.createTable(0, 3, 0, 4, 0, "TableStyleMedium2").name());
        manager.removeTable(0, manager.tableAt(0, 0, 0));
        // After Table1 is removed, its name is free again and the next table takes it instead of
        // Table3.
        assertEquals("Table1", manager.createTable(0, 0, 0, 1, 3, "TableStyleMedium2").name());
    }

    @Test
    void filtersOnSeveralColumnsWithBlanks() throws IOException {
        // Data rows: a,1; b,blank; A,2; c,1.
        WorkbookManager manager = open(book("Name,Qty", "a,1", "b", "A,2", "c,1"));
        manager.addFilterRange(0, 0, 0, 4, 1);
        TableInfo range = manager.getTables(0).get(0);
        // The distinct values of Qty put the blank first as an empty string; 500 is the limit
        // passed in.
        assertEquals(List.of("", "1", "2"), manager.getDistinctValues(0, range, 1, 500));
        manager.setColumnFilter(0, range, 1, Set.of("", "2"));
        manager.setColumnFilter(0, range, 0, Set.of("a"));
        // Row 3 (A,2) alone passes both filters: "a" also matches A, and the blank in row 2 passes
        // Qty but b fails Name.
        assertEquals("hh.h", hidden(4));
        assertEquals(Set.of(0, 1), manager.tableAt(0, 0, 0).filteredColumns());
        assertEquals(new TableInfo.FilterState(true, false, Set.of("", "2")), manager.getFilterState(0, range, 1));
        manager.save(this.file);
        try (XSSFWorkbook saved = Driver.reopen(this.file)) {
            // A filter range without a table is saved as the sheet's own autoFilter.
            CTAutoFilter filter = saved.getSheetAt(0).getCTWorksheet().getAutoFilter();
            assertEquals(1, filter.getFilterColumnArray(1).getColId());
            // The Qty filter keeps blanks through the blank flag, not as an empty value.
            assertTrue(filter.getFilterColumnArray(1).getFilters().getBlank());
        }
    }

    @Test
    void customFilterIsKeptAndNotEditable() throws IOException {
        XSSFWorkbook workbook = book("Name,Qty", "a,1", "b,5", "c,9");
        XSSFTable table = workbook.getSheetAt(0).createTable(new AreaReference("A1:B4", SpreadsheetVersion.EXCEL2007));
        CTFilterColumn column = table.getCTTable().addNewAutoFilter().addNewFilterColumn();
        table.getCTTable().getAutoFilter().setRef("A1:B4");
        column.setColId(1);
        CTCustomFilter custom = column.addNewCustomFilters().addNewCustomFilter();
        custom.setOperator(STFilterOperator.GREATER_THAN);
        custom.setVal("3");
        // Row 1 (a,1) fails the custom greater-than-3 filter, so the file is saved with that row
        // already hidden.
        workbook.getSheetAt(0).getRow(1).setZeroHeight(true);
        WorkbookManager manager = open(workbook);
        // x 196 is the filter button of column B, the column with the custom filter.
        Driver.click(196, 167, 0);
        assertFalse(menuOpen());
        assertEquals("This column has a filter that can't be edited here. Use the Filter button to remove it.",
                Driver.status());
        TableInfo info = manager.getTables(0).get(0);
        assertTrue(manager.getFilterState(0, info, 1).custom());
        manager.setColumnFilter(0, info, 0, Set.of("a", "b"));
        // Filtering Name to a and b still keeps the custom Qty filter: row 1 fails it, row 2 (b,5)
        // passes both, row 3 (c,9) fails Name.
        assertEquals("h.h", hidden(3));
    }

    @Test
    void removingFilterOrTableShowsHiddenRows() throws IOException {
        WorkbookManager manager = open(book("k", "a", "b", "a"));
        TableInfo table = manager.createTable(0, 0, 0, 3, 0, "TableStyleMedium2");
        manager.setColumnFilter(0, table, 0, Set.of("b"));
        // Hiding the filter buttons drops the column filter and shows every row again.
        manager.setFilterButtons(0, table, false);
        assertEquals("...", hidden(3));
        manager.setFilterButtons(0, table, true);
        // With the buttons back, the filter has to be set again before rows are hidden.
        manager.setColumnFilter(0, table, 0, Set.of("b"));
        assertEquals("h.h", hidden(3));
        manager.removeTable(0, table);
        assertEquals("...", hidden(3));
        manager.save(this.file);
        try (XSSFWorkbook saved = Driver.reopen(this.file)) {
            // Removing the only table also removes the sheet's list of table parts from the saved
            // file.
            assertFalse(saved.getSheetAt(0).getCTWorksheet().isSetTableParts());
        }
    }
}
