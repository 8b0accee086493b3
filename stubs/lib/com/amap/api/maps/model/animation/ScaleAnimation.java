// Stand-in for AMap's marker ScaleAnimation: scales a marker's icon from one size to another.
// The stand-in has no frames: starting it sets the end scale at once. fillMode 0 (the default)
// keeps the end scale afterwards; any other value returns the icon to its own size.
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public class ScaleAnimation {
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;
    private int repeatCount;
    private int fillMode;
    private Interpolator interpolator;

    public ScaleAnimation(float fromX, float toX, float fromY, float toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    public float getToX() {
        return toX;
    }

    public float getToY() {
        return toY;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getFillMode() {
        return fillMode;
    }

    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
