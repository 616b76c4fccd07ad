// A small stand-in for MPAndroidChart's Legend, a library not served by any registry: it keeps
// what the app sets; the stand-in LineChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm { CIRCLE }

    private LegendForm mForm;
    private float mFormSize;
    private int mTextColor;

    public void setForm(LegendForm form) { mForm = form; }
    public void setFormSize(float size) { mFormSize = size; }
    public void setTextColor(int color) { mTextColor = color; }
}
