/*
 * Follows one touch from its start point, records the control zone it began in, and holds a
 * gesture that is either set by the caller or derived from movement. The caller feeds positions
 * through setCurrentPoint and then calls updateGesture, which picks the dominant axis since the
 * last update and moves the start point forward, so each call measures only the latest step. Both
 * setGesture and updateGesture keep the gesture they replace as the previous one.
 */
package com.ralverio.mobile2ndscreen.ui.touch;

import android.annotation.SuppressLint;
import android.graphics.PointF;

/**
 * Class to track the position and gesture of a simple finger interaction starting in a directable control
 */
@SuppressLint("RtlHardcoded")
public class TouchTracker {
	public enum Zone {NONE,DIRECTION,PS,BACK,OPTION}
	public enum Gesture {NONE, KEY_ENTER, KEY_OFF, CANCEL, UP, DOWN, RIGHT, LEFT};
	
	
	private Zone zone;
	private float startX;
	private float startY;
	private float currentX;
	private float currentY;
	private Gesture gesture;
	private Gesture previousGesture;
	private long startTime;
	
	public TouchTracker(Zone zone, float x, float y, long calledTime) {
		this.startX = x;
		this.startY = y;
		this.currentX = x;
		this.currentY = y;
		this.startTime = calledTime;
		this.gesture = Gesture.NONE;
		this.zone = zone;
		this.previousGesture = Gesture.NONE;
	}
	
	/**
	 * A negative gap, such as a time earlier than the start, is clamped to 0.
	 */
	public long elapsedSince(long calledTime) {
		long elapsed = calledTime - startTime;
		return elapsed < 0 ? 0 : elapsed;
	}
	
	public PointF getCurrentPoint() {
		return new PointF(currentX, currentY);
	}
		
	public void setCurrentPoint (float x, float y){
		this.currentX = x;
		this.currentY = y;
	}
	
	public void setGesture (Gesture gesture){
		this.previousGesture = this.gesture;
		this.gesture = gesture;
	}
	
	public Gesture getGesture (){
		return gesture;
	}
	
	public boolean isGesture(Gesture gesture) {
		return (this.gesture == gesture);
	}
	
	public Zone getZone(){
		return zone;
	}
	
	public Gesture getPreviousGesture() {
		return previousGesture;
	}
	
	/**
	 * Straight-line distance from the start point. Right after updateGesture this is 0 until the
	 * point moves again, because the start point has been moved to the current point.
	 */
	public float getDistance() {
		return (float)Math.pow((Math.pow((currentX - startX), 2) + Math.pow((currentY-startY), 2)), 0.5f);
	}
	
	public Gesture updateGesture() {
		float deltaX = currentX - startX; 
		float deltaY = currentY - startY; 
		this.previousGesture = this.gesture;
		// Example: moving from (100,100) to (130,110) gives deltaX 30 and deltaY 10, so the result
		// is RIGHT. Equal magnitudes, including no movement at all, fall to the vertical branch,
		// so a zero move yields DOWN.
		this.gesture = Math.abs(deltaX) > Math.abs(deltaY) ? (deltaX >= 0 ? Gesture.RIGHT : Gesture.LEFT) : (deltaY >= 0 ? Gesture.DOWN : Gesture.UP);
		
		//set start point for next tracking
		this.startX = currentX;
		this.startY = currentY;
		
		// The constructor stores the caller's time, but this reset uses System.currentTimeMillis,
		// so times passed to elapsedSince must come from that same clock.
		if (gesture != previousGesture) {
			this.startTime = System.currentTimeMillis();
		}
		return gesture;
	}

	public boolean isEnterPressed() {
		return isGesture(Gesture.KEY_ENTER);
	}
	public boolean isOffPressed() {
		return isGesture(Gesture.KEY_OFF);
	}
	public boolean isCancelPressed() {
		return isGesture(Gesture.CANCEL);
	}
	public boolean isDirection() {
		return isGesture(Gesture.UP) || isGesture(Gesture.DOWN) || isGesture(Gesture.RIGHT) || isGesture(Gesture.LEFT);
	}
	
	@Override
	public String toString() {
		return "[" + startX + "," + startY + "]," + gesture + "," + startTime;
	}
	
}
