// Stand-in for Minecraft's ButtonWidget, for running the mod outside the game. Not part of the mod.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void onPress() {
        this.onPress.onPress(this);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int right = getX() + getWidth();
        int bottom = getY() + getHeight();
        context.method_25294(getX(), getY(), right, bottom, 0xFF000000);
        // Fills a dark border and a flat inner shade that lightens under the pointer, where
        // Minecraft draws the textured button sprite.
        context.method_25294(getX() + 1, getY() + 1, right - 1, bottom - 1, method_25405(mouseX, mouseY) ? 0xFF8C8C8C : 0xFF6C6C6C);
        drawMessage(context);
    }

    /** PressAction */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder: 150x20 at 0, 0 unless dimensions are given. */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7919 tooltip;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** tooltip */
        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            // Takes no narration supplier, unlike Minecraft's builder, which passes the default
            // narration to the button.
            class_4185 button = new class_4185(this.x, this.y, this.width, this.height, this.message, this.onPress);
            button.setTooltip(this.tooltip);
            return button;
        }
    }
}
