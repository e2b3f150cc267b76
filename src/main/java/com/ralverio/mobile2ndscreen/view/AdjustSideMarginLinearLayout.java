/*
 * LinearLayout that sets its own width, height and side margins from attributes, scaled by
 * ScreenScale's factor, with separate left and right margins for portrait and landscape.
 * readAttributes stores the unscaled values once; applyMargins converts them to pixels and writes
 * them into the layout params before each measure and on configuration changes. Top and bottom
 * margins are always 0.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdjustSideMarginLinearLayout extends LinearLayout {
    private float layoutWidth;
    private float layoutHeight;
    private float landscapeMarginLeft = 0.0f;
    private float landscapeMarginRight = 0.0f;
    private float landscapeMarginTop = 0.0f;
    private float landscapeMarginBottom = 0.0f;
    private float portraitMarginLeft = 0.0f;
    private float portraitMarginRight = 0.0f;
    private float portraitMarginTop = 0.0f;
    private float portraitMarginBottom = 0.0f;

    private final ViewLayoutHelper adjuster = new ViewLayoutHelper(this);

    public AdjustSideMarginLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.readAttributes(attrs);

        layoutHeight = adjuster.readDimension("layout_height", attrs);
        layoutWidth = adjuster.readDimension("layout_width", attrs);

        // Margin attributes are read with readAndroidDimension and sizes with readDimension; which
        // form each expects is decided by ViewLayoutHelper.
        landscapeMarginLeft = adjuster.readAndroidDimension("landscape_marginLeft", attrs);
        landscapeMarginRight = adjuster.readAndroidDimension("landscape_marginRight", attrs);

        portraitMarginLeft = adjuster.readAndroidDimension("portrait_marginLeft", attrs);
        portraitMarginRight = adjuster.readAndroidDimension("portrait_marginRight", attrs);

        landscapeMarginTop = 0.0f;
        landscapeMarginBottom = 0.0f;
        portraitMarginTop = 0.0f;
        portraitMarginBottom = 0.0f;
    }

    private void applyMargins(boolean isPortrait){
        if (isInEditMode() || !canAdjust()) {
            return;
        }

        adjuster.setScale(ScreenScale.getInstance().getScale());
        // Only padding comes from the helper; width, height and margins are set below from this
        // class's own values.
        adjuster.applyPadding();

        // The parent must supply MarginLayoutParams or this cast throws; previous is a copy of the
        // current size and margins, used to detect a change.
        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
        MarginLayoutParams previous = new MarginLayoutParams(layoutParams);

        // non-positive values are match_parent / wrap_content and are kept as they are
        int height = layoutHeight > 0 ? adjuster.toPixels(layoutHeight) : (int) layoutHeight;
        layoutParams.height = height;

        int width = layoutWidth > 0 ? adjuster.toPixels(layoutWidth) : (int) layoutWidth;
        layoutParams.width = width;

        // The portrait margins apply when the flag is true; otherwise, including a square measure,
        // the landscape ones do.
        if (isPortrait) {
            layoutParams.leftMargin = adjuster.toPixels(portraitMarginLeft);
            layoutParams.rightMargin = adjuster.toPixels(portraitMarginRight);
            layoutParams.topMargin = adjuster.toPixels(portraitMarginTop);
            layoutParams.bottomMargin = adjuster.toPixels(portraitMarginBottom);
        } else {
            layoutParams.leftMargin = adjuster.toPixels(landscapeMarginLeft);
            layoutParams.rightMargin = adjuster.toPixels(landscapeMarginRight);
            layoutParams.topMargin = adjuster.toPixels(landscapeMarginTop);
            layoutParams.bottomMargin = adjuster.toPixels(landscapeMarginBottom);
        }

        // Reassigning the params makes the parent use the new size and margins. It also requests
        // another layout pass, so it is done only when a value changed.
        if (previous.width != layoutParams.width || previous.height != layoutParams.height
                || previous.leftMargin != layoutParams.leftMargin
                || previous.rightMargin != layoutParams.rightMargin
                || previous.topMargin != layoutParams.topMargin
                || previous.bottomMargin != layoutParams.bottomMargin) {
            setLayoutParams(layoutParams);
        }
    }

    private boolean canAdjust() {
        return adjuster != null && ScreenScale.getInstance() != null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the orientation from the new configuration, which may differ from the shape of the
        // space this view is later measured in.
        applyMargins(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Portrait is assumed when the offered height exceeds the width, for example 1080 wide by
        // 1920 high; equal sizes count as landscape. A change of params here requests another
        // layout, in which the parent builds its specs from the new values.
        applyMargins(MeasureSpec.getSize(heightMeasureSpec) > MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
