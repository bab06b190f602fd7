/*
 * Shows one workbook file as an editable spreadsheet: the constructor opens it through
 * WorkbookManager, and the render method draws a scrolling, zoomable grid with headers, sheet
 * tabs, a formatting ribbon and pop-up menus. Keyboard and mouse handlers turn input into
 * selection moves, cell edits, clipboard copy and paste, formatting, table and filter changes.
 * Every cell change goes through setCellValueDeferred followed by one recalculate, and is recorded
 * as CellEdit entries whose chained flag groups a multi-cell action into one undo step. Nearly
 * every action calls commitPendingEdit first, because rebuilding widgets or moving the selection
 * reloads the editor from the stored cell. The selection anchor, its opposite corner and the first
 * visible row and column are shared by rendering, hit-testing and every command, and closing the
 * screen saves this view state and restores the GUI scale.
 */
package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Holds all view, selection, clipboard and undo state for a single workbook. The manager field is
 * null when opening failed or after closeWorkbook, and nearly every method returns early or draws
 * a fallback in that case.
 */
public class SpreadsheetScreen extends class_437 {
    /**
     * Screen-pixel layout: data columns start at GRID_X, with the row-header strip running from x
     * 10 up to it, and the column-header band starts at GRID_Y.
     */
    private static final int GRID_X = 45;
    private static final int GRID_Y = 130;
    private static final int RIBBON_Y = 72;
    private static final int BASE_CELL_WIDTH = 70;
    private static final int BASE_CELL_HEIGHT = 20;
    private static final int FIRST_TAB_X = 145;
    private static final int TAB_WIDTH = 85;
    private static final int MAX_VISIBLE_TABS = 5;
    /**
     * The grid stops this many pixels above the bottom edge, leaving room for the tab row at
     * height-55 and the bottom buttons and zoom slider at height-30 and height-28.
     */
    private static final int BOTTOM_RESERVED = 72;
    /**
     * Pixels on either side of a header divider that still count as grabbing it, used by both hit
     * tests and by the header-band loop bound.
     */
    private static final int RESIZE_GRAB = 4;
    /**
     * Highest GUI scale this screen forces; fixedGuiScale lowers it when the window is too small.
     */
    private static final int FIXED_GUI_SCALE = 2;
    /**
     * Upper bound on cells touched by one clear, and also by one formatting action in applyFormat.
     */
    private static final long MAX_CLEAR_CELLS = 10_000;
    /**
     * Upper bound on cells for both copySelection and pasteClipboard, checked as a long product so
     * huge ranges cannot overflow.
     */
    private static final long MAX_PASTE_CELLS = 10_000;
    // Excel cell references in formulas: optional $ before the column letters and
    // again before the row digits. Function names ("LOG10(") and sheet-name
    // prefixes ("FY2024!A1") do not match.
    private static final Pattern CELL_REFERENCE =
            Pattern.compile("(?<![A-Za-z0-9_.])(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)(?![A-Za-z0-9_(!])");

    /**
     * Used for the title bar, as the save target, and (by file name only) as the key for saved
     * view state.
     */
    private final Path workbookPath;
    /**
     * Null when the open in the constructor threw, or after closeWorkbook; every command checks
     * it.
     */
    private WorkbookManager manager;
    /**
     * One-line message drawn in the title bar; most actions overwrite it with their outcome or
     * error.
     */
    private String status = "Opening workbook...";

    /**
     * The active cell and the anchor of the selected block, zero-based; the cell editor always
     * shows this cell's input.
     */
    private int selectedRow;
    private int selectedColumn;
    // The selected block spans [selectedRow..rangeEndRow] x [selectedColumn..rangeEndColumn].
    private int rangeEndRow;
    private int rangeEndColumn;
    /**
     * Top-left cell of the viewport; scrolling, panning, edge dragging and scrollCellIntoView
     * change these, and every hit test and draw loop starts from them.
     */
    private int firstVisibleRow;
    private int firstVisibleColumn;
    /**
     * Zero-based active sheet; it is part of every size-cache key, so switching sheets needs no
     * cache clearing.
     */
    private int sheetIndex;
    /**
     * Index of the leftmost sheet tab built; at most MAX_VISIBLE_TABS tabs are created from it on
     * each rebuild.
     */
    private int firstVisibleTab;

    // Grid zoom, in percent of the default cell size.
    private int zoomPercent = 125;

    // Middle-drag panning.
    private boolean panning;
    /**
     * Mouse position and viewport origin captured when the middle button goes down; drags compute
     * the new origin from these rather than from the last event, so rounding does not accumulate.
     */
    private double panStartX;
    private double panStartY;
    private int panStartRow;
    private int panStartColumn;

    /**
     * Set by a left click inside the grid and cleared on release; while set, drag events move
     * either the range corner or the point-mode corner.
     */
    private boolean dragSelecting;

    // Unzoomed column widths and row heights from the workbook, keyed by sheet and index.
    private final Map<Long, Integer> columnWidthCache = new HashMap<>();
    /**
     * Filled lazily; applyFilterMenu, toggleTable and toggleFilter clear the row cache because
     * those can hide or reveal rows by setting their height to 0.
     */
    private final Map<Long, Integer> rowHeightCache = new HashMap<>();

    // Header resize drags: index being resized, starting mouse position, starting size.
    private int resizingColumn = -1;
    /**
     * -1 means no resize drag; a click picks a column divider before a row divider, so at most one
     * of the two is set at a time.
     */
    private int resizingRow = -1;
    private double resizeStartMouse;
    /**
     * Unzoomed size at drag start, so each drag event recomputes from the origin instead of
     * compounding.
     */
    private int resizeStartSize;

    // Point mode: while a formula is being edited, clicking a cell writes its reference
    // into the editor text between pointStart and pointEnd; dragging extends the range.
    private boolean pointing;
    /**
     * Character span in the editor text occupied by the reference inserted so far, so each further
     * click or drag replaces it instead of appending another reference.
     */
    private int pointStart;
    private int pointEnd;
    /**
     * Corners of the referenced block; the anchor is set by the click and the end follows drags.
     */
    private int pointAnchorRow;
    private int pointAnchorColumn;
    private int pointEndRow;
    private int pointEndColumn;

    /**
     * Unsaved changes exist; shown as " *" after the file name and checked by requestExit.
     */
    private boolean dirty;
    /**
     * Set by the first exit attempt with unsaved changes, so a second attempt leaves without
     * saving; any new change disarms it again.
     */
    private boolean discardArmed;
    /**
     * True only after a successful open, so saveViewState never records state for a workbook that
     * failed to load.
     */
    private boolean opened;
    // Set when the GUI scale was forced to the fixed value for this screen.
    private boolean guiScaleOverridden;

    private final ColorPalette palette = new ColorPalette();
    /**
     * RGB without alpha, reapplied by the Fill and A buttons; only non-negative palette picks
     * replace them.
     */
    private int lastFillColor = 0xFFFF00;
    private int lastTextColor = 0xFF0000;
    // Ribbon button positions, filled by addRibbonButtons and read while rendering.
    private int fillButtonX, textButtonX;
    /**
     * Where renderRibbonOverlay draws the font size between the minus and plus buttons.
     */
    private int sizeLabelX;
    private final FormatMenu formatMenu = new FormatMenu();
    private final FilterMenu filterMenu = new FilterMenu();
    /**
     * Left edge of the number-format button, whose label is drawn by the overlay.
     */
    private int formatButtonX;

    // The in-app clipboard. The system clipboard also carries a copy as tab-separated
    // text so cells can be pasted into other applications; pasting that text back into
    // this workbook stays formula-aware by matching it against clipboardText first.
    private String[][] clipboardInputs;
    /**
     * Size of the copied block and its top-left source cell and sheet, used to shift formulas on
     * paste, to outline the source in amber and to erase a cut's source cells.
     */
    private int clipboardRows;
    private int clipboardColumns;
    private int clipboardSourceRow;
    private int clipboardSourceColumn;
    private int clipboardSheet;
    /**
     * Whether the pending clipboard content is a cut, which moves inputs unshifted and clears the
     * source after one paste.
     */
    private boolean clipboardCut;
    /**
     * The exact tab-separated text handed to the system clipboard, kept so a later paste can
     * recognise it after line endings are normalised.
     */
    private String clipboardText;

    /**
     * Created in method_25426, so it is null before the first widget build; recreated on every
     * rebuild.
     */
    private class_342 cellEditor;
    private ZoomSlider zoomSlider;
    /**
     * Newest entry first (push and pop at the head); an entry with chained set belongs to the same
     * step as the entry pushed before it, so undo keeps popping through chained entries.
     */
    private final Deque<CellEdit> undoHistory = new ArrayDeque<>();
    /**
     * Emptied whenever a new edit is recorded, so redo only replays the steps just undone.
     */
    private final Deque<CellEdit> redoHistory = new ArrayDeque<>();

    /** A single undoable cell change. A negative previousStyle means a value edit, otherwise a style change. */
    private record CellEdit(int sheet, int row, int column,
                            String previousValue, String newValue, boolean chained,
                            int previousStyle, int newStyle) {
        /**
         * Value edits use -1 for both style fields, which is how applyEdit tells them apart from
         * style entries.
         */
        CellEdit(int sheet, int row, int column, String previousValue, String newValue, boolean chained) {
            this(sheet, row, column, previousValue, newValue, chained, -1, -1);
        }
    }

    /**
     * The GUI scale is forced before the workbook opens; if opening throws, manager stays null,
     * opened stays false and the zoom keeps its default because restoreViewState is never reached.
     */
    public SpreadsheetScreen(Path workbookPath) {
        super(class_2561.method_43470("Excel Computer"));
        this.workbookPath = workbookPath;
        applyGuiScale();
        try {
            this.manager = WorkbookManager.open(workbookPath);
            this.status = "Workbook: " + workbookPath.getFileName();
            this.opened = true;
            restoreViewState();
        } catch (IOException exception) {
            this.status = "Could not open workbook: " + exception.getMessage();
        }
    }

    /**
     * Default cell size at the current zoom, used for panning steps and the header band height; at
     * 125% the width is 70*125/100 = 87 and the height 25.
     */
    private int cellWidth() {
        return Math.max(25, BASE_CELL_WIDTH * zoomPercent / 100);
    }

    private int cellHeight() {
        return Math.max(12, BASE_CELL_HEIGHT * zoomPercent / 100);
    }

    /** Cache key combining the sheet index and the column or row index. */
    private static long sizeKey(int sheet, int index) {
        return ((long) sheet << 32) | (index & 0xFFFFFFFFL);
    }

    /** Unzoomed column width, as stored in the workbook. */
    private int baseColumnWidth(int column) {
        // The first lookup asks the manager and caches the answer; applyColumnWidth writes new
        // sizes straight into the cache, so later frames never re-read the workbook for that
        // column.
        return columnWidthCache.computeIfAbsent(sizeKey(sheetIndex, column),
                key -> manager == null ? BASE_CELL_WIDTH : manager.getColumnWidthPixels(sheetIndex, column));
    }

    private int baseRowHeight(int row) {
        return rowHeightCache.computeIfAbsent(sizeKey(sheetIndex, row),
                key -> manager == null ? BASE_CELL_HEIGHT : manager.getRowHeightPixels(sheetIndex, row));
    }

    /** Rendered column width in pixels. Hidden columns (0) are treated as minimal. */
    private int columnWidth(int column) {
        // A stored width of 64 at 125% renders as 80; a stored 0 renders as 4, so a hidden column
        // still occupies a sliver and the width loops always advance.
        return Math.max(4, (int) Math.round(baseColumnWidth(column) * zoomPercent / 100.0));
    }

    /** Rendered row height in pixels. Hidden rows (height 0) have no height. */
    private int rowHeight(int row) {
        int base = baseRowHeight(row);
        // A stored height of 20 at 125% gives 25; 0 stays 0, which makes the render loop skip the
        // row and the hit tests never return it.
        return base == 0 ? 0 : Math.max(4, (int) Math.round(base * zoomPercent / 100.0));
    }

    private int headerHeight() {
        // Always the default scaled cell height, independent of any stored row height.
        return cellHeight();
    }

    private int gridRight() {
        return this.field_22789 - 10;
    }

    private int gridBottom() {
        return this.field_22790 - BOTTOM_RESERVED;
    }

    /** Data columns that fit between the row-header strip and the right edge. */
    private int visibleColumns() {
        // Counts only whole columns from firstVisibleColumn; a partially visible last column is
        // not counted. The loop always ends because each width is at least 4, and the result is at
        // least 1 even when the first column alone is wider than the grid.
        int available = gridRight() - GRID_X;
        int used = 0;
        int count = 0;
        for (int column = firstVisibleColumn; ; column++) {
            int size = columnWidth(column);
            if (used + size > available) {
                break;
            }
            used += size;
            count++;
        }
        return Math.max(1, count);
    }

    /** Data rows that fit between the column-header band and the bottom controls. */
    private int visibleRows() {
        // Space below the column-header band; hidden rows add 0 and so are counted without using
        // any of it.
        int available = gridBottom() - (GRID_Y + headerHeight());
        int used = 0;
        int count = 0;
        for (int row = firstVisibleRow; ; row++) {
            int size = rowHeight(row);
            if (used + size > available) {
                break;
            }
            used += size;
            count++;
        }
        return Math.max(1, count);
    }

