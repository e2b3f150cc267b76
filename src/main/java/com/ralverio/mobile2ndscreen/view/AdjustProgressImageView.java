/*
 * ImageView that remembers the drawable resource named by its src attribute so the image can be
 * put back after being changed.
 */
package com.ralverio.mobile2ndscreen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class AdjustProgressImageView extends ImageView {
    private int initialImageResId = 0;

    public AdjustProgressImageView(Context context) {
        super(context);
    }

    public AdjustProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readSrcAttribute(attrs);
    }

    public AdjustProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readSrcAttribute(attrs);
    }

    private void readSrcAttribute(AttributeSet attrs) {
        // Matches the attribute by name alone; the id stays 0 when src is absent or is not a
        // resource reference, and also with the one-argument constructor.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("src")) {
                initialImageResId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void restoreInitialImage() {
        // With an id of 0 this sets no drawable, leaving the view without an image.
        setImageResource(initialImageResId);
    }

    public int getInitialImageResourceId() {
        return initialImageResId;
    }
}
