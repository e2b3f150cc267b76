package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * EditText whose minimum width and text size follow the scale base held by ScreenScale, computed
 * from the unscaled values declared in the layout XML.
 */
@SuppressLint("AppCompatCustomView")
public class AdjustEditText extends EditText {
    private static final String TAG = "AdjustEditText";

    private final ViewLayoutHelper scaler = new ViewLayoutHelper(this);

    private float baseMinWidth;
    private int scaledMinWidth;

    private float baseTextSize;
    private int scaledTextSize;

    public AdjustEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Layout preview has no ScreenScale, and without one the base values stay zero and are
        // never read.
        if (this.isInEditMode() || !hasScaler()) {
            return;
        }
        scaler.readAttributes(attrs);

        // Unscaled values as declared in the layout XML
        baseMinWidth = scaler.readDimension("minWidth", attrs);
        baseTextSize = scaler.readDimension("textSize", attrs);
    }

    private boolean hasScaler() {
        return scaler != null && ScreenScale.getInstance() != null;
    }

    public void applyScale() {
        if(this.isInEditMode() || !hasScaler()) {
            return;
        }
        scaler.setScale(ScreenScale.getInstance().getScale());
        scaler.applyLayout();
        scaler.applyPadding();

        // Only touch the view when the scaled value actually changed
        if (scaledMinWidth != scaler.toPixels(baseMinWidth)) {
            scaledMinWidth = scaler.toPixels(baseMinWidth);
            setMinWidth(scaledMinWidth);
        }

        // setTextSize with pixel units makes the scaled integer the final size, so the device
        // density is not applied a second time.
        if (scaledTextSize != scaler.toPixels(baseTextSize)) {
            scaledTextSize = scaler.toPixels(baseTextSize);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        DebugLog.logDebug(TAG, "called");

        super.onAttachedToWindow();
        applyScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs on every draw so that a later change to the scale base takes effect without
        // re-attaching the view.
        applyScale();

        super.onDraw(canvas);
    }
}
