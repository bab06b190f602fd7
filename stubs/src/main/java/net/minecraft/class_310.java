// Stand-in for Minecraft's MinecraftClient, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.io.File;

/** The client, headless: whoever runs it (a host window or a test) paints its screen and feeds it input. */
public class class_310 {
    private static class_310 instance;

    /** runDirectory */
    public File field_1697 = new File("run");
    /** currentScreen */
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** options */
    public final class_315 field_1690 = new class_315();
    private final class_1041 window = new class_1041();

    private class_310() {
        this.window.method_15997(this.window.method_4476(this.field_1690.method_42474().method_41753(), method_1573()));
    }

    /** getInstance */
    public static class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    /** setScreen: the old screen's removed() may change the GUI scale, so the size is read after it. */
    public void method_1507(class_437 screen) {
        if (this.field_1755 != null) {
            this.field_1755.method_25432();
        }
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, this.window.method_4486(), this.window.method_4502());
        }
    }

    /** getWindow */
    public class_1041 method_22683() {
        return this.window;
    }

    /** forcesUnicodeFont: the option is always off here. */
    public boolean method_1573() {
        return false;
    }
}
