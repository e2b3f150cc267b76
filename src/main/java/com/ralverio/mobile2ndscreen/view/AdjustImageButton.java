/*
 * ImageButton whose layout and padding are scaled through ViewLayoutHelper by the factor from
 * ScreenScale: attributes are read in the constructor, and the scale is applied on attach and
 * before every draw.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ralverio.mobile2ndscreen.log.DebugLog;

@SuppressLint("AppCompatCustomView")
public class AdjustImageButton extends ImageButton {
    private static final String TAG = "AdjustImageButton";
    private final ViewLayoutHelper adjuster = new ViewLayoutHelper(this);

    public AdjustImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Skipped in the layout editor or when ScreenScale has no instance; applyAdjustment makes
        // the same check on each call.
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.readAttributes(attrs);
    }

    private boolean canAdjust() {
        return adjuster != null && ScreenScale.getInstance() != null;
    }

    private void applyAdjustment() {
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        // The scale is read on each call, so a new value from ScreenScale is picked up on the next
        // draw.
        adjuster.setScale(ScreenScale.getInstance().getScale());
        adjuster.applyLayout();
        adjuster.applyPadding();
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
