/*
 * TextView that scales its layout, padding, minimum width and text size by ScreenScale's factor,
 * reading the source sizes through ViewLayoutHelper in the constructor and applying them on attach
 * and before each draw.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.log.DebugLog;

@SuppressLint("AppCompatCustomView")
public class AdjustTextView extends TextView {
    private static final String TAG = "AdjustTextView";
    private final ViewLayoutHelper adjuster = new ViewLayoutHelper(this);
    private float minWidthValue;
    private int appliedMinWidth;
    private float textSizeValue;
    private int appliedTextSize;

    public AdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // In the layout editor or without a ScreenScale instance nothing is read, and
        // minWidthValue and textSizeValue stay 0.
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.readAttributes(attrs);
        minWidthValue = adjuster.readDimension("minWidth", attrs);
        textSizeValue = adjuster.readDimension("textSize", attrs);
    }

    private boolean canAdjust() {
        return adjuster != null && ScreenScale.getInstance() != null;
    }

    /**
     * Public, so other code can reapply the scale outside attach and draw; it is skipped under the
     * same conditions as readAttributes.
     */
    public void applyAdjustment() {
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.setScale(ScreenScale.getInstance().getScale());
        adjuster.applyLayout();
        adjuster.applyPadding();

        // The applied values start at 0 and record the last pixel sizes set, so setMinWidth and
        // setTextSize, each of which requests a layout, run only when the scaled size changes
        // rather than on every draw.
        if (appliedMinWidth != adjuster.toPixels(minWidthValue)) {
            appliedMinWidth = adjuster.toPixels(minWidthValue);
            setMinWidth(appliedMinWidth);
        }
        if (appliedTextSize != adjuster.toPixels(textSizeValue)) {
            appliedTextSize = adjuster.toPixels(textSizeValue);
            // The pixel unit keeps the platform from scaling the size again by display density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, appliedTextSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        DebugLog.logVerbose(TAG, "called");
        super.onAttachedToWindow();
        applyAdjustment();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        applyAdjustment();
        super.onDraw(canvas);
    }
}
