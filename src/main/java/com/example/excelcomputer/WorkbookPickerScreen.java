package com.example.excelcomputer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Lists the workbooks in the workbook folder; a click opens one in the spreadsheet. */
public class WorkbookPickerScreen extends class_437 {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LIST_Y = 70;

    private final Path folder = workbookFolder();
    private String status = "";

    public WorkbookPickerScreen() {
        super(class_2561.method_43470("Workbooks"));
    }

    /** `<run directory>/excelcomputer`, where the player puts the .xlsx files. */
    static Path workbookFolder() {
        return class_310.method_1551().field_1697.toPath().resolve("excelcomputer");
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("New workbook"), button -> open(nextFreeName()))
                .method_46434(10, 40, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

        List<Path> files;
        try {
            Files.createDirectories(this.folder);
            try (Stream<Path> listing = Files.list(this.folder)) {
                files = listing.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".xlsx"))
                        .sorted().toList();
            }
        } catch (IOException exception) {
            this.status = "Could not read the folder: " + exception.getMessage();
            return;
        }
        this.status = files.isEmpty() ? "No workbooks yet." : "";

        // Files fill a column top to bottom, then continue in the next column.
        int perColumn = Math.max(1, (this.field_22790 - LIST_Y - 10) / (BUTTON_HEIGHT + 4));
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            int x = 10 + (i / perColumn) * (BUTTON_WIDTH + 6);
            int y = LIST_Y + (i % perColumn) * (BUTTON_HEIGHT + 4);
            method_37063(class_4185.method_46430(class_2561.method_43470(file.getFileName().toString()), button -> open(file))
                    .method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
        }
    }

    /** Workbook1.xlsx, Workbook2.xlsx and so on: the first name no file in the folder has. */
    private Path nextFreeName() {
        for (int n = 1; ; n++) {
            Path candidate = this.folder.resolve("Workbook" + n + ".xlsx");
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
    }

    private void open(Path file) {
        this.field_22787.method_1507(new SpreadsheetScreen(file));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background and the buttons come first; the labels sit beside them.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_25294(0, 0, this.field_22789, 26, 0xFF217346);
        graphics.method_25303(this.field_22793, "Excel Computer - open a workbook", 10, 9, 0xFFFFFFFF);
        // The folder is shown so the player knows where to copy their own files.
        graphics.method_25303(this.field_22793, "Folder: " + this.folder.toAbsolutePath(), 10, 30, 0xFFB8DDBF);
        graphics.method_25303(this.field_22793, this.status, BUTTON_WIDTH + 20, 46, 0xFFDDFFE6);
    }
}
