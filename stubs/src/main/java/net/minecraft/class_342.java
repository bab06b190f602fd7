// Stand-in for Minecraft's TextFieldWidget, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** One line of editable text with a caret; keys and characters count only while it is focused. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    /** The first character shown, moved so that the caret stays inside the field. */
    private int firstShown;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** getText */
    public String method_1882() {
        return this.text;
    }

    /** setText: cut to the maximum length, caret at the end. */
    public void method_1852(String text) {
        this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.cursor = this.text.length();
    }

    /** getCursor */
    public int method_1881() {
        return this.cursor;
    }

    /** setCursor: there is no selection here, so shiftKeyPressed changes nothing. */
    public void method_1883(int cursor, boolean shiftKeyPressed) {
        this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (this.text.length() > maxLength) {
            this.text = this.text.substring(0, maxLength);
            this.cursor = Math.min(this.cursor, maxLength);
        }
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || Character.isISOControl(chr)) {
            return false;
        }
        if (this.text.length() < this.maxLength) {
            this.text = this.text.substring(0, this.cursor) + chr + this.text.substring(this.cursor);
            this.cursor++;
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> { // Backspace
                if (this.cursor > 0) {
                    this.text = this.text.substring(0, this.cursor - 1) + this.text.substring(this.cursor);
                    this.cursor--;
                }
            }
            case 261 -> { // Delete
                if (this.cursor < this.text.length()) {
                    this.text = this.text.substring(0, this.cursor) + this.text.substring(this.cursor + 1);
                }
            }
            case 263 -> method_1883(this.cursor - 1, false); // Left
            case 262 -> method_1883(this.cursor + 1, false); // Right
            case 268 -> method_1883(0, false); // Home
            case 269 -> method_1883(this.text.length(), false); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the caret before the character clicked; the screen then focuses the field. */
    @Override
    protected void onClick(double mouseX, double mouseY) {
        int shownFrom = Math.min(this.firstShown, this.text.length());
        int offset = (int) Math.floor(mouseX) - getX() - 4;
        method_1883(shownFrom + this.textRenderer.method_27523(this.text.substring(shownFrom), offset).length(), false);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        context.method_25294(x, y, x + getWidth(), y + getHeight(), 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF000000);
        int innerWidth = getWidth() - 8;
        this.firstShown = Math.min(this.firstShown, this.cursor);
        while (this.textRenderer.method_1727(this.text.substring(this.firstShown, this.cursor)) > innerWidth) {
            this.firstShown++;
        }
        int textY = y + (getHeight() - 8) / 2;
        String shown = this.textRenderer.method_27523(this.text.substring(this.firstShown), innerWidth);
        context.method_51433(this.textRenderer, shown, x + 4, textY, 0xFFE0E0E0, true);
        if (method_25370()) {
            int caretX = x + 4 + this.textRenderer.method_1727(this.text.substring(this.firstShown, this.cursor));
            context.method_25294(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
