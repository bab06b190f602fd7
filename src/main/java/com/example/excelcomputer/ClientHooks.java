package com.example.excelcomputer;

/**
 * Client-only actions that common code (the block and the item) may trigger. The client entry point
 * fills them in; on a dedicated server they stay no-ops, so nothing client-side is loaded there.
 */
public final class ClientHooks {
    public static Runnable openWorkbookPicker = () -> {};

    private ClientHooks() {}
}
