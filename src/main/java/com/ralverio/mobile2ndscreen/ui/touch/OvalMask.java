/*
 * Hit-tests points against a fixed oval-shaped pattern laid over a grid of 10 dp cells, starting
 * at the origin.
 */
package com.ralverio.mobile2ndscreen.ui.touch;

public class OvalMask {

	/**
	 * Ten columns by twelve rows, so the mask covers 100 dp by 120 dp. The corners of the first
	 * and eleventh rows are clear, and the last row is entirely clear.
	 */
	private final static String[] rows = {
		"0011111100",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"1111111111",
		"0011111100",
		"0000000000",
	};
	
	private BitmapGrid grid;
	
	public OvalMask(int densityDpi) {
		grid = new BitmapGrid(densityDpi, 10, rows);
	}
	
	public boolean contains(float x, float y) {
		return grid.isSet(x,  y);
	}

	public boolean excludes(float x, float y) {
		return !contains(x, y);
	}
}
