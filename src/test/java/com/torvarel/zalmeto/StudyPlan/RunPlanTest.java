/*
 * Drives the plan-running screen under Robolectric. Each test logs in, stores a plan, launches the
 * app and opens the plan's screen. It then works the screen's buttons, gravity readings and
 * dialogs, and checks the texts, the stored seconds, the broadcasts, the cups and the gold that
 * result. Time passes for real: waitFor and waitForTotal poll until the timer has counted, so
 * these tests run for seconds, and the countdown test runs for over half a minute. Settings
 * switches change through choose and sensor readings through gravity, and each of them idles the
 * looper so the screen has reacted before the next assert.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.torvarel.zalmeto.bean.AppTime;
import com.torvarel.zalmeto.common.CommonStrings;
import com.torvarel.zalmeto.control.AchievementControl;
import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.DurationControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Run a plan from the plans tab: the timer, the time of the day, progress, the reward, share, the four control modes. */
public class RunPlanTest extends PlanHost {

	@Test
	public void runAPlanToItsDailyGoalAndShareIt() throws Exception {
		login("runner");
		// The arguments 1, 0, 0 give a daily goal that the title shows as 3600s, one hour.
		int planId = addPlan("Read", 1, 0, 0);
		Activity main = launch();
		StartPlanActivity run = openPlan(main, "Read");
		// The title reads as name(done/goal s), here 0 of 3600 seconds done today.
		assertEquals("Read(0/3600s)", text(run, R.id.tvTitle).getText().toString());
		assertEquals("Read every day\n", text(run, R.id.tvPlanCon).getText().toString());

		// the first start asks for the floating window's permission, then the timer counts up
		tap(run.findViewById(R.id.tv_start_end));
		// Without the overlay permission, the first tap shows a toast and starts the system screen
		// that grants it.
		assertEquals("权限受限，部分功能可能无法正常使用，建议打开。", ShadowToast.getTextOfLatestToast());
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(run).getNextStartedActivity().getAction());
		// The permission is granted only after the tap, yet the button already reads pause, so the
		// request did not hold back the first start.
		ShadowSettings.setCanDrawOverlays(true);
		assertEquals("暂停", startButton(run));
		// The hour picker is locked while the timer runs, so the goal cannot change during a run.
		assertFalse(run.findViewById(R.id.b_hour).isEnabled());
		waitForTotal(run, 5);
		// The store holds 5 seconds while the timer is still running, so counted seconds are saved
		// as they pass, not only when the timer pauses.
		assertEquals(5, storedToday(planId));
		// Starting sends the go broadcast with the plan's id and title as extras.
		Intent going = sent(CommonStrings.PLAN_TIEM_GO_ACTION).get(0);
		assertEquals(planId, going.getIntExtra("planId", 0));
		assertEquals("Read", going.getStringExtra("planTitle"));
		// leaving is refused while the timer runs
		run.findViewById(R.id.imgBack).performClick();
		// Pressing back during a run only raises a dialog, and its yes button just closes it, so
		// the screen stays open.
		dialog("计划正在进行，请先暂停再退出").findViewById(R.id.ok_cancel_yes).performClick();
		assertFalse(run.isFinishing());

		tap(run.findViewById(R.id.tv_start_end));
		assertEquals("开始", startButton(run));
		// A pause sends exactly one end broadcast and unlocks the refresh button. Back then
		// finishes the screen.
		assertEquals(1, sent(CommonStrings.PLAN_TIEM_END_ACTION).size());
		assertTrue(run.findViewById(R.id.b_refresh).isEnabled());
		run.findViewById(R.id.imgBack).performClick();
		assertTrue(run.isFinishing());

