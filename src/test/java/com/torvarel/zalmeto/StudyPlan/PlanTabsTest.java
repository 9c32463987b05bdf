/*
 * Drives the app end to end under Robolectric to check the statistics and achievements tabs
 * against data the test itself creates. Each test logs in a fresh user, adds plans, and seeds run
 * time, either directly in the database or through the earlier-run helper. It then plays runs and
 * task check-ins through the real screens before switching tabs and reading the shown texts. The
 * helpers at the end pull text from an activity or a list row, and cup reads which drawable
 * resource a row's cup image was built from.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.ui.PickerView;
import com.torvarel.zalmeto.widget.mycalendar.DateEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The statistics and achievements tabs show what the plan runs and tasks stored. */
public class PlanTabsTest extends PlanHost {

	@Test
	public void statisticsByMonthAllTimeAndPlan() throws Exception {
		login("counter");
		int math = addPlan("Math", 2, 0, 0);
		int read = addPlan("Read", 1, 0, 0);
		addPlan("Walk", 0, 0, 0);
		ShadowSettings.setCanDrawOverlays(true);
		// two hours of Read last month
		Calendar last = Calendar.getInstance();
		// Moving to day 1 before stepping back a month places this record in the previous calendar
		// month, which the later previous-month check expects to find there alone.
		last.set(Calendar.DAY_OF_MONTH, 1);
		last.add(Calendar.MONTH, -1);
		Duration before = new Duration();
		before.setPlan_id(read);
		before.setPlan_title("Read");
		// 7200 seconds are the two hours that the all-time total adds to today's half hour: 7200 +
		// 1800 = 9000 s, shown as 2 hours 30 minutes.
		before.setDuration(7200);
		before.setDatetime(new SimpleDateFormat("yyyy-MM-dd").format(last.getTime()));
		// The record carries the logged-in user's id, so it counts toward this user's statistics.
		before.setUid(prefs().getInt("uid", 0));
		new DurationControl(app).addDurationToDb(before);

		// today: Math run to half an hour, the task done
		ranEarlierToday(math, "Math", 1795);
		Activity main = launch();
		StartPlanActivity run = openPlan(main, "Math");
		tap(run.findViewById(R.id.tv_start_end));
		// Seeded at 1795 seconds, the run needs only five live seconds to reach 1800 s, exactly
		// half an hour; the second tap stops it there.
		waitForTotal(run, 1800);
		tap(run.findViewById(R.id.tv_start_end));
		run.findViewById(R.id.imgBack).performClick();
		main = next(run);
		main.findViewById(R.id.lyPlan).performClick();
		idle();
		Activity task = open(tapPlan(main, "Walk"));
		assertEquals(TaskActivity.class, task.getClass());
		GridView grid = (GridView) task.findViewById(R.id.calendar_gridview);
		// Clicking the calendar cell flagged as today checks the Walk task off once, which gives
		// the single task in both the month and all-time counts and in Walk's detail line.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((DateEntity) cell.getTag()).isNowDate)
				grid.performItemClick(cell, i, i);
		}
		task.findViewById(R.id.iv_back).performClick();
		main = next(task);

		main.findViewById(R.id.lyEnergy).performClick();
		idle();
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", shown(main, R.id.tvMonth));
		assertEquals("全部计划", shown(main, R.id.tvPlanTitle));
		assertEquals("0小时30分钟", shown(main, R.id.tvMonthTime));
		assertEquals("1次", shown(main, R.id.tvMonthTaskNum));
		// Only today has any record this month, so one day is counted.
		assertEquals("1天", shown(main, R.id.tvMonthDays));
		assertEquals("2小时30分钟", shown(main, R.id.tvAllTime));
		assertEquals("1次", shown(main, R.id.tvAllTaskNum));
		assertEquals("Math：0小时30分钟，完成任务0次\nWalk：0小时0分钟，完成任务1次\n", shown(main, R.id.tvPlanDetail));

