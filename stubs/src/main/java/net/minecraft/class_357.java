// Stand-in for Minecraft's SliderWidget, for running the mod outside the game. Not part of the mod.
package net.minecraft;

/** A handle on a track; clicking or dragging moves it to the pointer. */
public abstract class class_357 extends class_339 {
    /** value: 0 at the left end, 1 at the right. */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    /** The handle is 8 wide, so its centre travels from x + 4 to x + width - 4. */
    private void setValueFromMouse(double mouseX) {
        this.field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (getX() + 4)) / (getWidth() - 8)));
        method_25344();
        method_25346();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int right = getX() + getWidth();
        int bottom = getY() + getHeight();
        context.method_25294(getX(), getY(), right, bottom, 0xFF000000);
        context.method_25294(getX() + 1, getY() + 1, right - 1, bottom - 1, 0xFF3C3C3C);
        int handleX = getX() + (int) (this.field_22753 * (getWidth() - 8));
        context.method_25294(handleX, getY(), handleX + 8, bottom, method_25405(mouseX, mouseY) ? 0xFFC8C8C8 : 0xFFA0A0A0);
        drawMessage(context);
    }
}
