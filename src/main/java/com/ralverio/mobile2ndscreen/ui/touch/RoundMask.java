/*
 * Hit-tests points against a fixed rounded pattern laid over a grid of 10 dp cells, starting at
 * the origin.
 */
package com.ralverio.mobile2ndscreen.ui.touch;

public class RoundMask {
	
	/**
	 * Ten columns by ten rows covering 100 dp square. The shape is clear at the corners and along
	 * the last row and the right column.
	 */
	private final static String[] rows = {
		"0011111000",
		"0111111100",
		"0111111110",
		"1111111110",
		"1111111110",
		"1111111110",
		"0111111110",
		"0111111100",
		"0001111000",
		"0000000000",
	};

	private BitmapGrid grid;

	public RoundMask(int densityDpi) {
		grid = new BitmapGrid(densityDpi, 10, rows);
	}
	
	public boolean contains(float x, float y) {
		return grid.isSet(x,  y);
	}

	public boolean excludes(float x, float y) {
		return !contains(x, y);
	}
	
}
