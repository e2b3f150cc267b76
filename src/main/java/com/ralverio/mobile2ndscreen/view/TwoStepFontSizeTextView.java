/*
 * Sizes a single-line TextView to its text. It measures the text at textSize; if that fits
 * borderWidth, it keeps that size and sets the width to the text plus both margins. Otherwise it
 * switches to textSizeSmall and, only when even that is wider than trueMaxWidth, splits the text
 * into two lines. updateTextLayout runs on attach and before each draw, and returns early once the
 * width matches or the text holds a newline.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.log.DebugLog;

/**
 * This class fixes the width of TextView to be the final width.
 * 
 * <p>Text in this view will be
 * <ul>
 *   <li>Larger only when the width of text does not exceed the limit of width.</li>
 *   <li>Smaller only when the width of text exceeds the limit.</li>
 * </ul>
 */
@SuppressLint("AppCompatCustomView")
public class TwoStepFontSizeTextView extends TextView {

    private static final String TAG = TwoStepFontSizeTextView.class.getSimpleName();

    private ViewLayoutHelper layoutAdjuster = new ViewLayoutHelper(this);
    private float borderWidth;
    private float borderMargin;
    private float textSize;
    private float textSizeSmall;
    private float otherPartsSize;
    private int trueMaxWidth;
    private int currentWidth;

    public TwoStepFontSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Screen width minus other parts and both margins; for example 1080 px, 200 px and two 16
        // px margins give 848 px. readAttributes must run first, and in the layout editor the
        // limit is the full screen width.
        trueMaxWidth = (int) (ViewLayoutHelper.getScreenWidth(context) - otherPartsSize - (borderMargin * 2.0f));
        setMaxWidth(trueMaxWidth);
        DebugLog.logDebug(TAG, "Init : mTrueMaxWidth=" + trueMaxWidth);
    }

    private void updateTextLayout() {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        String text = getText().toString();

        float normalTextWidth = paint.measureText(text);

        // Skips the work when the width already matches the large single-line layout, so redraws
        // do not call setWidth again.
        if (currentWidth == (int) ((borderMargin * 2.0f) + normalTextWidth)) {
            return;
        }

        if (text.contains("\n")) {
            /* Text is already split into lines. */
            return;
        }

        if (normalTextWidth <= borderWidth) {
            currentWidth = (int) (normalTextWidth + (borderMargin * 2.0f));

            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            setWidth(currentWidth);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);

            paint.setTextSize(textSizeSmall);
            float smallTextWidth = paint.measureText(text);

            String mainText = null;
            String subText = null;
            int pos = 0;

            // If the small text fits trueMaxWidth, it stays on one line and the width is left
            // unchanged.
            if (smallTextWidth > trueMaxWidth) {
                // breakText returns how many characters fit in trueMaxWidth at the small size.
                pos = paint.breakText(text, true, trueMaxWidth, null);
                DebugLog.logInfo(TAG, "breakText=" + pos + "(" + trueMaxWidth + ")");

                /* find ':' as the divider */
                if (text.contains(": ")) {
                    // A ': ' anywhere in the text wins over the break point, and the colon stays
                    // on the first line: 'Title: subtitle' becomes 'Title:' and 'subtitle'.
                    pos = text.indexOf(": ");
                } else {
                    /* find 'space' as the divider */
                    int updatedPos = text.substring(0, Math.max(pos - 1, 0)).lastIndexOf(" ");
                    // Uses the last space before the break point; when there is no space, or only
                    // one at index 0, the breakText count stays and the first line takes pos + 1
                    // characters.
                    if (0 < updatedPos) {
                        /* split right after the space */
                        pos = updatedPos;
                    }
                }

                mainText = text.substring(0, pos + 1).trim();
                subText = text.substring(pos + 1).trim();

                setText(mainText + "\n" + subText);

                // The new width follows the wider of the two lines plus both margins.
                smallTextWidth = Math.max(paint.measureText(mainText), paint.measureText(subText));

                currentWidth = (int) (smallTextWidth + (borderMargin * 2.0f));

                setWidth(currentWidth);
                DebugLog.logInfo(TAG, "mSetMaxWidth=" + currentWidth + "mBorderMargin=" + borderMargin);
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        if (isInEditMode()) {
            return;
        }

        layoutAdjuster.readAttributes(attrs);

        // These four attributes are read without a namespace, while textSize comes from the
        // android namespace; a missing attribute reads as 0.
        this.borderWidth = layoutAdjuster.readDimensionAttribute(null,
                                                                 "border",
                                                                 attrs);
        this.borderMargin = layoutAdjuster.readDimensionAttribute(null,
                                                                  "borderMargin",
                                                                  attrs);
        this.textSize = layoutAdjuster.readDimension("textSize",
                                                     attrs);
        this.textSizeSmall = layoutAdjuster.readDimensionAttribute(null,
                                                                   "textSizeSmall",
                                                                   attrs);
        this.otherPartsSize = layoutAdjuster.readDimensionAttribute(null,
                                                                    "otherPartsSize",
                                                                    attrs);
        DebugLog.logInfo(TAG, "Border="
                + borderWidth
                + ",Margin=" + borderMargin
                + ",TextSize=" + textSize
                + ",TextSizeSmall=" + textSizeSmall
                + ",OtherPartsSize=" + otherPartsSize);
    }

    @Override
    protected void onAttachedToWindow() {
        DebugLog.logVerbose(TAG, "called");
        super.onAttachedToWindow();
        updateTextLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateTextLayout();
        super.onDraw(canvas);
    }

}
