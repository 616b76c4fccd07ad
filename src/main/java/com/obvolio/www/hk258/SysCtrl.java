/*
 * Talks to the meter over Wi-Fi and keeps the app's local records and settings. Each CommRegNN
 * method builds a frame through exchange, which sends it with a ModbusTcpClient to the Wi-Fi
 * gateway and validates the reply. The method then copies fields between the reply buffer and the
 * gApp structures in a fixed byte order, and each read mirrors the field order of its write. Logs
 * go to three SQLite tables that getDb opens on first use, and settings go to one
 * SharedPreferences file. The remaining methods are stateless dialog helpers and oxygen,
 * thermistor and polarization-curve calculations.
 */
package com.obvolio.www.hk258;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's controller: the register blocks exchanged with the meter, the SQLite logs, the stored
 * settings, the shared dialogs and the sensor calculations.
 */
public class SysCtrl {
    private static final String DB_NAME = "hk258.db";
    private static final String PREFS_NAME = "hk258";
    private static final String TABLE_CAL = "cal_record";
    private static final String TABLE_DATA = "data_record";
    private static final String TABLE_RUN = "run_record";
    private static final double NTC_BETA = 3950.0; //热敏电阻B值

    public int UserLoginOK = 0;

    private final HKYApp gApp;
    /**
     * Opened on the first getDb call and reused by every later storage call.
     */
    private SQLiteDatabase mDb;

    public SysCtrl(HKYApp app) {
        gApp = app;
    }

    /** One row of the calibration, data or run log. */
    public static class RECORD_ITEM {
        public int id;
        public int type;
        public String msg = "";
        public long ts;
        public float fval;
        public float tval;
        public float pval;
        public float ival;
    }

    // ----------------------------------------------------------------------------------------
    // -- Meter frames
    // ----------------------------------------------------------------------------------------

    private static int crc16(byte[] buf, int len) {
        // Starts at 0xFFFF and shifts right with the reflected polynomial 0xA001, the CRC-16 of
        // Modbus RTU. Only the first len bytes are hashed, so the two CRC slots at the end of a
        // frame are left out.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The meter is the access point the phone joined, so its address is the network's gateway. */
    private String getDeviceIP() {
        WifiManager wifi = (WifiManager) gApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // A gateway of 0 means there is no DHCP lease, so exchange fails at once without opening a
        // connection.
        if (dhcp == null || dhcp.gateway == 0) return null;
        int ip = dhcp.gateway;
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /**
     * Sends [address][cmd][reg][data][crc lo][crc hi] and returns the data of a reply of the
     * expected length, address, command, register and CRC, or null.
     */
    private ByteBuffer exchange(int cmd, int reg, byte[] data, int replyLen) {
        String ip = getDeviceIP();
        if (ip == null) return null;
        int n = data.length;
        // Three header bytes, the data, then two CRC bytes. A read with no data is therefore 5
        // bytes long.
        byte[] frame = new byte[n + 5];
        frame[0] = (byte) gApp.stru_SysPara.addressCode;
        frame[1] = (byte) cmd;
        frame[2] = (byte) reg;
        System.arraycopy(data, 0, frame, 3, n);
        int crc = crc16(frame, n + 3);
        // The CRC goes low byte first, and the reply check below uses the same order.
        frame[n + 3] = (byte) crc;
        frame[n + 4] = (byte) (crc >> 8);

        ModbusTcpClient client = new ModbusTcpClient(ip, frame, frame.length);
        client.start();
        try {
            // Blocks the calling thread for up to 5 seconds while the client thread runs. An
            // interrupt counts as a failed exchange.
            client.join(5000);
        } catch (InterruptedException e) {
            return null;
        }
        byte[] r = client.m_buffer_recv;
        // replyLen is the whole reply frame, header and CRC included, and it must match exactly.
        if (r == null || client.recv_len != replyLen) return null;
        // The reply must echo the request's address, command and register bytes.
        if (r[0] != frame[0] || r[1] != frame[1] || r[2] != frame[2]) return null;
        crc = crc16(r, replyLen - 2);
        if (r[replyLen - 2] != (byte) crc || r[replyLen - 1] != (byte) (crc >> 8)) return null;
        // The slice holds only the data between the 3-byte header and the 2-byte CRC, starting at
        // position 0. ByteBuffer is big-endian by default, so callers read multibyte fields high
        // byte first. For example, a replyLen of 27 leaves 22 data bytes.
        return ByteBuffer.wrap(r, 3, replyLen - 5).slice();
    }

    private ByteBuffer read(int reg, int replyLen) {
        return exchange(HKYApp.READ_CMD, reg, new byte[0], replyLen);
    }

    private boolean write(int reg, ByteBuffer data) {
        // Sends the buffer's whole backing array, whatever its position, so the allocate size sets
        // the payload length. Success means only that a valid echo of W_REGBACK_FRAMENUM bytes
        // came back.
        return exchange(HKYApp.WRITEMULT_CMD, reg, data.array(), HKYApp.W_REGBACK_FRAMENUM) != null;
    }

    public boolean CommReg00_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_AD1_REG, HKYApp.R_AD1_REGBACK_FRAMENUM);
        if (b == null) return false;
        // Consumes 24 data bytes in this order. A shorter slice throws BufferUnderflowException,
        // and the short fields come out signed.
        gApp.stRAD1.measureO2 = b.getFloat();
        gApp.stRAD1.poleI1 = b.getInt();
        gApp.stRAD1.poleI2 = b.getInt();
        gApp.stRAD1.tValue = b.getShort();
        gApp.stRAD1.pMbar = b.getShort();
        gApp.stRAD1.satuO2 = b.getShort();
        gApp.stRAD1.deviceid = b.getShort();
        gApp.stRAD1.doRange = b.get();
        gApp.stRAD1.ifSteady = b.get();
        gApp.stRAD1.chxVoltOverFlag = b.getShort();

        gApp.stMeaVal_fMValue = gApp.stRAD1.measureO2;
        // The raw values are scaled for display: a tValue of 253 gives 25.3, and a poleI1 of 12345
        // gives 1.2345.
        gApp.stTVal_fMValue = gApp.stRAD1.tValue / 10f;
        gApp.stPVal_iMValue = gApp.stRAD1.pMbar;
        gApp.stPVal_fMValue = gApp.stRAD1.pMbar / 10f;
        gApp.stuAVal_iMValue = gApp.stRAD1.poleI1;
        gApp.stuAVal_fMValue = gApp.stRAD1.poleI1 / 10000f;
        gApp.stSatuVal_iMValue = gApp.stRAD1.satuO2;
        return true;
    }