    private void scrollCellIntoView(int row, int column) {
        // Above or left of the view the origin jumps straight to the target; below or right it
        // advances one step at a time, recounting visible cells each time because rows and columns
        // differ in size, until the target falls inside the visible count.
        if (row < this.firstVisibleRow) {
            this.firstVisibleRow = row;
        } else {
            while (this.firstVisibleRow < row && row >= this.firstVisibleRow + visibleRows()) {
                this.firstVisibleRow++;
            }
        }

        if (column < this.firstVisibleColumn) {
            this.firstVisibleColumn = column;
        } else {
            while (this.firstVisibleColumn < column && column >= this.firstVisibleColumn + visibleColumns()) {
                this.firstVisibleColumn++;
            }
        }
    }

    private void scrollSelectionIntoView() {
        // Keeps the active cell visible; the opposite range corner may stay off screen.
        scrollCellIntoView(selectedRow, selectedColumn);
    }

    // === Selection range helpers. The anchor is (selectedRow, selectedColumn); the
    // other corner is (rangeEndRow, rangeEndColumn). ===

    private int rangeTop() { return Math.min(selectedRow, rangeEndRow); }
    private int rangeBottom() { return Math.max(selectedRow, rangeEndRow); }
    private int rangeLeft() { return Math.min(selectedColumn, rangeEndColumn); }
    private int rangeRight() { return Math.max(selectedColumn, rangeEndColumn); }

    /** Whether the selection spans more than one cell. */
    private boolean hasMultiSelection() {
        return rangeEndRow != selectedRow || rangeEndColumn != selectedColumn;
    }

    private void collapseRange() {
        // Turns the selection back into the single active cell.
        this.rangeEndRow = this.selectedRow;
        this.rangeEndColumn = this.selectedColumn;
    }

    private static String cellRef(int row, int column) {
        // Zero-based to A1 style: row 0, column 2 gives "C1".
        return columnName(column) + (row + 1);
    }

    /** "A1" for a single cell, "A1:C4" for a range (corners may come in any order). */
    private static String rangeRef(int row1, int column1, int row2, int column2) {
        // Corners (3,2) and (0,0) normalise to top 0, bottom 3, left 0, right 2 and give "A1:C4".
        int top = Math.min(row1, row2);
        int bottom = Math.max(row1, row2);
        int left = Math.min(column1, column2);
        int right = Math.max(column1, column2);
        if (top == bottom && left == right) {
            return cellRef(top, left);
        }
        return cellRef(top, left) + ":" + cellRef(bottom, right);
    }

    private void markDirty() {
        // Also disarms the discard warning, so after any new change the next exit attempt warns
        // again.
        this.dirty = true;
        this.discardArmed = false;
    }

