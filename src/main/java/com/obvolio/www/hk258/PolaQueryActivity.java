/*
 * Shows saved polarization scans one at a time. It reads the stored list of record timestamps,
 * loads each record's 200 comma-separated readings into nScanTable, and plots them on ScanChart as
 * a forward sweep from 200 to 1500 mV and a return sweep back down. The seek bar, touches on the
 * chart and the recommended value from the system controller all set nScanPos, a shared cursor
 * index from 0 to 100. After each change the chart redraws and reloadTableText shows the voltage
 * and the forward and return currents at that voltage. Previous and next buttons step nPosinList
 * through the list, and the delete menu item removes the shown record and rewrites the stored
 * list.
 */
package com.obvolio.www.hk258;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PolaQueryActivity extends AppCompatActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "PolaQueryActivity";

    private HKYApp gApp;
    private ScanChart mChart;
    private TextView mText,mTextI1,mTextI2,mTextTime,mTextVotage;
    /**
     * Cursor index into the forward half of the scan, 0..100, shared by the seek bar, chart
     * touches, the drawing code and reloadTableText.
     */
    private int nScanPos = 0;
    private ActionBar actionBar;
    private SeekBar mbar;

    /**
     * Number of readings loaded for the shown record: 200 after a good load and 0 after a failed
     * one, so the chart then draws only the axes and the cursor.
     */
    private int datacount=0;
    /**
     * Index in listAll of the shown record, kept in 0..size-1 while the list is non-empty.
     */
    private int nPosinList;
    /**
     * Readings of the shown record; only the first 200 slots are filled. Each value divided by
     * 10000 gives the current shown in the labels.
     */
    private int [] nScanTable;
    /**
     * Timestamp of the shown record in milliseconds, parsed from its time string and formatted by
     * reloadTableText.
     */
    private  long  nRecordTime;

    List<RECORD_ITEM> listAll ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polaquery);

        gApp = (HKYApp) getApplication();
        listAll = GetScanDataList();
        // With no stored records there is nothing to show, so a full-screen dialog is raised and
        // the activity closes before any view is wired.
        if( listAll.size()<= 0 ) {
            gApp.mSystemCtrl.dialogStrFullScreen(this, getString(R.string.correct6_str3),
                    getString(R.string.tips_confim), getString(R.string.polascan_str5), 0);
            this.finish();
            return;
        }

        RelativeLayout rect = (RelativeLayout)findViewById(R.id.rect);
        mChart = new ScanChart(this);
        rect.addView(mChart);

        mText = (TextView)findViewById( R.id.textView );
        mTextTime = (TextView)findViewById( R.id.textView_otherdata1 );
        mTextI1 = (TextView)findViewById( R.id.textView_otherdata2 );
        mTextVotage = (TextView)findViewById( R.id.textView_otherdata3 );
        mTextI2 = (TextView)findViewById( R.id.textView_otherdata4 );


        mText.setText("");
        actionBar = getSupportActionBar();//get ActionBar
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Button mbutton1 = (Button)findViewById( R.id.button_pre );
        mbutton1.setOnClickListener(this);
        Button mbutton2 = (Button)findViewById( R.id.button_next );
        mbutton2.setOnClickListener(this);

        mbar = (SeekBar)findViewById( R.id.seekBar );
        mbar.setOnSeekBarChangeListener(this);

        // Starts on the last entry of the list; the title shows the 1-based position, so index 2
        // of 3 reads (3/3).
        nPosinList = listAll.size() - 1;
        if(nPosinList >= 0) {
            actionBar.setTitle(getString(R.string.correct6_str3) + "(" + (nPosinList + 1) + "/" + listAll.size() + ")");
        }else{
            actionBar.setTitle(getString(R.string.correct6_str3));
        }
         // The table must exist, and mChart and mbar must be set, before LoadScanTable runs,
         // because it fills the table, invalidates the chart and moves the seek bar.
         nScanTable=new int[1024];

        LoadScanTable( nPosinList );

    }


    /**
     * Removes the shown record from listAll and rewrites ScanDataList from what remains, writing a
     * comma before each timestamp so the string again starts with the empty element that
     * GetScanDataList skips. For example, deleting b from [a,b,c] stores ",a,c". Only the records
     * held in listAll are written back. When the list becomes empty the index becomes -1,
     * LoadScanTable returns early, and the caller closes the activity.
     */
    private void DeleteCurrentCurve()
    {
        if( listAll.size() <= 0 )
            return ;

        if( nPosinList < 0 || nPosinList >= listAll.size() )
            return;

        String   temp_value = "";
        listAll.remove(nPosinList);

        for( int i = 0; i < listAll.size(); i++)
        {
            temp_value += ("," + listAll.get(i).time);
        }
        gApp.mSystemCtrl.WriteParam(this, "ScanDataList", temp_value);

        // Deleting the last entry moves the view back one; deleting any other entry leaves the
        // index on the record that followed it.
        if( nPosinList >= listAll.size() )
            nPosinList = listAll.size() - 1;
        LoadScanTable( nPosinList );
        actionBar.setTitle(getString(R.string.correct6_str3) + "(" + (nPosinList + 1) + "/" + listAll.size() + ")");

    }


    /**
     * Splits the stored timestamp list and builds one record per timestamp, reading its readings
     * from the parameter keyed by the timestamp plus "_0". Element 0 is skipped because the stored
     * string begins with a comma. Only the last ten timestamps are kept: with 15 timestamps the
     * split gives 16 elements, nStart is 6, and indices 6..15 are read. An empty stored value
     * splits to one empty element, so the list comes back empty.
     */
    private ArrayList<RECORD_ITEM> GetScanDataList() {

        ArrayList<RECORD_ITEM> lists = new ArrayList<RECORD_ITEM>();
        String temp_value = gApp.mSystemCtrl.ReadParam(this, "ScanDataList", "");

        Pattern pattern = Pattern.compile(",");
        String[] strings = pattern.split(temp_value);
        int  nStart = 0;
        if( strings.length > 11 )
            nStart = strings.length - 10;
        else
            nStart = 1;

        for (int i = nStart; i < strings.length; i++) {
            RECORD_ITEM r1 = new RECORD_ITEM();
            r1.time = strings[i];
            r1.scanData = gApp.mSystemCtrl.ReadParam(this, strings[i]+"_0", "");


            lists.add(r1);
        }

        return lists;

    }

    /**
     * Parses the readings of the record at the given index into nScanTable, then refreshes the
     * labels, chart and seek bar. The record must hold exactly 200 integers. Any other count or
     * any unparsable value sets datacount to 0 and returns -1, leaving the labels as they were. On
     * success it returns the index. The parameter shadows the field of the same name.
     */
    private int LoadScanTable( int nPosinList )
    {
        if( listAll.size() <= 0 )
            return -1;

        if( nPosinList < 0 || nPosinList >= listAll.size() )
            return -1;

        RECORD_ITEM  item1 = listAll.get( nPosinList );


        Pattern pattern = Pattern.compile(",");
        String[] strings = pattern.split(item1.scanData);
        if( strings.length != 200)
        {
            datacount = 0;
            return -1;
        }

        for (int i = 0; i < strings.length; i++) {
            try {
                nScanTable[i] = Integer.parseInt(strings[i]);
            } catch (NumberFormatException e) {
                gApp.showtips( getString(R.string.failed_wrong_number));
                datacount = 0;
                return -1;
            }

        }
        // Long.parseLong throws NumberFormatException if the time string is not numeric; only the
        // readings are guarded above.
        this.nRecordTime = Long.parseLong( item1.time );

        datacount = strings.length;
        reloadTableText();

        mChart.invalidate();


        // The recommended position is clamped into 0..100, so -5 becomes 0 and 130 becomes 100.
        // setProgress calls onProgressChanged when the value changes, which stores nScanPos again
        // and redraws.
        int nvalue = gApp.mSystemCtrl.GetRecommendPolaVotage(nScanTable);
        if( nvalue <= 0 )
        {
            nScanPos = 0;
            mbar.setProgress( 0 );
        }
        else
        {
            if( nvalue >= 100 )
            {
                nScanPos = 100;
                mbar.setProgress( 100 );
            }
            else
            {
                nScanPos = nvalue;
                mbar.setProgress( nvalue );
            }
        }
        return nPosinList;
    }



    /**
     * Runs for user drags and for programmatic setProgress calls alike. It copies the position
     * into nScanPos before redrawing, so the chart cursor and the labels read the new value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        Log.d(TAG, "onProgressChanged" + progress);
        nScanPos = progress;
        mChart.invalidate();
        reloadTableText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        Log.d(TAG, "onStartTrackingTouch");

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        Log.d(TAG, "onStopTrackingTouch");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override//when click options item or application icon
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.menu_delete:
                DeleteCurrentCurve();
                // Deleting the only record leaves nothing to show, so the screen closes.
                if( listAll.size() <= 0 )
                    this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    /**
     * Steps one record back or forward and refuses with a tip at either end of the list. A failed
     * load still moves the index and updates the title.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.button_pre:
                if( listAll.size() <= 0 )
                {
                    gApp.showtips( getString(R.string.polascan_str5) );
                    return;
                }
                if( nPosinList <= 0  )
                {
                    gApp.showtips( getString(R.string.polascan_str7) );
                    return;
                }
                nPosinList--;
                LoadScanTable( nPosinList );
                actionBar.setTitle(getString(R.string.correct6_str3) + "(" + (nPosinList + 1) + "/" + listAll.size() + ")");
                break;
            case R.id.button_next:
                if( listAll.size() <= 0 )
                {
                    gApp.showtips( getString(R.string.polascan_str5) );
                    return;
                }
                if( nPosinList >= listAll.size() -1 )
                {
                    gApp.showtips(getString(R.string.polascan_str6));
                    return;
                }
                nPosinList++;
                LoadScanTable( nPosinList );
                actionBar.setTitle(getString(R.string.correct6_str3) + "(" + (nPosinList + 1) + "/" + listAll.size() + ")");
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Shows the voltage, the forward current I1, the return current I2 and the record time for
     * nScanPos. The forward sweep uses indices 0..100 and the return sweep 100..199, so index 200
     * - nScanPos lies at the same voltage: at position 10, both index 10 and index 190 give 1500 -
     * 90*13 = 330 mV.
     */
    public void  reloadTableText()
    {
        float fcurrent1, fcurrent2 ;

        // Index 200 is past the loaded readings 0..199, so at position 0 both labels show the
        // first reading.
        if( nScanPos == 0 ) {
            fcurrent1 = nScanTable[nScanPos] / 10000.0f;
            fcurrent2 = nScanTable[nScanPos] / 10000.0f ;
        }
        else
        {
            fcurrent1 = nScanTable[nScanPos] / 10000.0f;
            fcurrent2 = nScanTable[200  - nScanPos ] / 10000.0f ;
        }


        // scan position 0..100 maps to 200..1500 mV in 13 mV steps
        int nval2 = 1500 - Math.abs( 100 - nScanPos) * 13;

        mTextVotage.setText("V: " + nval2 + getString(R.string.unit_volate_mv));

        // Converting through Float.toString rounds the float's short decimal form half-up to four
        // places, so 1.23456f prints as 1.2346.
        String  html_str1 = "I1: <font color='#47bec1'>" + new BigDecimal(Float.toString(fcurrent1)).setScale(4, BigDecimal.ROUND_HALF_UP)  + "</font>" + getString(R.string.unit_current)  ;

        // Html.fromHtml with a flags argument exists from API 24; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            mTextI1.setText(Html.fromHtml(html_str1, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mTextI1.setText(Html.fromHtml(html_str1));
        }

        String  html_str2 = "I2: <font color='red'>" + new BigDecimal(Float.toString(fcurrent2)).setScale(4, BigDecimal.ROUND_HALF_UP)  + "</font>" + getString(R.string.unit_current)  ;

        if (Build.VERSION.SDK_INT >= 24) {
            mTextI2.setText(Html.fromHtml(html_str2, Html.FROM_HTML_MODE_LEGACY));
        } else {
            mTextI2.setText(Html.fromHtml(html_str2));
        }

        // The kk pattern gives hours 1..24, so a time just after midnight reads 24:05.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm");
        Date d1 = new Date(this.nRecordTime);
        mTextTime.setText(sdf.format(d1));

    }



    /**
     * Draws current against voltage. The x axis spans 200..1500 mV and the y axis runs from 0 up
     * to the configured current limit, with a margin of a tenth of the view on each side. Touching
     * the chart sets the cursor position and moves the seek bar to match.
     */
    private class ScanChart  extends View {
        Paint   paint = new Paint();
        private int canvan_width = 0;
        private int canvan_height = 0;
        private int cp_left,cp_top,cp_right,cp_bottom,wide_line,narrow_line;

        /**
         * Logical ranges: x is in mV and y is in raw readings, where 10000 units make one μA. With
         * the default limit of 20, y runs from 0 to 200000.
         */
        private int  LOGIC_X_MIN ;
        private int  LOGIC_X_MAX ;
        private int  LOGIC_Y_MIN ;
        private int  LOGIC_Y_MAX ;

        private int  polaLimit;

        public ScanChart(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setColor(Color.BLACK);

            // The limit is stored as text; a non-numeric value makes Integer.valueOf throw during
            // construction.
            polaLimit = Integer.valueOf(gApp.mSystemCtrl.ReadParam(PolaQueryActivity.this, "polaIUpperLimit", "20"));

            LOGIC_X_MIN = 200;
            LOGIC_X_MAX = 1500;
            LOGIC_Y_MIN = 0;
            LOGIC_Y_MAX = polaLimit * 1000 * 10;
        }

        /**
         * On press or drag, the x coordinate is clamped to the plot and mapped linearly to a
         * position from 0 to 100. In a 1000 px view with 100 px margins the plot spans x 100..900,
         * so a touch at x 500 gives 100*400/800 = 50, placing the cursor at 1500 - 50*13 = 850 mV.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            super.onTouchEvent(event);
            if( event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_MOVE )
            {
                float   fx = event.getX();
                if( fx < LogicToPhyX(LOGIC_X_MIN) )
                    fx = LogicToPhyX(LOGIC_X_MIN);

                if( fx > LogicToPhyX(LOGIC_X_MAX) )
                    fx = LogicToPhyX(LOGIC_X_MAX) ;

                nScanPos = (int)(100 * (fx - LogicToPhyX(LOGIC_X_MIN)) / (LogicToPhyX(LOGIC_X_MAX) - LogicToPhyX(LOGIC_X_MIN)));
                invalidate();
                reloadTableText();

                // setProgress fires onProgressChanged, which stores the same position and redraws
                // once more.
                if( nScanPos <= 0 )
                {
                    mbar.setProgress( 0 );
                }
                else
                {
                    if( nScanPos >= 100 )
                    {
                        mbar.setProgress( 100 );
                    }
                    else
                    {
                        mbar.setProgress( nScanPos );
                    }
                }
            }
            return true;  /*return  false 不可点击*/
        }


        /**
         * Maps mV to pixel x. The multiply and divide run in int arithmetic before the result
         * becomes a float, so positions land on whole pixels. With an 800 px plot starting at 100,
         * 850 mV gives 650*800/1300 = 400, so x is 500.
         */
        private float LogicToPhyX( int l)
        {
            return cp_left+ (l - LOGIC_X_MIN) * (canvan_width - cp_left - cp_right)/(LOGIC_X_MAX - LOGIC_X_MIN);
        }
        /**
         * Maps a reading to pixel y, with larger readings placed higher. Readings above
         * LOGIC_Y_MAX are pinned to the top of the plot. With height 1000, margins of 100 and a
         * maximum of 200000, a reading of 100000 gives 1000 - 80000000/200000 - 100 = 500.
         */
        private float  LogicToPhyY( int l)
        {
            if( l > LOGIC_Y_MAX )
                l = LOGIC_Y_MAX;

            return canvan_height - (l - LOGIC_Y_MIN) * (canvan_height - cp_bottom - cp_top)/(LOGIC_Y_MAX - LOGIC_Y_MIN) - cp_bottom;
        }

        /**
         * Sets each margin to a tenth of its dimension and derives line widths from the width.
         * ORing with 1 makes each width odd, and floors of 5 and 3 apply on small views; a 1080 px
         * view gets 8|1 = 9 and 4|1 = 5.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            canvan_width = w; canvan_height = h;
            cp_left = cp_right = canvan_width/10;
            cp_bottom = cp_top = canvan_height/10;

            wide_line = (w/128) | 1;
            narrow_line = (w/256) | 1;
            if( wide_line <= 5 )
                wide_line = 5;

            if( narrow_line <= 3 )
                narrow_line = 3;

        }



        /**
         * Draws x ticks every 100 mV from 200 to 1500, with longer ticks and labels at multiples
         * of 500 and labels at both ends. Draws y ticks every 10000 units (1 μA), labelled every 5
         * μA and at both ends. Then draws the two axes, each extended 20 px past the origin.
         */
        private void DrawCoordinate(Canvas canvas)
        {
            paint.setStrokeWidth( wide_line );
            paint.setColor( 0xffc6c6c6 );
            paint.setTextSize( getResources().getDimension(R.dimen.chart_text_size) );
            paint.setTextAlign(Paint.Align.CENTER);

            paint.setStrokeWidth( narrow_line );
            int value;
            for( value = LOGIC_X_MIN; value <= LOGIC_X_MAX; value += 100 ) {
                int len =  ( value % 500 == 0 ? 40 : 20 );
                if( value % 500 == 0 || value == LOGIC_X_MIN || value == LOGIC_X_MAX)
                {
                    paint.setColor( 0xff303030 );
                    canvas.drawText(String.format("%dmV", value), LogicToPhyX(value), canvan_height - cp_bottom/2, paint);  //X坐标
                }
                paint.setColor( 0xffc6c6c6 );
                canvas.drawLine(LogicToPhyX(value) , LogicToPhyY(LOGIC_Y_MIN) , LogicToPhyX(value) , LogicToPhyY(LOGIC_Y_MIN) -len, paint);
            }

            for( value = LOGIC_Y_MIN; value <=LOGIC_Y_MAX; value+= 10000)
            {
                int len =  (value % 50000 == 0 ? 40 : 20) ;
                if( value % 50000 == 0 || value == LOGIC_Y_MIN || value == LOGIC_Y_MAX)
                {
                    int nvalue = value / 10000 ;
                    paint.setColor( 0xff303030 );
                    canvas.drawText(String.format("%d\u03BCA", nvalue), cp_left/2, LogicToPhyY(value) , paint);
                }
                paint.setColor( 0xffc6c6c6 );
                canvas.drawLine( LogicToPhyX(LOGIC_X_MIN) , LogicToPhyY(value) , LogicToPhyX(LOGIC_X_MIN) + len, LogicToPhyY(value), paint);
            }

            canvas.drawLine(LogicToPhyX(LOGIC_X_MIN) , LogicToPhyY(LOGIC_Y_MIN) + 20, LogicToPhyX(LOGIC_X_MIN), LogicToPhyY(LOGIC_Y_MAX), paint);
            canvas.drawLine(LogicToPhyX(LOGIC_X_MIN)-20, LogicToPhyY(LOGIC_Y_MIN),LogicToPhyX(LOGIC_X_MAX) , LogicToPhyY(LOGIC_Y_MIN) , paint);

        }


        /**
         * Joins consecutive readings with segments, mapping index i to 1500 - |100 - i|*13 mV.
         * Indices 0..100 climb from 200 to 1500 mV in cyan, and indices 100..199 fall back to 213
         * mV in red. A grey vertical cursor is drawn at the voltage of nScanPos.
         */
        private void DrawScanLine(Canvas canvas)
        {
            if( datacount >= 2 ) {
                paint.setStrokeWidth(narrow_line);
                // first half of the scan
                for (int i = 0; i <= Math.min(99,datacount-1); i++) {
                    int nval1 = 1500 - Math.abs( 100  - i) * 13;
                    int nval2 = 1500 - Math.abs( 100 - i - 1) * 13;

                    paint.setColor( 0xff47bec1 );
                    canvas.drawLine(LogicToPhyX(nval1), LogicToPhyY(nScanTable[i]), LogicToPhyX( nval2 ), LogicToPhyY(nScanTable[i + 1]), paint);
                }

                // second half of the scan
                if( datacount > 101 )
                {
                    for (int i = 100; i < datacount - 1; i++) {
                        int nval1 = 1500 - Math.abs( 100  - i) * 13;
                        int nval2 = 1500 - Math.abs( 100 - i - 1) * 13;

                        paint.setColor( 0xffff0000 );
                        canvas.drawLine(LogicToPhyX(nval1), LogicToPhyY(nScanTable[i]), LogicToPhyX( nval2 ), LogicToPhyY(nScanTable[i + 1]), paint);
                    }
                }
            }


            // The cursor uses the same mapping, so position 0 sits at 200 mV and position 100 at
            // 1500 mV.
            int nval = 1500 - Math.abs( 100 -  nScanPos) * 13;
            paint.setColor( 0xffc6c6c6 );
            canvas.drawLine(LogicToPhyX(nval), LogicToPhyY(LOGIC_Y_MIN), LogicToPhyX(nval), LogicToPhyY(LOGIC_Y_MAX), paint);
        }

        /**
         * Draws nothing until onSizeChanged has sized the view, because the margins and line
         * widths are zero before then.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if(canvan_width > 0 && canvan_height > 0 )
            {

                canvas.save();

                DrawCoordinate(canvas);

                DrawScanLine(canvas);
                canvas.restore();
            }

        }

    }

    /**
     * Filled only by GetScanDataList; LoadScanTable parses both fields when the record is shown.
     */
    private class RECORD_ITEM
    {
        public String time;//记录时间戳(毫秒), 也是扫描数据的键前缀
        public String scanData;//逗号分隔的扫描数据
    }


}
