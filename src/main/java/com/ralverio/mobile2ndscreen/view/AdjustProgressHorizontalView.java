/*
 * Horizontal variant of ProgressAnimationView that supplies its own layout and keeps the inherited
 * exclusion pattern and image list.
 */
package com.ralverio.mobile2ndscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralverio.mobile2ndscreen.R;

public class AdjustProgressHorizontalView extends ProgressAnimationView {

    public AdjustProgressHorizontalView(Context context) {
        super(context);
    }

    public AdjustProgressHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustProgressHorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[][] getExclusionPattern() {
        return super.getExclusionPattern();
    }

    @Override
    protected final int[] getImageIdList() {
        return super.getImageIdList();
    }

    @Override
    protected View inflateLayout(Context context) {
        // With this view as root, inflate attaches the layout's contents to it and returns this
        // view, not the inflated child.
        return LayoutInflater.from(context).inflate(R.layout.layout_progress_horizontal_view, this);
    }
}
