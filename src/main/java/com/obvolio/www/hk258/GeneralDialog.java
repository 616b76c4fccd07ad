/*
 * Builds a title-less confirmation dialog whose button labels, message and confirm action are
 * chosen by an integer type constant. onCreate fills the buttons and message for the given type
 * and sizes the window; onClick runs the owning activity's callback when the yes button is
 * pressed, and every click on either button dismisses the dialog. The confirm actions cast the
 * stored activity to a specific class, so each type must be used only from its matching activity.
 */
package com.obvolio.www.hk258;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class GeneralDialog extends Dialog implements View.OnClickListener {
    public static final int DIALOG_ASK_EXIT = 0;
    public static final int DIALOG_ASK_POLASCAN_STOP = 1;
    public static final int DIALOG_OK_INFOR = 2;
    public static final int DIALOG_CORRECTING_DONE = 3;
    public static final int DIALOG_CONNECT_DEVICE = 4;
    public static final int DIALOG_DO_RECOVERY = 5;

    public int type = 0;
    public Activity activity;
    public Button yes, no;

    private TextView title, tips;

    public Dialog dialog;

    String strTitle;
    String strTips;

    /**
     * Leaves strTips unset, so it suits the types whose message comes from resources,
     * DIALOG_ASK_EXIT and DIALOG_ASK_POLASCAN_STOP.
     */
    public GeneralDialog(Activity a, int type) {
        super(a);
        this.activity = a;
        this.type = type;
    }

    public GeneralDialog(Activity a, int type, String Tips) {
        super(a);
        this.activity = a;
        this.type = type;
        this.strTips = Tips;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_dialog);

        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        title = (TextView) findViewById(R.id.txtbig);
        tips = (TextView) findViewById(R.id.txt_dia);

        switch (type) {
            case DIALOG_ASK_EXIT:
                yes.setText(activity.getString(R.string.str_exit));
                no.setText(activity.getString(R.string.str_cancel));
                tips.setText(activity.getString(R.string.str_exit_tips_0));
                break;
            case DIALOG_ASK_POLASCAN_STOP:
                yes.setText(activity.getString(R.string.menu_stop));
                no.setText(activity.getString(R.string.str_cancel));
                tips.setText(activity.getString(R.string.str_exit_tips_1));
                break;
            // Information-only types hide the no button, leaving a single confirm button.
            case DIALOG_OK_INFOR:
                yes.setText(activity.getString(R.string.str_ok));
                no.setVisibility(View.GONE);
                tips.setText(strTips);
                break;
            case DIALOG_CORRECTING_DONE:
                yes.setText(activity.getString(R.string.str_ok));
                no.setVisibility(View.GONE);
                tips.setText(strTips);
                break;
            case DIALOG_CONNECT_DEVICE:
                yes.setText(activity.getString(R.string.str_ok));
                no.setText(activity.getString(R.string.str_cancel));
                tips.setText(strTips);
                break;
            case DIALOG_DO_RECOVERY:
                yes.setText(activity.getString(R.string.str_ok));
                no.setText(activity.getString(R.string.str_cancel));
                tips.setText(strTips);
                break;
            default:
                break;
        }

        // Width is six sevenths of the display width, for example 1080 px gives 6480 / 7 = 925 px
        // after integer division; height wraps the content.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x * 6 / 7;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setLayout(width, height);

        // Back and outside taps do not close it, so only the two buttons end the dialog.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_yes) {
            switch (type) {
                case GeneralDialog.DIALOG_ASK_EXIT:
                    activity.finish();
                    break;
                case GeneralDialog.DIALOG_ASK_POLASCAN_STOP:
                    ((PolaScanActivity) activity).StopScanning();
                    break;
                case GeneralDialog.DIALOG_CORRECTING_DONE:
                    ((CorrectingActivity) activity).ResultDialogDone();
                    break;
                case GeneralDialog.DIALOG_CONNECT_DEVICE:
                    ((FindDeviceActivity) activity).DoConnect();
                    break;
                case GeneralDialog.DIALOG_DO_RECOVERY:
                    ((MainActivity) activity).DoRecovery();
                    break;
                default:

                    break;
            }
        }

        // Reached for both buttons, so no, and yes on types without an action such as
        // DIALOG_OK_INFOR, simply close the dialog.
        dismiss();
    }
}
