/*
 * Animates a view's layout height in a straight line between two values. setParams must run before
 * the animation starts, or both heights stay 0.
 */
package com.garledor.NativeMapView;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from one value to another.
 */
public class MapResizeAnimation extends Animation {

    private final View view;
    private int fromHeight;
    private int toHeight;

    public MapResizeAnimation(View view) {
        this.view = view;
    }

    public void setParams(int fromHeight, int toHeight) {
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, from 200 to 600 at interpolatedTime 0.25 gives 200 + 400 × 0.25 = 300. The
        // cast truncates toward zero.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // True tells the framework that the view's bounds change while this runs.
        return true;
    }
}
