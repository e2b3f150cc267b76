/*
 * Watches the orientation sensor and the display rotation, and reports rotation changes, converted
 * to degrees, to a RotationListener on the main thread. Sensor events post delayed check messages
 * to a main-looper Handler; every check re-arms a 5 s timeout check, and the manual and timeout
 * checks also recompute the natural orientation. Each check ends in notifyIfChanged, which
 * compares the display rotation with the stored one. start creates the sensor listener, so it must
 * run before stop.
 */
package com.ralverio.mobile2ndscreen.image;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * Tracks the display rotation and reports changes in degrees
 * to a RotationListener.
 */
public class OrientationMonitor {
    private static final String logTag = "f";

    private static final int ORIENTATION_DELAY_SHORT = 100;
    private static final int ORIENTATION_DELAY_LONG = 600;
    private static final int ORIENTATION_TIMEOUT = 5 * 1000;

    private static final int ORIENTATION_CHECK_SHORT = 1000;
    private static final int ORIENTATION_CHECK_LONG = 1001;
    private static final int ORIENTATION_CHECK_TIMEOUT = 1002;
    private static final int ORIENTATION_CHECK_MANUAL = 1003;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            boolean inform = false;
            switch (what) {
                case ORIENTATION_CHECK_SHORT:
                case ORIENTATION_CHECK_LONG:
                    handler.removeMessages(ORIENTATION_CHECK_TIMEOUT);
                    handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_TIMEOUT, ORIENTATION_TIMEOUT);
                    break;
                case ORIENTATION_CHECK_MANUAL:
                case ORIENTATION_CHECK_TIMEOUT:
                    handler.removeMessages(ORIENTATION_CHECK_TIMEOUT);
                    handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_TIMEOUT, ORIENTATION_TIMEOUT);

					// A change of natural orientation alone forces a notification even when the
					// rotation value is unchanged.
					int currentRotate = computeScreenOrientation();
					if (screenOrientation != currentRotate) {
						screenOrientation = currentRotate;
						inform = true;
					}
					break;
                default:
                    super.handleMessage(msg);
                    return;
            }
            notifyIfChanged(msg.what, inform);
        }
    };

    private int previousRotation;
    private int currentRotation;
	private int screenOrientation;
	private final Context context;
	private OrientationEventListener orientationListener;
	private boolean enabled;
	private RotationListener listener;
	private WindowManager windowManager;

    public OrientationMonitor(final Context context, final RotationListener lsndr) {
        this.context = context;
        this.listener = lsndr;

		this.windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);

        // Both rotations start equal, so the first report shows the move from the rotation read
        // here.
        this.currentRotation = this.windowManager.getDefaultDisplay().getRotation();
        this.previousRotation = this.currentRotation;
		// Must follow the windowManager assignment because computeScreenOrientation reads the
		// display through it.
		this.screenOrientation = computeScreenOrientation();
		this.enabled = false;
    }

	/**
	 * Maps ROTATION_0, 90, 180 and 270 to 0, 270, 180 and 90 degrees, then adds 90 when the
	 * natural orientation is landscape, wrapping 360 to 0; for example ROTATION_90 gives 270 + 90
	 * = 360, returned as 0, and ROTATION_270 gives 180.
	 */
	private synchronized int rotationToDegrees(int orientation) {
		int rotate = 0;
		switch (orientation) {
			case Surface.ROTATION_90:
				rotate = 270;
				break;
			case Surface.ROTATION_180:
				rotate = 180;
				break;
			case Surface.ROTATION_270:
				rotate = 90;
				break;
		}
		if (Configuration.ORIENTATION_LANDSCAPE == this.screenOrientation) {
			rotate += 90;
			if (360 <= rotate)
				rotate = 0;
		}
		return rotate;
	}

	/**
	 * Does nothing while disabled; otherwise notifies when forced or when the display rotation
	 * differs from currentRotation, shifting current into previous first. Both degree values use
	 * the present screenOrientation.
	 */
	private synchronized void notifyIfChanged(final int what, final boolean force) {
        if (!this.enabled) {
            return;
        }
		int orientation = this.windowManager.getDefaultDisplay().getRotation();
		if (force
				|| orientation != this.currentRotation) {
			DebugLog.logDebug(logTag, "changed by " + what + " >>> " + orientation);
			this.previousRotation = this.currentRotation;
			this.currentRotation = orientation;
			this.listener.onRotationChanged(
					rotationToDegrees(this.previousRotation),
					rotationToDegrees(this.currentRotation));
		}
	}

	/**
	 * At rotation 0 or 180 the configuration shows the natural orientation, and at 90 or 270 it is
	 * swapped; for example ROTATION_90 with a portrait configuration yields LANDSCAPE, and any mix
	 * not matched below yields PORTRAIT.
	 */
	private synchronized int computeScreenOrientation() {
		Configuration configuration = this.context.getResources().getConfiguration();
		int orientation;
		int rotation = this.windowManager.getDefaultDisplay().getRotation();
		if (((Surface.ROTATION_0 == rotation) || (Surface.ROTATION_180 == rotation)) &&
				(Configuration.ORIENTATION_LANDSCAPE == configuration.orientation)) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation))
				&& (Configuration.ORIENTATION_PORTRAIT == configuration.orientation)) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return orientation;
	}

	public synchronized void start() {
		if (this.orientationListener == null) {
			this.orientationListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Short checks are not de-duplicated, so one runs 100 ms after each event; the
					// long check is replaced each time and fires only 600 ms after the last event.
					OrientationMonitor.this.handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_SHORT, ORIENTATION_DELAY_SHORT);
					OrientationMonitor.this.handler.removeMessages(ORIENTATION_CHECK_LONG);
					OrientationMonitor.this.handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_LONG, ORIENTATION_DELAY_LONG);
				}
			};
		}
		// Without a usable sensor, only the manual and timeout checks detect changes.
		if (this.orientationListener.canDetectOrientation()) {
			this.orientationListener.enable();
		}
		// Set before posting the manual check so that this check is allowed to notify.
		this.enabled = true;
		this.handler.sendEmptyMessage(ORIENTATION_CHECK_MANUAL);
		this.handler.removeMessages(ORIENTATION_CHECK_TIMEOUT);
		this.handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_TIMEOUT, ORIENTATION_TIMEOUT);
	}

	/**
	 * Clears every pending check, so no notification follows unless start is called again.
	 */
	public synchronized void stop() {
		this.orientationListener.disable();
		handler.removeMessages(ORIENTATION_CHECK_SHORT);
		handler.removeMessages(ORIENTATION_CHECK_LONG);
		handler.removeMessages(ORIENTATION_CHECK_MANUAL);
		handler.removeMessages(ORIENTATION_CHECK_TIMEOUT);

        this.enabled = false;
	}

	public synchronized void scheduleOrientationCheck() {
		// Replacing the pending manual check collapses repeated calls into one check 500 ms after
		// the last.
		this.handler.removeMessages(ORIENTATION_CHECK_MANUAL);
		this.handler.sendEmptyMessageDelayed(ORIENTATION_CHECK_MANUAL, 500);
	}

	public synchronized int getPreviousDegrees() {
		return rotationToDegrees(previousRotation);
	}

	public synchronized int getCurrentDegrees() {
		return rotationToDegrees(currentRotation);
	}
}
