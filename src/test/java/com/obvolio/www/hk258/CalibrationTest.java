/*
 * Drives each of the six calibrations of CorrectingActivity end to end against a MeterStandIn
 * meter that is started before each test and stopped after it. Each step clicks a row of the
 * calibrate tab, builds the CorrectingActivity that the click started, and taps Next. It then
 * reads the meter blocks back and counts the cal_record rows. The helpers share the meter and app
 * fields, so records pile up across the steps of one test and the counts are running totals. The
 * first test checks what accepted readings write; the second checks that rejected readings leave
 * blocks and records unchanged.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.List;

import meter.MeterStandIn;

/** The six calibrations of CorrectingActivity, opened from the calibrate tab. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * These are the meter blocks that the calibrations write to. The rejection test snapshots
     * exactly these before it starts and compares them at the end.
     */
    static final int[] CAL_BLOCKS = {2, 3, 4, 14};

    MeterStandIn meter;
    HKYApp app;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        meter = MeterSupport.startMeter();
        app = (HKYApp) RuntimeEnvironment.getApplication();
        // The meter is started before MainActivity is launched on the calibrate tab, so the
        // screens opened later can fetch their readings from it.
        main = MeterSupport.launchCalibrateTab();
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp: the activity is finished first, then the
        // meter is stopped.
        MeterSupport.finish(main);
        meter.stop();
    }

    /** Clicks a row (flat position) of the calibrate tab's list. */
    static void clickRow(MainActivity activity, int position) {
        // All attached fragments are searched because the list belongs to MainFragmentCalibrate,
        // not to the activity's own layout. The flat position is passed as both the position and
        // the id.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof MainFragmentCalibrate) {
                ExpandableListView list = (ExpandableListView) f.getView().findViewById(android.R.id.list);
                list.performItemClick(null, position, position);
            }
        }
    }

    /**
     * Returns the text of the latest dialog's txt_dia view. Both the success checks and the
     * failure checks read it.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dia)).getText().toString();
    }

    /** Confirms the result dialog, which must be GeneralDialog type 3. */
    static void confirm() {
        assertEquals(GeneralDialog.DIALOG_CORRECTING_DONE, ((GeneralDialog) ShadowDialog.getLatestDialog()).type);
        // Yes on a failure dialog leaves the calibration screen open, while yes on a success
        // dialog finishes it, as assertDone checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
    }

    ByteBuffer block(int reg) {
        return ByteBuffer.wrap(meter.getBlock(reg));
    }

    /**
     * Does a read-modify-write of one field in a meter block, using ByteBuffer's default
     * big-endian order. For example, the int 200 at offset 4 becomes the bytes 00 00 00 C8 at
     * positions 4 to 7.
     */
    void setBlock(int reg, int offset, int value, boolean isShort) {
        byte[] b = meter.getBlock(reg);
        if (isShort) {
            ByteBuffer.wrap(b).putShort(offset, (short) value);
        } else {
            ByteBuffer.wrap(b).putInt(offset, value);
        }
        // Writes the edited array back so the meter serves the new value from then on.
        meter.setBlock(reg, b);
    }

    CorrectingActivity open(int id) {
        clickRow(main.get(), id);
        // The row position doubles as the calibration id. It is checked through the CorrectID
        // extra before the screen is built from the same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(id, intent.getIntExtra("CorrectID", -1));
        return Robolectric.buildActivity(CorrectingActivity.class, intent).setup().get();
    }

    /** Enters the value (if any) and taps Next. */
    static void next(Activity a, String input) {
        if (input != null) {
            ((EditText) a.findViewById(R.id.editinput)).setText(input);
        }
        a.findViewById(R.id.buttonNext).performClick();
    }

    /** The success dialog names the result and its yes closes the screen; one more record. */
    void assertDone(CorrectingActivity a, String text, int count, int type) {
        // The shown dialog text is passed as the assertion message, so a failure reports what was
        // actually displayed.
        assertTrue(dialogText(), dialogText().contains(text));
        confirm();
        assertTrue(a.isFinishing());
        // count is the total number of calibration records since the test began, so callers pass a
        // running total. The newest record is last, and its type equals the calibration id.
        List<SysCtrl.RECORD_ITEM> records = app.mSystemCtrl.GetCalRecordFromSQLLite(app, null, null);
        assertEquals(count, records.size());
        assertEquals(type, records.get(count - 1).type);
    }

    @Test
    public void acceptedReadingsWriteBlocksAndRecord() {
        // Zero: 0.02 uA at 25.3 C (the fetcher reads the blocks while the screen is open).
        setBlock(0, 4, 200, false);
        CorrectingActivity a = open(0);
        // Next works on the last fetched value in app.stRAD1, so the test polls until the changed
        // block has reached it.
        assertTrue(MeterSupport.runUntil(() -> app.stRAD1.poleI1 == 200, 5000));
        next(a, null);
        // Worked value: 25.3 * 0.0327 = 0.8273 and e^0.8273 ≈ 2.287, so the stored zero is about
        // 0.02 / 2.287 ≈ 0.00874.
        assertEquals(0.02 / Math.exp(25.3 * 0.0327), block(4).getFloat(4), 1e-5);
        assertEquals(0, block(14).getInt(4));
        assertDone(a, app.getString(R.string.correct0_str_ok) + "0.02", 1, 0);

        // Air: 10 uA gives the slope 10 * e^(-0.0327 * 25.3).
        setBlock(0, 4, 100000, false);
        a = open(1);
        assertTrue(MeterSupport.runUntil(() -> app.stRAD1.poleI1 == 100000, 5000));
        next(a, null);
        // Worked value: e^-0.8273 ≈ 0.4372, so the stored slope is about 4.372.
        assertEquals(10 * Math.exp(-0.0327 * 25.3), block(3).getFloat(0), 1e-4);
        assertDone(a, app.getString(R.string.correct1_str_ok) + "10", 2, 1);

        // Sample, gas then liquid: the type is kept in block 04 and chosen again on reopening.
        a = open(2);
        ((RadioButton) a.findViewById(R.id.gas)).setChecked(true);
        next(a, "10");
        // 10 / 20.95 ≈ 0.4773 is stored at offset 16 of block 3, and the temperature 25.3 at
        // offset 8.
        assertEquals(10 / 20.95, block(3).getFloat(16), 1e-5);
        assertEquals(25.3f, block(3).getFloat(8), 1e-4);
        // Block 4 holds the sample type code: 1 after a gas calibration and 2 after a liquid one.
        assertEquals(1, block(4).getInt(0));
        assertDone(a, app.getString(R.string.correct2_str_ok), 3, 2);
        a = open(2);
        // On reopening, the screen reads the type back from block 4 and checks gas in advance.
        assertTrue(((RadioButton) a.findViewById(R.id.gas)).isChecked());
        ((RadioButton) a.findViewById(R.id.liquid)).setChecked(true);
        next(a, "4000");
        assertEquals(4000 / app.mSystemCtrl.GetDO_CTP(25.3f, 1013), block(3).getFloat(16), 1e-5);
        assertEquals(2, block(4).getInt(0));
        assertDone(a, app.getString(R.string.correct2_str_ok), 4, 2);

        // Temperature: 25.3 C entered (its float lies just below 25.3) and measured; R20 is
        // 1.1e6 * R(25.3) / 100 / 1.4e6.
        setBlock(0, 12, 253, true);
        setBlock(1, 8, 1400000, false);
        a = open(3);
        assertTrue(MeterSupport.runUntil(() -> app.stRAD1.tValue == 253 && app.stRAD2.tVolt == 1400000, 5000));
        next(a, "25.3");
        // The expected value is recomputed with the same float operations and compared with a
        // delta of 0, so any change in the order or precision of the steps fails. Since 2.5e6 -
        // 1.4e6 = 1.1e6, the result is about 0.786 * R(25.3) / 100.
        float r20 = (2.5E06f - 1400000) * app.mSystemCtrl.TempToResistor(253) / 100.0f / 1400000;
        assertEquals(r20, block(2).getFloat(18), 0f);
        // The dialog shows R20 truncated to an int.
        assertDone(a, "R20=" + (int) r20, 5, 3);

        // Pressure: 1.8 V at 100 kPa gives 18.0 mV/kPa.
        a = open(4);
        next(a, "100");
        // Worked value: 1800 mV / 100 kPa = 18.0 mV/kPa, stored at offset 4 of block 3.
        assertEquals(18.0f, block(3).getFloat(4), 1e-4);
        assertDone(a, "18.0mV/kPa", 6, 4);

        // Electric zero: both channels at 60000 uV.
        a = open(5);
        next(a, null);
        assertEquals(60000, block(2).getInt(6));
        assertEquals(60000, block(2).getInt(10));
        assertDone(a, app.getString(R.string.correct5_str_ok_1), 7, 5);
    }

    @Test
    public void rejectedReadingsShowFailureAndWriteNothing() {
        // Copies of the calibration blocks taken before any attempt, compared with the blocks at
        // the end.
        byte[][] before = new byte[CAL_BLOCKS.length][];
        for (int i = 0; i < CAL_BLOCKS.length; i++) {
            before[i] = meter.getBlock(CAL_BLOCKS[i]);
        }
        // Puts 150000 uV on channel 1 at offset 12 of block 1. The wait on o1Volt below makes sure
        // each screen has fetched this value before Next is tapped.
        setBlock(1, 12, 150000, false);
        // 0.1234 uA is no zero and too little for air; 25.3 C gives R20 > 22000; 1.8 V / 70 kPa
        // is above 24.18; channel 1 at 150000 uV is out of range.
        String[] inputs = {null, null, null, "25.3", "70", null};
        // The sample calibration reports its problems through toasts, so its slot holds 0 and is
        // never read.
        int[] failures = {R.string.correct0_str_failed_1, R.string.correct1_str_failed_1, 0,
                R.string.correct3_str_failed_1, R.string.correct4_str_failed_1, R.string.correct5_str_failed_1};
        for (int id = 0; id < 6; id++) {
            CorrectingActivity a = open(id);
            assertTrue(MeterSupport.runUntil(() -> app.stRAD2.o1Volt == 150000, 5000));
            if (id == 2) {
                // Next with a value but no sample type chosen only shows a toast asking for a
                // choice.
                next(a, "10");
                assertEquals(app.getString(R.string.sample_type_need_choice), ShadowToast.getTextOfLatestToast());
                ((RadioButton) a.findViewById(R.id.gas)).setChecked(true);
                // With gas chosen, 25 is refused with a range toast, whereas 10 was accepted as
                // gas in the other test.
                next(a, "25");
                assertEquals(app.getString(R.string.tips_wrong_range) + app.getString(R.string.correct2_str0),
                        ShadowToast.getTextOfLatestToast());
            } else {
                next(a, inputs[id]);
                assertTrue(dialogText(), dialogText().contains(app.getString(failures[id])));
                confirm();
            }
            // Every rejection leaves its screen open for another try.
            assertFalse(a.isFinishing());
        }
        for (int i = 0; i < CAL_BLOCKS.length; i++) {
            assertArrayEquals(before[i], meter.getBlock(CAL_BLOCKS[i]));
        }
        // Rejections add no calibration record.
        assertEquals(0, app.mSystemCtrl.GetCalRecordFromSQLLite(app, null, null).size());
    }
}
