/*
 * Keeps the state of a column filter popup: the candidate values, one checked flag per value, the
 * scroll offset and the popup position. A caller opens it with the values and the currently
 * allowed set, forwards wheel and click events, and renders it each frame. When click returns
 * APPLY, the caller reads selected() together with table() and columnOffset(), which are stored
 * only so they can be handed back. CANCEL means the click landed outside the popup or on Cancel.
 */
package com.example.excelcomputer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Popup value list for column AutoFilter: a scrollable checkbox list. */
public final class FilterMenu {
    public static final int WIDTH = 190;
    private static final int PAD = 6;
    private static final int ROW = 16;
    private static final int VISIBLE_ROWS = 10;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * The total is 12 + 16 + 4 + 160 + 6 + 18 = 216 pixels: the Select All row, a gap, ten list
     * rows, a gap and the button row.
     */
    private static final int HEIGHT = PAD * 2 + ROW + 4 + VISIBLE_ROWS * ROW + 6 + BUTTON_HEIGHT;

    public enum Result { NONE, APPLY, CANCEL }

    private boolean open;
    private int x, y;
    private TableInfo table;
    private int columnOffset;
    private List<String> values = List.of();
    /**
     * Runs parallel to values; index i is the box for values.get(i).
     */
    private boolean[] checked = new boolean[0];
    /**
     * Index of the first visible value, kept between 0 and values.size() - 10.
     */
    private int scroll;

    public boolean isOpen() { return open; }
    public TableInfo table() { return table; }
    public int columnOffset() { return columnOffset; }

    /**
     * A null allowed set means no filter is active, so every box starts ticked. Otherwise only the
     * values found in the set start ticked.
     */
    public void open(int anchorX, int anchorY, int screenW, int screenH,
                     TableInfo table, int columnOffset, List<String> values, Set<String> allowed) {
        this.open = true;
        this.table = table;
        this.columnOffset = columnOffset;
        this.values = values;
        this.checked = new boolean[values.size()];
        this.scroll = 0;
        for (int i = 0; i < values.size(); i++) {
            checked[i] = allowed == null || allowed.contains(values.get(i));
        }
        this.x = Math.max(4, Math.min(anchorX, screenW - WIDTH - 4));
        // Both axes are clamped. For example, with screenH 240 and anchorY 100 the popup moves up
        // to y = min(100, 20) = 20.
        this.y = Math.max(4, Math.min(anchorY, screenH - HEIGHT - 4));
    }

    public void close() { open = false; }

    private boolean allChecked() {
        for (boolean c : checked) if (!c) return false;
        return true;
    }

    private boolean anyChecked() {
        for (boolean c : checked) if (c) return true;
        return false;
    }

    /** The checked value set, or null meaning "no filter at all" (all boxes ticked). */
    public Set<String> selected() {
        // An empty value list also counts as all checked, so it yields null. Duplicate values
        // collapse into one entry of the set.
        if (allChecked()) return null;
        Set<String> result = new HashSet<>();
        for (int i = 0; i < values.size(); i++) if (checked[i]) result.add(values.get(i));
        return result;
    }

    private static boolean inside(double mx, double my, int ax, int ay, int w, int h) {
        return mx >= ax && mx < ax + w && my >= ay && my < ay + h;
    }

    private int listTop() { return y + PAD + ROW + 4; }
    private int buttonsTop() { return y + HEIGHT - PAD - BUTTON_HEIGHT; }
    /**
     * (190 - 12 - 8) / 3 = 56 pixels per button, so buttonLeft steps by 60 and the row ends 2
     * pixels short of the right padding.
     */
    private int buttonWidth() { return (WIDTH - PAD * 2 - 8) / 3; }
    private int buttonLeft(int i) { return x + PAD + i * (buttonWidth() + 4); }

    public void scroll(double amount) {
        int max = Math.max(0, values.size() - VISIBLE_ROWS);
        // Moves three rows per wheel event whatever the magnitude; a positive amount scrolls
        // toward the top. For example, with 25 values the maximum is 15, and from 14 a negative
        // amount reaches 17, which is clamped to 15.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(amount) * 3));
    }

    public Result click(double mx, double my) {
        if (!open) return Result.NONE;
        if (!inside(mx, my, x, y, WIDTH, HEIGHT)) return Result.CANCEL;
        if (inside(mx, my, x + PAD, y + PAD, WIDTH - PAD * 2, ROW)) {
            // The header toggles everything: if any box is unticked, all become ticked, otherwise
            // all are cleared.
            boolean select = !allChecked();
            for (int i = 0; i < checked.length; i++) checked[i] = select;
            return Result.NONE;
        }
        int listTop = listTop();
        if (inside(mx, my, x + PAD, listTop, WIDTH - PAD * 2, VISIBLE_ROWS * ROW)) {
            int i = scroll + (int) ((my - listTop) / ROW);
            // Rows past the end of a short list take the click but change nothing.
            if (i < values.size()) checked[i] = !checked[i];
            return Result.NONE;
        }
        int top = buttonsTop();
        if (inside(mx, my, buttonLeft(0), top, buttonWidth(), BUTTON_HEIGHT)) {
            // Clear ticks every box before applying, so selected() then returns null and the
            // column filter is removed.
            for (int i = 0; i < checked.length; i++) checked[i] = true;
            return Result.APPLY;
        }
        if (inside(mx, my, buttonLeft(1), top, buttonWidth(), BUTTON_HEIGHT)) {
            // OK with nothing ticked is ignored, so an empty selection is never applied.
            return anyChecked() ? Result.APPLY : Result.NONE;
        }
        if (inside(mx, my, buttonLeft(2), top, buttonWidth(), BUTTON_HEIGHT)) return Result.CANCEL;
        return Result.NONE;
    }

