/*
 * Checks the reminder service end to end: which plans raise notifications and a vibration, how its
 * background poller is started, shared and stopped, and how soon the poller wakes. It also checks
 * how the service's floating window follows a running plan, and the home-screen widget's
 * countdown. The tests reach into the service's private fields and methods by reflection, and they
 * inspect live threads and the main message queue. Reminder times are given in Unix seconds, and
 * notifications are looked up by plan id.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.services.RemarkPlanService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** RemarkPlanService's reminders and its floating window for a running plan; the widget. */
public class RemindersTest extends PlanHost {
	/**
	 * One day in seconds, the unit of the reminder times passed to addPlan.
	 */
	private static final long DAY = 86400;

	@Test
	public void remindersAlertDailyAndOnceWhenDue() throws Exception {
		login("reminded");
		long now = System.currentTimeMillis() / 1000;
		// a daily reminder set yesterday for a minute from now, a once reminder for a minute from now
		int daily = addPlan("Daily", 1, 1, now - DAY + 60);
		int once = addPlan("Once", 2, 2, now + 60);
		// Later is two hours away and Missed is a day in the past, so neither may alert; Never has
		// no reminder at all.
		int later = addPlan("Later", 1, 2, now + 2 * 3600);
		int missed = addPlan("Missed", 1, 2, now - DAY);
		int never = addPlan("Never", 1, 0, 0);

		// the main screen starts the service
		Activity main = launch();
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(RemarkPlanService.class.getName(), start.getComponent().getClassName());
		RemarkPlanService service = Robolectric.buildService(RemarkPlanService.class, start).create().startCommand(0, 1).get();
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly two notifications, Daily and Once, are expected; they arrive asynchronously, so
		// the test waits instead of asserting at once.
		waitFor(() -> shadowOf(notes).size() == 2);
		assertEquals("Daily", title(shadowOf(notes).getNotification(daily)));
		assertEquals("Once", title(shadowOf(notes).getNotification(once)));
		assertTrue(text(shadowOf(notes).getNotification(once)).endsWith(":计划提醒->Once"));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		TextView floating = (TextView) ReflectionHelpers.getField(service, "tvMemorandumCon");
		assertTrue(floating.getText().toString().contains(":计划提醒->"));
		// The isRemark column turns to 1 only for the plans that alerted.
		assertEquals("1", reminded(daily));
		assertEquals("1", reminded(once));
		assertEquals("0", reminded(later));
		assertEquals("0", reminded(missed));
		assertEquals("0", reminded(never));

		// the next day (the app starts again): the daily one alerts again, the once one does not
		service.onDestroy();
		notes.cancelAll();
		// Backdating the stored todayDateTime by a day makes the fresh service see a new day, so
		// the daily reminder is due again while the once reminder, already marked, stays silent.
		prefs().edit().putString("todayDateTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((now - DAY) * 1000))).commit();
		Robolectric.buildService(RemarkPlanService.class, start).create().startCommand(0, 1);
		waitFor(() -> shadowOf(notes).size() == 1 && shadowOf(notes).getNotification(daily) != null);
		// settle gives any extra alert time to appear before its absence is asserted.
		settle();
		assertNull(shadowOf(notes).getNotification(once));
		assertEquals("1", reminded(daily));
	}

	@Test
	public void aReminderIsSentOnceWhileTheMainThreadIsBusy() throws Exception {
		login("busy");
		long now = System.currentTimeMillis() / 1000;
		int soon = addPlan("Soon", 1, 2, now + 8);
		RemarkPlanService service = Robolectric.buildService(RemarkPlanService.class).create().startCommand(0, 1).get();
		// the main thread has not handled the first alert when the poller wakes at the reminder's time
		long busy = (now + 9) * 1000 + 300 - System.currentTimeMillis();
		// Fails fast if setup took so long that the sleep would no longer cover the poller waking
		// at the reminder time.
		assertTrue(busy > 300);
		Thread.sleep(busy);
		// Exactly one queued message for the service's handler means that the poller, finding the
		// reminder still unhandled, did not queue it a second time.
		assertEquals(1, alertsQueued(service));
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notes).size() == 1);
		assertEquals("1", reminded(soon));
	}

	@Test
	public void onePollerServesEveryPlanChangeAndEndsWithTheService() throws Exception {
		login("polled");
		addPlan("Later", 1, 2, System.currentTimeMillis() / 1000 + 2 * 3600);
		// Pollers left over from other tests may still be alive, so counts are taken relative to
		// this baseline.
		int before = pollers();
		ServiceController<RemarkPlanService> service = Robolectric.buildService(RemarkPlanService.class).create().startCommand(0, 1);
		waitFor(() -> pollers() == before + 1);
		// a plan saved or paused twice, the main screen resumed again
		app.sendBroadcast(new Intent("com.planChange"));
		app.sendBroadcast(new Intent("com.planChange"));
		service.startCommand(0, 2);
		settle();
		// Two plan-change broadcasts and a second start command reuse the existing poller instead
		// of adding one.
		assertEquals(before + 1, pollers());
		service.destroy();
		// Destroying the service must end its poller, which brings the count back to the baseline.
		waitFor(() -> pollers() == before);
	}

	@Test
	public void thePollerWakesForTheSoonestReminder() throws Exception {
		login("soonest");
		long now = System.currentTimeMillis() / 1000;
		// a daily reminder set yesterday for twenty minutes from now is listed before a once one due in ten
		addPlan("Daily", 1, 1, now - DAY + 1200);
		addPlan("Once", 1, 2, now + 600);
		RemarkPlanService service = Robolectric.buildService(RemarkPlanService.class).create().startCommand(0, 1).get();
		// The result is in milliseconds; the once reminder at 600 s comes sooner than the daily
		// one at 1200 s even though it is listed second, so the sleep is just under 600 000 ms,
		// allowing up to ten seconds already elapsed.
		long sleep = ReflectionHelpers.callInstanceMethod(service, "getNextNotifySleepTime");
		assertTrue(sleep + " ms", sleep <= 600 * 1000 && sleep > 590 * 1000);
		service.onDestroy();
	}

	/** The service's polling threads alive now (the ones filterNotifyRemark starts). */
	private static int pollers() {
		int alive = 0;
		// Across all live threads, each stack frame whose class is a nested class of the service
		// declared inside filterNotifyRemark adds one.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(RemarkPlanService.class.getName() + "$") && polls(frame.getClassName()))
					alive++;
		return alive;
	}

	private static boolean polls(String className) {
		try {
			// getEnclosingMethod is non-null only for local and anonymous classes, which sets the
			// poller classes apart from other nested ones; a class that cannot be loaded counts as
			// no poller.
			java.lang.reflect.Method method = Class.forName(className).getEnclosingMethod();
			return method != null && method.getName().equals("filterNotifyRemark");
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The alerts the service's poller has handed to the main thread and it has not run yet. */
	private static int alertsQueued(RemarkPlanService service) {
		MessageQueue queue = Looper.getMainLooper().getQueue();
		int alerts = 0;
		// Locks the queue as MessageQueue itself does when enqueueing, so the poller thread cannot
		// change the list read through the private mMessages and next fields while it is being
		// walked.
		synchronized (queue) {
			for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (m.getTarget() == service.mHandler)
					alerts++;
		}
		return alerts;
	}

	@Test
	public void aRunningPlanShowsInTheFloatingWindow() throws Exception {
		login("floating");
		int planId = addPlan("Read", 1, 0, 0);
		ranEarlierToday(planId, "Read", 3);
		ShadowSettings.setCanDrawOverlays(true);
		Activity main = launch();
		RemarkPlanService service = Robolectric.buildService(RemarkPlanService.class,
				shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
		TextView floating = (TextView) ReflectionHelpers.getField(service, "tvMemorandumCon");
		View mark = (View) ReflectionHelpers.getField(service, "loadingDiv");
		View window = (View) ReflectionHelpers.getField(service, "view");

		ActivityController<StartPlanActivity> screen = Robolectric
				.buildActivity(StartPlanActivity.class, tapPlan(main, "Read")).setup();
		StartPlanActivity run = screen.get();
		tap(run.findViewById(R.id.tv_start_end));
		// Three seeded seconds plus two live ones; the floating text and the plan's notification
		// title both show the progress, and the mark stays hidden while the screen is in front.
		waitForTotal(run, 5);
		assertEquals("Read(进行中...0%)", floating.getText().toString());
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Read(进行中...0%)", title(shadowOf(notes).getNotification(planId)));
		assertTrue(text(shadowOf(notes).getNotification(planId)).startsWith("开始时间："));
		assertEquals(View.GONE, mark.getVisibility());

		// home: the plan goes on in the background, the floating window says so; a tap returns to it
		screen.pause().stop();
		idle();
		assertEquals("计划后台进行中...", floating.getText().toString());
		assertEquals(View.VISIBLE, mark.getVisibility());
		waitForTotal(run, 10);
		assertEquals("Read(进行中...0%)", floating.getText().toString());
		assertEquals(View.VISIBLE, mark.getVisibility());
		// While the plan runs in the background, a tap on the window reopens its run screen.
		window.performClick();
		assertEquals(StartPlanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// back on the screen, pause: the window stops flashing; a tap now hides it
		screen.start().resume();
		// Tapping start/end again pauses the run; a tap on the window then hides it and starts no
		// activity.
		tap(run.findViewById(R.id.tv_start_end));
		idle();
		assertEquals(View.GONE, mark.getVisibility());
		window.performClick();
		assertEquals(View.GONE, window.getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
		((com.torvarel.zalmeto.bean.AppTime) ReflectionHelpers.getField(run, "appTime")).cancelTimer();
	}

	@Test
	public void theWidgetCountsDownOnceThenClears() throws Exception {
		// A freshly created widget counts down from ten seconds, passes eight, then clears its
		// text, and the wake lock ends up released.
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		ShadowAppWidgetManager home = shadowOf(widgets);
		int id = home.createWidget(WidgetProvider.class, R.layout.remark_appwidget);
		assertEquals("10秒消失", shownOn(home, id));
		waitFor(() -> shownOn(home, id).equals("8秒消失"));
		waitFor(() -> shownOn(home, id).equals(""));
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		// a later widget shows no countdown
		int other = home.createWidget(WidgetProvider.class, R.layout.remark_appwidget);
		// A second widget is created after the countdown has run; settle gives it time to start
		// one, and its text is expected to stay empty.
		settle();
		assertEquals("", shownOn(home, other));
	}

	private static String shownOn(ShadowAppWidgetManager home, int id) {
		return ((TextView) home.getViewFor(id).findViewById(R.id.broadcastTextView)).getText().toString();
	}

	/**
	 * Reads the plan's isRemark column as a string from the row loaded by id.
	 */
	private String reminded(int planId) {
		Map<String, String> plan = new PlanControl(app).getPlanById(planId);
		return plan.get("isRemark");
	}

	/**
	 * Both helpers read the standard title and text extras from the posted notification.
	 */
	private static String title(Notification note) {
		return note.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification note) {
		return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
