/*
 * Shows a fixed list of number formats as a popup and reports which row the pointer is over, so a
 * caller can apply that item's format code. nameOf goes the other way, sorting any format code
 * into a category by its characters.
 */
package com.example.excelcomputer;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Cell number-format popup for the grid. The chosen format is a number-format code. */
public final class FormatMenu {
    /** Friendly label and the number-format code it applies. */
    public record Item(String label, String format) {}

    public static final List<Item> ITEMS = List.of(
            new Item("General", "General"),
            new Item("Number", "0.00"),
            new Item("Currency", "\"$\"#,##0.00"),
            new Item("Percentage", "0.00%"),
            new Item("Scientific", "0.00E+00"),
            new Item("Fraction", "# ?/?"),
            new Item("Short date", "m/d/yyyy"),
            new Item("Long date", "dddd, mmmm d, yyyy"),
            new Item("Time", "h:mm:ss AM/PM"),
            new Item("Text", "@"));

    private static final int WIDTH = 150;
    private static final int ROW = 16;
    private static final int PAD = 4;
    /**
     * 8 + 10 * 16 = 168 pixels for the ten items.
     */
    private static final int HEIGHT = PAD * 2 + ITEMS.size() * ROW;

    private boolean open;
    private int x, y;

    public boolean isOpen() { return open; }

    public void open(int anchorX, int anchorY, int screenW) {
        this.open = true;
        this.x = Math.max(4, Math.min(anchorX, screenW - WIDTH - 4));
        this.y = anchorY;
    }

    public void close() { open = false; }

    /** The menu item under the pointer, or -1. */
    public int itemAt(double mx, double my) {
        if (!open || mx < x + PAD || mx >= x + WIDTH - PAD) return -1;
        // The floor keeps positions just above the first row negative instead of rounding them to
        // 0. For example, 37 pixels below the top padding gives row 2, Percentage.
        int i = (int) Math.floor((my - (y + PAD)) / ROW);
        return i >= 0 && i < ITEMS.size() && my >= y + PAD ? i : -1;
    }

    public void render(class_332 ctx, class_327 font, int mouseX, int mouseY, String currentFormat) {
        if (!open) return;
        ctx.method_25294(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xFF5F6368);
        ctx.method_25294(x, y, x + WIDTH, y + HEIGHT, 0xFF202124);
        int hovered = itemAt(mouseX, mouseY);
        for (int i = 0; i < ITEMS.size(); i++) {
            int ry = y + PAD + i * ROW;
            Item item = ITEMS.get(i);
            if (i == hovered) ctx.method_25294(x + PAD, ry, x + WIDTH - PAD, ry + ROW, 0xFF3C4043);
            // Highlights an item only on an exact code match, so a format outside ITEMS highlights
            // none.
            boolean current = item.format().equals(currentFormat);
            ctx.method_51433(font, item.label(), x + PAD + 6, ry + 4, current ? 0xFFB8DDBF : 0xFFFFFFFF, false);
        }
    }

    /** Map a cell number-format code to a format category name. */
    public static String nameOf(String format) {
        if (format == null || format.equalsIgnoreCase("General")) return "General";
        // Currency symbols are checked before quoted text is stripped, so a quoted "$" such as the
        // Currency item's code still counts.
        if (format.contains("$") || format.contains("€") || format.contains("£") || format.contains("¥")) return "Currency";
        // Drops quoted literals and bracketed sections before the other checks. For example,
        // "[Red]0.00%" becomes "0.00%", which is Percentage.
        String bare = format.replaceAll("\"[^\"]*\"", "").replaceAll("\\[[^\\]]*\\]", "").toLowerCase(Locale.ROOT);
        if (bare.contains("%")) return "Percentage";
        if (bare.contains("e+") || bare.contains("e-")) return "Scientific";
        if (bare.contains("?/")) return "Fraction";
        if (bare.equals("@")) return "Text";
        // Date is tested before Time, so a code with both a date letter and a time letter is Date.
        // "h:mm:ss AM/PM" has neither y nor d and falls to Time.
        if (bare.contains("y") || bare.contains("d")) return "Date";
        if (bare.contains("h") || bare.contains("s")) return "Time";
        // Only digit placeholders, separators, padding and parentheses qualify, as in "0.00";
        // anything else is Custom.
        if (bare.matches("[#0,.?_() -]+")) return "Number";
        return "Custom";
    }
}