		// later that day, an hour's work all but three seconds is stored: the run goes on from it
		ranEarlierToday(planId, "Read", 3597);
		main = next(run);
		run = openPlan(main, "Read");
		assertEquals("Read(3597/3600s)", text(run, R.id.tvTitle).getText().toString());
		// 3597 / 3600 is 99.9 percent, which the bar shows as 99, so the value is cut down rather
		// than rounded.
		assertEquals(99, ((ProgressBar) run.findViewById(R.id.progressbar)).getProgress());
		tap(run.findViewById(R.id.tv_start_end));
		// The congratulation dialog appears once the total reaches the goal. The timer has stopped
		// at that point, with 3600 stored and the bar at 100.
		waitFor(() -> dialog("恭喜") != null);
		Dialog cup = dialog("恭喜");
		assertEquals("恭喜您完成今日（Read），获得一个奖杯+0.25学习币！点击确定，领取学习币！（注意保持网络连接）",
				text(cup, R.id.ok_cancel_con));
		assertEquals("开始", startButton(run));
		assertEquals(100, ((ProgressBar) run.findViewById(R.id.progressbar)).getProgress());
		assertEquals(3600, storedToday(planId));
		// ifHaveTodayData gives the id of today's row, and getDurationById reads it. Its percent
		// is 3600 / 3600 = 1.0.
		Map<String, String> today = new DurationControl(app).getDurationById(
				new DurationControl(app).ifHaveTodayData("" + planId));
		assertEquals(1.0, Double.parseDouble(today.get("percent")), 0.001);
		// Reaching the goal writes exactly one cup, at plan level 1, dated today as yyyy-MM-dd.
		List<Map<String, String>> cups = new AchievementControl(app).getAchievementListToDb();
		assertEquals(1, cups.size());
		assertEquals("1", cups.get(0).get("plan_level"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), cups.get(0).get("takeTime"));

