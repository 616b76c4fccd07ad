package com.obvolio.www.hk258;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import meter.MeterStandIn;

/**
 * The host's part for the tests and the start: the meter stand-in with the shipped state, the
 * phone on the meter's Wi-Fi (gateway 127.0.0.1), MainActivity with its permissions granted.
 */
public final class MeterSupport {
    public static final String SSID = "HKY258_1a2b3c4d";
    public static final String BSSID = "02:1a:2b:3c:4d:5e";

    private MeterSupport() {
    }

    public static MeterStandIn startMeter() throws IOException {
        MeterStandIn meter = new MeterStandIn("stubs/meter/meter-start.txt");
        meter.start();
        return meter;
    }

    /** The phone has joined the network; its gateway is the meter. */
    public static void joinNetwork(String ssid, String bssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, low byte first as Android keeps it
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Launches MainActivity and grants its INTERNET request, which starts the data fetcher. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        return controller;
    }

    /** As launchMain, logged in (UpdateLoginState allows ten minutes), once the fetcher has connected. */
    public static ActivityController<MainActivity> launchMainLoggedIn() {
        HKYApp app = (HKYApp) RuntimeEnvironment.getApplication();
        app.mSystemCtrl.WriteParam(app, "LoginTimestamp", "" + System.currentTimeMillis());
        ActivityController<MainActivity> controller = launchMain();
        if (!runUntil(() -> app.bDeviceConnectionOk, 8000)) {
            throw new AssertionError("meter not connected");
        }
        return controller;
    }

    /** Joins the meter's network and opens the calibrate tab of a logged-in MainActivity. */
    public static ActivityController<MainActivity> launchCalibrateTab() {
        joinNetwork(SSID, BSSID);
        ActivityController<MainActivity> controller = launchMainLoggedIn();
        controller.get().findViewById(R.id.tv_main_calibrate).performClick();
        return controller;
    }

    /** Destroys MainActivity, whose onDestroy stops the data fetcher, and waits for the fetcher to end. */
    public static void finish(ActivityController<MainActivity> controller) throws InterruptedException {
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MainActivity.dataFetcherThread) {
                thread.join(5000);
            }
        }
    }

    /** Lets real time pass while the main looper runs what the app's threads post. */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs until the condition holds, for at most maxMillis; returns whether it held. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            runFor(100);
        }
        return condition.getAsBoolean();
    }
}
