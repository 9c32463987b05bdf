package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.zalmeto.bean.AppTime;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

/** The plan tests' helpers: a logged-in user, plans, the plan screen's timer and taps. */
public abstract class PlanHost extends AppHost {
	private final List<StartPlanActivity> runs = new ArrayList<>();

	/** Registers a user through the app's client (which logs it in) and skips the guide; the uid. */
	protected int login(String name) {
		register(name);
		// commit, not apply, so the flag is written before the next screen reads it; with it set
		// the main screen opens past the guide.
		prefs().edit().putBoolean("ifHaveGuide", true).commit();
		// This is 0 if registering stored no uid.
		return prefs().getInt("uid", 0);
	}

	/** A plan of the logged-in user, as the add screen stores it; its id. */
	protected int addPlan(String title, int level, long remarkType, long remarkDateTime) {
		Plan plan = new Plan();
		plan.setTitle(title);
		plan.setContent(title + " every day");
		plan.setLevel(level);
		plan.setAddTime("2025-01-01 08:00");
		// The due time is in epoch seconds, not millis: 30 * 86400 = 2,592,000 s after now.
		plan.setToTime(System.currentTimeMillis() / 1000 + 30 * 86400);
		plan.setRemarkType(remarkType);
		plan.setRemarkDateTime(remarkDateTime);
		plan.setUid(prefs().getInt("uid", 0));
		assertTrue(new PlanControl(app).addPlanToDb(plan));
		// Adding returns no id, so the row is found again by title; titles must differ within a
		// test.
		for (Map<String, String> row : new PlanControl(app).getPlanListToDb())
			if (row.get("title").equals(title))
				return Integer.parseInt(row.get("id"));
		throw new AssertionError("plan not stored: " + title);
	}

	/** Today's stored seconds of a plan, as the day's earlier runs left them. */
	protected void ranEarlierToday(int planId, String title, int seconds) {
		DurationControl durations = new DurationControl(app);
		Duration duration = new Duration();
		// The branch below treats 0 as no row for today yet. A nonzero id updates that row instead
		// of adding a second one for the same day.
		duration.setId(durations.ifHaveTodayData("" + planId));
		duration.setPlan_id(planId);
		duration.setPlan_title(title);
		duration.setDuration(seconds);
		duration.setUid(prefs().getInt("uid", 0));
		if (duration.getId() != 0)
			durations.updateDurationToDb(duration);
		else
			assertTrue(durations.addDurationToDb(duration));
	}

	protected int storedToday(int planId) {
		return new DurationControl(app).getDuration("" + planId, "");
	}

	/** Opens a plan from the plans tab's list, as a tap on its row does. */
	protected StartPlanActivity openPlan(Activity main, String title) throws Exception {
		StartPlanActivity run = open(tapPlan(main, title));
		runs.add(run);
		return run;
	}

	/** Taps a row of the plans tab's list; the screen it starts. */
	protected static Intent tapPlan(Activity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.lvPlanList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
			if (row.get("title").equals(title)) {
				// This goes through the list's click listener. Robolectric records the started
				// intent instead of starting the screen.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Intent intent = shadowOf(main).getNextStartedActivity();
				assertTrue(intent != null);
				return intent;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** A finger's tap: down, then up, on the view. */
	protected static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	protected static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The touch lands at (1, 1), inside the view, with no meta state; down time and event time
		// are the same.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	protected static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	protected static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The showing dialog whose text starts so, or null. */
	protected static android.app.Dialog dialog(String start) {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			View content = dialog.findViewById(R.id.ok_cancel_con);
			if (dialog.isShowing() && content != null && ((TextView) content).getText().toString().startsWith(start))
				return dialog;
		}
		return null;
	}

	protected static String startButton(Activity run) {
		return text(run, R.id.tv_start_end).getText().toString();
	}

	/** Waits for the timer's tick that brings the plan's total to t seconds (the title shows it). */
	protected static void waitForTotal(Activity run, int t) {
		// "(" before and "/" after the number match only the total at the start of the bracket,
		// e.g. "读书(12/".
		waitFor(() -> text(run, R.id.tvTitle).getText().toString().contains("(" + t + "/"));
	}

	/** The broadcasts sent so far with this action. */
	protected List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	/** Stops the timer threads of the plan screens this test opened. */
	@After
	public void stopTimers() {
		// This reads the private field by reflection, so renaming appTime in StartPlanActivity
		// breaks every plan test's teardown.
		for (StartPlanActivity run : runs)
			((AppTime) ReflectionHelpers.getField(run, "appTime")).cancelTimer();
	}
}
