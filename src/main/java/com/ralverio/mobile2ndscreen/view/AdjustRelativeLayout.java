/*
 * RelativeLayout that applies ScreenScale's factor to its own layout and padding via
 * ViewLayoutHelper: sizes are read when constructed and applied on attach and before each draw.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralverio.mobile2ndscreen.log.DebugLog;

public class AdjustRelativeLayout extends RelativeLayout {
    private static final String TAG = "AdjustRelativeLayout";
    private final ViewLayoutHelper adjuster = new ViewLayoutHelper(this);

    public AdjustRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // In the layout editor or without a ScreenScale instance no attributes are read.
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.readAttributes(attrs);
    }

    private boolean canAdjust() {
        return adjuster != null && ScreenScale.getInstance() != null;
    }

    /**
     * Protected so subclasses can reuse it; skipped under the same conditions as readAttributes.
     */
    protected void applyAdjustment() {
        if (isInEditMode() || !canAdjust()) {
            return;
        }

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
        // A ViewGroup with no background may skip onDraw, leaving onAttachedToWindow as the only
        // call that applies the scale.
        applyAdjustment();
        super.onDraw(canvas);
    }
}
