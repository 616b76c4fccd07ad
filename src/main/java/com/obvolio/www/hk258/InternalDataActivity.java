/*
 * Shows and edits a set of device values held on the application object gApp. On creation, and
 * after the Update button runs a fixed series of register reads on a background thread,
 * DisplayInternalData writes the values of gApp.stRAD1, stRAD2, stru_SysPara.stru_PolePara and
 * stSAD into one scrollable text view. The Save button opens a list of editable names. Picking one
 * opens a numeric input dialog whose OK handler stores the number in the matching gApp field,
 * calls the mSystemCtrl write method chosen for that field if there is one, and then shows a
 * success, failure or read-only tip. The list position is the only link between a name and its
 * field.
 */
package com.obvolio.www.hk258;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Serves as the click listener for both of its own buttons, so a single onClick dispatches on the
 * view id.
 */
public class InternalDataActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "InternalDataActivity";

    private ActionBar actionBar;
    /**
     * Set once in onCreate and used by every method below, so none of them may run before
     * onCreate. It holds all the values shown and edited here, plus the mSystemCtrl object whose
     * read and write calls reach the device registers.
     */
    private HKYApp gApp;

    /**
     * Stays null when the layout has no textView1, because findViewById returns null for a missing
     * id; in that case nothing is ever displayed.
     */
    private TextView mTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internaldata);
        // The cast throws ClassCastException unless the manifest declares HKYApp as the
        // application class.
        gApp = (HKYApp) getApplication();
        // The theme must supply an action bar: getSupportActionBar returns null otherwise, and the
        // calls that follow would throw.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.menu_text_factory_1));


        findViewById(R.id.button_update).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
        mTextview = (TextView) findViewById(R.id.textView1);
        // The display and the Update refresh only run when the layout provides textView1.
        // DisplayInternalData itself does not check mTextview for null, so callers must.
        if (mTextview != null) {
            // Lets the text view scroll by touch when the dump is taller than the view.
            mTextview.setMovementMethod(new ScrollingMovementMethod());
            DisplayInternalData();
        }
    }


    /**
     * Rebuilds the whole text from the current gApp values on every call and replaces what was
     * shown, so it must run on the UI thread; onCreate and the Update callback both call it there.
     * It lists stRAD1, stRAD2, the pole parameters and stSAD, but none of the top-level
     * stru_SysPara fields that the Save list can edit at indices 18 to 30. Changes to those fields
     * therefore never appear in this view.
     */
    public void DisplayInternalData() {
        String strDisp;

        strDisp = "\nstRAD1:\n";

        strDisp += "chxVoltOverFlag = " + gApp.stRAD1.chxVoltOverFlag + "\n";
        strDisp += "tValue = " + gApp.stRAD1.tValue + "\n";
        strDisp += "pMbar = " + gApp.stRAD1.pMbar + "\n";
        strDisp += "poleI1 = " + gApp.stRAD1.poleI1 + "\n";
        strDisp += "poleI2 = " + gApp.stRAD1.poleI2 + "\n";
        strDisp += "satuO2 = " + gApp.stRAD1.satuO2 + "\n";

        strDisp += "deviceid = " + gApp.stRAD1.deviceid + "\n";
        strDisp += "ifSteady = " + gApp.stRAD1.ifSteady + "\n";
        strDisp += "doRange = " + gApp.stRAD1.doRange + "\n";
        strDisp += "measureO2 = " + gApp.stRAD1.measureO2 + "\n";

        strDisp += "\nstRAD2:\n";
        strDisp += "polaState = " + gApp.stRAD2.polaState + "\n";
        strDisp += "o1Volt = " + gApp.stRAD2.o1Volt + "\n";
        strDisp += "o2Volt = " + gApp.stRAD2.o2Volt + "\n";
        strDisp += "pVolt = " + gApp.stRAD2.pVolt + "\n";
        strDisp += "tVolt = " + gApp.stRAD2.tVolt + "\n";
        strDisp += "polaTimeS = " + gApp.stRAD2.polaTimeS + "\n";
        strDisp += "DAVolt = " + gApp.stRAD2.DAVolt + "\n";
        strDisp += "betVolt = " + gApp.stRAD2.betVolt + "\n";

        strDisp += "\nstru_SysPara.stru_PolePara:\n";
        strDisp += "极化 = " + gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn + "\n";
        strDisp += "温度补偿方式 = " + gApp.stru_SysPara.stru_PolePara.compensateStyle + "\n";
        strDisp += "气压补偿方式 = " + gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle + "\n";
        strDisp += "calAutoSteady = " + gApp.stru_SysPara.stru_PolePara.calAutoSteady + "\n";
        strDisp += "autoSaveTime = " + gApp.stru_SysPara.stru_PolePara.autoSaveTime + "\n";
        strDisp += "polaIUpperLimit = " + gApp.stru_SysPara.stru_PolePara.polaIUpperLimit + "\n";
        strDisp += "手动温度 = " + gApp.stru_SysPara.stru_PolePara.manualCompT + "\n";
        strDisp += "手动气压 = " + gApp.stru_SysPara.stru_PolePara.atmos + "\n";
        strDisp += "盐度补偿 = " + gApp.stru_SysPara.stru_PolePara.saltComp + "\n";
        strDisp += "poleTkFactor = " + gApp.stru_SysPara.stru_PolePara.poleTkFactor + "\n";
        strDisp += "pZero = " + gApp.stru_SysPara.stru_PolePara.pZero + "\n";

        // From here on, the Chinese labels are the same strings the Save list uses for these
        // fields, so an entry in the dump can be matched to its editor by label.
        strDisp += "标记 = " + gApp.stru_SysPara.stru_PolePara.poleZeroUA + "\n";
        strDisp += "零点修正*10+1000 = " + gApp.stru_SysPara.stru_PolePara.poleIk + "\n";
        strDisp += "量程1电气零点uV = " + gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U + "\n";
        strDisp += "量程2电气零点uV = " + gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U + "\n";
        strDisp += "零点A0 = " + gApp.stru_SysPara.stru_PolePara.poleLowZero + "\n";
        strDisp += "空气校准Ab = " + gApp.stru_SysPara.stru_PolePara.poleLowSlope + "\n";
        strDisp += "压力校准斜率 = " + gApp.stru_SysPara.stru_PolePara.pressureSlope + "\n";
        strDisp += "样品Ts = " + gApp.stru_SysPara.stru_PolePara.samC_O + "\n";
        strDisp += "样品Is = " + gApp.stru_SysPara.stru_PolePara.samI_O + "\n";
        strDisp += "样品X = " + gApp.stru_SysPara.stru_PolePara.samSlope_O + "\n";

        strDisp += "fpTZero_U = " + gApp.stru_SysPara.stru_PolePara.fpTZero_U + "\n";
        strDisp += "温度参比电阻 = " + gApp.stru_SysPara.stru_PolePara.fpTR_U + "\n";

        strDisp += "\nstSAD:\n";
        strDisp += "RuAVal = " + gApp.stSAD.RuAVal + "\n";
        // This is stSAD.DAVolt, edited as index 55 in the Save list. The stRAD2.DAVolt printed
        // above is a separate field at index 16.
        strDisp += "极化电压 = " + gApp.stSAD.DAVolt + "\n";

        // Four trailing newlines leave blank space below the last value when the view is scrolled
        // to its end.
        strDisp += "\n\n\n\n";
        mTextview.setText(strDisp);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // 判断点击的是哪个按钮，并处理相应的逻辑
        switch (v.getId()) {
            case R.id.button_save:
                // Only opens the picker. Nothing is written to gApp or the device until a value is
                // confirmed in the second dialog.
                RunRegWrit();
                break;
            case R.id.button_update:

                // The reads run on a new thread because seven calls with 50 ms sleeps would
                // otherwise block the UI thread. Each tap starts its own thread, so repeated taps
                // can run read sequences that overlap.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Reads blocks 00, 01, 02, 03, 04, 08 and 10 in that order, sleeping 50 ms
                        // after each, which adds up to 7 × 50 = 350 ms of pauses. An interrupted
                        // sleep is only printed and the sequence carries on. The read results are
                        // ignored, so the redraw happens even when a read fails.
                        gApp.mSystemCtrl.CommReg00_R_OneTime();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Block 01 is read here, but the edit dialog has no case that writes it
                        // back.
                        gApp.mSystemCtrl.CommReg01_R_OneTime();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        gApp.mSystemCtrl.CommReg02_R_OneTime();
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

                        gApp.mSystemCtrl.CommReg04_R_OneTime();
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

                        gApp.mSystemCtrl.CommReg10_R_OneTime();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The text view may only be touched on the main thread, hence the hop
                        // back. The null check is repeated because DisplayInternalData does not
                        // check mTextview itself.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mTextview != null) DisplayInternalData();
                            }
                        });
                    }
                }).start();


                break;
            default:
                finish();
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the activity. The event is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds and shows the register picker. Tapping a name passes that name and its index to
     * RunRegisterInput, which opens the input dialog; nothing is read or written here.
     */
    private void RunRegWrit()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleTV = new TextView(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);


        // Both dialogs give their title view the same id, R.id.textView.
        titleTV.setId(R.id.textView);
        titleTV.setBackgroundColor(ContextCompat.getColor(this, R.color.dialogTitleBackgroundcolor));
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextColor(ContextCompat.getColor(this, R.color.dialog_item_text_normal));
        layoutParams.setMargins(20, 40, 20, 40);
        titleTV.setPadding(20, 40, 20, 40);
        titleTV.setTextSize(15);
        // The title is a literal string, so it does not follow the app language the way the
        // resource-based button labels do.
        titleTV.setText("Device Registers");
        titleTV.setLayoutParams(layoutParams);

        builder.setCustomTitle(titleTV);
        // The order of this array is a contract. Index N must match case N in the RunRegisterInput
        // switch, which currently covers 0 to 55 for these 56 entries. Inserting, removing or
        // reordering an entry without renumbering those cases makes a tap write to the wrong
        // field. The Chinese labels mirror the names shown in DisplayInternalData.
        final String[] stritems = {
                "stRAD1.chxVoltOverFlag",
                "stRAD1.tValue",
                "stRAD1.pMbar",
                "stRAD1.poleI1",
                "stRAD1.poleI2",
                "stRAD1.satuO2",
                "stRAD1.deviceid",
                "stRAD1.ifSteady",
                "stRAD1.doRange",
                "stRAD1.measureO2",

                "stRAD2.polaState",
                "stRAD2.o1Volt",
                "stRAD2.o2Volt",
                "stRAD2.pVolt",
                "stRAD2.tVolt",
                "stRAD2.polaTimeS",
                "stRAD2.DAVolt",
                "stRAD2.betVolt",

                "stru_SysPara.curLanguage",
                "stru_SysPara.soundEn",
                "stru_SysPara.autoOffEn",
                "stru_SysPara.autoOffTime",
                "stru_SysPara.brightnessVal",
                "stru_SysPara.addressCode",
                "stru_SysPara.menuStyle",
                "stru_SysPara.totalLimitDay",
                "stru_SysPara.backLightDly",
                "stru_SysPara.password",
                "stru_SysPara.instruNo",
                "stru_SysPara.iPoleV_O2",
                "stru_SysPara.usedHours",
                "stru_SysPara.stru_PolePara.detectorAlwaysOn",
                "stru_SysPara.stru_PolePara.compensateStyle",
                "stru_SysPara.stru_PolePara.atmosCompensateStyle",
                "stru_SysPara.stru_PolePara.calAutoSteady",
                "stru_SysPara.stru_PolePara.autoSaveTime",
                "stru_SysPara.stru_PolePara.polaIUpperLimit",
                "stru_SysPara.stru_PolePara.manualCompT",
                "stru_SysPara.stru_PolePara.atmos",
                "stru_SysPara.stru_PolePara.saltComp",
                "stru_SysPara.stru_PolePara.poleTkFactor",
                "stru_SysPara.stru_PolePara.pZero",

                "标记",
                "零点修正*10+1000",
                "量程1电气零点uV",
                "量程2电气零点uV",

                "零点A0",
                "空气校准Ab",
                "压力校准斜率",

                "样品Ts",
                "样品Is",
                "样品X",
                "stru_SysPara.stru_PolePara.fpTZero_U",
                "温度参比电阻",


                "stSAD.RuAVal",
                "极化电压",

        };


        // item is the tapped position in stritems. A plain item list closes its dialog on a tap,
        // so the picker is already gone when the input dialog opens.
        builder.setItems(stritems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                RunRegisterInput(stritems[item], item);
            }
        });

        // The only button is labelled with the cancel string and just closes the picker.
        builder.setPositiveButton(getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // Dialog buttons exist only after the dialog is shown, which is why their text size is set
        // in the show listener rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null)
                    btn.setTextSize(getResources().getDimensionPixelSize(R.dimen.alert_btn_text_size));

                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null)
                    btn.setTextSize(getResources().getDimensionPixelSize(R.dimen.alert_btn_text_size));
            }
        });

        //show it
        dialog.show();

        // Only this picker is passed to doKeepDialog, and only after show(); the input dialog
        // opened by RunRegisterInput is never passed.
        gApp.mSystemCtrl.doKeepDialog(dialog);

    }

    /**
     * itemName only fills the title. nID alone decides which field is written and which write
     * runs, so it must be the picker index from stritems. Cancel or Back leaves gApp unchanged.
     */
    private void RunRegisterInput(String itemName,final int nID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleTV = new TextView(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);


        titleTV.setId(R.id.textView);
        titleTV.setBackgroundColor(ContextCompat.getColor(this, R.color.dialogTitleBackgroundcolor));
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextColor(ContextCompat.getColor(this, R.color.dialog_item_text_normal));
        layoutParams.setMargins(20, 40, 20, 40);
        titleTV.setPadding(20, 40, 20, 40);
        titleTV.setTextSize(15);
        titleTV.setText(getString(R.string.pls_input)+"\n"+itemName);
        titleTV.setLayoutParams(layoutParams);

        builder.setCustomTitle(titleTV);
        builder.setIcon(android.R.drawable.ic_dialog_alert);


        // The field starts empty, so pressing OK without typing fails to parse and shows the
        // wrong-number tip.
        final EditText et = new EditText(this);
        // The keyboard offers digits, a minus sign and a decimal point. Parsing below accepts any
        // text BigDecimal and Float understand.
        et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED );
        Drawable dr = et.getBackground();
        // SRC_IN tints the input background with a single fixed colour while keeping the
        // drawable's shape.
        dr.setColorFilter(0xff7092BE, PorterDuff.Mode.SRC_IN);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(50, 50, 50, 0);
        layout.addView(et);
        builder.setView(layout);
        // Builder buttons dismiss their dialog after the listener returns, so the early returns
        // below still close the input dialog.
        builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int i_Value;
                float fValue;
                // nFlag stays -1 for fields that have no write method and are only changed in
                // gApp.
                int nFlag = -1;

                try {
                    // The text is parsed twice, once for integer fields and once for float fields,
                    // because the switch below decides which of the two to use. Empty or
                    // non-numeric text throws NumberFormatException here, and a whole part beyond
                    // an int throws ArithmeticException; either shows a tip and returns before any
                    // field is touched.
                    final BigDecimal bd = new BigDecimal(et.getText().toString());
                    // Truncates toward zero before the exact conversion. For example, "-3.7" gives
                    // i_Value -3 and fValue -3.7f, "2.9" gives 2 and 2.9f, and "1e3" gives 1000
                    // and 1000.0f. "3000000000" has a whole part beyond the int range, so
                    // intValueExact throws ArithmeticException.
                    i_Value = bd.setScale(0, RoundingMode.DOWN).intValueExact();
                    fValue = Float.valueOf(et.getText().toString());
                }
                catch ( NumberFormatException | ArithmeticException e ) {
                    gApp.showtips(getString(R.string.failed_wrong_number));
                    return;
                }

                // nFlag selects the register block to write back; -1 means read-only
                switch (nID)
                {
                    // Cases 0 to 24, 26 to 28, 35 and 36 set no nFlag. The field changes only in
                    // gApp memory, and the handler then shows the read-only tip.
                    case 0:
                        gApp.stRAD1.chxVoltOverFlag = i_Value;
                        break;
                    case 1:
                        gApp.stRAD1.tValue = i_Value;
                        break;
                    case 2:
                        gApp.stRAD1.pMbar = i_Value;
                        break;
                    case 3:
                        gApp.stRAD1.poleI1 = i_Value;
                        break;
                    case 4:
                        gApp.stRAD1.poleI2 = i_Value;
                        break;
                    case 5:
                        gApp.stRAD1.satuO2 = i_Value;
                        break;
                    case 6:
                        gApp.stRAD1.deviceid = i_Value;
                        break;
                    case 7:
                        gApp.stRAD1.ifSteady = i_Value;
                        break;
                    case 8:
                        gApp.stRAD1.doRange = i_Value;
                        break;
                    case 9:
                        gApp.stRAD1.measureO2 = i_Value;
                        break;

                    case 10:
                        gApp.stRAD2.polaState = i_Value;
                        break;
                    case 11:
                        gApp.stRAD2.o1Volt = i_Value;
                        break;
                    case 12:
                        gApp.stRAD2.o2Volt = i_Value;
                        break;
                    case 13:
                        gApp.stRAD2.pVolt = i_Value;
                        break;
                    case 14:
                        gApp.stRAD2.tVolt = i_Value;
                        break;
                    case 15:
                        gApp.stRAD2.polaTimeS = i_Value;
                        break;
                    case 16:
                        gApp.stRAD2.DAVolt = i_Value;
                        break;
                    case 17:
                        gApp.stRAD2.betVolt = i_Value;
                        break;

                    case 18:
                        gApp.stru_SysPara.curLanguage = i_Value;
                        break;
                    case 19:
                        gApp.stru_SysPara.soundEn = i_Value;
                        break;
                    case 20:
                        gApp.stru_SysPara.autoOffEn = i_Value;
                        break;
                    case 21:
                        gApp.stru_SysPara.autoOffTime = i_Value;
                        break;
                    case 22:
                        gApp.stru_SysPara.brightnessVal = i_Value;
                        break;
                    case 23:
                        gApp.stru_SysPara.addressCode = i_Value;
                        break;
                    case 24:
                        gApp.stru_SysPara.menuStyle = i_Value;
                        break;
                    case 25:
                        gApp.stru_SysPara.totalLimitDay = i_Value;
                        // totalLimitDay (25) and usedHours (30) are written with block 10.
                        nFlag = 10;
                        break;
                    case 26:
                        gApp.stru_SysPara.backLightDly = i_Value;
                        break;
                    case 27:
                        gApp.stru_SysPara.password = i_Value;
                        break;
                    case 28:
                        gApp.stru_SysPara.instruNo = i_Value;
                        break;
                    case 29:
                        gApp.stru_SysPara.iPoleV_O2 = i_Value;
                        // iPoleV_O2 and the pole flags, compensation styles, manual temperature,
                        // pressure and salt values (cases 29, 31 to 34 and 37 to 39) are written
                        // with block 08.
                        nFlag = 8;
                        break;
                    case 30:
                        gApp.stru_SysPara.usedHours = i_Value;
                        nFlag = 10;
                        break;
                    case 31:
                        gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn = i_Value;
                        nFlag = 8;
                        break;
                    case 32:
                        gApp.stru_SysPara.stru_PolePara.compensateStyle = i_Value;
                        nFlag = 8;
                        break;
                    case 33:
                        gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle = i_Value;
                        nFlag = 8;
                        break;
                    case 34:
                        gApp.stru_SysPara.stru_PolePara.calAutoSteady = i_Value;
                        nFlag = 8;
                        break;
                    case 35:
                        gApp.stru_SysPara.stru_PolePara.autoSaveTime = i_Value;
                        // autoSaveTime and polaIUpperLimit are pole parameters but keep nFlag at
                        // -1, so they are never sent.
                        break;
                    case 36:
                        gApp.stru_SysPara.stru_PolePara.polaIUpperLimit = i_Value;
                        break;
                    case 37:
                        gApp.stru_SysPara.stru_PolePara.manualCompT = i_Value;
                        nFlag = 8;
                        break;
                    case 38:
                        gApp.stru_SysPara.stru_PolePara.atmos = i_Value;
                        nFlag = 8;
                        break;
                    case 39:
                        gApp.stru_SysPara.stru_PolePara.saltComp = i_Value;
                        nFlag = 8;
                        break;
                    case 40:
                        gApp.stru_SysPara.stru_PolePara.poleTkFactor = i_Value;
                        // Cases 40, 41, 43 to 45, 52 and 53 are written with block 02.
                        nFlag = 2;
                        break;
                    case 41:
                        gApp.stru_SysPara.stru_PolePara.pZero = i_Value;
                        nFlag = 2;
                        break;
                    case 42:
                        gApp.stru_SysPara.stru_PolePara.poleZeroUA = i_Value;
                        // poleZeroUA (42) and poleLowZero (46) are written with block 04.
                        nFlag = 4;
                        break;
                    case 43:
                        gApp.stru_SysPara.stru_PolePara.poleIk = i_Value;
                        nFlag = 2;
                        break;
                    case 44:
                        gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U = i_Value;
                        nFlag = 2;
                        break;
                    case 45:
                        gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U = i_Value;
                        nFlag = 2;
                        break;
                    case 46:
                        // Only cases 46 to 53 store the float value and keep its decimals. Every
                        // other case stores the truncated integer, so typing 2.9 for an integer
                        // field stores 2.
                        gApp.stru_SysPara.stru_PolePara.poleLowZero = fValue;
                        nFlag = 4;
                        break;
                    case 47:
                        gApp.stru_SysPara.stru_PolePara.poleLowSlope = fValue;
                        // Cases 47 to 51 are written with block 03.
                        nFlag = 3;
                        break;
                    case 48:
                        gApp.stru_SysPara.stru_PolePara.pressureSlope = fValue;
                        nFlag = 3;
                        break;
                    case 49:
                        gApp.stru_SysPara.stru_PolePara.samC_O = fValue;
                        nFlag = 3;
                        break;
                    case 50:
                        gApp.stru_SysPara.stru_PolePara.samI_O = fValue;
                        nFlag = 3;
                        break;
                    case 51:
                        gApp.stru_SysPara.stru_PolePara.samSlope_O = fValue;
                        nFlag = 3;
                        break;
                    case 52:
                        gApp.stru_SysPara.stru_PolePara.fpTZero_U = fValue;
                        nFlag = 2;
                        break;
                    case 53:
                        gApp.stru_SysPara.stru_PolePara.fpTR_U = fValue;
                        nFlag = 2;
                        break;
                    case 54:
                        gApp.stSAD.RuAVal = i_Value;
                        // Both stSAD fields are written with block 00.
                        nFlag = 0;
                        break;
                    case 55:
                        gApp.stSAD.DAVolt = i_Value;
                        nFlag = 0;
                        break;
                    default:
                        // Indices 0 to 55 all have cases, so this branch is reached only with a
                        // position outside the picker list. It returns without a write or a tip.
                        return;
                }

                // The write call runs directly on the UI thread inside the click handler. Its
                // boolean result only chooses which tip appears; the new value stays in gApp even
                // when the write fails.
                switch (nFlag)
                {
                    case 0:
                        if(gApp.mSystemCtrl.CommReg00_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;
                    case 2:
                        if(gApp.mSystemCtrl.CommReg02_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;

                    case 3:
                        if(gApp.mSystemCtrl.CommReg03_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;
                    case 4:
                        if(gApp.mSystemCtrl.CommReg04_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;
                    case 8:
                        if(gApp.mSystemCtrl.CommReg08_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;
                    case 10:
                        if(gApp.mSystemCtrl.CommReg10_W_OneTime() == true)
                            gApp.showtips(getString(R.string.succeed_write_reg));
                        else gApp.showtips(getString(R.string.failed_write_reg));
                        break;

                    // Reached for nFlag -1, after the field has already been changed locally.
                    default:
                        gApp.showtips(getString(R.string.readonly_reg));
                        break;
                }

                dialog.dismiss();
            }
        });

        // Cancel closes the input dialog without parsing, so gApp is left untouched.
        builder.setNegativeButton(getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // Sets both button sizes after show, for the same reason as in the picker.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null)
                    btn.setTextSize(getResources().getDimensionPixelSize(R.dimen.alert_btn_text_size));

                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (btn != null)
                    btn.setTextSize(getResources().getDimensionPixelSize(R.dimen.alert_btn_text_size));
            }
        });

        //show it
        dialog.show();

    }


}
