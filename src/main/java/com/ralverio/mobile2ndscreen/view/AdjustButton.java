/*
 * Button that rescales its layout, padding, minimum width and text size by the factor from
 * ScreenScale. Attributes are read once in the constructor through ViewLayoutHelper, and the
 * scaled values are applied when the view is attached and again before each draw.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.ralverio.mobile2ndscreen.log.DebugLog;

@SuppressLint("AppCompatCustomView")
public class AdjustButton extends Button{
    private static final String TAG = "AdjustButton";
    private final ViewLayoutHelper adjuster = new ViewLayoutHelper(this);
    private float minWidthValue;
    private int appliedMinWidth;
    private float textSizeValue;
    private int appliedTextSize;

    public AdjustButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without a ScreenScale instance, or in the layout editor, no attributes are read and the
        // stored sizes stay 0.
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

    private void applyAdjustment() {
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.setScale(ScreenScale.getInstance().getScale());
        adjuster.applyLayout();
        adjuster.applyPadding();

        // appliedMinWidth and appliedTextSize hold the last pixel values set, so setMinWidth and
        // setTextSize, which request a new layout, run from onDraw only when the scaled value
        // differs.
        if (appliedMinWidth != adjuster.toPixels(minWidthValue)) {
            appliedMinWidth = adjuster.toPixels(minWidthValue);
            setMinWidth(appliedMinWidth);
        }

        if (appliedTextSize != adjuster.toPixels(textSizeValue)) {
            appliedTextSize = adjuster.toPixels(textSizeValue);
            // COMPLEX_UNIT_PX takes the size as raw pixels, so the platform does not scale it
            // again by display density.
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
