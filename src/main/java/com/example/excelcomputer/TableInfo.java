package com.example.excelcomputer;

import java.util.Set;

/**
 * A snapshot of an Excel table, or of a sheet's AutoFilter range when isTable is false. Bounds are
 * 0-based and inclusive; filteredColumns holds offsets from left.
 */
public record TableInfo(String name, boolean isTable, int top, int left, int bottom, int right, String style,
                        boolean filterButtons, boolean bandedRows, Set<Integer> filteredColumns) {
    /** A column's filter: allowed holds the values a value filter lets through, "" standing for blanks. */
    public record FilterState(boolean active, boolean custom, Set<String> allowed) {}

    public boolean contains(int row, int column) {
        return row >= top && row <= bottom && column >= left && column <= right;
    }
}
