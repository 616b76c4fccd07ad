// A small stand-in for MPAndroidChart's LineChart, a library not served by any registry: a view
// that draws each data set's line between the x axis' and the left y axis' minimum and maximum,
// and the description text. The other calls only keep what they set.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private int mGridBackgroundColor;
    private boolean mTouchEnabled = true, mDragEnabled = true, mScaleEnabled = true, mPinchZoom;
    private boolean mDrawBorders, mDrawGridBackground;
    private int mAnimateXMillis;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setDrawBorders(boolean enabled) { mDrawBorders = enabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    /**
     * Only stores the duration; unlike MPAndroidChart, which animates the lines in over that time,
     * this stub draws them at once.
     */
    public void animateX(int durationMillis) { mAnimateXMillis = durationMillis; }

    /** No custom view port offsets are kept, so there is nothing to reset. */
    public void resetViewPortOffsets() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        // MPAndroidChart works out any axis range not set from the data. This stub uses only the
        // values set, which default to 0 and 1.
        float xMin = mXAxis.getAxisMinimum(), xMax = mXAxis.getAxisMaximum();
        float yMin = mAxisLeft.getAxisMinimum(), yMax = mAxisLeft.getAxisMaximum();
        // With no data, MPAndroidChart draws its no-data text; this stub draws no line, only the
        // description.
        if (mData != null && xMax > xMin && yMax > yMin) {
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            mPaint.setStyle(Paint.Style.STROKE);
            for (ILineDataSet set : mData.getDataSets()) {
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float x = left + (right - left) * (e.getX() - xMin) / (xMax - xMin);
                    float y = bottom - (bottom - top) * (e.getY() - yMin) / (yMax - yMin);
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                mPaint.setColor(set.getColor());
                mPaint.setStrokeWidth(set.getLineWidth() * density);
                canvas.drawPath(path, mPaint);
            }
            canvas.restore();
        }
        if (mDescription.isEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextSize(mDescription.getTextSize() * density);
            mPaint.setTextAlign(mDescription.getTextAlign());
            canvas.drawText(mDescription.getText(), mDescription.getX(), mDescription.getY(), mPaint);
        }
    }
}
