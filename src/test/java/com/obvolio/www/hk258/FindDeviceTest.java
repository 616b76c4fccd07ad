/*
 * Exercises FindDeviceActivity as reached from MainActivity's find button: the location-permission
 * grant, the scan that fills the list, connecting through a WifiManager configuration, the timeout
 * that gives up, and the connected row's menu. openFindDevice sets the fields find, wifi and
 * listView that the other helpers use, so every test calls it first. Scan results and connection
 * changes are injected through shadow state and broadcasts. The main looper is then advanced with
 * idle so that posted work and timeouts run.
 */
package com.obvolio.www.hk258;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import meter.MeterStandIn;

/** Find device: the scan list, connecting (and giving up), beep and disconnect on the connected row. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceTest {
    /**
     * Only the test that talks to the meter sets this field; it stays null in the others, hence
     * the null checks in tearDown.
     */
    private MeterStandIn meter;
    private ActivityController<MainActivity> main;
    private ActivityController<FindDeviceActivity> findController;
    private FindDeviceActivity find;
    private WifiManager wifi;
    private ListView listView;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (meter != null) {
            meter.stop();
        }
    }

    @Test
    public void scanConnectBeepAndDisconnect() throws Exception {
        meter = MeterSupport.startMeter();
        openFindDevice();
        // Only the two HKY258_ networks, with their device numbers (0x1a ^ 0xac, 0x7f ^ 0xac) and signal.
        assertEquals(2, listView.getCount());
        // The status column stays empty until a connection is reported.
        assertRow(0, "182", "", R.drawable.stat_sys_wifi_signal_4);
        assertRow(1, "211", "", R.drawable.stat_sys_wifi_signal_2);

        Dialog connecting = confirmConnect(0);
        // The activity enabled a network for the clicked row. Its configuration carries the quoted
        // SSID, and WPA_PSK because that scan entry is WPA2.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(netId);
        assertEquals("\"" + MeterSupport.SSID + "\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // The network answers: the phone is on it.
        MeterSupport.joinNetwork(MeterSupport.SSID, MeterSupport.BSSID);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(netId);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        find.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling lets the receiver's work run: the progress dialog closes and row 0 shows
        // ConnectedDevice, while row 1 is unchanged.
        idle(100);
        assertFalse(connecting.isShowing());
        assertRow(0, "182", find.getString(R.string.ConnectedDevice), R.drawable.stat_sys_wifi_signal_4);
        assertRow(1, "211", "", R.drawable.stat_sys_wifi_signal_2);

        // The connected row's context menu: beep on, beep off, then disconnect.
        chooseFromRowMenu(0, 0);
        // Menu item 0 toggles the beep. The meter's output 9 receives 1 the first time and 0 the
        // second time.
        assertArrayEquals(new byte[]{1}, meter.getOutput(9));
        chooseFromRowMenu(0, 0);
        assertArrayEquals(new byte[]{0}, meter.getOutput(9));
        // Beeping leaves the network enabled; only item 1 disables it.
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
        chooseFromRowMenu(0, 1);
        assertFalse(shadowOf(wifi).isNetworkEnabled(netId));
    }

    @Test
    public void connectThatNeverCompletesGivesUp() {
        openFindDevice();
        Dialog connecting = confirmConnect(1);
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        // The [ESS] row has no security, so it is configured with KeyMgmt NONE.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Nothing answers the connection. The dialog is still up after 19.9 s and gone after 20.1
        // s, so the give-up timeout lies between the two, and the row gets no status.
        idle(19900);
        assertTrue(connecting.isShowing());
        idle(200);
        assertFalse(connecting.isShowing());
        assertRow(1, "211", "", R.drawable.stat_sys_wifi_signal_2);
    }

    @Test
    public void scanReceiverIsReleasedAndYesConnectsTheClickedNetwork() {
        openFindDevice();
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Once the first scan has been answered, no receiver for scan results is left registered.
        assertTrue(shadowOf(find.getApplication()).getReceiversForIntent(scanned).isEmpty());

        // Refresh, leave its dialog by back and click row 1; the scan ends before yes, with a
        // new network listed first.
        shadowOf(find).clickMenuItem(R.id.menu_refresh);
        // Back closes the refresh's scanning dialog while the scan is still pending.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The new results list a new network first, which moves the network that was at row 1 when
        // clicked down to row 2.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("HKY258_00000001", "02:00:00:00:00:01", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance(MeterSupport.SSID, MeterSupport.BSSID, "[WPA2-PSK-CCMP]", -55, 2437),
                ShadowScanResult.newInstance("HKY258_7f000001", "02:7f:00:00:00:01", "[ESS]", -75, 2462))));
        idle(100);
        assertEquals(3, listView.getCount());
        // Yes connects HKY258_7f000001, the network that was clicked, not the one that sits at row
        // 1 after the list refreshed.
        confirm.findViewById(R.id.btn_yes).performClick();
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"HKY258_7f000001\"", config.SSID);

        // A refresh still waiting when the screen closes is released with it.
        shadowOf(find).clickMenuItem(R.id.menu_refresh);
        // Destroying the screen while a refresh is pending must unregister that refresh's receiver
        // as well.
        findController.pause().stop().destroy();
        assertTrue(shadowOf(find.getApplication()).getReceiversForIntent(scanned).isEmpty());
    }

    /** MainActivity's find button, location granted as a device would, then a scan answered. */
    private void openFindDevice() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.findViewById(R.id.toolbarbtn2).performClick();
        // The find button first requests coarse location. The grant is handed back by calling
        // onRequestPermissionsResult directly, because the shadow does not answer the request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindDeviceActivity.class.getName(), intent.getComponent().getClassName());
        // FindDeviceActivity is built from the started intent. It shows a scanning dialog until
        // scan results arrive.
        findController = Robolectric.buildActivity(FindDeviceActivity.class, intent).setup();
        find = findController.get();
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());

        wifi = (WifiManager) find.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("OfficeNet", "02:00:00:00:00:09", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance(MeterSupport.SSID, MeterSupport.BSSID, "[WPA2-PSK-CCMP]", -55, 2437),
                ShadowScanResult.newInstance("HKY258_7f000001", "02:7f:00:00:00:01", "[ESS]", -75, 2462))));
        // The scan-results broadcast makes the activity read the wifi results and fill the list;
        // idling lets it finish and dismiss the dialog.
        find.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(100);
        assertFalse(scanning.isShowing());
        listView = (ListView) find.findViewById(R.id.listView);
    }

    /** Clicks a row and says yes; returns the progress dialog shown while connecting. */
    private Dialog confirmConnect(int row) {
        // Clicks the row with its own view, passing the position as both position and id. The
        // confirm dialog's text must be str_connect0, then the row's name, then a question mark.
        listView.performItemClick(listView.getChildAt(row), row, row);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(find.getString(R.string.str_connect0) + text(listView.getChildAt(row), R.id.textView) + "?",
                text(confirm.getWindow().getDecorView(), R.id.txt_dia));
        confirm.findViewById(R.id.btn_yes).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting instanceof ProgressDialog && connecting.isShowing());
        return connecting;
    }

    private void chooseFromRowMenu(int row, int item) {
        listView.performItemClick(listView.getChildAt(row), row, row);
        // Clicking the connected row opens an AlertDialog list, and item selects the action from
        // it.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle(100);
    }

    private void assertRow(int row, String number, String status, int signal) {
        View view = listView.getChildAt(row);
        assertEquals(find.getString(R.string.find_device_name) + number, text(view, R.id.textView));
        assertEquals(status, text(view, R.id.textView2));
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        // The icon is compared by the resource it was created from, so each signal level must map
        // to exactly one drawable.
        assertEquals(signal, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances Robolectric's paused main looper by the given time, which runs due messages,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
