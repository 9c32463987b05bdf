/*
 * Runs a timed training session for one plan. The plan id, title and level come from the launching
 * intent, and the level sets a target of 1, 3 or 8 hours in seconds. An AppTime counter, seeded
 * with the stored duration, calls back on each change. Each callback moves the progress bar and
 * title, saves the duration at counts divisible by five, and at 100–102% stops the timer, records
 * today's achievement and requests a gold reward. Gravity readings can start and pause the timer,
 * and leaving is refused while the start/stop label reads "暂停".
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.Achievement;
import com.torvarel.zalmeto.bean.AppTime;
import com.torvarel.zalmeto.bean.AppTime.TimeChangeCallBack;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.control.AchievementControl;
import com.torvarel.zalmeto.control.AppManager;
import com.torvarel.zalmeto.control.AppManager.StringCallBack;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.CommonUserControler.StringDataCallBack;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.fragment.SettingFragment;
import com.torvarel.zalmeto.fragment.SettingFragment.PerFerrencesChange;
import com.torvarel.zalmeto.tool.StringManager;
import com.torvarel.zalmeto.ui.MyDialog;
import com.torvarel.zalmeto.ui.MyDialog.Dialogcallback;
import com.zhy.view.HorizontalProgressBarWithNumber;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartPlanActivity extends BaseActivity implements OnClickListener,SensorEventListener{

	private ImageView imgBack;
	private TextView tvShare;
	private TextView tvTitle;
	private TextView tvPlanCon;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private FrameLayout timeArea;
	private LinearLayout buttonArea;
	private LinearLayout lyVibratorAndVoice;
	private LinearLayout lyBegin;
	private int level;//1低  2中  3高
	/**
	 * Target in seconds, set in initdata from level: 3600, 10800 or 28800. It stays 0 for any
	 * other level.
	 */
	private double levelTime=0;
	private MyDialog myDialog;
	private HorizontalProgressBarWithNumber progressbar;
	private int planId;
	private String planTitle;
	private Duration duration;
	private DurationControl durationControl;
	private PlanControl planControl;
	private AchievementControl achievementControl;
	private ImageView imgShowSetting;
	private LinearLayout settingArea;
	private SettingFragment settingFragment;
	private PowerManager powerManager;
	private WakeLock wakeLock;
	private boolean ifFirst;
	private LinearLayout lyProgressBar;
	private CommonUserControler userControler;
	private AppManager appManager;
	/**
	 * Gates the timer callback. It turns true at the first onResume and false only in onDestroy,
	 * so callbacks still update the screen while the activity is paused or stopped.
	 */
	private boolean isActive;
	
	private SensorManager sensorManager = null;
	/**
	 * Latches so that a pose held across many sensor readings toggles the timer only once.
	 * Entering the opposite pose clears the other latch, and a settings change clears both.
	 */
	private boolean inStart=false;
	private boolean inStop=false;
    private AppTime appTime;
    private SharedPreferences settingPreferences ;
	/**
	 * These mirror the boolean keys of the "setting" preferences file. Of them, only bSwitchErect
	 * and bSwitchReversal steer onSensorChanged.
	 */
	private Boolean bSwitchClick=true;
	private Boolean bSwitchErect=false;
	private Boolean bSwitchReversal=false;
	private Boolean bSwitchPress=false;
	/**
	 * Remembers whether the vibrator/voice row was visible before the settings panel hid it, so
	 * closing the panel restores that row exactly.
	 */
	private boolean lyVibratorAndVoiceS=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ifFirst=true;
		fragmentManager = getFragmentManager();
		setContentView(R.layout.start_plan);
		initView();
		initdata();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here. onResume acquires it and onPause releases it, so the
		// screen stays on only while this activity is in the foreground.
		wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("ZHAO", "onResume");
		isActive=true;
		wakeLock.acquire();// 获取唤醒锁,保持屏幕长亮
	}
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();// 释放唤醒锁,屏幕可以正常锁屏
		Log.e("ZHAO", "onResume");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.e("ZHAO", "onStop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActive=false;
		// The sensor listener registered when the screen was made lives as long as the screen.
		sensorManager.unregisterListener(this);
		Log.e("ZHAO", "onDestroy");
	}
	private void initView(){
		imgBack=(ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tvShare=(TextView) findViewById(R.id.tvShare);
		tvShare.setOnClickListener(this);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvPlanCon=(TextView) findViewById(R.id.tvPlanCon);
		timeArea=(FrameLayout) findViewById(R.id.timeArea);
		buttonArea=(LinearLayout) findViewById(R.id.buttonArea);
		lyVibratorAndVoice=(LinearLayout) findViewById(R.id.lyVibratorAndVoice);
		lyBegin=(LinearLayout) findViewById(R.id.lyBegin);
		progressbar=(HorizontalProgressBarWithNumber) findViewById(R.id.progressbar);
		imgShowSetting=(ImageView) findViewById(R.id.imgShowSetting);
		imgShowSetting.setOnClickListener(this);
		settingArea=(LinearLayout) findViewById(R.id.settingArea);
		
		lyProgressBar=(LinearLayout) findViewById(com.torvarel.zalmeto.mybasecode.R.id.lyProgressBar);
		lyProgressBar.setOnClickListener(this);
		
		// The settings fragment is placed into settingArea once at creation. It stays hidden until
		// imgShowSetting toggles the panel.
		transaction = fragmentManager.beginTransaction();
		settingFragment=new SettingFragment();
		settingFragment.setPerFerrencesChange(new PerFerrencesChange() {
			
			@Override
			public void change() {
				// Clearing both latches lets the newly chosen sensor mode act on the very next
				// reading, even if the phone already holds a pose.
				inStart=false;
				inStop=false;
				initPerferences();
			}
		});
		transaction.replace(R.id.settingArea,settingFragment);
		transaction.commitAllowingStateLoss();
		
		
	}
	
	private void initdata(){
		
		
	    //获取SensorManager实例
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        //获取重力传感器
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        //注册事件
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		initPerferences();
        appManager=new AppManager(activity);
		duration=new Duration();
		durationControl=new DurationControl(this);
		planControl=new PlanControl(this);
		achievementControl=new AchievementControl(this);
		userControler=new CommonUserControler(this);
		// The launching intent must carry extras. Without them bundle is null and the reads below
		// throw.
		Bundle bundle=this.getIntent().getExtras();
		planId=bundle.getInt("id");
		planTitle=bundle.getString("planTitle");
		level=bundle.getInt("level");

		switch (level) {
		case 1:
			levelTime=1*60*60;
			break;
		case 2:
			levelTime=3*60*60;
			break;
		case 3:
			levelTime=8*60*60;
			break;

		}
		// The title shows stored seconds over target seconds. The target is printed by cutting
		// String.valueOf at the decimal point, so 3600.0 becomes "3600".
		tvTitle.setText(planTitle+"("+durationControl.getDuration(""+planId, "")+"/"+(String.valueOf(levelTime).substring(0, String.valueOf(levelTime).indexOf(".")))+"s)");
		tvPlanCon.setText(planControl.getPlanById(planId).get("content")+"\n");
		// The percentage is truncated the same way. For example, 900 stored seconds at level 1
		// gives 0.25, then "25.0", then 25.
		double tempPer=(double)durationControl.getDuration(""+planId, "")/levelTime;
		String tempStr=String.valueOf(100*tempPer);
		String tempStr1=tempStr.substring(0, tempStr.indexOf("."));
        final int tempPer2=Integer.parseInt(tempStr1);
        progressbar.setProgress(tempPer2);
		duration.setPlan_id(planId);	
		appTime=new AppTime(this);
		// Seeding the counter with the stored duration makes the timer continue from the saved
		// total rather than from zero.
		appTime.timego=durationControl.getDuration(""+planId, "");
		appTime.setTimeChangeCallBack(new TimeChangeCallBack() {
			
			@Override
			public void timeChange(int timeGo) {
				if (isActive) {
					
				
				double tempPer=(double)timeGo/levelTime;
				String tempStr=String.valueOf(100*tempPer);
				String tempStr1=tempStr.substring(0, tempStr.indexOf("."));
                int tempPer2=Integer.parseInt(tempStr1);
                progressbar.setProgress(tempPer2);
                // Only 100, 101 or 102 percent counts as completion. For example, at level 1, 3600
                // seconds gives 100, while 3708 seconds gives 103 and triggers nothing.
                if (tempPer2>=100&&tempPer2<103) {
					//结束
					appTime.tv_start_end.performClick();
					appTime.tv_start_end.setText("开始");
					appTime.cancelTimer();
					// ifHaveTodayData returning 0 means no achievement row exists for today. The
					// trophy, dialog, reward and save therefore happen at most once per day per
					// plan.
					if (achievementControl.ifHaveTodayData(""+planId)==0) {
						Achievement achievement=new Achievement();
						achievement.setPlan_id(planId);
						achievement.setPlan_level(level);
						achievement.setPlan_title(planTitle);
						achievement.setTakeTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
						achievementControl.addAchievementToDb(achievement);
						myDialog=new MyDialog(StartPlanActivity.this,-1,"haveImg",level+"");	
						// The reward is 0.25 gold per level, so level 3 earns 0.75.
						final double giveGold=0.25*level;
						myDialog.setContent("恭喜您完成今日（"+planTitle+"），获得一个奖杯+"+giveGold+"金币！点击确定，领取金币！（注意保持网络连接）");
						myDialog.show();
						myDialog.setDialogCallback(new Dialogcallback() {
							
							@Override
							public void wichClick(Boolean yesOrNo) {
								// Either dialog answer leads here, because yesOrNo is ignored. The
								// spinner stays up until addGold answers.
								lyProgressBar.setVisibility(View.VISIBLE);
								userControler.addGold(giveGold+"", new StringDataCallBack() {
									
									@Override
									public void stringData(int type, String data) {
										lyProgressBar.setVisibility(View.GONE);
										// Success requires type 1 and non-empty data. data is
										// parsed as the new gold total and stored under "gold".
										if (1==type&&!data.equals("")) {
											Toast.makeText(StartPlanActivity.this, "恭喜，金币充值成功！", 1).show();
											//把金币数SharedPreferences
											SharedPreferences.Editor spEditor=userInfoSharedPreferences.edit();
											spEditor.putFloat("gold", Float.parseFloat(data));
											spEditor.commit();
										}else {
											Toast.makeText(StartPlanActivity.this, "抱歉，金币充值异常！", 1).show();
										}
									}
								});
							}
						});
						changDurationData(timeGo, tempPer2);
					}
					
				}
				tvTitle.setText(planTitle+"("+timeGo+"/"+(String.valueOf(levelTime).substring(0, String.valueOf(levelTime).indexOf(".")))+"s)");
				// Saving at counts divisible by 5 limits database writes. For example, 1805 is
				// saved while 1806 to 1809 are not.
				if (timeGo%5==0) {
					changDurationData(timeGo, tempPer2);
				}
				}
			}
		});
	}
	/**
	 * Called at creation and after every settings change, so the sensor modes follow the current
	 * "setting" file.
	 */
	private void initPerferences(){
	    settingPreferences = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
    	bSwitchClick = settingPreferences.getBoolean("bSwitchClick", true);
    	bSwitchErect = settingPreferences.getBoolean("bSwitchErect", false);
    	bSwitchReversal = settingPreferences.getBoolean("bSwitchReversal", false);
    	bSwitchPress = settingPreferences.getBoolean("bSwitchPress", false);
	}
	/**
	 * Inserts or updates today's row. ifHaveTodayData gives the existing row id, or 0 when there
	 * is none. Percent is stored as a fraction with two decimals, so 25 gives "0.25" and then
	 * 0.25f.
	 */
	private void changDurationData(int timeGo,int tempPer2){
		int id=durationControl.ifHaveTodayData(""+planId);
		duration.setId(id);
		duration.setPlan_title(planTitle);
		duration.setDuration(timeGo);
		DecimalFormat df=new DecimalFormat("0.00");
		String tempStr3=df.format(tempPer2/(float)100);
		duration.setPercent(Float.parseFloat(tempStr3));
		if (id!=0) {
			durationControl.updateDurationToDb(duration);
		}else {
			durationControl.addDurationToDb(duration);
		}
		
	}
	/**
	 * finish() removes this screen, so going back from MainActivity does not return to it.
	 */
	private void toMainActivity(){
		Intent intent=new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgShowSetting:
			// Opening the panel hides the timer, progress bar, buttons and begin row, noting the
			// vibrator row's state first. Closing restores them all, and the vibrator row only if
			// it was visible before.
			if (settingArea.getVisibility()==View.GONE) {
				settingFragment.hideHead();
				settingArea.setVisibility(View.VISIBLE);
				imgShowSetting.setBackgroundResource(R.drawable.down);
				timeArea.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				buttonArea.setVisibility(View.GONE);
				if (lyVibratorAndVoice.getVisibility()==View.VISIBLE) {
					lyVibratorAndVoiceS=true;
				}else {
					lyVibratorAndVoiceS=false;
				}
				lyVibratorAndVoice.setVisibility(View.GONE);
				lyBegin.setVisibility(View.GONE);
			}else {
				settingArea.setVisibility(View.GONE);
				imgShowSetting.setBackgroundResource(R.drawable.up);
				timeArea.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.VISIBLE);
				buttonArea.setVisibility(View.VISIBLE);
				if (lyVibratorAndVoiceS) {
					lyVibratorAndVoice.setVisibility(View.VISIBLE);
				}else {
					lyVibratorAndVoice.setVisibility(View.GONE);
				}
				
				lyBegin.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.imgBack:
			// A "暂停" label means the timer is running. Leaving is then refused with a dialog whose
			// callback does nothing.
			if (appTime.tv_start_end.getText().toString().equals("暂停")) {
				myDialog=new MyDialog(StartPlanActivity.this,1,"","");
				myDialog.setContent("计划正在进行，请先暂停再退出");
				myDialog.show();
				myDialog.setDialogCallback(new Dialogcallback() {
					
					@Override
					public void wichClick(Boolean yesOrNo) {
						
					}
				});
			}else {
				toMainActivity();
			}
			
			break;
		case R.id.tvShare:
			lyProgressBar.setVisibility(View.VISIBLE);
			// The download link is fetched asynchronously. A blank reply only hides the spinner. A
			// reply of "400" shows a no-source toast. Anything else opens a share chooser and
			// copies a similar message to the clipboard.
			appManager.getDonloadUrl(new StringCallBack() {			
				@Override
				public void stringRes(String string) {
					lyProgressBar.setVisibility(View.GONE);
					if (!StringManager.replaceBlank(string).equals("")&&!StringManager.replaceBlank(string).equals("400")) {
						Intent intent=new Intent(Intent.ACTION_SEND);
						intent.setType("text/*");
						intent.putExtra(Intent.EXTRA_SUBJECT,getString(com.zhy.library.view.R.string.app_name));
						intent.putExtra(Intent.EXTRA_TEXT, "我正在用'"+getString(com.zhy.library.view.R.string.app_name)+"'App训练\""+planTitle+"\",你也来试试吧~" + string);   
						
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent, getTitle()));
						
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cmb.setText("我正在用'"+getString(com.zhy.library.view.R.string.app_name)+"'App训练\""+planTitle+"\",挺好用的，你也来试试吧~" + string);
					}else {
						if (StringManager.replaceBlank(string).equals("400")) {
							Toast.makeText(StartPlanActivity.this, "暂无下载源", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			
			break;
		default:
			break;
		}
		
	}
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first key-down of a back press is handled here. Returning true consumes it, so
        // default back handling does not also close the screen. Key-up events fall through to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() != KeyEvent.ACTION_UP
                && event.getRepeatCount() == 0) {
            if (appTime.tv_start_end.getText().toString().equals("暂停")) {
                myDialog=new MyDialog(StartPlanActivity.this,1,"","");
                myDialog.setContent("计划正在进行，请先暂停再退出");
                myDialog.show();
                myDialog.setDialogCallback(new Dialogcallback() {
                    
                    @Override
                    public void wichClick(Boolean yesOrNo) {
                    }
                });
            }else {
                toMainActivity();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
        //get values from each axis
        float X = event.values[0];
        float Y = event.values[1];
        float Z = event.values[2];
        if (bSwitchErect) {
		    // Gravity is about 9.8 m/s² in total. Above 8 on X or Y means the phone is held
		    // upright or on its side, which starts a stopped timer. Both axes under 8 means it is
		    // lying flat, which pauses a running timer.
		    if ((Math.abs(X) > 8||Math.abs(Y) > 8)&&appTime.tv_start_end.getText().toString().equals("开始")) {
		    	//start
		    	if (!inStart) {
		    		appTime.performStartAndStop();
		    		inStart=true;
		    		inStop=false;
				}
				
			}else if (Math.abs(X) < 8&&Math.abs(Y) < 8&&appTime.tv_start_end.getText().toString().equals("暂停")) {
				//stop
				if (!inStop) {
					appTime.performStartAndStop();
					inStop=true;
					inStart=false;
				}
			}
		}else if (bSwitchReversal) {
			// Reversal mode applies only when erect mode is off. Z below -8 means the screen faces
			// down, which starts the timer. Z above 1 means it has been turned back up, which
			// pauses it.
			if (Z < -8&&appTime.tv_start_end.getText().toString().equals("开始")) {
				//start
				if (!inStart) {
					appTime.performStartAndStop();
					inStart=true;
					inStop=false;
				}					
			}else if(Z>1&&appTime.tv_start_end.getText().toString().equals("暂停")){
				//stop
				if (!inStop) {
					appTime.performStartAndStop();
					inStop=true;
					inStart=false;
				}
			}
		}
	}

}
