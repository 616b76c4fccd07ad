/*
 * Runs one of six instrument calibrations, chosen by the integer "CorrectID" extra, on one screen
 * that shows live readings and a Next button. onCreate picks the layout, title and prompt for that
 * ID, draws the readings from fields of the application object, and starts a one-second timer that
 * redraws them. Tapping Next checks the device connection and any typed value's range, then calls
 * the matching calibration method. Each method sets gbQuaryingPause, checks readings against
 * limits, and on success stores new values in gApp.stru_SysPara, writes and reads back register
 * groups through mSystemCtrl, saves a record and shows a result dialog. ResultDialogDone closes
 * the screen only after a successful result, and onDestroy stops the timer.
 */
package com.obvolio.www.hk258;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Handles clicks itself as the View.OnClickListener; only the Next button is registered with it.
 */
public class CorrectingActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CorrectingActivity";

    private ActionBar actionBar;
    private HKYApp gApp;
    /**
     * Set by ResultDialog: true after a successful calibration, so ResultDialogDone closes the
     * screen; false after a rejected one, so the user can correct the input and tap Next again.
     */
    private boolean bExitAfterOK;
    /**
     * Besides choosing layout, display block and calibration method, this indexes the
     * MenuItemCorrect title array, so it must lie within that array's bounds.
     */
    private int nCorrectID = 0; // 0: zero, 1: air, 2: sample, 3: temperature, 4: pressure, 5: EC
    /**
     * Parsed from et_input in onClick just before sampleCal, temperatureCal or pressureCal is
     * called; those methods read this field instead of taking a parameter.
     */
    private float fInputVal;
    /**
     * Counts taps on Next, including taps rejected for a missing connection or bad input.
     */
    private int nstep = 0;
    /**
     * These views are looked up in every layout, and findViewById gives null where a layout lacks
     * one, so each is used only in the branches for the IDs that need it.
     */
    private TextView tv_input;
    private TextView tv_input_unit;
    private EditText et_input;
    private RadioButton rLiquid;
    private RadioButton rGas;
    private TextView tv1;
    private TextView tv2;
    /**
     * Created in onCreate; the same handler and runnable pair is used to repost the refresh and,
     * in onDestroy, to remove it.
     */
    private Handler timerhandler;
    private Runnable timerrunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives ID 0, the zero calibration.
        Intent intent = getIntent();
        nCorrectID = intent.getIntExtra("CorrectID", 0);


        // IDs 0, 1 and 5 share the basic layout, 2 uses the sample layout with the liquid and gas
        // buttons, and 3 and 4 share the typed-input layout.
        switch (nCorrectID) {
            case 0:
                setContentView(R.layout.activity_correcting);
                break;
            case 1:
                setContentView(R.layout.activity_correcting);
                break;
            case 2:
                setContentView(R.layout.activity_correcting_sample);
                break;
            case 3:
                setContentView(R.layout.activity_correcting_input);
                break;
            case 4:
                setContentView(R.layout.activity_correcting_input);
                break;
            case 5:
                setContentView(R.layout.activity_correcting);
                break;
            default:
                break;
        }
        // The window resizes when the soft keyboard opens, so the layout shrinks instead of being
        // covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        gApp= (HKYApp) getApplication();

        // Every layout used must contain buttonNext; this activity is its listener.
        Button buttonNext = (Button) this.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The title is the MenuItemCorrect string at position nCorrectID.
        String[] subMenuList = getResources().getStringArray(R.array.MenuItemCorrect);
        actionBar.setTitle(subMenuList[nCorrectID]);

        tv1 = (TextView) this.findViewById(R.id.textView1);
        tv2 = (TextView) this.findViewById(R.id.textView2);
        tv_input = (TextView) this.findViewById(R.id.textView3);
        tv_input_unit = (TextView) this.findViewById(R.id.setting_sub_unit);
        et_input = (EditText) this.findViewById(R.id.editinput);
        rLiquid = (RadioButton) this.findViewById(R.id.liquid);
        rGas = (RadioButton) this.findViewById(R.id.gas);

        // et_input exists only in the layouts that take a typed value; it always starts empty.
        if (et_input != null){
            et_input.setText("");
        }

        if (nCorrectID == 0) {
            tv1.setText(getString(R.string.correct0_str1));
        }
        else  if (nCorrectID == 1) {
            tv1.setText(getString(R.string.correct1_str1));
        }
        else if (nCorrectID == 2) {
            tv_input.setText(getString(R.string.correct2_str0) + "：");
            tv_input_unit.setText(getString(R.string.unit_ugl));
            tv1.setText(getString(R.string.please_input)+ getString(R.string.correct2_str0)+ getString(R.string.correct2_str1_2_liquid) + getString(R.string.correct2_str1_3) );

            // poleZeroUA holds the sample type of the last sample calibration, 1 for gas and 2 for
            // liquid (set by sampleCal). airCal and ecCal reset it to 0, which leaves both buttons
            // unchecked, so onClick then demands a choice.
            if (gApp.stru_SysPara.stru_PolePara.poleZeroUA == 1) {
                rGas.setChecked(true);
                rLiquid.setChecked(false);
                // Gas values are entered in percent, liquid ones in the unit_ugl unit.
                tv_input_unit.setText("%");
                tv1.setText(getString(R.string.please_input)+ getString(R.string.correct2_str0)+ getString(R.string.correct2_str1_2_gas) +getString(R.string.correct2_str1_3));
            }
            else if (gApp.stru_SysPara.stru_PolePara.poleZeroUA == 2) {
                rGas.setChecked(false);
                rLiquid.setChecked(true);
            }
            else {
                rGas.setChecked(false);
                rLiquid.setChecked(false);
            }
            // Registered after the setChecked calls above, so those calls don't fire these
            // listeners; that is why the gas texts are set directly above. The listeners only swap
            // unit and prompt, and onClick and sampleCal read the chosen type from the buttons
            // again.
            rLiquid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "Liquid checked");
                    if (isChecked) {
                        tv_input_unit.setText(getString(R.string.unit_ugl));
                        tv1.setText(getString(R.string.please_input)+ getString(R.string.correct2_str0)+ getString(R.string.correct2_str1_2_liquid) + getString(R.string.correct2_str1_3) );
                    }

                }
            });
            rGas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "Gas checked");
                    if (isChecked) {
                        tv_input_unit.setText("%");
                        tv1.setText(getString(R.string.please_input)+ getString(R.string.correct2_str0)+ getString(R.string.correct2_str1_2_gas) +getString(R.string.correct2_str1_3));
                    }
                }
            });
        }
        else if (nCorrectID == 3) {
            tv_input.setText(getString(R.string.correct3_str0) + ":");
            tv_input_unit.setText(getString(R.string.unit_temperature));
            tv1.setText(getString(R.string.please_input) + getString(R.string.correct3_str0) + getString(R.string.correct3_str1_1) + getString(R.string.correct3_str1_2));
        }
        else if (nCorrectID == 4) {
            tv_input.setText(getString(R.string.correct4_str0) + ":");
            tv_input_unit.setText(getString(R.string.unit_pressure));
            tv1.setText(getString(R.string.please_input) + getString(R.string.correct4_str0) + getString(R.string.correct4_str1_2) + getString(R.string.correct4_str1_3));
        }
        else if (nCorrectID == 5) {
            tv1.setText(getString(R.string.correct5_str1_2));
        }

        // Draws the readings at once, so the screen isn't blank until the first timer tick one
        // second later.
        reFreshDisplayVariable();
        // These application-wide flags are set here and reversed in onDestroy; the calibration
        // methods also raise gbQuaryingPause while they exchange registers.
        gApp.gbQuaryingPause = false;
        gApp.gbQuaryingMore = true;

        timerhandler = new Handler();
        timerrunnable   = new CorrectingTimer();
        timerhandler.postDelayed(timerrunnable, 1000);

    }

    /**
     * Rebuilds tv2 from the latest readings in gApp for the current ID, with each value in red
     * through HTML. Each float goes through Float.toString before BigDecimal, so the printed
     * decimal digits are rounded half-up rather than the binary value: 0.12345f becomes "0.12345"
     * and, at scale 4, 0.1235.
     */
    protected void reFreshDisplayVariable() {

        String strText="";

        if (nCorrectID == 0) {

            BigDecimal bigDecimal = new BigDecimal(Float.toString( gApp.stuAVal_fMValue ));
            bigDecimal = bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP);
            strText = getString(R.string.correct0_str2) + "<font color='red'>" + bigDecimal   + "</font>" + getString(R.string.unit_current);

            // Html.fromHtml with a mode flag exists from API 24; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strText,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strText)); }

        }
        if (nCorrectID == 1) {

            String strContent = "";

            BigDecimal bigDecimal = new BigDecimal(Float.toString( gApp.stTVal_fMValue ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            // The three readings are separated with <br/> because the text is parsed as HTML,
            // where a newline would not break the line.
            strContent = getString(R.string.correct1_str2_1) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_temperature) + "<br/>";

            bigDecimal = new BigDecimal(Float.toString( gApp.stPVal_fMValue ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            strContent = strContent +      getString(R.string.correct1_str2_2) + "<font color='red'>"+ bigDecimal + "</font>" + getString(R.string.unit_pressure) + "<br/>";

            bigDecimal = new BigDecimal(Float.toString( gApp.stuAVal_fMValue ));
            bigDecimal = bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP);
            strContent = strContent +  getString(R.string.correct1_str2_3)+ "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_current);


            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strContent,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strContent  )); }
        }
        if (nCorrectID == 2) {
            float fM_Val;


            // Below 200 the value is shown with one decimal in the unit_ugl unit; from 200 up it
            // is divided by 1000 and shown with two decimals in unit_mgl, e.g. 1234.5 becomes
            // 1.2345 and is shown as 1.23.
            if (gApp.stMeaVal_fMValue < 200) {
                fM_Val = gApp.stMeaVal_fMValue ;
                BigDecimal bigDecimal = new BigDecimal(Float.toString( fM_Val ));
                bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
                strText = getString(R.string.correct2_str2_1) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_ugl) ;
            } else {
                fM_Val = (gApp.stMeaVal_fMValue / 1000) ;
                BigDecimal bigDecimal = new BigDecimal(Float.toString( fM_Val ));
                bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                strText = getString(R.string.correct2_str2_1) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_mgl) ;
            }


            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strText,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strText)); }

        }
        if (nCorrectID == 3) {
            // tValue is held in tenths, so 253 is shown as 25.3; temperatureCal compares against
            // it in the same tenths.
            float d = gApp.stRAD1.tValue/10.0f;

            BigDecimal bigDecimal = new BigDecimal(Float.toString( d ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            strText=  getString(R.string.correct3_str2_1) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_temperature);


            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strText,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strText)); }
        }
        if (nCorrectID == 4) {

            // pMbar is likewise divided by 10 for display, so 1013 is shown as 101.3.
            float p = gApp.stRAD1.pMbar/10.0f;

            BigDecimal bigDecimal = new BigDecimal(Float.toString( p ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            strText=  getString(R.string.correct4_str2_1) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_pressure);

            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strText,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strText)); }
        }
        if (nCorrectID == 5) {

            String strContent = "";

            // The raw readings are divided by 1000 to show them in the unit_volate_mv unit, e.g.
            // 60000 is shown as 60.0; ecCal stores and reports the raw values in unit_volate_uv.
            BigDecimal bigDecimal = new BigDecimal(Float.toString( gApp.stRAD2.o1Volt/1000.0f ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            strContent = getString(R.string.correct5_str2_1_html) + "<br/><br/>" +
                    getString(R.string.correct5_str2_2_html) + "<br/>" +
                    getString(R.string.correct5_str2_3_html) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_volate_mv) + "<br/>";

            bigDecimal = new BigDecimal(Float.toString( gApp.stRAD2.o2Volt/1000.0f ));
            bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            strContent = strContent +  getString(R.string.correct5_str2_4_html) + "<br/>" +
                    getString(R.string.correct5_str2_5_html) + "<font color='red'>"+ bigDecimal   + "</font>" + getString(R.string.unit_volate_mv) ;

            if (Build.VERSION.SDK_INT >= 24){
                tv2.setText( Html.fromHtml(strContent,Html.FROM_HTML_MODE_LEGACY));
            }
            else {        tv2.setText( Html.fromHtml(strContent  )); }
        }

    }


    /**
     * Without a device connection nothing is calibrated, though the step count still rises. For
     * IDs 2 to 4 the typed value must parse and fall in range first; IDs 0, 1 and 5 calibrate
     * straight away.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonNext) {
            nstep = nstep + 1;

            if ( gApp.bDeviceConnectionOk == false) {
                gApp.showtips( getString(R.string.str_noconnection_tips) );
            }
            else {
                if (nCorrectID == 0 ) {
                    dozeroCal();
                } else  if (nCorrectID == 1 ) {
                    airCal();
                } else if (nCorrectID == 2 ) {
                    float g_limit, l_limit;

                    // The allowed range depends on the sample type: liquid 0.1 to 4000, gas 0.005
                    // to 20, both ends inclusive. With neither button checked the tap is rejected
                    // before the text is parsed.
                    if ( rLiquid.isChecked() ) {
                        g_limit = 4000.0f;
                        l_limit = 0.1f;
                    } else if (rGas.isChecked()) {
                        g_limit = 20.0f;
                        l_limit = 0.005f;
                    } else {
                        gApp.showtips( getString(R.string.sample_type_need_choice) );
                        return;
                    }


                    try {
                        // Empty or non-numeric text throws NumberFormatException, which is
                        // reported instead of calibrating. "NaN" parses without an exception but
                        // fails both comparisons, so it gets the range message.
                        fInputVal = Float.valueOf(et_input.getText().toString());
                        if ((fInputVal <= g_limit) && (fInputVal >= l_limit ) ) {
                            sampleCal();
                        } else {
                            gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.correct2_str0));
                        }
                    } catch (NumberFormatException e) {
                        gApp.showtips(getString(R.string.failed_wrong_number));
                    }
                } else if (nCorrectID == 3 ) {
                    try {
                        fInputVal = Float.valueOf(et_input.getText().toString());
                        // Temperature entries from 0 to 99.9 inclusive are accepted.
                        if ((fInputVal <= 99.9f) && (fInputVal >= 0) ) {
                            temperatureCal();
                        } else {
                            gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.correct3_str0));
                        }
                    } catch (NumberFormatException e) {gApp.showtips(getString(R.string.failed_wrong_number));}
                }  else if (nCorrectID == 4 ) {
                    try {
                        fInputVal = Float.valueOf(et_input.getText().toString());
                        // Pressure entries from 70 to 120 inclusive are accepted; because
                        // pressureCal divides by the entry, a zero can never reach it.
                        if ((fInputVal <=120) && (fInputVal >= 70) ) {
                            pressureCal();
                        } else {
                            gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.correct4_str0));
                        }
                    } catch (NumberFormatException e) {gApp.showtips(getString(R.string.failed_wrong_number));}
                }  else if (nCorrectID == 5 ) {
                    ecCal();
                }
            }
        }
    }


    /**
     * The Up arrow in the action bar closes this screen; every item is still passed to super, so
     * other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the exit choice before the dialog shows, so ResultDialogDone sees the value for this
     * result.
     */
    protected void ResultDialog(String strtext, boolean  bExit)  {
        GeneralDialog mGeneralDialog = new GeneralDialog(this, GeneralDialog.DIALOG_CORRECTING_DONE, strtext);
        bExitAfterOK = bExit;
        mGeneralDialog.show();
    }

    /**
     * Finishes only if the last ResultDialog call passed true. The six checks cover IDs 0 to 5 and
     * all do the same, so with any other ID this never finishes.
     */
    public void ResultDialogDone() {
        if ((nCorrectID == 0) && bExitAfterOK) {
            finish();
        }

        if ((nCorrectID == 1) && bExitAfterOK) {
            finish();
        }

        if ((nCorrectID == 2) && bExitAfterOK) {
            finish();
        }

        if ((nCorrectID == 3) && bExitAfterOK) {
            finish();
        }

        if ((nCorrectID == 4) && bExitAfterOK) {
            finish();
        }

        if ((nCorrectID == 5) && bExitAfterOK) {
            finish();
        }

    }


    @Override
    public void onDestroy  () {
        // Without removing the callback, CorrectingTimer would keep reposting itself and
        // refreshing the views of a destroyed activity.
        timerhandler.removeCallbacks(timerrunnable);
        gApp.gbQuaryingPause = true;
        gApp.gbQuaryingMore = false;
        super.onDestroy();
    }


    // ----------------------------------------------------------------------------------------
    // -- Timer
    // ----------------------------------------------------------------------------------------

    public class CorrectingTimer implements Runnable {
        @Override
        public void run() {
            // The Handler was created on the main thread in onCreate, so each run refreshes the
            // views there and then reposts itself, repeating every second until onDestroy removes
            // it.
            Log.d(TAG,"Timer when correcting.");
            reFreshDisplayVariable();
            timerhandler.postDelayed(this, 1000);
        }
    }

    /**
     * Accepts the zero only when the present current stuAVal_fMValue is at most 0.05. The stored
     * poleLowZero is that current divided by exp(0.0327 × temperature): 0.04 at 25 gives 0.04 /
     * exp(0.8175), about 0.04 / 2.265, which is 0.0177. poleIk is also set to 1000.
     */
    protected void dozeroCal() {

        gApp.gbQuaryingPause = true;

        DecimalFormat df=new DecimalFormat("#.####");

        if (gApp.stuAVal_fMValue <= 0.05) {
            double  fPoleLowZero  = gApp.stuAVal_fMValue / (float)Math.exp( gApp.stTVal_fMValue*0.0327 );
            gApp.stru_SysPara.stru_PolePara.poleLowZero = (float)fPoleLowZero;
            gApp.stru_SysPara.stru_PolePara.poleIk      = 1000;
            gApp.eleDataStruct.eleCalTimeUsed = 0;

            // Each register group is written and then read back, in the order 04, 02, 14, with 50
            // ms sleeps between calls. An interrupted sleep is only printed, and the sequence goes
            // on.
            gApp.mSystemCtrl.CommReg04_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg04_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg02_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg02_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_R_OneTime();
            // "#.####" prints at most four decimals and drops trailing zeros, so 0.0400 is saved
            // as "0.04".
            gApp.mSystemCtrl.SaveCalRecordToSQLLite( this,  nCorrectID,  getString(R.string.correct0_str2) + df.format( gApp.stuAVal_fMValue) + getString(R.string.unit_current) );

            ResultDialog( getString(R.string.correct0_str_ok) + df.format( gApp.stuAVal_fMValue) + getString(R.string.unit_current) , true);
        } else {
            // On failure nothing is stored or sent, and the false flag keeps the screen open for
            // another try.
            ResultDialog( getString(R.string.correct0_str2_1) + df.format( gApp.stuAVal_fMValue) + getString(R.string.unit_current) + "\n" +
                    getString(R.string.correct0_str_failed_1), false);
        }

        // The flag is cleared on both paths, after the dialog has been requested.
        gApp.gbQuaryingPause = false;
    }




    /**
     * Stores a sample slope: for liquid, the entered value divided by GetDO_CTP for the present
     * temperature and stPVal_iMValue; for gas, the entry divided by 20.95, so 20.0 gives about
     * 0.9547. The type goes into poleZeroUA (2 for liquid, 1 for gas), which lets onCreate
     * preselect it next time. onClick's range check is the only check on the input.
     */
    protected void sampleCal() {


        gApp.gbQuaryingPause = true;
        // The 1.0 start value is always replaced, since one of the two branches below always runs.
        float fTempCompensation = 1.0f;
        // The current is taken before any register exchange, so the stored samI_O matches the
        // moment the slope was computed.
        float fCurrent=gApp.stuAVal_fMValue;

        if ( rLiquid.isChecked() ) {
            fTempCompensation= (float)(fInputVal /   gApp.mSystemCtrl.GetDO_CTP( gApp.stTVal_fMValue, gApp.stPVal_iMValue ) );
            gApp.stru_SysPara.stru_PolePara.poleZeroUA = 2;
        } else {
            fTempCompensation= (float)(fInputVal /20.95 );
            gApp.stru_SysPara.stru_PolePara.poleZeroUA = 1;
        }

        gApp.stru_SysPara.stru_PolePara.samC_O     = gApp.stTVal_fMValue;
        gApp.stru_SysPara.stru_PolePara.samI_O     = fCurrent;
        gApp.stru_SysPara.stru_PolePara.samSlope_O = fTempCompensation;
        gApp.eleDataStruct.eleCalTimeUsed = 0;

        // Register groups are exchanged in the order 03, 04, 14, each written and then read back.
        gApp.mSystemCtrl.CommReg03_W_OneTime();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gApp.mSystemCtrl.CommReg03_R_OneTime();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gApp.mSystemCtrl.CommReg04_W_OneTime();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gApp.mSystemCtrl.CommReg04_R_OneTime();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gApp.mSystemCtrl.CommReg14_W_OneTime();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gApp.mSystemCtrl.CommReg14_R_OneTime();

        DecimalFormat df= new DecimalFormat("#.####");
        // samC_O is concatenated as a plain float, while the current and the slope go through the
        // four-decimal format.
        String strRecord = getString(R.string.str_temperature) + "=" + gApp.stru_SysPara.stru_PolePara.samC_O + getString(R.string.unit_temperature) + "," +
                getString(R.string.str_current) + "=" + df.format(gApp.stru_SysPara.stru_PolePara.samI_O) + getString(R.string.unit_current) + "," +
                getString(R.string.str_slope)+ "=" + df.format(gApp.stru_SysPara.stru_PolePara.samSlope_O);
        gApp.mSystemCtrl.SaveCalRecordToSQLLite(this, nCorrectID, strRecord);

        ResultDialog( getString(R.string.correct2_str_ok), true);

        gApp.gbQuaryingPause = false;
    }

    /**
     * The slope is current × exp(−0.0327 × temperature), and it is accepted only from 2.0 to 8.0
     * inclusive, with separate messages for too low and too high. For a current of 10 at 25 this
     * gives 10 × 0.4415, about 4.42, which is accepted.
     */
    protected void  airCal() {
        gApp.gbQuaryingPause = true;

        double  fSlope  = gApp.stuAVal_fMValue * Math.exp( gApp.stTVal_fMValue*(-0.0327) );
        if (fSlope < 2.0 ) {
            ResultDialog( getString(R.string.correct1_str2_4) + String.format("%.2f", fSlope)  + "\n" +
                                getString(R.string.correct1_str_failed_1)  , false);
         }else if (fSlope > 8.0 ) {
            ResultDialog( getString(R.string.correct1_str2_4) + String.format("%.2f",fSlope) + "\n" +
                                getString(R.string.correct1_str_failed_2)  , false);
         }else {
            // Success also clears the sample-calibration values and poleZeroUA, so a later sample
            // calibration must choose its type again.
            gApp.stru_SysPara.stru_PolePara.poleLowSlope = (float)fSlope;
            gApp.stru_SysPara.stru_PolePara.samSlope_O   = 0.0f;
            gApp.stru_SysPara.stru_PolePara.samI_O       = 0.0f;
            gApp.stru_SysPara.stru_PolePara.samC_O       = 0.0f;
            gApp.stru_SysPara.stru_PolePara.poleZeroUA   = 0;
            gApp.eleDataStruct.eleCalTimeUsed = 0;

            // Register groups are exchanged in the order 03, 04, 14.
            gApp.mSystemCtrl.CommReg03_W_OneTime();
            try {Thread.sleep(50);  } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg03_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg04_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg04_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_R_OneTime();

            DecimalFormat df=new DecimalFormat("#.####");
            // stPVal_iMValue is divided by 10 for the record, so 1013 is saved as 101.3.
            gApp.mSystemCtrl.SaveCalRecordToSQLLite( this,  nCorrectID,
                    getString(R.string.str_current) + "=" + df.format( gApp.stuAVal_fMValue) + getString(R.string.unit_current)  + "," +
                    getString(R.string.str_temperature) + "=" + df.format(gApp.stTVal_fMValue) + "℃," +
                    getString(R.string.str_pressure) + "=" + df.format( gApp.stPVal_iMValue/10.0 ) + "Kpa" );
             ResultDialog( getString(R.string.correct1_str2_4) + String.format("%.2f",fSlope) + "\n" +
                            getString(R.string.correct1_str_ok) + df.format( gApp.stuAVal_fMValue) + getString(R.string.unit_current) , true);
        }

        gApp.gbQuaryingPause = false;
    }


    /**
     * Two checks run in order. First the entry, in tenths, must be within 50 tenths (5.0) of the
     * measured stRAD1.tValue. Then the derived resistance fp_r = (2.5E06 − tVolt) ×
     * TempToResistor(entry) / 100 / tVolt must lie from 18000 to 22000. When tVolt is half of
     * 2.5E06 the factor is 1, so fp_r is TempToResistor's result divided by 100.
     */
    protected void  temperatureCal() {
        gApp.gbQuaryingPause = true;
        int iRealTemp;

        // The value is truncated, not rounded, to tenths: 25.37 becomes 253. It is taken from the
        // decimal form of the entry, so 25.3 gives 253 although the float lies just below 25.3.
        // fInputVal is overwritten with this value later, so the saved record shows exactly what
        // was calibrated.
        iRealTemp= new BigDecimal( Float.toString(fInputVal) ).movePointRight(1).intValue();
        // TempToResistor receives the entry in tenths, the same scale as stRAD1.tValue.
        int p_ref = gApp.mSystemCtrl.TempToResistor( iRealTemp );
        float fp_r = (2.5E06f - gApp.stRAD2.tVolt) * p_ref / 100.0f / gApp.stRAD2.tVolt;

        // The mismatch check comes first, so the resistance limits are reported only for an entry
        // close to the reading.
        if (Math.abs(iRealTemp- gApp.stRAD1.tValue ) >  50.0f  ) {
            ResultDialog( getString(R.string.correct3_str_failed_2), false);
        }
        else if (fp_r < 18000.0f) {
            // The rejected fp_r is printed unrounded next to the limit it broke.
            ResultDialog( getString(R.string.correct3_str_failed_1) + "\nR20="+fp_r+"<"+18000.0f, false);
        }
        else if (fp_r > 22000.0f) {
            ResultDialog( getString(R.string.correct3_str_failed_1) + "\nR20="+fp_r+">"+22000.0f, false);
        }
        else {
            // Only fpTR_U changes; register groups 02 and 14 are exchanged.
            gApp.stru_SysPara.stru_PolePara.fpTR_U = fp_r;
            gApp.eleDataStruct.eleCalTimeUsed = 0;


            gApp.mSystemCtrl.CommReg02_W_OneTime();
            try {Thread.sleep(50);  } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg02_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg14_R_OneTime();

            fInputVal = iRealTemp/10.0f;
            gApp.mSystemCtrl.SaveCalRecordToSQLLite( this,  nCorrectID, getString(R.string.str_temperature) + "=" + fInputVal  + getString(R.string.unit_temperature) );

            // The success message shows fp_r cut to a whole number.
            ResultDialog( getString(R.string.correct3_str_ok)+ "R20="+(int) fp_r  , true) ;

        }
        gApp.gbQuaryingPause = false;
    }

    /**
     * The slope is pVolt / (entry × 1000) and is accepted from 13.02 to 24.18 inclusive; pVolt
     * 1,900,000 with an entry of 100 gives 19.0. The high limit is checked first. Only
     * pressureSlope changes, and only register group 03 is exchanged.
     */
    protected void  pressureCal() {
        gApp.gbQuaryingPause = true;

        float fPoleSlope;

        fPoleSlope= gApp.stRAD2.pVolt  / (fInputVal*1000.0f);

        if (fPoleSlope >24.18f) {
            ResultDialog( getString(R.string.correct4_str_failed_1), false);
        }
        else if (fPoleSlope < 13.02f) {
            ResultDialog( getString(R.string.correct4_str_failed_2), false);
        }
        else {
            gApp.stru_SysPara.stru_PolePara.pressureSlope = fPoleSlope;
            gApp.mSystemCtrl.CommReg03_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg03_R_OneTime();
            // The slope is saved and shown with one decimal, e.g. 19.04 becomes "19.0mV/kPa".
            gApp.mSystemCtrl.SaveCalRecordToSQLLite( this,  nCorrectID, getString(R.string.str_slope) + String.format("%.1fmV/kPa",fPoleSlope) );
            ResultDialog( getString(R.string.correct4_str_ok)+ getString(R.string.str_slope) + String.format("%.1fmV/kPa",fPoleSlope), true)   ;

        }
        gApp.gbQuaryingPause = false;
    }


    /**
     * Each raw reading o1Volt and o2Volt must lie within 40000 of 60000, that is from 20000 to
     * 100000 inclusive, and the first is checked first: 95000 is 35000 away and accepted, while
     * 15000 is 45000 away and rejected. On success both readings are stored as they are, and the
     * sample-calibration values are cleared as in airCal.
     */
    protected void  ecCal() {
        gApp.gbQuaryingPause = true;

        if ( Math.abs(gApp.stRAD2.o1Volt-60000) > 40000  )  {
            ResultDialog( getString(R.string.correct5_str_failed_1), false);
        }
        else if ( Math.abs(gApp.stRAD2.o2Volt-60000) > 40000  )  {
            ResultDialog( getString(R.string.correct5_str_failed_2), false);
        }
        else {
            gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U =  gApp.stRAD2.o1Volt;
            gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U =  gApp.stRAD2.o2Volt;

            gApp.stru_SysPara.stru_PolePara.samSlope_O   = 0.0f;
            gApp.stru_SysPara.stru_PolePara.samI_O       = 0.0f;
            gApp.stru_SysPara.stru_PolePara.samC_O       = 0.0f;
            gApp.stru_SysPara.stru_PolePara.poleZeroUA   = 0;

            // Register groups are exchanged in the order 02, 03, 04.
            gApp.mSystemCtrl.CommReg02_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg02_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}

            gApp.mSystemCtrl.CommReg03_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg03_R_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg04_W_OneTime();
            try {Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
            gApp.mSystemCtrl.CommReg04_R_OneTime();


            // The saved record separates the two values with a comma, while the dialog puts them
            // on separate lines.
            gApp.mSystemCtrl.SaveCalRecordToSQLLite( this,  nCorrectID,
                                    getString(R.string.correct5_str_ok_2) + gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U  + getString(R.string.unit_volate_uv)   + "," +
                                    getString(R.string.correct5_str_ok_3) + gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U  + getString(R.string.unit_volate_uv)   );
            ResultDialog( getString(R.string.correct5_str_ok_1) +
                    getString(R.string.correct5_str_ok_2) + gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U  + getString(R.string.unit_volate_uv)   + "\n" +
                    getString(R.string.correct5_str_ok_3) + gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U  + getString(R.string.unit_volate_uv)   + "\n", true)   ;

        }
        // The flag is cleared on every path, whether the calibration was accepted or rejected.
        gApp.gbQuaryingPause = false;
    }


}
