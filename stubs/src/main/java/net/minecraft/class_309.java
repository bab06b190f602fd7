// Stand-in for Minecraft's Keyboard, for running the mod outside the game. Not part of the mod.
package net.minecraft;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/** The clipboard: the system one where there is a display, otherwise kept in memory (tests run headless). */
public class class_309 {
    private String memory = "";

    /** getClipboard: "" when the clipboard holds no text. */
    public String method_1460() {
        if (GraphicsEnvironment.isHeadless()) {
            return this.memory;
        }
        try {
            return (String) systemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException | IllegalStateException exception) {
            return "";
        }
    }

    /** setClipboard */
    public void method_1455(String text) {
        if (GraphicsEnvironment.isHeadless()) {
            this.memory = text;
        } else {
            systemClipboard().setContents(new StringSelection(text), null);
        }
    }

    private static Clipboard systemClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
