/*
 * Accepts a touch point only inside a strip whose horizontal limits sit 20 px in from 0 and from
 * the given height, and which runs from 0 down to 60 dp in pixels.
 */
package com.ralverio.mobile2ndscreen.ui.touch;

import com.ralverio.mobile2ndscreen.log.DebugLog;

public class Boundary {
	
	private final static String tag = "b";
	private float maxX;
	private float minX;
	private float maxY;
	
	public Boundary(int densityDpi, int height) {
		// 60 dp in pixels; at 320 dpi this is 120.
		maxY = densityDpi * 60f / 160;
		// The x limit is taken from the height argument as passed in.
		maxX = height - 20;
		minX = 20;
	}
	
	public boolean isInside(float x, float y) {
		DebugLog.logDebug(tag, x + "," + y);
		if (x<minX) {
			return false;
		}
		if (x>maxX) {
			return false;
		}
		if (y<0.0f) {
			return false;
		}
		if (y>maxY) {
			return false;
		}

		return true;
	}
	
	public boolean isOutside(float x, float y) {
		return !isInside(x, y);
	}

}
