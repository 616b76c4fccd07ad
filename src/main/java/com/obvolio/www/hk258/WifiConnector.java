/*
 * Builds a WifiConfiguration for the SSID and security mode, replaces any saved network with the
 * same SSID, and asks the system to join it. A network-state receiver and a timeout Runnable both
 * check mTargetSSID. Whichever runs first while it is still set calls complete, which clears it,
 * cancels the timer, unregisters the receiver and reports. The receiver is registered without a
 * handler and the Handler uses the main looper, so both run on the main thread and the first one
 * to run is the only one that reports. mTargetSSID holds a single target, so one connect runs at a
 * time.
 */
package com.obvolio.www.hk258;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Joins a Wi-Fi network and tells the listener once, on the main thread, whether the phone got on
 * it (true) or gave up after CONNECT_TIMEOUT_MS (false).
 */
public class WifiConnector {
    private static final long CONNECT_TIMEOUT_MS = 20000;

    public interface WifiConnectListener {
        void OnWifiConnectCompleted(boolean result);
    }

    public enum SecurityMode { OPEN, WEP, WPA, WPA2 }

    private Context mContext;
    private WifiConnectListener mListener;
    private WifiManager mWifiManager;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // Quoted SSID of the network being joined; null while no connect is pending.
    private String mTargetSSID;

    public WifiConnector(Context context, WifiConnectListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public void connect(String ssid, String password, SecurityMode mode) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID and keys are wrapped in quotes, which WifiConfiguration takes to mean plain
        // text.
        config.SSID = "\"" + ssid + "\"";
        switch (mode) {
            case WEP:
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // Allows both open and shared-key authentication, using key index 0.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WPA:
            case WPA2:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        // Set before the receiver is registered, so a broadcast that arrives at once can already
        // be matched.
        mTargetSSID = config.SSID;
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration existing : configs) {
                if (config.SSID.equals(existing.SSID)) {
                    // Removes every saved entry with the same SSID, so that no saved entry for it
                    // remains besides the one added below.
                    mWifiManager.removeNetwork(existing.networkId);
                }
            }
        }
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            // The caller shows its waiting dialog after connect returns, so fail later, not here.
            mHandler.post(mTimeout);
            return;
        }
        mWifiManager.enableNetwork(netId, true);
        mWifiManager.reconnect();
        // When it fires, the timer reports false only if no broadcast has completed the connect
        // first.
        mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT_MS);
    }

    /** Leaves the current network. */
    public void disconnect(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // A network id of -1 means the phone is not on a saved network, so there is nothing to
        // disable.
        if (info != null && info.getNetworkId() != -1) {
            wifi.disableNetwork(info.getNetworkId());
        }
        wifi.disconnect();
    }

    private void complete(boolean result) {
        mTargetSSID = null;
        mHandler.removeCallbacks(mTimeout);
        // Runs once per connect, because both callers check mTargetSSID first and this method
        // clears it.
        mContext.unregisterReceiver(mReceiver);
        mListener.OnWifiConnectCompleted(result);
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (mTargetSSID != null) {
                complete(false);
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (mTargetSSID == null || networkInfo == null || !networkInfo.isConnected()) {
                return;
            }
            WifiInfo info = mWifiManager.getConnectionInfo();
            // getSSID returns the name in quotes, like mTargetSSID. Joining a different network is
            // ignored, so the connect then ends by timeout.
            if (info != null && mTargetSSID.equals(info.getSSID())) {
                complete(true);
            }
        }
    };
}
