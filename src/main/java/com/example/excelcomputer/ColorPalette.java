/*
 * Holds the open state and position of a swatch popup, paints it, and maps a pointer position back
 * to a color. A caller opens it for a FILL or TEXT target, calls render each frame, and asks
 * colorAt on a click, which yields a 0xRRGGBB value, NONE for the top strip or OUTSIDE; close
 * clears the target. Painting and hit-testing share one layout (swatchX, themeY, standardY), so
 * they agree on every swatch. Theme cells come from shade per column and row, and the bottom row
 * reads STANDARD.
 */
package com.example.excelcomputer;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Excel/Sheets-style color palette popup; returns a packed 0xRRGGBB color. */
public final class ColorPalette {
    /**
     * Both sentinels are negative, so they never collide with a real color, which colorAt returns
     * in the range 0 to 0xFFFFFF.
     */
    public static final int NONE = -1;       // the "No fill" / "Automatic" strip
    public static final int OUTSIDE = -2;    // not over a swatch

    public enum Target { FILL, TEXT }

    private static final int COLUMNS = 10, THEME_ROWS = 6, SWATCH = 14, GAP = 2, PAD = 6;
    private static final int STRIP = 16;
    private static final int WIDTH = PAD * 2 + COLUMNS * (SWATCH + GAP) - GAP;                              // 170
    private static final int HEIGHT = PAD * 2 + STRIP + 4 + THEME_ROWS * (SWATCH + GAP) + 4 + SWATCH;        // 146

    /** Theme accents in Excel order: white, black, then the base palette colors. */
    private static final int[] THEME = {
            0xFFFFFF, 0x000000, 0xE7E6E6, 0x44546A, 0x4472C4,
            0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47
    };
    /** Row 0 is the base; rows 1-3 lighten by 80/60/40%, row 4 darkens 25%, row 5 darkens 50%. */
    private static final int[] WHITE_SHADES = {0xFFFFFF, 0xF2F2F2, 0xD9D9D9, 0xBFBFBF, 0xA6A6A6, 0x808080};
    private static final int[] BLACK_SHADES = {0x000000, 0x7F7F7F, 0x595959, 0x404040, 0x262626, 0x0D0D0D};

    private static final int[] STANDARD = {
            0xC00000, 0xFF0000, 0xFFC000, 0xFFFF00, 0x92D050,
            0x00B050, 0x00B0F0, 0x0070C0, 0x002060, 0x7030A0
    };

    /**
     * A null target is what marks the popup as closed.
     */
    private Target target;
    private int x, y;

    public boolean isOpen() { return target != null; }
    public Target target() { return target; }

    public void open(Target target, int anchorX, int anchorY, int screenW) {
        this.target = target;
        // Keeps the popup at least 4 pixels from both side edges, with the left edge winning on
        // narrow screens. For example, anchorX 300 on a 320-wide screen gives min(300, 146) = 146.
        // The y position is not clamped.
        this.x = Math.max(4, Math.min(anchorX, screenW - WIDTH - 4));
        this.y = anchorY;
    }

    public void close() { this.target = null; }

    /**
     * Columns 0 and 1 read fixed tables, so row must be 0 to 5 there. Other columns tint or shade
     * their THEME base, and any other row falls back to the base.
     */
    private static int shade(int column, int row) {
        if (column == 0) return WHITE_SHADES[row];
        if (column == 1) return BLACK_SHADES[row];
        int base = THEME[column];
        return switch (row) {
            case 1 -> mix(base, 0xFF, 0.80);
            case 2 -> mix(base, 0xFF, 0.60);
            case 3 -> mix(base, 0xFF, 0.40);
            case 4 -> mix(base, 0x00, 0.25);
            case 5 -> mix(base, 0x00, 0.50);
            default -> base;
        };
    }

