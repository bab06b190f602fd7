// Stand-in for Minecraft's Screen, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_362 implements class_4068 {
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    /** client */
    protected class_310 field_22787;
    /** width */
    protected int field_22789;
    /** height */
    protected int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    /** The title is for narration, which is left out. */
    protected class_437(class_2561 title) {
    }

    @Override
    public List<? extends class_364> method_25396() {
        return this.children;
    }

    /** init(client, width, height): the screen is shown at this scaled size. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** init: adds the widgets. */
    protected void method_25426() {
    }

    /** clearAndInit */
    protected void method_41843() {
        method_37067();
        method_25426();
    }

    /** resize */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    /** removed: another screen (or none) replaces this one. */
    public void method_25432() {
    }

    /** close */
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    /** renderBackground: render draws it first. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101010);
    }

    /** render: the background, the widgets in the order added, then the tooltip of the widget under the pointer. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        class_7919 tooltip = null;
        for (class_4068 drawable : this.drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
            if (drawable instanceof class_339 widget && widget.getTooltip() != null && widget.method_25405(mouseX, mouseY)) {
                tooltip = widget.getTooltip();
            }
        }
        if (tooltip != null) {
            renderTooltip(context, tooltip.getText(), mouseX, mouseY);
        }
    }

    private void renderTooltip(class_332 context, class_2561 text, int mouseX, int mouseY) {
        int width = this.field_22793.method_27525(text);
        int x = Math.max(4, Math.min(mouseX + 12, this.field_22789 - width - 4));
        int y = Math.max(4, Math.min(mouseY - 12, this.field_22790 - 12));
        context.method_25294(x - 3, y - 3, x + width + 3, y + 11, 0xF0100010);
        context.method_51439(this.field_22793, text, x, y, 0xFFFFFFFF, true);
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T drawableElement) {
        this.drawables.add(drawableElement);
        this.children.add(drawableElement);
        return drawableElement;
    }

    /** clearChildren: the focus goes with them. */
    protected void method_37067() {
        this.drawables.clear();
        this.children.clear();
        method_25395(null);
    }

    /** hasControlDown */
    public static boolean method_25441() {
        class_1041 window = class_310.method_1551().method_22683();
        return window.isKeyDown(341) || window.isKeyDown(345);
    }

    /** hasShiftDown */
    public static boolean method_25442() {
        class_1041 window = class_310.method_1551().method_22683();
        return window.isKeyDown(340) || window.isKeyDown(344);
    }

    /** keyPressed: Escape closes the screen, other keys go to the focused widget. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
