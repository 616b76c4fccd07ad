package com.obvolio.www.hk258;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import meter.MeterStandIn;

/**
 * Starts the app with Robolectric as its host: the meter stand-in on 127.0.0.1, a Wi-Fi connection
 * to its network, MainActivity launched with its permission requests granted, ten seconds of
 * running; then prints the main screen and the run log and saves target/main-screen.png.
 * Run with `mvn -Pstart test`; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MeterStandIn meter = MeterSupport.startMeter();
        MeterSupport.joinNetwork(MeterSupport.SSID, MeterSupport.BSSID);
        MainActivity activity = MeterSupport.launchMain().get();
        MeterSupport.runFor(10000);

        System.out.println("Main screen:");
        int[] ids = {R.id.textView_maindata, R.id.textView_otherdata1, R.id.textView_otherdata2,
                R.id.textView_otherdata3, R.id.textView_otherdata4, R.id.textView_maintips,
                R.id.toolbar_title_end};
        for (int id : ids) {
            TextView tv = (TextView) activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + tv.getText());
        }

        HKYApp gApp = (HKYApp) activity.getApplication();
        System.out.println("Run log:");
        List<SysCtrl.RECORD_ITEM> items = gApp.mSystemCtrl.GetRunRecordFromSQLLite(activity, null, null);
        for (SysCtrl.RECORD_ITEM item : items) {
            System.out.println("  " + new Date(item.ts) + "  " + gApp.getRunRecordStr(activity, item.type, item.msg));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");

        meter.stop();
    }
}
