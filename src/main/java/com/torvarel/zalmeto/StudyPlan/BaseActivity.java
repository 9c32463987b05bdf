/*
 * Base screen for the app's activities. On creation it locks portrait orientation and computes a
 * device identifier. It then loads the cached user and display settings from the "userInfo"
 * preferences into protected fields, and sends a first-time user to GuideActivity. A subclass such
 * as CollectActivity reads those fields after super.onCreate returns, and onRestart reloads them
 * so values saved by another screen are seen on return. Helpers set a layout background from a
 * drawable resource, open a URL in WebActivity and request storage permissions.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvarel.zalmeto.common.ImageDeail;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class BaseActivity extends Activity {
    /**
     * Assigned in onCreate; initSp opens preferences through it, so initSp must not run before
     * onCreate.
     */
    protected Activity activity;
    protected String appUrl = "http://app-host.example/app/GeniusPlan.apk";
    protected SimpleDateFormat simpleDateFormat_d = new SimpleDateFormat("yyyy-MM-dd");
    protected SharedPreferences userInfoSharedPreferences;
    protected int uid = 0;
    protected String userName = "";
    protected String beMonitorCode = "";
    protected boolean ifActiviate = false;
    protected float gold = 0;
    protected String goToWebUrl = "";
    protected String isShowMore = "1";
    protected String guideUrl = "";
    protected int ifFirstPay = 1;
    /**
     * These initial values are the fallbacks: initSp reads each show flag with the field's current
     * value as default, so a key never saved leaves threeShow at 0 and the others at 1.
     */
    protected int oneShow = 1;
    protected int twoShow = 1;
    protected int threeShow = 0;
    protected int fourShow = 1;
    protected int fiveShow = 1;
    protected int sixShow = 1;
    protected int alwaysCanUse = 0;
    /**
     * A stored value of 2 is turned into a random 0 or 1 by initSp; a missing key keeps the int
     * default 0.
     */
    protected int toAccountFlag;
    protected String privacyUrl = "";
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    protected SimpleDateFormat simpleDateFormat_remark = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected Date nowDate = new Date();
    protected int flowerNum;
    protected int collectNum;
    protected int orderNum;
    /**
     * Created in onCreate before initSp, which draws from it only when toAccountFlag is 2.
     */
    Random random;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initSp so its getSharedPreferences call has a receiver.
        this.activity = this;
        random = new Random();
        //设置为竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // An empty string when the device gives no usable ANDROID_ID.
        driverCode = getUniqueID(this);
        Log.e("TAG_DEV",driverCode);
        initSp();
        // The "ifHaveGuide" flag is written by GuideActivity's go button. A launch whose intent
        // carries a non-empty "goUrl" extra skips the guide even on first run. finish() does not
        // return early, so a subclass's onCreate keeps running after this redirect.
        if (!this.userInfoSharedPreferences.getBoolean("ifHaveGuide", false)) {
            if (getIntent() == null || getIntent().getStringExtra("goUrl") == null || getIntent().getStringExtra("goUrl").equals("")) {
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload cached values, since another screen may have changed the shared "userInfo" file
        // while this one was stopped.
        initSp();
    }

    public void initSp() {
        try {
            // The same "userInfo" file GuideActivity writes "ifHaveGuide" into.
            userInfoSharedPreferences = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            uid = userInfoSharedPreferences.getInt("uid", 0);
            userName = userInfoSharedPreferences.getString("userName", "");
            beMonitorCode = userInfoSharedPreferences.getString("beMonitorCode", "");
            ifActiviate = userInfoSharedPreferences.getBoolean("ifActiviate", false);
            gold = userInfoSharedPreferences.getFloat("gold", 0);
            toTime = userInfoSharedPreferences.getLong("toTime", 0);
            goToWebUrl = userInfoSharedPreferences.getString("goToWebUrl", "");
            // Falls back to a fixed article address when no guide URL is stored.
            guideUrl = userInfoSharedPreferences.getString("guideUrl", "http://blog-host.example/index.php?s=/Index/articleDetail/aid/242/ifMobile/5");
            isShowMore = userInfoSharedPreferences.getString("isShowMore", "1");
            ifFirstPay = userInfoSharedPreferences.getInt("ifFirstPay", 1);
            oneShow = userInfoSharedPreferences.getInt("oneShow", oneShow);
            twoShow = userInfoSharedPreferences.getInt("twoShow", twoShow);
            threeShow = userInfoSharedPreferences.getInt("threeShow", threeShow);
            fourShow = userInfoSharedPreferences.getInt("fourShow", fourShow);
            fiveShow = userInfoSharedPreferences.getInt("fiveShow", fiveShow);
            sixShow = userInfoSharedPreferences.getInt("sixShow", sixShow);
            alwaysCanUse = userInfoSharedPreferences.getInt("alwaysCanUse", alwaysCanUse);
            toAccountFlag = userInfoSharedPreferences.getInt("toAccountFlag", toAccountFlag);
            privacyUrl = userInfoSharedPreferences.getString("privacyUrl", "");
            // The stored value stays 2, so a new 0-or-1 choice is made on every initSp call, that
            // is on each onCreate and onRestart.
            if (2==toAccountFlag){
                toAccountFlag = random.nextInt(2);
            }
            flowerNum = userInfoSharedPreferences.getInt("flowerNum", 0);
            collectNum = userInfoSharedPreferences.getInt("collectNum", toAccountFlag);
            orderNum = userInfoSharedPreferences.getInt("orderNum", toAccountFlag);
        } catch (Exception e) {
            ifFirstPay =1;
            e.printStackTrace();
        }
    }

    /**
     * Expiry-style timestamp read from "toTime"; 0 when absent.
     */
    protected long toTime;

    //线性布局父控件的背景图片初始化
    protected void lyBgImgInit(int id, int res) {
        // Decodes the resource through ImageDeail and sets it as the view's background; the id
        // must name a LinearLayout or the cast throws.
        Bitmap bitmap = ImageDeail.readBitMap(this, res);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        LinearLayout lyMain = (LinearLayout) this.findViewById(id);
        lyMain.setBackground(bitmapDrawable);
    }

    //相对布局父控件的背景图片初始化
    protected void rlBgImgInit(int id, int res) {
        Bitmap bitmap = ImageDeail.readBitMap(this, res);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        // Same as lyBgImgInit, but the id must name a RelativeLayout.
        RelativeLayout rlMain = (RelativeLayout) this.findViewById(id);
        rlMain.setBackground(bitmapDrawable);
    }

    /**
     * 得到全局唯一UUID
     */
    protected String driverCode;

    /**
     * Returns a name-based UUID built from the UTF-8 bytes of ANDROID_ID, so the same device id
     * gives the same string on every launch. It returns "" when ANDROID_ID is null, empty or the
     * excluded value.
     */
    public static String getUniqueID(Context context) {
        String uniqueID = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // 排除部分设备上共用的固定ANDROID_ID
        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
            try {
                // If the "utf8" charset name is rejected, the exception is only logged and the
                // empty string is returned.
                uniqueID = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return uniqueID;
    }

    /**
     * 跳转到其他web页面的方法
     *
     * @param url
     * @param activity
     */
    public void goUrl(String url, Activity activity) {
        Intent intent = new Intent();
        // The "goUrl" extra is the same key BaseActivity.onCreate checks to skip the guide
        // redirect.
        intent.putExtra("goUrl", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(activity, WebActivity.class);
        activity.startActivity(intent);

    }


    // 存储相关的权限
    private final int REQUEST_EXTERNAL_STORAGE = 1;

    private String[] PERMISSIONS_STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * 检查写入存储的权限，并给予权限
     *
     * @param context 上下文 一般为Activity的实例
     */
    public void verifyStoragePermissions(Activity context) {
        // Only write access is checked, but both read and write are requested together. The
        // request is asynchronous: this returns at once and the user's answer arrives later
        // through the permission callback.
        int permission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请写的权限，会弹出对话框
            ActivityCompat.requestPermissions(context, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
}
