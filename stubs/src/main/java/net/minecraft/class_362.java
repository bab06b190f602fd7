// Stand-in for Minecraft's AbstractParentElement, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.util.List;

/** Passes input to its children: clicks and scrolls by position, keys and characters to the focused child. */
public abstract class class_362 implements class_4069 {
    private class_364 focused;
    /** The child that took the last left click; the drags and the release that follow go to it. */
    private class_364 dragged;

    @Override
    public class_364 getFocused() {
        return this.focused;
    }

    @Override
    public void method_25395(class_364 focused) {
        if (this.focused != null && this.focused != focused) {
            this.focused.method_25365(false);
        }
        if (focused != null) {
            focused.method_25365(true);
        }
        this.focused = focused;
    }

    /** A parent counts as focused while one of its children is. */
    @Override
    public boolean method_25370() {
        return this.focused != null;
    }

    @Override
    public void method_25365(boolean focused) {
        if (!focused) {
            method_25395(null);
        }
    }

    /** The first child that takes the click gets focus after it has handled the click. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A copy, because a button's action may rebuild the children.
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) {
                    this.dragged = child;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return button == 0 && this.dragged != null && this.dragged.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        class_364 target = this.dragged;
        this.dragged = null;
        return target != null && target.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(method_25396())) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return this.focused != null && this.focused.method_25400(chr, modifiers);
    }
}
