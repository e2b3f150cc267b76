/*
 * An ImageView whose margins and padding are scaled by the display's dp scale. At construction it
 * reads its adjustment attributes into a ViewMetrics, and it reapplies the scaled values on attach
 * and before every draw. Nothing is read or applied in layout edit mode or while DisplayScale has
 * no instance.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 各UI部品構造の幅・高さ・一部余白を設定可能なImageView
 */
@SuppressLint("AppCompatCustomView")
public class CompanionUtilAdjustImageView extends ImageView {

    private static final String TAG = "CompanionUtilAdjustImageView";
    private ViewMetrics adjuster = new ViewMetrics(this);

    public CompanionUtilAdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void applyAdjustments() {

        // 有効判定
        if(isInEditMode() || !canAdjust()) {
            return;
        }

        // The scale is set before margins and padding so both use the current dp factor.
        adjuster.setScale(DisplayScale.getInstance().getDpScale());
        adjuster.applyMargins();
        adjuster.applyPadding();
    }

    /**
     * 自動調節ロジックの初期化
     * attrsパラメータから自動調節パラメータを読み込む
     */
    private void initialize(Context context, AttributeSet attrs) {
        if(!isInEditMode()) {
            if(canAdjust()) {
                adjuster.readAttributes(attrs);
            }
        }
    }

    /**
     * 自動調整機能が有効か否かを示す
     *
     * @return true: 自動調節が可能、false: 自動調節が不能
     */
    private boolean canAdjust() {
        // With no DisplayScale instance yet, no attributes are read and no adjustments are made.
        return (adjuster != null && DisplayScale.getInstance() != null);
    }

    @Override
    protected void onAttachedToWindow() {
        CompanionLog.debug(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        applyAdjustments();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CompanionLog.debug(TAG, "### onDraw ###");
        // Applied before super.onDraw so this frame already uses the updated padding.
        applyAdjustments();
        super.onDraw(canvas);
    }
}
