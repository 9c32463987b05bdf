/*
 * Base activity that locks screens to portrait, derives a device identifier, loads the stored user
 * profile from the "userInfo" preferences into protected fields, and sends first-time users to the
 * guide screen. Subclasses call super.onCreate first and then read fields such as uid, userName or
 * userInfoSharedPreferences. onRestart reloads those fields, so values written by other screens
 * are seen on return. The two background helpers decode a drawable through ImageDeail and set it
 * on a layout in the current content view.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvarel.zalmeto.common.ImageDeail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

@SuppressLint("NewApi")
public class BaseActivity extends Activity {
	/**
	 * Set to this in onCreate; initSp uses it to open the preferences.
	 */
	protected Activity activity;
	protected String appUrl = "http://apps.example/app/GeniusPlan.apk";
	protected SimpleDateFormat simpleDateFormat_d = new SimpleDateFormat(
			"yyyy-MM-dd");
	protected int uid = 0;
	protected String userName = "", beMonitorCode = "";
	protected boolean ifActiviate = false;
	protected float gold = 0f;
	protected long toTime;
	protected String goToWebUrl = "", isShowMore = "1", guideUrl = "";
	protected String driverCode;
	private ActionBar actionBar;
	protected int ifFirstPay = 1;
	protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	protected SimpleDateFormat simpleDateFormat_remark = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	protected Date nowDate = new Date();

	protected SharedPreferences userInfoSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 获取设备唯一识别码，标识用户的唯一性
		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// The "" + prefix turns a null result into the text "null", so the hashCode calls below
		// cannot throw.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		// The most significant bits come from the Android ID hash. The least significant bits hold
		// the device ID hash in the upper 32 bits, ORed with the SIM serial hash; that int is
		// sign-extended first, so a negative serial hash sets all upper 32 bits to one.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		driverCode = deviceUuid.toString();
		// 初始化用户信息
		initSp();
		// 判断是否有使用引导
		if (!userInfoSharedPreferences.getBoolean("ifHaveGuide", false)) {
			// finish does not stop the code that follows: the subclass's onCreate still runs its
			// remaining lines after super returns.
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		initSp();
	}

	public void initSp() {
		try {
			userInfoSharedPreferences = activity.getSharedPreferences(
					"userInfo", MODE_PRIVATE);

			uid = userInfoSharedPreferences.getInt("uid", 0);
			userName = userInfoSharedPreferences.getString("userName", "");
			beMonitorCode = userInfoSharedPreferences.getString("beMonitorCode",
					"");
			ifActiviate = userInfoSharedPreferences.getBoolean("ifActiviate",
					false);
			gold = userInfoSharedPreferences.getFloat("gold", 0f);
			toTime = userInfoSharedPreferences.getLong("toTime", 0);
			goToWebUrl = userInfoSharedPreferences.getString("goToWebUrl", "");
			guideUrl = userInfoSharedPreferences
					.getString("guideUrl",
							"http://203.0.113.10/index.php?s=/Index/articleDetail/aid/242/ifMobile/5");
			isShowMore = userInfoSharedPreferences
					.getString("isShowMore", "1");
			ifFirstPay = userInfoSharedPreferences.getInt("ifFirstPay", 1);
		} catch (Exception e) {
			// On a read failure only ifFirstPay is reset; fields read before the failure keep
			// their new values and the rest keep their old ones.
			ifFirstPay = 1;
			e.printStackTrace();
		}
	}

	/**
	 * 初始化LinearLayout背景图片，一些配置可重复使用
	 */
	protected void lyBgImgInit(int bgLinearLay, int bgDrawableS) {
		Bitmap bgbBitmap = ImageDeail.readBitMap(this, bgDrawableS);
		BitmapDrawable bgDrawable = new BitmapDrawable(bgbBitmap);
		// The id must name a LinearLayout in the view set by setContentView, so call this after
		// it; otherwise findViewById returns null or the cast fails.
		LinearLayout lyBg = (LinearLayout) findViewById(bgLinearLay);
		lyBg.setBackground(bgDrawable);
	}

	/**
	 * 初始化RelativeLayout背景图片
	 */
	protected void rlBgImgInit(int bgLinearLay, int bgDrawableS) {
		Bitmap bgbBitmap = ImageDeail.readBitMap(this, bgDrawableS);
		BitmapDrawable bgDrawable = new BitmapDrawable(bgbBitmap);
		RelativeLayout lyBg = (RelativeLayout) findViewById(bgLinearLay);
		lyBg.setBackground(bgDrawable);
	}

}
