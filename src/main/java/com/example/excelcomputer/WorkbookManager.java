package com.example.excelcomputer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCellAlignment;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPatternFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STHorizontalAlignment;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STPatternType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STUnderlineValues;

/** One open .xlsx workbook: cell values, formulas, sizes and formatting, with 0-based indexes. */
public final class WorkbookManager {
    private static final int DEFAULT_COLUMN_PIXELS = 64;
    private static final int DEFAULT_ROW_PIXELS = 20;
    /** Calibri 11's maximum digit width, which Excel's column width unit is based on. */
    private static final double DIGIT_PIXELS = 7.0;
    private static final Pattern NUMBER = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?)(%?)");
    /** Literal parts of a number-format code, section breaks, and a number's digit placeholders. */
    private static final Pattern FORMAT_PART = Pattern.compile(
            "\"[^\"]*\"|\\[[^]]*]|\\\\.|;|([0#?](?:[0#?,]*[0#?])?)(\\.[0#?]*)?");

    private final XSSFWorkbook workbook;
    private final StylesTable styles;
    private final XSSFDataFormat dataFormat;
    private final XSSFFormulaEvaluator evaluator;
    private final DataFormatter formatter = new DataFormatter(Locale.US);
    /** Formats read so far, by style index * 2 + (numeric ? 1 : 0); styles are never changed in place. */
    private final Map<Integer, CellFormat> formats = new HashMap<>();
    /** Style index by styleKey, so a derived style that already exists is reused. */
    private final Map<String, Integer> styleIndexes = new HashMap<>();
    /** Displayed numbers by value and style. */
    private final Map<NumberKey, String> numberTexts = new HashMap<>();
    private final WorkbookTables tables;

    private record NumberKey(double value, int style) {}

    private WorkbookManager(XSSFWorkbook workbook) {
        this.workbook = workbook;
        this.styles = workbook.getStylesSource();
        this.dataFormat = workbook.createDataFormat();
        this.evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        // Links to other workbooks keep their cached results instead of becoming errors.
        this.evaluator.setIgnoreMissingWorkbooks(true);
        for (int i = 0; i < this.styles.getNumCellStyles(); i++) {
            this.styleIndexes.putIfAbsent(styleKey(this.styles.getCellXfAt(i)), i);
        }
        this.tables = new WorkbookTables(this);
        // Files written by other programs may hold stale results, or none.
        recalculate();
    }

    public static WorkbookManager open(Path path) throws IOException {
        if (!Files.exists(path)) {
            XSSFWorkbook workbook = new XSSFWorkbook();
            workbook.createSheet("Sheet1");
            return new WorkbookManager(workbook);
        }
        // Opened from a stream: a workbook opened from a File writes itself back on close.
        try (InputStream in = Files.newInputStream(path)) {
            return new WorkbookManager(new XSSFWorkbook(in));
        } catch (RuntimeException exception) {
            // POI reports a file that is not an .xlsx with unchecked exceptions.
            throw new IOException("not an .xlsx workbook (" + exception.getMessage() + ")", exception);
        }
    }

    XSSFWorkbook workbook() {
        return this.workbook;
    }

    public int getSheetCount() {
        return this.workbook.getNumberOfSheets();
    }

    public String getSheetName(int sheet) {
        return this.workbook.getSheetName(sheet);
    }

    /** What a user would type to get this cell, "" for an empty cell. */
    public String getCellInput(int sheet, int row, int column) {
        XSSFCell cell = cell(sheet, row, column);
        if (cell == null) {
            return "";
        }
        return switch (cell.getCellType()) {
            case FORMULA -> "=" + cell.getCellFormula();
            // Double.toString's shortest form, without "1.0" or "1.0E10".
            case NUMERIC -> new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros()
                    .toPlainString();
            case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case STRING -> cell.getStringCellValue();
            case ERROR -> cell.getErrorCellString();
            default -> "";
        };
    }

    /** The displayed value: formatted with the cell's number format, the stored result for a formula. */
    public String getCellText(int sheet, int row, int column) {
        XSSFCell cell = cell(sheet, row, column);
        if (cell == null) {
            return "";
        }
        return switch (resultType(cell)) {
            case NUMERIC -> numberText(cell);
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            // The stored text, which also covers codes POI does not know, such as #SPILL!.
            case ERROR -> cell.getErrorCellString();
            default -> "";
        };
    }

    /**
     * Stores typed input without recalculating. Returns {previous style, new style} when a percentage
     * gave a General cell the "0%" format, else null.
     */
    public int[] setCellValueDeferred(int sheet, int row, int column, String input) {
        XSSFCell cell = cell(sheet, row, column);
        if (input.isEmpty()) {
            if (cell != null) {
                cell.setBlank();
            }
            return null;
        }
        if (cell == null) {
            cell = createCell(sheet, row, column);
        }
        if (input.startsWith("=")) {
            // Throws FormulaParseException before changing the cell.
            cell.setCellFormula(input.substring(1));
            return null;
        }
        // On a formula cell, setCellValue would only replace the stored result.
        if (cell.getCellType() == CellType.FORMULA) {
            cell.removeFormula();
        }
        Matcher number = NUMBER.matcher(input.strip());
        if (number.matches()) {
            BigDecimal value = new BigDecimal(number.group(1));
            if (number.group(2).isEmpty()) {
                cell.setCellValue(value.doubleValue());
                return null;
            }
            cell.setCellValue(value.movePointLeft(2).doubleValue());
            int previous = styleIndex(cell);
            if (this.styles.getCellXfAt(previous).getNumFmtId() != 0) {
                return null;
            }
            int style = derive(previous, new CellFormat.Change(CellFormat.Kind.NUMBER_FORMAT, 0, "0%"));
            cell.setCellStyle(this.workbook.getCellStyleAt(style));
            return new int[]{previous, style};
        }
        if (input.equalsIgnoreCase("TRUE") || input.equalsIgnoreCase("FALSE")) {
            cell.setCellValue(input.equalsIgnoreCase("TRUE"));
        } else {
            cell.setCellValue(input);
        }
        return null;
    }

    /** Evaluates every formula again; one POI cannot evaluate gets an error value. */
    public void recalculate() {
        // Values were set without telling the evaluator, so nothing it cached can be trusted.
        this.evaluator.clearAllCachedResultValues();
        for (Sheet sheet : this.workbook) {
            for (Row row : sheet) {
                for (Cell cell : row) {
                    if (cell.getCellType() != CellType.FORMULA) {
                        continue;
                    }
                    try {
                        // POI's circular-reference code is no Excel error, and Excel rejects it in a file.
                        if (this.evaluator.evaluateFormulaCell(cell) == CellType.ERROR
                                && cell.getErrorCellValue() == FormulaError.CIRCULAR_REF.getCode()) {
                            cell.setCellErrorValue(FormulaError.REF.getCode());
                        }
                    } catch (RuntimeException | StackOverflowError exception) {
                        cell.setCellErrorValue((exception instanceof NotImplementedException
                                ? FormulaError.NAME : FormulaError.VALUE).getCode());
                    }
                }
            }
        }
    }

    public void save(Path path) throws IOException {
        Path folder = path.toAbsolutePath().getParent();
        if (folder != null) {
            Files.createDirectories(folder);
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            this.workbook.write(out);
        }
    }

    /** Releases the workbook; one read from a stream or made new writes nothing. */
    public void close() throws IOException {
        this.workbook.close();
    }

    // Excel's width unit is a digit width plus padding, so pixels = width * 7 rounded; storing
    // round(px * 256 / 7) 256ths reads back the same px, and Excel's default 9.140625 reads as 64.
    public int getColumnWidthPixels(int sheet, int column) {
        XSSFSheet s = this.workbook.getSheetAt(sheet);
        if (s.isColumnHidden(column)) {
            return 0;
        }
        CTCol col = s.getColumnHelper().getColumn(column, false);
        return col == null || !col.isSetWidth() ? DEFAULT_COLUMN_PIXELS : (int) Math.round(col.getWidth() * DIGIT_PIXELS);
    }

    public void setColumnWidthPixels(int sheet, int column, int pixels) {
        this.workbook.getSheetAt(sheet).setColumnWidth(column, (int) Math.round(pixels * 256 / DIGIT_PIXELS));
    }

    // Row heights are points; a pixel is 0.75 pt, so px * 0.75 is exact and reads back the same.
    public int getRowHeightPixels(int sheet, int row) {
        XSSFRow r = this.workbook.getSheetAt(sheet).getRow(row);
        if (r == null) {
            return DEFAULT_ROW_PIXELS;
        }
        if (r.getZeroHeight()) {
            return 0;
        }
        return r.getCTRow().isSetHt() ? (int) Math.round(r.getCTRow().getHt() * 4 / 3) : DEFAULT_ROW_PIXELS;
    }

    public void setRowHeightPixels(int sheet, int row, int pixels) {
        XSSFSheet s = this.workbook.getSheetAt(sheet);
        XSSFRow r = s.getRow(row);
        (r == null ? s.createRow(row) : r).setHeightInPoints(pixels * 0.75F);
    }

    public CellFormat getCellFormat(int sheet, int row, int column) {
        XSSFCell cell = cell(sheet, row, column);
        if (cell == null) {
            return CellFormat.DEFAULT;
        }
        int style = styleIndex(cell);
        boolean numeric = resultType(cell) == CellType.NUMERIC;
        return this.formats.computeIfAbsent(style * 2 + (numeric ? 1 : 0), key -> readFormat(style, numeric));
    }

    /** Gives the cell the style with the change made; {previous, new} style index, or null if it already is so. */
    public int[] applyFormat(int sheet, int row, int column, CellFormat.Change change) {
        XSSFCell cell = cell(sheet, row, column);
        int previous = cell == null ? 0 : styleIndex(cell);
        int style = derive(previous, change);
        if (style == previous) {
            return null;
        }
        (cell == null ? createCell(sheet, row, column) : cell).setCellStyle(this.workbook.getCellStyleAt(style));
        return new int[]{previous, style};
    }

    public void setCellStyleIndex(int sheet, int row, int column, int index) {
        XSSFCell cell = cell(sheet, row, column);
        (cell == null ? createCell(sheet, row, column) : cell).setCellStyle(this.workbook.getCellStyleAt(index));
    }

    public List<TableInfo> getTables(int sheet) {
        return this.tables.getTables(sheet);
    }

    public TableInfo tableAt(int sheet, int row, int column) {
        return this.tables.tableAt(sheet, row, column);
    }

    public int[] detectRegion(int sheet, int row, int column) {
        return this.tables.detectRegion(sheet, row, column);
    }

    public TableInfo createTable(int sheet, int top, int left, int bottom, int right, String style) {
        return this.tables.createTable(sheet, top, left, bottom, right, style);
    }

    public void removeTable(int sheet, TableInfo table) {
        this.tables.removeTable(sheet, table);
    }

    public void setFilterButtons(int sheet, TableInfo table, boolean shown) {
        this.tables.setFilterButtons(sheet, table, shown);
    }

    public void addFilterRange(int sheet, int top, int left, int bottom, int right) {
        this.tables.addFilterRange(sheet, top, left, bottom, right);
    }

    public TableInfo.FilterState getFilterState(int sheet, TableInfo table, int offset) {
        return this.tables.getFilterState(sheet, table, offset);
    }

    public List<String> getDistinctValues(int sheet, TableInfo table, int offset, int limit) {
        return this.tables.getDistinctValues(sheet, table, offset, limit);
    }

    public void setColumnFilter(int sheet, TableInfo table, int offset, Set<String> allowed) {
        this.tables.setColumnFilter(sheet, table, offset, allowed);
    }

    private XSSFCell cell(int sheet, int row, int column) {
        XSSFRow r = this.workbook.getSheetAt(sheet).getRow(row);
        return r == null ? null : r.getCell(column);
    }

    private XSSFCell createCell(int sheet, int row, int column) {
        XSSFSheet s = this.workbook.getSheetAt(sheet);
        XSSFRow r = s.getRow(row);
        if (r == null) {
            r = s.createRow(row);
        }
        XSSFCell cell = r.getCell(column);
        return cell != null ? cell : r.createCell(column);
    }

    private static int styleIndex(XSSFCell cell) {
        // Read from the XML: XSSFCellStyle.getIndex() is a short and there may be up to 64,000 styles.
        return (int) cell.getCTCell().getS();
    }

    private String numberText(XSSFCell cell) {
        double value = cell.getNumericCellValue();
        int style = styleIndex(cell);
        // DataFormatter takes microseconds a number, too slow for every visible cell in every frame.
        if (this.numberTexts.size() > 50_000) {
            this.numberTexts.clear();
        }
        return this.numberTexts.computeIfAbsent(new NumberKey(value, style), key -> {
            XSSFCellStyle cellStyle = this.workbook.getCellStyleAt(style);
            return this.formatter.formatRawCellContents(value, cellStyle.getDataFormat(),
                    cellStyle.getDataFormatString(), this.workbook.isDate1904());
        });
    }

    private static CellType resultType(XSSFCell cell) {
        return cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
    }

    private CellFormat readFormat(int style, boolean numeric) {
        XSSFCellStyle cellStyle = this.workbook.getCellStyleAt(style);
        XSSFFont font = cellStyle.getFont();
        CTColor color = font.getCTFont().sizeOfColorArray() == 0 ? null : font.getCTFont().getColorArray(0);
        // The workbook's default font colour (Excel's "Text 1", POI's indexed black) counts as automatic,
        // so that the grid draws such text in its own colours.
        CTFont normal = this.styles.getFontAt(0).getCTFont();
        boolean automatic = color == null || color.getAuto()
                || normal.sizeOfColorArray() > 0 && color.xmlText().equals(normal.getColorArray(0).xmlText());
        CTPatternFill pattern = this.styles.getFillAt((int) cellStyle.getCoreXf().getFillId()).getCTFill().getPatternFill();
        boolean filled = pattern != null && pattern.getPatternType() != null
                && pattern.getPatternType() != STPatternType.NONE;
        int align = switch (cellStyle.getAlignment()) {
            case LEFT, FILL, JUSTIFY, DISTRIBUTED -> 1;
            case CENTER, CENTER_SELECTION -> 2;
            case RIGHT -> 3;
            default -> 0;
        };
        return new CellFormat(filled ? rgb(pattern.getFgColor()) : -1, automatic ? -1 : rgb(color), font.getBold(),
                font.getItalic(), font.getUnderline() != Font.U_NONE, font.getFontHeightInPoints(), align, numeric,
                cellStyle.getDataFormatString());
    }

    /** 0xRRGGBB of a colour with its theme and tint applied, or -1. */
    private int rgb(CTColor color) {
        if (color == null) {
            return -1;
        }
        // A copy, since resolving the theme writes the RGB into the colour.
        XSSFColor resolved = XSSFColor.from((CTColor) color.copy(), this.styles.getIndexedColors());
        ThemesTable theme = this.styles.getTheme();
        if (theme != null) {
            theme.inheritFromThemeAsRequired(resolved);
        }
        byte[] bytes = resolved.getRGBWithTint();
        if (bytes == null) {
            bytes = resolved.getRGB(); // indexed colours
        }
        return bytes == null ? -1 : (bytes[0] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[2] & 0xFF;
    }

    private static byte[] argb(int rgb) {
        return new byte[]{(byte) 0xFF, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /** Index of the style that is the given one with the change made, reusing an equal style. */
    private int derive(int style, CellFormat.Change change) {
        if (change.kind() == CellFormat.Kind.RESET) {
            return 0;
        }
        CTXf xf = (CTXf) this.styles.getCellXfAt(style).copy();
        int value = change.value();
        switch (change.kind()) {
            case FILL -> {
                CTFill fill = CTFill.Factory.newInstance();
                CTPatternFill pattern = fill.addNewPatternFill();
                pattern.setPatternType(value < 0 ? STPatternType.NONE : STPatternType.SOLID);
                if (value >= 0) {
                    pattern.addNewFgColor().setRgb(argb(value));
                }
                xf.setFillId(this.styles.putFill(new XSSFCellFill(fill, this.styles.getIndexedColors())));
                xf.setApplyFill(true);
            }
            case ALIGN -> {
                CTCellAlignment alignment = xf.isSetAlignment() ? xf.getAlignment() : xf.addNewAlignment();
                if (value == 0) {
                    if (alignment.isSetHorizontal()) {
                        alignment.unsetHorizontal();
                    }
                } else {
                    alignment.setHorizontal(value == 1 ? STHorizontalAlignment.LEFT
                            : value == 2 ? STHorizontalAlignment.CENTER : STHorizontalAlignment.RIGHT);
                }
                xf.setApplyAlignment(true);
            }
            case NUMBER_FORMAT, DECIMALS -> {
                String code = change.kind() == CellFormat.Kind.NUMBER_FORMAT ? change.format()
                        : shiftDecimals(this.workbook.getCellStyleAt(style).getDataFormatString(), value);
                xf.setNumFmtId(this.dataFormat.getFormat(code));
                xf.setApplyNumberFormat(true);
            }
            default -> {
                CTFont font = (CTFont) this.styles.getFontAt((int) xf.getFontId()).getCTFont().copy();
                switch (change.kind()) {
                    case BOLD -> {
                        while (font.sizeOfBArray() > 0) {
                            font.removeB(0);
                        }
                        if (value == 1) {
                            font.addNewB();
                        }
                    }
                    case ITALIC -> {
                        while (font.sizeOfIArray() > 0) {
                            font.removeI(0);
                        }
                        if (value == 1) {
                            font.addNewI();
                        }
                    }
                    case UNDERLINE -> {
                        while (font.sizeOfUArray() > 0) {
                            font.removeU(0);
                        }
                        if (value == 1) {
                            font.addNewU().setVal(STUnderlineValues.SINGLE);
                        }
                    }
                    case FONT_SIZE -> (font.sizeOfSzArray() > 0 ? font.getSzArray(0) : font.addNewSz()).setVal(value);
                    default -> {
                        while (font.sizeOfColorArray() > 0) {
                            font.removeColor(0);
                        }
                        if (value >= 0) {
                            font.addNewColor().setRgb(argb(value));
                        }
                    }
                }
                xf.setFontId(this.styles.putFont(new XSSFFont(font), false));
                xf.setApplyFont(true);
            }
        }
        String key = styleKey(xf);
        Integer existing = this.styleIndexes.get(key);
        if (existing != null) {
            return existing;
        }
        XSSFCellStyle created = this.workbook.createCellStyle();
        created.getCoreXf().set(xf);
        int index = this.styles.getNumCellStyles() - 1;
        this.styleIndexes.put(key, index);
        return index;
    }

    /**
     * What makes two styles look the same. The apply* flags are left out, so that turning a format off
     * again finds the original style.
     */
    private static String styleKey(CTXf xf) {
        String alignment = xf.isSetAlignment() ? xf.getAlignment().xmlText() : "<xml-fragment/>";
        return xf.getNumFmtId() + "," + xf.getFontId() + "," + xf.getFillId() + "," + xf.getBorderId() + ","
                + xf.getXfId() + "," + alignment + (xf.isSetProtection() ? xf.getProtection().xmlText() : "");
    }

    /** The code with one decimal place more (+1) or less (-1) in each section's number; General counts as "0". */
    private static String shiftDecimals(String code, int delta) {
        String base = code.equalsIgnoreCase("General") ? "0" : code;
        Matcher matcher = FORMAT_PART.matcher(base);
        StringBuilder result = new StringBuilder();
        boolean shifted = false; // in this section; an exponent's digits are left alone
        while (matcher.find()) {
            String part = matcher.group();
            if (part.equals(";")) {
                shifted = false;
            } else if (matcher.group(1) != null && !shifted) {
                shifted = true;
                String decimals = matcher.group(2) == null ? "" : matcher.group(2);
                if (delta > 0) {
                    decimals = (decimals.isEmpty() ? "." : decimals) + "0";
                } else {
                    decimals = decimals.length() <= 2 ? "" : decimals.substring(0, decimals.length() - 1);
                }
                part = matcher.group(1) + decimals;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(part));
        }
        matcher.appendTail(result);
        return result.toString().equals(base) ? code : result.toString();
    }
}
