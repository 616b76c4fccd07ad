/*
 * Lists nearby Wi-Fi access points whose SSID starts with HKY258_, marks the one the phone is
 * joined to, and lets the user connect to another or send commands to the connected one.
 * init(true) enables Wi-Fi, registers mWifiScanReceiver and starts a scan behind a progress
 * dialog; the receiver fills the list through MyAdapter and unregisters itself. Confirming the
 * connect prompt calls DoConnect, whose WifiConnector result posts to inithandler, which redraws
 * the list from cached scan results without scanning. waitingDialog is shared by the scan and
 * connect phases.
 */
package com.obvolio.www.hk258;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class FindDeviceActivity extends AppCompatActivity {
    private static final String TAG = "FindDeviceActivity";
    private ProgressDialog waitingDialog;
    private WifiManager wifiManager;
    private String strCurrentBSSID;
    /**
     * Value sent with the next beep command; it flips between 1 and 0 after each send.
     */
    private int beepon = 1;
    /**
     * Adapter currently shown in the list; replaced on every scan or refresh and read by the
     * context menu to find the connected row.
     */
    private MyAdapter currentAdapter;
    private HKYApp gApp;
    private WifiConnector mconnector;
    /**
     * Row index and adapter captured when the connect prompt opens, so DoConnect uses the list the
     * user picked from even if a later scan replaces currentAdapter.
     */
    private int connectposition = -1;
    private MyAdapter connectAdapter;
    /**
     * Tracks whether mWifiScanReceiver is registered, so init(true) does not register it twice and
     * onDestroy unregisters only when needed.
     */
    private boolean scanReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);

        gApp = (HKYApp) getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.find_device_title));

        // Makes the overflow menu appear even on devices with a hardware menu key.
        forceShowOverflowMenu();

        // Starts the first scan on entry; this also creates waitingDialog before the connect
        // listener below can use it.
        init(true);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                TextView textView = (TextView) view.findViewById(R.id.textView);
                TextView textView2 = (TextView) view.findViewById(R.id.textView2);
                String checkstr = getString(R.string.ConnectedDevice);
                String hotname = textView.getText().toString();
                // A row counts as connected when its status text contains the ConnectedDevice
                // string, which only getView writes; such rows open the device context menu
                // instead of the connect prompt.
                if (textView2.getText().toString().indexOf(checkstr) == -1) {
                    ReConnectDialog(getString(R.string.str_notice), getString(R.string.str_connect0) + hotname + "?", i);
                } else {
                    view.showContextMenu();
                }
            }
        });
        registerForContextMenu(listView);

        mconnector = new WifiConnector(this, new WifiConnector.WifiConnectListener() {
            @Override
            public void OnWifiConnectCompleted(boolean result) {
                // Closes the connecting dialog created by DoConnect whatever the outcome.
                if (waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }

                if (result) {
                    // Success refreshes the list from cached scan results so the new connection is
                    // marked; failure leaves the list as it was.
                    inithandler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        switch (v.getId()) {
            case R.id.listView: {
                // The device menu is inflated only when the pressed row is the one getView last
                // marked as connected.
                if (currentAdapter.ConnectedPosition == info.position) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.menu_device, menu);
                }
            }
            break;
            default:
                break;
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_beep: {
                // Sends the current beepon value, then flips it, so presses alternate 1, 0, 1.
                gApp.mSystemCtrl.doSendBeepCmd(this, beepon);
                if (beepon == 1) {
                    beepon = 0;
                } else {
                    beepon = 1;
                }
                gApp.showtips(getString(R.string.find_device));
            }
            break;
            case R.id.menu_delete:
                // Disconnects the current network and rescans, so the list loses its connected
                // mark.
                mconnector.disconnect(FindDeviceActivity.this);
                init(true);
                break;

            default:
                return super.onContextItemSelected(item);
        }


        return true;
    }


    private void forceShowOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on the private static sHasPermanentMenuKey of ViewConfiguration; setting
            // it false makes the action bar treat the device as lacking a menu key. Any failure,
            // such as the field being absent, is printed and ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取WIFI列表
    private void init(boolean scan) {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        openWifi();
        if (scan) {
            IntentFilter wifiScanFilter = new IntentFilter();
            wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            if (!scanReceiverRegistered) {
                this.registerReceiver(mWifiScanReceiver, wifiScanFilter);
                scanReceiverRegistered = true;
            }

            // Results arrive asynchronously through mWifiScanReceiver, which fills the list,
            // closes this dialog and unregisters itself.
            wifiManager.startScan();

            waitingDialog = new ProgressDialog(this);
            waitingDialog.setCancelable(false);
            waitingDialog.setMessage(getResources().getString(R.string.ScanningTips));
            // Back closes the dialog even though it is not cancelable; returning false leaves the
            // key event unconsumed.
            waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        waitingDialog.dismiss();
                    }
                    return false;
                }
            });
            waitingDialog.show();
        } else {
            Log.d(TAG, "init list without scan");
            // Reads the results of the last scan without waiting for a new one; this path is taken
            // after a connect succeeds.
            List<ScanResult> list = wifiManager.getScanResults();
            Log.d(TAG, "getScanResults ok, size  = " + (list == null ? "null" : String.valueOf(list.size())));
            ListView listView = (ListView) findViewById(R.id.listView);
            Log.d(TAG, "findViewById ok");
            if (list == null) {
                gApp.showtips(getString(R.string.str_wifi0));
            } else {
                currentAdapter = new MyAdapter(this, list);
                Log.d(TAG, "new MyAdapter ok");
                listView.setAdapter(currentAdapter);
                Log.d(TAG, "setAdapter ok");
            }
        }
    }


    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> list = wifiManager.getScanResults();

                ListView listView = (ListView) findViewById(R.id.listView);

                if (list == null) {
                    gApp.showtips(getString(R.string.str_wifi0));
                } else {
                    currentAdapter = new MyAdapter(FindDeviceActivity.this, list);
                    listView.setAdapter(currentAdapter);
                }

                // Closes the scanning dialog unless back already dismissed it.
                if (waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
                // Unregisters after one batch, so each refresh must go through init(true) to
                // register again; the flag is cleared to match.
                unregisterReceiver(this);
                scanReceiverRegistered = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters if a scan was still pending when the screen closed, since otherwise the
        // receiver removes itself only when results arrive.
        if (scanReceiverRegistered) {
            unregisterReceiver(mWifiScanReceiver);
            scanReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Any message, whatever its what value, reloads the list without scanning; the handler is
     * built with the activity on the UI thread, so the list is touched there whichever thread
     * sends the message.
     */
    public Handler inithandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            init(false);
        }
    };

    /**
     * Filters the scan list in place to this device's networks and draws one row per remaining
     * entry, recording which row matches the current connection.
     */
    public class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public List<ScanResult> list;
        /**
         * Set only by getView, so it is known once the connected row has been drawn; -1 means none
         * seen yet.
         */
        public int ConnectedPosition = -1;

        public MyAdapter(Context context, List<ScanResult> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;

            ConnectedPosition = -1;
            // Removes entries from the passed list itself. An SSID is kept only if it is longer
            // than 8 characters and its first 7 are HKY258_: HKY258_AB stays, while HKY258_A (8
            // characters) and other names go.
            for (Iterator<ScanResult> iter = this.list.iterator(); iter.hasNext(); ) {
                String hotstr = iter.next().SSID;
                if (hotstr.length() > 8) {
                    if (!(hotstr.substring(0, 7).equals("HKY258_"))) {
                        iter.remove();
                    }
                } else {
                    iter.remove();
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the ScanResult; callers read the list field for the
            // data.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated every time; the recycled view passed in is ignored.
            view = inflater.inflate(R.layout.item_device_list, null);
            ScanResult scanResult = list.get(i);

            TextView txt_name = (TextView) view.findViewById(R.id.textView);
            TextView txt_status = (TextView) view.findViewById(R.id.textView2);

            // Compares BSSIDs case-insensitively with the current connection to mark the joined
            // device.
            WifiInfo info = wifiManager.getConnectionInfo();
            strCurrentBSSID = info.getBSSID();
            if (scanResult.BSSID.equalsIgnoreCase(strCurrentBSSID)) {
                String strSSID = getString(R.string.find_device_name) + gApp.GetNameFromSsid(scanResult.SSID);
                txt_name.setText(strSSID);

                String str = getString(R.string.ConnectedDevice);
                txt_status.setText(str);
                ConnectedPosition = i;
            } else {
                String strSSID = getString(R.string.find_device_name) + gApp.GetNameFromSsid(scanResult.SSID);
                txt_name.setText(strSSID);
                txt_status.setText("");
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // Level is a negative dBm value and its magnitude picks the icon: -75 gives 75, above
            // 70 but not 80, so signal_2; above 100 gives signal_0 and 60 or less gives signal_4.
            int lv = Math.abs(scanResult.level);

            if (lv > 100) {
                imageView.setImageResource(R.drawable.stat_sys_wifi_signal_0);
            } else if (lv > 80) {
                imageView.setImageResource(R.drawable.stat_sys_wifi_signal_1);
            } else if (lv > 70) {
                imageView.setImageResource(R.drawable.stat_sys_wifi_signal_2);
            } else if (lv > 60) {
                imageView.setImageResource(R.drawable.stat_sys_wifi_signal_3);
            } else {
                imageView.setImageResource(R.drawable.stat_sys_wifi_signal_4);
            }

            return view;
        }
    }

    private void openWifi() {
        // Does nothing when Wi-Fi is already on.
        if (wifiManager.isWifiEnabled()) {
            return;
        }

        wifiManager.setWifiEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_refresh: {
                // Refresh always starts a new scan.
                init(true);
                break;
            }
            case android.R.id.home:
                // it's for the back button clicked on the toolbar. It just do the same stuff as back button of phone does.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        setOverflowIconVisible(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    private void setOverflowIconVisible(int featureId, Menu menu) {
        // Only the action bar's menu is changed, and only when its class's simple name is
        // MenuBuilder.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    // Invokes setOptionalIconsVisible(true) by reflection so item icons appear in
                    // the overflow list; errors are logged and the menu opens without icons.
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.d("OverflowIconVisible", e.getMessage());
                }
            }
        }
    }


    private void ReConnectDialog(String StrTitle, String StrTips, int postition) {
        // Opens the connect confirmation, whose yes button calls DoConnect.
        GeneralDialog mGeneralDialog = new GeneralDialog(this, GeneralDialog.DIALOG_CONNECT_DEVICE, StrTips);
        // Stores the row index and its list, which DoConnect reads once the user confirms.
        connectposition = postition;
        connectAdapter = currentAdapter;
        mGeneralDialog.show();
    }

    /**
     * Called from GeneralDialog after the user confirms; connectposition and connectAdapter must
     * already be set by ReConnectDialog.
     */
    public void DoConnect() {
        ScanResult scanResult = connectAdapter.list.get(connectposition);
        String SSID = scanResult.SSID;
        String capabilities = scanResult.capabilities;
        // Checks WPA2 before WPA because a WPA2 capabilities string also contains WPA; for example
        // [WPA2-PSK-CCMP] gives WPA2, [WEP] gives WEP, and no match stays OPEN.
        WifiConnector.SecurityMode mode = WifiConnector.SecurityMode.OPEN;
        if (capabilities.contains("WPA2")) {
            mode = WifiConnector.SecurityMode.WPA2;
        } else if (capabilities.contains("WPA")) {
            mode = WifiConnector.SecurityMode.WPA;
        } else if (capabilities.contains("WEP")) {
            mode = WifiConnector.SecurityMode.WEP;
        }
        String password = "1234567890H";
        // Connection runs through WifiConnector; the listener set in onCreate closes the dialog
        // below and refreshes on success.
        mconnector.connect(SSID, password, mode);

        // Replaces the scan dialog reference, so the connect listener dismisses this one.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setMessage(getResources().getString(R.string.ConnectingTips));
        waitingDialog.show();
    }
}
