package com.obvolio.www.hk258;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

/** Update check against the update-server stand-in (python3 http.server on 127.0.0.1:80). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The python3 process serving the update directory; null until serve runs.
     */
    private Process server;
    /**
     * Gets the server's request lines, which the tests read to see which files were fetched.
     */
    private File serverLog;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // Taken through pause, stop and destroy so the activity's work ends before the server
            // goes away.
            main.pause().stop().destroy();
        }
        if (server != null) {
            server.destroy();
            // Waits for the process to exit so port 80 is released before the next test's serve.
            server.waitFor();
        }
    }

    @Test
    public void newerVersionIsDownloadedButNotInstalledWhenSignedOtherwise() throws Exception {
        // The download goes to external storage, which must read as mounted for it to start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve(new File("stubs/update"));
        startAndGrantCheck();
        // Polls the main looper for up to 5 s until the update notice appears.
        assertTrue(MeterSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) notice.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(main.get().getString(R.string.soft_update_title), title.getText().toString());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts a message; running one task on the main looper runs it, which shows
        // the download dialog and starts the download thread.
        shadowOf(Looper.getMainLooper()).runOneTask(); // its click message: the download starts
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download != notice && download.isShowing());
        ProgressBar bar = (ProgressBar) download.findViewById(R.id.update_progress);

        // The download thread fills download/hky.apk; the main looper has not yet run its finish.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/hky.apk");
        byte[] served = Files.readAllBytes(new File("stubs/update/dl/hky.apk").toPath());
        // The download runs on its own thread, so this waits in real time, at most 50 × 100 ms,
        // until the file is as long as the served one.
        for (int t = 0; t < 50 && apk.length() < served.length; t++) {
            Thread.sleep(100);
        }
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

        // The dialog closes only when the main looper runs the finish that the download thread
        // posted.
        assertTrue(MeterSupport.runUntil(() -> !download.isShowing(), 5000));
        assertEquals(100, bar.getProgress());
        // Its signature is not the app's: removed, no installer started.
        assertFalse(apk.exists());
        // Drains every activity started through the application; none may be the ACTION_VIEW that
        // would open the installer.
        for (Intent i; (i = shadowOf(main.get().getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        }
    }

    @Test
    public void equalVersionChangesNothing() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "dl").mkdir();
        Files.write(new File(dir, "dl/hky.txt").toPath(), "20041516\n".getBytes()); // the build stamp, as a line
        serve(dir);
        startAndGrantCheck();
        // The server log shows the request was served. One more second then gives the reply time
        // to reach the app and show any dialog.
        assertTrue(MeterSupport.runUntil(() -> log().contains("GET /dl/hky.txt"), 5000));
        MeterSupport.runFor(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreadableVersionShowsTheError() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "dl").mkdir();
        // Not a number, so the version cannot be compared and the check reports err_string1.
        Files.write(new File(dir, "dl/hky.txt").toPath(), "v2.0".getBytes());
        serve(dir);
        startAndGrantCheck();
        assertTrue(MeterSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dia);
        assertEquals(main.get().getString(R.string.err_string1), text.getText().toString());
    }

    /** MainActivity asks for storage five seconds after its start (no meter); answered as granted. */
    private void startAndGrantCheck() {
        // Advancing the main looper's clock by 5 s runs the delayed permission request without
        // waiting in real time.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        // One grant is given per requested permission; two are given here, so the request is
        // expected to hold two.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** Serves dir as the update server on 127.0.0.1:80 and waits until the port answers. */
    private void serve(File dir) throws Exception {
        // python3's http.server writes its request log to stderr. Merging stderr into this file,
        // unbuffered, makes each request visible as soon as it is served.
        serverLog = tmp.newFile();
        ProcessBuilder pb = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.1",
                "--directory", dir.getPath());
        pb.environment().put("PYTHONUNBUFFERED", "1");
        server = pb.redirectErrorStream(true).redirectOutput(serverLog).start();
        // Tries to connect up to 51 times, 100 ms apart, which is about 5 s, and rethrows the last
        // failure.
        for (int t = 0; ; t++) {
            try (Socket s = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException e) {
                if (t == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Turns the IOException into an AssertionError so log() can be called inside the lambdas
     * passed to runUntil.
     */
    private String log() {
        try {
            return new String(Files.readAllBytes(serverLog.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
