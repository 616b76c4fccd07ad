// A small stand-in for MPAndroidChart's YAxis, a library not served by any registry: the range the
// stand-in LineChart draws its lines across (left axis), and whether the axis is enabled.
package com.github.mikephil.charting.components;

public class YAxis {
    private float mMinimum, mMaximum = 1f;
    private boolean mEnabled = true;

    public void setAxisMinimum(float min) { mMinimum = min; }
    public void setAxisMaximum(float max) { mMaximum = max; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public float getAxisMinimum() { return mMinimum; }
    public float getAxisMaximum() { return mMaximum; }
}
