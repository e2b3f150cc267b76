package com.ralverio.mobile2ndscreen.image;

/**
 * Receives the previous and the current screen rotation in degrees.
 */
public interface RotationListener {
    /**
     * Both values are 0, 90, 180 or 270. This is called on the main thread.
     */
    void onRotationChanged(final int previousRotation, final int currentRotation);
}
