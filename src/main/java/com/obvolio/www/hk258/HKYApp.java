/*
 * Holds app-wide state and settings, and checks a server for a newer build, which it downloads and
 * installs if the user agrees. onCreate builds the shared controller and parameter structures and
 * fills in default system values. getInstance then hands this single object to other code, whose
 * public fields act as shared state. CheckVersionUpdate runs on the caller's thread and posts a
 * notice dialog to the UI thread. A worker thread then streams the package to external storage
 * while a Handler carries progress and completion back to the UI. Helpers also swap calibration
 * text between English and Chinese, map run-record codes to strings, and derive a device number
 * from the connected Wi-Fi SSID.
 */
package com.obvolio.www.hk258;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Android creates this class and calls onCreate, which sets instance; until onCreate has run,
 * getInstance returns null.
 */
public class HKYApp extends Application {

    public static final int  CALADD_O2 =0x67C50;
    public static final int  RUNADD_O2 =0x74A90;
    public static final int  DATAADD_O2 =0x1EF0;
    public static final int  BASEADD_SAVEPOLACURVE = 0xE70;

    public static final int  BASEADD_POLA = 0x840;

    public static final int  FMADD_BASE = 0;

    /**
     * Set in onCreate; it is static so any class can reach the running app through getInstance.
     */
    private static HKYApp instance;
    public boolean gbQuaryingPause = false;
    public boolean gbQuaryingMore = false;
    public boolean bDeviceConnectionOk = false;
    public boolean bDeviceBrowseOnly =false;
    public boolean g_bPolarizingWr=false;
    public String gCurrentConnectedDeviceName;
    public String gCurrentConnectedSSID;
    public String gCurrentHKYDeviceName;

    /**
     * Created in onCreate with this app as its argument; the dialog helpers below route their
     * dialogs through it.
     */
    public SysCtrl mSystemCtrl;
    public sysParaStruct stru_SysPara;
    public Stru_RAD1 stRAD1;
    public Stru_RAD2 stRAD2;
    public Stru_SAD  stSAD;
    /**
     * Built during field initialisation, before onCreate runs, unlike the other holders, which
     * onCreate creates.
     */
    public EleDataStruct eleDataStruct =new EleDataStruct();

    public  float stMeaVal_fMValue;
    public  float stPVal_fMValue;
    public  float stTVal_fMValue;
    public  float stuAVal_fMValue;
    public  int   stuAVal_iMValue;
    public  int   stPVal_iMValue;
    public  int   autoSaveEnable;
    public  int   autoSaveVal;
    public  int   autoSaveCountDown;
    public  long   LastSaveTime;
    public  long  PolaTime;
    public  int   stSatuVal_iMValue;
    public  Bitmap vBitmapuGL;

    public   List<Float> MeasureDatabuffer =new ArrayList<>();
    public   int   Unitbif;

    public static final int RCOMMU_NUM = 1;
    public   Toast  gtoast ;
    public static final int ERROR_TOO_MANY_TASKS = 0x01;
    public static final int ERROR_CANOT_DEL_TASK = 0x02;

    public  static  final int READ_CMD = 0x03;
    public  static  final int WRITEMULT_CMD = 0x10;
    public  static  final int MAX_TASKS =8;
    public  static  final int SCALESCH =0;
    public  static  final int SEEKS =1;
    public  static  final int SEEKE =2;
    public static final int OFF = 0;
    public static final int ON = 1;

    public static final int TYPEMAINWIN = 0;
    public static final int TYPEFLOATWIN=  1;

    public static final int MENU_STANDARD = 0;
    public static final int MENU_SIMPLE = 1;


    /**
     * Run-record event codes matched in getRunRecordStr and getRunRecordMsgLen; they run from
     * 0x1001 to 0x100b, except RUN_RECORD_SETTING_3_1, which sits apart at 0x1010.
     */
    public static final int RUN_RECORD_START     = 0x1001;
    public static final int RUN_RECORD_END          = 0x1002;
    public static final int RUN_RECORD_SETTING_0 = 0x1003;
    public static final int RUN_RECORD_SETTING_1 = 0x1004;
    public static final int RUN_RECORD_SETTING_2 = 0x1005;
    public static final int RUN_RECORD_SETTING_3_0 =0x1006;
    public static final int RUN_RECORD_SETTING_3_1 =0x1010;

    public static final int RUN_RECORD_SETTING_0M =0x1007;
    public static final int RUN_RECORD_SETTING_1M =0x1008;

    public static final int RUN_RECORD_SETTING_4 = 0x1009;

    public static final int RUN_RECORD_CONNECT =      0x100a;
    public static final int RUN_RECORD_DISCONNECT =0x100b;


    public static final int CHINESE = 0;
    public static final int ENGLISH = 1;

    public static final int OHM_100K = 100000;
    public static final float NTC30K_ZERO =  0.47f ;
    public static final float NTC30K_SLOPE =   0.02f ;
    public static final float NTC30K_REFR  =  20000f ;
    public static final int NTC30_TIMES  =  0;
    public static final int NTC30_I  =  20;
    public static final int KEYSOUNDON_DELAY  =  10;
    public static final int PROMPTSOUNDON_DELAY  =  10;
    public static final int BETTERYSOUNDON_DELAY  =  15;

