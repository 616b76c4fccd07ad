/*
 * Shows one of eight device or app settings, chosen by the SettingID extra, on a layout chosen by
 * the LAYOUTID extra. It applies the user's choice when the confirm button is clicked, or, for
 * setting 3, when the switch itself is clicked. onCreate copies the current values from the shared
 * HKYApp instance into fields, converting stored integers into display units, and fills in the
 * labels, switch and input box. onClick validates the input and converts it back. When the value
 * differs from the stored one, it updates the shared structure, calls a CommReg write and then the
 * matching read, and logs a run record. Settings 4 and 7 are kept through WriteParam instead and
 * do not need a connected device.
 */
package com.obvolio.www.hk258;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Implements OnClickListener so one onClick handles both the confirm button and, for setting 3,
 * the switch, telling them apart by view id.
 */
public class SettingsCustomActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Views are looked up per setting, so any of these stays null when the chosen setting does not
     * use it; the checked-change listener below checks sw_main and et_sub for null before touching
     * them.
     */
    private EditText et_sub;
    private Switch sw_main;
    private TextView tv_sub_unit, tv_main, tv_sub, tv_main_tips, tv_sub_tips;
    /**
     * compensateStyle and atmosCompensateStyle use 0 for automatic and 1 for manual, matching the
     * switch being on and off respectively; saltComp keeps the stored integer scale of 1000 per
     * displayed unit.
     */
    public int compensateStyle, atmosCompensateStyle, saltComp;
    public int detectoralwayson, autoSaveEnable, autoSaveVal;
    public int polavlt,polaLimit;
    /**
     * zeroFix, manualCompT and atmos hold display values; the shared structure stores them scaled
     * by ten (zeroFix also offset by 1000), converted in onCreate and back in onClick.
     */
    public float zeroFix;
    public float manualCompT;
    public float atmos;

    private ActionBar actionBar;
    private HKYApp gApp;

    private String sTitle, sButtonText;
    private Button mConfirmBtn;

    /**
     * Which setting the screen edits, 0 to 7; it drives both the view set-up switch in onCreate
     * and the save switch in onClick, so the two must stay in step.
     */
    private int nSettingID = 0;
    private Intent resultIntent;
    /**
     * Set per setting in onCreate; when true, onClick refuses to apply anything while gApp reports
     * no device connection.
     */
    private boolean bNeedDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LAYOUTID picks the layout: 0 has both a switch and an input, 1 only a switch, 2 only an
        // input; the SettingID branch below must look up only views that the chosen layout
        // contains.
        int nLayoutID = getIntent().getIntExtra("LAYOUTID", 0);
        switch (nLayoutID) {
            case 0:
                setContentView(R.layout.activity_settings_both);
                break;
            case 1:
                setContentView(R.layout.activity_settings_switch);
                break;
            case 2:
                setContentView(R.layout.activity_settings_input);
                break;
            default:
                break;
        }

        // The result is set to RESULT_OK with SettingID as a string before anything else, so the
        // caller gets it however the screen is closed, including via the up button.
        nSettingID = getIntent().getIntExtra("SettingID", 0);
        resultIntent = new Intent();
        resultIntent.putExtra("SettingID",""+nSettingID);
        setResult(RESULT_OK, resultIntent);

        gApp = (HKYApp) getApplication();
        sTitle = getIntent().getStringExtra("TITLE");
        sButtonText = getIntent().getStringExtra("BUTTONTIPS");

        //Resize the layout when the soft keyboard is shown
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Clicks are routed to onClick, which tells this button apart from the switch by view id.
        mConfirmBtn = (Button) findViewById(R.id.button);
        mConfirmBtn.setOnClickListener(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if(sTitle != null) {
            actionBar.setTitle(sTitle);
        }
        // Without a BUTTONTIPS extra the button keeps the text from its layout.
        if(sButtonText != null) {
            mConfirmBtn.setText(sButtonText);
        }

        // Stored values are tenths, so they are divided by 10 for display: a stored manualCompT of
        // 255 shows as 25.5, and an atmos of 1015 as 101.5.
        compensateStyle     = gApp.stru_SysPara.stru_PolePara.compensateStyle;
        manualCompT = gApp.stru_SysPara.stru_PolePara.manualCompT / 10.0f;
        atmosCompensateStyle= gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle;
        atmos               = gApp.stru_SysPara.stru_PolePara.atmos / 10.0f;
        saltComp = gApp.stru_SysPara.stru_PolePara.saltComp;
        detectoralwayson = gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn;
        // poleIk stores the zero offset as 1000 plus ten times the displayed value: a stored 1025
        // gives (1025 − 1000) / 10 = 2.5, and 965 gives −3.5.
        zeroFix = (gApp.stru_SysPara.stru_PolePara.poleIk - 1000.0F)/10.0f;
        // The voltage shown for setting 6 comes from stRAD2 rather than from stru_SysPara.
        polavlt = gApp.stRAD2.DAVolt;

        String str;
        // These three values live in app parameter storage rather than the shared structure, with
        // 20, 0 and 5 passed to ReadParam as defaults.
        str = gApp.mSystemCtrl.ReadParam(SettingsCustomActivity.this, "polaIUpperLimit", "20");
        polaLimit = Integer.valueOf(str);

        str = gApp.mSystemCtrl.ReadParam(this,"AUTO_SAVE","0");
        autoSaveEnable = Integer.valueOf(str);
        str = gApp.mSystemCtrl.ReadParam(this,"AUTO_VAL","5");
        autoSaveVal = Integer.valueOf(str);

        // Each case looks up only the views its layout provides, fills in the labels and current
        // value, and sets bNeedDevice; settings 4 and 7 are the only ones that don't require the
        // device.
        switch(nSettingID)
        {
            case 0:
                bNeedDevice = true;
                tv_main = (TextView) findViewById(R.id.setting_main);
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_main_tips = (TextView) findViewById(R.id.setting_main_tips);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                sw_main = (Switch) findViewById(R.id.mySwitch);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);

                tv_main.setText(getString(R.string.auto_tp_comp));
                tv_sub.setText(getString(R.string.manual_tp_comp));
                tv_main_tips.setText(getString(R.string.auto_tp_comp_help));
                tv_sub_tips.setText(getString(R.string.manual_tp_comp_tips));
                et_sub.setText(""+manualCompT);
                tv_sub_unit.setText(getString(R.string.unit_temperature));

                // For temperature, the switch on means automatic (style 0), so the manual value
                // box is disabled; off means manual and the box becomes editable.
                if (compensateStyle == 0) {
                    sw_main.setChecked(true);/*switch bar turn to right*/
                    et_sub.setEnabled(false);
                } else {
                    sw_main.setChecked(false); /* switch bar turn to left*/
                    et_sub.setEnabled(true);
                }
                setTitle(R.string.setting_category1);
                break;
            case 1:
                bNeedDevice = true;
                tv_main = (TextView) findViewById(R.id.setting_main);
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_main_tips = (TextView) findViewById(R.id.setting_main_tips);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                sw_main = (Switch) findViewById(R.id.mySwitch);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);

                tv_main.setText(getString(R.string.auto_pressure_comp));
                tv_sub.setText(getString(R.string.manual_pressure_comp));
                tv_main_tips.setText(getString(R.string.auto_pressure_comp_help));
                tv_sub_tips.setText(getString(R.string.manual_pressure_comp_tips));
                // Pressure is formatted with one decimal, so a value of 100 shows as 100.0.
                et_sub.setText(String.format("%.1f", atmos));
                tv_sub_unit.setText(getString(R.string.unit_pressure));

                if (atmosCompensateStyle == 0) {
                    sw_main.setChecked(true);/*switch bar turn to right*/
                    et_sub.setEnabled(false);
                } else {
                    sw_main.setChecked(false); /* switch bar turn to left*/
                    et_sub.setEnabled(true);
                }
                setTitle(R.string.setting_category2);
                break;
            case 2:
                bNeedDevice = true;
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);
                tv_sub.setText(getString(R.string.salt_comp));
                tv_sub_tips.setText(getString(R.string.salt_comp_tips));
                // saltComp is stored in thousandths, so a stored 3500 shows as 3.5.
                et_sub.setText(""+saltComp/1000.0f);
                tv_sub_unit.setText( getString(R.string.unit_salt));
                setTitle(R.string.salt_comp);
                break;
            case 3:
                bNeedDevice = true;
                // The polarization setting has no confirm step: the button is hidden, and the
                // switch's own click, handled in the R.id.mySwitch branch of onClick, applies the
                // change at once.
                mConfirmBtn.setVisibility(Button.INVISIBLE);
                tv_main = (TextView) findViewById(R.id.setting_main);
                tv_main_tips = (TextView) findViewById(R.id.setting_main_tips);
                sw_main = (Switch) findViewById(R.id.mySwitch);
                sw_main.setOnClickListener(this);

                tv_main.setText(getString(R.string.polarization));
                tv_main_tips.setText(getString(R.string.polarization_help));
                // Here 1 means always on and maps to the switch being checked; et_sub is not
                // looked up, so the checked-change listener below does nothing for this setting.
                if (detectoralwayson == 1) {
                    sw_main.setChecked(true);/*switch bar turn to right*/
                } else {
                    sw_main.setChecked(false); /*switch bar turn to left*/
                }
                setTitle(R.string.polarization);
                break;
            case 4:
                // Auto save needs no device because it is saved through WriteParam; its switch
                // sense is the reverse of settings 0 and 1: checked means enabled and the interval
                // box is editable.
                bNeedDevice = false;
                tv_main = (TextView) findViewById(R.id.setting_main);
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_main_tips = (TextView) findViewById(R.id.setting_main_tips);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                sw_main = (Switch) findViewById(R.id.mySwitch);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);

                tv_main.setText(getString(R.string.auto_save));
                tv_sub.setText(getString(R.string.auto_save_time));
                tv_sub_tips.setText(getString(R.string.auto_save_time_help));
                tv_main_tips.setText(getString(R.string.auto_save_help));

                et_sub.setText(""+autoSaveVal);
                tv_sub_unit.setText( getString(R.string.unit_time));

                if(autoSaveEnable == 1){
                    sw_main.setChecked(true);/*switch bar turn to right*/
                    et_sub.setEnabled(true);
                }else{
                    sw_main.setChecked(false); /*switch bar turn to left*/
                    et_sub.setEnabled(false);
                }
                setTitle(R.string.auto_save);
                break;
            case 5:
                bNeedDevice = true;
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);
                tv_sub.setText(getString(R.string.menu_text_factory_0));
                tv_sub_tips.setText(getString(R.string.menu_text_factory_0_tips));
                // zeroFix was converted to display units above, so the box shows, for example, 2.5
                // rather than the stored 1025.
                et_sub.setText(""+zeroFix);
                tv_sub_unit.setText( getString(R.string.unit_ugl));
                setTitle(getString(R.string.menu_text_factory_0));
                break;
            case 6:
                bNeedDevice = true;
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);
                tv_sub.setText(getString(R.string.polascan_str4));
                tv_sub_tips.setText(getString(R.string.polascan_str4_tips));
                et_sub.setText(""+polavlt);
                tv_sub_unit.setText( getString(R.string.unit_volate_mv));
                setTitle(R.string.polascan_str4);
                break;
            case 7:
                // The polarization current limit is only stored through WriteParam, so it does not
                // need the device either.
                bNeedDevice = false;
                tv_sub = (TextView) findViewById(R.id.setting_sub);
                tv_sub_tips = (TextView) findViewById(R.id.setting_sub_tips);
                et_sub = (EditText) findViewById(R.id.editinput);
                tv_sub_unit = (TextView) findViewById(R.id.setting_sub_unit);
                tv_sub.setText(getString(R.string.correct6_str4));
                tv_sub_tips.setText(getString(R.string.correct6_str4_1));
                et_sub.setText(""+polaLimit);
                tv_sub_unit.setText( getString(R.string.unit_current));
                setTitle(R.string.correct6_str4);
                break;
            default:
                break;
        }

        // Only settings that have a switch get the listener. It keeps the input box's enabled
        // state in step with the switch as the user toggles it, using the same sense as the set-up
        // above: for setting 4, checked enables the box; for the others, checked disables it.
        if(sw_main != null) {

            sw_main.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (et_sub != null) {
                        if (isChecked) {
                            if (nSettingID != 4) {
                                et_sub.setEnabled(false);
                            } else {
                                et_sub.setEnabled(true);
                            }
                        } else {
                            if (nSettingID != 4) {
                                et_sub.setEnabled(true);
                            } else {
                                et_sub.setEnabled(false);
                            }
                        }
                    }
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen and returns the result set in onCreate; the event
            // still goes on to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Both branches first refuse to act when the setting needs the device and gApp says it is
        // not connected, showing a tip and leaving the screen open.
        switch (view.getId()) {
            case R.id.button:
                if ((!gApp.bDeviceConnectionOk) && (bNeedDevice == true))
                { gApp.showtips(getString(R.string.str_noconnection_tips)); }
                else
                {
                    switch(nSettingID) {
                        case 0:
                            // Only in manual mode is the input read; in automatic mode manualCompT
                            // keeps the value loaded in onCreate, so the stored manual temperature
                            // is left as it was.
                            if (sw_main.isChecked()) {
                                compensateStyle = 0; //AUTO
                            } else {
                                compensateStyle = 1; //MANUAL
                                // Input that is not a number, or is outside 0 to 50, shows a tip
                                // and returns without closing, so the user can correct it.
                                try {
                                    manualCompT = Float.valueOf(et_sub.getText().toString());
                                } catch (NumberFormatException e) {
                                    gApp.showtips(getString(R.string.failed_wrong_number));
                                    return;
                                }
                                if ((manualCompT <= 50.0f) && (manualCompT >= 0.0f)) {

                                } else {
                                    gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.manual_tp_comp));
                                    return;
                                }
                            }
                            // Writes happen only if the mode or the tenths value changed: entering
                            // 25.5 gives (int)(25.5 × 10) = 255, which is compared with the stored
                            // integer. The cast truncates, so digits past the first decimal are
                            // dropped.
                            if ((compensateStyle != gApp.stru_SysPara.stru_PolePara.compensateStyle)
                                    || ((int) (manualCompT * 10.0F) != gApp.stru_SysPara.stru_PolePara.manualCompT)) {

                                gApp.stru_SysPara.stru_PolePara.compensateStyle = compensateStyle;
                                gApp.stru_SysPara.stru_PolePara.manualCompT = (int) (manualCompT * 10.0F);
                                // The shared structure is updated first, then the CommReg08 write
                                // is called, a 20 ms pause is taken, and the matching read is
                                // called; settings 1 to 3 use the same sequence.
                                gApp.mSystemCtrl.CommReg08_W_OneTime();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg08_R_OneTime();
                                //保存记录
                                if(compensateStyle == 0) {
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this, HKYApp.RUN_RECORD_SETTING_0,"");
                                }else{
                                    // The manual record carries the value as text followed by the
                                    // temperature unit string, e.g. 25.5 plus the unit.
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this, HKYApp.RUN_RECORD_SETTING_0M,manualCompT+getString(R.string.unit_temperature));
                                }
                            }
                            SettingsCustomActivity.this.finish();
                            break;
                        case 1:
                            // Same flow as temperature: the switch on means automatic and leaves
                            // atmos as loaded; off reads the box and accepts only 70 to 120.
                            if (sw_main.isChecked()) {
                                atmosCompensateStyle = 0; //AUTO
                            } else {
                                atmosCompensateStyle = 1; //MANUAL
                                try {
                                    atmos = Float.valueOf(et_sub.getText().toString());
                                } catch (NumberFormatException e) {
                                    gApp.showtips(getString(R.string.failed_wrong_number));
                                    return;
                                }
                                if ((atmos <= 120.0f) && (atmos >= 70.0f)) {

                                } else {
                                    gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.manual_pressure_comp));
                                    return;
                                }
                            }
                            // Entering 101.5 stores (int)(101.5 × 10) = 1015; a change in either
                            // the mode or that integer triggers the write, read and run record.
                            if ((atmosCompensateStyle != gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle)
                                    || ((int) (atmos * 10.0F) != gApp.stru_SysPara.stru_PolePara.atmos)
                                    ) {

                                gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle = atmosCompensateStyle;
                                gApp.stru_SysPara.stru_PolePara.atmos = (int) (atmos * 10.0F);
                                gApp.mSystemCtrl.CommReg08_W_OneTime();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg08_R_OneTime();

                                if(atmosCompensateStyle == 0){
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_1,"");
                                }else{
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_1M,String.format("%.1f", atmos)+getString(R.string.unit_pressure));
                                }

                            }

                            SettingsCustomActivity.this.finish();
                            break;
                        case 2:
                            try {
                                // The entry is rounded to two decimals and then scaled by ten, so
                                // the stored value is in thousandths with its last digit always 0:
                                // 3.5 gives (int)(350 + 0.5) = 350, then 3500; 1.234 gives
                                // (int)(123.9) = 123, then 1230.
                                saltComp = (int)((Float.valueOf(et_sub.getText().toString()))*100.0F+0.5F);
                                saltComp *=10;
                            }
                            catch (NumberFormatException e) {
                                gApp.showtips(getString(R.string.failed_wrong_number));
                                return;
                            }
                            // The accepted range of 0 to 35000 corresponds to 0 to 35.0 in display
                            // units; an entry such as −1 gives (int)(−99.5) = −99, then −990, and
                            // is rejected here.
                            if( (saltComp <= 35000) && (saltComp >= 0) ) {

                            }else{
                                gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.salt_comp));
                                return;
                            }

                            // Unchanged values skip the write and the record but still close the
                            // screen.
                            if(saltComp != gApp.stru_SysPara.stru_PolePara.saltComp)
                            {
                                gApp.stru_SysPara.stru_PolePara.saltComp = saltComp;

                                gApp.mSystemCtrl.CommReg08_W_OneTime();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg08_R_OneTime();

                                // The record converts back for display, so a stored 3500 is logged
                                // as 3.5 with the salt unit.
                                gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_2,saltComp/1000.0f+getString(R.string.unit_salt));
                            }
                            SettingsCustomActivity.this.finish();
                            break;
                        case 3:
                            // Same handling as the switch-click branch at the end of onClick;
                            // since onCreate hides the button for this setting, that branch is the
                            // one normally reached.
                            if (sw_main.isChecked()) {
                                detectoralwayson = 1;
                            } else {
                                detectoralwayson = 0;
                            }
                            if (detectoralwayson != gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn) {
                                gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn = detectoralwayson;
                                gApp.mSystemCtrl.CommReg08_W_OneTime();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg08_R_OneTime();

                                if (detectoralwayson == 1) {

                                    // When always-on is switched on, the current time in
                                    // milliseconds is saved in gApp.PolaTime before the record is
                                    // written.
                                    gApp.PolaTime = Calendar.getInstance().getTimeInMillis();
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_3_0,"");
                                }else{
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_3_1,"");
                                }

                            }

                            SettingsCustomActivity.this.finish();
                            break;
                        case 4:
                            // Only when enabling is the interval read and checked (1 to 9999);
                            // when disabling, autoSaveVal keeps the value read from storage, so
                            // the previous interval is written back unchanged.
                            if (sw_main.isChecked()) {

                                autoSaveEnable = 1;
                                try {
                                    autoSaveVal =Integer.valueOf(et_sub.getText().toString());
                                } catch (NumberFormatException e) {
                                    gApp.showtips(getString(R.string.failed_wrong_number));
                                    return;
                                }
                                if ((autoSaveVal <= 9999) && (autoSaveVal >= 1)) {

                                } else {
                                    gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.auto_save_time));
                                    return;
                                }
                                // The countdown restarts at sixty times the entered value, e.g. 5
                                // gives 300.
                                gApp.autoSaveCountDown = autoSaveVal*60;
                            } else {
                                autoSaveEnable = 0; //Disable auto save
                            }
                            // Unlike the device settings, these are stored and copied into gApp
                            // every time, and a run record is logged even when nothing changed.
                            gApp.mSystemCtrl.WriteParam(this,"AUTO_SAVE",""+autoSaveEnable);
                            gApp.mSystemCtrl.WriteParam(this,"AUTO_VAL",""+autoSaveVal);

                            gApp.autoSaveEnable = autoSaveEnable;
                            gApp.autoSaveVal = autoSaveVal;

                            gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_4,"");

                            SettingsCustomActivity.this.finish();
                            break;
                        case 5:
                            try {
                                zeroFix = Float.valueOf(et_sub.getText().toString());
                            } catch (NumberFormatException e) {
                                gApp.showtips(getString(R.string.failed_wrong_number));
                                return;
                            }
                            // Accepted entries lie in −99.9 to 99.9, which after conversion map to
                            // stored values from 1.0 to 1999.0 before truncation.
                            if ((zeroFix <= 99.9f) && (zeroFix >= -99.9f)) {

                            } else {
                                gApp.showtips(getString(R.string.tips_wrong_range)
                                        + getString(R.string.menu_text_factory_0));
                                return;
                            }

                            // Converts back to the stored form: −3.5 gives −35 + 1000 = 965. Only
                            // a change after the int cast triggers the write, which here uses the
                            // CommReg02 pair instead of CommReg08, and no run record is saved.
                            zeroFix = zeroFix*10 + 1000;
                            if( ((int)zeroFix) != gApp.stru_SysPara.stru_PolePara.poleIk )
                            {
                                gApp.stru_SysPara.stru_PolePara.poleIk = (int)zeroFix;

                                gApp.mSystemCtrl.CommReg02_W_OneTime();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg02_R_OneTime();
                            }

                            SettingsCustomActivity.this.finish();
                            break;
                        case 6:
                            try {
                                polavlt = Integer.valueOf(et_sub.getText().toString());
                            } catch (NumberFormatException e) {
                                gApp.showtips(getString(R.string.failed_wrong_number));
                                return;
                            }
                            // The accepted range is 200 to 1500, in the unit shown by the label
                            // set in onCreate.
                            if ((polavlt <= 1500) && (polavlt >= 200)) {

                            } else {
                                gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.polascan_str4));
                                return;
                            }
                            // The new value goes into stSAD.DAVolt and stru_SysPara.iPoleV_O2.
                            // CommReg00 and then CommReg08 are each written and read, with 50 ms
                            // pauses between the calls, followed by a final CommReg01 read. No run
                            // record is saved for this setting.
                            if(polavlt != gApp.stRAD2.DAVolt)
                            {
                                gApp.stSAD.DAVolt = polavlt;
                                gApp.stru_SysPara.iPoleV_O2=polavlt;

                                gApp.mSystemCtrl.CommReg00_W_OneTime();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg00_R_OneTime();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                gApp.mSystemCtrl.CommReg08_W_OneTime();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gApp.mSystemCtrl.CommReg08_R_OneTime();
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                gApp.mSystemCtrl.CommReg01_R_OneTime();
                            }

                            SettingsCustomActivity.this.finish();
                            break;
                        case 7:
                            try {
                                polaLimit = Integer.valueOf(et_sub.getText().toString());
                            } catch (NumberFormatException e) {
                                gApp.showtips(getString(R.string.failed_wrong_number));
                                return;
                            }
                            // The upper bound comes from HKYApp.POLA_UPPERI; the value is kept
                            // only in parameter storage, under the same polaIUpperLimit key that
                            // onCreate reads.
                            if ((polaLimit <= HKYApp.POLA_UPPERI) && (polaLimit >= 1)) {

                            } else {
                                gApp.showtips(getString(R.string.tips_wrong_range) + getString(R.string.correct6_str4));
                                return;
                            }
                            gApp.mSystemCtrl.WriteParam(this,"polaIUpperLimit",""+polaLimit);

                            SettingsCustomActivity.this.finish();
                            break;
                        default:
                            break;
                    }
                    // Reached after every case, including the default, so an unknown SettingID
                    // still closes the screen once the button passes the connection check.
                    SettingsCustomActivity.this.finish();
                }
                break;
            case R.id.mySwitch:
                // This branch handles the switch click, which is registered only for setting 3; it
                // applies the change immediately and, unlike the button path, leaves the screen
                // open.
                if ((!gApp.bDeviceConnectionOk) && (bNeedDevice == true))
                { gApp.showtips(getString(R.string.str_noconnection_tips)); }
                else
                {
                    if (sw_main.isChecked()) {
                        detectoralwayson = 1;
                    } else {
                        detectoralwayson = 0;
                    }
                    if (detectoralwayson != gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn) {
                        gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn = detectoralwayson;
                        gApp.mSystemCtrl.CommReg08_W_OneTime();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        gApp.mSystemCtrl.CommReg08_R_OneTime();

                        if (detectoralwayson == 1) {

                            // As in the button path, turning the detector on records the current
                            // time in gApp.PolaTime before the run record is logged.
                            gApp.PolaTime = Calendar.getInstance().getTimeInMillis();
                            gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_3_0,"");
                        }else{
                            gApp.mSystemCtrl.SaveRunRecordToSQLLite(this,HKYApp.RUN_RECORD_SETTING_3_1,"");
                        }
                    }
                }
                break;

            default:
                break;
        }
    }
}
