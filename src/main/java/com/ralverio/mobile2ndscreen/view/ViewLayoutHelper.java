/*
 * Reads layout, margin and padding sizes for one view from its raw XML attribute strings and
 * converts them to pixels with the density captured at construction. It then writes them back
 * scaled by a settable factor. readAttributes must run before applyLayout or applyPadding, or
 * every stored size is 0. Both apply methods compare the scaled values with what is already set
 * and write only when something differs.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewLayoutHelper {

    private View view;

    /**
     * Multiplier applied by toPixels; 1.0 until setScale is called.
     */
    private float scale = 1.0f;

    /**
     * Sizes in pixels as readDimension returns them, before the scale is applied.
     */
    private float layoutHeight;
    private float layoutWidth;
    private float marginLeft;
    private float marginRight;
    private float marginTop;
    private float marginBottom;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;

    /**
     * Last padding written by applyPadding. These start at 0, so if every scaled padding is also
     * 0, setPadding is never called and the view keeps its existing padding.
     */
    private int cachedPaddingLeft;
    private int cachedPaddingTop;
    private int cachedPaddingRight;
    private int cachedPaddingBottom;

    private float density;
    private float scaledDensity;

    public ViewLayoutHelper(View view) {
        this.view = view;

        this.density = this.view.getResources().getDisplayMetrics().density;
        this.scaledDensity = this.view.getResources().getDisplayMetrics().scaledDensity;
    }

    private static Point getDisplaySize(Display display) {
        Point displaySize = new Point();

        display.getSize(displaySize);

        return displaySize;
    }

    @SuppressWarnings("deprecation")
    public static Display getDefaultDisplay2(Context context) {
        return ((WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Width in pixels that Display.getSize reports for the default display.
     */
    public static float getScreenWidth(Context context) {
        return getDisplaySize(getDefaultDisplay2(context)).x;
    }

    public float readDimension(String attributeName,
            AttributeSet attrs) {
        return readDimensionAttribute("http://schemas.android.com/apk/res/android", attributeName,
                attrs);
    }

    /**
     * Returns 0 when the attribute is absent. Otherwise the suffix picks the unit: px as is, pt
     * times density times 160/72, dip or dp times density, sp times scaledDensity, and a bare
     * number as pixels. At density 3, '12dp' gives 36 and '10pt' gives about 66.7. Any other text,
     * such as an unknown suffix, makes parseFloat throw NumberFormatException.
     */
    public float readDimensionAttribute(String namespace, String attributeName,
            AttributeSet attributeSet) {
        String attributeValue = attributeSet.getAttributeValue(namespace, attributeName);

        if (attributeValue == null) {
            return 0;
        }

        float returnValue = 0;
        if (attributeValue.endsWith("px")) {
            returnValue = Float.parseFloat(attributeValue.replace("px", ""));
        } else if (attributeValue.endsWith("pt")) {
            returnValue = Float
                    .parseFloat(attributeValue.replace("pt", ""))
                    * this.density
                    * 160.0f / 72.0f;
        } else if (attributeValue.endsWith("dip")) {
            returnValue = Float.parseFloat(attributeValue.replace("dip", ""))
                    * this.density;
        } else if (attributeValue.endsWith("dp")) {
            returnValue = Float.parseFloat(attributeValue.replace("dp", ""))
                    * this.density;
        } else if (attributeValue.endsWith("sp")) {
            returnValue = Float.parseFloat(attributeValue.replace("sp", ""))
                    * this.scaledDensity;
        } else {
            returnValue = Float.parseFloat(attributeValue);
        }

        return returnValue;
    }

    public void applyLayout() {
        // The cast needs the view's params to be MarginLayoutParams. Positive sizes are scaled,
        // while zero and negative values such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
        // copied unscaled.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.view
                .getLayoutParams();

        params.height = this.layoutHeight > 0.0f ? toPixels(this.layoutHeight)
                : (int) this.layoutHeight;
        params.width = this.layoutWidth > 0.0f ? toPixels(this.layoutWidth)
                : (int) this.layoutWidth;

        boolean marginChanged = params.leftMargin != toPixels(this.marginLeft)
                || params.rightMargin != toPixels(this.marginRight)
                || params.topMargin != toPixels(this.marginTop)
                || params.bottomMargin != toPixels(this.marginBottom);

        // setLayoutParams runs only when a margin differs, so a size change alone is written into
        // the params object without that call.
        if (marginChanged) {

            params.leftMargin = toPixels(this.marginLeft);
            params.rightMargin = toPixels(this.marginRight);
            params.topMargin = toPixels(this.marginTop);
            params.bottomMargin = toPixels(this.marginBottom);

            this.view.setLayoutParams(params);
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void readAttributes(AttributeSet attrs) {

        this.layoutHeight = readDimension("layout_height", attrs);
        this.layoutWidth = readDimension("layout_width", attrs);

        this.marginLeft = readDimension("layout_marginLeft", attrs);
        this.marginRight = readDimension("layout_marginRight", attrs);
        this.marginTop = readDimension("layout_marginTop", attrs);
        this.marginBottom = readDimension("layout_marginBottom", attrs);

        this.paddingLeft = readDimension("paddingLeft", attrs);
        this.paddingRight = readDimension("paddingRight", attrs);
        this.paddingTop = readDimension("paddingTop", attrs);
        this.paddingBottom = readDimension("paddingBottom", attrs);
    }

    /**
     * Reads the attribute without a namespace, the same as readDimensionAttribute with null.
     */
    public float readAndroidDimension(String attributeName,
            AttributeSet attrs) {
        return readDimensionAttribute(null, attributeName, attrs);
    }

    /**
     * Truncates toward zero: 45.9 at scale 1 gives 45.
     */
    public int toPixels(float value) {
        return (int) (value * this.scale);
    }

    public void applyPadding() {

        boolean paddingChanged = this.cachedPaddingLeft != toPixels(this.paddingLeft)
                || this.cachedPaddingTop != toPixels(this.paddingTop)
                || this.cachedPaddingRight != toPixels(this.paddingRight)
                || this.cachedPaddingBottom != toPixels(this.paddingBottom);

        if (paddingChanged) {
            this.cachedPaddingLeft = toPixels(this.paddingLeft);
            this.cachedPaddingTop = toPixels(this.paddingTop);
            this.cachedPaddingRight = toPixels(this.paddingRight);
            this.cachedPaddingBottom = toPixels(this.paddingBottom);

            this.view.setPadding(toPixels(this.paddingLeft), toPixels(this.paddingTop),
                    toPixels(this.paddingRight), toPixels(this.paddingBottom));
        }
    }

}
