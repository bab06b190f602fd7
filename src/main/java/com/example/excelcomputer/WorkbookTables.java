/*
 * Reads, creates and edits Excel tables and a sheet's AutoFilter range directly in the workbook's
 * POI XML, keeping no state of its own between calls. Callers get TableInfo snapshots from
 * getTables or tableAt and hand them back, and live turns a snapshot into the current table or the
 * sheet filter before each edit. setColumnFilter writes the criteria and then applies them itself
 * by giving rows zero height. Removing a table or filter first shows rows hidden by its criteria,
 * which needs the filter to still be in place, so showRows always runs before the XML is unset.
 */
package com.example.excelcomputer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTAutoFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilter;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilterColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFilters;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableParts;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Excel tables and the sheet AutoFilter, for WorkbookManager. The workbook's XML is the only state,
 * so tables and filters made in other programs are read and saved as they are.
 */
final class WorkbookTables {
    /**
     * Zero-based index of the last row an xlsx sheet can hold; detectRegion stops there and filled
     * clips to it, as LAST_COLUMN does for columns.
     */
    private static final int LAST_ROW = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    private static final int LAST_COLUMN = SpreadsheetVersion.EXCEL2007.getLastColumnIndex();

    /** The live table (null for the sheet's filter range) behind a snapshot, and its range. */
    private record Live(XSSFSheet sheet, XSSFTable table, CellRangeAddress range) {
        /**
         * Null when a table has its filter buttons turned off or the sheet has no filter.
         */
        CTAutoFilter filter() {
            return this.table != null ? this.table.getCTTable().getAutoFilter() : this.sheet.getCTWorksheet().getAutoFilter();
        }

        /** A totals row is not data, so filters neither list nor hide it. */
        int lastDataRow() {
            // For a table on rows 0 to 10 with one totals row, the last data row is 9; a sheet
            // filter range has no totals row, so its last row is used.
            return this.range.getLastRow() - (this.table != null ? this.table.getTotalsRowCount() : 0);
        }
    }

    /**
     * Supplies the open workbook and the displayed text of cells, which filtering and header
     * naming compare against.
     */
    private final WorkbookManager manager;

    WorkbookTables(WorkbookManager manager) {
        this.manager = manager;
    }

    /**
     * Tables come first in the sheet's own order, and the sheet filter last as an entry with no
     * name or style, marked as not a table, with buttons shown and no stripes.
     */
    List<TableInfo> getTables(int sheet) {
        XSSFSheet xssfSheet = this.manager.workbook().getSheetAt(sheet);
        List<TableInfo> result = new ArrayList<>();
        for (XSSFTable table : xssfSheet.getTables()) {
            result.add(info(table));
        }
        CTAutoFilter filter = xssfSheet.getCTWorksheet().getAutoFilter();
        if (filter != null && filter.getRef() != null) {
            CellRangeAddress range = CellRangeAddress.valueOf(filter.getRef());
            result.add(new TableInfo("", false, range.getFirstRow(), range.getFirstColumn(), range.getLastRow(),
                    range.getLastColumn(), "", true, false, filteredColumns(filter)));
        }
        return result;
    }