    public static final int TOTYPE = 3;

    public static final int TREF = 2500000;
    public static final int ADREF = 3300;
    public static final int K_SCALE=  10000;
    public static final float RES_O = 0.05f;
    public static final int TZERO_ERROR_NTC = 82;

    public static final int PTR_FRAMENUM = 32;

    public static final int O_ZERO_UF_E = 40000;
    public static final int O_ZERO_THEORY = 60000;
    public static final int SLOPE_LOW_O = 10;
    public static final int RAN200_O = 200;
    public static final int RAN2000_O = 2000;

    public static final int POLA_MAXI = 25000; //偏置降压MAX值
    public static final int POLA_MINI = 0; //偏置降压MIN值
    public static final int POLA_DEFAULTI = 20; //偏置降压I值
    public static final int POLA_UPPERI = 25; //偏置降压电流上限
    public static final int POLA_RECLEN = 4; //偏置降压电流判断个数

    public static final int BET_CHARGING = 1; //充电
    public static final int BET_CHARGED = 2; //充满

    public static final int BET_NORMAL=3; //充电结束,正常使用

    public static final int BET_500MA=1; //自动关机500ma
    public static final int BET_800MA=2;//自动关机800ma

    public static final int POINTPERV = 2;

    /**
     * CURVEPOINTS equals CURVEPOINTS_HALF plus CURVEPOINTS_HALF_1: 101 + 100 = 201.
     */
    public static final int   CURVEPOINTS=201;

    public static final int   CURVEPOINTS_HALF_1=100; //氧电分 有100几个点
    public static final int   CURVEPOINTS_HALF = 101; //氧电分 有101几个点

    /**
     * InitSysStru assigns this to totalLimitDay as the default.
     */
    public static final int   NOLMT_DAYS = 9999;

    public static final int   CURVEMV_HALF = 51; //氧电分 有51个毫伏
    public static final int   CURVEMV_HALF_BACK = 151; //氧电分 有151毫伏

    public static final int MAXADNUM = 10; //log中包含有多少组数

    public static final int ADAVERNUM = 3; //有多少个ad平均采样
    public static final int ADAVERAVERNUM = 3; //有多少个采样平均

    public static final int AD_BET_NUM=10;  //多少个电池值为一

    public static final int PTRRX_MAXNUM =32; //多少存储对象
    public static final int     MAXPARANUM =6; //多少存储对象
    public static final int RANUP_O =32000;
    public static final int RANLOW_O =2000000;
    public static final int SLOPE_UP_O =100;

    public static final int TCOM_UP_O =500; //中毒判定用，T为多少

    public static final float ZERO_UP_O =0.1f; //0.1mV

    public static final float LOSTSTA_O =0.03f; //0.5s内氧的steady丢失

    public static final float STA_O = 0.01f; //氧steady判断
    public static final int STEADY_TIME = 6; //有多少个相同继续判定OK

    public static final int E_VOLT1 = 0;
    public static final int E_VOLT2 = 1;

    public static final int LIGHT_ON = 18000;
    public static final int LIGHT_DARK = 500;
    public static final int LIGHT_OFF = 0;


    /**
     * 0x3E8 is 1000 in decimal.
     */
    public static final int GRANT_CODE_DOWNLOAD = 0x000003E8;//download

    /*背光相关*/
    public static final int LIGHT_NONE = 0;
    public static final int BOTTEMBANNERLEFT = 5;
    public static final int UPBANNERLEFT = 5;

    /**
     * Each LIGHT_ONnn is that percentage of LIGHT_ON: 18000 × 0.6 = 10800, × 0.7 = 12600, × 0.8 =
     * 14400, × 0.9 = 16200.
     */
    public static final float LIGHT_ON60 = 10800;

    public static final float LIGHT_ON70 = 12600;

    public static final float LIGHT_ON80 = 14400;

    public static final float LIGHT_ON90 = 16200;

    /**
     * Likewise, each LIGHT_DARKnn is that percentage of LIGHT_DARK (500): 300, 350, 400 and 450
     * for 60 through 90.
     */
    public static final float LIGHT_DARK60=300;
    public static final float LIGHT_DARK70=350;
    public static final float LIGHT_DARK80=400;
    public static final float LIGHT_DARK90=450;

    /*亮度相关*/
    public static final int AUTO= 0;
    public static final int MANUAL = 1;
    public static final int DOUBLE_T = 1;
    public static final int SINGLE_T = 0;

    /**
     * Levels count down, with L1 at 15 and L16 at 0, so a higher level number stores a smaller
     * value.
     */
    public static final int BRIGHT_L1 = 15;
    public static final int BRIGHT_L2 = 14;
    public static final int BRIGHT_L3 = 13;
    public static final int BRIGHT_L4 = 12;

    public static final int BRIGHT_L5 = 11;
    public static final int BRIGHT_L6 = 10;

    public static final int BRIGHT_L7 = 9;
    public static final int BRIGHT_L8 = 8;
    public static final int BRIGHT_L9= 7;
    public static final int BRIGHT_L10 = 6;
    public static final int BRIGHT_L11 = 5;
    public static final int BRIGHT_L12 = 4;
    public static final int BRIGHT_L13 = 3;
    public static final int BRIGHT_L14 = 2;
    public static final int BRIGHT_L15 = 1;
    public static final int BRIGHT_L16 = 0;

