/*
 * Makes every instance circular by replacing the shape appearance with one whose four corners are
 * half the view's size; any shape set in XML is overwritten when the constructor runs.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * A round image view (avatar).
 */
public class JShapeableImageView extends ShapeableImageView {

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every corner gets a relative size of 0.5, so a square view is drawn as a full circle.
        setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(new RelativeCornerSize(0.5f)).build());
    }
}
