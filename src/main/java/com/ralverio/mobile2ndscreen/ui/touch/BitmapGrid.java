/*
 * Tests whether a point in pixels falls on a set cell of a grid of '0'/'1' strings, where each
 * cell is a fixed number of dp converted to pixels for the given density.
 */
package com.ralverio.mobile2ndscreen.ui.touch;

public class BitmapGrid {
    private float scale = 1.0f;
    private String[] rows = { "00", "00" };
    
    public BitmapGrid(int densityDpi, int gridCellDp, String[] rows) {
        // Example: at 320 dpi with 10 dp cells, a cell is 10*320/160 = 20 px, so the scale is
        // 0.05. A point at x=45 then maps to column 2.
        this.scale = 1.0f / ((gridCellDp * (float)densityDpi / 160.0f));
        this.rows = rows;
    }
    
    boolean isSet(float x, float y) {
        int col = (int)(x * scale);
        int row = (int)(y * scale);
        // Points outside the grid are never hit.
        if (row >= 0 && row < rows.length && col >= 0 && col < rows[row].length()) {
            // Rows may differ in length, so the column is checked against the length of its own
            // row.
            return rows[row].charAt(col) == '1';
        }
        else {
            return false;
        }
    }
}
