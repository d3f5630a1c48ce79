package com.beldevio.android.appexe.UIParts.keyboard;

/**
 * One sampled point of a pen stroke.
 */
public class StrokePoint {
    public float x;
    public float y;
    public float pressure;

    public StrokePoint() {
    }

    public StrokePoint(float x, float y, float pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }
}
