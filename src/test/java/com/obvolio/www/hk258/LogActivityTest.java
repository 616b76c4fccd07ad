/*
 * Tests LogActivity as opened from the records tab of MainActivity. Records are saved directly
 * through mSystemCtrl before the launch. Row 0 of the records list opens the calibration log, row
 * 1 the measurement data and row 2 the run log. setUp stores the current time as LoginTimestamp
 * before any launch. Searches and edit mode are driven through the options menu and the date
 * dialogs, and the outcome is checked against the list contents and the action bar title.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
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

import java.util.Calendar;
import java.util.List;

/** The records tab's logs: listing, searching by day, period and all, and deleting in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private HKYApp gApp;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        gApp = (HKYApp) RuntimeEnvironment.getApplication();
        gApp.mSystemCtrl.WriteParam(gApp, "LoginTimestamp", "" + System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // The controller is only set when a test has called launch.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** MainActivity with the records tab shown; the logs need no meter. */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.tv_main_records).performClick();
    }

    private LogActivity openLog(int position) {
        ListView rows = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof MainFragmentRecords) rows = ((MainFragmentRecords) f).getListView();
        }
        // The view for the click comes from the adapter for that position. The click starts
        // LogActivity, which is then built from main's started intent.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return Robolectric.buildActivity(LogActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private ListView list(LogActivity log) {
        return (ListView) log.findViewById(R.id.listView);
    }

    private String rowText(LogActivity log, int position, int id) {
        ListView list = list(log);
        // A fresh row view is built from the adapter for the position, so any row can be read
        // whether or not it is laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void menu(LogActivity log, int id) {
        shadowOf(log).clickMenuItem(id);
    }

    /** Sets the shown date dialog to the day and confirms it. */
    private void pick(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes 0-based months, like Calendar, so Calendar.MONTH passes straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the search has finished before the test
        // checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Calendar daysAgo(int days) {
        // daysAgo(0) is the current moment.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    @Test
    public void calibrationDataAndRunLogsListTheirRecords() {
        gApp.mSystemCtrl.SaveCalRecordToSQLLite(gApp, 1, "");
        // The pressure 10132f appears in the row as 1013, as checked further down.
        gApp.mSystemCtrl.SaveDataToSQLLite(gApp, 45.6f, 25.3f, 10132f, 0.1234f);
        gApp.mSystemCtrl.SaveDataToSQLLite(gApp, 1234.5f, 25.3f, 10132f, 0.1234f);
        launch();

        LogActivity cal = openLog(0);
        assertEquals(1, list(cal).getCount());
        // Calibration type 1 is listed by its name from the MenuItemCorrect array.
        assertEquals(gApp.getResources().getStringArray(R.array.MenuItemCorrect)[1],
                rowText(cal, 0, R.id.textView1));

        LogActivity data = openLog(1);
        assertEquals(2, list(data).getCount());
        // 45.6 is shown in µg/L, while 1234.5 appears as 1.23 in mg/L.
        assertEquals(gApp.getString(R.string.record_measure) + "45.6" + gApp.getString(R.string.unit_ugl),
                rowText(data, 0, R.id.textView1));
        assertEquals(gApp.getString(R.string.record_measure) + "1.23" + gApp.getString(R.string.unit_mgl),
                rowText(data, 1, R.id.textView1));
        assertTrue(rowText(data, 0, R.id.textView2).contains("1013" + gApp.getString(R.string.unit_pressure)));

        LogActivity run = openLog(2);
        // The only run record is the one written when MainActivity was launched.
        assertEquals(1, list(run).getCount());
        assertEquals(gApp.getString(R.string.run_record_start), rowText(run, 0, R.id.textView1));
    }

    @Test
    public void searchOneDayAPeriodInEitherOrderAndAll() {
        gApp.mSystemCtrl.SaveDataToSQLLite(gApp, 1f, 20f, 10000f, 0.1f);
        gApp.mSystemCtrl.SaveDataToSQLLite(gApp, 2f, 20f, 10000f, 0.1f);
        launch();
        LogActivity log = openLog(1);
        String name = gApp.getResources().getStringArray(R.array.MenuItemLog)[1];

        menu(log, R.id.menu_search);
        // Yesterday holds neither of today's two records. The title gains the day in yy-MM-dd
        // form.
        pick(daysAgo(1));
        assertEquals(0, list(log).getCount());
        assertEquals(name + "(" + DateFormat.format("yy-MM-dd", daysAgo(1)) + ")",
                log.getSupportActionBar().getTitle().toString());

        menu(log, R.id.menu_search_period);
        // The ends are picked as today and then yesterday, and the period still finds today's
        // records. The title shows the earlier day first, in yyMMdd form.
        pick(daysAgo(0));
        pick(daysAgo(1));
        assertEquals(2, list(log).getCount());
        assertEquals(name + "(" + DateFormat.format("yyMMdd-", daysAgo(1))
                + DateFormat.format("yyMMdd", daysAgo(0)) + ")", log.getSupportActionBar().getTitle().toString());
        menu(log, R.id.menu_search_period);
        // A period from three days ago to yesterday excludes today's records.
        pick(daysAgo(3));
        pick(daysAgo(1));
        assertEquals(0, list(log).getCount());

        // Search all restores every record and the plain title.
        menu(log, R.id.menu_search_all);
        assertEquals(2, list(log).getCount());
        assertEquals(name, log.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void editModeSelectsAllAndNoneAndDeletesTheCheckedRows() {
        for (int i = 1; i <= 3; i++) gApp.mSystemCtrl.SaveDataToSQLLite(gApp, i, 20f, 10000f, 0.1f);
        launch();
        LogActivity log = openLog(1);
        ListView list = list(log);
        // A tap while browsing selects nothing for edit mode.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // The tap made before entering edit mode is not carried into it, so nothing is checked
        // yet.
        menu(log, R.id.menu_enter_edit);
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(View.VISIBLE, log.findViewById(R.id.toolbar_bottom).getVisibility());
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox_cheese));
        menu(log, R.id.menu_select_all);
        assertEquals(3, list.getCheckedItemCount());
        menu(log, R.id.menu_disselect_all);
        assertEquals(0, list.getCheckedItemCount());

        // Rows 0 and 2 are checked, so after the delete only the record with value 2 is left.
        for (int position : new int[]{0, 2}) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        log.findViewById(R.id.it_delete).performClick();
        List<SysCtrl.RECORD_ITEM> left = gApp.mSystemCtrl.GetDataFromSQLLite(gApp, null, null);
        assertEquals(1, left.size());
        assertEquals(2f, left.get(0).fval, 0f);
        // The list is refreshed from the database and the checked state is cleared after the
        // delete.
        assertEquals(1, list.getCount());
        assertEquals(0, list.getCheckedItemCount());

        menu(log, R.id.menu_exit_edit);
        assertEquals(View.GONE, log.findViewById(R.id.toolbar_bottom).getVisibility());
    }
}
