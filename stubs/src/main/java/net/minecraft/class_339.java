// Stand-in for Minecraft's ClickableWidget, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A rectangle with a label that takes left clicks and drags on itself. */
public abstract class class_339 implements class_4068, class_364 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private boolean focused;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public class_2561 getMessage() {
        return this.message;
    }

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** The tooltip shown while the pointer is over the widget, or null. */
    public class_7919 getTooltip() {
        return this.tooltip;
    }

    public void setTooltip(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return this.focused;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) {
            return false;
        }
        onDrag(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    /** Draws the label centred, in white with a shadow. */
    protected void drawMessage(class_332 context) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        context.method_51439(textRenderer, this.message, this.x + (this.width - textRenderer.method_27525(this.message)) / 2,
                this.y + (this.height - 8) / 2, 0xFFFFFFFF, true);
    }
}
