// A small stand-in for MPAndroidChart's XAxis, a library not served by any registry: the range the
// stand-in LineChart draws its lines across, and what else the app sets.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private float mMinimum, mMaximum = 1f;
    private boolean mDrawLabels = true;
    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setAxisMinimum(float min) { mMinimum = min; }
    public void setAxisMaximum(float max) { mMaximum = max; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public void setPosition(XAxisPosition position) { mPosition = position; }

    public float getAxisMinimum() { return mMinimum; }
    public float getAxisMaximum() { return mMaximum; }
}