    /**
     * Moves each channel linearly toward the single channel value `toward` and rounds the result.
     * For example, 0x4472C4 at 0.80 toward 0xFF gives red 68 + 187*0.8 = 217.6 → 218, green 226.8
     * → 227 and blue 243.2 → 243, which is 0xDAE3F3. An amount between 0 and 1 keeps every channel
     * in 0..255.
     */
    private static int mix(int color, int toward, double amount) {
        int r = (int) Math.round(((color >> 16) & 0xFF) + (toward - ((color >> 16) & 0xFF)) * amount);
        int g = (int) Math.round(((color >> 8) & 0xFF) + (toward - ((color >> 8) & 0xFF)) * amount);
        int b = (int) Math.round((color & 0xFF) + (toward - (color & 0xFF)) * amount);
        return (r << 16) | (g << 8) | b;
    }

    private int swatchX(int column) { return x + PAD + column * (SWATCH + GAP); }
    private int themeY(int row) { return y + PAD + STRIP + 4 + row * (SWATCH + GAP); }
    private int standardY() { return y + PAD + STRIP + 4 + THEME_ROWS * (SWATCH + GAP) + 4; }

    /**
     * The box is half-open, so adjacent areas never both claim the same pixel.
     */
    private static boolean inside(double mx, double my, int ax, int ay, int w, int h) {
        return mx >= ax && mx < ax + w && my >= ay && my < ay + h;
    }

    public int colorAt(double mx, double my) {
        if (!isOpen()) return OUTSIDE;
        // The strip's hit area spans the full inner width and SWATCH + GAP = 16 pixels, matching
        // the band render paints. Pointers in the gaps between swatches fall through to OUTSIDE.
        if (inside(mx, my, x + PAD, y + PAD, WIDTH - PAD * 2, SWATCH + GAP)) return NONE;
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < THEME_ROWS; row++) {
                if (inside(mx, my, swatchX(column), themeY(row), SWATCH, SWATCH)) return shade(column, row);
            }
            // The standard swatch sits below the theme rows in the same column, so it is tested
            // once per column.
            if (inside(mx, my, swatchX(column), standardY(), SWATCH, SWATCH)) return STANDARD[column];
        }
        return OUTSIDE;
    }

    private void drawSwatch(class_332 ctx, int sx, int sy, int color, boolean hovered) {
        // The hover fill extends one pixel past the swatch, and the later calls paint over its
        // middle, so only a ring is left around the hovered swatch.
        if (hovered) ctx.method_25294(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, 0xFFFFFFFF);
        ctx.method_25294(sx, sy, sx + SWATCH, sy + SWATCH, 0xFF5F6368);
        // The packed color gets a full alpha byte before it is drawn.
        ctx.method_25294(sx + 1, sy + 1, sx + SWATCH - 1, sy + SWATCH - 1, 0xFF000000 | color);
    }

    public void render(class_332 ctx, class_327 font, int mouseX, int mouseY) {
        if (!isOpen()) return;
        ctx.method_25294(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xFF5F6368);
        ctx.method_25294(x, y, x + WIDTH, y + HEIGHT, 0xFF202124);

        // Reuses colorAt so the strip's hover area matches its click area exactly.
        boolean noneHovered = colorAt(mouseX, mouseY) == NONE;
        ctx.method_25294(x + PAD, y + PAD, x + WIDTH - PAD, y + PAD + SWATCH + GAP,
                noneHovered ? 0xFF3C4043 : 0xFF303134);
        ctx.method_51433(font, target == Target.FILL ? "No fill" : "Automatic",
                x + PAD + 4, y + PAD + 4, 0xFFFFFFFF, false);

        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < THEME_ROWS; row++) {
                int sx = swatchX(column), sy = themeY(row);
                drawSwatch(ctx, sx, sy, shade(column, row), inside(mouseX, mouseY, sx, sy, SWATCH, SWATCH));
            }
            int sx = swatchX(column), sy = standardY();
            drawSwatch(ctx, sx, sy, STANDARD[column], inside(mouseX, mouseY, sx, sy, SWATCH, SWATCH));
        }
    }
}
