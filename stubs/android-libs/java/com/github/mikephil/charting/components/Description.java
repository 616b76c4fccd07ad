// A small stand-in for MPAndroidChart's Description, a library not served by any registry: the text
// a LineChart draws at a position in pixels, with a size in dp, a colour and an alignment.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

public class Description {
    private String mText = "";
    private int mTextColor = Color.BLACK;
    private float mTextSize = 8f;
    private float mX, mY;
    private Paint.Align mTextAlign = Paint.Align.RIGHT;
    private boolean mEnabled = true;

    public void setText(String text) { mText = text; }
    public void setTextColor(int color) { mTextColor = color; }
    public void setTextSize(float sizeDp) { mTextSize = sizeDp; }
    public void setTextAlign(Paint.Align align) { mTextAlign = align; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public String getText() { return mText; }
    public int getTextColor() { return mTextColor; }
    public float getTextSize() { return mTextSize; }
    public Paint.Align getTextAlign() { return mTextAlign; }
    public boolean isEnabled() { return mEnabled; }
    public float getX() { return mX; }
    public float getY() { return mY; }
}