    @Override
    protected void method_25426() {
        // Builds every widget from the current state; method_41843 calls this again after tab or
        // sheet changes, so the editor is recreated each time and refilled from the selected cell.
        // The editor runs from x 100 to just left of the Apply button at width-135, at least 100
        // wide.
        this.cellEditor = new class_342(this.field_22793, 100, 32, Math.max(100, this.field_22789 - 100 - 135 - 8), 20,
                class_2561.method_43470("Cell value"));
        this.cellEditor.method_1880(1000);
        this.cellEditor.method_1852(getSelectedCellInput());
        this.cellEditor.method_25365(false);
        method_37063(this.cellEditor);

        // Commits the editor text even though pressing a button otherwise leaves it untouched.
        method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> {
            commitPendingEdit();
            this.status = "Applied cell edit";
        }).method_46434(this.field_22789 - 135, 32, 60, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> saveWorkbook())
                .method_46434(this.field_22789 - 70, 32, 60, 20).method_46431());

        // Scrolls the tab strip one to the left and rebuilds so the tab buttons reflect the new
        // start.
        method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
            commitPendingEdit();
            this.firstVisibleTab = Math.max(0, this.firstVisibleTab - 1);
            method_41843();
        }).method_46434(FIRST_TAB_X, this.field_22790 - 55, 20, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
            if (this.manager == null) {
                return;
            }
            commitPendingEdit();
            // With 8 sheets the last start is 3, showing tabs 3 to 7; fewer than MAX_VISIBLE_TABS
            // sheets pin the start at 0.
            int maxStart = Math.max(0, this.manager.getSheetCount() - MAX_VISIBLE_TABS);
            this.firstVisibleTab = Math.min(maxStart, this.firstVisibleTab + 1);
            method_41843();
        }).method_46434(592, this.field_22790 - 55, 20, 20).method_46431());

        if (this.manager != null) {
            // Builds at most MAX_VISIBLE_TABS tab buttons; names are cut to 10 characters and the
            // active sheet gets a "* " prefix.
            int end = Math.min(this.manager.getSheetCount(), this.firstVisibleTab + MAX_VISIBLE_TABS);
            for (int i = this.firstVisibleTab; i < end; i++) {
                // Copied to a final local so each button's action switches to its own sheet.
                final int tabIndex = i;
                String name = this.manager.getSheetName(i);
                if (name.length() > 10) {
                    name = name.substring(0, 10);
                }
                class_2561 label = class_2561.method_43470((i == this.sheetIndex ? "* " : "") + name);
                method_37063(class_4185.method_46430(label, button -> switchSheet(tabIndex))
                        .method_46434(FIRST_TAB_X + 22 + (i - this.firstVisibleTab) * TAB_WIDTH,
                                this.field_22790 - 55, 82, 20).method_46431());
            }
        }

        // Recreated on every rebuild from zoomPercent, so the slider keeps the current zoom.
        this.zoomSlider = new ZoomSlider(this.field_22789 - 150, this.field_22790 - 28, 130, 20, this.zoomPercent);
        method_37063(this.zoomSlider);

        method_37063(class_4185.method_46430(class_2561.method_43470("< Columns"), button -> {
            commitPendingEdit();
            // Scrolls three columns left and pulls the active column back inside the visible span,
            // collapsing the range.
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn - 3);
            this.selectedColumn = Math.max(this.firstVisibleColumn,
                    Math.min(this.selectedColumn, this.firstVisibleColumn + visibleColumns() - 1));
            collapseRange();
            refreshEditor();
        }).method_46434(130, this.field_22790 - 30, 85, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Columns >"), button -> {
            commitPendingEdit();
            // Scrolls three columns right; the active column is moved only if it fell off the left
            // side.
            this.firstVisibleColumn += 3;
            if (this.selectedColumn < this.firstVisibleColumn) {
                this.selectedColumn = this.firstVisibleColumn;
            }
            collapseRange();
            refreshEditor();
        }).method_46434(220, this.field_22790 - 30, 90, 20).method_46431());

        // Goes through requestExit, so unsaved changes get the two-step warning.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to files"), button -> requestExit())
                .method_46434(10, this.field_22790 - 30, 110, 20).method_46431());

        // Ribbon buttons are added after the other widgets and record their x positions for
        // renderRibbonOverlay.
        addRibbonButtons();
        // Runs on every build, so a restored or newly changed selection is on screen.
        scrollSelectionIntoView();
    }

    @Override
    protected void method_41843() {
        // Rebuilds by calling method_37067 and then method_25426; since the rebuild reloads the
        // editor from the stored cell, callers commit any pending edit first.
        method_37067();
        method_25426();
    }

    private void switchSheet(int newSheetIndex) {
        // Out-of-range indices and a missing workbook are ignored.
        if (this.manager == null || newSheetIndex < 0 || newSheetIndex >= this.manager.getSheetCount()) {
            return;
        }

        commitPendingEdit();
        this.sheetIndex = newSheetIndex;
        // A newly shown sheet always starts at A1 with the view scrolled to the top-left.
        this.selectedRow = 0;
        this.selectedColumn = 0;
        this.firstVisibleRow = 0;
        this.firstVisibleColumn = 0;
        collapseRange();
        refreshEditor();
        method_41843();
        // Set after the rebuild so the status names the sheet now shown.
        this.status = "Worksheet: " + this.manager.getSheetName(this.sheetIndex);
    }

    /** Makes an undo or redo entry's sheet active, rebuilding the tab row when that changes the sheet. */
    private void showSheet(int sheet) {
        // Unlike switchSheet, the selection and scroll position are left for the caller to set.
        if (sheet == this.sheetIndex) {
            return;
        }
        this.sheetIndex = sheet;
        // Scrolls the tabs just far enough that the sheet's tab shows its "* " marker.
        this.firstVisibleTab = Math.max(Math.min(this.firstVisibleTab, sheet), sheet - MAX_VISIBLE_TABS + 1);
        method_41843();
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: method_25394 paints its own background.
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, title bar, name box, ribbon background, the clipped grid, the
        // hint line, then the widgets via super, and finally the ribbon labels and menus on top.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF202124);
        graphics.method_25294(0, 0, this.field_22789, 26, 0xFF217346);
        graphics.method_25303(this.field_22793, "Excel", 10, 9, 0xFFFFFFFF);
        // The file name gains " *" while there are unsaved changes.
        graphics.method_25303(this.field_22793, this.workbookPath.getFileName().toString() + (this.dirty ? " *" : ""), 75, 9, 0xFFFFFFFF);
        // Fit the status into the space right of the file name.
        String fileLabel = this.workbookPath.getFileName().toString() + (this.dirty ? " *" : "");
        int statusX = 75 + this.field_22793.method_1727(fileLabel) + 20;
        graphics.method_25303(this.field_22793,
                this.field_22793.method_27523(this.status, Math.max(0, this.field_22789 - 12 - statusX)),
                statusX, 9, 0xFFDDFFE6);

        // Without a workbook only the message and the widgets are drawn; the ribbon buttons were
        // never added because addRibbonButtons returned early.
        if (this.manager == null) {
            graphics.method_25303(this.field_22793, "Check that the workbook is valid.", 12, RIBBON_Y, 0xFFFF7777);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Selected-cell / range-reference label band (the Name Box).
        String address = rangeRef(selectedRow, selectedColumn, rangeEndRow, rangeEndColumn);
        graphics.method_25294(10, 30, this.field_22789 - 10, 54, 0xFF303134);
        graphics.method_25303(this.field_22793, address, 16, 38, 0xFFB8DDBF);

        // Ribbon strip (Home tab), positioned above the grid. Its buttons are real
        // widgets placed by addRibbonButtons; this is just the background and label.
        graphics.method_25294(10, RIBBON_Y - 14, this.field_22789 - 10, GRID_Y - 4, 0xFF303134);
        graphics.method_25303(this.field_22793, "Home", 16, RIBBON_Y - 12, 0xFFFFFFFF);
        graphics.method_25294(14, RIBBON_Y - 2, 18 + this.field_22793.method_1727("Home"), RIBBON_Y, 0xFF217346);

        int headerHeight = headerHeight();
        int gridRight = gridRight();
        int gridBottom = gridBottom();
        // Fetched once per frame and searched per cell by findTable.
        List<TableInfo> tables = manager.getTables(sheetIndex);

        // Column dividers that can be dragged, highlighted while hovered or dragged.
        int hotColumn = resizingColumn >= 0 ? resizingColumn
                : (resizingRow >= 0 ? -1 : columnResizeHandleAt(mouseX, mouseY));
        // A divider being dragged stays highlighted; otherwise a hovered column divider wins and a
        // row divider is highlighted only when no column divider is.
        int hotRow = resizingRow >= 0 ? resizingRow
                : (resizingColumn < 0 && hotColumn < 0 ? rowResizeHandleAt(mouseX, mouseY) : -1);

        // Text scale follows zoom: 125% gives 0.9375, and below about 67% the floor of 0.5
        // applies.
        float textScale = Math.max(0.5F, 0.75F * zoomPercent / 100.0F);

        // Range selection bounds.
        int rangeTop = rangeTop();
        int rangeBottom = rangeBottom();
        int rangeLeft = rangeLeft();
        int rangeRight = rangeRight();
        boolean multi = hasMultiSelection();

        // Point-mode reference bounds, shown in blue while a reference is being inserted.
        boolean showPoint = pointing && cellEditor != null && cellEditor.method_25370();
        // Computed every frame but only used when point mode is on and the editor is active.
        int pointTop = Math.min(pointAnchorRow, pointEndRow);
        int pointBottom = Math.max(pointAnchorRow, pointEndRow);
        int pointLeft = Math.min(pointAnchorColumn, pointEndColumn);
        int pointRight = Math.max(pointAnchorColumn, pointEndColumn);

        // The copied range is outlined in amber while it is on this sheet.
        boolean showClip = clipboardInputs != null && clipboardSheet == sheetIndex;
        // Inclusive bounds of the copied block: 3 rows copied from row 5 give rows 5 to 7.
        int clipTop = clipboardSourceRow;
        int clipBottom = clipboardSourceRow + clipboardRows - 1;
        int clipLeft = clipboardSourceColumn;
        int clipRight = clipboardSourceColumn + clipboardColumns - 1;

        // Clip the grid so partially-revealed cells at the edges don't spill outside.
        graphics.method_44379(10, GRID_Y, gridRight, gridBottom);

        // Column-header band.
        graphics.method_25294(GRID_X, GRID_Y, gridRight, GRID_Y + headerHeight, 0xFF3C4043);
        // The for-update advances x by the previous column's width, so cw is set at the top of
        // each pass; the loop runs until x passes the right edge, so the last partial column is
        // drawn and then clipped.
        int x = GRID_X, cw = 0;
        for (int column = this.firstVisibleColumn; x < gridRight; column++, x += cw) {
            cw = columnWidth(column);
            // Labels sit a quarter of the band height down, at least 2 pixels.
            graphics.method_25303(this.field_22793, columnName(column), x + 5, GRID_Y + Math.max(2, headerHeight / 4), 0xFFFFFFFF);
            boolean hot = column == hotColumn;
            graphics.method_25294(x + cw - (hot ? 2 : 1), GRID_Y, x + cw, GRID_Y + headerHeight,
                    hot ? 0xFFF9AB00 : 0xFF5F6368);
        }

        // Rows: row-header strip then cells.
        int ch = 0;
        // Same stepping pattern as the header loop; for a hidden row the continue still runs the
        // update, which adds 0, so y does not move.
        for (int row = this.firstVisibleRow, y = GRID_Y + headerHeight; y < gridBottom; row++, y += ch) {
            ch = rowHeight(row);
            if (ch == 0) {
                continue; // hidden row
            }
            // Row-header cell for this row, drawn left of GRID_X.
            graphics.method_25294(10, y, GRID_X, y + ch, 0xFF3C4043);
            graphics.method_25303(this.field_22793, Integer.toString(row + 1), 20, y + Math.max(2, ch / 4), 0xFFFFFFFF);
            if (row == hotRow) {
                graphics.method_25294(10, y + ch - 2, GRID_X, y + ch, 0xFFF9AB00);
            }

            x = GRID_X;
            cw = 0;
            for (int column = this.firstVisibleColumn; x < gridRight; column++, x += cw) {
                cw = columnWidth(column);
                // Format and table membership are looked up for every drawn cell, every frame.
                CellFormat format = manager.getCellFormat(sheetIndex, row, column);
                TableInfo table = findTable(tables, row, column);
                // Table styling applies only to real tables with a style name; filter arrows
                // appear on the top row of any entry with filter buttons shown, table or plain
                // filter range.
                boolean styled = table != null && table.isTable() && !table.style().isEmpty();
                boolean tableHeader = styled && row == table.top();
                boolean hasArrow = table != null && table.filterButtons() && row == table.top();
                // Half the column width, capped at 14: a 20-pixel column gets a 10-pixel arrow.
                int arrowWidth = hasArrow ? Math.min(14, cw / 2) : 0;

                // Cell fill: explicit formatting wins, then the table's header or
                // banded rows, then the plain default.
                int background = format.fill() >= 0 ? 0xFF000000 | format.fill()
                        : tableHeader ? 0xFF000000 | tableAccent(table.style())
                        : styled && table.bandedRows() && (row - table.top()) % 2 == 1
                                ? 0xFF000000 | lighten(tableAccent(table.style()), 0.80)
                        : (row + column) % 2 == 0 ? 0xFFFFFFFF : 0xFFF7F7F7;
                // Banding shades rows at odd offsets from the table's top row; plain cells
                // alternate two light shades by the parity of row plus column, giving a
                // checkerboard.
                graphics.method_25294(x, y, x + cw, y + ch, background);
                // Each cell draws only its own top and left 1-pixel lines; the neighbours' lines
                // supply the rest of the grid.
                graphics.method_25294(x, y, x + cw, y + 1, 0xFFD0D0D0);
                graphics.method_25294(x, y, x + 1, y + ch, 0xFFD0D0D0);

                boolean isSelected = row == selectedRow && column == selectedColumn;
                // In the selected block, with inclusive bounds from the normalised corners.
                boolean inRange = row >= rangeTop && row <= rangeBottom && column >= rangeLeft && column <= rangeRight;

                if (inRange) {
                    // Translucent green shade for the multi-cell block (skipping the
                    // active cell so its value stays clearly readable).
                    if (multi && !isSelected) {
                        graphics.method_25294(x, y, x + cw, y + ch, 0x40217346);
                    }
                    // Solid green 2px outline traces the range perimeter, for one cell
                    // or many alike.
                    int green = 0xFF217346;
                    // Each edge is drawn only by cells on that side of the block, so a 2-pixel
                    // outline appears around the whole range.
                    if (row == rangeTop) graphics.method_25294(x, y, x + cw, y + 2, green);
                    if (row == rangeBottom) graphics.method_25294(x, y + ch - 2, x + cw, y + ch, green);
                    if (column == rangeLeft) graphics.method_25294(x, y, x + 2, y + ch, green);
                    if (column == rangeRight) graphics.method_25294(x + cw - 2, y, x + cw, y + ch, green);
                }

                // Point mode's blue reference outline and the copied range's amber one,
                // drawn the same way as the green one above but in their own colors.
                if (showPoint && row >= pointTop && row <= pointBottom && column >= pointLeft && column <= pointRight) {
                    int blue = 0xFF4285F4;
                    graphics.method_25294(x, y, x + cw, y + ch, 0x404285F4);
                    if (row == pointTop) graphics.method_25294(x, y, x + cw, y + 2, blue);
                    if (row == pointBottom) graphics.method_25294(x, y + ch - 2, x + cw, y + ch, blue);
                    if (column == pointLeft) graphics.method_25294(x, y, x + 2, y + ch, blue);
                    if (column == pointRight) graphics.method_25294(x + cw - 2, y, x + cw, y + ch, blue);
                }

                // Copied cells only get the amber outline, with no fill, so their contents stay as
                // they are.
                if (showClip && row >= clipTop && row <= clipBottom && column >= clipLeft && column <= clipRight) {
                    int amber = 0xFFF9AB00;
                    if (row == clipTop) graphics.method_25294(x, y, x + cw, y + 2, amber);
                    if (row == clipBottom) graphics.method_25294(x, y + ch - 2, x + cw, y + ch, amber);
                    if (column == clipLeft) graphics.method_25294(x, y, x + 2, y + ch, amber);
                    if (column == clipRight) graphics.method_25294(x + cw - 2, y, x + cw, y + ch, amber);
                }

                // Filter dropdown arrow on the header row, shaded when the column is filtered.
                if (hasArrow) {
                    // The table's filtered columns are stored as offsets from its left column.
                    boolean filtered = table.filteredColumns().contains(column - table.left());
                    // The arrow box hugs the cell's right edge with 2 pixels of padding and is at
                    // least 6 pixels tall.
                    int arrowLeft = x + cw - arrowWidth - 2;
                    int arrowTop = y + 2;
                    int arrowHeight = Math.max(6, ch - 4);
                    graphics.method_25294(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight, 0xFF8A8A8A);
                    graphics.method_25294(arrowLeft + 1, arrowTop + 1, arrowLeft + arrowWidth - 1,
                            arrowTop + arrowHeight - 1, filtered ? 0xFF9CC3F5 : 0xFFF1F3F4);
                    // The triangle is drawn as size rows, each narrowing by one pixel per side: an
                    // arrow 14 wide gives size 3, so rows 7, 5 and 3 pixels wide.
                    int size = Math.max(2, Math.min(arrowWidth, arrowHeight) / 4);
                    int centerX = arrowLeft + arrowWidth / 2;
                    int triangleTop = arrowTop + arrowHeight / 2 - size / 2;
                    // Each line is one pixel high, stacked downward from triangleTop.
                    for (int line = 0; line < size; line++) {
                        graphics.method_25294(centerX - (size - line), triangleTop + line,
                                centerX + (size - line) + 1, triangleTop + line + 1, 0xFF3C4043);
                    }
                }

                // The displayed text, not the input, so formulas show their results.
                String value = manager.getCellText(sheetIndex, row, column);
                if (!value.isEmpty()) {
                    // Font size scales relative to 11 points: at 125% zoom an 11-point cell draws
                    // at 0.9375 and a 22-point cell at 1.875.
                    float scale = textScale * format.fontPoints() / 11.0F;
                    class_2561 text = class_2561.method_43470(value).method_27696(
                            class_2583.field_24360.method_10982(format.bold() || tableHeader)
                                    .method_10978(format.italic()).method_30938(format.underline()));
                    float textWidth = this.field_22793.method_27525(text) * scale;
                    // Alignment codes: 1 left, 2 center, 3 right; 0 (general) right-aligns numbers
                    // and left-aligns everything else.
                    int align = format.hAlign() != 0 ? format.hAlign()
                            : (format.numeric() ? 3 : 1);
                    float textX = align == 2 ? (cw - textWidth) / 2.0F
                            : align == 3 ? cw - 4 - textWidth
                            : 4.0F;
                    // Text wider than the cell starts at the left padding instead of a negative
                    // offset, and the cell clip cuts off the rest.
                    textX = Math.max(4.0F, textX);
                    // Explicit font color wins; otherwise styled table headers use white text and
                    // other cells the default dark color.
                    int textColor = 0xFF000000
                            | (format.fontColor() >= 0 ? format.fontColor() : (tableHeader ? 0xFFFFFF : 0x202124));
                    // Clip the text to the cell, leaving room for the filter arrow.
                    graphics.method_44379(x + 1, y + 1, x + cw - 1 - (hasArrow ? arrowWidth + 2 : 0), y + ch - 1);
                    // Centres a 9-pixel line scaled by scale vertically in the row; the glyphs are
                    // then drawn at 0,0 inside the translated and scaled frame.
                    pushTextScale(graphics, x + textX, y + (ch - 9.0F * scale) / 2.0F, scale);
                    graphics.method_51439(this.field_22793, text, 0, 0, textColor, false);
                    popTextScale(graphics);
                    // Ends the per-cell clip started above, restoring the grid-wide one.
                    graphics.method_44380();
                }
            }
        }

        graphics.method_44380(); // grid clip
        graphics.method_25303(this.field_22793, "Drag/Shift+Arrows: select | Ctrl+C/X/V: copy/cut/paste"
                + " | Drag header edges: resize | Ctrl+S: save", GRID_X, gridBottom + 5, 0xFFFFFFFF);
        // Widgets are drawn after the grid so buttons sit on top of it.
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Ribbon labels and open menus are drawn over the widgets.
        renderRibbonOverlay(graphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Without a workbook the wheel goes to the default handling.
        if (this.manager == null) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // While the filter list is open, the wheel scrolls the list instead of the grid.
        if (filterMenu.isOpen()) {
            // While the filter list is open it takes all wheel input.
            filterMenu.scroll(scrollY);
            return true;
        }

        commitPendingEdit();
        int oldRow = this.selectedRow;
        int oldColumn = this.selectedColumn;

        if (scrollY != 0) {
            // Positive scrollY (wheel up) moves three rows toward the top; horizontal scrolling
            // moves two columns.
            this.firstVisibleRow = Math.max(0, this.firstVisibleRow + (scrollY > 0 ? -3 : 3));
            // Keeps the active row inside the view: from first row 10 with 20 visible rows, an
            // active row of 5 becomes 10.
            this.selectedRow = Math.max(this.firstVisibleRow, Math.min(this.firstVisibleRow + visibleRows() - 1, this.selectedRow));
        }

        if (scrollX != 0) {
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn + (scrollX > 0 ? -2 : 2));
            this.selectedColumn = Math.max(this.firstVisibleColumn, Math.min(this.firstVisibleColumn + visibleColumns() - 1, this.selectedColumn));
        }

        // Only an actual selection move drops a range; a selection still on screen keeps it.
        if (this.selectedRow != oldRow || this.selectedColumn != oldColumn) {
            collapseRange();
        }
        refreshEditor();
        return true;
    }

    /** Raises everything drawn until endOverlay above the widgets. */
    private static void beginOverlay(class_332 graphics) {
        // Pairs with endOverlay; a push without a pop would leave every later draw offset in
        // depth.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 400.0F);
    }

    private static void endOverlay(class_332 graphics) {
        graphics.method_51448().method_22909();
    }

    /** Translates to (x, y) and scales what is drawn until popTextScale. */
    private static void pushTextScale(class_332 graphics, float x, float y, float scale) {
        // Translating before scaling makes (x, y) a screen position and scales only the glyphs
        // drawn at 0,0; pairs with popTextScale.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0.0F);
        graphics.method_51448().method_22905(scale, scale, 1.0F);
    }

    private static void popTextScale(class_332 graphics) {
        graphics.method_51448().method_22909();
    }

    /** GLFW key codes of the Shift, Control and Alt keys. */
    private static boolean isModifierKey(int key) {
        return key == 340 || key == 344   // Left/Right Shift
                || key == 341 || key == 345   // Left/Right Control
                || key == 342 || key == 346;  // Left/Right Alt
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The two modifier queries are passed as ctrl and shift; unhandled keys fall through to
        // the default handling, which delivers keys to the active editor.
        if (handleKey(keyCode, method_25441(), method_25442())) {
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private boolean handleKey(int key, boolean ctrl, boolean shift) {
        // Order matters: Escape first closes any open menu and stops there, so it does not also
        // cancel an edit.
        if ((this.palette.isOpen() || this.formatMenu.isOpen() || this.filterMenu.isOpen()) && key == 256) { // Esc closes menus first
            this.palette.close();
            this.formatMenu.close();
            this.filterMenu.close();
            return true;
        }

        // Save, undo and redo work even while the editor is active, and each commits the edit
        // first.
        if (key == 83 && ctrl && this.manager != null) { // Ctrl+S
            saveWorkbook();
            return true;
        }

        if (key == 90 && ctrl && this.manager != null) { // Ctrl+Z
            commitPendingEdit();
            undoLastEdit();
            return true;
        }

        if (key == 89 && ctrl && this.manager != null) { // Ctrl+Y
            commitPendingEdit();
            redoLastEdit();
            return true;
        }

        // Clipboard, formatting and delete keys act on cells only when the editor is not active,
        // leaving them to the text field otherwise.
        if (this.cellEditor == null || !this.cellEditor.method_25370()) {
            if (ctrl && this.manager != null) {
                if (key == 67) { // Ctrl+C
                    copySelection(false);
                    return true;
                }
                if (key == 88) { // Ctrl+X
                    copySelection(true);
                    return true;
                }
                if (key == 86) { // Ctrl+V
                    pasteClipboard();
                    return true;
                }
                if (key == 66) { // Ctrl+B
                    // On/off is decided by the active cell and then applied to the whole range, so
                    // a mixed range becomes uniform.
                    toggleFlag(CellFormat.Kind.BOLD, activeFormat().bold());
                    return true;
                }
                if (key == 73) { // Ctrl+I
                    toggleFlag(CellFormat.Kind.ITALIC, activeFormat().italic());
                    return true;
                }
                if (key == 85) { // Ctrl+U
                    toggleFlag(CellFormat.Kind.UNDERLINE, activeFormat().underline());
                    return true;
                }
            }
            if ((key == 259 || key == 261) && this.manager != null) { // Backspace / Delete
                clearSelectedCells();
                return true;
            }
        }

        // The editor is active: only Escape, Enter and Tab are taken here, and everything else
        // returns false so the text field gets it.
        if (this.cellEditor != null && this.cellEditor.method_25370()) {
            // Any key other than a modifier ends point mode.
            if (!isModifierKey(key)) {
                this.pointing = false;
            }
            if (key == 256) { // Escape
                // Leaving without committing and then reloading the stored input discards the
                // typed text.
                leaveEditor();
                refreshEditor();
                return true;
            }

            if (key == 257 || key == 335) { // Enter or Numpad Enter
                commitPendingEdit();
                // Commits and moves down, or up with Shift, like confirming a cell in a desktop
                // spreadsheet.
                moveSelection(0, shift ? -1 : 1);
                return true;
            }

            if (key == 258) { // Tab
                commitPendingEdit();
                moveSelection(shift ? -1 : 1, 0);
                return true;
            }

            return false;
        }

        // Grid navigation while no edit is active; Enter and Tab move without committing since
        // nothing is pending.
        switch (key) {
            case 257, 335: // Enter or Numpad Enter
                moveSelection(0, shift ? -1 : 1);
                return true;

            case 258: // Tab
                moveSelection(shift ? -1 : 1, 0);
                return true;

            case 264: // Down
                navigate(0, 1, shift);
                return true;

            case 265: // Up
                navigate(0, -1, shift);
                return true;

            case 263: // Left
                navigate(-1, 0, shift);
                return true;

            case 262: // Right
                navigate(1, 0, shift);
                return true;

            case 291: // F2
                // F2 starts editing with the existing input kept, unlike typing, which clears it
                // first.
                enterEditor();
                return true;
        }

        return false;
    }

    /** An arrow key: move the selection, or grow the range from its anchor with shift. */
    private void navigate(int columnChange, int rowChange, boolean extend) {
        // Shift-arrows grow the range from the fixed anchor; plain arrows move the anchor and
        // collapse the range.
        if (extend) {
            extendSelection(columnChange, rowChange);
        } else {
            moveSelection(columnChange, rowChange);
        }
    }

    /** Grow the selection from its anchor one cell at a time (shift+arrow). */
    private void extendSelection(int columnChange, int rowChange) {
        commitPendingEdit();
        // Only the far corner moves; columns stop at 0 and rows skip hidden rows via stepRow.
        this.rangeEndColumn = Math.max(0, this.rangeEndColumn + columnChange);
        this.rangeEndRow = stepRow(this.rangeEndRow, rowChange);
        // Scrolls to the moving corner rather than the anchor so the growing edge stays visible.
        scrollCellIntoView(this.rangeEndRow, this.rangeEndColumn);
    }

    /** Delete the contents of the selected range. */
    private void clearSelectedCells() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();

        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        // Long product so a huge selection cannot overflow before the cap check.
        long cellCount = (long) (bottom - top + 1) * (right - left + 1);
        if (cellCount > MAX_CLEAR_CELLS) {
            this.status = "Selection too large to clear";
            return;
        }

        int cleared = 0;
        boolean hasEarlierEdit = false;
        boolean failed = false;
        // Labelled so a failure can leave both loops at once.
        clearing:
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                String previousValue = this.manager.getCellInput(this.sheetIndex, row, column);
                // Empty cells are skipped, so clearing a mostly empty block records only the cells
                // that had content.
                if (previousValue == null || previousValue.isEmpty()) {
                    continue; // Already empty — nothing to record or clear.
                }
                try {
                    this.manager.setCellValueDeferred(this.sheetIndex, row, column, "");
                    // The first entry is unchained and later ones chained, so one undo restores
                    // exactly this clear: clearing three non-empty cells pushes one unchained and
                    // two chained entries.
                    this.undoHistory.push(new CellEdit(this.sheetIndex, row, column,
                            previousValue, "", hasEarlierEdit));
                    hasEarlierEdit = true;
                    cleared++;
                } catch (RuntimeException exception) {
                    this.status = "Could not clear " + cellRef(row, column) + ": " + exception.getMessage();
                    // Clearing stops here, and the status keeps naming the cell. Cells already
                    // cleared keep their entries.
                    failed = true;
                    break clearing;
                }
            }
        }

        // Values were set deferred, so one recalculate covers the whole clear; if nothing was
        // cleared nothing is recorded and the status is left as it was.
        if (cleared > 0) {
            this.manager.recalculate();
            this.redoHistory.clear();
            markDirty();
            if (!failed) {
                this.status = "Cleared " + rangeRef(top, left, bottom, right);
            }
            refreshEditor();
        }
    }

    // === Clipboard ===
    // Tab-separated text: fields containing tabs, line breaks or quotes are wrapped
    // in quotes, and embedded quotes are doubled.

    /** Unify CRLF/CR into the LF that TSV fields are terminated by. */
    private static String normalizeLineEndings(String text) {
        // "a\r\nb\rc" becomes "a\nb\nc"; CRLF is replaced first so it does not turn into two
        // breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String escapeTsv(String value) {
        // Fields without tabs, line breaks or quotes pass through unchanged; others are quoted
        // with inner quotes doubled, so say "hi" becomes "say ""hi""" in quotes.
        if (value.indexOf('\t') < 0 && value.indexOf('\n') < 0
                && value.indexOf('\r') < 0 && value.indexOf('"') < 0) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String[][] parseTsv(String text) {
        // A quote opens a quoted field only at the start of a field; inside one, a doubled quote
        // yields one quote, and any text after the closing quote is appended literally.
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(ch);
                }
            } else if (ch == '"' && field.length() == 0) {
                inQuotes = true;
            } else if (ch == '\t') {
                row.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                // A CR LF pair ends a single row, although pasteClipboard normalises line endings
                // before calling this.
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                field.append(ch);
            }
        }
        // Flushes a last row without a trailing break; text ending in a break adds no empty row,
        // so "a\tb\n" parses to one row of two fields.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        // Short rows are padded with empty strings to the widest row: "x\t\"a\tb\"\ny" gives rows
        // [x, a<tab>b] and [y, ""]. Empty text yields a 0 by 0 grid.
        int columns = 0;
        for (List<String> parsedRow : rows) {
            columns = Math.max(columns, parsedRow.size());
        }
        String[][] grid = new String[rows.size()][columns];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns; c++) {
                grid[r][c] = c < rows.get(r).size() ? rows.get(r).get(c) : "";
            }
        }
        return grid;
    }

    /**
     * Letters read as bijective base 26, case-insensitive: "A" gives 0, "Z" 25 and "AA" 26
     * (1*26+1, minus 1).
     */
    private static int columnIndex(String letters) {
        int value = 0;
        for (int i = 0; i < letters.length(); i++) {
            value = value * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return value - 1;
    }

    /**
     * Move a formula's relative references by the paste offset, leaving $-anchored
     * parts fixed. References whose shifted target leaves the sheet become #REF!,
     * like Excel. Quoted text is never rewritten.
     */
    private static String shiftFormula(String formula, int rowDelta, int columnDelta) {
        // Nothing moved, so the formula is returned unchanged.
        if (rowDelta == 0 && columnDelta == 0) {
            return formula;
        }
        StringBuilder result = new StringBuilder();
        StringBuilder segment = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < formula.length(); i++) {
            char ch = formula.charAt(i);
            // Inside quotes every character is copied as is until the same quote char closes it;
            // an unclosed quote copies the rest of the formula untouched.
            if (quote != 0) {
                result.append(ch);
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                // The unquoted text collected so far is rewritten before the quoted part starts.
                result.append(shiftReferences(segment.toString(), rowDelta, columnDelta));
                segment.setLength(0);
                result.append(ch);
                quote = ch;
            } else {
                segment.append(ch);
            }
        }
        // Rewrites the trailing unquoted segment.
        result.append(shiftReferences(segment.toString(), rowDelta, columnDelta));
        return result.toString();
    }

    /**
     * For each match, group 1 and 3 hold the optional $ anchors, group 2 the column letters and
     * group 4 the row digits; only unanchored parts move.
     */
    private static String shiftReferences(String text, int rowDelta, int columnDelta) {
        Matcher matcher = CELL_REFERENCE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String digits = matcher.group(4);
            if (digits.length() > 7) {
                // An over-long number like A12345678 is not a cell reference at any
                // sheet size; leave it untouched.
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group()));
                continue;
            }
            boolean absoluteColumn = !matcher.group(1).isEmpty();
            boolean absoluteRow = !matcher.group(3).isEmpty();
            // Shifting "=A1+$B$2" by two rows and one column turns A1 into B3 and leaves $B$2
            // alone.
            int column = columnIndex(matcher.group(2));
            int row = Integer.parseInt(digits) - 1;
            if (!absoluteColumn) {
                column += columnDelta;
            }
            if (!absoluteRow) {
                row += rowDelta;
            }
            String replacement;
            // Targets outside the sheet limits of 16,384 columns and 1,048,576 rows, such as A1
            // moved up one row, become #REF!.
            if (column < 0 || column > 16383 || row < 0 || row > 1048575) {
                replacement = "#REF!";
            } else {
                // The column is rebuilt by columnName, so lowercase letters come out uppercase.
                replacement = (absoluteColumn ? "$" : "") + columnName(column)
                        + (absoluteRow ? "$" : "") + (row + 1);
            }
            // quoteReplacement keeps the $ in anchored references from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Copy the selection to the in-app clipboard as formula inputs and to the system
     * clipboard as displayed values.
     */
    private void copySelection(boolean cut) {
        if (this.manager == null) {
            return;
        }
        // Commits first so a just-typed value is part of the copy.
        commitPendingEdit();

        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        int rows = bottom - top + 1;
        int columns = right - left + 1;
        if ((long) rows * columns > MAX_PASTE_CELLS) {
            this.status = "Selection too large to copy";
            return;
        }

        // Inputs keep formulas for in-app pastes, while the text uses displayed values so other
        // applications receive results.
        String[][] inputs = new String[rows][columns];
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                String input = this.manager.getCellInput(this.sheetIndex, top + r, left + c);
                inputs[r][c] = input == null ? "" : input;
                if (c > 0) {
                    text.append('\t');
                }
                text.append(escapeTsv(this.manager.getCellText(this.sheetIndex, top + r, left + c)));
            }
            // Every row, including the last, ends with a line break.
            text.append('\n');
        }
        this.clipboardInputs = inputs;
        this.clipboardRows = rows;
        this.clipboardColumns = columns;
        this.clipboardSourceRow = top;
        this.clipboardSourceColumn = left;
        this.clipboardSheet = this.sheetIndex;
        // A cut only marks the clipboard; the source cells are erased by the next paste, not here.
        this.clipboardCut = cut;
        this.clipboardText = text.toString();
        // The tab-separated text goes to the system clipboard; clipboardText keeps the same string
        // for recognising it later.
        this.field_22787.field_1774.method_1455(this.clipboardText);
        this.status = (cut ? "Cut " : "Copied ") + rangeRef(top, left, bottom, right);
    }

    /**
     * Paste the clipboard into the top-left cell of the current range. Our own
     * tab-separated text reproduces the copied inputs (formulas included, shifted
     * Excel-style when they moved); any other tabular text is pasted as typed values.
     */
    private void pasteClipboard() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();

        // The system clipboard is the source of truth: if something else was copied since, it no
        // longer matches clipboardText and is pasted as plain values.
        String text = this.field_22787.field_1774.method_1460();
        if (text == null || text.isEmpty()) {
            this.status = "Clipboard is empty";
            return;
        }
        // Text over a million characters is refused before parsing.
        if (text.length() > 1_000_000) {
            this.status = "Clipboard text is too large";
            return;
        }

        String normalized = normalizeLineEndings(text);
        // Both sides are normalised because the system clipboard may hand text back with different
        // line endings.
        boolean internal = this.clipboardInputs != null && this.clipboardText != null
                && normalized.equals(normalizeLineEndings(this.clipboardText));
        String[][] grid = internal ? this.clipboardInputs : parseTsv(normalized);
        // Catches both an empty parse and a grid with no columns.
        if (grid.length == 0 || grid[0].length == 0) {
            this.status = "Nothing to paste";
            return;
        }

        // Only a recognised in-app cut moves cells; pasted external text is always a plain copy.
        boolean cut = internal && this.clipboardCut;
        int top = rangeTop();
        int left = rangeLeft();

        // Excel: pasting one value onto a multi-cell selection fills the whole block.
        boolean fill = grid.length == 1 && grid[0].length == 1
                && hasMultiSelection() && !cut;
        // One copied cell over a multi-cell selection fills the whole selection; otherwise the
        // paste area is the copied size from the top-left of the selection.
        int pasteRows = fill ? rangeBottom() - top + 1 : grid.length;
        int pasteColumns = fill ? rangeRight() - left + 1 : grid[0].length;
        if ((long) pasteRows * pasteColumns > MAX_PASTE_CELLS) {
            this.status = "Paste area too large";
            return;
        }

        // All changes below are chained into one undo step; style changes reported by
        // the manager get their own chained entries.
        boolean hasEarlierEdit = false;
        int changed = 0;
        int skipped = 0;
        for (int r = 0; r < pasteRows; r++) {
            for (int c = 0; c < pasteColumns; c++) {
                int targetRow = top + r;
                int targetColumn = left + c;
                // While filling, every target reads the single source cell.
                int sourceR = fill ? 0 : r;
                int sourceC = fill ? 0 : c;
                String input = grid[sourceR][sourceC];
                // Copied formulas shift by how far each cell moved: "=A1" copied from C1 and
                // pasted at C3 becomes "=A3"; filled over B1:B3 from B1, it gives =A1, =A2 and
                // =A3. Cut formulas move unchanged.
                if (internal && !cut && input.startsWith("=")) {
                    // Relative references travel with the paste; $-anchored parts stay.
                    input = shiftFormula(input,
                            targetRow - (this.clipboardSourceRow + sourceR),
                            targetColumn - (this.clipboardSourceColumn + sourceC));
                }
                String previous = this.manager.getCellInput(this.sheetIndex, targetRow, targetColumn);
                if (previous == null) {
                    previous = "";
                }
                // Unchanged cells record nothing and do not count as changes.
                if (previous.equals(input)) {
                    continue; // no change, nothing to record
                }
                try {
                    int[] styles = this.manager.setCellValueDeferred(this.sheetIndex, targetRow, targetColumn, input);
                    this.undoHistory.push(new CellEdit(this.sheetIndex, targetRow, targetColumn,
                            previous, input, hasEarlierEdit));
                    // A style change reported by the manager is pushed chained right after its
                    // value entry, so both undo together; styles[0] is the old index and styles[1]
                    // the new one.
                    if (styles != null) {
                        this.undoHistory.push(new CellEdit(this.sheetIndex, targetRow, targetColumn,
                                "", "", true, styles[0], styles[1]));
                    }
                    hasEarlierEdit = true;
                    changed++;
                } catch (RuntimeException exception) {
                    // A failing cell is skipped and counted, and the paste continues with the
                    // rest.
                    skipped++;
                }
            }
        }

        // Source cells are cleared on the clipboard's own sheet, which may differ from the current
        // one, and chained into the same undo step as the paste.
        if (cut) {
            for (int r = 0; r < this.clipboardRows; r++) {
                for (int c = 0; c < this.clipboardColumns; c++) {
                    int sourceRow = this.clipboardSourceRow + r;
                    int sourceColumn = this.clipboardSourceColumn + c;
                    // Never erase a source cell that was just overwritten by the paste.
                    boolean insideDestination = this.clipboardSheet == this.sheetIndex
                            && sourceRow >= top && sourceRow < top + pasteRows
                            && sourceColumn >= left && sourceColumn < left + pasteColumns;
                    // Overlapping source and destination cells keep the pasted content.
                    if (insideDestination) {
                        continue;
                    }
                    String previous = this.manager.getCellInput(this.clipboardSheet, sourceRow, sourceColumn);
                    if (previous == null || previous.isEmpty()) {
                        continue;
                    }
                    try {
                        this.manager.setCellValueDeferred(this.clipboardSheet, sourceRow, sourceColumn, "");
                        this.undoHistory.push(new CellEdit(this.clipboardSheet, sourceRow, sourceColumn,
                                previous, "", hasEarlierEdit));
                        hasEarlierEdit = true;
                        changed++;
                    } catch (RuntimeException exception) {
                        skipped++;
                    }
                }
            }
            // A cut may be pasted only once.
            this.clipboardInputs = null;
            this.clipboardText = null;
            this.clipboardCut = false;
        }

        // Runs even when nothing changed, after all deferred sets and clears.
        this.manager.recalculate();
        if (changed > 0) {
            this.redoHistory.clear();
            markDirty();
        }

        // The selection becomes the pasted block, with the anchor at its top-left.
        this.selectedRow = top;
        this.selectedColumn = left;
        this.rangeEndRow = top + pasteRows - 1;
        this.rangeEndColumn = left + pasteColumns - 1;
        scrollSelectionIntoView();
        refreshEditor();
        this.status = "Pasted " + rangeRef(top, left, this.rangeEndRow, this.rangeEndColumn)
                + (skipped > 0 ? " (" + skipped + " cells skipped)" : "");
    }

    private void undoLastEdit() {
        if (this.manager == null) {
            return;
        }
        if (this.undoHistory.isEmpty()) {
            this.status = "Nothing to undo";
            return;
        }

        // Pops entries until one without chained is undone, restoring each previous value or style
        // and moving it to the redo stack.
        CellEdit last = null;
        boolean continueGroup;
        do {
            CellEdit edit = this.undoHistory.pop();
            try {
                applyEdit(edit, false);
                this.redoHistory.push(edit);
                last = edit;
                // The loop also stops when the stack runs out, even if the entry was chained.
                continueGroup = edit.chained() && !this.undoHistory.isEmpty();
            } catch (RuntimeException exception) {
                // The failing entry goes back on the undo stack; entries already undone stay on
                // the redo stack, and the recalculate reflects that partial state.
                this.undoHistory.push(edit);
                this.status = "Undo failed: " + exception.getMessage();
                this.manager.recalculate();
                return;
            }
        } while (continueGroup);
        // Values were restored deferred, so formulas are recalculated once after the whole group.
        this.manager.recalculate();
        markDirty();

        // The group's last undone entry is its oldest, the first cell the action changed; its
        // sheet is shown and that cell selected.
        showSheet(last.sheet());
        this.selectedRow = last.row();
        this.selectedColumn = last.column();
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
        this.status = "Undid edit to " + cellRef(this.selectedRow, this.selectedColumn);
    }

    private void redoLastEdit() {
        if (this.manager == null) {
            return;
        }
        if (this.redoHistory.isEmpty()) {
            this.status = "Nothing to redo";
            return;
        }

        CellEdit last = null;
        boolean continueGroup;
        do {
            // Redo stack order is the reverse of undo: its top is a group's unchained first entry,
            // followed by its chained entries.
            CellEdit edit = this.redoHistory.pop();
            try {
                applyEdit(edit, true);
                this.undoHistory.push(edit);
                last = edit;
            } catch (RuntimeException exception) {
                this.redoHistory.push(edit);
                this.status = "Redo failed: " + exception.getMessage();
                this.manager.recalculate();
                return;
            }
            // Keeps replaying while the next entry belongs to the same group.
            continueGroup = !this.redoHistory.isEmpty() && this.redoHistory.peek().chained();
        } while (continueGroup);
        this.manager.recalculate();
        markDirty();

        showSheet(last.sheet());
        this.selectedRow = last.row();
        this.selectedColumn = last.column();
        collapseRange();
        scrollSelectionIntoView();
        refreshEditor();
        this.status = "Redid edit to " + cellRef(this.selectedRow, this.selectedColumn);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // The character is forwarded to the freshly opened editor, so the first keystroke replaces
        // the cell's content.
        if (prepareTypedChar(chr)) {
            return this.cellEditor.method_25400(chr, modifiers);
        }

        return super.method_25400(chr, modifiers);
    }

    /** Open the editor on a printable keystroke and drop point mode when text changes. */
    private boolean prepareTypedChar(int typed) {
        if (this.manager == null || this.cellEditor == null) {
            return false;
        }
        // Already editing: any typed character changes the text, so point mode ends and the
        // character goes to the editor through the default handling.
        if (this.cellEditor.method_25370()) {
            this.pointing = false;
            return false;
        }
        if (Character.isISOControl(typed)) {
            return false;
        }
        // Typing over a cell starts from empty text, unlike F2.
        this.cellEditor.method_1852("");
        enterEditor();
        return true;
    }

    /** Column under the given screen x (may lie past the last visible column). */
    private int columnAt(double mouseX) {
        // Walks column widths from the view's first column; the loop always ends because widths
        // are at least 4. Any x left of the first column's right edge maps to the first visible
        // column.
        double x = GRID_X;
        for (int column = this.firstVisibleColumn; ; column++) {
            x += columnWidth(column);
            if (mouseX < x) {
                return column;
            }
        }
    }

    private int rowAt(double mouseY) {
        double y = GRID_Y + headerHeight();
        for (int row = this.firstVisibleRow; ; row++) {
            // A hidden row adds no height, so the test fails for it exactly as it did for the row
            // before; hidden rows are never returned.
            y += rowHeight(row);
            if (mouseY < y) {
                return row;
            }
        }
    }

    private boolean insideGrid(double mouseX, double mouseY) {
        // Excludes both header strips, so header clicks never select cells.
        return mouseX >= GRID_X && mouseX < gridRight()
                && mouseY >= GRID_Y + headerHeight() && mouseY < gridBottom();
    }

    /**
     * Column under the mouse during a drag. Past an edge of the grid, the view
     * scrolls one column that way and the edge column is returned.
     */
    private int dragColumn(double mouseX) {
        // Each drag event beyond an edge scrolls one step, so automatic scrolling speed follows
        // the rate of drag events.
        if (mouseX < GRID_X) {
            this.firstVisibleColumn = Math.max(0, this.firstVisibleColumn - 1);
            return this.firstVisibleColumn;
        }
        if (mouseX >= gridRight()) {
            this.firstVisibleColumn++;
            // Returns the column now at the right edge so the range reaches it.
            return this.firstVisibleColumn + visibleColumns() - 1;
        }
        return columnAt(mouseX);
    }

    private int dragRow(double mouseY) {
        if (mouseY < GRID_Y + headerHeight()) {
            this.firstVisibleRow = Math.max(0, this.firstVisibleRow - 1);
            return this.firstVisibleRow;
        }
        if (mouseY >= gridBottom()) {
            this.firstVisibleRow++;
            return this.firstVisibleRow + visibleRows() - 1;
        }
        return rowAt(mouseY);
    }

    /** Column whose right edge is under the mouse in the header band, or -1. */
    private int columnResizeHandleAt(double mouseX, double mouseY) {
        // Only the column-header band counts.
        if (mouseY < GRID_Y || mouseY >= GRID_Y + headerHeight()) {
            return -1;
        }
        double x = GRID_X;
        for (int column = this.firstVisibleColumn; x < gridRight() + RESIZE_GRAB; column++) {
            x += columnWidth(column);
            // Grabs within RESIZE_GRAB pixels of a right edge: with a first column 87 wide, the
            // edge is at 132 and x 128 to 136 picks column 0.
            if (Math.abs(mouseX - x) <= RESIZE_GRAB) {
                return column;
            }
            // Once edges pass the mouse by more than the grab margin, no later edge can match.
            if (x > mouseX + RESIZE_GRAB) {
                break;
            }
        }
        return -1;
    }

    /** Row whose bottom edge is under the mouse in the row-header strip, or -1. */
    private int rowResizeHandleAt(double mouseX, double mouseY) {
        // Only the row-header strip from x 10 to GRID_X counts.
        if (mouseX < 10 || mouseX >= GRID_X) {
            return -1;
        }
        double y = GRID_Y + headerHeight();
        for (int row = this.firstVisibleRow; y < gridBottom() + RESIZE_GRAB; row++) {
            y += rowHeight(row);
            // A hidden row's bottom edge coincides with the row above it, whose edge is checked
            // first and wins.
            if (Math.abs(mouseY - y) <= RESIZE_GRAB) {
                return row;
            }
            if (y > mouseY + RESIZE_GRAB) {
                break;
            }
        }
        return -1;
    }

    private void applyColumnWidth(int column, int pixels) {
        // Stored sizes are clamped to 8..1000 unzoomed pixels; each drag event writes the workbook
        // and the cache and marks it dirty.
        int size = Math.max(8, Math.min(1000, pixels));
        try {
            this.manager.setColumnWidthPixels(this.sheetIndex, column, size);
            this.columnWidthCache.put(sizeKey(this.sheetIndex, column), size);
            markDirty();
            this.status = "Column " + columnName(column) + " width: " + size;
        } catch (RuntimeException exception) {
            // On failure the cache keeps the old width, so the grid keeps drawing the stored size.
            this.status = "Could not resize column: " + exception.getMessage();
        }
    }

    private void applyRowHeight(int row, int pixels) {
        // Row heights are clamped to 6..500 unzoomed pixels; a resize can therefore never hide a
        // row.
        int size = Math.max(6, Math.min(500, pixels));
        try {
            this.manager.setRowHeightPixels(this.sheetIndex, row, size);
            this.rowHeightCache.put(sizeKey(this.sheetIndex, row), size);
            markDirty();
            this.status = "Row " + (row + 1) + " height: " + size;
        } catch (RuntimeException exception) {
            this.status = "Could not resize row: " + exception.getMessage();
        }
    }

    /** True while a click on a cell should insert a reference instead of moving the selection. */
    private boolean canInsertReference() {
        if (this.cellEditor == null || !this.cellEditor.method_25370()) {
            return false;
        }
        // Only formulas accept point references.
        String text = this.cellEditor.method_1882();
        if (!text.startsWith("=")) {
            return false;
        }
        // Already pointing: the selection follows every click, whatever surrounds it.
        if (this.pointing) {
            return true;
        }
        // Otherwise only when the caret follows an operator, '(' or a separator.
        int caret = this.cellEditor.method_1881();
        // A caret at the start, or beyond the text, never inserts.
        if (caret <= 0 || caret > text.length()) {
            return false;
        }
        // "=SUM(" with the caret after the bracket allows a reference; "=A1" with the caret after
        // the A does not.
        return "=+-*/^(,;<>&".indexOf(text.charAt(caret - 1)) >= 0;
    }

    /** Write the current point-mode range into the editor, replacing the old insertion. */
    private void applyPointReference() {
        // Normalised, so a reference dragged up or left still reads top-left to bottom-right.
        String reference = rangeRef(this.pointAnchorRow, this.pointAnchorColumn,
                this.pointEndRow, this.pointEndColumn);
        String text = this.cellEditor.method_1882();
        // Stored indices are clamped in case the text got shorter since they were recorded.
        int start = Math.min(this.pointStart, text.length());
        int end = Math.max(start, Math.min(this.pointEnd, text.length()));
        // With "=SUM(" and an empty span at 5, clicking B2 gives "=SUM(B2" with the span 5..7;
        // dragging to C4 replaces that span, giving "=SUM(B2:C4" with the span 5..10.
        this.cellEditor.method_1852(text.substring(0, start) + reference + text.substring(end));
        this.pointStart = start;
        this.pointEnd = start + reference.length();
        this.cellEditor.method_1883(this.pointEnd, false);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Shift state comes from method_25442; unhandled clicks go to the widgets.
        if (handleMouseClicked(mouseX, mouseY, button, method_25442())) {
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button, boolean shift) {
        // Each open pop-up takes every left click first: clicks inside act on it, and clicks
        // elsewhere close it without acting on the grid.
        if (this.filterMenu.isOpen() && button == 0) {
            FilterMenu.Result result = this.filterMenu.click(mouseX, mouseY);
            if (result == FilterMenu.Result.APPLY) {
                applyFilterMenu();
            }
            // NONE keeps the list open for further clicks; any other result closes it, applying
            // first if it was APPLY.
            if (result != FilterMenu.Result.NONE) {
                this.filterMenu.close();
            }
            return true;
        }

        if (this.formatMenu.isOpen() && button == 0) {
            int item = this.formatMenu.itemAt(mouseX, mouseY);
            if (item >= 0) {
                applyNumberFormat(FormatMenu.ITEMS.get(item).format());
            }
            this.formatMenu.close();
            return true;
        }

        if (this.palette.isOpen() && button == 0) {
            int picked = this.palette.colorAt(mouseX, mouseY);
            // OUTSIDE means no swatch was hit. Any other value, including NONE, is applied.
            if (picked != ColorPalette.OUTSIDE) {
                applyPaletteColor(this.palette.target(), picked);
            }
            this.palette.close();
            return true;
        }

        // Middle-button panning records where it started; the drag handler computes the view from
        // that origin.
        if (button == 2 && this.manager != null) { // middle button: start panning
            commitPendingEdit();
            this.panning = true;
            this.panStartX = mouseX;
            this.panStartY = mouseY;
            this.panStartRow = this.firstVisibleRow;
            this.panStartColumn = this.firstVisibleColumn;
            return true;
        }

        // A click on a table header's filter arrow opens its value list.
        if (button == 0 && this.manager != null && openFilterMenuAt(mouseX, mouseY)) {
            return true;
        }

        // Header dividers drag to resize.
        if (button == 0 && this.manager != null) {
            int resizeColumn = columnResizeHandleAt(mouseX, mouseY);
            // A column divider takes precedence, so at most one resize runs.
            int resizeRow = resizeColumn >= 0 ? -1 : rowResizeHandleAt(mouseX, mouseY);
            if (resizeColumn >= 0 || resizeRow >= 0) {
                commitPendingEdit();
                this.resizingColumn = resizeColumn;
                this.resizingRow = resizeRow;
                // Start position and unzoomed size; the drag handler divides mouse distance by the
                // zoom.
                this.resizeStartMouse = resizeColumn >= 0 ? mouseX : mouseY;
                // Unzoomed size; the drag distance is divided by the zoom.
                this.resizeStartSize = resizeColumn >= 0 ? baseColumnWidth(resizeColumn)
                        : baseRowHeight(resizeRow);
                return true;
            }
        }

        if (button == 0 && this.manager != null && insideGrid(mouseX, mouseY)) {
            // Clamped to 0 as a guard; columnAt and rowAt only return indices from the first
            // visible cell on.
            int column = Math.max(0, columnAt(mouseX));
            int row = Math.max(0, rowAt(mouseY));
            // In point mode the editor stays active and nothing is committed; the click only
            // writes a reference into the formula.
            if (canInsertReference()) {
                // Excel's point mode: the click lands in the formula, not the selection.
                if (!this.pointing) {
                    // Only the first click records the insertion point at the caret; later clicks
                    // replace the same span.
                    this.pointing = true;
                    this.pointStart = Math.min(this.cellEditor.method_1881(),
                            this.cellEditor.method_1882().length());
                    this.pointEnd = this.pointStart;
                }
                this.pointAnchorRow = row;
                this.pointAnchorColumn = column;
                this.pointEndRow = row;
                this.pointEndColumn = column;
                applyPointReference();
                this.dragSelecting = true;
                return true;
            }
            commitPendingEdit();
            // Shift-click moves only the far corner, keeping the anchor and the editor's cell.
            if (shift) {
                // Shift+click grows the range from its anchor, like desktop spreadsheets.
                this.rangeEndRow = row;
                this.rangeEndColumn = column;
            } else {
                this.selectedRow = row;
                this.selectedColumn = column;
                collapseRange();
            }
            // Either way a drag may follow and stretch the block.
            this.dragSelecting = true;
            refreshEditor();
            return true;
        }

        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (handleMouseDragged(mouseX, mouseY)) {
            return true;
        }

        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY) {
        // New size is the start size plus the mouse distance divided by the zoom: 64 wide at 125%
        // dragged 40 pixels right becomes 64 + 32 = 96.
        if (this.manager != null && (this.resizingColumn >= 0 || this.resizingRow >= 0)) {
            double zoom = zoomPercent / 100.0;
            if (this.resizingColumn >= 0) {
                applyColumnWidth(this.resizingColumn, (int) Math.round(
                        this.resizeStartSize + (mouseX - this.resizeStartMouse) / zoom));
            } else {
                applyRowHeight(this.resizingRow, (int) Math.round(
                        this.resizeStartSize + (mouseY - this.resizeStartMouse) / zoom));
            }
            return true;
        }

        if (this.panning && this.manager != null) {
            // Dragging right moves the view left (grab-and-pull feel).
            this.firstVisibleColumn = Math.max(0, this.panStartColumn
                    + (int) Math.round((this.panStartX - mouseX) / cellWidth()));
            this.firstVisibleRow = Math.max(0, this.panStartRow
                    + (int) Math.round((this.panStartY - mouseY) / cellHeight()));
            return true;
        }

        if (this.dragSelecting && this.manager != null) {
            // Dragging past an edge scrolls, via dragColumn and dragRow, and the far corner
            // follows.
            int column = Math.max(0, dragColumn(mouseX));
            int row = Math.max(0, dragRow(mouseY));
            // During point mode the drag grows the reference in the formula instead of the
            // selection.
            if (this.pointing) {
                this.pointEndRow = row;
                this.pointEndColumn = column;
                applyPointReference();
            } else {
                this.rangeEndRow = row;
                this.rangeEndColumn = column;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (handleMouseReleased(button)) {
            return true;
        }

        return super.method_25406(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(int button) {
        // Releases end one mode each, resize first; a left release also stops any drag selection
        // on the next release.
        if (button == 0 && (this.resizingColumn >= 0 || this.resizingRow >= 0)) {
            this.resizingColumn = -1;
            this.resizingRow = -1;
            return true;
        }

        if (button == 2 && this.panning) {
            this.panning = false;
            return true;
        }

        if (button == 0 && this.dragSelecting) {
            this.dragSelecting = false;
            return true;
        }

        return false;
    }

    /** Move the selection and refit the view so the new cell is on screen. */
    private void moveSelection(int columnChange, int rowChange) {
        commitPendingEdit();

        // Columns stop at 0; rows skip hidden rows via stepRow, so keys never land on an invisible
        // row.
        this.selectedColumn = Math.max(0, this.selectedColumn + columnChange);
        this.selectedRow = stepRow(this.selectedRow, rowChange);
        collapseRange();

        scrollSelectionIntoView();

        refreshEditor();
    }

    private void refreshEditor() {
        // Overwrites the editor text with the stored input, discarding anything typed, so callers
        // commit first.
        if (this.cellEditor != null) {
            this.cellEditor.method_1852(getSelectedCellInput());
        }
    }

    private String getSelectedCellInput() {
        if (this.manager == null) {
            return "";
        }

        try {
            return this.manager.getCellInput(this.sheetIndex, this.selectedRow, this.selectedColumn);
        } catch (RuntimeException exception) {
            return "";
        }
    }

    private void enterEditor() {
        if (this.cellEditor == null || this.manager == null) {
            return;
        }

        // Used by F2 and by typing; the existing text is kept here, and prepareTypedChar clears it
        // beforehand when needed.
        this.cellEditor.method_25365(true);
        method_25395(this.cellEditor);
    }

    private void leaveEditor() {
        if (this.cellEditor != null) {
            this.cellEditor.method_25365(false);
        }
        // Leaving the editor always ends point mode.
        this.pointing = false;
        method_25395(null);
    }

    private void commitPendingEdit() {
        // Only an active editor holds typed text worth saving; otherwise this just makes sure
        // editing is left.
        if (this.manager != null && this.cellEditor != null && this.cellEditor.method_25370()) {
            applyCellEdit();
        }

        leaveEditor();
    }

    @Override
    public void method_25419() {
        // Goes through requestExit so unsaved changes get the same two-step warning.
        requestExit();
    }

    private void applyCellEdit() {
        if (this.manager == null || this.cellEditor == null) {
            return;
        }

        String previousValue = this.manager.getCellInput(this.sheetIndex, this.selectedRow, this.selectedColumn);
        String newValue = this.cellEditor.method_1882();
        if (previousValue == null) {
            previousValue = "";
        }

        // Unchanged text records nothing and leaves dirty alone.
        if (previousValue.equals(newValue)) {
            return;
        }

        CellEdit edit = new CellEdit(this.sheetIndex, this.selectedRow, this.selectedColumn, previousValue, newValue, false);
        try {
            // Recalculates right away because a single edit is not part of a larger batch; on
            // failure neither history changes.
            int[] styles = this.manager.setCellValueDeferred(this.sheetIndex, this.selectedRow, this.selectedColumn, newValue);
            this.manager.recalculate();
            this.undoHistory.push(edit);
            if (styles != null) {
                // A style change reported by the manager rides along as a chained entry, so one
                // undo reverts both.
                this.undoHistory.push(new CellEdit(this.sheetIndex, this.selectedRow, this.selectedColumn,
                        "", "", true, styles[0], styles[1]));
            }
            this.redoHistory.clear();
            markDirty();
            this.status = "Updated " + cellRef(this.selectedRow, this.selectedColumn);
        } catch (RuntimeException exception) {
            this.status = "Could not update cell: " + exception.getMessage();
        }
    }

    private void saveWorkbook() {
        if (this.manager == null) {
            return;
        }

        // Commits first so the editor's text is saved too.
        commitPendingEdit();
        try {
            this.manager.save(this.workbookPath);
            // Cleared only after a successful save, so a failed save still warns on exit.
            this.dirty = false;
            this.discardArmed = false;
            this.status = "Saved: " + this.workbookPath.getFileName();
        } catch (IOException | RuntimeException exception) {
            this.status = "Save failed: " + exception.getMessage();
        }
    }

    private static String columnName(int column) {
        StringBuilder result = new StringBuilder();
        // Bijective base 26, the reverse of columnIndex: 0 gives A, 25 gives Z; 26 gives value 27,
        // then 26 yields A and 1 yields A again, so "AA"; 701 gives "ZZ".
        for (int value = column + 1; value > 0; value /= 26) {
            value--;
            result.insert(0, (char) ('A' + value % 26));
        }
        return result.toString();
    }

    private void requestExit() {
        commitPendingEdit();
        // The first attempt with unsaved changes only arms the warning; the second leaves without
        // saving.
        if (this.dirty && !this.discardArmed) {
            this.discardArmed = true;
            this.status = "Unsaved changes! Save (Ctrl+S), or leave again to discard.";
            return;
        }
        returnToPicker();
    }

    private void returnToPicker() {
        commitPendingEdit();
        // The workbook is closed before the picker screen is shown.
        closeWorkbook();
        this.field_22787.method_1507(new WorkbookPickerScreen());
    }

    private void closeWorkbook() {
        if (this.manager != null) {
            try {
                // If closing throws only the status records it, and the manager is dropped anyway.
                this.manager.close();
            } catch (IOException exception) {
                this.status = "Warning: workbook close failed";
            }
            this.manager = null;
        }
    }

    // Ribbon formatting ===============================================

    /** Format of the active cell, which anchors the ribbon's toggle states. */
    private CellFormat activeFormat() {
        // Toggle buttons, font size and the format label all read the active cell, not the whole
        // range.
        return this.manager == null ? CellFormat.DEFAULT
                : this.manager.getCellFormat(this.sheetIndex, this.selectedRow, this.selectedColumn);
    }

    private void addRibbonButton(int x, int width, class_2561 label, String tip, Runnable action) {
        // Buttons without a y go on the first ribbon row at y 75.
        addRibbonButton(x, 75, width, label, tip, action);
    }

    private void addRibbonButton(int x, int y, int width, class_2561 label, String tip, Runnable action) {
        // Every ribbon button carries a tooltip with the given text.
        method_37063(class_4185.method_46430(label, button -> action.run())
                .method_46434(x, y, width, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43470(tip)))
                .method_46431());
    }

    private void addRibbonButtons() {
        // No ribbon without a workbook, so its positions stay 0 and renderRibbonOverlay also
        // returns early.
        if (this.manager == null) {
            return;
        }

        // Fill: the first click reapplies the last color, like desktop Excel; the
        // caret beside it opens the palette to change it.
        int x = GRID_X - 31;
        // The overlay draws the last fill color as a bar across this button.
        this.fillButtonX = x;
        addRibbonButton(x, 38, class_2561.method_43470("Fill"), "Fill color (applies the last color used)",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.FILL, this.lastFillColor)));
        // Captured so the palette opens under the Fill button, not at a later x.
        final int fillPaletteX = this.fillButtonX;
        x += 38;
        // The caret button beside Fill opens the palette or, if it is already open for fill,
        // closes it.
        addRibbonButton(x, 14, class_2561.method_43470("v"), "Fill color palette", () -> togglePalette(ColorPalette.Target.FILL, fillPaletteX));

        // Text color: the A shows the last color applied as an underline.
        x += 20;
        this.textButtonX = x;
        addRibbonButton(x, 26, class_2561.method_43470("A"), "Text color (applies the last color used)",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_COLOR, this.lastTextColor)));
        x += 26;
        final int textPaletteX = this.textButtonX;
        addRibbonButton(x, 14, class_2561.method_43470("v"), "Text color palette", () -> togglePalette(ColorPalette.Target.TEXT, textPaletteX));

        // Bold / Italic / Underline.
        x += 24;
        // Each toggle asks the active cell whether the flag is on at click time.
        addRibbonButton(x, 20, class_2561.method_43470("B").method_27692(class_124.field_1067), "Bold (Ctrl+B)",
                () -> toggleFlag(CellFormat.Kind.BOLD, activeFormat().bold()));
        x += 22;
        addRibbonButton(x, 20, class_2561.method_43470("I").method_27692(class_124.field_1056), "Italic (Ctrl+I)",
                () -> toggleFlag(CellFormat.Kind.ITALIC, activeFormat().italic()));
        x += 22;
        addRibbonButton(x, 20, class_2561.method_43470("U").method_27692(class_124.field_1073), "Underline (Ctrl+U)",
                () -> toggleFlag(CellFormat.Kind.UNDERLINE, activeFormat().underline()));

        // Alignment — clicking the active one returns the cell to General alignment.
        x += 30;
        // Codes 1, 2 and 3 match the render's left, center and right alignment.
        addRibbonButton(x, 20, class_2561.method_43470("L"), "Align left", () -> applyAlignment(1));
        x += 22;
        addRibbonButton(x, 20, class_2561.method_43470("C"), "Center", () -> applyAlignment(2));
        x += 22;
        addRibbonButton(x, 20, class_2561.method_43470("R"), "Align right", () -> applyAlignment(3));

        // Font size, with the current value drawn between the buttons.
        x += 30;
        addRibbonButton(x, 18, class_2561.method_43470("-"), "Smaller text", () -> changeFontSize(-1));
        x += 22;
        // A 20-pixel gap between minus and plus holds the size number drawn by the overlay.
        this.sizeLabelX = x;
        x += 20;
        addRibbonButton(x, 18, class_2561.method_43470("+"), "Larger text", () -> changeFontSize(1));

        x += 28;
        // A RESET change with value 0, interpreted by the manager.
        addRibbonButton(x, 46, class_2561.method_43470("Clear"), "Clear formatting",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.RESET, 0)));

        // Second ribbon row. The number-format button's label is drawn by renderRibbonOverlay.
        x = GRID_X - 31;
        // Starts the second ribbon row at y 99, back at the first row's left edge.
        this.formatButtonX = x;
        final int menuX = x;
        // Blank label; renderRibbonOverlay writes the active cell's format name and " v" over it.
        addRibbonButton(x, 99, 104, class_2561.method_43470(""), "Number format", () -> toggleFormatMenu(menuX));
        x += 112;
        addRibbonButton(x, 99, 22, class_2561.method_43470("$"), "Currency format",
                () -> applyNumberFormat("\"$\"#,##0.00"));
        x += 24;
        addRibbonButton(x, 99, 22, class_2561.method_43470("%"), "Percent format",
                () -> applyNumberFormat("0%"));
        x += 24;
        addRibbonButton(x, 99, 22, class_2561.method_43470(","), "Thousands separator",
                () -> applyNumberFormat("#,##0.00"));

        x += 30;
        // Decimal steps of +1 and -1, worked out by the manager from each cell's current format.
        addRibbonButton(x, 99, 30, class_2561.method_43470("+.0"), "More decimal places",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.DECIMALS, 1)));
        x += 32;
        addRibbonButton(x, 99, 30, class_2561.method_43470("-.0"), "Fewer decimal places",
                () -> applyFormat(new CellFormat.Change(CellFormat.Kind.DECIMALS, -1)));

        x += 42;
        // Table creation uses the selection or, for a single cell, the detected region around it.
        addRibbonButton(x, 99, 44, class_2561.method_43470("Table"),
                "Make a table from the selection (click again inside a table to turn it back into a range)",
                this::toggleTable);

        x += 46;
        addRibbonButton(x, 99, 44, class_2561.method_43470("Filter"),
                "Show or hide the filter buttons", this::toggleFilter);
    }

    private void togglePalette(ColorPalette.Target target, int anchorX) {
        // Only one pop-up is open at a time; clicking the caret for the open target closes it, and
        // the other caret switches it.
        this.formatMenu.close();
        this.filterMenu.close();
        if (this.palette.isOpen() && this.palette.target() == target) {
            this.palette.close();
        } else {
            this.palette.open(target, anchorX, 98, this.field_22789);
        }
    }

    private void toggleFormatMenu(int anchorX) {
        this.palette.close();
        this.filterMenu.close();
        // The button toggles the menu.
        if (this.formatMenu.isOpen()) {
            this.formatMenu.close();
        } else {
            this.formatMenu.open(anchorX, 121, this.field_22789);
        }
    }

    private void applyNumberFormat(String format) {
        applyFormat(new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, format));
    }

    private void applyPaletteColor(ColorPalette.Target target, int color) {
        if (target == ColorPalette.Target.FILL) {
            // Negative picks are applied but not remembered, so the Fill and A buttons keep
            // reapplying the last real color.
            if (color >= 0) {
                this.lastFillColor = color;
            }
            applyFormat(new CellFormat.Change(CellFormat.Kind.FILL, color));
        } else {
            if (color >= 0) {
                this.lastTextColor = color;
            }
            applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_COLOR, color));
        }
    }

    private void toggleFlag(CellFormat.Kind kind, boolean currentlyOn) {
        // Value 1 turns the flag on and 0 off, chosen from the active cell for the whole range.
        applyFormat(new CellFormat.Change(kind, currentlyOn ? 0 : 1));
    }

    /** Set the horizontal alignment; choosing the active one resets it to General (0). */
    private void applyAlignment(int code) {
        int current = activeFormat().hAlign();
        // Clicking the active alignment turns it off: a centered active cell and C give 0,
        // General.
        applyFormat(new CellFormat.Change(CellFormat.Kind.ALIGN, current == code ? 0 : code));
    }

    private void changeFontSize(int delta) {
        // Adjusts the active cell's size by one step and applies it as an absolute size to the
        // whole range, clamped to 6..72 points.
        int size = Math.max(6, Math.min(72, activeFormat().fontPoints() + delta));
        applyFormat(new CellFormat.Change(CellFormat.Kind.FONT_SIZE, size));
    }

    /**
     * Apply a formatting change to every cell in the selection, pushing one undo
     * entry per cell whose style actually changed (chained, so the whole
     * application undoes as a unit).
     */
    private void applyFormat(CellFormat.Change change) {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();

        int top = rangeTop();
        int bottom = rangeBottom();
        int left = rangeLeft();
        int right = rangeRight();
        // Uses the same cap as clearing.
        long cellCount = (long) (bottom - top + 1) * (right - left + 1);
        if (cellCount > MAX_CLEAR_CELLS) {
            this.status = "Selection too large to format";
            return;
        }

        int changed = 0;
        boolean hasEarlierEdit = false;
        String error = null;
        try {
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    // The manager returns null when a cell's style did not change, and such cells
                    // record nothing.
                    int[] styles = this.manager.applyFormat(this.sheetIndex, row, column, change);
                    if (styles != null) {
                        // The first entry is unchained and the rest chained, so one undo reverts
                        // the whole range.
                        this.undoHistory.push(new CellEdit(this.sheetIndex, row, column,
                                "", "", hasEarlierEdit, styles[0], styles[1]));
                        hasEarlierEdit = true;
                        changed++;
                    }
                }
            }
        } catch (RuntimeException exception) {
            // Cells already processed keep their new format and their undo entries.
            error = "Could not format: " + exception.getMessage();
        }
        // A bigger font needs more height in every visible row it touched.
        if (change.kind() == CellFormat.Kind.FONT_SIZE) {
            // Runs even after an error, for the whole range.
            fitRowHeights(top, bottom, change.value());
        }

        // Formatting does not recalculate; only the redo history and dirty state are updated.
        if (changed > 0) {
            this.redoHistory.clear();
            markDirty();
        }
        if (error != null) {
            this.status = error;
        } else if (changed > 0) {
            this.status = "Formatted " + rangeRef(top, left, bottom, right);
        } else {
            this.status = "Already formatted that way";
        }
    }

    /** Grow the visible rows in the range so the given point size fits. */
    private void fitRowHeights(int top, int bottom, int points) {
        // A 20-point font needs ceil(20 * 1.82) = 37 pixels, so shorter rows grow to 37; taller
        // rows are left alone.
        int needed = (int) Math.ceil(points * 1.82);
        for (int row = top; row <= bottom; row++) {
            // Hidden rows (height 0) stay hidden, so a filter keeps the rows it left out.
            if (baseRowHeight(row) != 0 && baseRowHeight(row) < needed) {
                // Goes through applyRowHeight, so the 6..500 clamp and the cache update apply.
                applyRowHeight(row, needed);
            }
        }
    }

    /** Replay one undo entry: its value, or its style index. */
    private void applyEdit(CellEdit edit, boolean forward) {
        // A non-negative previousStyle marks a style entry; forward replays the new state,
        // backward the previous one.
        if (edit.previousStyle() >= 0) {
            this.manager.setCellStyleIndex(edit.sheet(), edit.row(), edit.column(),
                    forward ? edit.newStyle() : edit.previousStyle());
        } else {
            // Value replay is deferred, and the undo and redo loops recalculate once afterwards.
            this.manager.setCellValueDeferred(edit.sheet(), edit.row(), edit.column(),
                    forward ? edit.newValue() : edit.previousValue());
        }
    }

    /** Current colors, font size and number-format label, drawn over the ribbon buttons. */
    private void renderRibbonOverlay(class_332 graphics, int mouseX, int mouseY) {
        if (this.manager == null) {
            return;
        }
        final int barY = 91;
        // Color bars sit across the lower part of the Fill and A buttons, using the remembered
        // colors with full alpha.
        graphics.method_25294(this.fillButtonX + 5, barY, this.fillButtonX + 33, barY + 3, 0xFF000000 | this.lastFillColor);
        graphics.method_25294(this.textButtonX + 5, barY, this.textButtonX + 21, barY + 3, 0xFF000000 | this.lastTextColor);
        graphics.method_25303(this.field_22793, Integer.toString(activeFormat().fontPoints()), this.sizeLabelX, 81, 0xFFFFFFFF);
        // Writes the active cell's number format name onto the blank format button.
        graphics.method_25303(this.field_22793,
                FormatMenu.nameOf(activeFormat().numberFormat()) + " v", this.formatButtonX + 6, 105, 0xFFFFFFFF);

        // Open menus are drawn above all widgets.
        beginOverlay(graphics);
        // All three pop-ups are drawn in the raised layer so they cover the buttons beneath.
        this.palette.render(graphics, this.field_22793, mouseX, mouseY);
        this.formatMenu.render(graphics, this.field_22793, mouseX, mouseY, activeFormat().numberFormat());
        this.filterMenu.render(graphics, this.field_22793, mouseX, mouseY);
        endOverlay(graphics);
    }

    /** The GUI scale this screen uses: FIXED_GUI_SCALE, or less if the window is too small for it. */
    private static int fixedGuiScale(class_310 minecraft) {
        // Clamps the largest scale that fits, as reported by the window, to 1..FIXED_GUI_SCALE: if
        // it reports 1 the result is 1; if 4, the result is 2.
        int largestThatFits = minecraft.method_22683().method_4476(0, minecraft.method_1573());
        return Math.max(1, Math.min(FIXED_GUI_SCALE, largestThatFits));
    }

    private void applyGuiScale() {
        class_310 minecraft = class_310.method_1551();
        minecraft.method_22683().method_15997(fixedGuiScale(minecraft));
        // Remembered so restoreGuiScale undoes the change once on the way out.
        this.guiScaleOverridden = true;
    }

    private void restoreGuiScale() {
        if (!this.guiScaleOverridden) {
            return;
        }
        // Cleared first so a second call does nothing.
        this.guiScaleOverridden = false;
        class_310 minecraft = class_310.method_1551();
        // Recomputes the scale from the game's option value, instead of storing the value it had
        // before.
        minecraft.method_22683().method_15997(minecraft.method_22683().method_4476(
                minecraft.field_1690.method_42474().method_41753(), minecraft.method_1573()));
    }

    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // Without the override, resizing behaves as usual.
        if (!this.guiScaleOverridden) {
            super.method_25410(minecraft, width, height);
            return;
        }

        // Reapplies the fixed scale for the new window size and passes the dimensions read back
        // from the window, not the ones it was given.
        minecraft.method_22683().method_15997(fixedGuiScale(minecraft));
        super.method_25410(minecraft, minecraft.method_22683().method_4486(), minecraft.method_22683().method_4502());
    }

    /** The table containing a cell, if any. */
    private static TableInfo findTable(List<TableInfo> tables, int row, int column) {
        // The first containing table wins.
        for (TableInfo table : tables) {
            if (table.contains(row, column)) {
                return table;
            }
        }
        return null;
    }

    /** Accent color of a table style, by its trailing number modulo 7 families. */
    private static int tableAccent(String style) {
        int end = style.length();
        int start = end;
        // Reads the trailing digits of the style name: "TableStyleMedium2" gives 2, so index 1;
        // "TableStyleLight9" gives 9, so (8 % 7) = 1; a name without digits also uses 2.
        while (start > 0 && Character.isDigit(style.charAt(start - 1))) {
            start--;
        }
        int number = start < end ? Integer.parseInt(style.substring(start, end)) : 2;
        int[] accents = {0x595959, 0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47};
        // Adding 7 before the second modulo keeps style number 0 from giving a negative index: (-1
        // % 7 + 7) % 7 = 6.
        return accents[((number - 1) % 7 + 7) % 7];
    }

    /** Mix a color toward white: 0 keeps it, 1 returns white. */
    private static int lighten(int rgb, double amount) {
        // Each channel moves toward 255 by the given fraction: channel 100 at 0.8 becomes 100 +
        // 155 * 0.8 = 224.
        int red = (int) Math.round(((rgb >> 16) & 0xFF) + (255 - ((rgb >> 16) & 0xFF)) * amount);
        int green = (int) Math.round(((rgb >> 8) & 0xFF) + (255 - ((rgb >> 8) & 0xFF)) * amount);
        int blue = (int) Math.round((rgb & 0xFF) + (255 - (rgb & 0xFF)) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public void method_25432() {
        // The view is saved and the GUI scale restored before the superclass runs.
        saveViewState();
        restoreGuiScale();
        super.method_25432();
    }

    /**
     * Step a row index by rows, skipping hidden rows (height 0) so selection never
     * lands on a row the user can't see.
     */
    private int stepRow(int row, int change) {
        // Rows 3 to 5 hidden: moving down from 2 hits 3 and walks to 6; moving up from 6 hits 5
        // and walks to 2. A walk past row 0 returns the original row, and the guard stops after
        // 1,048,576 steps.
        int target = Math.max(0, row + change);
        if (change == 0 || baseRowHeight(target) != 0) {
            return target;
        }
        int direction = change > 0 ? 1 : -1;
        int guard = 0;
        while (target >= 0 && guard < 1_048_576 && baseRowHeight(target) == 0) {
            target += direction;
            guard++;
        }
        return target < 0 ? row : target;
    }

    /** Left screen edge of a (visible) column. */
    private int columnLeft(int column) {
        // Sums widths from the first visible column, so it only has meaning for columns at or
        // right of it.
        int x = GRID_X;
        for (int c = this.firstVisibleColumn; c < column; c++) {
            x += columnWidth(c);
        }
        return x;
    }

    /** Top screen edge of a (visible) row. */
    private int rowTop(int row) {
        // Same for rows, starting below the header band; hidden rows add nothing.
        int y = GRID_Y + headerHeight();
        for (int r = this.firstVisibleRow; r < row; r++) {
            y += rowHeight(r);
        }
        return y;
    }

    /** Open the filter dropdown if the click landed on a table header's arrow. */
    private boolean openFilterMenuAt(double mouseX, double mouseY) {
        // Returns true whenever it handles the click, including an error or a custom-filter
        // notice, so the click does not also select a cell.
        if (!insideGrid(mouseX, mouseY)) {
            return false;
        }
        int row = rowAt(mouseY);
        int column = columnAt(mouseX);
        TableInfo table = this.manager.tableAt(this.sheetIndex, row, column);
        // Only the top row of an entry with filter buttons shown can hold an arrow.
        if (table == null || !table.filterButtons() || row != table.top()) {
            return false;
        }
        int cellLeft = columnLeft(column);
        int cellRight = cellLeft + columnWidth(column);
        int top = rowTop(row);
        // Same geometry as the drawn arrow, so clicks match what is on screen.
        int arrowWidth = Math.min(14, columnWidth(column) / 2);
        // Only clicks on the arrow itself count.
        if (mouseX < cellRight - arrowWidth - 2 || mouseX >= cellRight - 2
                || mouseY < top + 2 || mouseY >= top + rowHeight(row) - 2) {
            return false;
        }
        // Commits and closes the other pop-ups before the list opens.
        commitPendingEdit();
        this.palette.close();
        this.formatMenu.close();

        // Filters are addressed by offset from the table's left column.
        int offset = column - table.left();
        try {
            // LinkageError is caught too, so a failure in the filter code ends up in the status
            // text.
            TableInfo.FilterState state = this.manager.getFilterState(this.sheetIndex, table, offset);
            if (state.custom()) {
                // A custom criterion can't be edited in the value list.
                this.status = "This column has a filter that can't be edited here."
                        + " Use the Filter button to remove it.";
                return true;
            }
            // The list opens its own width left of the cell's right edge, below the header, with up
            // to 500 distinct values. A null allowed set means no filter is active on the column.
            this.filterMenu.open(cellRight - FilterMenu.WIDTH, top + rowHeight(row), this.field_22789, this.field_22790,
                    table, offset, this.manager.getDistinctValues(this.sheetIndex, table, offset, 500),
                    state.active() ? state.allowed() : null);
        } catch (RuntimeException | LinkageError exception) {
            // Report the failure instead of crashing.
            this.status = "Could not open the filter list: " + describe(exception);
        }
        return true;
    }

    private static String describe(Throwable problem) {
        // Falls back to the exception's class name when there is no message.
        return problem.getMessage() != null ? problem.getMessage() : problem.getClass().getSimpleName();
    }

    private void applyFilterMenu() {
        TableInfo table = this.filterMenu.table();
        try {
            // A null selection clears the filter on that column.
            this.manager.setColumnFilter(this.sheetIndex, table, this.filterMenu.columnOffset(), this.filterMenu.selected());
            // Filtering hides and shows rows by height, so every cached row height may be stale.
            this.rowHeightCache.clear();
            markDirty();
            // Hiding the selected row would leave the selection invisible; snap to the header.
            if (baseRowHeight(this.selectedRow) == 0) {
                this.selectedRow = table.top();
                collapseRange();
                refreshEditor();
            }
            this.status = this.filterMenu.selected() == null ? "Filter cleared" : "Filter applied";
        } catch (RuntimeException | LinkageError exception) {
            this.status = "Could not apply the filter: " + describe(exception);
        }
    }

    /** The range to operate on: the selection, or the region around the active cell. */
    private int[] selectionOrRegion() {
        // Returns top, left, bottom, right; a single-cell selection uses the manager's detected
        // region around the active cell.
        if (hasMultiSelection()) {
            return new int[]{rangeTop(), rangeLeft(), rangeBottom(), rangeRight()};
        }
        return this.manager.detectRegion(this.sheetIndex, this.selectedRow, this.selectedColumn);
    }

    /** Mark the selection as a table, or unmark the table under the cursor. */
    private void toggleTable() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();
        this.filterMenu.close();
        try {
            TableInfo existing = this.manager.tableAt(this.sheetIndex, this.selectedRow, this.selectedColumn);
            // A real table under the active cell is turned back into a range; anywhere else a new
            // table is made.
            if (existing != null && existing.isTable()) {
                this.manager.removeTable(this.sheetIndex, existing);
                this.status = existing.name() + " is a normal range again";
            } else {
                int[] area = selectionOrRegion();
                TableInfo created = this.manager.createTable(this.sheetIndex,
                        area[0], area[1], area[2], area[3], "TableStyleMedium2");
                this.status = "Created " + created.name();
            }
            // Table changes can change hidden rows, so all cached row heights are dropped.
            this.rowHeightCache.clear();
            markDirty();
        } catch (IllegalArgumentException exception) {
            this.status = exception.getMessage();
        } catch (RuntimeException | LinkageError exception) {
            this.status = "Could not change the table: " + describe(exception);
        }
    }

    /** Toggle the filter buttons of the table under the cursor, or add a filter range there. */
    private void toggleFilter() {
        if (this.manager == null) {
            return;
        }
        commitPendingEdit();
        this.filterMenu.close();
        try {
            TableInfo existing = this.manager.tableAt(this.sheetIndex, this.selectedRow, this.selectedColumn);
            // Any entry under the active cell, table or plain filter range, has its buttons
            // flipped; otherwise a new filter range is added from the selection or region.
            if (existing != null) {
                this.manager.setFilterButtons(this.sheetIndex, existing, !existing.filterButtons());
                // Text is picked from the filterButtons value of the entry fetched before the
                // change.
                this.status = existing.filterButtons() ? "Filter buttons hidden" : "Filter buttons shown";
            } else {
                int[] area = selectionOrRegion();
                this.manager.addFilterRange(this.sheetIndex, area[0], area[1], area[2], area[3]);
                this.status = "Filter buttons added";
            }
            this.rowHeightCache.clear();
            markDirty();
        } catch (IllegalArgumentException exception) {
            this.status = exception.getMessage();
        } catch (RuntimeException | LinkageError exception) {
            this.status = "Could not change the filter: " + describe(exception);
        }
    }

    // View state persistence ==========================================

    private void restoreViewState() {
        // Zoom is stored once for all workbooks.
        this.zoomPercent = Math.max(50, Math.min(300, ViewStateStore.loadZoom(this.zoomPercent)));

        // Per-workbook state is looked up by file name; zoom was already restored above even if
        // this returns nothing.
        ViewStateStore.ViewState saved = ViewStateStore.load(this.workbookPath.getFileName().toString());
        if (saved == null || this.manager == null) {
            return;
        }
        // A saved sheet index outside the current sheet count is ignored.
        if (saved.sheet() >= 0 && saved.sheet() < this.manager.getSheetCount()) {
            this.sheetIndex = saved.sheet();
        }
        // Positions are clamped to the sheet limits, so a corrupt store cannot put the view
        // outside the grid.
        this.selectedRow = Math.max(0, Math.min(1_048_575, saved.selectedRow()));
        this.selectedColumn = Math.max(0, Math.min(16383, saved.selectedColumn()));
        this.firstVisibleRow = Math.max(0, Math.min(1_048_575, saved.firstRow()));
        this.firstVisibleColumn = Math.max(0, Math.min(16383, saved.firstColumn()));
        collapseRange();
        int lastFirstTab = Math.max(0, this.manager.getSheetCount() - MAX_VISIBLE_TABS);
        // Shows the restored sheet's tab: with 8 sheets and sheet 7 restored, the start is max(0,
        // min(3, 3)) = 3.
        this.firstVisibleTab = Math.max(0, Math.min(lastFirstTab, this.sheetIndex - MAX_VISIBLE_TABS + 1));
    }

    private void saveViewState() {
        // Nothing is saved when the workbook never opened.
        if (!this.opened) {
            return;
        }
        // Zoom is stored globally, and the sheet, selection and scroll position under the file
        // name.
        ViewStateStore.save(this.workbookPath.getFileName().toString(), this.zoomPercent,
                new ViewStateStore.ViewState(this.sheetIndex, this.selectedRow, this.selectedColumn,
                        this.firstVisibleRow, this.firstVisibleColumn));
    }

    /** Zoom control: dragging sets the grid zoom, 50% to 300%. */
    private class ZoomSlider extends class_357 {
        ZoomSlider(int x, int y, int width, int height, int initialZoom) {
            // A zoom of 125 starts the slider at (125-50)/250 = 0.3.
            super(x, y, width, height, class_2561.method_43470("Zoom: " + initialZoom + "%"),
                    (initialZoom - 50) / 250.0);
            // Sets the label from the slider value right away, so it shows the same rounding used
            // later.
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Slider value 0.5 reads as 50 + 125 = 175%.
            int newZoom = 50 + (int) Math.round(this.field_22753 * 250.0);
            method_25355(class_2561.method_43470("Zoom: " + newZoom + "%"));
        }

        @Override
        protected void method_25344() {
            // Commits the edit first, since the sizes used for hit testing change.
            commitPendingEdit();
            // Sets the zoom from the slider value with the same rounding as the label.
            SpreadsheetScreen.this.zoomPercent = 50 + (int) Math.round(this.field_22753 * 250.0);
            // Cell sizes just changed, so the view is refitted around the active cell.
            scrollSelectionIntoView();
        }
    }
}
