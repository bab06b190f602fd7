// Stand-in for Minecraft's TextRenderer, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** Fixed widths: 6 px a character, 7 when bold, so measuring needs no font. DrawContext draws to match. */
public class class_327 {
    public int charWidth(boolean bold) {
        return bold ? 7 : 6;
    }

    /** getWidth */
    public int method_1727(String text) {
        return text.length() * charWidth(false);
    }

    /** getWidth of text in its style */
    public int method_27525(class_5348 text) {
        boolean bold = text instanceof class_2561 styled && styled.getStyle().isBold();
        return text.getString().length() * charWidth(bold);
    }

    /** trimToWidth: the longest start of text that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / charWidth(false)));
    }
}