		// one plan: Read, then its last month
		main.findViewById(R.id.tvPlanTitle).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		((PickerView) choose.findViewById(R.id.pvPlan)).setSelected("Math");
		choose.findViewById(R.id.ok_cancel_yes).performClick();
		assertEquals("Math", shown(main, R.id.tvPlanTitle));
		assertEquals("0小时30分钟", shown(main, R.id.tvAllTime));
		assertEquals("0次", shown(main, R.id.tvMonthTaskNum));
		main.findViewById(R.id.tvPlanTitle).performClick();
		choose = ShadowDialog.getLatestDialog();
		((PickerView) choose.findViewById(R.id.pvPlan)).setSelected("全部计划");
		choose.findViewById(R.id.ok_cancel_yes).performClick();
		// With all plans selected again, the previous month holds only the Read record seeded
		// above.
		main.findViewById(R.id.tvPrevMonth).performClick();
		assertEquals(last.get(Calendar.YEAR) + "年" + (last.get(Calendar.MONTH) + 1) + "月", shown(main, R.id.tvMonth));
		assertEquals("2小时0分钟", shown(main, R.id.tvMonthTime));
		assertEquals("0次", shown(main, R.id.tvMonthTaskNum));
		assertEquals("Read：2小时0分钟，完成任务0次\n", shown(main, R.id.tvPlanDetail));
		// Two steps forward land one month past the current one, which has no records and shows
		// the empty-month message.
		main.findViewById(R.id.tvNextMonth).performClick();
		main.findViewById(R.id.tvNextMonth).performClick();
		assertEquals("0小时0分钟", shown(main, R.id.tvMonthTime));
		assertEquals("本月暂无记录~", shown(main, R.id.tvPlanDetail));
	}

	@Test
	public void achievementsWithTheirCupsAndFinishedPlans() throws Exception {
		login("winner");
		int read = addPlan("Read", 1, 0, 0);
		int math = addPlan("Math", 3, 0, 0);
		ranEarlierToday(read, "Read", 3598);
		ranEarlierToday(math, "Math", 8 * 3600 - 2);
		ShadowSettings.setCanDrawOverlays(true);
		Activity main = launch();
		for (String title : new String[] { "Read", "Math" }) {
			StartPlanActivity run = openPlan(main, title);
			tap(run.findViewById(R.id.tv_start_end));
			// Waits for the congratulation dialog that the start tap leads to, and confirms it
			// before leaving the run screen.
			waitFor(() -> dialog("恭喜") != null);
			dialog("恭喜").findViewById(R.id.ok_cancel_yes).performClick();
			run.findViewById(R.id.imgBack).performClick();
			main = next(run);
		}
		// Read is finished from the plans tab
		main.findViewById(R.id.lyPlan).performClick();
		idle();
		ListView plans = (ListView) main.findViewById(R.id.lvPlanList);
		// Rows are matched by their item's toString, so the long-click goes to whichever row's
		// text contains title=Read.
		for (int i = 0; i < plans.getAdapter().getCount(); i++)
			if (plans.getAdapter().getItem(i).toString().contains("title=Read"))
				plans.getOnItemLongClickListener().onItemLongClick(plans, null, i, i);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The second entry of the long-click menu is the one that finishes the plan, as the
		// finished tab later lists Read.
		shadowOf(menu).clickOnItem(1);
		idle();

		main.findViewById(R.id.lyAchievement).performClick();
		idle();
		ListView list = (ListView) main.findViewById(R.id.lvAchievementList);
		assertEquals(View.GONE, main.findViewById(R.id.tvEmpty).getVisibility());
		// Both runs earned an achievement; Read is listed first and Math second, each with a
		// different cup.
		assertEquals(2, list.getAdapter().getCount());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Read", shown(first, R.id.tvItemTitle));
		assertEquals("(" + today + ")", shown(first, R.id.tvItemTime));
		assertEquals(R.drawable.cup_bronze, cup(first));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Math", shown(second, R.id.tvItemTitle));
		assertEquals(R.drawable.cup_gold, cup(second));

		main.findViewById(R.id.tvFinishPlanTab).performClick();
		// The finished tab swaps the same list's content to the one finished plan, and switching
		// back restores both achievements.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Read (创建时间：2025-01-01 08:00)", shown(list.getAdapter().getView(0, null, list), R.id.tvItemTitle));
		main.findViewById(R.id.tvAchievementTab).performClick();
		assertEquals(2, list.getAdapter().getCount());
	}

	private static String shown(Activity activity, int id) {
		return text(activity, id).getText().toString();
	}

	private static String shown(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts first that the background exists, so a row without a cup fails as an assertion; it
	 * then returns the resource id that drawable was loaded from, for comparison with the cup
	 * drawables.
	 */
	private static int cup(View row) {
		ImageView cup = (ImageView) row.findViewById(R.id.imgCup);
		assertNotNull(cup.getBackground());
		return shadowOf(cup.getBackground()).getCreatedFromResId();
	}
}
