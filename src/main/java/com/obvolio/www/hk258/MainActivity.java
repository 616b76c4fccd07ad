/*
 * Hosts a four-tab pager (main readings, settings, calibration, records) behind a side drawer, and
 * runs a background thread that polls the connected instrument about once a second through
 * gApp.mSystemCtrl register reads. The polling thread passes string tokens ("NewData", "NoData",
 * "eleTypeErr", "eleInsErr") to dataHandler, which updates the main fragment on the UI thread. A
 * one-second TitaTimer refreshes fragment extras and, once, asks for storage permission to start a
 * version check. Login state is a millisecond timestamp in a stored parameter that expires after
 * ten minutes. Password screens, tab switches and the drawer menu all route their results back
 * through onActivityResult by request code.
 */
package com.obvolio.www.hk258;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v13.app.ActivityCompat;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Implements both the drawer-menu listener and the plain click listener, so onClick must dispatch
 * on view id for the two toolbar buttons and the drawer header image.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private DeactivatableViewPager mViewPager;

    /**
     * The four tab labels; their ids double as the tab identity stored in currentId and newID.
     */
    private TextView tvMain, tvMainSettings, tvMainCalibrates, tvMainRecords;

    private Toolbar toolbar;
    private TextView mTitle, mTitleSub;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle mDrawerToggle;

    private FragmentManager manager;

    /**
     * Fragment references are only filled in when SectionsPagerAdapter.getItem creates each page,
     * and stay null until then.
     */
    private MainFragment mainfragment = null;
    private MainFragmentCalibrate calfragment = null;
    private MainFragmentSettings setfragment = null;

    /**
     * Shared application object holding connection flags, device data structures and the system
     * controller used for every register read and write.
     */
    private HKYApp gApp = null;
    /**
     * Only created once the INTERNET permission result arrives; onDestroy stops it if it exists.
     */
    private dataFetcherThread dataFetcher;

    private static final String TAG = "MainActivity";

    /**
     * Request codes for the two runtime permission requests, matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_INTERNET_START_READ_THREAD = 0x01;
    private static final int MY_PERMISSIONS_START_FIND_DEVICE = 0x02;
    /**
     * Request codes for password screens. Code 100 is shared by the drawer login and the hidden
     * factory entrance, 101 to 103 by the three protected tabs, and 104/105 by the two steps of
     * setting a new password.
     */
    public static final int password_login_rcode = 100;
    public static final int password_login_rcode1 = 101;
    public static final int password_login_rcode2 = 102;
    public static final int password_login_rcode3 = 103;
    public static final int password_reset_rcode0 = 104;
    public static final int password_reset_rcode1 = 105;
    public static final int change_dash_range = 106;
    public static final int find_device_rcode = 107;
    /**
     * Codes for the two confirmation steps of the calibration scan; the matching results call into
     * calfragment.
     */
    public static final int dialog_rcode_polatips0 = 200;
    public static final int dialog_rcode_polatips1 = 201;
    public static final int setting_rcode0 = 110;
    public static final int setting_rcode1 = 111;

    /**
     * Id of the tab currently shown. It gates what dataHandler and TitaTimer update and decides
     * whether Back returns to the main tab or leaves.
     */
    private int currentId = R.id.tv_main;

    /**
     * Created during construction on the UI thread, so its messages are handled there even though
     * dataFetcherThread sends them from the background.
     */
    final Handler dataHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every sender puts a String token in obj; any other obj type would fail this cast.
            String str = (String) msg.obj;
            Log.d(TAG, "Got Data. " + str);
            // Tokens are ignored unless the main tab is showing and its fragment has already been
            // created.
            if (currentId == R.id.tv_main) {
                if (mainfragment != null){
                    // Readings are shown only when the electrode check has passed and insCode
                    // equals 258 and senType equals 1; any other combination shows the
                    // disconnected view.
                    if (str.equals("NewData")) {
                        if(gApp.eleDataStruct.isAvailable == 1 && gApp.eleDataStruct.insCode == 258 && gApp.eleDataStruct.senType == 1)
                            mainfragment.UpdateUI();
                        else
                            mainfragment.UpdateDisconnectedUI();
                    }
                    if (str.equals("NoData"))
                        mainfragment.UpdateDisconnectedUI();
                    // Shows at most one dialog per first-show flag. The polling thread sets the
                    // flag back to true when the reported pair matches or is unread, so the
                    // warning can appear again later. The null check relies on tipsDialog being
                    // created in onCreate.
                    if (str.equals("eleTypeErr"))
                        if (isEleInsDialogFirstShow)
                            if (tipsDialog != null && !tipsDialog.isShowing()) {
                                isEleInsDialogFirstShow = false;
                                tipsDialog = new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_OK_INFOR, getString(R.string.main_ele_type_error_tips));
                                tipsDialog.show();
                            }
                    // Same pattern as the branch above, but for the "eleInsErr" token, gated by
                    // the other first-show flag.
                    if (str.equals("eleInsErr"))
                        if (isEleTpDialogFirstShow)
                            if (tipsDialog != null && !tipsDialog.isShowing()) {
                                isEleTpDialogFirstShow = false;
                                tipsDialog = new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_OK_INFOR, getString(R.string.main_ele_ins_error_tips));
                                tipsDialog.show();
                            }
                }
            }
        }
    };

    /**
     * Starts as a placeholder dialog built in onCreate and is replaced by each warning dialog, so
     * the "is it showing" test always has an object to ask.
     */
    private GeneralDialog tipsDialog;

    /**
     * Tab id the user tapped last. It is kept across a password screen so a successful login can
     * switch to it.
     */
    private int newID;
    /**
     * Click count and start time of the current burst of taps on the drawer header image.
     */
    private int nhideclick = 0;
    private long nhideclickTime = 0;
    /**
     * True only between the fifth header tap and the password result. It allows an "admin" result
     * to reveal the factory menu items.
     */
    private boolean bFactoryEntrance = false;

    /**
     * False while FindDeviceActivity is open, so TitaTimer stops refreshing the main fragment's
     * extras until the activity returns.
     */
    private boolean need_update_tita = true;
    /**
     * Makes the storage-permission request for the version check happen once per activity
     * instance.
     */
    private boolean bVersionChecked = false;

    public void onUserLeaveHint() { Log.d(TAG, "onUserLeaveHint"); }
    public void recreate() {
        Log.d(TAG, "ReCreate");
        super.recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 获取Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitleSub = (TextView) toolbar.findViewById(R.id.toolbar_title_end);

        // Replaces the default title and home icon with the toolbar's own text views, mTitle and
        // mTitleSub.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Log.d(TAG, "Create");
        // gApp must be assigned before anything below, since nearly every later step reads or
        // writes its fields.
        gApp = (HKYApp) this.getApplication();
        // Records a start time; initReadRegs later moves it back by the device's reported
        // polaTimeS seconds.
        gApp.PolaTime = Calendar.getInstance().getTimeInMillis();
        gApp.mSystemCtrl.CheckTableOfSQLLite(MainActivity.this);
        gApp.mSystemCtrl.SaveRunRecordToSQLLite(MainActivity.this, HKYApp.RUN_RECORD_START,"");

        // If either stored value is not a number, a tip is shown and the failing field and any
        // after it keep their previous values.
        try {
            gApp.autoSaveEnable = Integer.valueOf(gApp.mSystemCtrl.ReadParam(MainActivity.this, "AUTO_SAVE", "0"));
            gApp.autoSaveVal = Integer.valueOf(gApp.mSystemCtrl.ReadParam(MainActivity.this, "AUTO_VAL", "5"));
        } catch (NumberFormatException e) {
            gApp.showtips(getString(R.string.failed_wrong_number));
        }
        // Auto-save minutes converted to a seconds countdown, e.g. the default "5" gives 300.
        gApp.autoSaveCountDown = gApp.autoSaveVal * 60;

        toolbar.setPadding(20, 0, 20, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        toolbar.findViewById(R.id.toolbarbtn1).setOnClickListener(this);
        toolbar.findViewById(R.id.toolbarbtn2).setOnClickListener(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so swiping cannot open the drawer; toolbarbtn1 opens it in code, which
        // the lock does not block.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(mDrawerToggle);
        // Hides the hamburger indicator; the toggle still tracks drawer state through the
        // listener.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The header image is the hidden target for the five-tap factory entrance handled in
        // onClick.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView imagView = (ImageView) headerView.findViewById(R.id.imageView);
            if (imagView!=null) imagView.setOnClickListener(this);
        }

        // Non-null placeholder needed by dataHandler's "dialog not showing" check before any
        // warning has appeared.
        tipsDialog = new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_OK_INFOR, "HK-258");

        manager = getFragmentManager();
        mSectionsPagerAdapter = new SectionsPagerAdapter(manager);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (DeactivatableViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Must run after mViewPager is assigned, because it enables or disables paging based on
        // the stored login time.
        UpdateLoginState();

        // Restores the logged-in menu: password and recovery items enabled, the login item
        // relabelled as logout, and factory items hidden.
        if (gApp.mSystemCtrl.UserLoginOK == 1) {
            navigationView.getMenu().findItem(R.id.nav_set_password).setEnabled(true);
            navigationView.getMenu().findItem(R.id.nav_menu_recovery).setEnabled(true);
            navigationView.getMenu().findItem(R.id.nav_menu_login_logout).setTitle(getString(R.string.menu_text_logout));
            navigationView.getMenu().findItem(R.id.nav_factory_0).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_factory_1).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_factory_2).setVisible(false);
        }

        tvMain = (TextView) findViewById(R.id.tv_main);
        tvMainSettings = (TextView) findViewById(R.id.tv_main_settings);
        tvMainCalibrates = (TextView) findViewById(R.id.tv_main_calibrate);
        tvMainRecords =  (TextView) findViewById(R.id.tv_main_records);

        // All four labels share tabClickListener, which asks for a password before any protected
        // tab if no one is logged in.
        tvMain.setOnClickListener(tabClickListener);
        mTitle.setText(tvMain.getText());
        tvMainSettings.setOnClickListener(tabClickListener);
        tvMainCalibrates.setOnClickListener(tabClickListener);
        tvMainRecords.setOnClickListener(tabClickListener);

        //增加手指滑动屏幕改变tab的监听方法（只在ViewPager滑动时执行)
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //position下标从0开始。
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //选中状态跟随手指滑动时更改
                if (positionOffsetPixels == 0) {
                    // positionOffsetPixels is 0 only when a page sits fully in place, so the tab
                    // highlight, title and toolbar buttons change only once a swipe settles.
                    // Unlike changeFragment, this path leaves gbQuaryingPause unchanged.
                    if (position == 0) {
                        changeSelect(R.id.tv_main);
                        currentId = R.id.tv_main;
                        mTitle.setText(tvMain.getText());
                        toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.VISIBLE);
                        toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.VISIBLE);
                    }
                    else if (position == 1) {
                        changeSelect(R.id.tv_main_settings);
                        currentId = R.id.tv_main_settings;
                        mTitle.setText(tvMainSettings.getText());
                        toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
                        toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
                    }
                    else if (position == 2) {
                        changeSelect(R.id.tv_main_calibrate);
                        currentId = R.id.tv_main_calibrate;
                        mTitle.setText(tvMainCalibrates.getText());
                        toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
                        toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
                    }
                    else if (position == 3) {
                        changeSelect(R.id.tv_main_records);
                        currentId = R.id.tv_main_records;
                        mTitle.setText(tvMainRecords.getText());
                        toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
                        toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // The data thread is started only from the grant callback for this request, so polling
        // begins once the result comes back.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.INTERNET},
                MY_PERMISSIONS_INTERNET_START_READ_THREAD);

        // First tick after one second; TitaTimer then reposts itself every second until onDestroy
        // removes it.
        timerhandler = new Handler();
        timerrunnable = new TitaTimer();
        timerhandler.postDelayed(timerrunnable, 1000);

        // Fills all eight expected plaintext bytes with 9. The polling thread compares the
        // decrypted electrode cipher against these bytes.
        int inc = 0;
        while (inc < 8) {
            gApp.eleDataStruct.elePlains[inc] = 9;
            inc++;
        }

    }

    @Override
    public void onClick(View view) {
        // The header image shares this handler, because its listener was set to this activity in
        // onCreate.
        switch (view.getId()){
            case R.id.toolbarbtn1:
                drawer.openDrawer(GravityCompat.START);
                break;
            // Asks for coarse location first; the find-device screen opens only from the grant
            // callback.
            case R.id.toolbarbtn2:
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_START_FIND_DEVICE);
                break;
            // All five taps must land within 1000 ms of the first. Any tap more than a second
            // after the burst start begins a new burst with a count of 1. Example: taps at 0, 200,
            // 400, 600 and 800 ms reach 5 and open the factory password screen.
            case R.id.imageView: //5次连击打开工厂密码界面
                nhideclick++;
                if ((System.currentTimeMillis() - nhideclickTime) > 1000){
                    nhideclickTime = System.currentTimeMillis();
                    nhideclick = 1;
                } else if(nhideclick == 5) {
                    Intent reset_password_intent = new Intent(MainActivity.this, PasswordActivity.class);
                    String strPasswordTips = getString(R.string.tips_password_factory);
                    reset_password_intent.putExtra("TITLE", strPasswordTips);
                    bFactoryEntrance = true;
                    startActivityForResult(reset_password_intent, password_login_rcode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Login lasts 600000 ms (ten minutes) from the stored "LoginTimestamp". A stored time 599999
     * ms ago counts as logged in. The "0" written on logout makes the gap huge, so the user counts
     * as logged out. Paging is disabled whenever logged out.
     */
    private void UpdateLoginState() {
        Long currentTime = System.currentTimeMillis();
        String loginTime = gApp.mSystemCtrl.ReadParam(this, "LoginTimestamp", "0");
        Long loginSys = Long.parseLong(loginTime);
        if ((currentTime - loginSys) > (60 * 10 * 1000)) {
            gApp.mSystemCtrl.UserLoginOK = 0;
            mViewPager.setEnabled(false);
        } else {
            gApp.mSystemCtrl.UserLoginOK = 1;
            mViewPager.setEnabled(true);
        }
    }

    /**
     * Switches page without animation and sets toolbar and polling state, but does not change
     * currentId or the tab highlight; callers do both.
     */
    private void changeFragment(int id){
        if (id == R.id.tv_main){
            mViewPager.setCurrentItem(0, false);
            mTitle.setText(tvMain.getText());
            toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.VISIBLE);
            // Returning to the main tab resumes polling and clears the extra-read flag used in the
            // polling loop.
            gApp.gbQuaryingPause = false;
            gApp.gbQuaryingMore = false;
        }else
        if (id == R.id.tv_main_settings){
            mViewPager.setCurrentItem(1, false);
            mTitle.setText(tvMainSettings.getText());
            toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
            toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
            // Leaving the main tab pauses polling; dataFetcherThread then only sleeps until the
            // main tab comes back.
            gApp.gbQuaryingPause = true;//暂停检测
        }else
        if (id == R.id.tv_main_calibrate){
            mViewPager.setCurrentItem(2, false);
            mTitle.setText(tvMainCalibrates.getText());
            toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
            toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
            gApp.gbQuaryingPause = true;//暂停检测
        }else
        if (id == R.id.tv_main_records){
            mViewPager.setCurrentItem(3, false);
            mTitle.setText(tvMainRecords.getText());
            toolbar.findViewById(R.id.toolbarbtn1).setVisibility(View.INVISIBLE);
            toolbar.findViewById(R.id.toolbarbtn2).setVisibility(View.INVISIBLE);
            gApp.gbQuaryingPause = true;//暂停检测
        }
    }

    /**
     * Clears every label first, so exactly one tab is highlighted; an unknown id leaves none
     * highlighted.
     */
    private void changeSelect(int id){
        tvMain.setSelected(false);
        tvMainSettings.setSelected(false);
        tvMainCalibrates.setSelected(false);
        tvMainRecords.setSelected(false);
        switch (id) {
            case R.id.tv_main:
                tvMain.setSelected(true);
                break;
            case R.id.tv_main_settings:
                tvMainSettings.setSelected(true);
                break;
            case R.id.tv_main_calibrate:
                tvMainCalibrates.setSelected(true);
                break;
            case R.id.tv_main_records:
                tvMainRecords.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * 按下后退键时先关闭抽屉，否则返回主页
     *
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // From any other tab, Back goes to the main tab, which also resumes polling; only from
            // the main tab does Back leave the activity.
            if (currentId != R.id.tv_main) {
                changeSelect(R.id.tv_main);
                changeFragment(R.id.tv_main);

                currentId = R.id.tv_main;
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Recovery opens a confirmation dialog unless the connection is browse-only, in which case
        // only a tip is shown.
        if (id == R.id.nav_menu_recovery) {
            String strRecoveryTips = getString(R.string.recovery_tips);
            RecoveryDialog(strRecoveryTips);
        }

        // First of two password entries; onActivityResult keeps the first entry and asks again
        // under password_reset_rcode1.
        if (id == R.id.nav_set_password) {
            Intent reset_password_intent1 = new Intent(MainActivity.this, PasswordActivity.class);
            String strPasswordTips = getString(R.string.tips_password_new);
            String strPasswordTips2 = getString(R.string.button_next);
            reset_password_intent1.putExtra("TITLE", strPasswordTips);
            reset_password_intent1.putExtra("BUTTONTIPS", strPasswordTips2);
            reset_password_intent1.putExtra("TYPE", "SET");
            bFactoryEntrance = false;//区分是恢复还是进入隐藏菜单
            startActivityForResult(reset_password_intent1, password_reset_rcode0);
        }
        else if (id == R.id.nav_menu_about) {
            Intent information_intent = new Intent(MainActivity.this, InformationActivity.class);
            startActivity(information_intent);
        }
        else if (id == R.id.nav_factory_0)
        {//校准系数读写
            // Factory-only screen, opened with the fixed extras SettingID 5 and LAYOUTID 2.
            Intent settings_intent = new Intent(MainActivity.this, SettingsCustomActivity.class);
            settings_intent.putExtra("SettingID", 5);
            settings_intent.putExtra("LAYOUTID", 2);
            startActivity(settings_intent);
        }
        else if (id == R.id.nav_factory_1)
        {
            Intent internaldata_intent = new Intent(MainActivity.this, InternalDataActivity.class);
            startActivity(internaldata_intent);
        }
        else if (id == R.id.nav_factory_2)
        {
            // Reads register 14 once. On success it shows the stored id plus the total and
            // calibration times, each divided by 1000.
            if (gApp.mSystemCtrl.CommReg14_R_OneTime()) {
                String strID = "";
                // Builds the id by appending elements 5 down to 0 of eleID, in that order, as
                // text.
                for (byte inc = 5; inc >= 0; inc--) {
                    strID += gApp.eleDataStruct.eleID[inc];
                }
                // Left-pads with zeros to 11 characters. For example, "12345" becomes
                // "00000012345"; an id already 11 or more characters long gets no padding.
                String str0s = "";
                for (byte inc = 0; inc < 11 - strID.length(); inc++) {
                    str0s += "0";
                }
                strID = str0s + strID;

                String strText = getString(R.string.menu_text_factory_2_tips_eleid) + strID + "\r\n\r\n" +
                        getString(R.string.menu_text_factory_2_tips_all) + gApp.eleDataStruct.eleAllTimeUsed / 1000f + " " + getString(R.string.menu_text_factory_2_tips_ok) +"\r\n\r\n" +
                        getString(R.string.menu_text_factory_2_tips_cal) + gApp.eleDataStruct.eleCalTimeUsed / 1000f + " " + getString(R.string.menu_text_factory_2_tips_ok);
                new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_OK_INFOR, strText).show();
            }else{
                String strText = getString(R.string.menu_text_factory_2_tips_err);
                new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_OK_INFOR, strText).show();
            }
        }
        else if (id == R.id.nav_menu_login_logout)
        {
            // Logout clears the flag, disables paging, stores "0" as the login time and resets the
            // menu to its logged-out state.
            if (gApp.mSystemCtrl.UserLoginOK == 1) {
                gApp.mSystemCtrl.UserLoginOK = 0;
                mViewPager.setEnabled(false);
                gApp.mSystemCtrl.WriteParam(this, "LoginTimestamp", "0");

                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.getMenu().findItem(R.id.nav_set_password).setEnabled(false);
                navigationView.getMenu().findItem(R.id.nav_menu_recovery).setEnabled(false);
                navigationView.getMenu().findItem(R.id.nav_menu_login_logout).setTitle(getString(R.string.menu_text_login));
                navigationView.getMenu().findItem(R.id.nav_factory_0).setVisible(false);
                navigationView.getMenu().findItem(R.id.nav_factory_1).setVisible(false);
                navigationView.getMenu().findItem(R.id.nav_factory_2).setVisible(false);

                // Protected tabs are not allowed after logout, so the view returns to the main
                // tab.
                if (currentId != R.id.tv_main) {
                    changeSelect(R.id.tv_main);
                    changeFragment(R.id.tv_main);

                    currentId = R.id.tv_main;
                }
            }
            else {
                // Login uses code 100, the same as the factory entrance; bFactoryEntrance is
                // cleared so an "admin" result here does not reveal factory items.
                Intent reset_password_intent = new Intent(MainActivity.this, PasswordActivity.class);
                String strPasswordTips = getString(R.string.tips_password);
                reset_password_intent.putExtra("TITLE", strPasswordTips);
                bFactoryEntrance = false;
                startActivityForResult(reset_password_intent, password_login_rcode);
            }
        }

        // The drawer closes after any item, including ones that only launched another screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * First new-password entry, held between the two reset results so they can be compared.
     */
    private String strPasswordSet1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String passwordtype;

        // Results are dispatched purely by request code; each code was set by the launch site
        // noted at its constant.
        switch (requestCode) {
            case password_login_rcode:
            case password_login_rcode1:
            case password_login_rcode2:
            case password_login_rcode3:
                if (resultCode == Activity.RESULT_OK) {
                    passwordtype = data.getStringExtra("passwordtype");
                    // A "user" result logs in with the current time and keeps the factory items
                    // hidden.
                    if (passwordtype.equals("user")) {
                        Long currentTime = System.currentTimeMillis();
                        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

                        gApp.mSystemCtrl.WriteParam(this, "LoginTimestamp", currentTime.toString());
                        gApp.mSystemCtrl.UserLoginOK = 1;
                        mViewPager.setEnabled(true);
                        navigationView.getMenu().findItem(R.id.nav_set_password).setEnabled(true);
                        navigationView.getMenu().findItem(R.id.nav_menu_recovery).setEnabled(true);
                        navigationView.getMenu().findItem(R.id.nav_menu_login_logout).setTitle(getString(R.string.menu_text_logout));
                        navigationView.getMenu().findItem(R.id.nav_factory_0).setVisible(false);
                        navigationView.getMenu().findItem(R.id.nav_factory_1).setVisible(false);
                        navigationView.getMenu().findItem(R.id.nav_factory_2).setVisible(false);
                    }
                    else if (passwordtype.equals("admin")) {
                        // "admin" counts only after the five-tap entrance. Otherwise the break
                        // skips the tab switch below and login state is left unchanged.
                        if (bFactoryEntrance == true) {
                            Long currentTime = System.currentTimeMillis();
                            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

                            gApp.mSystemCtrl.WriteParam(this, "LoginTimestamp", currentTime.toString());
                            gApp.mSystemCtrl.UserLoginOK = 1;
                            mViewPager.setEnabled(true);
                            navigationView.getMenu().findItem(R.id.nav_set_password).setEnabled(true);
                            navigationView.getMenu().findItem(R.id.nav_menu_recovery).setEnabled(true);
                            navigationView.getMenu().findItem(R.id.nav_menu_login_logout).setTitle(getString(R.string.menu_text_logout));
                            navigationView.getMenu().findItem(R.id.nav_factory_0).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_factory_1).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_factory_2).setVisible(true);

                            bFactoryEntrance = false;
                        } else {
                            // Leaves the switch without logging in or changing tab.
                            break;
                        }
                    }
                    else {
                        break;
                    }

                    // Codes 101 to 103 came from tapping a protected tab, so after a successful
                    // login the view moves to that remembered tab. Code 100 came from the drawer
                    // or the factory entrance and does not switch.
                    if (requestCode != password_login_rcode) {
                        changeSelect(newID);
                        changeFragment(newID);

                        currentId = newID;
                    }
                }
                break;
            // The reset steps ignore resultCode and rely on the "passwordtype" extra; "cancel"
            // ends the flow.
            case password_reset_rcode0:
                passwordtype = data.getStringExtra("passwordtype");
                strPasswordSet1 = data.getStringExtra("password");
                // Any result other than "cancel" asks for the password again under
                // password_reset_rcode1.
                if (!passwordtype.equals("cancel")) {
                    Intent reset_password_intent2 = new Intent(MainActivity.this, PasswordActivity.class);
                    String strPasswordTips1 = getString(R.string.tips_password_new_again);
                    String strPasswordTips2 = getString(R.string.button_next);
                    reset_password_intent2.putExtra("TITLE", strPasswordTips1);
                    reset_password_intent2.putExtra("BUTTONTIPS", strPasswordTips2);
                    reset_password_intent2.putExtra("TYPE", "SET");
                    bFactoryEntrance = false;//区分是恢复还是进入隐藏菜单
                    startActivityForResult(reset_password_intent2, password_reset_rcode1);
                }
                break;
            case password_reset_rcode1:
                passwordtype = data.getStringExtra("passwordtype");
                String strPasswordSet2 = data.getStringExtra("password");
                if (!passwordtype.equals("cancel")) {
                    // The new password is stored only when both entries are equal; otherwise a
                    // dialog reports the mismatch and nothing is written.
                    if (strPasswordSet1.equals(strPasswordSet2)) {
                        gApp.mSystemCtrl.WriteParam(this, "PASSWORD", strPasswordSet1);
                    } else {
                        String strTips = getString(R.string.pass_2_diff);
                        gApp.mSystemCtrl.dialogStr(MainActivity.this, strTips);
                    }
                }
                Log.d(TAG, "Reset Password.");
                break;
            // Sent after the dashboard range changes; the main fragment redraws its chart.
            case change_dash_range:
                mainfragment.RedrawChart();
                break;
            // Back from device search, so TitaTimer resumes main-fragment updates.
            case find_device_rcode:
                need_update_tita = true;
                break;
            // An "ok" on the first scan dialog moves to the second step; an "ok" on the second
            // starts the scan in the calibration fragment.
            case dialog_rcode_polatips0:
                String dialogreturn = data.getStringExtra("dialogreturn");
                if (dialogreturn.equals("ok")) {
                    calfragment.RunPolaScanTips2();
                }
                break;
            case dialog_rcode_polatips1:
                String dialogreturn2 = data.getStringExtra("dialogreturn");
                if (dialogreturn2.equals("ok")) {
                    calfragment.RunPolaScan();
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage grant for the update check: the check runs on a new thread, and this branch
        // returns before the superclass call.
        if (requestCode == HKYApp.GRANT_CODE_DOWNLOAD) {
            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            gApp.CheckVersionUpdate(MainActivity.this, true);
                        }
                    }).start();
                }
            }
            return;
        } else
            if (requestCode == MY_PERMISSIONS_INTERNET_START_READ_THREAD) {
            // A denied INTERNET request leaves dataFetcher null, so no polling happens for this
            // activity instance.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dataFetcher = new dataFetcherThread();
                dataFetcher.start();// 开启定时获取数据的线程
            } else {
                gApp.showtips(getString(R.string.PermissionsFailed));
            }
        } else if (requestCode == MY_PERMISSIONS_START_FIND_DEVICE) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent find_device_intent = new Intent(MainActivity.this, FindDeviceActivity.class);
                // Pauses main-fragment extras while searching; the find_device_rcode result turns
                // them back on.
                need_update_tita = false;
                startActivityForResult(find_device_intent, find_device_rcode);
            } else {
                gApp.showtips(getString(R.string.PermissionsFailed));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Seconds counted by TitaTimer; it wraps to 0 at 3600.
     */
    private int titaCount = 0;
    private Handler timerhandler ;
    private Runnable timerrunnable;

    /**
     * Set false when a warning dialog is shown. The polling thread sets them true again when the
     * electrode pair is unread (both -1) or matches.
     */
    private boolean isEleTpDialogFirstShow = true;
    private boolean isEleInsDialogFirstShow = true;

    /**
     * Runs on the UI thread once a second, through timerhandler, from the first post in onCreate
     * until onDestroy removes the callback.
     */
    public class TitaTimer implements Runnable {
        public void run()
        {
            titaCount++;
            // On the main tab, extras refresh only while need_update_tita is true. On other tabs
            // the main fragment is called with false, and the settings tab also refreshes its
            // display.
            if(currentId == R.id.tv_main) {
                if (need_update_tita)
                    mainfragment.UpdateExtra(true);
            }
            else{
                mainfragment.UpdateExtra(false);
                if(currentId == R.id.tv_main_settings) {
                    setfragment.UpdateDisplaySettings();
                }
            }

            // Fires once, after at least five ticks, and only while no device is connected. The
            // grant callback for GRANT_CODE_DOWNLOAD then runs the version check.
            if(!bVersionChecked && titaCount >= 5 && !gApp.bDeviceConnectionOk){ //Delay 5 sec.
                bVersionChecked = true;
                ActivityCompat.requestPermissions(
                        MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, HKYApp.GRANT_CODE_DOWNLOAD);
            }

            if(titaCount >= 3600)
                titaCount = 0;

            // Reposting itself each time keeps the tick going; onDestroy removes the pending post.
            timerhandler.postDelayed(this, 1000);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is created here and saved in its activity field, so the handler, timer and
         * results can call the fragments directly. The records fragment is not kept.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            String param1 = "";
            String param2 = "";
            switch (position) {
                case 0:
                    mainfragment = MainFragment.newInstance(param1, param2);
                    return mainfragment;
                case 1:
                    setfragment = MainFragmentSettings.newInstance(param1, param2);
                    return setfragment;
                case 2:
                    calfragment = MainFragmentCalibrate.newInstance(param1, param2);
                    return calfragment;
                case 3:
                    return MainFragmentRecords.newInstance(param1, param2);
                default:
                    // never happen
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.main);
                case 1:
                    return getString(R.string.main_settings);
                case 2:
                    return getString(R.string.main_calibrate);
                case 3:
                    return getString(R.string.main_records);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }
    }

    @Override
    public void onDestroy() {
        timerhandler.removeCallbacks(timerrunnable);

        if (dataFetcher != null)
            dataFetcher.stopThread();
        gApp.mSystemCtrl.SaveRunRecordToSQLLite(MainActivity.this, HKYApp.RUN_RECORD_END,"");

        super.onDestroy();

        //结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Masking with 0xFF turns the signed byte into 0..255 before formatting, and single digits get
     * a leading zero. For example, (byte)-1 gives "ff" and 10 gives "0a".
     */
    public static String byteToHex(final byte b) {
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Polls the device once a second until stopThread. It owns packetCount and missedPackets and
     * shares connection flags and device data with the UI through gApp.
     */
    public class dataFetcherThread extends Thread
    {
        /**
         * Stop flag: the loop runs while this still points at the running thread, and stopThread
         * sets it to null. volatile makes the change visible to this thread.
         */
        private volatile Thread blinker = this;
        /**
         * Consecutive failed reads; a successful read resets it.
         */
        private int missedPackets = 0;
        /**
         * Successful reads, used to spread the slower register reads over a cycle of 10.
         */
        private int packetCount = 0;

        /**
         * Called once on each change from disconnected to connected. It reads registers 01, 02,
         * 03, 04, 08 and 10 in order, with 25 ms gaps.
         */
        private void initReadRegs() {
            gApp.mSystemCtrl.CommReg01_R_OneTime();

            // Back-dates the shared start time by polaTimeS seconds just read from register 01.
            // For example, 120 gives the current time minus 120000 ms.
            gApp.PolaTime = Calendar.getInstance().getTimeInMillis() - gApp.stRAD2.polaTimeS * 1000;

            try {
                sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            gApp.mSystemCtrl.CommReg02_R_OneTime();
            try {sleep(25);} catch (InterruptedException e) {e.printStackTrace();}

            gApp.mSystemCtrl.CommReg03_R_OneTime();
            try {sleep(25);} catch (InterruptedException e) {e.printStackTrace();}

            gApp.mSystemCtrl.CommReg04_R_OneTime();
            try {sleep(25);} catch (InterruptedException e) {e.printStackTrace();}

            gApp.mSystemCtrl.CommReg08_R_OneTime();
            try {sleep(25);} catch (InterruptedException e) {e.printStackTrace();}

            gApp.mSystemCtrl.CommReg10_R_OneTime();

            // View updates must run on the UI thread; the subtitle shows the view-only notice only
            // for browse-only connections.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(gApp.bDeviceBrowseOnly) {
                        mTitleSub.setText(getString(R.string.ConnectedViewOnly));
                        gApp.showtips(getString(R.string.str_connection_viewonly));
                    }
                    else {
                        mTitleSub.setText("");
                    }
                }
            });
        }
        /**
         * Clearing blinker ends the loop, and interrupt wakes any sleep so the thread exits
         * without waiting for it.
         */
        public void stopThread() {
            blinker = null;
            this.interrupt();
        }
        public void run() {
            // Initial two-second delay before the first poll.
            try {
                sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread myThread = Thread.currentThread();
            // 循环读取数据，直到stopThread()被调用
            while (blinker == myThread) {
                try {
                    // While paused, the loop only sleeps, so the connection is not checked and no
                    // tokens are sent.
                    if (!gApp.gbQuaryingPause) {//主页暂停
                        gApp.UpdateConnectionInfo();
                        Log.d(TAG, "Fething Data.");
                        // A successful register 00 read counts as a received packet; any failure
                        // goes to the missed-packet branch.
                        if (gApp.mSystemCtrl.CommReg00_R_OneTime()) {
                            if(!gApp.bDeviceConnectionOk) {//断开->连接
                                gApp.bDeviceConnectionOk = true;
                                initReadRegs();
                                gApp.mSystemCtrl.SaveRunRecordToSQLLite(MainActivity.this, HKYApp.RUN_RECORD_CONNECT, gApp.gCurrentConnectedDeviceName);
                            }

                            // Until the electrode passes the check (isAvailable is 1), every
                            // packet re-runs the decrypt-and-compare step; afterwards only the
                            // cheaper register 12/13 reads run.
                            if(gApp.bDeviceConnectionOk) {
                                if(gApp.eleDataStruct.isAvailable != 1) {

                                    try {
                                        // Reads registers 11 and 13 with 200 ms gaps; from them
                                        // the check below uses eleCipher.
                                        gApp.mSystemCtrl.CommReg11_R_OneTime();
                                        Thread.sleep(200);
                                        gApp.mSystemCtrl.CommReg13_R_OneTime();
                                        Thread.sleep(200);

                                        // Decrypts eleCipher with the public key loaded from the
                                        // "pub128.pem" asset. The check passes only if exactly 8
                                        // bytes come back and each equals the matching elePlains
                                        // byte.
                                        byte[] plains = RSAUtils.decryptDataByPubkey(gApp.eleDataStruct.eleCipher, RSAUtils.getPublicKeyFromAssets(MainActivity.this, "pub128.pem"));
                                        boolean isok = false;
                                        if(plains != null && plains.length == 8) {
                                            isok = true;
                                            for (byte inc = 0; inc < 8; inc++) {
                                                if (plains[inc] != gApp.eleDataStruct.elePlains[inc]) {
                                                    isok = false;
                                                    break;
                                                }
                                            }
                                        }

                                        // The result is stored as 1 or 0 and then written to the
                                        // device through register 12.
                                        gApp.eleDataStruct.isAvailable = (byte)(isok ? 1 : 0);
                                        gApp.mSystemCtrl.CommReg12_W_OneTime();
                                        Thread.sleep(200);
                                        if(isok) {
                                            gApp.mSystemCtrl.CommReg15_R_OneTime();
                                            Thread.sleep(200);

                                            // Both -1 means the pair is unread, so the warning
                                            // flags are re-armed. Otherwise a non-matching pair
                                            // sends "eleTypeErr" if senType is a known value other
                                            // than 1, or "eleInsErr" if insCode is a known value
                                            // other than 258.
                                            if(gApp.eleDataStruct.insCode == -1 && gApp.eleDataStruct.senType == -1){
                                                isEleInsDialogFirstShow = true;
                                                isEleTpDialogFirstShow = true;
                                            }else
                                            if(!(gApp.eleDataStruct.insCode == 258 && gApp.eleDataStruct.senType == 1)) {
                                                if(gApp.eleDataStruct.senType != 1 && gApp.eleDataStruct.senType != -1 && gApp.eleDataStruct.insCode != -1) {
                                                    Message msg = new Message();
                                                    msg.obj = "eleTypeErr";
                                                    dataHandler.sendMessage(msg);
                                                }
                                                else
                                                    if(gApp.eleDataStruct.insCode != 258 && gApp.eleDataStruct.insCode != -1 && gApp.eleDataStruct.senType != -1) {
                                                        Message msg = new Message();
                                                        msg.obj = "eleInsErr";
                                                        dataHandler.sendMessage(msg);
                                                    }
                                            } else {
                                                // A matching pair re-arms both warnings, so a later
                                                // mismatch can show its dialog again.
                                                isEleInsDialogFirstShow = true;
                                                isEleTpDialogFirstShow = true;
                                            }
                                            Log.d(TAG, gApp.eleDataStruct.senType + "  " + gApp.eleDataStruct.insCode);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    // After the check has passed, register 12 is read each packet,
                                    // and register 13 as well while the pair does not match.
                                    gApp.mSystemCtrl.CommReg12_R_OneTime();
                                    if (gApp.eleDataStruct.insCode != 258 || gApp.eleDataStruct.senType != 1) {
                                        gApp.mSystemCtrl.CommReg13_R_OneTime();
                                    }
                                    // Only sets the subtitle when it would change, avoiding a
                                    // redundant text update every second.
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (gApp.bDeviceBrowseOnly) {
                                                if (!mTitleSub.getText().equals(getString(R.string.ConnectedViewOnly)))
                                                    mTitleSub.setText(getString(R.string.ConnectedViewOnly));
                                            } else {
                                                if (!mTitleSub.getText().equals(""))
                                                    mTitleSub.setText("");
                                            }
                                        }
                                    });
                                }
                            }

                            // Spreads slower reads over a cycle of 10 packets: packets 0, 10, 20
                            // read register 08; packets 5, 15 read register 01; other packets read
                            // register 01 only while gbQuaryingMore is set.
                            if (packetCount % 10 == 0) {//每10次采样读一次寄存器08
                                sleep(25);
                                gApp.mSystemCtrl.CommReg08_R_OneTime();
                            }else
                            if (packetCount % 10 == 5) {//每10次采样读一次寄存器01
                                sleep(25);
                                gApp.mSystemCtrl.CommReg01_R_OneTime();
                            }else
                            if (gApp.gbQuaryingMore) {//其余每次都读寄存器01
                                sleep(25);
                                gApp.mSystemCtrl.CommReg01_R_OneTime();
                            }

                            // Any success resets the failure count, so only three failures in a
                            // row mark a disconnect.
                            missedPackets = 0;//success
                            packetCount++;

                            //更新当前设备名称，以免设备名称不一致
                            gApp.gCurrentHKYDeviceName = gApp.gCurrentConnectedDeviceName;
                            // Every successful packet sends "NewData", including the first one
                            // after reconnecting.
                            Message msg = new Message();
                            msg.obj = "NewData";
                            dataHandler.sendMessage(msg);

                        }else {
                            missedPackets++;//失败累计3次
                            // Equality means the change to disconnected happens only on the third
                            // miss in a row. Later misses still send "NoData" but do not repeat
                            // the record or tip.
                            if(missedPackets == 3 && gApp.bDeviceConnectionOk) {//连接->断开
                                gApp.bDeviceConnectionOk = false;

                                // The disconnect record and tip happen only when the connected
                                // name differs from the last name a successful packet copied into
                                // gCurrentHKYDeviceName.
                                if(!gApp.gCurrentConnectedDeviceName.equals(gApp.gCurrentHKYDeviceName)){
                                    gApp.mSystemCtrl.SaveRunRecordToSQLLite(MainActivity.this, HKYApp.RUN_RECORD_DISCONNECT, "");
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gApp.showtips(getString(R.string.str_disconnect_tips));
                                            Log.d(TAG, getString(R.string.str_disconnect_tips));
                                        }
                                    });
                                }
                            }
                            Message msg = new Message();
                            msg.obj = "NoData";
                            dataHandler.sendMessage(msg);
                        }
                    }

                    // The one-second pace applies to paused, successful and failed passes alike.
                    // An interrupt here is caught below, and the loop then rechecks blinker.
                    sleep(1000);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupt Fething Thread.");
                }
            }
            Log.d(TAG, "Quit Fething Thread.");
        }
    }

    /**
     * Runs on its own thread. It resets the shared parameter structure to fixed defaults, stores
     * default password and auto-save settings, and writes registers 02, 03, 04 and 08 to the
     * device.
     */
    public void DoRecovery() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Pauses polling so register writes do not overlap the fetch thread's reads;
                // polling is resumed at the end whether or not the writes succeeded.
                gApp.gbQuaryingPause = true;

                gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn = 0;
                gApp.stru_SysPara.stru_PolePara.polaIUpperLimit = HKYApp.POLA_DEFAULTI;
                gApp.stru_SysPara.stru_PolePara.compensateStyle = 0;
                gApp.stru_SysPara.stru_PolePara.manualCompT = 250;
                gApp.stru_SysPara.stru_PolePara.atmosCompensateStyle = 0;
                gApp.stru_SysPara.stru_PolePara.atmos = 1013;
                gApp.stru_SysPara.stru_PolePara.saltComp = 0;
                gApp.stru_SysPara.stru_PolePara.pZero = 0;
                gApp.stru_SysPara.stru_PolePara.autoSaveTime = 5;
                gApp.stru_SysPara.stru_PolePara.calAutoSteady = 0;

                gApp.stru_SysPara.stru_PolePara.poleLowZero = 0.000f;
                gApp.stru_SysPara.stru_PolePara.poleLowSlope = 4.24f;
                gApp.stru_SysPara.stru_PolePara.poleZeroUA = 0;//偏置电流
                gApp.stru_SysPara.stru_PolePara.poleIk = 1000;//电极电流系数
                gApp.stru_SysPara.stru_PolePara.poleTkFactor = 1003;//电极温度系数
                gApp.stru_SysPara.stru_PolePara.pressureSlope = 18.6f;
                gApp.stru_SysPara.stru_PolePara.samI_O = 0.0f;
                gApp.stru_SysPara.stru_PolePara.samC_O = 0.0f;
                gApp.stru_SysPara.stru_PolePara.samSlope_O = 0.0f;
                gApp.stru_SysPara.stru_PolePara.fpTZero_U = HKYApp.NTC30K_ZERO;
                gApp.stru_SysPara.stru_PolePara.fpTR_U = HKYApp.NTC30K_REFR;
                gApp.stru_SysPara.stru_PolePara.dsZeroUv1_U = 63281;
                gApp.stru_SysPara.stru_PolePara.dsZeroUv2_U = 63281;
                gApp.stru_SysPara.iPoleV_O2 = HKYApp.DA_O2;

                // The settings fragment shows the reset values; this reads setfragment on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setfragment.UpdateDisplaySettings();
                    }
                });

                boolean bCommFlag = false;

                // The stored parameters are reset before any register write, so they change even
                // if the device writes fail later.
                gApp.mSystemCtrl.WriteParam(MainActivity.this, "PASSWORD","0000");
                gApp.mSystemCtrl.WriteParam(MainActivity.this, "AUTO_SAVE","0"); //Disable auto-save at first.
                gApp.mSystemCtrl.WriteParam(MainActivity.this, "AUTO_VAL","5");

                gApp.autoSaveEnable = 0;
                gApp.autoSaveVal = 5;

                // 依次写入寄存器，任一失败则停止
                if (gApp.mSystemCtrl.CommReg02_W_OneTime()) {
                    // Each write runs only if the one before succeeded, with 25 ms gaps; the first
                    // failure sets bCommFlag and skips the rest.
                    try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
                    if (gApp.mSystemCtrl.CommReg03_W_OneTime()) {
                        try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
                        if (gApp.mSystemCtrl.CommReg04_W_OneTime()) {
                            try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
                            if (gApp.mSystemCtrl.CommReg08_W_OneTime()) {
                                try {Thread.sleep(25);} catch (InterruptedException e) {e.printStackTrace();}
                            } else bCommFlag = true;
                        } else bCommFlag = true;
                    } else bCommFlag = true;
                } else bCommFlag = true;

                if (bCommFlag) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gApp.showtips(getString(R.string.failed_write_reg));
                        }
                    });
                }

                gApp.gbQuaryingPause = false;
            }
        }).start();
    }

    /**
     * Browse-only connections cannot write registers, so recovery is refused with a tip instead of
     * a dialog.
     */
    private void RecoveryDialog(String str) {
        if(gApp.bDeviceBrowseOnly) {
            gApp.showtips(getString(R.string.str_connection_viewonly_tips));
        }
        else {
            new GeneralDialog(MainActivity.this, GeneralDialog.DIALOG_DO_RECOVERY, str).show();
        }
    }

    /**
     * Tab taps: when no one is logged in, settings, calibration and records each open a password
     * screen with their own code, and the tab switch then happens in onActivityResult. The main
     * tab is never locked.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saved before the login check, so onActivityResult knows which tab to open once a
            // password is accepted.
            newID = view.getId();

            if (gApp.mSystemCtrl.UserLoginOK == 0) { //No auth.
                if (newID == R.id.tv_main_settings) {
                    Intent settings_intent = new Intent(MainActivity.this, PasswordActivity.class);
                    String strPasswordTips = getString(R.string.tips_password);
                    settings_intent.putExtra("TITLE", strPasswordTips);
                    bFactoryEntrance = false;
                    startActivityForResult(settings_intent, password_login_rcode1);
                    return;
                } else
                if (newID == R.id.tv_main_calibrate) {
                    Intent settings_intent = new Intent(MainActivity.this, PasswordActivity.class);
                    String strPasswordTips = getString(R.string.tips_password);
                    settings_intent.putExtra("TITLE", strPasswordTips);
                    bFactoryEntrance = false;
                    startActivityForResult(settings_intent, password_login_rcode2);
                    return;
                } else
                if (newID == R.id.tv_main_records) {
                    Intent settings_intent = new Intent(MainActivity.this, PasswordActivity.class);
                    String strPasswordTips = getString(R.string.tips_password);
                    settings_intent.putExtra("TITLE", strPasswordTips);
                    bFactoryEntrance = false;
                    startActivityForResult(settings_intent, password_login_rcode3);
                    return;
                }
            }

            // Tapping the tab already showing does nothing, leaving the polling state and title as
            // they are.
            if (newID == currentId) return;
            changeSelect(view.getId());
            changeFragment(view.getId());

            currentId = view.getId();
        }
    };
}
