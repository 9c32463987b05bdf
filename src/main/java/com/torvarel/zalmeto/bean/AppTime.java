/*
 * Drives a combined count-up and countdown clock for the plan screen. A Timer thread fires every
 * second (every 10 ms when DEBUG), and its task posts START_BACK or START_GO to mHandler depending
 * on if_start and if_go, so every field and view update happens in handleMessage. While stopped,
 * the hour, minute and second buttons preset a time. performStartAndStop, reached by a click or a
 * press on tv_start_end, picks count-up when the preset is all zero and countdown otherwise, then
 * toggles the matching flag. When a countdown reaches zero, vibration and sound run until the user
 * dismisses them or a 30-second thread posts STOP_VIBRATOR_VOICE; newcount and oldcount tell these
 * paths apart.
 */
package com.torvarel.zalmeto.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.StartPlanActivity;
import com.torvarel.zalmeto.common.CommonStrings;
import com.torvarel.zalmeto.common.MyConfig;

import java.util.Timer;
import java.util.TimerTask;

public class AppTime extends MyConfig implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * 主ACtivity
	 */
	private StartPlanActivity activity;
	/**
	 * 显示时的文本框
	 */
	private TextView t_hour = null;
	private TextView t_min = null;
	private TextView t_second = null;
	public TextView t_status_toast = null;
	/**
	 * 操作按钮
	 */
	private Button b_hour = null;
	private Button b_min = null;
	private Button b_second = null;
	private Button b_refresh = null;

	public TextView tv_start_end = null;

	/**
	 * 振动设置
	 */
	private LinearLayout lyVibratorAndVoice;
	/**
	 * 设置
	 */
	private SharedPreferences settingPreferences;
	/**
	 * Start triggers from the "setting" preferences; initPreferences re-reads them on every click
	 * and touch, so changed settings apply without rebuilding this object.
	 */
	private Boolean bSwitchClick;
	private Boolean bSwitchErect;
	private Boolean bSwitchReversal;
	private Boolean bSwitchPress;
	/**
	 * 是否每次都振动
	 */
	public CheckBox c_vibrator = null;
	/**
	 * 是否播放提示音
	 */
	public CheckBox c_voice = null;

	private PowerManager.WakeLock wakeLock;

	protected static final int START_BACK = 0;
	protected static final int STOP_VIBRATOR_VOICE = 2;
	protected static final int START_GO = 3;

	/**
	 * 初始倒计时数
	 */
	private int i_hour = 0;
	private int i_min = 0;
	private int i_second = 0;

	/**
	 * True while a countdown runs; cleared on pause and when the count reaches zero, which stops
	 * the task from posting START_BACK.
	 */
	public Boolean if_start = false;

	/**
	 * True while counting up; the timer task checks both flags on every tick.
	 */
	public Boolean if_go = false;

	public int oldcount = 0; // 记录30秒前多少次计时任务，用于和30秒后的newcount对比
	public int newcount = 0; // 记录30秒后多少次计时任务

	Timer timer = new Timer();

	public Boolean mode = true; // true为正计时，false为倒计时

	private TimeChangeCallBack timeChangeCallBack;

	public interface TimeChangeCallBack {
		void timeChange(int sec);
	}

	/**
	 * Set on the first start so the mode chosen there holds through pauses; cleared by a refresh
	 * reset and when a countdown reaches zero.
	 */
	public Boolean lockMode = false;

	/* 让振动器震动 */
	public Vibrator vibrator;
	// 声音池
	public SoundPool soundPool;
	// 当前提示音的流ID
	private int streamId;

	public Animation shake;

	private SharedPreferences sharedPreferences = null;

	private SharedPreferences.Editor editor = null;

	/**
	 * Running tick count passed to the callback in both modes; nothing in this class resets it.
	 */
	public int timego;

	/**
	 * Bound to the looper of the thread that constructs AppTime, so messages run there and may
	 * touch the views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case START_BACK:

				// At zero the label and buttons show the stopped state, and the alarm starts only
				// if if_start is still set; clearing it right after means later ticks post
				// nothing.
				if ((i_hour <= 0 && i_min <= 0 && i_second <= 0)) {
					// 闪动
					tv_start_end.startAnimation(shake);
					tv_start_end.setText("暂停");
					// 禁用四个按钮
					fourBtnNoClick();

					// With repeat index 0 the pattern loops until vibrator.cancel() is called.
					long[] pattern = { 200, 700, 300, 800 }; // 停止 开启 停止 开启

					if (if_start) {
						lockMode = false;
						if (c_vibrator.isChecked()) {
							vibrator.vibrate(pattern, 0);
						}

						if (c_voice.isChecked()) {
							streamId = soundPool.play(1, 1, 1, 0, 1, 1);
						}

						// Each alarm bumps newcount before sleeping 30 s, then asks the handler to
						// stop; STOP_VIBRATOR_VOICE compares the counters to tell whether this
						// request is stale.
						new Thread(new Runnable() {
							public void run() {
								try {
									newcount += 1;
									Thread.sleep(30000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Message m = new Message();
								m.what = STOP_VIBRATOR_VOICE;
								mHandler.sendMessage(m);
							}
						}).start();
					}
					if_start = false;
				} else {
					// Borrow before the decrement: seconds become 60 so the decrement below gives
					// 59, e.g. 0:01:00 becomes 0:00:59 and 1:00:00 becomes 0:59:59.
					if ((i_second == 0) && (i_min != 0)) {
						i_second = 60;
						i_min--;
					} else {
						if ((i_second == 0) && (i_hour != 0) && (i_min == 0)) {
							i_hour--;
							i_min = 59;
							i_second = 60;
						}
					}

					i_second--;
					timeChangeCallBack.timeChange((++timego));
					showTimeToView();

				}

				break;
			case START_GO:
				timeChangeCallBack.timeChange((++timego));
				// Carry upward: 0:00:59 becomes 0:01:00 and 0:59:59 becomes 1:00:00; hours have no
				// upper bound.
				if ((59 == i_second)) {
					i_second = 0;
					i_min++;
					if ((60 == i_min)) {
						i_min = 0;
						i_hour++;
					}
				} else {
					i_second++;
				}
				showTimeToView();
				break;
			case STOP_VIBRATOR_VOICE:

				// Stopping is skipped when a newer alarm thread is still pending, and when the alarm
				// was already dismissed (newcount reset to 0), so a timer started since keeps
				// running; oldcount still advances, so the next thread's check can pass.
				if (newcount >= 1 && (newcount - oldcount) <= 1) {
					vibrator.cancel();
					soundPool.stop(streamId);
					oldcount = 0;
					newcount = 0;
					shake.cancel();
					fourBtnYesClick();
					tv_start_end.setText("开始");
				}
				oldcount += 1;

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Runs on the Timer thread, so it only posts messages and leaves state changes to mHandler.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (if_start) {
				Message message = new Message();
				message.what = START_BACK;
				mHandler.sendMessage(message);
			}
			if (if_go) {
				Message message = new Message();
				message.what = START_GO;
				mHandler.sendMessage(message);
			}
		}
	};

	public AppTime(StartPlanActivity activity) {
		this.activity = activity;
		t_hour = (TextView) activity.findViewById(R.id.t_hour);
		t_min = (TextView) this.activity.findViewById(R.id.t_min);
		t_second = (TextView) this.activity.findViewById(R.id.t_second);
		t_status_toast = (TextView) this.activity
				.findViewById(R.id.t_status_toast);

		// Scheduling starts at once, but the task posts nothing until if_start or if_go becomes
		// true, so no tick reaches the views before initView has run.
		if (DEBUG) {
			timer.schedule(task, 0, 10);
		} else {
			timer.schedule(task, 0, 1000);
		}

		initPreferences();

		shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
		shake.setDuration(2000l);
		shake.setRepeatCount(Animation.INFINITE);

		initView();

		// Holds a partial wake lock from construction so ticks keep coming with the screen off.
		// cancelTimer releases it.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) activity
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getCanonicalName());
			wakeLock.acquire();
		}

	}

	private void initPreferences() {
		settingPreferences = activity.getSharedPreferences("setting",
				activity.MODE_PRIVATE);
		bSwitchClick = settingPreferences.getBoolean("bSwitchClick", true);
		bSwitchErect = settingPreferences.getBoolean("bSwitchErect", false);
		bSwitchReversal = settingPreferences
				.getBoolean("bSwitchReversal", false);
		bSwitchPress = settingPreferences.getBoolean("bSwitchPress", false);
	}

	private void initView() {

		// 四个按钮
		b_hour = (Button) activity.findViewById(R.id.b_hour);
		b_hour.setOnClickListener(this);
		b_min = (Button) activity.findViewById(R.id.b_min);
		b_min.setOnClickListener(this);
		b_second = (Button) activity.findViewById(R.id.b_second);
		b_second.setOnClickListener(this);
		b_refresh = (Button) activity.findViewById(R.id.b_refresh);
		b_refresh.setOnClickListener(this);

		tv_start_end = (TextView) activity.findViewById(R.id.tv_start_end);
		tv_start_end.setOnClickListener(this);
		// In press mode a press starts the count and returns true to consume the event; a release
		// while the label shows the running text stops it again, so counting lasts only while
		// held.
		tv_start_end.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				initPreferences();
				if (bSwitchPress) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						performStartAndStop();
						return true;

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if ((tv_start_end.getText().toString()).equals("暂停")) {
							performStartAndStop();
						}
					}
				}
				return false;
			}
		});

		// 震动
		lyVibratorAndVoice = (LinearLayout) activity
				.findViewById(R.id.lyVibratorAndVoice);
		c_vibrator = (CheckBox) activity.findViewById(R.id.c_vibrator);
		c_vibrator.setOnCheckedChangeListener(this);
		c_voice = (CheckBox) activity.findViewById(R.id.c_voice);
		c_voice.setOnCheckedChangeListener(this);

		vibrator = (Vibrator) activity
				.getSystemService(activity.VIBRATOR_SERVICE);

		// Plays on the system stream; handleMessage later plays sound ID 1 from this pool.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(activity, R.raw.menling, 1);

		sharedPreferences = activity.getSharedPreferences("checkInfo",
				Context.MODE_PRIVATE);
		// The listeners are already attached, so a restored value that changes a box also fires
		// onCheckedChanged, which saves it back.
		c_vibrator.setChecked(sharedPreferences.getBoolean("c_vibrator", false));
		c_voice.setChecked(sharedPreferences.getBoolean("c_voice", false));

	}

	public int getI_hour() {
		return i_hour;
	}

	public void setI_hour(int i_hour) {
		this.i_hour = i_hour;
	}

	public int getI_min() {
		return i_min;
	}

	public void setI_min(int i_min) {
		this.i_min = i_min;
	}

	public int getI_second() {
		return i_second;
	}

	public void setI_second(int i_second) {
		this.i_second = i_second;
	}

	/**
	 * Pads each field to two digits: 5 shows "05", 12 shows "12", and 0 or any negative value
	 * shows "00".
	 */
	public void showTimeToView() {
		String str_hour = "00";
		if (i_hour > 0 && 10 > i_hour) {
			str_hour = "0" + i_hour;
		} else if (i_hour >= 10) {
			str_hour = String.valueOf(i_hour);
		}
		t_hour.setText(str_hour);
		String str_min = "00";

		if (i_min > 0 && 10 > i_min) {
			str_min = "0" + i_min;
		} else if (i_min >= 10) {
			str_min = String.valueOf(i_min);
		}
		t_min.setText(str_min);
		String str_second = "00";

		if (i_second > 0 && 10 > i_second) {
			str_second = "0" + i_second;
		} else if (i_second >= 10) {
			str_second = String.valueOf(i_second);
		}

		t_second.setText(str_second);
	}

	/**
	 * Toggles the countdown; only turning it on updates the status and shows the checkboxes, while
	 * turning it off pauses with the remaining time kept.
	 */
	public void startBack() {
		if_start = !if_start;
		if (if_start) {
			t_status_toast.setText("倒计时");
			// 开始倒计时显示震动、声音选择框
			lyVibratorAndVoice.setVisibility(View.VISIBLE);
		}
	}

	public void startGo() {
		if_go = !if_go;
		if (if_go) {
			t_status_toast.setText("正计时");
			// 开始正计时隐藏震动、声音选择框
			lyVibratorAndVoice.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Preset buttons act only while nothing runs. Seconds and minutes wrap 59 to 0 without
		// carrying; hours grow without limit. Raising a value from all zero switches the status to
		// countdown, the mode performStartAndStop will then pick.
		case R.id.b_second:
			if ((if_start) || (if_go)) {
				// 运动过程按按钮无效
			} else {
				// 非活动状态点按按钮有效
				if ((getI_hour() == 0) && (getI_min() == 0)
						&& (getI_second() == 0)) {
					t_status_toast.setText("倒计时");
					lyVibratorAndVoice.setVisibility(View.VISIBLE);
				}
				if ((59 == getI_second())) {
					setI_second(0);
				} else {
					setI_second(getI_second() + 1);
				}
				showTimeToView();
			}
			break;
		case R.id.b_hour:
			if ((if_start) || (if_go)) {
				// 运动过程按按钮无效
			} else {
				// 非活动状态点按按钮有效
				if ((getI_hour() == 0) && (getI_min() == 0)
						&& (getI_second() == 0)) {
					t_status_toast.setText("倒计时");
					lyVibratorAndVoice.setVisibility(View.VISIBLE);
				}
				setI_hour(getI_hour() + 1);
				showTimeToView();
			}
			break;
		case R.id.b_min:
			minChange();
			break;
		// Count-up mode resets to zero unless running; countdown mode always silences the alarm
		// first and resets only when stopped. Either way the buttons are re-enabled afterwards.
		case R.id.b_refresh:

			if (mode) {
				t_status_toast.setText("正计时");
				lyVibratorAndVoice.setVisibility(View.GONE);
				if (if_go) {

				} else {
					setI_hour(0);
					setI_min(0);
					setI_second(0);
					showTimeToView();
					lockMode = false;
					mode = true;
				}
			} else {
				vibrator.cancel();
				soundPool.stop(streamId);

				if (if_start) {

				} else {
					t_status_toast.setText("正计时");
					lyVibratorAndVoice.setVisibility(View.GONE);
					setI_hour(0);
					setI_min(0);
					setI_second(0);
					showTimeToView();
					lockMode = false;
					mode = true;
				}
			}

			fourBtnYesClick();
			break;
		// The click starts or stops only when click mode is on; otherwise a toast names the
		// configured start method.
		case R.id.tv_start_end:

			activity.requestDrawOverLays();

			initPreferences();
			if (bSwitchClick) {
				performStartAndStop();
			} else {
				toastSetting();
			}
			break;
		}
	}

	public void performStartAndStop() {
		shake.cancel();
		// A newcount above zero means an alarm is ringing; this press only dismisses it and
		// returns without toggling a count.
		if (newcount >= 1) {
			vibrator.cancel();
			soundPool.stop(streamId);
			newcount = 0;
			oldcount = 0;
			t_status_toast.setText("正计时");
			lyVibratorAndVoice.setVisibility(View.GONE);
			fourBtnYesClick();
			tv_start_end.setText("开始");
			// 运动
			Intent intent1 = new Intent(CommonStrings.PLAN_TIEM_END_ACTION);
			activity.sendBroadcast(intent1);
			return;
		} else {
			// 首次点击时锁定计时模式
			if (!lockMode) {
				// Chosen only on the first start after a reset: a preset of 0:00:00 gives
				// count-up, while 0:05:00 gives countdown.
				mode = ((getI_hour() == 0) && (getI_min() == 0) && (getI_second() == 0)) ? true
						: false;
				lockMode = true;

			}

			if (mode) {// 正计时模式
				// if_go still holds the state before startGo flips it, so true means this press
				// stops the count and false means it starts.
				if (if_go) {// 运动过程中
					fourBtnYesClick();
					tv_start_end.setText("开始");
					// 运动
					Intent intent1 = new Intent(
							CommonStrings.PLAN_TIEM_END_ACTION);
					activity.sendBroadcast(intent1);
				} else {// 暂停运动
					tv_start_end.setText("暂停");
					fourBtnNoClick();
				}

				if (if_start) {// 震动

					vibrator.cancel();
					soundPool.stop(streamId);

				}
				startGo();

			} else {// 倒计时模式
				// A countdown already at zero cannot restart; the press only clears the alarm
				// counters and silences output.
				if ((getI_hour() == 0) && (getI_min() == 0)
						&& (getI_second() == 0)) {
					// 时间全为0关闭震动
					newcount = 0;
					oldcount = 0;
					vibrator.cancel();
					soundPool.stop(streamId);
				} else {// 时间不全为0
					if (if_start) {// 运动过程中
						fourBtnYesClick();
						tv_start_end.setText("开始");
						// 运动
						Intent intent1 = new Intent(
								CommonStrings.PLAN_TIEM_END_ACTION);
						activity.sendBroadcast(intent1);
					} else {// 暂停运动
						fourBtnNoClick();
						tv_start_end.setText("暂停");
					}

					vibrator.cancel();
					soundPool.stop(streamId);
					startBack();

				}
			}
		}
	}

	/**
	 * 修改分设置
	 */
	private void minChange() {
		if ((if_start) || (if_go)) {
			// 运动过程按按钮无效
		} else {
			// 非活动状态点按按钮有效
			if ((getI_hour() == 0) && (getI_min() == 0) && (getI_second() == 0)) {
				t_status_toast.setText("倒计时");// 倒计时
				lyVibratorAndVoice.setVisibility(View.VISIBLE);
			}
			if ((59 == getI_min())) {
				setI_min(0);
			} else {
				setI_min(getI_min() + 1);
			}
			showTimeToView();
		}
	}

	/**
	 * Saves each checkbox to "checkInfo" under the keys initView reads, so the choices carry over
	 * to later instances.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.c_vibrator:
			// 生成一个SharedPreferences对象
			sharedPreferences = activity.getSharedPreferences("checkInfo",
					Context.MODE_PRIVATE);
			// 生成Editor 对象
			editor = sharedPreferences.edit();

			// 核选框的选中状态写入Editor 对象的 mapping
			editor.putBoolean("c_vibrator", isChecked);
			editor.commit();
			break;
		case R.id.c_voice:
			// 生成一个SharedPreferences对象
			sharedPreferences = activity.getSharedPreferences("checkInfo",
					Context.MODE_PRIVATE);
			// 生成Editor 对象
			editor = sharedPreferences.edit();

			// 核选框的选中状态写入Editor 对象的 mapping
			editor.putBoolean("c_voice", isChecked);
			editor.commit();
			break;
		}
	}

	/**
	 * Must be called before any count starts, because both tick paths call it without a check.
	 */
	public void setTimeChangeCallBack(TimeChangeCallBack timeChangeCallBack) {
		this.timeChangeCallBack = timeChangeCallBack;
	}

	public void fourBtnNoClick() {
		b_hour.setBackgroundResource(R.drawable.oval_border_gray);
		b_hour.setTextColor(activity.getResources().getColor(
				com.synobex.moudle_app_http.R.color.gray_c));
		b_hour.setEnabled(false);

		b_min.setBackgroundResource(R.drawable.oval_border_gray);
		b_min.setTextColor(activity.getResources()
				.getColor(com.synobex.moudle_app_http.R.color.gray_c));
		b_min.setEnabled(false);

		b_second.setBackgroundResource(R.drawable.oval_border_gray);
		b_second.setTextColor(activity.getResources()
				.getColor(com.synobex.moudle_app_http.R.color.gray_c));
		b_second.setEnabled(false);

		b_refresh.setBackgroundResource(R.drawable.oval_border_gray);
		b_refresh.setTextColor(activity.getResources().getColor(
				com.synobex.moudle_app_http.R.color.gray_c));
		b_refresh.setEnabled(false);
	}

	/**
	 * The three preset buttons come back only when the time is all zero, so after a pause or an
	 * elapsed count-up only refresh works until a reset.
	 */
	public void fourBtnYesClick() {
		if ((i_hour == 0) && (i_min == 0) && (i_second == 0)) {
			// 加减图片可用
			b_hour.setBackgroundResource(R.drawable.oval_border_gray_select);
			b_hour.setTextColor(activity.getResources().getColor(
					com.synobex.moudle_app_http.R.color.black));
			b_hour.setEnabled(true);
			b_min.setBackgroundResource(R.drawable.oval_border_gray_select);
			b_min.setTextColor(activity.getResources().getColor(
					com.synobex.moudle_app_http.R.color.black));
			b_min.setEnabled(true);
			b_second.setBackgroundResource(R.drawable.oval_border_gray_select);
			b_second.setTextColor(activity.getResources().getColor(
					com.synobex.moudle_app_http.R.color.black));
			b_second.setEnabled(true);
		}
		// 完成可用
		b_refresh.setBackgroundResource(R.drawable.oval_border_gray_select);
		b_refresh.setTextColor(activity.getResources().getColor(
				com.synobex.moudle_app_http.R.color.black));
		b_refresh.setEnabled(true);
	}

	/**
	 * Priority is erect, then reversal, then press; with none set the toast text is empty.
	 */
	public void toastSetting() {
		String msg = "";
		if (bSwitchErect) {
			msg = "竖立手机开始计时";
		} else if (bSwitchReversal) {
			msg = "翻转手机开始计时";
		} else if (bSwitchPress) {
			msg = "按住开始按钮开始计时";
		}
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Cancelling the Timer ends its thread permanently; this object cannot schedule ticks again
	 * afterwards, so the wake lock is released too.
	 */
	public void cancelTimer() {
		timer.cancel();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Stops future runs of the task only; the Timer thread and the wake lock stay as they are.
	 */
	public void cancelTask() {
		task.cancel();
	}

}
