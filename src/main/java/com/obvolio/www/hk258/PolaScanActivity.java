/*
 * Runs a timed voltage sweep on the connected device and plots the measured current as it arrives.
 * onCreate builds a 1035-row table that maps each one-second step to a DA voltage and to a
 * position 0–199 in nScanTable. scanThread walks those steps: it sets the voltage, stores the
 * reading in nScanTable and posts "NewData<step>" to dataHandler, which updates the texts and
 * redraws ScanChart on the UI thread. Rising positions 0–100 and falling positions 101–199 are
 * paired by equal voltage, so one position shows both currents as I1 and I2. The last step stores
 * a recommended voltage in row 1034, which later chart touches overwrite; bScanDone tells a
 * running sweep from a finished one in all of these.
 */
package com.obvolio.www.hk258;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class PolaScanActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "PolaScanActivity";
    private HKYApp gApp;
    ScanChart mChart;
    private TextView mText;
    private TextView mTextTime, mTextI1, mTextI2, mTextVotage;

    private Button btnnext;
    private boolean bScanDone = true;
    /**
     * Position 0–199 whose currents the labels show and where the cursor sits after a sweep; the
     * handler sets it from column 1 of the posted row, and touches set it to 0–100.
     */
    private int nScanPos = 0;
    /**
     * Last position written by the worker, which DrawScanLine uses as the count of positions to
     * draw; set to 200 at the final step so every position counts as measured.
     */
    private int nThreadScanPos = 0;
    /**
     * Step index 0–1034 into voltTable; it stays -1 until a sweep starts, which keeps the time
     * label and the touch current readout off.
     */
    private int nThreadScanPos1035 = -1;
    /**
     * Measured current per position; only positions 0–199 are written and read here, in the Y-axis
     * units where 10000 is one μA label step.
     */
    private int nScanTable[];

    //扫描电压表：0-18 200mv；19-23 200mv停滞；24-523 200mv-1500mv；524-543 停滞；544-1033 下降沿
    private int voltTable[][]; //nVoltTable[x][0]=电压值 nVoltTable[x][1]在nScanTable表中的
    //index
    private int oldVolt;

    private scanThread mThread;

    /**
     * Bound to the thread that constructs the activity, so worker and touch messages are handled
     * in order on the UI thread; only strings starting with "NewData" followed by a step index
     * 0–1034 are acted on.
     */
    final Handler dataHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            float fRecommendI1, fRecommendI2;
            String str = (String) msg.obj;
            if (str.substring(0, 7).equals("NewData")) {
                int nIndex;
                try {
                    nIndex = Integer.parseInt(str.substring(7));
                } catch (NumberFormatException e) {
                    gApp.showtips(getString(R.string.failed_wrong_number));

                    return; /* fail here */
                }
                // Column 1 maps the step to a position; e.g. step 700 falls in the 32nd falling
                // group, position 102+31 = 133.
                nScanPos = voltTable[nIndex][1];
                fRecommendI1 = -1;
                fRecommendI2 = -1;
                // Live steps: a falling position p pairs with rising position 200−p at the same
                // voltage, e.g. 133 and 67 are both 1071 mV, giving I1 from the rising and I2 from
                // the falling reading.
                if (nIndex < 1034) {
                    if (nScanPos <= 100) {
                        fRecommendI1 = nScanTable[nScanPos] / 10000f;
                    } else {
                        fRecommendI1 = nScanTable[200 - nScanPos] / 10000f;
                        fRecommendI2 = nScanTable[nScanPos] / 10000f;
                    }
                } else {
                    // Step 1034 is the recommended or touched point; a side is shown only if its
                    // position was already measured, and nThreadScanPos is 200 after a complete
                    // sweep.
                    if (200 - nScanPos < nThreadScanPos) {
                        fRecommendI1 = nScanTable[200 - nScanPos] / 10000f;
                    }
                    if (nScanPos < nThreadScanPos) {
                        fRecommendI2 = nScanTable[nScanPos] / 10000f;
                    }
                    Log.d(TAG, "Scan End.");
                }
                // The label counts steps, which the worker paces at one per second.
                if(nThreadScanPos1035>=0)
                    mTextTime.setText("Time(s): "+(nIndex+1)+"/1035");
                // Rows 0–18 hold the start voltage, so a sweep redraws from step 19; after the
                // sweep only step 1034 redraws.
                if ((!bScanDone && nIndex >= 19) || (bScanDone && nIndex == 1034)) {
                    mChart.invalidate();
                    int nVolt = voltTable[nIndex][0];
                    mTextVotage.setText("V: " + nVolt + getString(R.string.unit_volate_mv));
                }

                // Before any sweep has run, a touch moves the cursor and voltage but leaves I1 and
                // I2 unchanged.
                if ((!bScanDone && nIndex >= 19) ||
                        (bScanDone && nIndex == 1034 && nThreadScanPos1035 > 0)) {
                    String strI1 = "I1: ";
                    String strI2 = "I2: ";
                    // A negative value means no reading for that side, leaving just the prefix.
                    if (fRecommendI2 >= 0) {
                        // Going through Float.toString keeps BigDecimal from showing the float's
                        // binary expansion; rounding is half up to four places, e.g. 1.23456 shows
                        // as 1.2346.
                        strI2 += "<font color='red'>" + new BigDecimal(
                                Float.toString(fRecommendI2)).setScale(4, BigDecimal.ROUND_HALF_UP) + "</font>" +
                                getString(R.string.unit_current);
                    }
                    if (fRecommendI1 >= 0) {
                        strI1 += "<font color='#47bec1'>" + new BigDecimal(
                                Float.toString(fRecommendI1)).setScale(4, BigDecimal.ROUND_HALF_UP) + "</font>" +
                                getString(R.string.unit_current);
                    }

                    // The flags overload of Html.fromHtml exists from API 24; older devices use
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mTextI1.setText(Html.fromHtml(strI1, Html.FROM_HTML_MODE_LEGACY));
                        mTextI2.setText(Html.fromHtml(strI2, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        mTextI1.setText(Html.fromHtml(strI1));
                        mTextI2.setText(Html.fromHtml(strI2));
                    }
                }
                // Step 1033 is the last measured row; the sweep is saved and marked done here
                // before the worker posts step 1034, so that step takes the done branches above.
                if (!bScanDone && nIndex == 1033) {     //扫描完成时
                    SaveScanData();
                    bScanDone = true;
                    btnnext.setText(getString(R.string.menu_start));
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polascan);

        gApp = (HKYApp) this.getApplication();

        RelativeLayout rect = (RelativeLayout) findViewById(R.id.rect);

        mChart = new ScanChart(PolaScanActivity.this);
        rect.addView(mChart);


        mText = (TextView) findViewById(R.id.textView);
        mTextTime = (TextView) findViewById(R.id.textView_otherdata1);
        mTextI1 = (TextView) findViewById(R.id.textView_otherdata2);
        mTextVotage = (TextView) findViewById(R.id.textView_otherdata3);
        mTextI2 = (TextView) findViewById(R.id.textView_otherdata4);

        mText.setText("");

        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.correct6_str1));

        btnnext = (Button) findViewById(R.id.button_scan);
        btnnext.setOnClickListener(this);

        // Kept for onDestroy, which writes it back to stSAD.DAVolt if that value differs.
        oldVolt = gApp.stRAD2.DAVolt;
        // 1024 slots, of which positions 0–199 are used here.
        nScanTable = new int[1024];

        int i;
        // Rows 0–1033 are the sweep steps; row 1034 is filled later by the worker's final step or
        // by a chart touch.
        voltTable = new int[1035][2];

        // Rows 0–23 hold 200 mV at position 0, so the first 24 readings all land in nScanTable[0].
        for (i = 0; i < 19; i++) {
            voltTable[i][0] = 200;
            voltTable[i][1] = 0;
        }
        for (i = 19; i < 24; i++) {
            voltTable[i][0] = 200;
            voltTable[i][1] = 0;
        }
        // 100 groups of five rows, each 13 mV and one position above the previous group, so row
        // 523 reaches 1500 mV at position 100.
        for (i = 24; i < 524; i += 5) {   //上升沿0-100:  (1500-200)/500mv=2.6    500*5  13mv
            voltTable[i + 0][0] = voltTable[i - 1][0] + 13;      //上升沿有数据的点
            voltTable[i + 1][0] = voltTable[i - 1][0] + 13;
            voltTable[i + 2][0] = voltTable[i - 1][0] + 13;
            voltTable[i + 3][0] = voltTable[i - 1][0] + 13;
            voltTable[i + 4][0] = voltTable[i - 1][0] + 13;
            voltTable[i + 0][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 1][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 2][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 3][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 4][1] = voltTable[i - 1][1] + 1;
        }

        // i is 524 after the loop: the falling side starts one step down at 1487 mV, position 101.
        voltTable[i][0] = voltTable[i - 1][0] - 13;
        voltTable[i][1] = voltTable[i - 1][1] + 1;

        //  524之后扫描的尾部停滞
        for (int j = i + 1; j < 544; j++) {
            // Rows 525–543 repeat row 524.
            voltTable[j][0] = voltTable[j - 1][0];
            voltTable[j][1] = voltTable[j - 1][1];
        }
        // 98 groups of five step down 13 mV each, ending at row 1033 with 213 mV and position 199;
        // position p is 200+13p mV when rising and 2800−13p when falling, so p and 200−p share a
        // voltage.
        for (i = 544; i < 1034; i += 5) {
            voltTable[i + 0][0] = voltTable[i - 1][0] - 13;      //下降沿有数据的点
            voltTable[i + 1][0] = voltTable[i - 1][0] - 13;
            voltTable[i + 2][0] = voltTable[i - 1][0] - 13;
            voltTable[i + 3][0] = voltTable[i - 1][0] - 13;
            voltTable[i + 4][0] = voltTable[i - 1][0] - 13;
            voltTable[i + 0][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 1][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 2][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 3][1] = voltTable[i - 1][1] + 1;
            voltTable[i + 4][1] = voltTable[i - 1][1] + 1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Leaving is blocked while scanning; the exit dialog is shown instead.
                    if (!bScanDone) {
                        GeneralDialog dlgWarning = new GeneralDialog(this, GeneralDialog.DIALOG_ASK_EXIT);
                        dlgWarning.show();
                    } else {
                        finish();
                    }
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only shows a tip while a sweep runs.
        if (!bScanDone) {
            gApp.showtips(getString(R.string.wait_thread_scan));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_scan) {
            // While scanning, the button asks whether to stop instead of starting.
            if (!bScanDone) {
                GeneralDialog dlgWarning = new GeneralDialog(this, GeneralDialog.DIALOG_ASK_POLASCAN_STOP);
                dlgWarning.show();
            } else {
                if (!gApp.bDeviceConnectionOk) {
                    gApp.showtips(getString(R.string.str_noconnection_tips));
                } else {
                    // Set before the worker starts and not cleared anywhere in this class.
                    gApp.gbQuaryingPause = true;
                    bScanDone = false; // a second tap now warns instead of starting another scan
                    mThread = new scanThread();
                    mThread.start();
                    btnnext.setText(getString(R.string.menu_stop));
                }
            }
        }
    }

    /**
     * Clearing blinker ends the worker's loop at its next check, after the pass in progress
     * finishes its device calls and sleep; resetting the flag and button lets a new sweep start.
     * Also runs from the worker's final UI callback.
     */
    public void StopScanning()
    {
        if (mThread != null) {
            mThread.blinker = null;
            mThread.isInterrupted();
        }

        bScanDone=true;  //接口可用
        btnnext.setText(getString(R.string.menu_start));

    }

    @Override
    public void onDestroy() {
        // Stops the worker the same way StopScanning does.
        if (mThread != null) {
            mThread.blinker = null;
            mThread.isInterrupted();
        }

        // The saved voltage is written back only if it changed, with the device write done off the
        // UI thread.
        if (oldVolt != gApp.stSAD.DAVolt) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    gApp.stSAD.DAVolt = oldVolt;
                    gApp.mSystemCtrl.CommReg00_W_OneTime();     // 程序结束时写0x00电压
                }
            }).start();
        }

        super.onDestroy();
    }


    /**
     * Draws the axes, the measured curve with rising positions in cyan and falling ones in red,
     * and a vertical cursor; after a sweep, touches pick a voltage.
     */
    private class ScanChart extends View
    {
        Paint paint = new Paint();
        private int canvan_width = 0;
        private int canvan_height = 0;
        private int cp_left, cp_right, cp_top, cp_bottom;
        private int wide_line, narrow_line;
        private int polaLimit;
        private int LOGIC_X_MIN, LOGIC_X_MAX, LOGIC_Y_MIN, LOGIC_Y_MAX;

        public ScanChart( Context context)
        {
            super(context);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setColor(Color.BLACK);
            // Stored upper current limit, default 20, sets the Y range; e.g. a limit of 20 gives
            // LOGIC_Y_MAX 200000, labelled 20 μA.
            polaLimit=Integer.valueOf(gApp.mSystemCtrl.ReadParam(PolaScanActivity.this, "polaIUpperLimit", "20"));
            LOGIC_X_MIN = 200;  // 200mv
            LOGIC_X_MAX = 1500; // 1500mv
            LOGIC_Y_MIN = 0 * 1000 * 10; // 0uA
            LOGIC_Y_MAX = polaLimit * 1000 * 10;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // Returning false during a sweep means the rest of the gesture is not delivered.
            if (!bScanDone) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_MOVE) {
                float X = event.getX();
                if (X < LogicToPhyX(LOGIC_X_MIN)) {
                    X = LogicToPhyX(LOGIC_X_MIN);
                }
                if (X > LogicToPhyX(LOGIC_X_MAX)) {
                    X = LogicToPhyX(LOGIC_X_MAX);
                }
                // Maps the clamped X to a rising position 0–100; e.g. halfway across the plot
                // gives 50, stored as 50*1300/100+200 = 850 mV.
                nScanPos = (int) (
                        (X - LogicToPhyX(LOGIC_X_MIN)) * 100 /
                                (LogicToPhyX(LOGIC_X_MAX) - LogicToPhyX(LOGIC_X_MIN)));
                voltTable[1034][0] = nScanPos * (LOGIC_X_MAX - LOGIC_X_MIN) / 100 + LOGIC_X_MIN;
                // Stored as the paired falling position, 150 in that example, so the handler shows
                // both currents at that voltage.
                voltTable[1034][1] = 200 - nScanPos;
                android.os.Message msg = new android.os.Message();
                msg.obj = "NewData1034";
                dataHandler.sendMessage(msg);
            }
            return true;
        }

        private float LogicToPhyX(int nLogicX) {
            // The product and division are integer before the float conversion; e.g. width 1000
            // with 100-px margins puts 850 mV at 100+650*800/1300 = 500.
            return cp_left + (nLogicX - LOGIC_X_MIN) * (canvan_width - cp_left - cp_right) / (LOGIC_X_MAX - LOGIC_X_MIN);
        }

        private float LogicToPhyY(int nLogicY) {
            // Values above LOGIC_Y_MAX clamp to the top edge; screen Y grows downward, so
            // LOGIC_Y_MIN maps to the bottom margin line.
            return canvan_height - cp_bottom -
                    ((nLogicY > LOGIC_Y_MAX ? LOGIC_Y_MAX : nLogicY) - LOGIC_Y_MIN)
                            * (canvan_height - cp_bottom - cp_top) / (LOGIC_Y_MAX - LOGIC_Y_MIN);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            canvan_width = w;
            canvan_height = h;
            // Margins are a tenth of each dimension and hold the axis labels.
            cp_left = canvan_width / 10;
            cp_right = canvan_width / 10;
            cp_top = canvan_height / 10;
            cp_bottom = canvan_height / 10;

            // OR-ing in 1 makes the widths odd, with minimums 5 and 3; e.g. width 1080 gives 9 and
            // 5.
            wide_line = (canvan_width / 128) | 0x01;
            narrow_line = (canvan_width / 256) | 0x01;
            if (wide_line <= 5)
                wide_line = 5;
            if (narrow_line <= 3)
                narrow_line = 3;
        }

        private void DrawCoordinate(Canvas canvas)
        {
            int i;
            int nCurrent;
            paint.setStrokeWidth(wide_line);  //x轴
            paint.setColor(0xFFc6c6c6);
            paint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(narrow_line);

            // Ticks every 100 mV, longer at multiples of 500; labels at 200, 500, 1000 and 1500
            // mV.
            for (i = LOGIC_X_MIN; i <= LOGIC_X_MAX; i += 100)        //200-1500mv      0.1V一格
            {
                int nHeight = 20;

                if (i % 500 == 0) {
                    nHeight = 40;
                }
                if (i % 500 == 0 || i == LOGIC_X_MIN || i == LOGIC_X_MAX) {
                    paint.setColor(0xFF303030);
                    canvas.drawText(String.format("%dmV", i), LogicToPhyX(i), canvan_height - cp_bottom / 2, paint);
                }
                paint.setColor(0xFFc6c6c6);
                canvas.drawLine(LogicToPhyX(i), LogicToPhyY(LOGIC_Y_MIN),
                        LogicToPhyX(i), LogicToPhyY(LOGIC_Y_MIN) - nHeight, paint);
            }

            // Ticks every 10000 units (1 μA), longer and labelled every 5 μA, plus labels at zero
            // and the top limit.
            for (i = LOGIC_Y_MIN; i <= LOGIC_Y_MAX; i += 10000) {
                int nWidth = 20;
                if (i % 50000 == 0) { //5uA一个大格
                    nWidth = 40;
                }
                if (i % 50000 == 0 || i == LOGIC_Y_MIN || i == LOGIC_Y_MAX) {
                    nCurrent = i / 10000;
                    paint.setColor(0xFF303030);
                    canvas.drawText(String.format("%d\u03bcA", nCurrent), cp_left / 2, LogicToPhyY(i), paint);
                }
                paint.setColor(0xFFc6c6c6);
                canvas.drawLine(LogicToPhyX(LOGIC_X_MIN), LogicToPhyY(i), LogicToPhyX(LOGIC_X_MIN) + nWidth, LogicToPhyY(i), paint);
            }
            // Both axes overshoot the origin by 20 px.
            canvas.drawLine(
                    LogicToPhyX(LOGIC_X_MIN), LogicToPhyY(LOGIC_Y_MIN) + 20,
                    LogicToPhyX(LOGIC_X_MIN), LogicToPhyY(LOGIC_Y_MAX), paint);
            canvas.drawLine(
                    LogicToPhyX(LOGIC_X_MIN) - 20, LogicToPhyY(LOGIC_Y_MIN),
                    LogicToPhyX(LOGIC_X_MAX), LogicToPhyY(LOGIC_Y_MIN), paint);
        }

        private void DrawScanLine(Canvas canvas)//绘制曲线
        {
            // Only positions already measured are drawn, up to all 200.
            int nDataCount = nThreadScanPos;
            if(nDataCount > 200) nDataCount = 200;
            // 当前扫描位置对应的电压，用于绘制竖线
            int nLineVolt = 200;

            if (nDataCount >= 2) {
                paint.setStrokeWidth(narrow_line);  //x轴

                int i = 0;
                // Each segment joins position i at 200+13i mV to i+1, 13 mV higher, written as
                // 1500−|100−i|·13; position 100 is the 1500 mV peak.
                for (i = 0; i <= (nDataCount < 100 ? nDataCount - 1 : 99); i++) {  //0-100  上升沿
                    nLineVolt = 1500 - (Math.abs((100 - i)-1) * 13);
                    paint.setColor(0xFF47bec1);
                    canvas.drawLine(
                            LogicToPhyX(1500 - (Math.abs((100 - i)) * 13)), LogicToPhyY(nScanTable[i]),
                            LogicToPhyX(nLineVolt), LogicToPhyY(nScanTable[i + 1]), paint);
                }
                // Falling segments start at the peak position 100 and drop 13 mV per position,
                // e.g. position 101 at 1487 mV.
                if (nDataCount > 101) {           // 101-198 下降沿
                    int nIndex;
                    for (nIndex = 100; nIndex < (nDataCount - 1); nIndex++) {
                        nLineVolt = 1500 - (Math.abs((100 - nIndex)-1) * 13);
                        paint.setColor(0xFFff0000);
                        canvas.drawLine(
                                LogicToPhyX(1500 - (Math.abs((100 - nIndex)) * 13)), LogicToPhyY(nScanTable[nIndex]),
                                LogicToPhyX(nLineVolt), LogicToPhyY(nScanTable[nIndex + 1]), paint);
                    }
                }
            }

            paint.setColor(0xFFc6c6c6);
            // After a sweep the cursor follows the paired position: p 150 gives 1500−50·13 = 850
            // mV; during a sweep it sits at the end of the last segment drawn.
            if (bScanDone) {
                canvas.drawLine(LogicToPhyX(1500-( Math.abs((100 - nScanPos) * 13))), LogicToPhyY(LOGIC_Y_MIN),
                        LogicToPhyX(1500-(Math.abs((100 - nScanPos) * 13)) ), LogicToPhyY(LOGIC_Y_MAX), paint);
            } else {
                canvas.drawLine(
                        LogicToPhyX(nLineVolt), LogicToPhyY(LOGIC_Y_MIN),
                        LogicToPhyX(nLineVolt), LogicToPhyY(LOGIC_Y_MAX), paint);
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until onSizeChanged has set the size and margins the mapping needs.
            if (canvan_width > 0 && canvan_height > 0) {
                canvas.save();
                DrawCoordinate(canvas);
                DrawScanLine(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Appends the epoch-millisecond timestamp to the comma list under ScanDataList, which starts
     * with a comma when it was empty, and stores positions 0–199 under "<timestamp>_0", each
     * followed by a comma.
     */
    private void SaveScanData() {
        String strCurrentTs = "" + System.currentTimeMillis();
        String strList = gApp.mSystemCtrl.ReadParam(PolaScanActivity.this,
                "ScanDataList", "");
        strList += "," + strCurrentTs;
        String strData = "";
        gApp.mSystemCtrl.WriteParam(PolaScanActivity.this,
                "ScanDataList", strList);
        for (int i = 0; i < 200; i++) {
            strData += nScanTable[i] + ",";
        }
        gApp.mSystemCtrl.WriteParam(PolaScanActivity.this,
                strCurrentTs + "_0", strData);
        gApp.showtips(getString(R.string.str_saved_scan));
    }

    /**
     * Runs the sweep off the UI thread, one voltTable row per pass, until blinker no longer points
     * at it.
     */
    public class scanThread extends Thread {
        /**
         * Volatile so a clear from the UI thread is seen by the loop check.
         */
        private volatile Thread blinker;
        private int nposRecommend = 0;
        private int nFailedCount = 0; //记录超时次数
        private long timeStart;

        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();
            blinker = Thread.currentThread();

            bScanDone = false;
            nScanPos = 0;
            // Leaving -1 here turns on the time label in the handler.
            nThreadScanPos1035 = 0;

            timeStart=System.currentTimeMillis();
            long nNextTm=timeStart+1000;

            while (blinker == thisThread) {
                int nPos = voltTable[nThreadScanPos1035][1];
                if (nPos < 0)
                    nPos = 0;

                // Sets the step's voltage, then calls CommReg01_W_OneTime, waits 50 ms and calls
                // CommReg00_R_OneTime; either failing marks the device disconnected and repeats
                // the same step through the reconnect branch.
                gApp.stSAD.DAVolt = voltTable[nThreadScanPos1035][0];
                if (gApp.bDeviceConnectionOk) {
                    try {
                        if (!gApp.mSystemCtrl.CommReg01_W_OneTime()) {
                            if (gApp.bDeviceConnectionOk)
                            {
                                gApp.bDeviceConnectionOk = false;
                            }
                            continue;
                        } else {
                            Thread.sleep(50);
                            if (!gApp.mSystemCtrl.CommReg00_R_OneTime()) {
                                if (gApp.bDeviceConnectionOk) {
                                    gApp.bDeviceConnectionOk = false;
                                }
                                continue;
                            }
                            else {
                                nFailedCount = 0;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG, "rw reg failed");
                        break;
                    }

                    // The final step asks for a recommended position from the measured table; e.g.
                    // position 50 gives 50*1300/100+200 = 850 mV and falling position 150.
                    if (nThreadScanPos1035 == 1034) {
                        nposRecommend = gApp.mSystemCtrl.GetRecommendPolaVotage(nScanTable);
                        voltTable[1034][0] = nposRecommend * 1300 / 100 + 200;
                        // Stored as the paired falling position, as a touch stores it, so the
                        // handler shows the rising value as I1 and the falling one as I2.
                        voltTable[1034][1] = 200 - nposRecommend;

                        nThreadScanPos = 200;

                    } else {
                        // Rows that share a position overwrite each other, so the last of the
                        // group stays.
                        nScanTable[nPos] = gApp.stuAVal_iMValue;
                        nThreadScanPos = nPos;
                    }

                    // A new Message for each step, since a sent message belongs to the queue.
                    android.os.Message msg = new android.os.Message();
                    msg.obj = "NewData" + nThreadScanPos1035;
                    dataHandler.sendMessage(msg);

                    // Paces steps at one per second: it sleeps to the next deadline, or 500 ms
                    // once that has passed, and moves the deadline on by 1000 ms either way so
                    // late steps catch up.
                    if(nThreadScanPos1035<1034)
                    {
                        nThreadScanPos1035++;

                        long nCurrent=System.currentTimeMillis();
                        if(nNextTm>nCurrent) {
                            long nmm=nNextTm - nCurrent;
                            try {
                                Thread.sleep(nmm);
                                Log.d(TAG, "Scanthread next: " + nNextTm + " cur:" + nCurrent + " sleep:" + nmm);
                                nNextTm+=1000;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        else
                        {
                            try {
                                Thread.sleep(500);
                                Log.d(TAG, "Scanthread next---: " + nNextTm + " cur:" + nCurrent + " sleep:" +(nNextTm - nCurrent));
                                  nNextTm+=1000;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Step 1034 ends the loop.
                        break;
                    }
                } else {
                    // While disconnected, one read is retried each second; success resumes at the
                    // same step, failure ends the sweep.
                    try {
                        Thread.sleep(1000);
                        if (gApp.mSystemCtrl.CommReg00_R_OneTime()) {
                            gApp.bDeviceConnectionOk = true;
                            nFailedCount = 0;
                        } else {
                            nFailedCount++;
                            break;
                        }

                    } catch (InterruptedException e) {
                        Log.d(TAG, "rw reg 0 failed");
                        break;
                    }
                }
            }
            Log.d(TAG, "Quit Scan Thread.");

            // A disconnect that ended the loop is written to the run record and shown as a tip.
            if (!gApp.bDeviceConnectionOk) {
                gApp.mSystemCtrl.SaveRunRecordToSQLLite(PolaScanActivity.this, HKYApp.RUN_RECORD_DISCONNECT, "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gApp.showtips(getString(R.string.str_disconnect_tips));
                        Log.d(TAG, getString(R.string.str_disconnect_tips));
                    }
                });
            }

            // The result dialog appears only if step 1034 was reached, showing start and stop
            // times (kk is hour 1–24) and the recommended voltage.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StopScanning();
                    if(nThreadScanPos1035>=1034)
                    {
                        String strInfo = getString(R.string.scandone) + "\n";
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                        java.util.Date dateStart = new java.sql.Date(timeStart);
                        java.util.Date dateEnd = new java.sql.Date(System.currentTimeMillis());

                        strInfo += getString(R.string.scandone_starttime) +
                                formatter.format(dateStart) + "\n";
                        strInfo += getString(R.string.scandone_stoptime) +
                                formatter.format(dateEnd) + "\n";
                        strInfo += getString(R.string.scandone_recval) +
                                voltTable[1034][0] + "mV" + "\n";

                        GeneralDialog dlgScandone = new GeneralDialog(PolaScanActivity.this, GeneralDialog.DIALOG_OK_INFOR, strInfo);
                        dlgScandone.show();
                    }
                }
            });

        }
    }
}