    public static final int UNIT_NONE = 0;
    public static final int UNIT_MV = 1;
    public static final int UNIT_MVOHM = 2;
    public static final int UNIT_MVKOHM = 3;

    public static final int T_CAL1 = 0;
    public static final int T_CAL2 = 1;

    /**
     * Indices run from 100 down to 60; InitSysStru starts the device at BRIGHT60, which is index
     * 4.
     */
    public static final int BRIGHT100 = 0;
    public static final int BRIGHT90 = 1;
    public static final int BRIGHT80 = 2;
    public static final int BRIGHT70 = 3;
    public static final int BRIGHT60 = 4;

    public static final int FLOAT_EXCEED = 1;
    public static final int FLOAT_ERROR = 2;
    public static final int FLOAT_DISABLE_LOG = 3;
    public static final int FLOAT_POWEROFF = 4;
    public static final int FLOAT_SELEXIT = 5;
    public static final int FLOAT_NOWIRE = 6;
    public static final int FLOAT_SCANEXIT = 7;

    public static final int IFZERO = 0;
    public static final int IFFULL = 1;
    public static final int JUDGESTAB = 2;

    public static final int MAX_MIN_CON = 0;
    public static final int MAX_MIN_PH = 1;
    public static final int MAX_MIN_O2 = 2;
    public static final int MAX_MIN_P = 3;
    public static final int MAX_MIN_T = 4;

    public static final int O2RANGE1_MAX = 1;
    public static final int O2RANGE2_MIN = 2;

    public static final int  CONCOM_LNUM=13; //公共log数目

    public static final int DA_UPV_O2 = 1500;
    public static final int DA_O2 = 750;
    public static final int DA_PERV_O2 = 13;
    public static final int DA_BASE_O2 = 200;

    public static final int DA_SYSPARA = 0;
    public static final int DA_TEMPPARA = 1;

    public static final int BYTEPERPAGE = 528;

    /**
     * In every write set below, the _FRAMENUM value is the register count plus 5; for example,
     * W_CONFIG_REG_NUM 12 gives 17 and W_ADDCODE_REG_NUM 1 gives 6. W_REGBACK_FRAMENUM is 5, which
     * is the same formula with zero registers.
     */
    public static final int W_CONFIG_REG =8;
    public static final int W_LIMITDAYS_REG =10;
    public static final int W_CONFIG_REG_NUM =12;
    public static final int W_CONFIG_REG_FRAMENUM =17;

    public static final int W_PLAIN_REG =11;
    public static final int W_PLAIN_REG_NUM =8;
    public static final int W_PLAIN_REG_FRAMENUM =13;

    public static final int W_ADDCODE_REG =9;
    public static final int W_ADDCODE_REG_NUM =1;
    public static final int W_ADDCODE_REG_FRAMENUM=6;

    public static final int W_AD1_REG =0;
    public static final int W_AD1_REG_NUM =4;
    public static final int W_AD1_REG_FRAMENUM=9;

    public static final int W_ELEAVAILABLE_REG =12;
    public static final int W_ELEAVAILABLE_REG_NUM =2;
    public static final int W_ELEAVAILABLE_REG_FRAMENUM=7;

    public static final int W_ELETIMEUSED_REG =14;
    public static final int W_ELETIMEUSED_REG_NUM =8;
    public static final int W_ELETIMEUSED_REG_FRAMENUM=13;

    public static final int W_ELEINFO_REG_NUM =8;
    public static final int W_ELEINFO_REG_FRAMENUM=13;
    public static final int W_ELECIPHER_REG_NUM =18;
    public static final int W_ELECIPHER_REG_FRAMENUM=23;

    public static final int W_UPARA1_REG =2;
    public static final int W_UPARA1_REG_NUM =24;
    public static final int W_UPARA1_REG_FRAMENUM =29;
    public static final int W_UPARA2_REG =3;
    public static final int W_UPARA2_REG_NUM =20;
    public static final int W_UPARA2_REG_FRAMENUM =25;
    public static final int W_UPARA3_REG =4;
    public static final int W_UPARA3_REG_NUM =8;
    public static final int W_UPARA3_REG_FRAMENUM =13;

    public static final int W_FPARA1_REG =5;
    public static final int W_FPARA1_REG_NUM =24;
    public static final int W_FPARA1_REG_FRAMENUM =29;
    public static final int W_FPARA2_REG =6;
    public static final int W_FPARA2_REG_NUM =20;
    public static final int W_FPARA2_REG_FRAMENUM =25;
    public static final int W_FPARA3_REG =7;
    public static final int W_FPARA3_REG_NUM =8;
    public static final int W_FPARA3_REG_FRAMENUM =13;

    public static final int W_LIMITDAYS_REG_NUM =6;
    public static final int W_LIMITDAYS_REG_FRAMENUM =11;

    public static final int W_REGBACK_FRAMENUM =5;