    /**
     * A table wins over the sheet filter because getTables lists tables first; null when no entry
     * contains the cell.
     */
    TableInfo tableAt(int sheet, int row, int column) {
        for (TableInfo table : getTables(sheet)) {
            if (table.contains(row, column)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Returns {top, left, bottom, right}. With A1:B2 filled and a start at (0, 0), the bottom
     * check on row 1 finds B2, so bottom becomes 1; the right check on column 1 then finds B1, so
     * right becomes 1; the next pass grows nothing and the result is {0, 0, 1, 1}. A start cell
     * with no filled neighbours gives back just that cell.
     */
    int[] detectRegion(int sheet, int row, int column) {
        XSSFSheet xssfSheet = this.manager.workbook().getSheetAt(sheet);
        int top = row, left = column, bottom = row, right = column;
        boolean grew = true;
        // Each edge moves out while the line beyond it, corners included, holds a filled cell. Moving
        // one edge can bring new cells next to another, so the edges are retried until none moves.
        while (grew) {
            grew = false;
            // Indexes of -1 are passed on purpose; filled clips them to the sheet, so an edge at
            // row or column 0 still checks its corner cells.
            while (top > 0 && filled(xssfSheet, top - 1, left - 1, top - 1, right + 1)) {
                top--;
                grew = true;
            }
            while (bottom < LAST_ROW && filled(xssfSheet, bottom + 1, left - 1, bottom + 1, right + 1)) {
                bottom++;
                grew = true;
            }
            while (left > 0 && filled(xssfSheet, top - 1, left - 1, bottom + 1, left - 1)) {
                left--;
                grew = true;
            }
            while (right < LAST_COLUMN && filled(xssfSheet, top - 1, right + 1, bottom + 1, right + 1)) {
                right++;
                grew = true;
            }
        }
        return new int[]{top, left, bottom, right};
    }

    /**
     * The range is inclusive, row top is the header, and at least one data row is required.
     */
    TableInfo createTable(int sheet, int top, int left, int bottom, int right, String style) {
        if (bottom <= top) {
            throw new IllegalArgumentException("A table needs a header row and at least one row under it");
        }
        XSSFSheet xssfSheet = this.manager.workbook().getSheetAt(sheet);
        boolean overlapsFilter = false;
        for (TableInfo other : getTables(sheet)) {
            // Inclusive ranges meet when each starts at or before the other's end; meeting another
            // table fails, while meeting the sheet filter only marks it for removal.
            if (other.top() <= bottom && top <= other.bottom() && other.left() <= right && left <= other.right()) {
                if (other.isTable()) {
                    throw new IllegalArgumentException("The range overlaps " + other.name());
                }
                overlapsFilter = true;
            }
        }
        // The table's own filter replaces a sheet filter on the same cells, as Excel allows only one.
        if (overlapsFilter) {
            removeSheetFilter(xssfSheet);
        }
        // Excel needs unique text headers that match the column names, so blanks and repeats are
        // renamed and every header cell is written back as text.
        Set<String> used = new HashSet<>();
        // The header row may not exist yet in an empty sheet area, so it is created.
        XSSFRow header = xssfSheet.getRow(top) != null ? xssfSheet.getRow(top) : xssfSheet.createRow(top);
        for (int column = left; column <= right; column++) {
            String text = this.manager.getCellText(sheet, top, column);
            // Names are compared case-insensitively. Headers "A", "", "", "a" become "A",
            // "Column1", "Column2" and "a2": the second blank finds Column1 taken and tries n = 2,
            // and "a" collides with "A" and becomes "a2".
            String base = text.isEmpty() ? "Column" : text;
            String name = text.isEmpty() ? "Column1" : text;
            for (int n = 2; !used.add(name.toLowerCase(Locale.ROOT)); n++) {
                name = base + n;
            }
            XSSFCell cell = header.getCell(column, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // Without this the cell would still be a formula, and the new name would not be the
            // cell's own value.
            if (cell.getCellType() == CellType.FORMULA) {
                cell.removeFormula();
            }
            cell.setCellValue(name);
        }
        // The name is picked before the table exists, so the new table cannot collide with itself.
        String name = freeTableName();
        XSSFTable table = xssfSheet.createTable(new AreaReference(new CellReference(top, left),
                new CellReference(bottom, right), SpreadsheetVersion.EXCEL2007));
        // The same free name serves as both the internal name and the display name that live
        // matches on.
        table.setName(name);
        table.setDisplayName(name);
        CTTable ctTable = table.getCTTable();
        // The new table's filter covers the whole table, header row included.
        ctTable.addNewAutoFilter().setRef(ctTable.getRef());
        CTTableStyleInfo styleInfo = ctTable.addNewTableStyleInfo();
        // The style name is stored as given; only row stripes are switched on.
        styleInfo.setName(style);
        styleInfo.setShowRowStripes(true);
        styleInfo.setShowColumnStripes(false);
        styleInfo.setShowFirstColumn(false);
        styleInfo.setShowLastColumn(false);
        return info(table);
    }

    /**
     * Rows are shown before the table goes, since showRows reads the table's filter and the table
     * cannot be reached afterwards.
     */
    void removeTable(int sheet, TableInfo table) {
        Live live = live(sheet, table);
        showRows(live);
        live.sheet().removeTable(live.table());
        // POI leaves the table parts list behind with a stale or missing count.
        CTWorksheet worksheet = live.sheet().getCTWorksheet();
        if (worksheet.isSetTableParts()) {
            CTTableParts parts = worksheet.getTableParts();
            if (parts.sizeOfTablePartArray() == 0) {
                worksheet.unsetTableParts();
            } else {
                // Other tables remain, so the count is set to the number of parts that are
                // actually left.
                parts.setCount(parts.sizeOfTablePartArray());
            }
        }
    }

    /**
     * For the sheet filter, hiding the buttons removes the whole filter and showing them does
     * nothing, because the filter already exists.
     */
    void setFilterButtons(int sheet, TableInfo table, boolean show) {
        Live live = live(sheet, table);
        if (live.table() == null) {
            if (!show) {
                removeSheetFilter(live.sheet());
            }
            return;
        }
        CTTable ctTable = live.table().getCTTable();
        if (show && !ctTable.isSetAutoFilter()) {
            // The range is copied so that only the new filter's reference excludes a totals row.
            // For a table on A1:C11 with one totals row, the ref is A1:C10.
            CellRangeAddress range = live.range().copy();
            range.setLastRow(live.lastDataRow());
            ctTable.addNewAutoFilter().setRef(range.formatAsString());
        } else if (!show && ctTable.isSetAutoFilter()) {
            showRows(live);
            ctTable.unsetAutoFilter();
        }
    }

    /**
     * The area must hold at least one filled cell, and it may overlap only the sheet filter, which
     * it replaces.
     */
    void addFilterRange(int sheet, int top, int left, int bottom, int right) {
        XSSFSheet xssfSheet = this.manager.workbook().getSheetAt(sheet);
        if (!filled(xssfSheet, top, left, bottom, right)) {
            throw new IllegalArgumentException("There is nothing to filter here. Select a cell in a block of data.");
        }
        for (TableInfo other : getTables(sheet)) {
            if (other.isTable() && other.top() <= bottom && top <= other.bottom()
                    && other.left() <= right && left <= other.right()) {
                throw new IllegalArgumentException("The range overlaps " + other.name());
            }
        }
        // setAutoFilter keeps the old filter's columns, so the old filter goes first.
        removeSheetFilter(xssfSheet);
        xssfSheet.setAutoFilter(new CellRangeAddress(top, bottom, left, right));
    }

    /**
     * offset counts columns from the range's left edge. The first filter column for that offset
     * that has criteria decides the result: a value list reports its values in their stored case,
     * any other kind reports only that a filter is set, and no criteria means no filter.
     */
    TableInfo.FilterState getFilterState(int sheet, TableInfo table, int offset) {
        CTAutoFilter filter = live(sheet, table).filter();
        if (filter != null) {
            for (CTFilterColumn column : filter.getFilterColumnList()) {
                if (column.getColId() != offset || !hasCriteria(column)) {
                    continue;
                }
                return isValueFilter(column) ? new TableInfo.FilterState(true, false, allowedValues(column.getFilters(), false))
                        : new TableInfo.FilterState(true, true, Set.of());
            }
        }
        return new TableInfo.FilterState(false, false, Set.of());
    }

    /**
     * Reads header-less data rows, skipping a totals row, and keeps each text once, sorted with
     * String ordering, so "B" sorts before "a" and blank cells appear as "". The limit applies
     * after sorting.
     */
    List<String> getDistinctValues(int sheet, TableInfo table, int offset, int limit) {
        Live live = live(sheet, table);
        TreeSet<String> values = new TreeSet<>();
        for (int row = live.range().getFirstRow() + 1; row <= live.lastDataRow(); row++) {
            values.add(this.manager.getCellText(sheet, row, live.range().getFirstColumn() + offset));
        }
        return values.stream().limit(limit).toList();
    }

    /**
     * allowed null clears the column's criteria. A non-null set replaces them, and "" in the set
     * stands for blank cells.
     */
    void setColumnFilter(int sheet, TableInfo table, int offset, Set<String> allowed) {
        Live live = live(sheet, table);
        CTAutoFilter filter = live.filter();
        if (filter == null) {
            throw new IllegalArgumentException(table.name() + " has no filter buttons");
        }
        // Removing from the end keeps the lower indexes valid while duplicates for the same column
        // are dropped.
        for (int i = filter.sizeOfFilterColumnArray() - 1; i >= 0; i--) {
            if (filter.getFilterColumnArray(i).getColId() == offset) {
                filter.removeFilterColumn(i);
            }
        }
        if (allowed != null) {
            // Excel keeps the filter columns in column order.
            int at = 0;
            // With filter columns for ids 0 and 3 and offset 2, at stops at 1, so the new column
            // goes between them.
            while (at < filter.sizeOfFilterColumnArray() && filter.getFilterColumnArray(at).getColId() < offset) {
                at++;
            }
            CTFilterColumn column = filter.insertNewFilterColumn(at);
            column.setColId(offset);
            CTFilters filters = column.addNewFilters();
            // Values are written in sorted order, and the empty string is left out because blanks
            // are expressed by the blank attribute below.
            for (String value : new TreeSet<>(allowed)) {
                if (!value.isEmpty()) {
                    filters.addNewFilter().setVal(value);
                }
            }
            if (allowed.contains("")) {
                // Written as Excel writes it; XmlBeans would write "true".
                try (XmlCursor cursor = filters.newCursor()) {
                    cursor.setAttributeText(new QName("blank"), "1");
                }
            }
        }

        // Excel matches value filters ignoring case. Other kinds of filter are not evaluated here,
        // so a row that is hidden while one is set stays hidden.
        Map<Integer, Set<String>> accepted = new HashMap<>();
        boolean otherKinds = false;
        for (CTFilterColumn column : filter.getFilterColumnList()) {
            if (isValueFilter(column)) {
                // Allowed values are stored lower-cased here, and cell text is lower-cased below,
                // so "Apple" passes a filter that lists "apple".
                accepted.put((int) column.getColId(), allowedValues(column.getFilters(), true));
            } else {
                otherKinds |= hasCriteria(column);
            }
        }
        int left = live.range().getFirstColumn();
        for (int rowIndex = live.range().getFirstRow() + 1; rowIndex <= live.lastDataRow(); rowIndex++) {
            XSSFRow row = live.sheet().getRow(rowIndex);
            // A row that does not exist is visible. hide starts true only when criteria of another
            // kind are present and the row is already hidden, so those rows are left as they are.
            boolean hidden = row != null && row.getZeroHeight();
            boolean hide = otherKinds && hidden;
            for (Map.Entry<Integer, Set<String>> entry : accepted.entrySet()) {
                String text = this.manager.getCellText(sheet, rowIndex, left + entry.getKey());
                hide |= !entry.getValue().contains(text.toLowerCase(Locale.ROOT));
            }
            // Rows are written only when their state changes, so a missing row is created only
            // when it has to be hidden.
            if (hide != hidden) {
                (row != null ? row : live.sheet().createRow(rowIndex)).setZeroHeight(hide);
            }
        }
    }

    /**
     * A missing style gives an empty style name and no row stripes, and a table without a filter
     * gives no filtered columns.
     */
    private static TableInfo info(XSSFTable table) {
        CTTable ctTable = table.getCTTable();
        CellRangeAddress range = CellRangeAddress.valueOf(ctTable.getRef());
        CTTableStyleInfo style = ctTable.getTableStyleInfo();
        return new TableInfo(table.getDisplayName(), true, range.getFirstRow(), range.getFirstColumn(),
                range.getLastRow(), range.getLastColumn(),
                style != null && style.getName() != null ? style.getName() : "", ctTable.isSetAutoFilter(),
                style != null && style.getShowRowStripes(), filteredColumns(ctTable.getAutoFilter()));
    }

    /**
     * Column ids are offsets from the range's left column; columns holding only button settings
     * are skipped.
     */
    private static Set<Integer> filteredColumns(CTAutoFilter filter) {
        Set<Integer> result = new HashSet<>();
        if (filter != null) {
            for (CTFilterColumn column : filter.getFilterColumnList()) {
                if (hasCriteria(column)) {
                    result.add((int) column.getColId());
                }
            }
        }
        return result;
    }

    /** A filter column can carry only a button setting and no criteria. */
    private static boolean hasCriteria(CTFilterColumn column) {
        return column.isSetFilters() || column.isSetCustomFilters() || column.isSetTop10()
                || column.isSetDynamicFilter() || column.isSetColorFilter() || column.isSetIconFilter();
    }

    /** A list of values; date groups are filters too, but the value list can't show them. */
    private static boolean isValueFilter(CTFilterColumn column) {
        return column.isSetFilters() && column.getFilters().sizeOfDateGroupItemArray() == 0;
    }

    /**
     * The blank attribute becomes "", the same text that getCellText gives for an empty cell, so
     * blank rows can match it.
     */
    private static Set<String> allowedValues(CTFilters filters, boolean lowerCase) {
        Set<String> allowed = new HashSet<>();
        for (CTFilter value : filters.getFilterList()) {
            allowed.add(lowerCase ? value.getVal().toLowerCase(Locale.ROOT) : value.getVal());
        }
        if (filters.getBlank()) {
            allowed.add("");
        }
        return allowed;
    }

    /** Whether any cell in the area holds something; the area is clipped to the sheet. */
    private static boolean filled(XSSFSheet sheet, int top, int left, int bottom, int right) {
        // Negative or too-large bounds are clipped, so edge probes stay on the sheet. Cells
        // holding an empty string count as empty, but any formula cell counts as filled.
        for (int rowIndex = Math.max(0, top); rowIndex <= Math.min(bottom, LAST_ROW); rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            for (int column = Math.max(0, left); row != null && column <= Math.min(right, LAST_COLUMN); column++) {
                XSSFCell cell = row.getCell(column);
                if (cell != null && cell.getCellType() != CellType.BLANK
                        && !(cell.getCellType() == CellType.STRING && cell.getStringCellValue().isEmpty())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Finds the table by name, or failing that by range; a filter range is the sheet's one. */
    private Live live(int sheet, TableInfo snapshot) {
        // A matching display name is returned at once. Otherwise the last table whose range equals
        // the snapshot's is used, so a renamed table is still found if it has not moved.
        XSSFSheet xssfSheet = this.manager.workbook().getSheetAt(sheet);
        if (!snapshot.isTable()) {
            CTAutoFilter filter = xssfSheet.getCTWorksheet().getAutoFilter();
            if (filter == null) {
                throw new IllegalArgumentException("The filter range is no longer there");
            }
            return new Live(xssfSheet, null, CellRangeAddress.valueOf(filter.getRef()));
        }
        CellRangeAddress range = new CellRangeAddress(snapshot.top(), snapshot.bottom(), snapshot.left(), snapshot.right());
        XSSFTable byRange = null;
        for (XSSFTable table : xssfSheet.getTables()) {
            CellRangeAddress tableRange = CellRangeAddress.valueOf(table.getCTTable().getRef());
            if (snapshot.name().equals(table.getDisplayName())) {
                return new Live(xssfSheet, table, tableRange);
            }
            if (tableRange.equals(range)) {
                byRange = table;
            }
        }
        if (byRange == null) {
            throw new IllegalArgumentException(snapshot.name() + " is no longer there");
        }
        return new Live(xssfSheet, byRange, range);
    }

    /** Shows the data rows again when the filter going away had criteria, since those may have hidden them. */
    private static void showRows(Live live) {
        CTAutoFilter filter = live.filter();
        if (filter == null || filteredColumns(filter).isEmpty()) {
            return;
        }
        // Unlike filtering, this runs through the range's last row, so a hidden totals row is
        // shown too.
        for (int rowIndex = live.range().getFirstRow() + 1; rowIndex <= live.range().getLastRow(); rowIndex++) {
            XSSFRow row = live.sheet().getRow(rowIndex);
            if (row != null && row.getZeroHeight()) {
                row.setZeroHeight(false);
            }
        }
    }

    /** Removes the sheet's AutoFilter with the hidden _FilterDatabase name that setAutoFilter made for it. */
    private static void removeSheetFilter(XSSFSheet sheet) {
        CTWorksheet worksheet = sheet.getCTWorksheet();
        if (!worksheet.isSetAutoFilter()) {
            return;
        }
        // Rows are shown while the filter still exists, because showRows reads its criteria.
        showRows(new Live(sheet, null, CellRangeAddress.valueOf(worksheet.getAutoFilter().getRef())));
        worksheet.unsetAutoFilter();
        XSSFWorkbook workbook = sheet.getWorkbook();
        int index = workbook.getSheetIndex(sheet);
        // The names are copied to a list because they are removed while being walked; only the
        // entry scoped to this sheet is dropped.
        for (XSSFName name : new ArrayList<>(workbook.getNames(XSSFName.BUILTIN_FILTER_DB))) {
            if (name.getSheetIndex() == index) {
                workbook.removeName(name);
            }
        }
    }

    /** TableN with the lowest N whose name no table or defined name in the workbook uses. */
    private String freeTableName() {
        // Existing names are compared lower-cased, so with Table1 and table2 already taken the
        // result is Table3.
        XSSFWorkbook workbook = this.manager.workbook();
        Set<String> used = new HashSet<>();
        for (int sheet = 0; sheet < workbook.getNumberOfSheets(); sheet++) {
            for (XSSFTable table : workbook.getSheetAt(sheet).getTables()) {
                used.add(table.getDisplayName().toLowerCase(Locale.ROOT));
            }
        }
        for (XSSFName name : workbook.getAllNames()) {
            used.add(name.getNameName().toLowerCase(Locale.ROOT));
        }
        int n = 1;
        while (used.contains("table" + n)) {
            n++;
        }
        return "Table" + n;
    }
}
