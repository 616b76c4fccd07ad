/*
 * Drives the polarization group of MainActivity's calibrate tab against a running MeterStandIn.
 * setUp starts the meter, joins its network, logs in, opens the calibrate tab and expands the
 * group; tearDown destroys the activity before it stops the meter. Each test clicks one of the
 * group's children at rows 7 to 10 and builds the screen it starts from the recorded intent. The
 * scan screen is reached through two instruction screens that answerTips replays; the limit and
 * query screens are opened by openChild. Assertions read meter blocks and outputs, saved params,
 * toasts and pixels counted on the drawn chart.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meter.MeterStandIn;

/** The four polarization entries of the calibrate tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolarizationTest {
    MeterStandIn meter;
    HKYApp app;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        meter = MeterSupport.startMeter();
        app = (HKYApp) RuntimeEnvironment.getApplication();
        main = MeterSupport.launchCalibrateTab();
        MeterSupport.runFor(2000); // the tab pauses the fetcher; let its round in progress (block 08 read) end
        CalibrationTest.clickRow(main.get(), 6); // expands the polarization group: children at 7..10
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed and its fetcher thread joined before the meter stops, so the
        // fetcher does not keep polling a meter that is already gone.
        MeterSupport.finish(main);
        meter.stop();
    }

    <T extends Activity> T openChild(int child, Class<T> cls) {
        // child counts from the first row of the group, so child 0 is row 7 and openChild(2, ...)
        // clicks row 9. getNextStartedActivity takes the intent off the shadow's queue, so each
        // call uses exactly one started screen, and the class check fails at once if the row
        // started another screen.
        CalibrationTest.clickRow(main.get(), 7 + child);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned screen's views are ready to be
        // found and clicked.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers the instruction screen the main activity started, by its button or by back. */
    void answerTips(int requestCode, int info, boolean ok) {
        // The request code identifies which instruction screen MainActivity asked for, 200 for the
        // first and 201 for the second in the scan test.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        DialogStrActivity tips = Robolectric.buildActivity(DialogStrActivity.class, started.intent).setup().get();
        assertEquals(app.getString(info), text(tips, R.id.TextView));
        if (ok) {
            tips.findViewById(R.id.button).performClick();
        } else {
            tips.onBackPressed();
        }
        // Without this call MainActivity never sees the result, because the screen only ran under
        // Robolectric. It passes the recorded code and data to MainActivity, which then decides
        // whether to start the next screen.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
    }

    /**
     * The chart must already be laid out with a nonzero size, since createBitmap refuses a zero
     * dimension. It is drawn for real only because the class runs in NATIVE graphics mode. Only
     * pixels that exactly equal the given ARGB colour are counted.
     */
    static int countPixels(View chart, int color) {
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void scanStepsVoltageRecordsCurrentAndStops() {
        // The first attempt is answered with back, and the check below shows the second
        // instruction screen (code 201) was not started.
        CalibrationTest.clickRow(main.get(), 7);
        answerTips(200, R.string.polascan_str0, false);
        assertNotEquals(201, shadowOf(main.get()).peekNextStartedActivityForResult().requestCode);
        CalibrationTest.clickRow(main.get(), 7);
        answerTips(200, R.string.polascan_str0, true);
        answerTips(201, R.string.polascan_str1, true);
        // Once both instruction screens are confirmed, MainActivity starts PolaScanActivity with a
        // plain startActivity.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        PolaScanActivity scan = Robolectric.buildActivity(PolaScanActivity.class, intent).setup().get();

        byte[] b0 = meter.getBlock(0);
        // The value sits at offset 4 of block 0 as a big-endian int. The scan screen later shows
        // 50000 as 5.0000.
        ByteBuffer.wrap(b0).putInt(4, 50000); // 5 uA
        meter.setBlock(0, b0);
        View chart = ((ViewGroup) scan.findViewById(R.id.rect)).getChildAt(0);
        int curve = 0xFF47bec1;
        // Before the scan starts, the chart holds no pixel of the curve colour.
        assertEquals(0, countPixels(chart, curve));
        Button button = (Button) scan.findViewById(R.id.button_scan);
        button.performClick();
        assertEquals(app.getString(R.string.menu_stop), button.getText().toString());

        // 200 mV dwells for 24 s, then 13 mV steps every 5 s; position 2 (226 mV) gives two segments.
        List<Integer> volts = new ArrayList<>();
        // Polls the voltage written to output 1, a short at offset 2, and records each change
        // once. A null output before the first write reads as 0 and is skipped. With 200 mV for 24
        // s and then 13 mV every 5 s, 226 mV comes at about 29 s, which is inside the 40 s limit.
        assertTrue(MeterSupport.runUntil(() -> {
            byte[] out = meter.getOutput(1);
            int v = out == null ? 0 : ByteBuffer.wrap(out).getShort(2);
            if (v != 0 && (volts.isEmpty() || volts.get(volts.size() - 1) != v)) {
                volts.add(v);
            }
            return v == 226;
        }, 40000));
        // Gives the main looper time to apply the reading that followed the last write, so the
        // texts checked below are up to date.
        MeterSupport.runFor(500);
        assertEquals(Arrays.asList(200, 213, 226), volts);
        assertEquals("V: 226" + app.getString(R.string.unit_volate_mv), text(scan, R.id.textView_otherdata3));
        assertTrue(text(scan, R.id.textView_otherdata2).contains("5.0000"));
        assertTrue(countPixels(chart, curve) > 0);

        // Stopping needs confirmation: a GeneralDialog of the stop type opens, and the button
        // reads start again only after yes.
        button.performClick();
        GeneralDialog dialog = (GeneralDialog) ShadowDialog.getLatestDialog();
        assertEquals(GeneralDialog.DIALOG_ASK_POLASCAN_STOP, dialog.type);
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(app.getString(R.string.menu_start), button.getText().toString());
        // Once the scan has settled, the elapsed-time text stays the same for two more seconds,
        // which shows the timer has stopped. The aborted scan adds nothing to the saved list.
        MeterSupport.runFor(1500);
        String time = text(scan, R.id.textView_otherdata1);
        MeterSupport.runFor(2000);
        assertEquals(time, text(scan, R.id.textView_otherdata1));
        assertEquals("", app.mSystemCtrl.ReadParam(app, "ScanDataList", ""));
    }

    @Test
    public void voltageAndCurrentLimitAreSetInRange() {
        SettingsCustomActivity set = openChild(1, SettingsCustomActivity.class);
        EditText input = (EditText) set.findViewById(R.id.editinput);
        // 750 is the value the voltage screen shows before any edit.
        assertEquals("750", input.getText().toString());
        input.setText("1600");
        set.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.tips_wrong_range) + app.getString(R.string.polascan_str4),
                ShadowToast.getTextOfLatestToast());
        // An entry out of range writes nothing, so output 0 is still empty.
        assertNull(meter.getOutput(0));
        input.setText("900");
        set.findViewById(R.id.button).performClick();
        // An accepted value goes both to output 0, at offset 2, and to the first short of block 8.
        assertEquals(900, ByteBuffer.wrap(meter.getOutput(0)).getShort(2));
        assertEquals(900, ByteBuffer.wrap(meter.getBlock(8)).getShort(0));
        assertTrue(set.isFinishing());

        set = openChild(3, SettingsCustomActivity.class);
        input = (EditText) set.findViewById(R.id.editinput);
        // The current limit is held on the phone only, in the param polaIUpperLimit, and reopening
        // the screen shows the saved 12 again.
        assertEquals("20", input.getText().toString());
        input.setText("26");
        set.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.tips_wrong_range) + app.getString(R.string.correct6_str4),
                ShadowToast.getTextOfLatestToast());
        input.setText("12");
        set.findViewById(R.id.button).performClick();
        assertTrue(set.isFinishing());
        assertEquals("12", app.mSystemCtrl.ReadParam(app, "polaIUpperLimit", ""));
        set = openChild(3, SettingsCustomActivity.class);
        assertEquals("12", ((EditText) set.findViewById(R.id.editinput)).getText().toString());
    }

    /** A scan as PolaScanActivity saves it, flattest around position c (rising 0..100, falling 101..199). */
    static String scanData(int c) {
        // For c = 60, position 60 holds the lowest rising value, 10000, and position 140 holds the
        // lowest falling value, 20000 (200 - 140 = 60). Every value is followed by a comma, the
        // last one too.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            s.append(i <= 100 ? 10000 + 1000 * Math.abs(i - c) : 20000 + 1000 * Math.abs(200 - i - c)).append(',');
        }
        return s.toString();
    }

    @Test
    public void queryBrowsesSelectsDeletesAndClosesWhenEmpty() {
        // The list is a comma-led series of keys, and each scan is stored under its key plus "_0".
        // The screen opens on the last entry (2/2) and sets the bar to that scan's flattest
        // position, 30.
        app.mSystemCtrl.WriteParam(app, "ScanDataList", ",1700000000000,1700000100000");
        app.mSystemCtrl.WriteParam(app, "1700000000000_0", scanData(60));
        app.mSystemCtrl.WriteParam(app, "1700000100000_0", scanData(30));
        PolaQueryActivity query = openChild(2, PolaQueryActivity.class);
        SeekBar bar = (SeekBar) query.findViewById(R.id.seekBar);
        String title = app.getString(R.string.correct6_str3);
        String mv = app.getString(R.string.unit_volate_mv);
        assertEquals(title + "(2/2)", query.getSupportActionBar().getTitle());
        assertEquals(30, bar.getProgress());
        // The voltage shown is 200 mV plus 13 mV per position: 30 gives 590 mV, 60 gives 980 mV
        // and 10 gives 330 mV.
        assertEquals("V: 590" + mv, text(query, R.id.textView_otherdata3));

        // Paging past either end keeps the current scan and shows a toast: polascan_str6 after the
        // last entry and polascan_str7 before the first.
        query.findViewById(R.id.button_next).performClick();
        assertEquals(app.getString(R.string.polascan_str6), ShadowToast.getTextOfLatestToast());
        query.findViewById(R.id.button_pre).performClick();
        assertEquals(title + "(1/2)", query.getSupportActionBar().getTitle());
        assertEquals(60, bar.getProgress());
        assertEquals("V: 980" + mv, text(query, R.id.textView_otherdata3));
        query.findViewById(R.id.button_pre).performClick();
        assertEquals(app.getString(R.string.polascan_str7), ShadowToast.getTextOfLatestToast());

        bar.setProgress(10); // I1 from position 10, I2 from 190, both at 330 mV
        assertEquals("V: 330" + mv, text(query, R.id.textView_otherdata3));
        // In scanData(60), position 10 gives 10000 + 1000 * 50 = 60000, shown as 6.0000. Position
        // 190 gives 20000 + 1000 * |10 - 60| = 70000, shown as 7.0000.
        assertTrue(text(query, R.id.textView_otherdata2).contains("6.0000"));
        assertTrue(text(query, R.id.textView_otherdata4).contains("7.0000"));

        // Delete removes the scan being shown from the list. The remaining scan becomes 1/1 and is
        // shown at its own flattest position, 30.
        shadowOf(query).clickMenuItem(R.id.menu_delete);
        assertEquals(",1700000100000", app.mSystemCtrl.ReadParam(app, "ScanDataList", ""));
        assertEquals(title + "(1/1)", query.getSupportActionBar().getTitle());
        assertEquals(30, bar.getProgress());
        // Deleting the last scan leaves an empty list, and the screen closes.
        shadowOf(query).clickMenuItem(R.id.menu_delete);
        assertEquals("", app.mSystemCtrl.ReadParam(app, "ScanDataList", "-"));
        assertTrue(query.isFinishing());

        // With no saved scans, opening the query starts a DialogStrActivity notice with
        // polascan_str5 and finishes at once.
        query = openChild(2, PolaQueryActivity.class);
        Intent notice = shadowOf(query).getNextStartedActivity();
        assertEquals(DialogStrActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(app.getString(R.string.polascan_str5), notice.getStringExtra("INFORMATION"));
        assertTrue(query.isFinishing());
    }
}