    /**
     * Read indices reuse the write indices (UPARA1 is 2 in both, CONFIG 8, LIMITDAYS 10). Each
     * reply frame size equals the matching write frame size; for example, both UPARA1 frames are
     * 29, and R_AD1's 29 is 24 + 5.
     */
    public static final int R_AD1_REG =0;
    public static final int R_AD1_REGBACK_NUM =24;
    public static final int R_AD1_REGBACK_FRAMENUM =29;
    public static final int R_AD2_REG =1;
    public static final int R_AD2_REGBACK_NUM =24;
    public static final int R_AD2_REGBACK_FRAMENUM =29;

    public static final int R_UPARA1_REG =2;
    public static final int R_UPARA1_REGBACK_FRAMENUM =29;
    public static final int R_UPARA2_REG =3;
    public static final int R_UPARA2_REGBACK_FRAMENUM =25;
    public static final int R_UPARA3_REG =4;
    public static final int R_UPARA3_REGBACK_FRAMENUM =13;

    public static final int R_FPARA1_REG =5;
    public static final int R_FPARA1_REGBACK_FRAMENUM =29;
    public static final int R_FPARA2_REG =6;
    public static final int R_FPARA2_REGBACK_FRAMENUM =25;
    public static final int R_FPARA3_REG =7;
    public static final int R_FPARA3_REGBACK_FRAMENUM =13;

    public static final int R_CONFIG_REG =8;
    public static final int R_CONFIG_REGBACK_FRAMENUM =17;

    public static final int R_ADDCODE_REG =9;
    public static final int R_ADDCODE_REGBACK_FRAMENUM =6;
    public static final int R_LIMITDAYS_REG =10;
    public static final int R_LIMITDAYS_REGBACK_FRAMENUM =11;
    public static final int R_REG_FRAMENUM =5;

    public static final int R_PLAIN_REGBACK_FRAMENUM =13;

    public static final int R_ELEAVAILABLE_REGBACK_FRAMENUM =7;//7个
    public static final int R_ELEINFO_REGBACK_FRAMENUM =13;//enableelectrolyte  所有耗材出厂信息
    public static final int R_ELEALLTIMEUSED_REGBACK_FRAMENUM =13;//all electrolyte totaltime
    public static final int R_ELECIPHER_REGBACK_FRAMENUM =23;

    public static final int OPT_R_ADDRESS_PRO1 = 0x01;
    public static final int OPT_R_ADDRESS_PRO2 = 0x02;
    public static final int OPT_R_ADDRESS_PRO3 = 0x03;
    public static final int OPT_R_ADDRESS_PRO4 = 0x04;
    public static final int OPT_R_ADDRESS_PRO5 = 0x05;


    public static final int OPT_R_PTRPARAS = 0x00; //取出参数
    public static final int OPT_R_PTRPARAS_PRO1 = 0x01; //学习配置温度参数
    public static final int OPT_R_PTRPARAS_PRO2 = 0x02; //氧累积目的率
    public static final int OPT_R_PTRPARAS_PRO3 = 0x03; //减压未退出斜率i
    public static final int OPT_R_PTRPARAS_PRO4 = 0x04; //管温传递系数i
    public static final int OPT_R_PTRPARAS_PRO5 = 0x05; //丙烷i
    public static final int OPT_R_PTRPARAS_PRO6 = 0x06; //复位时间
    public static final int OPT_R_PTRPARAS_PRO7 = 0x07; //复位电压

    public static final int OPT_R_LIMITDAYS = 0x0C; //取出LIMITDAYS参数

    public static final int OPT_W_CONFIG = 0x09;
    public static final int OPT_W_DA = 0x0A;

    public static final int OPT_W_LIMITDAYS = 0x0d;


    public static final int OPT_S_ELECCAL = 0x02; //定义单独设置 氧传感器系数
    public static final int OPT_S_ELECCAL_PRO1 = 0x01;
    public static final int OPT_S_ZEROCAL = 0x03; //定义单独设置 氧传感器系数
    public static final int OPT_S_ZEROCAL_PRO1 = 0x01;
    public static final int OPT_S_ZEROCAL_PRO2 = 0x02;
    public static final int OPT_S_ATMOSCAL = 0x04; //定义单独设置 大气压必须程序之后运行，存在uf_热敏电阻比较
    public static final int OPT_S_ATMOSCAL_PRO1 = 0x01; //大气压必须程序之后运行，存在uf_热敏电阻比较
    public static final int OPT_S_ATMOSCAL_PRO2 = 0x02;
    public static final int OPT_S_SAMPLECAL = 0x05; //定义单独设置 标准气取样
    public static final int OPT_S_SAMPLECAL_PRO1 = 0x01;
    public static final int OPT_S_TCAL = 0x06; //定义单独设置 温补+
    public static final int OPT_S_TCAL_PRO1 = 0x01;
    public static final int OPT_S_PCAL = 0x07; //定义单独设置 气压+
    public static final int OPT_S_PCAL_PRO1 = 0x01;
    public static final int OPT_S_DATACAL = 0x08; //定义单独设置 持久
    public static final int OPT_S_DATACAL_PRO1 = 0x01;
    public static final int OPT_S_DATACAL_PRO2 = 0x02;

