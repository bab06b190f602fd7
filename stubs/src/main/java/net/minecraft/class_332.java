// Stand-in for Minecraft's DrawContext, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws on a Graphics2D whose transform maps GUI units to pixels. Fills and text go through the matrix
 * stack; scissors are in GUI units and ignore it.
 */
public class class_332 {
    /** Plain, bold, italic, bold italic: Font.BOLD and Font.ITALIC are the index bits. */
    private static final Font[] FONTS = {
            new Font(Font.MONOSPACED, Font.PLAIN, 9), new Font(Font.MONOSPACED, Font.BOLD, 9),
            new Font(Font.MONOSPACED, Font.ITALIC, 9), new Font(Font.MONOSPACED, Font.BOLD | Font.ITALIC, 9)};

    private final Graphics2D graphics;
    private final AffineTransform base;
    private final Shape baseClip;
    private final class_4587 matrices = new class_4587();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(Graphics2D graphics) {
        this.graphics = graphics;
        this.base = graphics.getTransform();
        this.baseClip = graphics.getClip();
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return this.matrices;
    }

    /** fill: the corners may come in any order. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        this.graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** enableScissor: drawing is limited to this area within any enclosing one, until disableScissor. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle enclosing = this.scissors.peek();
        if (enclosing != null) {
            area = area.intersection(enclosing);
        }
        this.scissors.push(area.isEmpty() ? new Rectangle(x1, y1, 0, 0) : area);
    }

    /** disableScissor */
    public void method_44380() {
        this.scissors.pop();
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    /** drawText */
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return drawText(textRenderer, text, class_2583.field_24360, x, y, color, shadow);
    }

    /** drawText in the text's style */
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return drawText(textRenderer, text.getString(), text.getStyle(), x, y, color, shadow);
    }

    /** Returns the x after the text. The shadow goes first, 1 px right and down, in a quarter of the colour. */
    private int drawText(class_327 textRenderer, String text, class_2583 style, int x, int y, int color, boolean shadow) {
        if (shadow) {
            drawGlyphs(textRenderer, text, style, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        }
        drawGlyphs(textRenderer, text, style, x, y, color);
        return x + text.length() * textRenderer.charWidth(style.isBold()) + (shadow ? 1 : 0);
    }

    /** One character per cell of the text renderer's width, so what is drawn matches what it measures. */
    private void drawGlyphs(class_327 textRenderer, String text, class_2583 style, int x, int y, int color) {
        prepare(color);
        int advance = textRenderer.charWidth(style.isBold());
        this.graphics.setFont(FONTS[(style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0)]);
        for (int i = 0; i < text.length(); i++) {
            this.graphics.drawString(String.valueOf(text.charAt(i)), x + i * advance, y + 7);
        }
        if (style.isUnderlined()) {
            this.graphics.fillRect(x, y + 8, text.length() * advance, 1);
        }
    }

    private void prepare(int color) {
        this.graphics.setTransform(this.base);
        this.graphics.setClip(this.baseClip);
        Rectangle scissor = this.scissors.peek();
        if (scissor != null) {
            this.graphics.clip(scissor);
        }
        this.graphics.transform(this.matrices.getTransform());
        this.graphics.setColor(new Color(color, true));
    }
}
