/*
 * Shows the live measurement screen: this fragment reads the current readings, device status and a
 * rolling history from the shared HKYApp object, and renders them as HTML-formatted text and a
 * line chart. onCreateView builds the chart from gApp.MeasureDatabuffer. After that, outside
 * callers drive it through UpdateUI, UpdateDisconnectedUI, UpdateExtra and RedrawChart, which need
 * the view to exist because they use the widgets it looks up. UpdateUI adds a history point on
 * every 60th call through PushMeasuredata, which caps the buffer at 60 values, rebuilds the list
 * the chart draws and switches between the ug/L and mg/L scales. Readings are saved to the
 * database both from the save button and from the auto-save countdown in UpdateExtra, and the
 * nested ChartRectangle view draws a dial gauge whose needle follows the current reading.
 */
package com.obvolio.www.hk258;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG="MainFragment";

    /**
     * Application-wide state: the latest readings, device status flags, settings and the history
     * buffer, which this fragment both reads and modifies.
     */
    private HKYApp gApp;
    private TextView mMeasureVal;
    private TextView mTemperature;
    private TextView mCurrent;
    private TextView mPressure;
    private TextView mSaturation;
    private TextView mPola;
    private TextView mSave;
    private Button myButton;
    private float lastVal= 0;
    private TextView tvMainTip;
    /**
     * Blink phase for the warning tip; UpdateDisconnectedUI flips it on every call.
     */
    private boolean isTipShowing;
    //缓存显示图表用的数组
    ArrayList<Entry> values = new ArrayList<>();
    //gApp.MeasureDatabuffer用来存储历史测量数据，values则直接用来生成图表
    private LineChart mChart;
    AudioManager  audioManager;
    private int Savecount = 0;    //每进行60次UI更新向MeasureDatabuffer添加一次数据
    private YAxis yAxis;
    private XAxis xAxis;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, null);

        gApp=(HKYApp)this.getActivity().getApplication();

        mChart = (LineChart) view.findViewById(R.id.Line_chart);
        //初始化坐标轴
        xAxis = mChart.getXAxis();//获取x轴
        yAxis = mChart.getAxisLeft();//获取y轴

        xAxis.setDrawLabels(true);
        mChart.setTouchEnabled(false); // 设置是否可以触摸
        // 隐藏右边的坐标轴
        mChart.getAxisRight().setEnabled(false);
        //设置坐标上下限
        yAxis.setAxisMaximum(200f);
        yAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(60f);
        xAxis.setAxisMinimum(0f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // 设置x坐标轴上下的显示
        //缓存到values中
        values.clear();

        // Copies the stored history newest-first, so x = 0 is the latest value and the oldest of
        // up to 60 points sits at the right end of the 0..60 x axis; PushMeasuredata below redoes
        // this fill with unit scaling applied.
        int size = gApp.MeasureDatabuffer.size();
        for (int i = 0, j = size - 1; i < size; i++, j--) {
            float val = gApp.MeasureDatabuffer.get(j).floatValue();
            values.add(new Entry(i, val));
        }
        //1,设置数据 LineDataSet 这是一条线上面的所有的值
        //values数组用来存显示图表的点, "Min" 图表的名字
        LineDataSet mLineDataSet = new LineDataSet(values, "Min");

        //设置线宽
        mLineDataSet.setLineWidth(1.75f);
        mLineDataSet.setColor(Color.WHITE); // 设置曲线的颜色
        mLineDataSet.setHighLightColor(Color.WHITE);
        mLineDataSet.setDrawCircles(false);//无点
        mLineDataSet.setHighlightEnabled(false);//无高亮线
        mLineDataSet.disableDashedLine();
        mLineDataSet.setDrawValues(false); // 设置是否显示坐标上的数据
        //设置图表交互
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setTouchEnabled(false);

        //使用接口集合,把数据填充进去
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(mLineDataSet);
        LineData lineData = new LineData(dataSets);

        //设置描述文字
        if(gApp.Unitbif==0) {
            mChart.getDescription().setText("μ/L");
        }else{
            mChart.getDescription().setText("mg/L");
        }
        mChart.getDescription().setTextColor(Color.WHITE);
        mChart.getDescription().setPosition(70,32);
        mChart.getDescription().setTextAlign(Paint.Align.LEFT);
        mChart.getDescription().setTextSize(11);
        mChart.getDescription().setEnabled(true);
        //显示过往数据: an existing history is redrawn by pushing its last value back, not a new one
        PushMeasuredata(gApp.MeasureDatabuffer.isEmpty() ? gApp.stMeaVal_fMValue
                : gApp.MeasureDatabuffer.remove(gApp.MeasureDatabuffer.size() - 1));

        //3,准备就绪,展示数据
        mChart.setData(lineData); // 设置数据
        // By this point PushMeasuredata has run: an empty buffer gets the current reading as its
        // first point, while a non-empty one has its last element removed and re-added, so its
        // contents stay the same but the scale and entries are rebuilt.
        showChart(mChart, lineData, Color.rgb(114, 188, 223));

        audioManager =(AudioManager)this.getActivity().getSystemService(Context.AUDIO_SERVICE);


        //顶部显示文字
        mMeasureVal = (TextView)view.findViewById(R.id.textView_maindata);
        mTemperature = (TextView)view.findViewById(R.id.textView_otherdata1);
        mCurrent = (TextView)view.findViewById(R.id.textView_otherdata2);
        mPressure = (TextView)view.findViewById(R.id.textView_otherdata3);
        mSaturation = (TextView)view.findViewById(R.id.textView_otherdata4);
        mPola = (TextView)view.findViewById(R.id.textView_otherdata5);
        mSave = (TextView)view.findViewById(R.id.textView_otherdata6);

        myButton=(Button)view.findViewById(R.id.button_save);
        myButton.setOnClickListener(this);
        tvMainTip = (TextView) view.findViewById(R.id.textView_maintips);

        //初始化UI
        if( gApp.bDeviceConnectionOk ){
            // Fills the text views at once rather than waiting for the next callback; the
            // disconnected variant also picks the warning tip.
            UpdateUI();
        }else{
            UpdateDisconnectedUI();
        }

        return view;
    }



    /**
     * param1 and param2 are not read, so the fragment always gets an empty argument Bundle.
     */
    public static MainFragment newInstance(String param1, String param2) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    //UI回调,显示极化时间和自动保存状态
    public void UpdateExtra(boolean bWarmUp){
        //极化预热
        long polaTm = 0;
        String pola ="";
        if( gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn == 1 ){
            Calendar toDate = Calendar.getInstance();
            // Elapsed time since gApp.PolaTime: for example, 125000 ms gives min 2 and sec 5,
            // shown as 02:05; minutes do not wrap at 60, so 90 minutes shows as 90:00.
            polaTm = toDate.getTimeInMillis()-gApp.PolaTime;   //工作时间的毫秒数
            long min = polaTm / (1000 * 60);
            long sec = polaTm / 1000 % 60;
            pola = getString(R.string.polarization)+" "+ String.format("%02d",min) + ":" + String.format("%02d",sec);
        }
        // An empty string clears the label when the detector is not set to always on.
        mPola.setText(pola);

        //自动测试
        String lastSave="";

        // The countdown is counted in calls to this method and displayed as minutes:seconds, so
        // each call is shown as one second. At zero it saves the current readings (only when
        // connected) and restarts at autoSaveVal minutes; for example, autoSaveVal 5 gives 300,
        // shown as 05:00.
        if (gApp.autoSaveEnable ==1){
            if (gApp.autoSaveCountDown > 0) {
                gApp.autoSaveCountDown--;
            } else {
                if( gApp.bDeviceConnectionOk)
                    gApp.mSystemCtrl.SaveDataToSQLLite(getActivity(), gApp.stMeaVal_fMValue,gApp.stTVal_fMValue,gApp.stPVal_iMValue,gApp.stuAVal_fMValue);
                gApp.autoSaveCountDown = gApp.autoSaveVal * 60;
            }
            long min = gApp.autoSaveCountDown / 60;
            long sec = gApp.autoSaveCountDown % 60;
            lastSave = getString(R.string.save_next)+"      " + String.format("%02d", min) + ":" + String.format("%02d", sec);

        }
        // The last save time is appended after the countdown, with a newline only when countdown
        // text exists; the kk pattern gives hours 1 to 24, so midnight shows as 24.
        if (gApp.LastSaveTime > 0) {
            // 时间显示格式
            SimpleDateFormat df = new SimpleDateFormat("kk:mm:ss");
            // 日历对象
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(gApp.LastSaveTime);

            if( lastSave.length() > 0)lastSave +="\n";
            lastSave = lastSave + getString(R.string.save_last) +" "+ df.format(day.getTime());

        }
        mSave.setText(lastSave);
    }

    //UI回调,刷新测量数据显示
    public void UpdateUI(){
        Log.d(TAG, "UpdateUI");
        // getString needs the fragment to be attached to an activity, so updates arriving before
        // attach or after detach are dropped.
        if( !isAdded() )return;


        Savecount++;
        // Every 60th refresh adds the current reading to the history chart; the other calls only
        // update the text.
        if(Savecount==60){
            Savecount = 0;
            PushMeasuredata(gApp.stMeaVal_fMValue);
        }
        //测量值
        float fMVal = gApp.stMeaVal_fMValue;
        String htmlVal ="";
        // Below 200 the value is shown in ug/L with one decimal; from 200 up it is divided by 1000
        // and shown in mg/L with two, so 1234.5 becomes 1.2345 and then 1.23.
        if( fMVal < 200){
            // Building the BigDecimal from the float's string form makes the half-up rounding act
            // on the digits as printed, not on the binary expansion.
            BigDecimal b   = new BigDecimal(Float.toString(fMVal));
            BigDecimal f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP);
            htmlVal = "<font color='red'><big><big><big>" + f1 +"</big></big></big>"+getString(R.string.unit_ugl)+"</font>";
        }else {
            BigDecimal b = new BigDecimal(Float.toString(fMVal/1000));
            BigDecimal f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP);
            htmlVal = "<font color='red'><big><big><big>" + f1 +"</big></big></big>"+getString(R.string.unit_mgl)+"</font>";
        }
        // The flagged fromHtml overload exists from API 24; older releases fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mMeasureVal.setText(Html.fromHtml(htmlVal,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mMeasureVal.setText(Html.fromHtml(htmlVal));
        }

        //温度
        float fTVal = gApp.stTVal_fMValue;
        BigDecimal b=new BigDecimal(Float.toString(fTVal));
        BigDecimal fTmp = b.setScale(1, BigDecimal.ROUND_HALF_UP);
        htmlVal = "";
        // A nonzero compensateStyle only swaps the label for the manual-temperature one; the value
        // shown is the same.
        if( gApp.stru_SysPara.stru_PolePara.compensateStyle==0 )
            htmlVal = getString(R.string.str_temperature) +": <font color='red'>"+fTmp + "</font>"+getString(R.string.unit_temperature) ;
        else
            htmlVal = getString(R.string.str_temperature_manual) +": <font color='red'>"+fTmp + "</font>"+getString(R.string.unit_temperature) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mTemperature.setText(Html.fromHtml(htmlVal,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mTemperature.setText(Html.fromHtml(htmlVal));
        }

        //电流
        float fAVal = gApp.stuAVal_fMValue;
        BigDecimal current=new BigDecimal(Float.toString(fAVal));
        // Current is displayed with four decimals, half-up.
        BigDecimal fAmp = current.setScale(4, BigDecimal.ROUND_HALF_UP);
        htmlVal = getString(R.string.str_current2) +": <font color='red'>"+fAmp+ "</font>"+getString(R.string.unit_current) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mCurrent.setText(Html.fromHtml(htmlVal,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mCurrent.setText(Html.fromHtml(htmlVal));
        }

        //气压
        float fPVal = gApp.stPVal_fMValue;
        BigDecimal b1=new BigDecimal(Float.toString(fPVal));
        BigDecimal fX = b1.setScale(1, BigDecimal.ROUND_HALF_UP);
        htmlVal = "";
        if( 0==gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle )
            htmlVal = getString(R.string.str_pressure) +": <font color='red'>"+fX+
                    "</font>"+getString(R.string.unit_pressure) ;
        else
            htmlVal = getString(R.string.str_pressure_manual) +": <font color='red'>"+fX+
                    "</font>"+getString(R.string.unit_pressure) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mPressure.setText(Html.fromHtml(htmlVal,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mPressure.setText(Html.fromHtml(htmlVal));
        }

        //饱和度(rad.satuO2 单位是百分比，所有O2Percent最后的值只要除以100再显示即可)
        float fSVal = gApp.stRAD1.satuO2/100.f;
        BigDecimal b2=new BigDecimal(Float.toString(fSVal));
        // Two decimals half-up; for example, a satuO2 of 9876 is shown as 98.76.
        BigDecimal fSat = b2.setScale(2, BigDecimal.ROUND_HALF_UP);
        htmlVal = getString(R.string.str_O2Percent) +": <font color='red'>"+fSat+"</font>"+getString(R.string.unit_saturation) ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mSaturation.setText(Html.fromHtml(htmlVal,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mSaturation.setText(Html.fromHtml(htmlVal));
        }
        if(lastVal != gApp.stMeaVal_fMValue ){

            lastVal = gApp.stMeaVal_fMValue;
        }
        // A connected refresh always clears any warning tip left by the disconnected path.
        tvMainTip.setText("");
    }

    /**
     * Repaints the chart without changing its data.
     */
    public void RedrawChart(){
        mChart.invalidate();
    }

    /**
     * Replaces every reading with dash placeholders and picks one warning tip; it is meant to be
     * called repeatedly, since each call also toggles the tip's visibility.
     */
    public void UpdateDisconnectedUI(){
        if( !isAdded() )return;
        String html = "<font color='red'><big><big><big>-.--</big></big></big>"+getString(R.string.unit_ugl)+"</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mMeasureVal.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            mMeasureVal.setText(Html.fromHtml(html));
        }
        html = "";
        if( gApp.stru_SysPara.stru_PolePara.compensateStyle==0 )
            html = getString(R.string.str_temperature) +": --.-℃" ;
        else
            html = getString(R.string.str_temperature_manual) +": --.-℃" ;
        mTemperature.setText(html);

        html = getString(R.string.str_current2) +": -.----uA" ;
        mCurrent.setText(html);

        html = "";
        if( 0==gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle )
            html = getString(R.string.str_pressure) +": --.--kPa" ;
        else
            html = getString(R.string.str_pressure_manual) +": --.--kPa" ;
        mPressure.setText(html);

        html = getString(R.string.str_O2Percent) +": --.--%" ;
        mSaturation.setText(html);

        // The checks run in order and only the first failing one is shown; with the device
        // connected, tVolt above 2150000 is tested before sensor type, availability and the 0x102
        // instrument code.
        if( !gApp.bDeviceConnectionOk ){
            tvMainTip.setText( getString(R.string.main_str_tips_detector_disconn) );
        }else{
            if( gApp.stRAD2.tVolt > 2150000){
                tvMainTip.setText( getString(R.string.main_str_tips_ele_disconn) );
            }else if( gApp.eleDataStruct.senType != 1 ){
                tvMainTip.setText( getString(R.string.main_str_tips_ele_type_err) );
            }else if( gApp.eleDataStruct.isAvailable == 0 ){
                tvMainTip.setText( getString(R.string.main_str_tips_ele_available_err) );
            }else if( gApp.eleDataStruct.insCode != 0x102 ){
                tvMainTip.setText( getString(R.string.main_str_tips_ins_err) );
            }else{
                tvMainTip.setText("");
            }
        }

        //提示文字闪烁
        if(isTipShowing){
            // Toggling visibility on each call makes the tip blink at the rate this method is
            // called.
            isTipShowing = false;
            tvMainTip.setVisibility(View.INVISIBLE);
        }else{
            isTipShowing = true;
            tvMainTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends f to the shared history, capped at 60 values with the oldest at index 0 dropped
     * first. It then refills values newest-first, picks the y scale from the largest stored value
     * and redraws.
     */
    private void PushMeasuredata(float f){

        if(gApp.MeasureDatabuffer.size() <60){
            gApp.MeasureDatabuffer.add(f);
        }else{
            gApp.MeasureDatabuffer.remove(0);
            gApp.MeasureDatabuffer.add(f);
        }

        values.clear();

        int size = gApp.MeasureDatabuffer.size();
        // The buffer holds at least f at this point, so Collections.max never sees an empty list.
        float max = Collections.max(gApp.MeasureDatabuffer);
        for (int i = 0, j = size - 1; i < size; i++, j--) {
            float val = gApp.MeasureDatabuffer.get(j).floatValue();
            // A single value above 200 switches the whole chart to mg/L: every point is divided by
            // 1000 and the y axis becomes 0..20, so a buffer of [150, 250] gives entries (0, 0.25)
            // and (1, 0.15). The axis and Unitbif are set on every pass, but all passes set them
            // the same way.
            if(max >200f){
                val = val/1000f;
                yAxis.setAxisMaximum(20f);
                yAxis.setAxisMinimum(0f);
                gApp.Unitbif =1;
            }else{
                gApp.Unitbif =0;
                yAxis.setAxisMaximum(200f);
                yAxis.setAxisMinimum(0f);
            }
            values.add(new Entry(i, val));
        }

        // The description follows the Unitbif just computed, so it always matches the scale of the
        // rebuilt entries.
        if(gApp.Unitbif==0) {
            mChart.getDescription().setText("ug/L");
        }else{
            mChart.getDescription().setText("mg/L");
        }

        mChart.resetViewPortOffsets();
        mChart.invalidate();

    }

    @Override
    public void onClick(View v) {
        // Vibration happens on every press, before the connection check, so a press while
        // disconnected still vibrates and then only shows a tip.
        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(200);
        if( !gApp.bDeviceConnectionOk ){
            gApp.showtips(getString(R.string.str_noconnection_tips));
            return;
        }
        Log.d(TAG, "Saved: "+gApp.stMeaVal_fMValue);
        // Saves the same four readings, in the same order, as the auto-save path in UpdateExtra.
        gApp.mSystemCtrl.SaveDataToSQLLite(getActivity(), gApp.stMeaVal_fMValue,gApp.stTVal_fMValue,gApp.stPVal_iMValue,gApp.stuAVal_fMValue);
    }
    /**
     * 设置图表的一些属性
     *
     * @param chart
     */
    private void showChart(LineChart chart, LineData lineData, int color) {
        // Applies display settings and the data. Because it runs after the setup in onCreateView,
        // its touch, drag and scale settings are the ones left in effect.
        chart.setDrawBorders(false); // 是否在折线图上添加边框
        // 设置网格背景颜色
        chart.setDrawGridBackground(false);
        chart.setGridBackgroundColor(Color.argb(112, 255, 255, 255));

        // 设置可以触摸
        chart.setTouchEnabled(true);

        // 设置是否可以拖拽
        chart.setDragEnabled(true);

        // 设置是否可以缩放
        chart.setScaleEnabled(true);
        //设置是否能扩大扩小
        chart.setPinchZoom(false);
        //设置背景
        chart.setBackgroundColor(color);

        //设置数据
        chart.setData(lineData);

        //设置比例图(标示,就是那个一直显示在图表左下解的)

        Legend mLegend = chart.getLegend(); // 设置比例图标示，就是那个一组y的value的
        // 设置窗体样式
        mLegend.setForm(Legend.LegendForm.CIRCLE); // 样式
        mLegend.setFormSize(6f); // 大小
        mLegend.setTextColor(Color.WHITE); // 颜色

        chart.animateX(2500); // 立即执行的动画,x轴
    }

    /**
     * Dial gauge that draws the gApp.vBitmapuGL background scaled to fit, range labels at both
     * ends of the arc, and a needle whose angle follows gApp.stMeaVal_fMValue.
     */
    private class ChartRectangle extends View {
        Paint paint = new Paint();
        private int canvan_width = 0;
        private int canvan_height = 0;
        public ChartRectangle(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            // The size is cached because onDraw needs it to scale the bitmap and place the dial;
            // until a nonzero size arrives, onDraw draws nothing.
            canvan_width = w;
            canvan_height = h;
        }


        /**************************
         *@brief	三角函数画弧上的字
         *@par输入 	canvas：画布，lpText：字符串，cx,cy：圆心，r：半径，startAngle：字符角度，
         * nBkColor：文字颜色，alignmode: 字符对齐方式
         ***************************/
        private void DrawTextRound(Canvas canvas,String lpText,float cx,float cy,float r,float startAngle,int nBkColor,Paint.Align alignmode )
        {

            // startAngle is mirrored through 180 degrees, so x moves by minus cosine and y by plus
            // sine. An angle of 150 puts the text below and left of the centre, and 390 the
            // matching point below and right, which are the needle's end positions at 210 and -30
            // degrees.
            double radian = (float)Math.toRadians( 180 - startAngle);
            float offsetY = (float)Math.sin(radian);

            //字和点之间的间距，字符间距再加一些
            float radius = r + r / 15;

            //计算x的偏移量
            cx = cx - (float)Math.cos(radian) * radius;
            cy = cy + offsetY * radius;

            // The shared paint is fully set here on every call because onDraw changes its colour
            // and style between draws.
            paint.setColor(nBkColor);
            paint.setTextSize(getResources().getDimension(R.dimen.chart_text_size));
            paint.setTextAlign(alignmode);

            canvas.drawText(lpText,cx,cy,paint);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (canvan_width > 0 && canvan_height > 0) {

                //初始化将要用到的显示参数
                float scaleX = (float)canvan_width / gApp.vBitmapuGL.getWidth();
                float scaleY = (float)canvan_height / gApp.vBitmapuGL.getHeight();

                float scale;
                float translateX = 0;
                float translateY = 0;
                //适合手机宽度的显示
                if( scaleX > scaleY){
                    scale = scaleY;
                    translateX = (canvan_width - (gApp.vBitmapuGL.getWidth() * scale))/2;
                }else{  //适合手机高度的显示
                    scale = scaleX;
                    translateY = (canvan_height - (gApp.vBitmapuGL.getHeight() * scale))/2;
                }
                Matrix matrix = new Matrix();
                matrix.postTranslate(translateX,translateY);
                // preScale after postTranslate makes the matrix scale first and translate second,
                // so the offsets are in view pixels.
                matrix.preScale(scale,scale);

                canvas.save();

                float fangleStart = 210;
                int maxVal;//最大值

                float val_abs= 0;

                val_abs = gApp.stMeaVal_fMValue;
                int maxIndex = 0;

                // The range is the first of 20 or 200 that exceeds the reading, otherwise 20000;
                // it sets both the full-scale label and the needle angle.
                if (val_abs < 20){
                    maxVal = 20;
                    maxIndex = 1;
                }
                else           {
                    if (val_abs < 200){
                        maxVal = 200;
                        maxIndex = 2;}
                    else {
                        maxVal = 20000;
                        maxIndex = 3;
                    }
                }

                //开始画背景图//////////////////////////////////////////////////////
                canvas.drawBitmap(gApp.vBitmapuGL, matrix, paint);
                //////////////////////////////////////////////////////////////

                //角度换算,负数为时针为负，角度从左边顺时针，从右边开始
                float angle = fangleStart - 240* val_abs / maxVal;

                paint.setColor(Color.argb(255, 14, 114, 115));
                paint.setStyle(Paint.Style.FILL);

                //扇型显示
                if ( angle > 210) angle =210;
                // Clamping keeps readings above 20000 or below zero on the dial. The angle is 210
                // - 240 * val / maxVal, so zero gives 210, full scale gives -30, and 10 in the 20
                // range gives 90, pointing straight up.
                if ( angle < -30) angle = -30;
                float fDrawAngle = (float)Math.toRadians( angle);
                //////////////////////////扇型显示

                //中心点
                float cx = (float)(canvan_width / 2 );
                // The dial centre sits two thirds down the view. The radii below use integer
                // division before the float cast, so a height of 720 gives a hub radius of 14,
                // tail and width of 36, and a needle length of 360.
                float cy = (float)(canvan_height * 2 / 3);
                //重点画圆半径
                float point_r = (float)(canvan_height / 50);

                float text_r = (float)(canvan_height * 50 / 100);

                float short_r = (float)(canvan_height / 20);
                float long_r = (float)(canvan_height / 20);


                //根据当前量程画字
                String str_disp;
                // Labels sit at the two needle end positions; the third range reads 20.00 in mg/L,
                // which equals its 20000 ug/L maximum.
                if(maxIndex == 1){
                    str_disp = "0";
                    DrawTextRound(canvas,str_disp,cx,cy,text_r,150,Color.BLACK,Paint.Align.RIGHT);
                    DrawTextRound(canvas,"20.00"+getString(R.string.unit_ugl),cx,cy,text_r,390,Color.BLACK,Paint.Align.LEFT);
                }else if(maxIndex == 2){
                    str_disp = "0";
                    DrawTextRound(canvas,str_disp,cx,cy,text_r,150,Color.BLACK,Paint.Align.RIGHT);
                    DrawTextRound(canvas,"200.0"+getString(R.string.unit_ugl),cx,cy,text_r,390,Color.BLACK,Paint.Align.LEFT);
                }else {
                    str_disp = "0";
                    DrawTextRound(canvas,str_disp,cx,cy,text_r,150,Color.BLACK,Paint.Align.RIGHT);
                    DrawTextRound(canvas,"20.00"+getString(R.string.unit_mgl),cx,cy,text_r,390,Color.BLACK,Paint.Align.LEFT);
                }
                //画扇型

                Path path_trangle = new Path();
                // 主要用于当图形有交集时，依据前后顺序取交集或并集
                path_trangle.setFillType(Path.FillType.EVEN_ODD);
                // The needle outline has four points: a tail short_r behind the centre, two points
                // long_r to each side perpendicular to the needle, and the tip at text_r, the
                // radius DrawTextRound also starts from.
                float x=0;
                float y=0;
                x= cx - (float)(short_r * Math.cos(fDrawAngle));
                y= cy + (float)(short_r * Math.sin(fDrawAngle));
                path_trangle.moveTo(x,y);
                x= cx + (float)(long_r * Math.sin(fDrawAngle));
                y= cy + (float)(long_r * Math.cos(fDrawAngle));
                path_trangle.lineTo(x,y);
                x= cx + (float)(text_r * Math.cos(fDrawAngle));
                y= cy - (float)(text_r * Math.sin(fDrawAngle));
                path_trangle.lineTo(x,y);
                x= cx - (float)(long_r * Math.sin(fDrawAngle));
                y= cy - (float)(long_r * Math.cos(fDrawAngle));
                path_trangle.lineTo(x,y);
                x= cx - (float)(short_r * Math.cos(fDrawAngle));
                y= cy + (float)(short_r * Math.sin(fDrawAngle));
                path_trangle.lineTo(x,y);
                path_trangle.close();
                paint.setColor(Color.argb(255, 51,51,51));
                canvas.drawPath(path_trangle, paint);
                //画中心点
                paint.setColor(Color.WHITE);
                // The white hub is drawn after the needle so it covers the needle's base at the
                // centre.
                canvas.drawCircle(cx, cy, point_r, paint);

                canvas.restore();
            }
        }
    }
}
