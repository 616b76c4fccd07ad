/*
 * Shows one of three record tables in a list, chosen by matching the LogName intent extra against
 * the first three MenuItemLog strings, and lets the user filter it by day or by period and delete
 * records. RefreshListView queries gApp.mSystemCtrl into listAll and sets tableType. MyAdapter
 * then receives the same list and draws each row according to tableType. Edit mode is entered by
 * long press or the menu, and the ListView's own checked positions are the selection state read by
 * both the activity and the adapter. Every data change follows the same order: RefreshListView,
 * then SetListData, then notifyDataSetChanged.
 */
package com.obvolio.www.hk258;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogActivity extends AppCompatActivity{
    /**
     * Values for tableType; each one picks both the query used by RefreshListView and the row
     * layout used in MyAdapter.getView.
     */
    public static final int RECORD_CAL      = 0X00;
    public static final int RECORD_DATA     = 0X01;
    public static final int RECORD_RUN      = 0X02;
    private ListView listView;
    private String strLogName = "";
    private MyAdapter mAdapter;
    /**
     * Latest query result. The adapter holds this same reference, so a ListView position is also
     * an index into this list, which the delete loops rely on.
     */
    List<SysCtrl.RECORD_ITEM> listAll;
    private HKYApp gApp;
    private Toolbar toolbarBottom;
    private ActionBar actionBar;
    /**
     * Stays -1 if the log name matches none of the MenuItemLog entries, and then getView fills no
     * text.
     */
    private int tableType = -1;
    private static final String TAG = "LogActivity";
    /**
     * Current search range. Both values are null on launch and after the all-records item, and the
     * end is null for a single-day search. Every refresh after a deletion reuses them, so the
     * active filter survives deletes.
     */
    private Date searchingDate = null;
    private Date searchingDateEnd = null;
    /**
     * True while rows show selection radios and the bottom toolbar and edit menu items are
     * visible.
     */
    private boolean bEditMode = false;
    /**
     * One-shot guards for the date dialogs' callbacks. Each is reset to 0 when its search starts,
     * and the first onDateSet raises it so any later delivery returns early.
     */
    private int startDateFixed = 0;
    private int endDateFixed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also sets the title, because RefreshListView compares strLogName against the resource
        // strings and needs it first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        gApp = (HKYApp) getApplication();

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        strLogName = getIntent().getStringExtra("LogName");
        actionBar.setTitle(strLogName);

        initToolbars();

        // Must run before the adapter is built so that listAll and tableType hold the first query
        // when SetListData receives them.
        RefreshListView(searchingDate, searchingDateEnd);
        // --- 显示列表内容 ---
        this.listView = (ListView) this.findViewById(R.id.listView);
        mAdapter = new MyAdapter(this);
        mAdapter.SetListData(listAll, tableType);
        listView.setAdapter(mAdapter);
        // Multiple-choice mode makes the ListView keep the checked positions itself. The adapter
        // reads them through isItemChecked instead of tracking selection on its own.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // In edit mode the ListView has already toggled the row's check, so redrawing is
            // enough to update its radio and background.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选择、取消选择时进行各种图标UI更新
                if (bEditMode)
                    mAdapter.notifyDataSetChanged();
                else
                    listView.setItemChecked(position, false); // taps while browsing select nothing
            }
        });
        //--- 注册长点击事件 ---
        registerForContextMenu(this.listView);
    }
    private Toolbar.OnMenuItemClickListener menuItemClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return true;
                }
            };
    private void initToolbars() {
        // 底部选择按钮
        toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
        // The bottom toolbar's delete and select-all texts share one click handler that tells them
        // apart by view id.
        TextView textView = (TextView) toolbarBottom.findViewById(R.id.it_delete);
        textView.setOnClickListener(tabClickListener);
        textView = (TextView) toolbarBottom.findViewById(R.id.it_selectall);
        textView.setOnClickListener(tabClickListener);
        toolbarBottom.setOnMenuItemClickListener(menuItemClickListener);
        toolbarBottom.setVisibility(View.GONE);

    }
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 处理data的checkbox的状态
            int dataid = v.getId();

            // Checks every position and then redraws, so each row's radio and selected background
            // appear.
            if (dataid == R.id.it_selectall)
            {
                for (int i=0; i < listView.getAdapter().getCount(); i++)
                {
                    listView.setItemChecked(i, true);
                }
                mAdapter.notifyDataSetChanged();
            }
            if (dataid == R.id.it_delete)
            {
                // Deletes every checked row by the record id taken from listAll at the same
                // position. listAll is replaced only after the loop ends, so the indices stay
                // valid throughout. Each row is unchecked so that the new list does not inherit
                // checks by position.
                for (int i=0; i < listView.getAdapter().getCount(); i++)
                {
                    if (listView.isItemChecked(i))
                    {
                        if (tableType == RECORD_CAL)
                            gApp.mSystemCtrl.DeleteCalRecordFromSQLLite(LogActivity.this, listAll.get(i).id);
                        if (tableType == RECORD_RUN)
                            gApp.mSystemCtrl.DeleteRunRecordFromSQLLite(LogActivity.this, listAll.get(i).id);
                        if (tableType == RECORD_DATA)
                            gApp.mSystemCtrl.DeleteDataFromSQLLite(LogActivity.this, listAll.get(i).id);
                        listView.setItemChecked(i, false);
                    }
                }
                RefreshListView(searchingDate, searchingDateEnd);
                mAdapter.SetListData(listAll, tableType);
                mAdapter.notifyDataSetChanged();
            }
            Log.d(TAG, "ID = " + dataid);
        }
    };
    private void EnterEditMode()
    {
        // Redrawing makes getView inflate the edit layout. Invalidating the menu makes
        // onPrepareOptionsMenu swap which items are shown.
        bEditMode = true;
        toolbarBottom.setVisibility(View.VISIBLE);
        actionBar.setHomeAsUpIndicator(R.drawable.action_exit);
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu(); // re-creates the menu with updated menu item visibilities
    }
    private void ExitEditMode()
    {
        bEditMode = false;
        toolbarBottom.setVisibility(View.GONE);
        actionBar.setHomeAsUpIndicator(R.drawable.action_back);
        // Clears every check so that nothing stays selected while browsing and the next edit
        // session starts empty.
        for (int i=0; i < listView.getAdapter().getCount(); i++)
        {
            listView.setItemChecked(i, false);
        }
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu(); // re-creates the menu with updated menu item visibilities
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        //--- 在长点击后，进去多选模式 ---
        super.onCreateContextMenu(menu, v, menuInfo);
        // Long press on the list only switches to edit mode; no context menu items are added.
        switch (v.getId()) {
            case R.id.listView:
                EnterEditMode();
                break;
            default:
                break;
        }
    }
    private void RefreshListView(Date st, Date en)
    {
        // Only one of the three names can match. The matching branch chooses both the query and
        // tableType, and if none matches, both keep their previous values.
        if (strLogName.equals(getResources().getStringArray(R.array.MenuItemLog)[0]))
        {
            listAll = gApp.mSystemCtrl.GetCalRecordFromSQLLite(this, st, en);
            tableType = RECORD_CAL;
        }
        if (strLogName.equals(getResources().getStringArray(R.array.MenuItemLog)[1]))
        {
            listAll = gApp.mSystemCtrl.GetDataFromSQLLite(this, st, en);
            tableType = RECORD_DATA;
        }
        if (strLogName.equals(getResources().getStringArray(R.array.MenuItemLog)[2]))
        {
            listAll = gApp.mSystemCtrl.GetRunRecordFromSQLLite(this, st, en);
            tableType = RECORD_RUN;
        }
    }
    //强制显示OverflowMenu
    private void forceShowOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 根据当前状态设置各部分的可见性
        if (bEditMode)
        {
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_search_period).setVisible(false);
            menu.findItem(R.id.menu_search_all).setVisible(false);
            menu.findItem(R.id.menu_enter_edit).setVisible(false);
            menu.findItem(R.id.menu_select_all).setVisible(true);
            menu.findItem(R.id.menu_disselect_all).setVisible(true);
            menu.findItem(R.id.menu_del_selected).setVisible(true);
            menu.findItem(R.id.menu_exit_edit).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_search).setVisible(true);
            menu.findItem(R.id.menu_search_period).setVisible(true);
            menu.findItem(R.id.menu_search_all).setVisible(true);
            menu.findItem(R.id.menu_enter_edit).setVisible(true);
            menu.findItem(R.id.menu_select_all).setVisible(false);
            menu.findItem(R.id.menu_disselect_all).setVisible(false);
            menu.findItem(R.id.menu_del_selected).setVisible(false);
            menu.findItem(R.id.menu_exit_edit).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, and only a second press leaves the activity.
        if (bEditMode)
            ExitEditMode();
        else
            super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.menu_search_period:
                // The start dialog opens on today's date. Calendar.MONTH is zero-based like
                // DatePicker's monthOfYear, and both are passed unchanged to getDate.
                final Calendar ca = Calendar.getInstance();
                startDateFixed = 0;
                endDateFixed = 0;
                MyDatePickerDialog dialog = new MyDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        if (startDateFixed > 0)
                            return;
                        startDateFixed++;
                        searchingDate = gApp.mSystemCtrl.getDate(year, monthOfYear, dayOfMonth);

                        Calendar ca = Calendar.getInstance();
                        // The end dialog is created only from inside the start callback, so it
                        // appears after a start day is accepted. Cancelling it leaves
                        // searchingDate changed but the list and title untouched.
                        MyDatePickerDialog dialogEnd = new MyDatePickerDialog(LogActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                    // Same one-shot guard for the end-date dialog, reset alongside
                                    // startDateFixed when period search starts.
                                    if (endDateFixed > 0)
                                        return;
                                    endDateFixed++;
                                    searchingDateEnd = gApp.mSystemCtrl.getDate(year, monthOfYear, dayOfMonth);
                                    // The two days may be picked in either order. Swapping keeps
                                    // searchingDate no later than searchingDateEnd before querying
                                    // and building the title.
                                    if (searchingDate.getTime() > searchingDateEnd.getTime())
                                    {
                                        Date tmpTime = searchingDate;
                                        searchingDate = searchingDateEnd;
                                        searchingDateEnd = tmpTime;
                                    }
                                    RefreshListView(searchingDate, searchingDateEnd);
                                    mAdapter.SetListData(listAll, tableType);
                                    mAdapter.notifyDataSetChanged();
                                    // The title becomes the log name followed by the start and end
                                    // days in yyMMdd form, joined by a hyphen, inside parentheses.
                                    actionBar.setTitle(strLogName + "("
                                            + DateFormat.format("yyMMdd-", searchingDate).toString()
                                            + DateFormat.format("yyMMdd", searchingDateEnd).toString() + ")");
                                }
                        }, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DATE),
                                getString(R.string.action_time_end_title));
                        dialogEnd.show();
                    }
                }, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DATE),
                        getString(R.string.action_time_start_title));
                dialog.show();
                break;
            case R.id.menu_search_all:
                // Null for both dates asks the query for the unfiltered table, and the title drops
                // any date suffix.
                searchingDate = null;
                searchingDateEnd = null;
                RefreshListView(searchingDate, searchingDateEnd);
                mAdapter.SetListData(listAll, tableType);
                mAdapter.notifyDataSetChanged();
                actionBar.setTitle(strLogName);
                break;
            case R.id.menu_search:
                final Calendar c = Calendar.getInstance();
                startDateFixed = 0;

                MyDatePickerDialog timeDlg = new MyDatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // One-shot guard for the single-day dialog; only startDateFixed is
                                // reset for this search, since the end guard is not used here.
                                if (startDateFixed > 0)
                                    return;
                                startDateFixed++;
                                searchingDate = gApp.mSystemCtrl.getDate(year, monthOfYear, dayOfMonth);
                                // A null end date marks a single-day search, and later refreshes
                                // after deletes keep using it.
                                searchingDateEnd = null;
                                RefreshListView(searchingDate, searchingDateEnd);
                                mAdapter.SetListData(listAll, tableType);
                                mAdapter.notifyDataSetChanged();
                                actionBar.setTitle(strLogName + "("
                                        + DateFormat.format("yy-MM-dd", searchingDate).toString() + ")");
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                        getString(R.string.action_time_search_title));
                timeDlg.show();
                break;
            case R.id.menu_enter_edit:
                EnterEditMode();
                break;
            case R.id.menu_exit_edit:
                ExitEditMode();
                break;
            case R.id.menu_del_selected:
                // Same deletion as the toolbar's delete button: records are removed by id for
                // every checked position, then the list is re-queried with the current range.
                for (int i=0; i < listView.getAdapter().getCount(); i++)
                {
                    if (listView.isItemChecked(i))
                    {
                        if (tableType == RECORD_CAL)
                            gApp.mSystemCtrl.DeleteCalRecordFromSQLLite(LogActivity.this, listAll.get(i).id);
                        if (tableType == RECORD_RUN)
                            gApp.mSystemCtrl.DeleteRunRecordFromSQLLite(LogActivity.this, listAll.get(i).id);
                        if (tableType == RECORD_DATA)
                            gApp.mSystemCtrl.DeleteDataFromSQLLite(LogActivity.this, listAll.get(i).id);
                        listView.setItemChecked(i, false);
                    }
                }
                RefreshListView(searchingDate, searchingDateEnd);
                mAdapter.SetListData(listAll, tableType);
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_disselect_all:
                // Unchecks every row but stays in edit mode, unlike ExitEditMode.
                for (int i=0; i < listView.getAdapter().getCount(); i++)
                {
                    listView.setItemChecked(i, false);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_select_all:
                for (int i=0; i < listView.getAdapter().getCount(); i++)
                {
                    listView.setItemChecked(i, true);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                // The home button shows the exit icon in edit mode, where it leaves edit mode;
                // otherwise it closes the activity.
                if (bEditMode)
                    ExitEditMode();
                else
                    finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /** Show the icons for the overflow menu items. */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        setOverflowIconVisible(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    private void setOverflowIconVisible(int featureId, Menu menu) {
        // Applies only to the action bar's menu and only when its class is named MenuBuilder.
        // Reflection turns on that class's setOptionalIconsVisible so overflow items show their
        // icons, and any failure is just logged.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null&& menu.getClass().getSimpleName().equals("MenuBuilder")){
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                Log.d("OverflowIconVisible", e.getMessage());
            }
        }
    }

    /**
     * Inner class so that it can read the activity's bEditMode and listView when drawing rows.
     */
    public class MyAdapter extends BaseAdapter{
        LayoutInflater inflater = null;
        List<SysCtrl.RECORD_ITEM> list;
        private int type;
        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        /**
         * Keeps the given list by reference, or an empty list when it is null, so getCount returns
         * 0 and no row is requested.
         */
        public void SetListData(List<SysCtrl.RECORD_ITEM> datas, int listViewType)
        {
            if (datas == null)
                list = new ArrayList<SysCtrl.RECORD_ITEM>();
            else
                list = datas;
            type = listViewType;
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record; getView reads records from list
            // directly.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        public void updateBackground(int position, View view) {
            // The selected background is used only when editing and the row is checked, so checks
            // left outside edit mode never show.
            int id = R.drawable.list_normal;
            if (bEditMode && listView.isItemChecked(position)) {
                id = R.drawable.list_selected;
            }
            Drawable drawable = ContextCompat.getDrawable(LogActivity.this, id);
            // Above API level 16 setBackground is used; otherwise the older setBackgroundDrawable
            // is called.
            if (Build.VERSION.SDK_INT > 16) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cv;
            // A new row is inflated on every call and convertView is ignored, so a row built with
            // the other mode's layout is never reused. The radio mirrors the ListView's checked
            // state for this position.
            if (bEditMode)
            {
                cv = inflater.inflate(R.layout.item_log_list_edit, null);
                RadioButton rb = (RadioButton) cv.findViewById(R.id.checkbox_cheese);
                if (listView.isItemChecked(position))
                {
                    rb.setChecked(true);
                }
                else
                {
                    rb.setChecked(false);
                }
            }
            else
            {
                cv = inflater.inflate(R.layout.item_log_list, null);
            }
            final SysCtrl.RECORD_ITEM record = list.get(position);
            if (type == RECORD_CAL)
            {
                // The first line names the record type, and the second holds an optional message
                // from getCalRecordMsg followed by the timestamp. A message line is added only
                // when record.msg is non-empty.
                TextView tv = ((TextView) cv.findViewById(R.id.textView1));
                // record.type indexes MenuItemCorrect directly, so it must lie within that array's
                // bounds.
                tv.setText(getResources().getStringArray(R.array.MenuItemCorrect)[record.type]);
                tv = ((TextView) cv.findViewById(R.id.textView2));
                String str = "";
                if (record.msg.length() > 0)
                    str = gApp.getCalRecordMsg(LogActivity.this, record.type, record.msg) + "\n";
                Date d = new Date(record.ts);
                tv.setText(str
                        + getString(R.string.record_time)
                        + DateFormat.format("yyyy-MM-dd kk:mm:ss", d));
            }
            if (type == RECORD_DATA)
            {
                String str = "";
                TextView tv = ((TextView) cv.findViewById(R.id.textView1));
                // Values under 200 are shown as they are with one decimal and unit_ugl. Larger
                // values are divided by 1000 and shown with two decimals and unit_mgl. For
                // example, 123.45 shows as 123.5, and 1234.5 becomes 1.2345 and shows as 1.23.
                if (record.fval < 200)
                {
                    // Float.toString gives the shortest decimal form of the float. This means
                    // rounding works on digits like 0.1 rather than on the float's full binary
                    // expansion.
                    BigDecimal b = new BigDecimal(Float.toString(record.fval)).setScale(1, BigDecimal.ROUND_HALF_UP); //取小数点后一位，四舍五入
                    str = getString(R.string.record_measure) +
                            b.toPlainString() +
                            getString(R.string.unit_ugl);
                }
                else
                {
                    float fv = record.fval / 1000;
                    BigDecimal b = new BigDecimal(Float.toString(fv)).setScale(2, BigDecimal.ROUND_HALF_UP); //取小数点后二位，四舍五入
                    str = getString(R.string.record_measure) + b.toPlainString() + getString(R.string.unit_mgl);
                }
                tv.setText(str);

                // -- 温度 --
                float tempt_f = record.tval;
                // Temperature is rounded half-up to one decimal, so 25.25 shows as 25.3.
                BigDecimal b = new BigDecimal(Float.toString(tempt_f)).setScale(1, BigDecimal.ROUND_HALF_UP); //取小数点后1位，四舍五入
                str = getString(R.string.correct1_str2_1) + b.toPlainString() + getString(R.string.unit_temperature);
                // -- 气压 --
                tempt_f = record.pval;
                // Pressure is divided by 10 and rounded to a whole number, so 10132 becomes 1013.2
                // and shows as 1013.
                tempt_f = tempt_f / 10;
                b = new BigDecimal(Float.toString(tempt_f)).setScale(0, BigDecimal.ROUND_HALF_UP); //取整，四舍五入
                str += ", " + getString(R.string.correct1_str2_2) + b.toPlainString() + getString(R.string.unit_pressure);
                // -- 电流 --
                tempt_f = record.ival;
                // Current keeps four decimals, so 0.00125 shows as 0.0013.
                b = new BigDecimal(Float.toString(tempt_f)).setScale(4, BigDecimal.ROUND_HALF_UP); //取小数点后4位，四舍五入
                str += ", " + getString(R.string.correct1_str2_3) + b.toPlainString() + getString(R.string.unit_current);

                // record.ts is taken as milliseconds since the epoch and printed with the same
                // pattern as the other record types.
                Date d = new Date(record.ts);
                str += "\n" + getString(R.string.record_time)
                        + DateFormat.format("yyyy-MM-dd kk:mm:ss", d);
                tv = ((TextView) cv.findViewById(R.id.textView2));
                tv.setText(str);
            }
            if (type == RECORD_RUN)
            {
                // The first line comes from getRunRecordStr. The second line puts record.msg
                // before the timestamp only when getRunRecordMsgLen reports a positive length.
                TextView tv = ((TextView) cv.findViewById(R.id.textView1));
                tv.setText(gApp.getRunRecordStr(LogActivity.this, record.type, record.msg));
                tv = ((TextView) cv.findViewById(R.id.textView2));
                Date d = new Date(record.ts);
                if (gApp.getRunRecordMsgLen(LogActivity.this, record.type, record.msg) > 0) {
                    tv.setText(record.msg + "\n"
                            + getString(R.string.record_time)
                            + DateFormat.format("yyyy-MM-dd kk:mm:ss", d));
                } else {
                    tv.setText(getString(R.string.record_time)
                            + DateFormat.format("yyyy-MM-dd kk:mm:ss", d));
                }
            }
            // Applied after the text is filled, so that both layouts get the checked or normal
            // background.
            updateBackground(position, cv);
            return cv;
        }
    }
}
