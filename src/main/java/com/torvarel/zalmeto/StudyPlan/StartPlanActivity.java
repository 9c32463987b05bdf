/*
 * Runs a timed study session for one plan. The launch intent gives the plan id, title and level,
 * and the level sets a target of 1, 3 or 8 hours. An AppTime timer reports elapsed seconds to a
 * callback that moves the progress bar and title. Every fifth second, and when the target is
 * reached, the elapsed time is saved as the plan's duration record and broadcast as
 * PLAN_TIEM_GO_ACTION. Reaching 100 % stops the timer and can record an achievement and coin
 * reward, and under the setting switches the gravity sensor starts and pauses the timer by how the
 * device is held.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.bean.Achievement;
import com.torvarel.zalmeto.bean.AppTime;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.common.CommonStrings;
import com.torvarel.zalmeto.control.AchievementControl;
import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.fragment.SettingFragment;
import com.torvarel.zalmeto.tool.StringManager;
import com.torvarel.zalmeto.ui.MyDialog;
import com.zhy.view.HorizontalProgressBarWithNumber;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class StartPlanActivity extends BaseActivity implements View.OnClickListener,SensorEventListener{
	private TextView tvTitle, tvPlanCon,tvShare;
	private FrameLayout timeArea;
	private LinearLayout buttonArea, lyVibratorAndVoice, lyBegin,lyProgressBar;
	private HorizontalProgressBarWithNumber progressbar;
	private String planTitle;
	private int planId, level;
	private DurationControl durationControl;
	private PlanControl planControl;
	private Duration duration;
	private AppTime appTime;
	/**
	 * isActive gates the timer callback so ticks after onDestroy do nothing. isStop travels with
	 * every progress broadcast. isBack is set only by toMainActivity, so onStop can tell a
	 * deliberate exit from the screen merely being hidden.
	 */
	private boolean isStop, isActive, isBack;
	private double levelTime = 0;// 秒为单位
	private CommonUserControler userControler;
	private AchievementControl achievementControl;

	private MyDialog myDialog;
	private AppManager appManager;

	private ImageView imgBack, imgShowSetting;
	private TextView tvShowSetting;
	private LinearLayout settingArea;

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private SettingFragment settingFragment;

	private SensorManager sensorManager = null;

	private PowerManager.WakeLock wakeLock;// 保持唤醒
	private PowerManager powerManager;
	private boolean ifFirst; // 是否是第一次进入此activity
	
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;	// 系统窗口请求的REQUEST_CODE

	@SuppressLint("InvalidWakeLockTag")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ifFirst = true;
		fragmentManager = getFragmentManager();
		setContentView(R.layout.start_plan);
		// initView must run before initdata, which writes into the title, content and progress
		// views it looks up; initView in turn needs fragmentManager for its fragment transaction.
		initView();
		initdata();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Created once here and paired with acquire in onResume and release in onPause, so the
		// screen is held on only while this activity is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("PlanLog", "onResume");
		isActive = true;
		// Resetting isStop means progress broadcasts sent after returning to the screen report the
		// plan as not stopped.
		isStop = false;
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		Log.e("PlanLog", "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStop = true;
		// The label reads 暂停 while the timer runs, so this fires only when the screen is hidden
		// mid-session and not through toMainActivity. This broadcast carries no extras, unlike the
		// one in changDurationData.
		if (!isBack && appTime.tv_start_end.getText().equals("暂停")) {
			Intent intent = new Intent(CommonStrings.PLAN_TIEM_GO_ACTION);
			sendBroadcast(intent);
		}
		Log.e("PlanLog", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared before the timer is cancelled so any tick still delivered to timeChange is
		// ignored.
		isActive = false;
		appTime.cancelTimer();
		// The sensor listener registered in initdata lives as long as the screen.
		sensorManager.unregisterListener(this);
		Log.e("PlanLog", "onDestroy");
	}

	private SharedPreferences settingPreferences;
	/**
	 * onSensorChanged checks bSwitchErect first, so erect mode takes precedence over
	 * bSwitchReversal when both are set.
	 */
	private Boolean bSwitchClick = true;
	private Boolean bSwitchErect = false;
	private Boolean bSwitchReversal = false;
	private Boolean bSwitchPress = false;
	/**
	 * Remembers whether lyVibratorAndVoice was visible when the settings panel opened, so closing
	 * the panel can restore it.
	 */
	private boolean lyVibratorAndVoiceS = false;

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tvShare = (TextView) findViewById(R.id.tvShare);
		tvShare.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPlanCon = (TextView) findViewById(R.id.tvPlanCon);
		timeArea = (FrameLayout) findViewById(R.id.timeArea);
		buttonArea = (LinearLayout) findViewById(R.id.buttonArea);
		lyVibratorAndVoice = (LinearLayout) findViewById(R.id.lyVibratorAndVoice);
		lyBegin = (LinearLayout) findViewById(R.id.lyBegin);

		progressbar = (HorizontalProgressBarWithNumber) findViewById(R.id.progressbar);

		imgShowSetting = (ImageView) findViewById(R.id.imgShowSetting);
		imgShowSetting.setOnClickListener(this);
		tvShowSetting = (TextView) findViewById(R.id.tvShowSetting);
		tvShowSetting.setOnClickListener(this);
		settingArea = (LinearLayout) findViewById(R.id.settingArea);

		lyProgressBar = (LinearLayout) findViewById(R.id.lyProgressBar);
		lyProgressBar.setOnClickListener(this);

		transaction = fragmentManager.beginTransaction();
		settingFragment = new SettingFragment();
		// Its change callback clears inStart and inStop so the next sensor reading can toggle the
		// timer under the new settings, then rereads the switches.
		settingFragment.setPerFerrencesChange(new SettingFragment.PerFerrencesChange() {
			@Override
			public void change() {
				inStart = false;
				inStop = false;
				initPerferences();
			}
		});
		transaction.replace(R.id.settingArea, settingFragment);
		// commitAllowingStateLoss lets the commit go through even if the activity state was
		// already saved.
		transaction.commitAllowingStateLoss();

	}

	private void initdata() {

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The gravity sensor reports the gravity vector in m/s² along the device axes; readings
        // arrive in onSensorChanged until onDestroy unregisters.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensorManager.registerListener(this, sensor ,SensorManager.SENSOR_DELAY_NORMAL);
        
        initPerferences();

		appManager = new AppManager(activity);
		duration = new Duration();
		durationControl = new DurationControl(this);
		planControl = new PlanControl(this);
		achievementControl = new AchievementControl(this);
		userControler = new CommonUserControler(this);
		// The launching intent supplies the plan id, its title and the level 1, 2 or 3 that sets
		// the target.
		Bundle b = getIntent().getExtras(); // 得到传过来的bundle
		planId = b.getInt("id");
		planTitle = b.getString("planTitle");
		level = b.getInt("level");

		switch (level) {
		case 1:
			// Level 1 targets 3600 s, level 2 10800 s and level 3 28800 s.
			levelTime = 1 * 3600;// 秒为单位
			break;
		case 2:
			levelTime = 3 * 3600;
			break;
		case 3:
			levelTime = 8 * 3600;
			break;
		}
		// levelTime is a double, so its string is cut at the decimal point: 10800.0 becomes
		// "10800", giving a title such as "Title(1200/10800s)" when 1200 seconds are stored.
		tvTitle.setText(planTitle + "(" + durationControl.getDuration("" + planId, "") + "/"
				+ String.valueOf(levelTime).substring(0, String.valueOf(levelTime).indexOf(".")) + "s)");
		tvPlanCon.setText(planControl.getPlanById(planId).get("content") + "\n");

		// The percent is truncated, not rounded: 1200 / 3600 * 100 gives "33.333333333333336" and
		// progress 33.
		String p = String.valueOf(durationControl.getDuration("" + planId, "") / levelTime * 100);
		int progress_Int = Integer.parseInt(p.substring(0, p.indexOf(".")));
		progressbar.setProgress(progress_Int);

		duration.setPlan_id(planId);

		appTime = new AppTime(this);
		// The timer counts on from the stored duration, so t in timeChange is the plan's total
		// seconds, not just the seconds of this visit.
		appTime.timego = durationControl.getDuration("" + planId, "");
		appTime.setTimeChangeCallBack(new AppTime.TimeChangeCallBack() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void timeChange(int t) {
				if (isActive) {
					String p = String.valueOf((t / levelTime) * 100);
					int progress_Int = Integer.parseInt(p.substring(0, p.indexOf(".")));
					progressbar.setProgress(progress_Int);
					// 达到计划百分比
					if (progress_Int >= 100 && progress_Int < 103) {
						// performStartAndStop toggles the timer; the label is then forced to 开始
						// and the timer cancelled so the session ends at the target.
						appTime.performStartAndStop();
						appTime.tv_start_end.setText("开始");
						appTime.cancelTimer();

						// The trophy, dialog and coin reward run only when ifHaveTodayData returns
						// 0 for this plan; the achievement is stamped with the yyyy-MM-dd date.
						if (achievementControl.ifHaveTodayData("" + planId) == 0) {
							final Achievement achievement = new Achievement();
							achievement.setPlan_id(planId);
							achievement.setPlan_level(level);
							achievement.setPlan_title(planTitle);
							achievement.setTakeTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
							achievement.setUid(uid);
							achievementControl.addAchievementToDb(achievement);

							myDialog = new MyDialog(StartPlanActivity.this, -1, "haveImg", "" + level);
							// Coins scale with level: 0.25, 0.5 or 0.75.
							final double getNum = level * 0.25;
							myDialog.setContent(
									"恭喜您完成今日（" + planTitle + "），获得一个奖杯+" + getNum + "学习币！点击确定，领取学习币！（注意保持网络连接）");
							myDialog.show();
							myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
								@Override
								public void wichClick(Boolean isOK) {
									// The coin request is sent on any button press of the dialog,
									// and the progress overlay stays up until the server answers.
									lyProgressBar.setVisibility(View.VISIBLE);
									userControler.addGold("" + getNum, new CommonUserControler.StringDataCallBack() {
										@Override
										public void stringData(int flag, String amount) {
											lyProgressBar.setVisibility(View.GONE);
											// Success needs flag 1 and a non-empty amount; the
											// returned amount is stored as the user's gold
											// balance.
											if (1 == flag && !amount.equals("")) {
												Toast.makeText(StartPlanActivity.this, "恭喜，学习币赠送成功！", Toast.LENGTH_LONG)
														.show();
												SharedPreferences.Editor ed = userInfoSharedPreferences.edit();
												ed.putFloat("gold", Float.parseFloat(amount));
												ed.commit();
											} else {
												Toast.makeText(StartPlanActivity.this, "抱歉，学习币充值异常！", Toast.LENGTH_LONG)
														.show();
											}
										}
									});
								}
							});

							// Saves the duration at once in this branch, in addition to the
							// five-second saves below.
							changDurationData(t, progress_Int);
						}
					}

					tvTitle.setText(planTitle + "(" + t + "/"
							+ String.valueOf(levelTime).substring(0, String.valueOf(levelTime).indexOf(".")) + "s)");

					if (t % 5 == 0) {// 每5秒写一次数据库
						// progress_Int is the truncated percent computed above, so the stored
						// percent matches the progress bar.
						changDurationData(t, progress_Int);
					}
				}
			}
		});
	}
	
	private void initPerferences() {
		// Reads the private "setting" preferences; when a key was never written the defaults
		// apply: click on, the others off.
		settingPreferences = activity.getSharedPreferences("setting", activity.MODE_PRIVATE);
		bSwitchClick = settingPreferences.getBoolean("bSwitchClick", true);
		bSwitchErect = settingPreferences.getBoolean("bSwitchErect", false);
		bSwitchReversal = settingPreferences.getBoolean("bSwitchReversal", false);
		bSwitchPress = settingPreferences.getBoolean("bSwitchPress", false);
	}

	/**
	 * 记录计划进度
	 */
	@SuppressLint("DefaultLocale")
	private void changDurationData(int t, int progress_Int) {
		// ifHaveTodayData gives the id of today's record or 0 when there is none, which picks
		// update or insert below.
		int isHave = durationControl.ifHaveTodayData("" + planId);
		duration.setId(isHave);
		duration.setPlan_title(planTitle);
		duration.setDuration(t);
		// Progress 33 becomes "0.33" and is stored as 0.33f; the two-decimal format fixes the
		// stored precision.
		String percent = new DecimalFormat("0.00").format((float) progress_Int / 100);
		duration.setPercent(Float.parseFloat(percent));
		duration.setUid(uid);
		// An update keeps the record's serverId and preVersionNum and raises versionNum by one,
		// e.g. 4 becomes 5.
		if (isHave != 0) {
			Map<String, String> dationMap = durationControl.getDurationById(isHave);
			duration.setServerId(Integer.parseInt(dationMap.get("serverId")));
			duration.setVersionNum(Integer.parseInt(dationMap.get("versionNum")) + 1);
			duration.setPreVersionNum(Integer.parseInt(dationMap.get("preVersionNum")));
			durationControl.updateDurationToDb(duration);
		} else {
			durationControl.addDurationToDb(duration);
		}
		// Listeners of PLAN_TIEM_GO_ACTION receive the plan id, title, the percent just stored and
		// whether the activity is stopped.
		Intent intent = new Intent(CommonStrings.PLAN_TIEM_GO_ACTION);
		Bundle bundle = new Bundle();
		bundle.putInt("planId", planId);
		bundle.putString("planTitle", planTitle);
		bundle.putFloat("percent", duration.getPercent());
		bundle.putBoolean("isStop", isStop);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	private void toMainActivity() {
		// Set before finish so onStop, which runs during this exit, skips its running-timer
		// broadcast.
		isBack = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	public void requestDrawOverLays() {
        // Only on Android N and above, and only when overlay permission is missing, is the system
        // overlay settings page opened for this package; its result returns to onActivityResult
        // with OVERLAY_PERMISSION_REQ_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                 if(!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限受限，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                }
            }catch (Exception e) {

            }
        }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches recheck canDrawOverlays instead of reading resultCode; request code 10
        // skips the check below Android M, where canDrawOverlays is not available.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "权限赋予失败，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 10) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "权限赋予失败，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_LONG).show();
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			// While the timer runs, the dialog only tells the user to pause first; its callback
			// does nothing, so the screen stays open.
			if (appTime.tv_start_end.getText().toString().equals("暂停")) {
				myDialog = new MyDialog(this, 1, "", "");
				myDialog.setContent("计划正在进行，请先暂停再退出");
				myDialog.show();
				myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
					@Override
					public void wichClick(Boolean isOK) {
					}
				});
			} else {
				toMainActivity();
			}
			break;
		case R.id.tvShare:
			// The overlay shows until the download URL arrives; a blank reply or "400" counts as
			// no URL, and only "400" tells the user so.
			lyProgressBar.setVisibility(View.VISIBLE);
			appManager.getDonloadUrl(new AppManager.StringCallBack() {
				@Override
				public void stringRes(String url) { 
					lyProgressBar.setVisibility(View.GONE);

					if (!StringManager.replaceBlank(url).equals("") && !StringManager.replaceBlank(url).equals("400")) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/*"); // 分享发送的数据类型
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)); // 分享的主题
						intent.putExtra(Intent.EXTRA_TEXT,
								"我正在用'" + getString(R.string.app_name) + "'App训练\"" + planTitle + "\",你也来试试吧~" + url); // 分享的内容
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent, getTitle())); // 目标应用选择对话框的标题

						// Besides opening the share chooser, the share text, in slightly different
						// wording, is copied to the clipboard.
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cmb.setText("我正在用'" + getString(R.string.app_name) + "'App训练\"" + planTitle + "\",挺好用的，你也来试试吧~" + url);
					} else {
						if (StringManager.replaceBlank(url).equals("400")) {
							Toast.makeText(StartPlanActivity.this, "暂无下载源", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			break;
		case R.id.imgShowSetting:
		case R.id.tvShowSetting:
			// Opening the panel hides the timer, progress and button areas so the settings take
			// their place; closing it reverses each change.
			if (settingArea.getVisibility() == View.GONE) {
				tvShowSetting.setVisibility(View.GONE);
				settingFragment.hideHead();
				settingArea.setVisibility(View.VISIBLE);
				imgShowSetting.setBackgroundResource(R.drawable.down);
				timeArea.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				buttonArea.setVisibility(View.GONE);
				if(lyVibratorAndVoice.getVisibility()==View.VISIBLE){
					lyVibratorAndVoiceS = true;
				}else{
					lyVibratorAndVoiceS = false;
				}
				lyVibratorAndVoice.setVisibility(View.GONE);
				lyBegin.setVisibility(View.GONE);
			} else {
				tvShowSetting.setVisibility(View.VISIBLE);
				settingArea.setVisibility(View.GONE);
				imgShowSetting.setBackgroundResource(R.drawable.up);
				timeArea.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.VISIBLE);
				buttonArea.setVisibility(View.VISIBLE);
				if (lyVibratorAndVoiceS) {
					lyVibratorAndVoice.setVisibility(View.VISIBLE);
				} else {
					lyVibratorAndVoice.setVisibility(View.GONE);
				}
				lyBegin.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of Back is handled and consumed here, with the same running
		// check as imgBack; key-up and repeated key-down events go on to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {

			} else if (event.getRepeatCount() == 0) {
				if (appTime.tv_start_end.getText().toString().equals("暂停")) {
					myDialog = new MyDialog(this, 1, "", "");
					myDialog.setContent("计划正在进行，请先暂停再退出");
					myDialog.show();
					myDialog.setDialogCallback(new MyDialog.Dialogcallback() {
						@Override
						public void wichClick(Boolean isOK) {
						}
					});
				} else {
					toMainActivity();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For gravity, a device lying flat face up reads about z = +9.8, face down about -9.8, and
		// held upright puts most of the 9.8 on x or y.
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];
		float z = event.values[SensorManager.DATA_Z];
		if (bSwitchErect) {// 竖直方向感应
			// Once |x| or |y| passes 8 the timer starts, and when both fall below 8 it pauses.
			// inStart and inStop let each transition toggle only once, so repeated readings in the
			// same position do nothing.
			if ((Math.abs(x) > 8 || Math.abs(y) > 8)&& appTime.tv_start_end.getText().toString().equals("开始")) {
				if(!inStart){
					appTime.performStartAndStop();
					inStart = true;
					inStop = false;
				}
			} else {
				if (Math.abs(x) < 8 && Math.abs(y) < 8&& appTime.tv_start_end.getText().toString().equals("暂停")) {
					if(!inStop){
						appTime.performStartAndStop();
						inStop = true;
						inStart = false;
					}
				}
			}
		} else if (bSwitchReversal) {// 反向感应
			// Face down, with z below -8, starts the timer, and z above 1, face turned upward,
			// pauses it; readings between -8 and 1 change nothing.
			if (z < -8&& appTime.tv_start_end.getText().toString().equals("开始")) {
				if(!inStart){
					appTime.performStartAndStop();
					inStart = true;
					inStop = false;
				}
			} else {
				if (z > 1&& appTime.tv_start_end.getText().toString().equals("暂停")) {
					if(!inStop){
						appTime.performStartAndStop();
						inStop = true;
						inStart = false;
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {// accuracy精确度
	}
	
	/**
	 * Edge flags for the sensor toggles, cleared together by the settings change callback.
	 */
	private boolean inStart = false;
	private boolean inStop = false;
}