		// the reward goes to the account on the server
		cup.findViewById(R.id.ok_cancel_yes).performClick();
		waitFor(() -> "恭喜，学习币赠送成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0.25f, prefs().getFloat("gold", 0), 0.001);
		// Local gold is zeroed and then refreshed from the account. Getting 0.25 back shows the
		// amount was stored on the server and not just in the preferences.
		prefs().edit().putFloat("gold", 0).commit();
		AtomicInteger refreshed = new AtomicInteger();
		new CommonUserControler(app).updateCommonUserInfo(refreshed::set);
		waitFor(() -> refreshed.get() == 1);
		assertEquals(0.25f, prefs().getFloat("gold", 0), 0.001);

		// share: no download source yet, then the link of the server's apk
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network lets share go on to ask the server for a download source.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		run.findViewById(R.id.tvShare).performClick();
		waitFor(() -> "暂无下载源".equals(ShadowToast.getTextOfLatestToast()));
		// A version code one above the app's own makes the server report a newer release, with
		// this apk link.
		AccountServer.setNewVersion(Integer.parseInt(BaseControl.versionCode) + 1, "http://127.0.0.1:18080/app/StudyPlan.apk", "");
		// run was reassigned above, so the lambda below needs this final copy.
		final StartPlanActivity sharing = run;
		sharing.findViewById(R.id.tvShare).performClick();
		// The progress overlay hides once the server has answered, and only then is the chooser
		// started.
		waitFor(() -> sharing.findViewById(R.id.lyProgressBar).getVisibility() == View.GONE);
		Intent chooser = shadowOf(run).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share intent in EXTRA_INTENT. Its text names the app and
		// the plan, and ends with the apk link, which is also put on the clipboard.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我正在用'" + run.getString(R.string.app_name) + "'App训练\"Read\",你也来试试吧~http://127.0.0.1:18080/app/StudyPlan.apk",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString()
				.endsWith("http://127.0.0.1:18080/app/StudyPlan.apk"));
		// Resetting the version keeps later tests from being offered an update.
		AccountServer.setNewVersion(0, null, null);
	}

	@Test
	public void theFourControlModesOfTheSettings() throws Exception {
		login("modes");
		addPlan("Math", 2, 0, 0);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering a gravity sensor lets the screen listen to it, and lets gravity() find it
		// through getDefaultSensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		ShadowSettings.setCanDrawOverlays(true);
		StartPlanActivity run = openPlan(launch(), "Math");
		View start = run.findViewById(R.id.tv_start_end);
		// Click is the control mode checked by default.
		assertTrue(((android.widget.CheckBox) run.findViewById(R.id.switchClick)).isChecked());

		// erect: standing the phone up starts, laying it down pauses; a tap only tells how
		choose(run, R.id.switchErect);
		// Choosing erect saves bSwitchErect in the setting preferences and unchecks click, so only
		// one mode switch stays on.
		assertTrue(run.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("bSwitchErect", false));
		assertFalse(((android.widget.CheckBox) run.findViewById(R.id.switchClick)).isChecked());
		tap(start);
		assertEquals("竖立手机开始计时", ShadowToast.getTextOfLatestToast());
		assertEquals("开始", startButton(run));
		// A reading of 9.8 along y means the phone stands upright, and one of 9.8 along z means it
		// lies flat, face up.
		gravity(sensors, 0, 9.8f, 0);
		assertEquals("暂停", startButton(run));
		// The totals 1, 2 and 3 used in this test add up across modes, because one screen keeps
		// counting.
		waitForTotal(run, 1);
		gravity(sensors, 0, 0, 9.8f);
		assertEquals("开始", startButton(run));

		// reversal: face down starts, face up pauses; standing up does nothing now
		choose(run, R.id.switchReversal);
		assertFalse(((android.widget.CheckBox) run.findViewById(R.id.switchErect)).isChecked());
		gravity(sensors, 0, 9.8f, 0);
		assertEquals("开始", startButton(run));
		// A reading of -9.8 along z means face down, which starts the timer in reversal mode.
		gravity(sensors, 0, 0, -9.8f);
		assertEquals("暂停", startButton(run));
		waitForTotal(run, 2);
		gravity(sensors, 0, 0, 9.8f);
		assertEquals("开始", startButton(run));

		// press: the timer runs while the button is held
		choose(run, R.id.switchPress);
		// In press mode, ACTION_DOWN starts the timer and ACTION_UP pauses it.
		touch(start, MotionEvent.ACTION_DOWN);
		assertEquals("暂停", startButton(run));
		waitForTotal(run, 3);
		touch(start, MotionEvent.ACTION_UP);
		assertEquals("开始", startButton(run));

		// click again: a tap starts, the next one pauses
		choose(run, R.id.switchClick);
		tap(start);
		assertEquals("暂停", startButton(run));
		tap(start);
		assertEquals("开始", startButton(run));
		// turning the only switch off leaves click on, and a tap still starts
		choose(run, R.id.switchClick);
		assertTrue(((android.widget.CheckBox) run.findViewById(R.id.switchClick)).isChecked());
		tap(start);
		assertEquals("暂停", startButton(run));

		// a plan screen that is gone no longer follows the sensor
		ActivityController<StartPlanActivity> closed = Robolectric.buildActivity(StartPlanActivity.class, tapPlan(launch(), "Math")).setup();
		assertTrue(shadowOf(sensors).hasListener(closed.get()));
		closed.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(closed.get()));
	}

	@Test
	public void countdownRingsAtZeroAndTheGoalIsRewardedOnceADay() throws Exception {
		login("rules");
		int planId = addPlan("Draw", 1, 0, 0);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		ShadowSettings.setCanDrawOverlays(true);
		StartPlanActivity run = openPlan(launch(), "Draw");

		// a countdown of two seconds rings (vibration chosen) at zero; a tap silences it
		run.findViewById(R.id.b_second).performClick();
		run.findViewById(R.id.b_second).performClick();
		assertEquals("倒计时", text(run, R.id.t_status_toast).getText().toString());
		// The vibrator box picks vibration as the alarm.
		run.findViewById(R.id.c_vibrator).performClick();
		tap(run.findViewById(R.id.tv_start_end));
		assertEquals("02", text(run, R.id.t_second).getText().toString());
		AppTime time = (AppTime) ReflectionHelpers.getField(run, "appTime");
		// appTime's newcount turns 1 when the countdown reaches 00, so this is the moment the
		// alarm starts.
		waitFor(() -> time.newcount == 1);
		// The alarm start time is kept so the loop below can wait out its 30 seconds.
		long rang = System.currentTimeMillis();
		assertEquals("00", text(run, R.id.t_second).getText().toString());
		// While the alarm rings, the button still reads pause and refresh stays locked, as they do
		// during a run.
		assertEquals("暂停", startButton(run));
		assertFalse(run.findViewById(R.id.b_refresh).isEnabled());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		int ends = sent(CommonStrings.PLAN_TIEM_END_ACTION).size();
		// A tap stops the vibration and sends one end broadcast, the same as a normal pause.
		tap(run.findViewById(R.id.tv_start_end));
		assertEquals("开始", startButton(run));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(ends + 1, sent(CommonStrings.PLAN_TIEM_END_ACTION).size());
		// a timer started again within the alarm's 30 seconds keeps running when they are over
		tap(run.findViewById(R.id.tv_start_end));
		assertEquals("暂停", startButton(run));
		// This loop idles the looper every 50 ms until half a second after the alarm's 30 seconds
		// are over, so any timed stop from the alarm has had its chance to run.
		while (System.currentTimeMillis() < rang + 30500) {
			idle();
			Thread.sleep(50);
		}
		idle();
		assertEquals("暂停", startButton(run));
		assertFalse(run.findViewById(R.id.b_refresh).isEnabled());
		tap(run.findViewById(R.id.tv_start_end));

		// later that day, in erect mode: the goal stops the timer as a tap would, and tells the app it ended
		run.findViewById(R.id.imgBack).performClick();
		// 3598 stored seconds leave 2 to reach the goal.
		ranEarlierToday(planId, "Draw", 3598);
		StartPlanActivity erect = openPlan(next(run), "Draw");
		choose(erect, R.id.switchErect);
		ends = sent(CommonStrings.PLAN_TIEM_END_ACTION).size();
		// Standing the phone up starts the run, and the goal stops it with an end broadcast.
		gravity(sensors, 0, 9.8f, 0);
		waitFor(() -> dialog("恭喜") != null);
		assertEquals("开始", startButton(erect));
		assertEquals(ends + 1, sent(CommonStrings.PLAN_TIEM_END_ACTION).size());
		// The hint that a tap prints in erect mode is not the latest toast, so the goal's stop did
		// not go through that tap handling.
		assertFalse("竖立手机开始计时".equals(ShadowToast.getTextOfLatestToast()));
		dialog("恭喜").findViewById(R.id.ok_cancel_yes).performClick();
		waitFor(() -> "恭喜，学习币赠送成功！".equals(ShadowToast.getTextOfLatestToast()));

		// a second goal the same day gives no second cup or gold
		gravity(sensors, 0, 0, 9.8f);
		erect.findViewById(R.id.imgBack).performClick();
		StartPlanActivity again = openPlan(next(erect), "Draw");
		gravity(sensors, 0, 9.8f, 0);
		// The second run counts past the goal to 3601 and stops. It shows no dialog, and the cup
		// count and the 0.25 gold stay as they were.
		waitForTotal(again, 3601);
		assertEquals("开始", startButton(again));
		assertNull(dialog("恭喜"));
		assertEquals(1, new AchievementControl(app).getAchievementListToDb().size());
		assertEquals(0.25f, prefs().getFloat("gold", 0), 0.001);
	}

	@Test
	public void leavingThePlanScreenLetsTheDeviceSleep() throws Exception {
		login("sleeper");
		addPlan("Nap", 1, 0, 0);
		ActivityController<StartPlanActivity> screen = Robolectric
				.buildActivity(StartPlanActivity.class, tapPlan(launch(), "Nap")).setup();
		// The wake lock sits in the screen's appTime, so it is read through two levels of
		// reflection.
		PowerManager.WakeLock cpu = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "appTime"), "wakeLock");
		assertTrue(cpu.isHeld());
		screen.pause().stop().destroy();
		// Destroying the screen releases the lock, so the CPU may sleep again.
		assertFalse(cpu.isHeld());
	}

	/** Opens the settings under the timer, turns a switch and closes them. */
	private static void choose(StartPlanActivity run, int switchId) {
		// Showing the settings hides the time area, and the asserts check this before a switch is
		// turned.
		run.findViewById(R.id.tvShowSetting).performClick();
		assertEquals(View.VISIBLE, run.findViewById(R.id.settingArea).getVisibility());
		assertEquals(View.GONE, run.findViewById(R.id.timeArea).getVisibility());
		run.findViewById(switchId).performClick();
		// This control closes the settings; the time area must come back before the next step.
		run.findViewById(R.id.imgShowSetting).performClick();
		assertEquals(View.VISIBLE, run.findViewById(R.id.timeArea).getVisibility());
	}

	/** The gravity sensor's reading, in m/s² along x, y, z. */
	private static void gravity(SensorManager sensors, float x, float y, float z) {
		// The timestamp is fixed at 1, so the checks rest on the values alone.
		SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[] { x, y, z })
				.setTimestamp(1).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
		// Idling runs the listener's UI updates before the caller asserts.
		idle();
	}
}
