/*
 * Slides a ViewGroup by animating one of its margins from startOffset to endOffset on each frame,
 * then setting the layout parameters again and requesting layout. One of prepareForAnimation's
 * overloads must run before the animation starts, to set the duration, the offsets and the width
 * to keep. The side given to the constructor decides which margin changes.
 */
package com.garletra.redkite.util;

import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PanelSlideAnimation extends Animation {
    ViewGroup view;
    int margin;
    public float endOffset;
    public float startOffset;
    float originalWidth;
    float originalHeight;

    /**
     * Side values passed to the constructor; any other value changes no margin but still pins the
     * width.
     */
    public static final int LEFT_MARGIN = 0;
    public static final int RIGHT_MARGIN = 1;
    public static final int TOP_MARGIN = 2;
    public static final int BOTTOM_MARGIN = 3;

    public PanelSlideAnimation(ViewGroup v, int side) {
        view = v;
        margin = side;
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Reads the measured size when called, so the view must already have been measured, or the
     * width recorded is zero.
     */
    public void prepareForAnimation(long millis, float start, float end) {
        this.setDuration(millis);
        this.originalWidth = view.getMeasuredWidth();
        this.originalHeight = view.getMeasuredHeight();
        startOffset = start;
        endOffset = end;
    }

    /**
     * Accepts a width from the caller, useful when the view's current measured width is not the
     * one that should be kept.
     */
    public void prepareForAnimation(long millis, float start, float end, float originalWidth) {
        this.setDuration(millis);
        this.originalWidth = originalWidth;
        this.originalHeight = view.getMeasuredHeight();
        startOffset = start;
        endOffset = end;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A linear blend of the two offsets at the interpolated time. For example, start 0, end
        // 300 and time 0.5 give 150; the time has already passed through the accelerate-decelerate
        // curve.
        int offset = (int) (endOffset * interpolatedTime + startOffset * (1 - interpolatedTime));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (margin) {
            case LEFT_MARGIN:
                lp.leftMargin = offset;
                break;
            case RIGHT_MARGIN:
                // The left and right margins move by the same amount with opposite signs; the
                // bottom side does the same with top and bottom.
                lp.leftMargin = -offset;
                lp.rightMargin = offset;
                break;
            case TOP_MARGIN:
                lp.topMargin = offset;
                break;
            case BOTTOM_MARGIN:
                lp.topMargin = -offset;
                lp.bottomMargin = offset;
                break;
        }
        // The width is fixed to the recorded value so that changing a margin moves the view
        // instead of resizing it.
        lp.width = (int) originalWidth;

        view.setLayoutParams(lp);

        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
