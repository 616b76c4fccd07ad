/*
 * Exercises the settings tab, the factory reset and the factory drawer items of MainActivity
 * against MeterStandIn. setUp starts the meter, joins its network and writes a fresh
 * LoginTimestamp. Each test then calls launch, which starts MainActivity, can wait for the
 * connection run record, and moves to the settings tab so the fetcher pauses. Rows and drawer
 * items start SettingsCustomActivity, InternalDataActivity or dialogs, and the tests check the
 * results in meter blocks, saved params, run records and toasts. tearDown finishes the activity
 * only if one was launched, then stops the meter.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import meter.MeterStandIn;

/** Settings, factory reset and the factory menu, driven from MainActivity against the meter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MeterStandIn meter;
    private HKYApp gApp;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        meter = MeterSupport.startMeter();
        MeterSupport.joinNetwork(MeterSupport.SSID, MeterSupport.BSSID);
        gApp = (HKYApp) RuntimeEnvironment.getApplication();
        // The login stamp has to be written before any launch, so that MainActivity opens as
        // logged in.
        gApp.mSystemCtrl.WriteParam(gApp, "LoginTimestamp", "" + System.currentTimeMillis());
    }

    @After
    public void tearDown() throws InterruptedException {
        // controller stays null if launchMain threw before it returned, so there is no activity to
        // finish.
        if (controller != null) MeterSupport.finish(controller);
        meter.stop();
    }

    private void launch(boolean connected) {
        controller = MeterSupport.launchMain();
        main = controller.get();
        // The connection record follows the first reads of the blocks.
        if (connected) assertTrue(MeterSupport.runUntil(() -> gApp.bDeviceConnectionOk
                && lastRun().type == HKYApp.RUN_RECORD_CONNECT, 8000));
        main.findViewById(R.id.tv_main_settings).performClick();
        MeterSupport.runFor(1500); // the fetcher ends its round and pauses on this tab
    }

    private void tapRow(int position) {
        ListView list = null;
        // The settings tab is a MainFragmentSettings among the activity's fragments. If none is
        // found, list stays null and the click below fails.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof MainFragmentSettings) list = ((MainFragmentSettings) f).getListView();
        }
        // Clicking with the adapter's own row view makes the fragment's item listener run as it
        // would for a real tap. The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a row of the settings tab and opens the screen it starts. */
    private SettingsCustomActivity row(int position) {
        tapRow(position);
        return startedSettings();
    }

    private SettingsCustomActivity startedSettings() {
        // Each call takes the next started intent, so it must follow the tap or drawer item that
        // started the screen.
        return Robolectric.buildActivity(SettingsCustomActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void nav(int id) {
        NavigationView view = (NavigationView) main.findViewById(R.id.nav_view);
        // Calls the activity's navigation handler directly with the menu item, without opening the
        // drawer.
        main.onNavigationItemSelected(view.getMenu().findItem(id));
    }

    /** Sets the switch (when the screen has one) and the entry, then taps the confirm button. */
    private void enter(SettingsCustomActivity s, boolean on, String text) {
        Switch sw = (Switch) s.findViewById(R.id.mySwitch);
        // Screens without a switch ignore on.
        if (sw != null) sw.setChecked(on);
        ((EditText) s.findViewById(R.id.editinput)).setText(text);
        s.findViewById(R.id.button).performClick();
    }

    private ByteBuffer block(int reg) {
        // ByteBuffer.wrap reads big-endian, so getShort(6) joins bytes 6 and 7 with the high byte
        // first.
        return ByteBuffer.wrap(meter.getBlock(reg));
    }

    private SysCtrl.RECORD_ITEM lastRun() {
        // Takes the last run record as the newest one. If there are no records, this throws.
        List<SysCtrl.RECORD_ITEM> items = gApp.mSystemCtrl.GetRunRecordFromSQLLite(gApp, null, null);
        return items.get(items.size() - 1);
    }

    private String text(int id) {
        return gApp.getString(id);
    }

    private String dialogText() {
        // Reads the message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dia)).getText().toString();
    }

    @Test
    public void eachSettingWritesTheMeterAndItsRunRecord() {
        launch(true);
        SettingsCustomActivity s = row(0);
        // With the switch off, byte 3 of block 8 becomes 1 and the value is stored in tenths at
        // offset 6, so 30.5 gives 305.
        enter(s, false, "30.5");
        assertTrue(s.isFinishing());
        assertEquals(1, block(8).get(3));
        assertEquals(305, block(8).getShort(6));
        assertEquals(HKYApp.RUN_RECORD_SETTING_0M, lastRun().type);
        assertEquals("30.5" + text(R.string.unit_temperature), lastRun().msg);

        enter(row(1), false, "95.5");
        assertEquals(1, block(8).get(4));
        // Pressure works the same way on byte 4 and offset 8: 95.5 gives 955.
        assertEquals(955, block(8).getShort(8));
        assertEquals(HKYApp.RUN_RECORD_SETTING_1M, lastRun().type);

        // With the switch on, byte 3 goes back to 0, the empty entry is accepted, and the record
        // type drops the M.
        enter(row(0), true, "");
        assertEquals(0, block(8).get(3));
        assertEquals(HKYApp.RUN_RECORD_SETTING_0, lastRun().type);

        enter(row(2), false, "12.5");
        // Salinity is stored in thousandths: 12.5 gives 12500.
        assertEquals(12500, block(8).getShort(10));
        assertEquals(HKYApp.RUN_RECORD_SETTING_2, lastRun().type);

        s = row(3);
        enter(s, true, "15");
        assertTrue(s.isFinishing());
        assertEquals("1", gApp.mSystemCtrl.ReadParam(gApp, "AUTO_SAVE", ""));
        assertEquals("15", gApp.mSystemCtrl.ReadParam(gApp, "AUTO_VAL", ""));
        // Auto save is kept on the phone only, and its countdown is in seconds: 15 minutes times
        // 60 gives 900.
        assertEquals(900, gApp.autoSaveCountDown);
        assertEquals(HKYApp.RUN_RECORD_SETTING_4, lastRun().type);

        Switch pola = (Switch) row(4).findViewById(R.id.mySwitch);
        // Each click on the switch flips byte 2 of block 8 at once, with no confirm button, and
        // logs record type 3_0 or 3_1.
        pola.performClick();
        assertEquals(1, block(8).get(2));
        assertEquals(HKYApp.RUN_RECORD_SETTING_3_0, lastRun().type);
        pola.performClick();
        assertEquals(0, block(8).get(2));
        assertEquals(HKYApp.RUN_RECORD_SETTING_3_1, lastRun().type);
    }

    @Test
    public void outOfRangeOrNonNumericEntryShowsTipAndKeepsScreen() {
        launch(true);
        byte[] before = meter.getBlock(8);
        int runs = gApp.mSystemCtrl.GetRunRecordFromSQLLite(gApp, null, null).size();
        String range = text(R.string.tips_wrong_range);
        // Each row gets one out-of-range case and one non-numeric case. For auto save, "1.5"
        // counts as non-numeric and "0" as out of range.
        Object[][] cases = {
                {0, "50.1", range + text(R.string.manual_tp_comp)},
                {0, "abc", text(R.string.failed_wrong_number)},
                {1, "120.1", range + text(R.string.manual_pressure_comp)},
                {1, "", text(R.string.failed_wrong_number)},
                {2, "35.1", range + text(R.string.salt_comp)},
                {2, "x", text(R.string.failed_wrong_number)},
                {3, "0", range + text(R.string.auto_save_time)},
                {3, "1.5", text(R.string.failed_wrong_number)},
        };
        for (Object[] c : cases) {
            SettingsCustomActivity s = row((Integer) c[0]);
            // The switch is turned on only for row 3, so its minutes entry is the one checked.
            // Rows 0 to 2 stay switched off, so their entries are the ones checked.
            enter(s, (Integer) c[0] == 3, (String) c[1]);
            assertEquals(Arrays.toString(c), c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(Arrays.toString(c), s.isFinishing());
        }
        // A rejected entry leaves block 8 and the auto save param as they were and adds no run
        // record.
        assertArrayEquals(before, meter.getBlock(8));
        assertEquals("", gApp.mSystemCtrl.ReadParam(gApp, "AUTO_SAVE", ""));
        assertEquals(runs, gApp.mSystemCtrl.GetRunRecordFromSQLLite(gApp, null, null).size());
    }

    @Test
    public void withoutMeterSettingsShowNoConnectionTip() {
        // The meter stops before launch, so the app never connects and launch(false) skips the
        // wait.
        meter.stop();
        launch(false);
        SettingsCustomActivity s = row(0);
        enter(s, false, "20");
        assertEquals(text(R.string.str_noconnection_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        // Clears the earlier toast so the next check sees the one raised by the switch.
        ShadowToast.reset();
        row(4).findViewById(R.id.mySwitch).performClick();
        assertEquals(text(R.string.str_noconnection_tips), ShadowToast.getTextOfLatestToast());
        // Auto save is kept on the phone only, so it is saved without the meter.
        s = row(3);
        enter(s, true, "7");
        assertTrue(s.isFinishing());
        assertEquals("7", gApp.mSystemCtrl.ReadParam(gApp, "AUTO_VAL", ""));
    }

    /**
     * Fills each listed block with a single byte value of the same length and returns the blocks
     * as they were, which are the shipped defaults. It also sets PASSWORD to 1234, so the reset
     * back to "0000" can be seen.
     */
    private byte[][] alter(int... regs) {
        byte[][] old = new byte[regs.length][];
        for (int i = 0; i < regs.length; i++) {
            old[i] = meter.getBlock(regs[i]);
            byte[] b = new byte[old[i].length];
            Arrays.fill(b, (byte) 0x12);
            meter.setBlock(regs[i], b);
        }
        gApp.mSystemCtrl.WriteParam(gApp, "PASSWORD", "1234");
        return old;
    }

    private boolean blocksAre(int[] regs, byte[][] expected) {
        for (int i = 0; i < regs.length; i++) {
            if (!Arrays.equals(expected[i], meter.getBlock(regs[i]))) return false;
        }
        return true;
    }

    private void confirmRecovery() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GeneralDialog);
        assertEquals(text(R.string.recovery_tips), dialogText());
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    @Test
    public void factoryResetFromSettingsRowAndDrawerWritesDefaults() {
        // The shipped blocks hold the default values; the meter starts with other values.
        int[] regs = {2, 3, 4, 8};
        byte[][] defaults = alter(regs);
        launch(true);
        // poleIk reading 0x1212 proves the app loaded the altered blocks before the reset.
        assertEquals(0x1212, gApp.stru_SysPara.stru_PolePara.poleIk);
        tapRow(5);
        confirmRecovery();
        // The reset has to rewrite blocks 2, 3, 4 and 8 to their shipped content within 5 s.
        assertTrue(MeterSupport.runUntil(() -> blocksAre(regs, defaults), 5000));
        assertEquals("0000", gApp.mSystemCtrl.ReadParam(gApp, "PASSWORD", ""));

        int[] reg2 = {2};
        alter(reg2);
        // Returns to the main tab before the drawer item is chosen. This time only block 2 is
        // altered.
        main.findViewById(R.id.tv_main).performClick();
        nav(R.id.nav_menu_recovery);
        confirmRecovery();
        assertTrue(MeterSupport.runUntil(() -> blocksAre(reg2, defaults), 5000));
        assertEquals("0000", gApp.mSystemCtrl.ReadParam(gApp, "PASSWORD", ""));
    }

    @Test
    public void factoryZeroFixWritesBlock02() {
        launch(true);
        nav(R.id.nav_factory_0);
        SettingsCustomActivity s = startedSettings();
        // The screen shows 0.0 while block 2 holds 1000 at offset 4. The value is stored as tenths
        // plus 1000, so -2.5 gives -25 + 1000 = 975.
        assertEquals("0.0", ((EditText) s.findViewById(R.id.editinput)).getText().toString());
        enter(s, false, "100");
        assertEquals(text(R.string.tips_wrong_range) + text(R.string.menu_text_factory_0),
                ShadowToast.getTextOfLatestToast());
        enter(s, false, "a");
        assertEquals(text(R.string.failed_wrong_number), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        assertEquals(1000, block(2).getShort(4));
        enter(s, false, "-2.5");
        assertTrue(s.isFinishing());
        assertEquals(975, block(2).getShort(4));
    }

    /** Taps a row of the register list, enters the value and confirms. */
    private void writeRegister(InternalDataActivity a, int item, String value) {
        // Saving opens a register list first, and clickOnItem picks the register by its index in
        // that list.
        a.findViewById(R.id.button_save).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).append(value); // as typed
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the toast and the meter write are done
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void factoryInternalDataShowsUpdatesAndWritesRegisters() {
        launch(true);
        nav(R.id.nav_factory_1);
        InternalDataActivity a = Robolectric.buildActivity(InternalDataActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView tv = (TextView) a.findViewById(R.id.textView1);
        // The screen lists the registers as text, and block 2's value at offset 4 shows as 1000.
        assertTrue(tv.getText().toString().contains("零点修正*10+1000 = 1000\n"));

        // After the block changes on the meter, update reads it again. The poll waits until the
        // text shows 1024.
        meter.setBlock(2, ByteBuffer.wrap(meter.getBlock(2)).putShort(4, (short) 1024).array());
        a.findViewById(R.id.button_update).performClick();
        assertTrue(MeterSupport.runUntil(
                () -> tv.getText().toString().contains("零点修正*10+1000 = 1024\n"), 5000));

        writeRegister(a, 38, "990"); // stru_PolePara.atmos, block 08
        assertEquals(text(R.string.succeed_write_reg), ShadowToast.getTextOfLatestToast());
        assertEquals(990, block(8).getShort(8));
        writeRegister(a, 35, "9"); // autoSaveTime is kept on the phone only
        assertEquals(text(R.string.readonly_reg), ShadowToast.getTextOfLatestToast());
        writeRegister(a, 52, "-1.5"); // stru_PolePara.fpTZero_U, block 02
        // The float is read big-endian at offset 14 and must match exactly.
        assertEquals(-1.5f, block(2).getFloat(14), 0f);
        // 3000000000 is larger than Integer.MAX_VALUE, 2147483647.
        writeRegister(a, 41, "3000000000"); // beyond an int: refused
        assertEquals(text(R.string.failed_wrong_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void factoryElectrodeInfoReadsBlock14OrShowsFailure() {
        launch(true);
        nav(R.id.nav_factory_2);
        String info = dialogText();
        // The dialog starts with the electrode id label followed by eleven zeros.
        assertTrue(info, info.startsWith(text(R.string.menu_text_factory_2_tips_eleid) + "00000000000"));
        // Block 14: 360000 and 7200 thousandths of an hour.
        assertTrue(info, info.contains(text(R.string.menu_text_factory_2_tips_all) + "360.0 h"));
        assertTrue(info, info.contains(text(R.string.menu_text_factory_2_tips_cal) + "7.2 h"));

        // With the meter stopped, the block 14 read fails, and the dialog shows only the error
        // text.
        meter.stop();
        nav(R.id.nav_factory_2);
        assertEquals(text(R.string.menu_text_factory_2_tips_err), dialogText());
    }
}
