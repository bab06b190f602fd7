package com.example.excelcomputer;

/**
 * A cell's formatting as the grid and the ribbon show it. Colours are 0xRRGGBB, or -1 for no fill and for
 * the automatic font colour; hAlign is 0 General, 1 left, 2 center, 3 right.
 */
public record CellFormat(int fill, int fontColor, boolean bold, boolean italic, boolean underline, int fontPoints,
                         int hAlign, boolean numeric, String numberFormat) {
    public static final CellFormat DEFAULT = new CellFormat(-1, -1, false, false, false, 11, 0, false, "General");

    public enum Kind { BOLD, ITALIC, UNDERLINE, FILL, FONT_COLOR, ALIGN, FONT_SIZE, NUMBER_FORMAT, DECIMALS, RESET }

    /** One ribbon action; format is only used by NUMBER_FORMAT. */
    public record Change(Kind kind, int value, String format) {
        public Change(Kind kind, int value) {
            this(kind, value, null);
        }
    }
}
