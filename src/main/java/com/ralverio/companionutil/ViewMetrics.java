package com.ralverio.companionutil;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads layout dimensions from XML attributes once and reapplies them as pixels multiplied by a
 * changeable scale factor.
 */
public class ViewMetrics {
  private View view;
  private int paddingTopPx;
  private int paddingLeftPx;
  private int paddingRightPx;
  private int paddingBottomPx;
  private float marginBottom;
  private float marginRight;
  private float marginTop;
  private float marginLeft;
  private float paddingBottom;
  private float paddingRight;
  private float paddingTop;
  private float paddingLeft;
  private float layoutHeight;
  private float layoutWidth;
  private float density;
  private float scale = 1.0f;
  private float scaledDensity;

  public ViewMetrics(View view) {
    this.view = view;
    // Cached at construction; a later configuration change to display density is not seen.
    this.density = this.view.getResources().getDisplayMetrics().density;
    this.scaledDensity = this.view.getResources().getDisplayMetrics().scaledDensity;
  }

  /**
   * Read resolution-based diemsions.
   * 
   * @param name
   *          name of the attribute
   * @param attributes
   *          attributes of the view
   * @return converted dimension to pixels
   */
  public float readDimension(String name, AttributeSet attributes) {
    return readDimension("http://schemas.android.com/apk/res/android", name, attributes);
  }

  /**
   * Read resolution-based diemsions.
   * 
   * @param namespace
   *          namespace of the attribute
   * @param name
   *          name of the attribute
   * @param attributes
   *          attributes of the view
   * @return converted dimension to pixels
   */
  public float readDimension(String namespace, String name, AttributeSet attributes) {
    // Missing attributes read as 0, which applyMargins then leaves as a 0 size.
    String value = attributes.getAttributeValue(namespace, name);
    if (value == null) {
      return 0.0f;
    }

    // Suffix order matters: "dip" must be tested before "dp", or "10dip" would leave "10di" and
    // fail to parse.
    if (value.endsWith("px")) {
      value = value.replace("px", "");
      return Float.parseFloat(value);
    } else if (value.endsWith("pt")) {
      value = value.replace("pt", "");
      // Points are 1/72 inch and a density of 1 is 160 dpi, so 9pt at density 2 gives 9 * 2 * 160
      // / 72 = 40 px.
      return Float.parseFloat(value) * density * 160 / 72;
    } else if (value.endsWith("dip")) {
      value = value.replace("dip", "");
      return Float.parseFloat(value)	* density;
    } else if ((value.endsWith("dp"))) {
      value = value.replace("dp", "");
      return Float.parseFloat(value) * density;
    } else if ((value.endsWith("sp"))) {
      value = value.replace("sp", "");
      return Float.parseFloat(value) * scaledDensity;
    } else {
      // Values with no known suffix, and symbolic ones such as "match_parent", go straight to
      // parseFloat and throw NumberFormatException on non-numeric text.
      return Float.parseFloat(value);
    }
  }

  /**
   * Apply the margins to the view.
   */
  public void applyMargins() {
    // Assumes the parent supplies MarginLayoutParams; other params types make this cast throw.
    ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    // Only positive sizes are scaled; zero or negative values pass through unchanged.
    int height = (layoutHeight > 0 ? toPixels(layoutHeight) : (int) layoutHeight);
    int width  = (layoutWidth  > 0 ? toPixels(layoutWidth) : (int) layoutWidth);
    boolean sizeChanged = layout.height != height || layout.width != width;
    layout.height = height;
    layout.width  = width;

    // setLayoutParams triggers a new layout, so it is called only when the size or a margin actually
    // changed.
    if (sizeChanged || layout.leftMargin != toPixels(marginLeft) || layout.rightMargin != toPixels(marginRight)
        || layout.topMargin  != toPixels(marginTop) || layout.bottomMargin != toPixels(marginBottom)) {
      layout.leftMargin		= toPixels(marginLeft);
      layout.rightMargin	= toPixels(marginRight);
      layout.topMargin		= toPixels(marginTop);
      layout.bottomMargin	= toPixels(marginBottom);
      view.setLayoutParams(layout);
    }
  }

  /**
   * Set the scale factor for the view.
   * 
   * @param scale
   *          scale factor
   */
  public void setScale(final float scale) {
    this.scale = scale;
  }

  /**
   *  Read all the attributes of the view.
   * 
   * @param attributes
   *          the source attributes
   */
  public void readAttributes(AttributeSet attributes) {
    // Read all margins
    layoutHeight = readDimension("layout_height"	, attributes);
    layoutWidth	 = readDimension("layout_width"		, attributes);
    marginLeft   = readDimension("layout_marginLeft"	, attributes);
    marginRight  = readDimension("layout_marginRight"	, attributes);
    marginTop    = readDimension("layout_marginTop"	, attributes);
    marginBottom = readDimension("layout_marginBottom"	, attributes);

    // Read all paddings
    paddingLeft	 = readDimension("paddingLeft"		, attributes);
    paddingRight = readDimension("paddingRight"		, attributes);
    paddingTop   = readDimension("paddingTop"		, attributes);
    paddingBottom= readDimension("paddingBottom"	, attributes);
  }

  /**
   * Convert a dimension value to pixels.
   * 
   * @param value
   *          value to scale
   * @return value multiplied by the scale factor
   */
  public int toPixels(final float value) {
    // Truncates toward zero, so 2.9 px becomes 2 and small negatives become 0.
    return (int) (value * this.scale);
  }
  
  /**
   * Apply the padding to the view.
   */
  public void applyPadding() {
    // Compares against the last applied pixel values, not the view's current padding, so padding
    // set elsewhere is overwritten only when the scaled values change.
    if (this.paddingLeftPx != toPixels(this.paddingLeft) ||
        this.paddingTopPx != toPixels(this.paddingTop) ||
        this.paddingRightPx != toPixels(this.paddingRight) || 
        this.paddingBottomPx != toPixels(this.paddingBottom)) {
      
      this.paddingLeftPx 	= toPixels(this.paddingLeft);
      this.paddingTopPx 	= toPixels(this.paddingTop);
      this.paddingRightPx	= toPixels(this.paddingRight);
      this.paddingBottomPx	= toPixels(this.paddingBottom);
      
      this.view.setPadding(
          toPixels(this.paddingLeft), 
          toPixels(this.paddingTop), 
          toPixels(this.paddingRight), 
          toPixels(this.paddingBottom));
    }
  }
}