    /** Blocks 00 and 01 take the same 4-byte output setting: RuAVal and the polarization voltage. */
    private boolean writeSAD(int reg) {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_AD1_REG_NUM);
        // The (short) casts keep only the low 16 bits of each value.
        b.putShort((short) gApp.stSAD.RuAVal).putShort((short) gApp.stSAD.DAVolt);
        return write(reg, b);
    }

    public boolean CommReg00_W_OneTime() {
        return writeSAD(HKYApp.W_AD1_REG);
    }

    public boolean CommReg01_W_OneTime() {
        return writeSAD(HKYApp.R_AD2_REG);
    }

    public boolean CommReg01_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_AD2_REG, HKYApp.R_AD2_REGBACK_FRAMENUM);
        if (b == null) return false;
        gApp.stRAD2.polaTimeS = b.getInt();
        gApp.stRAD2.pVolt = b.getInt();
        gApp.stRAD2.tVolt = b.getInt();
        gApp.stRAD2.o1Volt = b.getInt();
        gApp.stRAD2.o2Volt = b.getInt();
        gApp.stRAD2.DAVolt = b.getShort();
        gApp.stRAD2.betVolt = b.get();
        gApp.stRAD2.polaState = b.get();
        return true;
    }

    public boolean CommReg02_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_UPARA1_REG, HKYApp.R_UPARA1_REGBACK_FRAMENUM);
        if (b == null) return false;
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        // The field order must stay the same as in CommReg02_W_OneTime so that a read followed by
        // a write leaves the block unchanged.
        p.poleTkFactor = b.getShort();
        p.pZero = b.getShort();
        p.poleIk = b.getShort();
        p.dsZeroUv1_U = b.getInt();
        p.dsZeroUv2_U = b.getInt();
        p.fpTZero_U = b.getFloat();
        p.fpTR_U = b.getFloat();
        return true;
    }

    public boolean CommReg02_W_OneTime() {
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_UPARA1_REG_NUM);
        b.putShort((short) p.poleTkFactor).putShort((short) p.pZero).putShort((short) p.poleIk);
        b.putInt(p.dsZeroUv1_U).putInt(p.dsZeroUv2_U).putFloat(p.fpTZero_U).putFloat(p.fpTR_U);
        return write(HKYApp.W_UPARA1_REG, b);
    }

    public boolean CommReg03_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_UPARA2_REG, HKYApp.R_UPARA2_REGBACK_FRAMENUM);
        if (b == null) return false;
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        // Five floats, in the same order CommReg03_W_OneTime writes them.
        p.poleLowSlope = b.getFloat();
        p.pressureSlope = b.getFloat();
        p.samC_O = b.getFloat();
        p.samI_O = b.getFloat();
        p.samSlope_O = b.getFloat();
        return true;
    }

    public boolean CommReg03_W_OneTime() {
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_UPARA2_REG_NUM);
        b.putFloat(p.poleLowSlope).putFloat(p.pressureSlope).putFloat(p.samC_O).putFloat(p.samI_O).putFloat(p.samSlope_O);
        return write(HKYApp.W_UPARA2_REG, b);
    }

    public boolean CommReg04_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_UPARA3_REG, HKYApp.R_UPARA3_REGBACK_FRAMENUM);
        if (b == null) return false;
        // An int then a float, mirroring CommReg04_W_OneTime.
        gApp.stru_SysPara.stru_PolePara.poleZeroUA = b.getInt();
        gApp.stru_SysPara.stru_PolePara.poleLowZero = b.getFloat();
        return true;
    }

    public boolean CommReg04_W_OneTime() {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_UPARA3_REG_NUM);
        b.putInt(gApp.stru_SysPara.stru_PolePara.poleZeroUA).putFloat(gApp.stru_SysPara.stru_PolePara.poleLowZero);
        return write(HKYApp.W_UPARA3_REG, b);
    }

    public boolean CommReg08_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_CONFIG_REG, HKYApp.R_CONFIG_REGBACK_FRAMENUM);
        if (b == null) return false;
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        gApp.stru_SysPara.iPoleV_O2 = b.getShort();
        p.detectorAlwaysOn = b.get();
        p.compensateStyle = b.get();
        p.atmosCompensateStyle = b.get();
        p.calAutoSteady = b.get();
        p.manualCompT = b.getShort();
        p.atmos = b.getShort();
        // The mask reads saltComp as unsigned, so 0xFFFF gives 65535 rather than -1.
        p.saltComp = b.getShort() & 0xFFFF;
        return true;
    }

    public boolean CommReg08_W_OneTime() {
        HKYApp.poleParaStruct p = gApp.stru_SysPara.stru_PolePara;
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_CONFIG_REG_NUM);
        b.putShort((short) gApp.stru_SysPara.iPoleV_O2);
        b.put((byte) p.detectorAlwaysOn).put((byte) p.compensateStyle).put((byte) p.atmosCompensateStyle).put((byte) p.calAutoSteady);
        // The byte layout mirrors CommReg08_R_OneTime: one short, four single bytes, then three
        // shorts.
        b.putShort((short) p.manualCompT).putShort((short) p.atmos).putShort((short) p.saltComp);
        return write(HKYApp.W_CONFIG_REG, b);
    }

    /** Also decides whether the connection is view-only: a usage limit that has run out. */
    public boolean CommReg10_R_OneTime() {
        ByteBuffer b = read(HKYApp.R_LIMITDAYS_REG, HKYApp.R_LIMITDAYS_REGBACK_FRAMENUM);
        if (b == null) return false;
        gApp.stru_SysPara.totalLimitDay = b.getShort();
        gApp.stru_SysPara.usedHours = b.getInt();
        // For example, a 30-day limit with usedHours at 720 gives 720 >= 720, so the flag is set.
        // NOLMT_DAYS turns the check off.
        gApp.bDeviceBrowseOnly = gApp.stru_SysPara.totalLimitDay != HKYApp.NOLMT_DAYS
                && gApp.stru_SysPara.usedHours >= gApp.stru_SysPara.totalLimitDay * 24;
        return true;
    }

    public boolean CommReg10_W_OneTime() {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_LIMITDAYS_REG_NUM);
        b.putShort((short) gApp.stru_SysPara.totalLimitDay).putInt(gApp.stru_SysPara.usedHours);
        return write(HKYApp.W_LIMITDAYS_REG, b);
    }

    public boolean CommReg11_R_OneTime() {
        ByteBuffer b = read(HKYApp.W_PLAIN_REG, HKYApp.R_PLAIN_REGBACK_FRAMENUM);
        if (b == null) return false;
        // Fills the whole elePlains array. The array's length decides how many bytes are consumed,
        // and a shorter reply throws.
        b.get(gApp.eleDataStruct.elePlains);
        return true;
    }

    public boolean CommReg12_R_OneTime() {
        ByteBuffer b = read(HKYApp.W_ELEAVAILABLE_REG, HKYApp.R_ELEAVAILABLE_REGBACK_FRAMENUM);
        if (b == null) return false;
        gApp.eleDataStruct.isAvailable = b.get();
        gApp.eleDataStruct.isNewEle = b.get();
        return true;
    }

    public boolean CommReg12_W_OneTime() {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_ELEAVAILABLE_REG_NUM);
        // Two single bytes, in the same order CommReg12_R_OneTime reads them.
        b.put(gApp.eleDataStruct.isAvailable).put(gApp.eleDataStruct.isNewEle);
        return write(HKYApp.W_ELEAVAILABLE_REG, b);
    }

    public boolean CommReg13_R_OneTime() {
        ByteBuffer b = read(HKYApp.PTR_REG13, HKYApp.R_ELECIPHER_REGBACK_FRAMENUM);
        if (b == null) return false;
        // eleCipher is filled first, so its length sets where the two sensor-type bytes start.
        b.get(gApp.eleDataStruct.eleCipher);
        gApp.eleDataStruct.senType = b.get();
        gApp.eleDataStruct.tempSenType = b.get();
        return true;
    }

    public boolean CommReg14_R_OneTime() {
        ByteBuffer b = read(HKYApp.W_ELETIMEUSED_REG, HKYApp.R_ELEALLTIMEUSED_REGBACK_FRAMENUM);
        if (b == null) return false;
        gApp.eleDataStruct.eleAllTimeUsed = b.getInt();
        gApp.eleDataStruct.eleCalTimeUsed = b.getInt();
        return true;
    }

    public boolean CommReg14_W_OneTime() {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_ELETIMEUSED_REG_NUM);
        // Two ints, in the same order CommReg14_R_OneTime reads them.
        b.putInt(gApp.eleDataStruct.eleAllTimeUsed).putInt(gApp.eleDataStruct.eleCalTimeUsed);
        return write(HKYApp.W_ELETIMEUSED_REG, b);
    }

    public boolean CommReg15_R_OneTime() {
        ByteBuffer b = read(HKYApp.PTR_REG15, HKYApp.R_ELEINFO_REGBACK_FRAMENUM);
        if (b == null) return false;
        // eleID is filled first, and the short code follows it.
        b.get(gApp.eleDataStruct.eleID);
        gApp.eleDataStruct.insCode = b.getShort();
        return true;
    }

    /** Switches the meter's beeper (block 09) on or off, so the user can tell which meter it is. */
    public boolean doSendBeepCmd(Context ctx, int on) {
        ByteBuffer b = ByteBuffer.allocate(HKYApp.W_ADDCODE_REG_NUM);
        // Only the first byte carries the on value. Any further bytes of the
        // W_ADDCODE_REG_NUM-sized buffer stay zero.
        b.put((byte) on);
        return write(HKYApp.W_ADDCODE_REG, b);
    }

    // ----------------------------------------------------------------------------------------
    // -- Storage
    // ----------------------------------------------------------------------------------------

    private synchronized SQLiteDatabase getDb(Context ctx) {
        if (mDb == null) {
            // Synchronized, so two threads making the first call still open the file once. The
            // application context keeps the database from holding an Activity.
            mDb = ctx.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // IF NOT EXISTS keeps any existing tables and rows on every later open.
            mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CAL + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, msg TEXT, ts INTEGER)");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RUN + " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, msg TEXT, ts INTEGER)");
            mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DATA + " (id INTEGER PRIMARY KEY AUTOINCREMENT, fval REAL, tval REAL, pval REAL, ival REAL, ts INTEGER)");
        }
        return mDb;
    }

    public void CheckTableOfSQLLite(Context ctx) {
        getDb(ctx);
    }

    private void SaveRecord(Context ctx, String table, int type, String msg) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // A null message is stored as an empty string. ts is the wall-clock time in milliseconds
        // when the row is inserted.
        values.put("msg", msg == null ? "" : msg);
        values.put("ts", System.currentTimeMillis());
        getDb(ctx).insert(table, null, values);
    }

    public void SaveCalRecordToSQLLite(Context ctx, int type, String msg) {
        SaveRecord(ctx, TABLE_CAL, type, msg);
    }

    public void SaveRunRecordToSQLLite(Context ctx, int type, String msg) {
        SaveRecord(ctx, TABLE_RUN, type, msg);
    }

    public void SaveDataToSQLLite(Context ctx, float value, float temperature, float pressure, float current) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("fval", value);
        values.put("tval", temperature);
        values.put("pval", pressure);
        values.put("ival", current);
        values.put("ts", now);
        getDb(ctx).insert(TABLE_DATA, null, values);
        // LastSaveTime gets the same timestamp that was stored in the row.
        gApp.LastSaveTime = now;
    }

    /**
     * Rows ordered by time: with no dates all of them; with a start only, that day; else the start's
     * day through the end's day.
     */
    private List<RECORD_ITEM> GetRecords(Context ctx, String table, Date start, Date end) {
        String where = null;
        String[] args = null;
        if (start != null) {
            Calendar to = Calendar.getInstance();
            // end is ignored when start is null. For example, a start on day D at 14:00 with an
            // end on day D+2 gives the range from D 00:00 up to, but not including, D+3 00:00.
            to.setTime(getDayStart(end == null ? start : end));
            // The upper bound is exclusive, so adding one day makes the whole end day count.
            to.add(Calendar.DAY_OF_MONTH, 1);
            where = "ts >= ? AND ts < ?";
            args = new String[]{"" + getDayStart(start).getTime(), "" + to.getTimeInMillis()};
        }
        List<RECORD_ITEM> list = new ArrayList<>();
        // Ordering by ts and then id keeps rows saved in the same millisecond in insert order.
        Cursor c = getDb(ctx).query(table, null, where, args, null, null, "ts, id");
        boolean bData = TABLE_DATA.equals(table);
        while (c.moveToNext()) {
            RECORD_ITEM item = new RECORD_ITEM();
            item.id = c.getInt(c.getColumnIndex("id"));
            item.ts = c.getLong(c.getColumnIndex("ts"));
            // Data rows leave type at 0 and msg empty, and log rows leave the four values at 0.
            if (bData) {
                item.fval = c.getFloat(c.getColumnIndex("fval"));
                item.tval = c.getFloat(c.getColumnIndex("tval"));
                item.pval = c.getFloat(c.getColumnIndex("pval"));
                item.ival = c.getFloat(c.getColumnIndex("ival"));
            } else {
                item.type = c.getInt(c.getColumnIndex("type"));
                item.msg = c.getString(c.getColumnIndex("msg"));
            }
            list.add(item);
        }
        c.close();
        return list;
    }

    private Date getDayStart(Date date) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        // Rebuilds the date from year, month and day alone, which drops the time of day in the
        // local time zone.
        return getDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH));
    }

    public List<RECORD_ITEM> GetCalRecordFromSQLLite(Context ctx, Date start, Date end) {
        return GetRecords(ctx, TABLE_CAL, start, end);
    }

    public List<RECORD_ITEM> GetDataFromSQLLite(Context ctx, Date start, Date end) {
        return GetRecords(ctx, TABLE_DATA, start, end);
    }

    public List<RECORD_ITEM> GetRunRecordFromSQLLite(Context ctx, Date start, Date end) {
        return GetRecords(ctx, TABLE_RUN, start, end);
    }

    private void DeleteRecord(Context ctx, String table, int id) {
        // An id that matches no row deletes nothing.
        getDb(ctx).delete(table, "id = ?", new String[]{"" + id});
    }

    public void DeleteCalRecordFromSQLLite(Context ctx, int id) {
        DeleteRecord(ctx, TABLE_CAL, id);
    }

    public void DeleteDataFromSQLLite(Context ctx, int id) {
        DeleteRecord(ctx, TABLE_DATA, id);
    }

    public void DeleteRunRecordFromSQLLite(Context ctx, int id) {
        DeleteRecord(ctx, TABLE_RUN, id);
    }

    /** The local day as DatePickerDialog passes it (month from 0). */
    public Date getDate(int year, int month, int day) {
        Calendar ca = Calendar.getInstance();
        // clear() zeroes every field first, so the result is local midnight with no leftover time
        // or milliseconds.
        ca.clear();
        ca.set(year, month, day);
        return new Date(ca.getTimeInMillis());
    }

    public String ReadParam(Context ctx, String key, String def) {
        // Every setting is stored as a string in one preferences file. The caller parses the value
        // and supplies the default.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    public void WriteParam(Context ctx, String key, String value) {
        // commit() writes synchronously and returns only after the value is stored.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    // ----------------------------------------------------------------------------------------
    // -- Dialogs
    // ----------------------------------------------------------------------------------------

    public void dialogStr(Context ctx, String text) {
        // ctx must be an Activity; any other Context makes the cast throw ClassCastException.
        new GeneralDialog((Activity) ctx, GeneralDialog.DIALOG_OK_INFOR, text).show();
    }

    public void dialogStrFullScreen(Activity activity, String title, String button, String info, int requestCode) {
        Intent intent = new Intent(activity, DialogStrActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("BUTTONTIPS", button);
        intent.putExtra("INFORMATION", info);
        // The result comes back to the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /** Keeps a shown dialog at its size when the screen turns. */
    public void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current window attributes, so only width and height change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    // ----------------------------------------------------------------------------------------
    // -- Calculations
    // ----------------------------------------------------------------------------------------

    /**
     * Saturated dissolved oxygen of fresh water in µg/L at the temperature (°C) and pressure (hPa),
     * from the Benson-Krause fit at 1013.25 hPa scaled by the pressure.
     */
    public double GetDO_CTP(float temperature, int pressure) {
        double tk = temperature + 273.15;
        double lnC = -139.34411 + 1.575701e5 / tk - 6.642308e7 / Math.pow(tk, 2)
                + 1.243800e10 / Math.pow(tk, 3) - 8.621949e11 / Math.pow(tk, 4);
        // lnC is the Benson-Krause value in mg/L, which is about 9.09 at 20 °C. Multiplying by
        // 1000 gives µg/L, and the pressure factor is linear, so 506.6 hPa halves the result.
        return Math.exp(lnC) * 1000.0 * pressure / 1013.25;
    }

    /**
     * The reference that temperature calibration scales the divider by: 100 × NTC30K_REFR ×
     * R(20 °C) / R(T) for a beta-model NTC, with T in tenths of °C (200 gives 2,000,000).
     */
    public int TempToResistor(int temperature) {
        double tk = temperature / 10.0 + 273.15;
        // 250 gives exp(3950 × (1/293.15 − 1/298.15)) ≈ 1.25, so the result is about 1.25 times
        // the 200 value.
        return (int) Math.round(100 * HKYApp.NTC30K_REFR * Math.exp(NTC_BETA * (1 / 293.15 - 1 / tk)));
    }

    /**
     * The rising-sweep position (0..100) at the middle of the flattest run of POLA_RECLEN
     * positions; each position's current is the mean of its two sweeps, p and 200 - p.
     */
    public int GetRecommendPolaVotage(int[] scan) {
        int best = 0;
        long bestSpread = Long.MAX_VALUE;
        // Tries only windows that lie wholly within 0..CURVEPOINTS_HALF_1. If POLA_RECLEN is
        // larger than that range, no window is tried and 0 is returned.
        for (int start = 0; start + HKYApp.POLA_RECLEN - 1 <= HKYApp.CURVEPOINTS_HALF_1; start++) {
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (int p = start; p < start + HKYApp.POLA_RECLEN; p++) {
                // Twice the mean, which orders the runs the same way. Position 0 has one sweep only.
                long sum = (long) scan[p] + scan[p == 0 ? 0 : 200 - p];
                min = Math.min(min, sum);
                max = Math.max(max, sum);
            }
            // The strict comparison keeps the earliest window when spreads tie. For example, a
            // POLA_RECLEN of 10 with the best start at 30 returns 35.
            if (max - min < bestSpread) {
                bestSpread = max - min;
                best = start + HKYApp.POLA_RECLEN / 2;
            }
        }
        return best;
    }
}