    public static final int OPT_S_USRPARAS = 0x0b; //定义单独设置 持久
    public static final int OPT_S_USRPARAS_PRO1 = 0x01;
    public static final int OPT_S_USRPARAS_PRO2 = 0x02;
    public static final int OPT_S_USRPARAS_PRO3 = 0x03;
    public static final int OPT_S_USRPARAS_PRO4 = 0x04;
    public static final int OPT_S_USRPARAS_PRO5 = 0x05;


    public static final int  OPT_W_CONFIG_PRO1 = 0x01;
    public static final int  OPT_W_CONFIG_PRO2 = 0x02;

    /**
     * OPT_MEASURE and OPT_ADSTART share the value 0x01, so a single switch cannot list both as
     * separate cases; the PRO values likewise reuse 0x01 and up in every group.
     */
    public static final int OPT_MEASURE = 0x01;
    public static final int OPT_ADSTART = 0x01;
    public static final int OPT_MEASURE_PRO1 = 0x01;
    public static final int OPT_MEASURE_PRO2 = 0x02;

    public static final int MEARES = 1;
    public static final int MEANUM = 4;

    public static final int READY = 1; //数据完全读完之后才进行界面显示
    public static final int NOTREADY = 0; //数据完全读完之后才进行界面显示

    public static final int PTR_REG0 = 0;
    public static final int PTR_REG1 = 1;
    public static final int PTR_REG2 = 2;
    public static final int PTR_REG3 = 3;
    public static final int PTR_REG4 = 4;
    public static final int PTR_REG8 = 8;
    public static final int PTR_REG9 = 9;
    public static final int PTR_REG10 = 10;
    public static final int PTR_REG11 = 11;
    public static final int PTR_REG12 = 12;
    public static final int PTR_REG13 = 13;
    public static final int PTR_REG14 = 14;
    public static final int PTR_REG15 = 15;

    /**
     * Handler message codes for the download worker: DOWNLOAD asks for a progress refresh, and
     * DOWNLOAD_FINISH triggers installApk.
     */
    private  static  final int DOWNLOAD=1;

    private  static  final int DOWNLOAD_FINISH=2;

    /**
     * The trimmed body of the server's version file, set by CheckVersionUpdate and parsed as an
     * int on the UI thread.
     */
    private  String ServerVersionCode;

    /**
     * The local build code compared against ServerVersionCode; it is filled in before the server
     * file is read.
     */
    private   String buildstr;


    /**
     * Fetches a string resource in the named language by cloning the current configuration with
     * that locale and reading through a context built from the clone, which leaves the app's own
     * locale untouched. On API 16 and older it skips the override and returns the string in the
     * current language, so both language lookups then return the same text.
     */
    protected String getLangString(Context context, String str, int id) {
        if (Build.VERSION.SDK_INT > 16) {
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(new Locale(str));
            Context localizedContext = context.createConfigurationContext(conf);
            return localizedContext.getResources().getString(id);
        } else {
            return getString(id);
        }
    }

    /**
     * For each resource id, looks up its English and Chinese texts and rewrites every occurrence
     * of one into the other, toward the device language. On a "zh" locale English becomes Chinese;
     * otherwise Chinese becomes English. replaceAll treats the found text as a regular expression
     * and the other as a replacement string, so characters such as '.', '(' or '$' in a resource
     * change what matches or what is inserted. An empty id array returns str unchanged, and on old
     * APIs every replacement leaves the text as it was.
     */
    public String ReplaceCalString( Context context, String str,int[] str_id){
        String language = Locale.getDefault().getLanguage();
        for(int i = 0;i< str_id.length; i++){
            String asl = getLangString(context, "en", str_id[i]);
            String asl2 = getLangString(context, "zh", str_id[i]);
            // The direction follows Locale.getDefault(), not the configuration of the passed
            // context.
            if (language.equals("zh")) {
                str = str.replaceAll(asl, asl2);
            } else {
                str = str.replaceAll(asl2, asl);
            }
        }
        return str;
    }


    /**
     * Translates a stored calibration record using a fixed list of seven label resources; msg has
     * no effect on the result.
     */
    public String getCalRecordMsg(Context context, int msg, String str) {

        int[] str_id ={R.string.correct0_str2, R.string.str_temperature, R.string.str_current, R.string.str_slope, R.string.correct5_str_ok_2, R.string.correct5_str_ok_3,  R.string.str_pressure};
        return ReplaceCalString(context,str, str_id);
    }

    /**
     * Maps a run-record code to its localized label. Only the connect and disconnect codes append
     * str, and an unknown code returns null, so callers have to handle null.
     */
    public String getRunRecordStr(Context context, int msg, String str) {

        switch(msg){
            case RUN_RECORD_START:
                return context.getString(R.string.run_record_start);
            case RUN_RECORD_END:
                return context.getString(R.string.run_record_end);
            case RUN_RECORD_SETTING_0:
                return context.getString(R.string.run_record_setting0);
            case RUN_RECORD_SETTING_1:
                return context.getString(R.string.run_record_setting1);
            case RUN_RECORD_SETTING_2:
                return context.getString(R.string.run_record_setting2);
            case RUN_RECORD_SETTING_3_0:
                return context.getString(R.string.run_record_setting3_0);
            case RUN_RECORD_SETTING_3_1:
                return context.getString(R.string.run_record_setting3_1);
            case RUN_RECORD_SETTING_0M:
                return context.getString(R.string.run_record_setting0M);
            case RUN_RECORD_SETTING_1M:
                return context.getString(R.string.run_record_setting1M);
            case RUN_RECORD_SETTING_4:
                return context.getString(R.string.run_record_setting4);
            case RUN_RECORD_CONNECT:
                return context.getString(R.string.run_record_connect)+str;
            case RUN_RECORD_DISCONNECT:
                return context.getString(R.string.run_record_disconnect)+str;
        }
        return null;
    }


