package com.example.excelcomputer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.HostExample;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

/** Plays the player and the game for the tests: the mod starts once, then input goes to the current screen. */
final class Driver {
    static final class_310 CLIENT = class_310.method_1551();

    static {
        try {
            HostExample.runEntrypoints();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Driver() {}

    /** A fresh game directory: no screen, the default window and GUI scale. Returns the workbook folder. */
    static Path start(Path runDirectory) {
        CLIENT.method_1507(null);
        CLIENT.field_1697 = runDirectory.toFile();
        CLIENT.method_22683().setFramebufferSize(1280, 800);
        CLIENT.method_22683().method_15997(CLIENT.method_22683().method_4476(0, false));
        return runDirectory.resolve("excelcomputer");
    }

    static SpreadsheetScreen open(Path workbook) {
        CLIENT.method_1507(new SpreadsheetScreen(workbook));
        return (SpreadsheetScreen) CLIENT.field_1755;
    }

    static class_437 screen() {
        return CLIENT.field_1755;
    }

    static void click(double x, double y, int button) {
        screen().method_25402(x, y, button);
        screen().method_25406(x, y, button);
    }

    static void drag(double fromX, double fromY, double toX, double toY, int button) {
        screen().method_25402(fromX, fromY, button);
        screen().method_25403(toX, toY, button, toX - fromX, toY - fromY);
        screen().method_25406(toX, toY, button);
    }

    /** Presses a key (GLFW code) with the given modifier keys held down. */
    static void key(int key, int... held) {
        for (int modifier : held) {
            CLIENT.method_22683().setKeyDown(modifier, true);
        }
        screen().method_25404(key, 0, 0);
        for (int modifier : held) {
            CLIENT.method_22683().setKeyDown(modifier, false);
        }
    }

    static void ctrl(int key) {
        key(key, 341);
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            screen().method_25400(c, 0);
        }
    }

    /** The n-th widget whose label is the given text. */
    static class_339 widget(String label, int n) {
        for (class_364 child : screen().method_25396()) {
            if (child instanceof class_339 widget && widget.getMessage().getString().equals(label) && n-- == 0) {
                return widget;
            }
        }
        throw new AssertionError("No widget " + label);
    }

    static void press(String label) {
        press(label, 0);
    }

    static void press(String label, int n) {
        class_339 widget = widget(label, n);
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    static String editorText() {
        for (class_364 child : screen().method_25396()) {
            if (child instanceof class_342 editor) {
                return editor.method_1882();
            }
        }
        throw new AssertionError("No cell editor");
    }

    // With default sizes at the default 125% zoom, columns are 80 and rows 25 GUI pixels, below a 25 px header.
    static double cellX(int column) {
        return 45 + 80 * column + 40;
    }

    static double cellY(int row) {
        return 155 + 25 * row + 12;
    }

    static void clickCell(int row, int column) {
        click(cellX(column), cellY(row), 0);
    }

    /** Shift+click: grows the selection from the active cell. */
    static void shiftClickCell(int row, int column) {
        CLIENT.method_22683().setKeyDown(340, true);
        clickCell(row, column);
        CLIENT.method_22683().setKeyDown(340, false);
    }

    /** Types into the active cell and commits with Enter. */
    static void enter(int row, int column, String input) {
        clickCell(row, column);
        type(input);
        key(257);
    }

    static Object field(String name) {
        try {
            Field field = SpreadsheetScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static WorkbookManager manager() {
        return (WorkbookManager) field("manager");
    }

    static String status() {
        return (String) field("status");
    }

    static String text(int row, int column) {
        return manager().getCellText((Integer) field("sheetIndex"), row, column);
    }

    /** The screen as painted, at the window's pixel size; GUI point (x, y) is pixel (x, y) * scale. */
    static BufferedImage render(int mouseX, int mouseY) {
        BufferedImage image = new BufferedImage(1280, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        double scale = CLIENT.method_22683().getScaleFactor();
        graphics.scale(scale, scale);
        screen().method_25394(new class_332(graphics), mouseX, mouseY, 0);
        graphics.dispose();
        return image;
    }

    static XSSFWorkbook reopen(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }
}
