/*
 * Runs MainActivity against a MeterStandIn meter. setUp starts the meter and joins its network;
 * tearDown stops it. Each test shapes the meter's blocks and the app's stored parameters before
 * launching, then polls with MeterSupport.runUntil until the background reads reach the screen.
 * PasswordActivity is driven by building it from main's started intent and handing its result back
 * by hand, because Robolectric does not run that round trip itself. The tests cover startup, live
 * reading and its failure paths, saving, login locking of the pager, factory login with a password
 * change, and the about screen.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meter.MeterStandIn;

/** MainActivity's jobs against the meter stand-in: start, live reading, saving, login and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MeterStandIn meter;
    private ActivityController<MainActivity> controller;
    private HKYApp gApp;

    @Before
    public void setUp() throws Exception {
        gApp = (HKYApp) RuntimeEnvironment.getApplication();
        meter = MeterSupport.startMeter();
        MeterSupport.joinNetwork(MeterSupport.SSID, MeterSupport.BSSID);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) {
            // The controller is still set unless the test destroyed it and set it to null itself,
            // as the startup test does.
            MeterSupport.finish(controller);
        }
        meter.stop();
    }

    private MainActivity launch() {
        controller = MeterSupport.launchMain();
        return drain(controller.get());
    }

    /** Drops the activities started so far (permission requests). */
    private static MainActivity drain(MainActivity main) {
        // The loop body is empty on purpose. Each call removes one queued intent, so the queue
        // ends up empty and later getNextStartedActivity calls see only intents caused by the
        // test's own actions.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    private List<Integer> runTypes() {
        List<Integer> types = new ArrayList<>();
        for (SysCtrl.RECORD_ITEM item : gApp.mSystemCtrl.GetRunRecordFromSQLLite(gApp, null, null)) {
            types.add(item.type);
        }
        return types;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void electrodeAvailable() {
        // Marks the electrode as usable in the app's own state as well as in meter block 12.
        gApp.eleDataStruct.isAvailable = 1;
        meter.setBlock(12, new byte[]{1, 1});
    }

    /** Types the entry into the PasswordActivity started by main and presses its button. */
    private static PasswordActivity password(Intent intent, String entry) {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editinput)).setText(entry);
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    /** Hands a finished PasswordActivity's result back to main. */
    private static void answer(MainActivity main, Intent intent, PasswordActivity activity) {
        assertTrue(activity.isFinishing());
        // receiveResult delivers PasswordActivity's result code and intent to main, as
        // onActivityResult would receive them.
        shadowOf(main).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    private static void swipeLeft(View pager) {
        // The touch runs down at x=300, then moves every 20 px to x=20 at times t+20 to t+280,
        // then up at x=20 at t+300. One second of idling then lets the pager settle on a page.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startShowsTabsToolbarLockedDrawerChartAndLogsStartAndEnd() {
        MainActivity main = launch();
        assertEquals(main.getString(R.string.main), text(main, R.id.toolbar_title));
        for (int id : new int[]{R.id.tv_main, R.id.tv_main_settings, R.id.tv_main_calibrate, R.id.tv_main_records,
                R.id.toolbarbtn1, R.id.toolbarbtn2}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // Opens the app's database directly to check that the three record tables exist.
        SQLiteDatabase db = main.openOrCreateDatabase("hk258.db", 0, null);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
        List<String> tables = new ArrayList<>();
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("cal_record", "data_record", "run_record")));
        // The launch writes a start record as the first run record.
        assertEquals(HKYApp.RUN_RECORD_START, (int) runTypes().get(0));

        assertTrue(main.findViewById(R.id.Line_chart) instanceof LineChart);

        // Destroying the activity here shows that an end record is written last. Setting
        // controller to null keeps tearDown from finishing the activity a second time.
        controller.pause().stop().destroy();
        controller = null;
        List<Integer> types = runTypes();
        assertEquals(HKYApp.RUN_RECORD_END, (int) types.get(types.size() - 1));
    }

    @Test
    public void liveReadingRefusesElectrodeWithoutKeyViewOnlyAndLogsDisconnect() {
        // The blocks set before launch are where the parameter values asserted below are read
        // from.
        meter.setBlock(4, new byte[]{0, 0, 0, 7, 0, 0, 0, 0});
        meter.setBlock(10, new byte[]{0, 10, 0, 0, 0, (byte) 240});
        meter.setBlock(12, new byte[]{1, 1});
        gApp.mSystemCtrl.WriteParam(gApp, "LoginTimestamp", "" + System.currentTimeMillis());
        MainActivity main = launch();

        // With the app's isAvailable left unset, the app clears byte 0 of block 12 and shows the
        // electrode error tip. The test polls until both have happened.
        assertTrue(MeterSupport.runUntil(() -> meter.getBlock(12)[0] == 0
                && text(main, R.id.textView_maintips).equals(main.getString(R.string.main_str_tips_ele_available_err)), 10000));
        assertTrue(runTypes().contains(HKYApp.RUN_RECORD_CONNECT));
        assertEquals(3600, gApp.stRAD2.polaTimeS);
        assertEquals(1003, gApp.stru_SysPara.stru_PolePara.poleTkFactor);
        assertEquals(4.24f, gApp.stru_SysPara.stru_PolePara.poleLowSlope, 0f);
        assertEquals(7, gApp.stru_SysPara.stru_PolePara.poleZeroUA);
        assertEquals(1013, gApp.stru_SysPara.stru_PolePara.atmos);
        assertEquals(240, gApp.stru_SysPara.usedHours);
        assertEquals(0, gApp.eleDataStruct.isAvailable);
        // Without an accepted electrode, the reading shows dashes and the title marks the
        // connection as view-only.
        assertTrue(text(main, R.id.textView_maindata).startsWith("-.--"));
        assertEquals(main.getString(R.string.ConnectedViewOnly), text(main, R.id.toolbar_title_end));

        // Stopping the meter and joining another network must lead to a logged disconnect and the
        // disconnect toast.
        meter.stop();
        MeterSupport.joinNetwork("HKY258_99aabbcc", "02:99:aa:bb:cc:dd");
        assertTrue(MeterSupport.runUntil(() -> runTypes().contains(HKYApp.RUN_RECORD_DISCONNECT)
                && main.getString(R.string.str_disconnect_tips).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // drain clears the intents queued so far. On this view-only connection, the first settings
        // row is refused with a toast and starts nothing.
        drain(main).findViewById(R.id.tv_main_settings).performClick();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(main.getString(R.string.str_connection_viewonly_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.tv_main_calibrate).performClick();
        // The toast is reset so that the next toast read can only come from the calibrate click.
        ShadowToast.reset();
        CalibrationTest.clickRow(main, 0);
        assertEquals(main.getString(R.string.str_connection_viewonly_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void readingBehindElectrodeCheckShowsValuesManualLabelsAndPolarization() {
        electrodeAvailable();
        // The shown reading and the lines under it come from this block and the meter's other
        // blocks; the test compares them only as text.
        meter.setBlock(8, new byte[]{0x02, (byte) 0xEE, 1, 1, 1, 0, 0, (byte) 0xFA, 0x03, (byte) 0xF5, 0, 0});
        MainActivity main = launch();

        // Polls until the reading and the manual temperature label both hold at the same time.
        assertTrue(MeterSupport.runUntil(() -> text(main, R.id.textView_maindata).equals("45.6µg/L")
                && text(main, R.id.textView_otherdata1).startsWith("Temperature (manual)"), 10000));
        assertEquals(main.getString(R.string.str_temperature_manual) + ": 25.3" + main.getString(R.string.unit_temperature),
                text(main, R.id.textView_otherdata1));
        assertTrue(text(main, R.id.textView_otherdata2).contains(": 0.1234"));
        assertEquals(main.getString(R.string.str_pressure_manual) + ": 101.3" + main.getString(R.string.unit_pressure),
                text(main, R.id.textView_otherdata3));
        assertTrue(text(main, R.id.textView_otherdata4).contains(": 56.00"));
        assertEquals("", text(main, R.id.textView_maintips));
        // The polarization line must read 60:0 followed by a single digit within three seconds.
        assertTrue(MeterSupport.runUntil(() -> text(main, R.id.textView_otherdata5).matches("Polarization 60:0\\d"), 3000));

        byte[] block0 = meter.getBlock(0);
        // Writing 1234.5 as a float at offset 0 of block 0 makes the screen switch units and show
        // 1.23 mg/L.
        ByteBuffer.wrap(block0).putFloat(0, 1234.5f);
        meter.setBlock(0, block0);
        assertTrue(MeterSupport.runUntil(() -> text(main, R.id.textView_maindata).equals("1.23mg/L"), 5000));
    }

    @Test
    public void saveButtonAndAutoSaveWriteTheReading() {
        electrodeAvailable();
        // Turns auto-save on with AUTO_VAL set to 1. After the first reading, the countdown label
        // shows 00:5 followed by a digit.
        gApp.mSystemCtrl.WriteParam(gApp, "AUTO_SAVE", "1");
        gApp.mSystemCtrl.WriteParam(gApp, "AUTO_VAL", "1");
        MainActivity main = launch();
        View save = main.findViewById(R.id.button_save);

        // Before any reading has arrived, save only shows the no-connection toast and writes
        // nothing.
        save.performClick();
        assertEquals(main.getString(R.string.str_noconnection_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(gApp.mSystemCtrl.GetDataFromSQLLite(main, null, null).isEmpty());

        assertTrue(MeterSupport.runUntil(() -> text(main, R.id.textView_maindata).equals("45.6µg/L"), 10000));
        assertTrue(text(main, R.id.textView_otherdata6).matches("Next save in +00:5\\d"));
        save.performClick();
        // The saved record carries the shown reading together with its temperature, pressure and
        // current.
        List<SysCtrl.RECORD_ITEM> data = gApp.mSystemCtrl.GetDataFromSQLLite(main, null, null);
        assertEquals(1, data.size());
        assertEquals(45.6f, data.get(0).fval, 0f);
        assertEquals(25.3f, data.get(0).tval, 0f);
        assertEquals(1013f, data.get(0).pval, 0f);
        assertEquals(0.1234f, data.get(0).ival, 0f);

        // Setting the countdown to 2 makes the automatic save fall due within the 5-second wait.
        // After that save, the label restarts at 01:00 and shows the last save.
        gApp.autoSaveCountDown = 2;
        assertTrue(MeterSupport.runUntil(() -> gApp.mSystemCtrl.GetDataFromSQLLite(main, null, null).size() == 2, 5000));
        assertTrue(text(main, R.id.textView_otherdata6).startsWith("Next save in      01:00\n" + main.getString(R.string.save_last)));
    }

    @Test
    public void loginUnlocksTabsAndSwipingLogoutLocksThem() {
        MainActivity main = launch();
        View pager = main.findViewById(R.id.container);
        // Without a login, swiping leaves the pager on page 0.
        swipeLeft(pager);
        assertEquals(0, ((DeactivatableViewPager) pager).getCurrentItem());

        main.findViewById(R.id.tv_main_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        // A wrong entry shows a toast and keeps PasswordActivity open.
        PasswordActivity wrong = password(intent, "1234");
        assertEquals(main.getString(R.string.tips_password_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // Once the accepted entry's result is handed back, UserLoginOK is 1 and the pager moves to
        // page 1, and it can then be swiped on to page 2.
        answer(main, intent, password(intent, "0000"));
        assertEquals(1, gApp.mSystemCtrl.UserLoginOK);
        assertEquals(1, ((DeactivatableViewPager) pager).getCurrentItem());
        swipeLeft(pager);
        assertEquals(2, ((DeactivatableViewPager) pager).getCurrentItem());

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Logging out returns the pager to page 0 and locks swiping again, so the records tab asks
        // for the password once more.
        main.onNavigationItemSelected(menu.findItem(R.id.nav_menu_login_logout));
        assertEquals(0, ((DeactivatableViewPager) pager).getCurrentItem());
        swipeLeft(pager);
        assertEquals(0, ((DeactivatableViewPager) pager).getCurrentItem());
        main.findViewById(R.id.tv_main_records).performClick();
        assertEquals(PasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void factoryLoginShowsFactoryItemsAndNewPasswordNeedsTwoMatchingEntries() {
        MainActivity main = launch();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        View image = nav.getHeaderView(0).findViewById(R.id.imageView);
        // Five taps on the drawer header image start the password screen used for the factory
        // login.
        for (int i = 0; i < 5; i++) {
            image.performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        answer(main, intent, password(intent, "368258"));
        assertTrue(menu.findItem(R.id.nav_factory_0).isVisible() && menu.findItem(R.id.nav_factory_1).isVisible()
                && menu.findItem(R.id.nav_factory_2).isVisible() && menu.findItem(R.id.nav_set_password).isEnabled());

        // Each pair is two SET entries. The first pair matches and is stored; the second pair
        // differs, so PASSWORD keeps the first pair's value and a pass_2_diff dialog is shown.
        String[][] entries = {{"4321", "4321"}, {"1111", "2222"}};
        for (String[] pair : entries) {
            main.onNavigationItemSelected(menu.findItem(R.id.nav_set_password));
            for (String entry : pair) {
                intent = shadowOf(main).getNextStartedActivity();
                assertEquals("SET", intent.getStringExtra("TYPE"));
                answer(main, intent, password(intent, entry));
            }
            assertEquals("4321", gApp.mSystemCtrl.ReadParam(main, "PASSWORD", "0000"));
        }
        TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dia);
        assertEquals(main.getString(R.string.pass_2_diff), tip.getText().toString());
    }

    @Test
    public void aboutShowsTheAboutText() {
        MainActivity main = launch();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.nav_menu_about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        InformationActivity about = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        // The about screen's text starts with the about_string1 resource.
        assertTrue(text(about, R.id.TextView).startsWith(about.getString(R.string.about_string1)));
    }
}