    /**
     * Returns 0 for the connect and disconnect codes and str.length() for every other code,
     * unknown ones included.
     */
    public int getRunRecordMsgLen(Context context, int msg, String str) {
        switch(msg){
            case RUN_RECORD_CONNECT:
            case RUN_RECORD_DISCONNECT:
                return 0;
        }
        return str.length();
    }

    public String getRunRecordTime(Context context, Date Time) {
        Time.getTime();
        return null;
    }


    /**
     * Returns null if called before onCreate has run.
     */
    public static HKYApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the objects below are built, so any getInstance call made while they
        // are constructed already returns this object, although fields not yet assigned are still
        // null.
        instance = this;
        mSystemCtrl = new SysCtrl(this);
        // Order matters: the parameter structures must exist before InitSysStru writes into
        // stru_SysPara, or that call throws a NullPointerException.
        stru_SysPara =new sysParaStruct();
        stRAD1=new Stru_RAD1();
        stRAD2=new Stru_RAD2();
        stSAD=new Stru_SAD();
        LastSaveTime=0;
        InitSysStru();
        // Decoded once at startup and held in a public field for the life of the process;
        // decodeResource returns null if the image cannot be decoded.
        vBitmapuGL =  BitmapFactory.decodeResource(this.getResources(), R.drawable.bp200);
    }

    /**
     * Sets factory defaults in stru_SysPara only. Fields it leaves alone, such as iPoleV_O2 and
     * every field of stru_PolePara, keep Java's default of zero.
     */
    private void InitSysStru(){
        stru_SysPara.password = 0;
        stru_SysPara.backLightDly=30;
        stru_SysPara.curLanguage= CHINESE;

        stru_SysPara.soundEn=ON;
        stru_SysPara.brightnessVal = BRIGHT60;
        stru_SysPara.addressCode = 1;

        stru_SysPara.menuStyle = MENU_SIMPLE;
        stru_SysPara.autoOffEn = ON;
        stru_SysPara.autoOffTime=60;
        stru_SysPara.instruNo = 1;

        stru_SysPara.totalLimitDay=NOLMT_DAYS;
        stru_SysPara.usedHours = 0;
    }


    /**
     * A non-static inner class, so each instance holds a reference to its HKYApp and can only be
     * created through one, as onCreate does.
     */
    class sysParaStruct
    {
        public int        password;       // 开机密码
        public int        backLightDly;   //背光时间
        public int        curLanguage;    //当前语言
        public int        soundEn;        //按键声音
        public int brightnessVal;  //背光亮度
        public int addressCode;
        public int menuStyle;
        public int autoOffEn;
        public int autoOffTime;
        public int instruNo;  //仪器编号
        public int totalLimitDay;
        public int usedHours;  //累计情况
        public int     iPoleV_O2;

        /**
         * Created together with its parent, so the nested structure is non-null from the moment
         * stru_SysPara is built.
         */
        poleParaStruct stru_PolePara =new poleParaStruct();
    }

    class poleParaStruct
    {
        public int        compensateStyle;
        public int        detectorAlwaysOn;//是否检测器连续工作
        public int        manualCompT;
        public int        saltComp;
        public int        calAutoSteady;
        public float 			pressureSlope;
        public float 			samI_O;
        public float 			samSlope_O;
        public float 			samC_O;
        public float 			fpTZero_U;
        public float 			fpTR_U;
        public int        dsZeroUv1_U;
        public int        dsZeroUv2_U;

        public int        atmosCompensateStyle;
        public int        atmos;
        public int        poleIk;
        public int        polaIUpperLimit; //电流上限


        public int        pZero;
        public int        poleZeroUA;
        public int        poleTkFactor;
        public float      poleLowSlope;
        public float      poleLowZero;
        public int        autoSaveTime;



    }
    /**
     * Plain holders with public fields and no logic; every value is zero until other code fills it
     * in.
     */
    class Stru_RAD1
    {
        public  float  measureO2;
        public  int  poleI1;
        public  int  poleI2;
        public  int   tValue;
        public  int  deviceid;
        public  int   pMbar;
        public  int   doRange;
        public  int   ifSteady;
        public  int   satuO2;
        public  int   chxVoltOverFlag;
    }

    class Stru_RAD2
    {
        public  int  polaTimeS;
        public  int  polaState;
        public  int  pVolt;
        public  int  tVolt;

        public  int   o1Volt;
        public  int   o2Volt;
        public  int   betVolt;
        public  int   DAVolt;
    }

    class Stru_SAD
    {
        public  int   RuAVal;
        public  int   DAVolt;
    }

    /**
     * Unlike the other holders, several fields have nonzero defaults (isNewEle 1, senType 1,
     * insCode 0x0102). The byte arrays are allocated at fixed lengths of 8, 16 and 6, so writing
     * past those lengths throws.
     */
    class EleDataStruct
    {
        public byte tempSenType;
        public byte isAvailable=0;
        public byte isNewEle=1;
        public byte[] elePlains = new byte[8];
        public byte senType=1;
        public short insCode =0x0102;
        public byte[] eleCipher = new byte[16];
        public byte[] eleID = new byte[6];
        public int eleAllTimeUsed;
        public int eleCalTimeUsed;
    }

    /**
     * Blocks on network reads, so it belongs on a worker thread. The context must be an Activity,
     * because results are posted through a cast to call runOnUiThread. bSilent hides the "no
     * update needed" toast and the I/O-error dialog, but not the other error dialogs.
     */
    public void   CheckVersionUpdate(Context context,boolean bSilent){
        HttpURLConnection conn = null;
        try {
            URL url = new URL(check_file_path);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream ins = conn.getInputStream();

            // The local build code is a fixed timestamp formatted as yyMMddkk in GMT+8, at most
            // eight digits, so it always fits in an int for the comparison below.
            final java.util.Date date  = new java.util.Date( 1586938991644L );
            TimeZone  timeZone = TimeZone.getTimeZone( "GMT+8" );
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddkk");
            simpleDateFormat.setTimeZone(timeZone);
            //get buildstr
            buildstr=simpleDateFormat.format(date);

            // getContentLength returns -1 when the server sends no length. That case and an empty
            // body both show the error dialog even when bSilent is set. readFully then reads
            // exactly fileSize bytes or throws EOFException, which is caught as an IOException.
            int fileSize = conn.getContentLength();// 根据响应获取文件大小
            if (fileSize > 0) {
                byte[] buf = new byte[fileSize];
                DataInputStream dis = new DataInputStream(ins);
                dis.readFully(buf);
                // new String(buf) decodes with the platform default charset; trim drops the
                // surrounding whitespace or newline a text file often ends with, which would
                // otherwise make parseInt fail.
                ServerVersionCode = new String(buf).trim();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only a strictly greater server code offers the update; an equal code
                            // counts as current. Non-numeric text, or a value beyond int range,
                            // throws NumberFormatException and shows the error instead.
                            if(Integer.parseInt(ServerVersionCode)>Integer.parseInt(buildstr))
                                showNoticeDialog(context);
                            else
                                if(!bSilent)
                                    Toast.makeText(context, getString(R.string.update_noneed), Toast.LENGTH_SHORT).show();
                        } catch (NumberFormatException e) {
                            showError(context, getString(R.string.err_string1));
                        }
                    }
                });
            }else {
                showError(context, getString(R.string.err_string1));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (!bSilent)
                showError(context, getString(R.string.err_string1));
        }catch( Exception e){
            showError(context, getString(R.string.err_string1));
        } finally {
            // Runs on every exit path, so the connection is released whether the check succeeded
            // or failed.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Posts the message to the UI thread, so it can be called from any thread; the context must be
     * an Activity for the cast.
     */
    public void showError(Context context,String err) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSystemCtrl.dialogStr(context, err);
            }
        });
    }

    /**
     * Must run on the UI thread, which CheckVersionUpdate ensures by calling it inside
     * runOnUiThread. The update button closes this dialog and then opens the download dialog; the
     * later button only closes it.
     */
    public void showNoticeDialog(Context context) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_update_title);
        builder.setMessage(R.string.soft_update_info);

        builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog(context);
            }
        });
        builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();

        mSystemCtrl.doKeepDialog( dialog);
    }

    /**  下载对话框 */
    private Dialog mDownloadDialog;
    private ProgressBar mProgress;
    /**
     * cancelUpdate is reset before the worker starts, so a cancel from an earlier download does
     * not stop this one. The dialog is made non-cancelable, leaving its Cancel button as the only
     * way to stop, and mProgress is captured here for the Handler to update.
     */
    public void showDownloadDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.soft_updating);
        cancelUpdate = false;
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The worker reads this flag only between chunks, so cancelling takes effect after
                // the current read, and a cancelled download never reaches installApk.
                cancelUpdate = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        mDownloadDialog.setCancelable(false);
        mSystemCtrl.doKeepDialog( mDownloadDialog);
        downloadApk();
    }

    /**
     * Bound to the looper of the thread that constructs HKYApp, which for an Application is the
     * main thread. It turns worker messages into UI work: DOWNLOAD copies the shared progress
     * value into the bar, and DOWNLOAD_FINISH starts installation. Messages with any other code
     * are ignored.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    installApk();
                    break;
                default:
                    break;
            }
        };
    };


    /**
     * Starts a fresh worker thread on every call.
     */
    private void downloadApk() {
        new downloadApkThread().start();
    }

    /**
     * Writes the package to download/hky.apk under external storage, replacing any earlier file.
     * If storage is not mounted, it writes nothing and only closes the dialog.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";
                    URL url = new URL(downloadapk_file_path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // -1 when the server sends no length.
                    int length = conn.getContentLength();
                    is = conn.getInputStream();

                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // mkdir creates only the final directory level; if the directory cannot be
                        // made, opening the output file throws FileNotFoundException, which is
                        // handled as an IOException.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, "hky.apk");
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    boolean finished = false;
                    byte[] buf = new byte[64*1024];
                    // The loop ends in one of two ways. Either read returns -1 at end of stream,
                    // which marks the download finished, or cancelUpdate turns true after a chunk
                    // is written, which leaves finished false so no install follows.
                    do {
                        int numread = is.read(buf);
                        // Math.max keeps the -1 end marker from lowering the byte count.
                        count += Math.max(numread, 0);
                        // Without a content length the progress stays 0.
                        progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        // Progress is a whole percent truncated toward zero: 32768 of 131072 bytes
                        // gives 0.25 × 100 = 25. A message is posted after every read, including
                        // the last, so the bar reaches 100 when the reported length was right.
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // With a non-empty buffer, read blocks until it returns at least one byte
                        // or -1, so this branch means end of stream.
                        if (numread <= 0) {
                            finished = true;
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);
                    // The streams are closed here and again in finally; closing a stream that is
                    // already closed has no effect.
                    fos.close();
                    is.close();
                    if (finished) {
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached after success, cancellation, I/O errors and unmounted storage alike, so the
            // progress dialog closes in each of those cases.
            mDownloadDialog.dismiss();
        }
    };

    /**
     * Does nothing if the file is missing, and deletes the file without installing when its
     * signing certificates differ from the installed app's. Otherwise it hands the file to the
     * system package installer as a new task; if no activity handles the intent, the exception is
     * swallowed and nothing happens.
     */
    private void installApk() {
        File apkfile = new File(mSavePath, "hky.apk");
        if (!apkfile.exists()) {
            return;
        }
        if (!hasSameSigner(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            startActivity(i);
        }
        catch (ActivityNotFoundException e){

        }


    }

    /**
     * Returns true only when the archive parses, has at least one signature, and its signature
     * array equals the running app's element by element, in the same order. An unreadable archive,
     * a missing signature list or a NameNotFoundException for the app's own package all yield
     * false.
     */
    private boolean hasSameSigner(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reset in showDownloadDialog and set by its Cancel button; the download worker checks it
     * after each chunk.
     */
    private boolean cancelUpdate = false;
    /**
     * Percent value computed by the worker after each read and applied to the bar when the Handler
     * receives DOWNLOAD.
     */
    private int progress;
    /**
     * Set by the worker before the download starts; installApk rebuilds the file path from it, so
     * it must be set before DOWNLOAD_FINISH is sent.
     */
    private String mSavePath;
    /**
     * Endpoints for the version text and the package; the whole body of the text file is taken as
     * the version code.
     */
    private String check_file_path="http://download.example/dl/hky.txt";
    private String downloadapk_file_path="http://download.example/dl/hky.apk";



    /**
     * Cancels the previous toast so rapid calls show only the newest message instead of queueing.
     * It uses the application context, so no activity is needed.
     */
    public void showtips(CharSequence arg0) {
        if(gtoast != null ) gtoast.cancel();
        gtoast = Toast.makeText(getApplicationContext(), arg0, Toast.LENGTH_SHORT);
        gtoast.show();
    }

    /**
     * Returns "" unless the SSID starts with the fixed seven-character prefix and is exactly 15
     * characters long. The two characters after the prefix are read as a hex byte and XORed with
     * 0xac: "1f" is 0x1F, and 0x1F ^ 0xAC = 0xB3, so the name is "179". If those characters are
     * not hex, inum stays 256 and the name is "256", a value no byte XOR can produce.
     */
    public String GetNameFromSsid(String ssid) {
        String name = "";

        if(ssid.substring(0,7).equals("HKY258_") &&ssid.length()==15)
        {
            String frommac=ssid.substring(7,9);
            int inum=256;
            try {
                // device number is the first hex byte after the prefix, XOR-masked
                inum=Integer.parseInt(frommac,16)^0xac;
            }catch(java.lang.NumberFormatException e){
            }
            name=""+inum;
        }
        return name;
    }

    /**
     * Reads the current SSID, strips the double quotes Android puts around UTF-8 SSIDs, and
     * derives the device name from what remains. A null SSID, or one shorter than 10 characters as
     * reported, clears the device name but leaves gCurrentConnectedSSID holding the raw value. For
     * example, a quoted SSID of 17 characters becomes 15 once both quotes are removed.
     */
    public void UpdateConnectionInfo() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        gCurrentConnectedSSID = wifi.getConnectionInfo().getSSID();
        if(gCurrentConnectedSSID != null && gCurrentConnectedSSID.length()>=10) {
            if(gCurrentConnectedSSID.indexOf("\"") == 0) {
                // Each quote is checked on its own, so an SSID with only one quote loses just that
                // one.
                gCurrentConnectedSSID = gCurrentConnectedSSID.substring(1, gCurrentConnectedSSID.length());
            }
            if(gCurrentConnectedSSID.lastIndexOf("\"") == (gCurrentConnectedSSID.length() - 1)) {
                gCurrentConnectedSSID = gCurrentConnectedSSID.substring(0, (gCurrentConnectedSSID.length() - 1));
            }
            gCurrentConnectedDeviceName = GetNameFromSsid(gCurrentConnectedSSID);
        }else {
            gCurrentConnectedDeviceName = "";
        }
    }


}
