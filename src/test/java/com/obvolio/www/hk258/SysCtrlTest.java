package com.obvolio.www.hk258;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SysCtrlTest {
    private HKYApp app;
    private SysCtrl ctrl;
    /**
     * Null unless the test started a meter, so tearDown knows whether there is one to stop.
     */
    private MeterStandIn meter;

    @Before
    public void setUp() {
        app = (HKYApp) RuntimeEnvironment.getApplication();
        ctrl = app.mSystemCtrl;
        // Runs before each test, so every exchange with the meter starts on the network named by
        // MeterSupport.SSID and BSSID.
        MeterSupport.joinNetwork(MeterSupport.SSID, MeterSupport.BSSID);
    }

    @After
    public void tearDown() {
        if (meter != null) meter.stop();
    }

    @Test
    public void readAndWriteBlocksWithTheMeter() throws Exception {
        meter = MeterSupport.startMeter();
        // One read of block 0 fills the measured value, temperature, pressure and current fields
        // that the meter serves.
        assertTrue(ctrl.CommReg00_R_OneTime());
        assertEquals(45.6f, app.stMeaVal_fMValue, 1e-4);
        assertEquals(25.3f, app.stTVal_fMValue, 1e-4);
        assertEquals(1013, app.stPVal_iMValue);
        assertEquals(0.1234f, app.stuAVal_fMValue, 1e-6);

        app.stru_SysPara.stru_PolePara.saltComp = 35000;
        app.stru_SysPara.stru_PolePara.manualCompT = 123;
        assertTrue(ctrl.CommReg08_W_OneTime());
        byte[] block = meter.getBlock(8);
        // Bytes 10 and 11 of block 8 hold saltComp, high byte first: 35000 is 0x88B8, above 32767,
        // so this also checks that the value is carried as unsigned 16 bits.
        assertEquals(35000, ((block[10] & 0xFF) << 8) | (block[11] & 0xFF));
        // Cleared first so the next check proves the value came back from the meter, not from the
        // field left by the write.
        app.stru_SysPara.stru_PolePara.saltComp = 0;
        assertTrue(ctrl.CommReg08_R_OneTime());
        assertEquals(35000, app.stru_SysPara.stru_PolePara.saltComp);
        assertEquals(123, app.stru_SysPara.stru_PolePara.manualCompT);
    }

    @Test
    public void refusesBadRepliesAndAMissingMeter() throws Exception {
        // No meter is listening, so the read must fail.
        assertFalse(ctrl.CommReg00_R_OneTime());

        // A reply of the right length, address, command and register whose CRC is wrong.
        try (ServerSocket server = new ServerSocket(6000, 1, InetAddress.getByName("127.0.0.1"))) {
            // The peer reads the 5-byte request and echoes its first three bytes, so length,
            // address, command and register match. Byte 3 is set to 0x42 and the rest stay zero,
            // so the CRC cannot match.
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] req = new byte[5];
                    in.read(req);
                    byte[] reply = new byte[HKYApp.R_AD1_REGBACK_FRAMENUM];
                    System.arraycopy(req, 0, reply, 0, 3);
                    reply[3] = 0x42;
                    OutputStream out = s.getOutputStream();
                    out.write(reply);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            peer.start();
            // A marker: after the refused reply it must still be -1, so a bad frame leaves the
            // app's values untouched.
            app.stMeaVal_fMValue = -1;
            assertFalse(ctrl.CommReg00_R_OneTime());
            assertEquals(-1f, app.stMeaVal_fMValue, 0);
            // Joined inside the try so the server socket stays open until the peer has answered.
            peer.join();
        }

        // A meter that takes the request and never answers: after its wait the phone closes the
        // connection.
        try (ServerSocket server = new ServerSocket(6000, 1, InetAddress.getByName("127.0.0.1"))) {
            // With a backlog of 1, the phone's connection waits in the queue unaccepted, so the
            // read gets no answer and fails after its wait. The connection is accepted only
            // afterwards.
            assertFalse(ctrl.CommReg00_R_OneTime());
            try (Socket s = server.accept()) {
                // Reading to -1 shows the phone closed its end. The 3 s timeout turns a connection
                // left open into a SocketTimeoutException, so the test fails instead of hanging.
                s.setSoTimeout(3000);
                InputStream in = s.getInputStream();
                while (in.read() != -1) {
                    // the request, then the end of the closed connection
                }
            }
        }
    }

    @Test
    public void viewOnlyWhenTheUsageLimitHasRunOut() throws Exception {
        meter = MeterSupport.startMeter();
        assertTrue(ctrl.CommReg10_R_OneTime());
        assertFalse(app.bDeviceBrowseOnly);

        // A last byte of 239 keeps full access and 240 turns on browse-only, so the limit lies
        // between these two values.
        meter.setBlock(10, new byte[]{0, 10, 0, 0, 0, (byte) 239});
        assertTrue(ctrl.CommReg10_R_OneTime());
        assertFalse(app.bDeviceBrowseOnly);

        meter.setBlock(10, new byte[]{0, 10, 0, 0, 0, (byte) 240});
        assertTrue(ctrl.CommReg10_R_OneTime());
        assertTrue(app.bDeviceBrowseOnly);
    }

    @Test
    public void recordsByDayAndPeriod() {
        // Makes sure the run_record table exists before rows are put straight into hk258.db.
        ctrl.CheckTableOfSQLLite(app);
        Calendar day = Calendar.getInstance();
        // Each row is at 23:59, a minute before midnight, on three days in a row. This way the
        // checks fall on day boundaries.
        day.set(2026, Calendar.MARCH, 9, 23, 59);
        long[] times = new long[3];
        SQLiteDatabase db = app.openOrCreateDatabase("hk258.db", 0, null);
        for (int i = 0; i < 3; i++) {
            times[i] = day.getTimeInMillis();
            ContentValues v = new ContentValues();
            v.put("type", HKYApp.RUN_RECORD_START);
            v.put("msg", "" + i);
            v.put("ts", times[i]);
            db.insert("run_record", null, v);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        db.close();

        assertEquals(3, ctrl.GetRunRecordFromSQLLite(app, null, null).size());
        // Month 2 here is the same month as Calendar.MARCH above, so getDate counts months from
        // zero. A single day with no end returns only the middle row.
        List<SysCtrl.RECORD_ITEM> one = ctrl.GetRunRecordFromSQLLite(app, ctrl.getDate(2026, 2, 10), null);
        assertEquals(1, one.size());
        assertEquals("1", one.get(0).msg);
        assertEquals(times[1], one.get(0).ts);
        // With both ends given, the first two rows come back oldest first, so the end day counts
        // in full.
        List<SysCtrl.RECORD_ITEM> period = ctrl.GetRunRecordFromSQLLite(app, ctrl.getDate(2026, 2, 9), ctrl.getDate(2026, 2, 10));
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(period.get(0).msg, period.get(1).msg));
        assertEquals(2, period.size());

        // Deletes by the row id that the query returned; the same day then gives nothing.
        ctrl.DeleteRunRecordFromSQLLite(app, one.get(0).id);
        assertEquals(0, ctrl.GetRunRecordFromSQLLite(app, ctrl.getDate(2026, 2, 10), null).size());
    }

    @Test
    public void calculations() {
        // Saturation of fresh water: 9.09 mg/L at 20 °C, at 1013.25 hPa.
        assertEquals(9092, ctrl.GetDO_CTP(20f, 1013), 10);
        assertEquals(2000000, ctrl.TempToResistor(200));

        // Currents rise to a plateau between positions 40 and 60, then rise again.
        int[] scan = new int[1024];
        // Mirrored around 200: position p and 200 - p hold the same current. Positions from 201 up
        // stay 0. Outside the plateau the current climbs 1000 per step; on it, only 10 per step,
        // from 40000 at 40 to 40200 at 60.
        for (int p = 0; p <= 100; p++) {
            int i = p < 40 ? p * 1000 : p <= 60 ? 40000 + (p - 40) * 10 : 40200 + (p - 60) * 1000;
            scan[p] = i;
            scan[200 - p] = i;
        }
        // Breaks the symmetry by a few units on each side, so the pick has to come from the shape
        // of the plateau rather than from a tie.
        scan[50] += 5;
        scan[150] -= 5;
        assertEquals(42, ctrl.GetRecommendPolaVotage(scan));
        // Raising only the plateau's lower edge, position 40, from 40000 to 40100 moves the
        // recommendation from 42 to 43.
        scan[40] = 40100;
        assertEquals(43, ctrl.GetRecommendPolaVotage(scan));
    }
}