    /**
     * State 2 draws the large mark, state 1 the smaller one used when Select All is partly ticked,
     * and 0 leaves the box empty.
     */
    private void drawCheckbox(class_332 ctx, int bx, int by, int state) {
        ctx.method_25294(bx, by, bx + 10, by + 10, 0xFF8A8A8A);
        ctx.method_25294(bx + 1, by + 1, bx + 9, by + 9, 0xFF202124);
        if (state == 2) ctx.method_25294(bx + 2, by + 2, bx + 8, by + 8, 0xFF8AB4F8);
        else if (state == 1) ctx.method_25294(bx + 3, by + 3, bx + 7, by + 7, 0xFF8AB4F8);
    }

    private void drawButton(class_332 ctx, class_327 font, int bx, int by, String label, boolean hovered) {
        ctx.method_25294(bx, by, bx + buttonWidth(), by + BUTTON_HEIGHT, 0xFF5F6368);
        ctx.method_25294(bx + 1, by + 1, bx + buttonWidth() - 1, by + BUTTON_HEIGHT - 1,
                hovered ? 0xFF4A4D52 : 0xFF303134);
        ctx.method_51433(font, label, bx + (buttonWidth() - font.method_1727(label)) / 2, by + 5, 0xFFFFFFFF, false);
    }

    public void render(class_332 ctx, class_327 font, int mouseX, int mouseY) {
        if (!open) return;
        ctx.method_25294(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, 0xFF5F6368);
        ctx.method_25294(x, y, x + WIDTH, y + HEIGHT, 0xFF202124);

        int selectTop = y + PAD;
        if (inside(mouseX, mouseY, x + PAD, selectTop, WIDTH - PAD * 2, ROW)) {
            ctx.method_25294(x + PAD, selectTop, x + WIDTH - PAD, selectTop + ROW, 0xFF3C4043);
        }
        drawCheckbox(ctx, x + PAD + 4, selectTop + 3, allChecked() ? 2 : anyChecked() ? 1 : 0);
        ctx.method_51433(font, "(Select All)", x + PAD + 4 + 16, selectTop + 4, 0xFFFFFFFF, false);

        int listTop = listTop();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int i = scroll + row;
            if (i >= values.size()) break;
            int ry = listTop + row * ROW;
            if (inside(mouseX, mouseY, x + PAD, ry, WIDTH - PAD * 2, ROW)) {
                ctx.method_25294(x + PAD, ry, x + WIDTH - PAD, ry + ROW, 0xFF3C4043);
            }
            drawCheckbox(ctx, x + PAD + 4, ry + 3, checked[i] ? 2 : 0);
            String label = values.get(i).isEmpty() ? "(Blanks)" : values.get(i);
            // The limit of 190 - 12 - 20 - 10 = 148 leaves room for the checkbox on the left and
            // the scrollbar on the right.
            label = font.method_27523(label, WIDTH - PAD * 2 - 20 - 10);
            ctx.method_51433(font, label, x + PAD + 4 + 16, ry + 4, 0xFFFFFFFF, false);
        }
        if (values.size() > VISIBLE_ROWS) {
            int trackHeight = VISIBLE_ROWS * ROW;
            // The thumb is proportional to the visible share but never shorter than 12 pixels.
            // With 40 values it is 160*10/40 = 40 tall, and at scroll 15 of 30 its top sits
            // 120*15/30 = 60 pixels down. The enclosing test keeps maxScroll at 1 or more, so the
            // division is defined.
            int barHeight = Math.max(12, trackHeight * VISIBLE_ROWS / values.size());
            int maxScroll = values.size() - VISIBLE_ROWS;
            int barTop = listTop + (trackHeight - barHeight) * scroll / maxScroll;
            ctx.method_25294(x + WIDTH - PAD - 3, listTop, x + WIDTH - PAD, listTop + trackHeight, 0xFF303134);
            ctx.method_25294(x + WIDTH - PAD - 3, barTop, x + WIDTH - PAD, barTop + barHeight, 0xFF8A8A8A);
        }

        int top = buttonsTop();
        drawButton(ctx, font, buttonLeft(0), top, "Clear", inside(mouseX, mouseY, buttonLeft(0), top, buttonWidth(), BUTTON_HEIGHT));
        drawButton(ctx, font, buttonLeft(1), top, "OK", inside(mouseX, mouseY, buttonLeft(1), top, buttonWidth(), BUTTON_HEIGHT));
        drawButton(ctx, font, buttonLeft(2), top, "Cancel", inside(mouseX, mouseY, buttonLeft(2), top, buttonWidth(), BUTTON_HEIGHT));
    }
}
