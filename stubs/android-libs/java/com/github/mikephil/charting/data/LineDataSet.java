// A small stand-in for MPAndroidChart's LineDataSet, a library not served by any registry: it keeps
// the caller's list of entries itself (not a copy), so refilling that list and invalidating the
// chart redraws the new points.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private float mLineWidth = 2.5f;
    private int mHighLightColor;
    private boolean mDrawCircles = true, mHighlightEnabled = true, mDashedLine, mDrawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColor(int color) { mColor = color; }
    public void setLineWidth(float widthDp) { mLineWidth = widthDp; }
    public void setHighLightColor(int color) { mHighLightColor = color; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    public void disableDashedLine() { mDashedLine = false; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }

    @Override public int getEntryCount() { return mEntries.size(); }
    @Override public Entry getEntryForIndex(int index) { return mEntries.get(index); }
    @Override public int getColor() { return mColor; }
    @Override public float getLineWidth() { return mLineWidth; }
}
