/*
 * End-to-end tests of the plan screens, driven from the main screen of a user registered through
 * the app's client. Each test taps views, picks from dialogs and long-press menus, and checks
 * three things: toasts, plan rows read straight from the local database, and the task calendar's
 * cells. Every step that leaves a screen follows the started intent with next(). It then waits in
 * synced() until the sync button reads its idle text and the looper settles, and only then touches
 * the new main screen. newDevice() deletes the local database and relaunches, so only the server's
 * copy can refill the list.
 */
package com.torvarel.zalmeto.StudyPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.User;
import com.torvarel.zalmeto.control.CommonUserControler;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.db.DbOpenHelper;
import com.torvarel.zalmeto.tool.TimeDeailTool;
import com.torvarel.zalmeto.widget.mycalendar.DateEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the main screen of a registered user who has seen the guide: the plans
 * tab, adding and editing a plan, the task calendar.
 */
public class PlanScreensTest extends AppHost {
	/**
	 * The default zone from before the test, put back after it so later tests in the same JVM keep
	 * their own.
	 */
	private TimeZone zone;

	/**
	 * The calendar reads today with Time("GMT+8"), a zone id Android does not know, so it counts in
	 * GMT; the stored days use the device's zone: a device on GMT, where both agree.
	 */
	@Before
	public void gmtDevice() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
	}

	@After
	public void restoreTime() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void plansTabListsOpensEditsFinishesDeletesAndSyncs() throws Exception {
		// A freshly registered user has no plans, so the list's empty view shows.
		MainActivity main = signedIn("planner7");
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmpty).getVisibility());

		AddPlanActivity add = add(main);
		type(add, R.id.etPlanTitle, "读书");
		// Only 读书 gets the gold level. 跑步 keeps the form's default, and the click below shows that
		// such a row opens the task calendar instead of the timer.
		add.findViewById(R.id.lyGold).performClick();
		main = save(add);
		add = add(main);
		type(add, R.id.etPlanTitle, "跑步");
		main = save(add);
		assertEquals(List.of("读书", "跑步"), titles(main));
		assertEquals(View.GONE, main.findViewById(R.id.tvEmpty).getVisibility());
		// A gold plan with no time run yet shows zero hours out of its 8h.
		assertEquals("0.00/8h", text(row(main, "读书"), R.id.tvItemLevelProgress));

		// a plan opens its timer, a task its calendar
		click(main, "读书");
		StartPlanActivity run = next(main, StartPlanActivity.class);
		assertTrue(text(run.getWindow().getDecorView(), R.id.tvTitle).startsWith("读书("));
		click(main, "跑步");
		TaskActivity task = next(main, TaskActivity.class);
		assertEquals("跑步", text(task.getWindow().getDecorView(), R.id.tvPlanTitle));

		// Menu item 0 edits. Saving the edit raises versionNum to 1 and keeps the gold level,
		// which is stored as 3.
		menu(main, "读书", 0);
		add = next(main, AddPlanActivity.class);
		assertEquals("读书", ((EditText) add.findViewById(R.id.etPlanTitle)).getText().toString());
		type(add, R.id.etPlanTitle, "读书笔记");
		main = save(add);
		Map<String, String> edited = plan("读书笔记");
		assertEquals("1", edited.get("versionNum"));
		assertEquals("3", edited.get("level"));

		// Menu item 1 finishes the plan, which drops it from the open list at once.
		menu(main, "跑步", 1);
		assertEquals("计划已完成~", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("读书笔记"), titles(main));
		// Uploads the local changes. synced() below waits until the button reads "同步" again, after
		// which the server holds the finished and renamed plans.
		main.findViewById(R.id.tvSyn).performClick();
		main = synced(main);

		// the same user on a new device gets the open plans back from the server
		main = newDevice();
		assertEquals(List.of("读书笔记"), titles(main));
		assertEquals("3", plan("读书笔记").get("level"));

		menu(main, "读书笔记", 2);
		// The confirm button's id lives in the base library's R, not the app's.
		View confirm = ShadowDialog.getLatestDialog().findViewById(com.torvarel.zalmeto.mybasecode.R.id.ok_cancel_yes);
		confirm.performClick();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), titles(main));
		main.findViewById(R.id.tvSyn).performClick();
		synced(main);
		// Because the deletion was synced first, a fresh device gets nothing back.
		assertEquals(List.of(), titles(newDevice()));
	}

	@Test
	public void addPlanChecksSavesEachLevelAndEdits() throws Exception {
		MainActivity main = signedIn("planner8");
		AddPlanActivity add = add(main);
		// With no title the screen refuses to save, shows e_apa2 and stays open.
		add.findViewById(R.id.tvComplete).performClick();
		assertEquals(add.getString(R.string.e_apa2), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		type(add, R.id.etPlanTitle, "背单词");
		type(add, R.id.etPlanContent, "每天50个");
		add.findViewById(R.id.lyBronze).performClick();
		// A due date of yesterday is rejected when saving. The later pickDate overrides it on the
		// same form.
		pickDate(add, R.id.dateDiv, day(-1));
		add.findViewById(R.id.tvComplete).performClick();
		assertEquals("预计完成到达时间不能小于当前时间", ShadowToast.getTextOfLatestToast());
		Calendar due = day(7);
		pickDate(add, R.id.dateDiv, due);
		// The date label uses a 1-based month, so a due date in March shows 3月.
		assertEquals(due.get(Calendar.YEAR) + "年" + (due.get(Calendar.MONTH) + 1) + "月" + due.get(Calendar.DAY_OF_MONTH) + "日",
				text(add.getWindow().getDecorView(), R.id.tvDateShow));

		// Spinner option 2 shows the reminder date row. Option 1, used below, hides it, so it
		// needs only a time.
		remind(add, 2);
		assertEquals(View.VISIBLE, add.findViewById(R.id.lyRemarkDate).getVisibility());
		pickDate(add, R.id.lyRemarkDate, day(-1));
		add.findViewById(R.id.tvComplete).performClick();
		assertEquals("备忘时间不能小于当前时间", ShadowToast.getTextOfLatestToast());
		Calendar remark = day(1);
		pickDate(add, R.id.lyRemarkDate, remark);
		pickTime(add, 7, 30);
		main = save(add);
		assertEquals(add.getString(R.string.s_apa1), ShadowToast.getTextOfLatestToast());
		Map<String, String> saved = plan("背单词");
		assertEquals("1", saved.get("level"));
		assertEquals("每天50个", saved.get("content"));
		assertEquals("2", saved.get("remarkType"));
		// The due time is stored as the last second of the chosen day. The reminder is stored at
		// the chosen minute with seconds set to 59, e.g. 07:30 becomes "07:30:59".
		assertEquals(TimeDeailTool.strtimeToLong(ymd(due) + " 23:59:59") + "", saved.get("toTime"));
		assertEquals(TimeDeailTool.strtimeToLong(ymd(remark) + " 07:30:59") + "", saved.get("remarkDateTime"));

		// the other levels; a daily reminder at an hour already past today is fine
		int[] rows = { R.id.lySilver, R.id.lyGold, R.id.lyTask };
		// Together with bronze above, this covers each level. The asserts below show the stored
		// mapping: bronze 1, silver 2, gold 3, task 0.
		for (int i = 0; i < rows.length; i++) {
			add = add(main);
			type(add, R.id.etPlanTitle, "计划" + i);
			add.findViewById(rows[i]).performClick();
			if (i == 0) {
				remind(add, 1);
				assertEquals(View.GONE, add.findViewById(R.id.lyRemarkDate).getVisibility());
				pickTime(add, 0, 0);
			}
			// For a task the due date comes from the inline picker, not the date dialog. Setting
			// it one year past due lets the toTime assert below tell the two apart.
			if (i == 2) // the inline date picker, a year after the first plan's date
				((DatePicker) add.findViewById(R.id.datepicker)).updateDate(due.get(Calendar.YEAR) + 1, due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
			main = save(add);
		}
		Calendar nextYear = (Calendar) due.clone();
		nextYear.add(Calendar.YEAR, 1);
		assertEquals(TimeDeailTool.strtimeToLong(ymd(nextYear) + " 23:59:59") + "", plan("计划2").get("toTime"));
		assertEquals("2", plan("计划0").get("level"));
		assertEquals("1", plan("计划0").get("remarkType"));
		assertEquals("3", plan("计划1").get("level"));
		assertEquals("0", plan("计划2").get("level"));
		// Here the list shows the plans in the order they were added.
		assertEquals(List.of("背单词", "计划0", "计划1", "计划2"), titles(main));

		// editing shows what was stored; the back key saves it
		menu(main, "背单词", 0);
		add = next(main, AddPlanActivity.class);
		View screen = add.getWindow().getDecorView();
		// The edit form restores what was stored: the bronze label, reminder option 2, and the
		// reminder's time and date.
		assertEquals(View.VISIBLE, add.findViewById(R.id.tvBronzeTime).getVisibility());
		assertEquals(2, ((Spinner) add.findViewById(R.id.srCycle)).getSelectedItemPosition());
		assertEquals("07:30", text(screen, R.id.tvRemarkTime));
		assertEquals(remark.get(Calendar.YEAR) + "年" + (remark.get(Calendar.MONTH) + 1) + "月" + remark.get(Calendar.DAY_OF_MONTH) + "日",
				text(screen, R.id.tvRemarkData));
		type(add, R.id.etPlanTitle, "背单词2");
		// Only the key-down event is sent; that alone is enough for the screen to save and go back
		// to the main screen.
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(add.getString(R.string.s_apa2), ShadowToast.getTextOfLatestToast());
		synced(next(add, MainActivity.class));
		Map<String, String> edited = plan("背单词2");
		// The edit updated the same row instead of adding one: same id, versionNum 1, and level
		// and due time unchanged.
		assertEquals(saved.get("id"), edited.get("id"));
		assertEquals("1", edited.get("versionNum"));
		assertEquals("1", edited.get("level"));
		assertEquals(saved.get("toTime"), edited.get("toTime"));
	}

	@Test
	public void taskCalendarSignsTodayAndShowsTheDaysDone() throws Exception {
		MainActivity main = signedIn("planner10");
		AddPlanActivity add = add(main);
		type(add, R.id.etPlanTitle, "晨跑");
		main = save(add);
		// the task was added two days ago and done yesterday
		DbOpenHelper helper = new DbOpenHelper(app);
		// Moves the task's existing duration rows back two days so the calendar has an unsigned
		// past day.
		helper.getWritableDatabase().execSQL("update duration set datetime=? where plan_title=?",
				new Object[] { ymd(day(-2)), "晨跑" });
		helper.close();
		Duration yesterday = new Duration();
		yesterday.setPlan_id(Integer.parseInt(plan("晨跑").get("id")));
		yesterday.setPlan_title("晨跑");
		yesterday.setPercent(1);
		yesterday.setDatetime(ymd(day(-1)));
		yesterday.setUid(app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("uid", 0));
		// Yesterday's row with percent 1 counts as done. Today is not signed yet, so the list row
		// still shows star_no.
		new DurationControl(app).addDurationToDb(yesterday);
		assertEquals(R.drawable.star_no, star(row(main, "晨跑")));

		click(main, "晨跑");
		TaskActivity task = next(main, TaskActivity.class);
		View today = cell(task, day(0));
		assertEquals("签到", text(today, R.id.calendar_item_tv_day));
		GridView grid = task.findViewById(R.id.calendar_gridview);
		// The position comes from the tag that cell() stored. The cell view is built fresh by the
		// adapter, so the grid cannot supply its index.
		grid.performItemClick(today, (Integer) today.getTag(R.id.calendar_gridview), 0);
		assertEquals(View.VISIBLE, today.findViewById(R.id.imgStar).getVisibility());

		task.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main = synced(next(task, MainActivity.class));
		// Once today is signed and synced, the list row's background switches to the full star.
		assertEquals(R.drawable.star, star(row(main, "晨跑")));

		click(main, "晨跑");
		task = next(main, TaskActivity.class);
		assertEquals(View.VISIBLE, cell(task, day(0)).findViewById(R.id.imgStar).getVisibility());
		// Yesterday, which was done, is tinted tip_sign. The unsigned day the task was added is
		// tinted tip_no_sign.
		assertEquals(task.getResources().getColor(R.color.tip_sign), tip(cell(task, day(-1))));
		assertEquals(task.getResources().getColor(R.color.tip_no_sign), tip(cell(task, day(-2))));

		// previous and next month
		Calendar month = day(0);
		// cell() may have stepped back a month for yesterday or the day before. Step forward until
		// the header shows the current month again.
		month.set(Calendar.DAY_OF_MONTH, 1);
		TextView header = task.findViewById(R.id.calendar_bar_tv_date);
		while (!header.getText().toString().equals(title(month)))
			task.findViewById(R.id.calendar_bar_iv_next).performClick();
		task.findViewById(R.id.calendar_bar_iv_previours).performClick();
		month.add(Calendar.MONTH, -1);
		assertEquals(title(month), header.getText().toString());
		// A month before any of the task's days has a plain tint on its first day.
		assertEquals(task.getResources().getColor(R.color.tip_nomal), tip(cell(task, month)));
		task.findViewById(R.id.calendar_bar_iv_next).performClick();
		task.findViewById(R.id.calendar_bar_iv_next).performClick();
		month.add(Calendar.MONTH, 2);
		assertEquals(title(month), header.getText().toString());
		View first = cell(task, month);
		// The grid starts its weeks on Sunday, so the month's first day sits at index DAY_OF_WEEK
		// − 1. For example, a month starting on a Wednesday (4) puts day 1 at index 3.
		assertEquals(month.get(Calendar.DAY_OF_WEEK) - 1, (int) (Integer) first.getTag(R.id.calendar_gridview));

		// a task added and done last month: its day still shows done after leaving the screen on that month and coming back
		Calendar lastMonth = day(0);
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		lastMonth.add(Calendar.DAY_OF_MONTH, -1);
		// Moves the two-days-ago row to the last day of the previous month. Together with the row
		// added below, the task's start and its done day now both fall in that month.
		helper.getWritableDatabase().execSQL("update duration set datetime=? where datetime=?", new Object[] { ymd(lastMonth), ymd(day(-2)) });
		helper.close();
		yesterday.setDatetime(ymd(lastMonth));
		new DurationControl(app).addDurationToDb(yesterday);
		// A fresh calendar screen is opened on the same plan intent and turned to last month
		// before the lifecycle round trip.
		ActivityController<TaskActivity> screen = Robolectric.buildActivity(TaskActivity.class, task.getIntent()).setup();
		screen.get().findViewById(R.id.calendar_bar_iv_previours).performClick();
		assertEquals(task.getResources().getColor(R.color.tip_sign), tip(cell(screen.get(), lastMonth)));
		// The day must keep its signed tint after the screen is paused, stopped and restarted
		// while showing that month.
		screen.pause().stop().restart().resume();
		assertEquals(task.getResources().getColor(R.color.tip_sign), tip(cell(screen.get(), lastMonth)));
	}

	// ---- the user's steps

	/** Registers the user (which logs in), skips the guide and opens the main screen. */
	private MainActivity signedIn(String name) throws Exception {
		// The guide flag is set before launch so the main screen opens directly.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putBoolean("ifHaveGuide", true).commit();
		User user = new User();
		user.setUserName(name);
		user.setUserPsw("secret1");
		// A distinct device code per user name keeps each test's registration apart.
		user.setDriverCode("device-" + name);
		AtomicReference<String> res = new AtomicReference<>();
		new CommonUserControler(app).doRegister(user, (code, u) -> res.set(code));
		waitFor(() -> res.get() != null);
		// "1" is the success code the register callback gives.
		assertEquals("1", res.get());
		return synced(launch());
	}

	/** The same user on a new phone: no local data, the plans tab syncs on start. */
	private MainActivity newDevice() throws Exception {
		// Drops only the plan database. The shared preferences, and with them the login, stay, so
		// the relaunch acts as the same user.
		app.deleteDatabase("gplan.db");
		return synced(launch());
	}

	/** The main screen once the plans tab's sync and the main screen's requests have answered. */
	private MainActivity synced(Activity screen) throws Exception {
		MainActivity main = (MainActivity) screen;
		TextView syn = main.findViewById(R.id.tvSyn);
		// The sync button reads "同步" only once its request has answered. settle() then lets the
		// main screen's other requests finish.
		waitFor(() -> "同步".equals(syn.getText().toString()));
		settle();
		return main;
	}

	private AddPlanActivity add(MainActivity main) throws Exception {
		main.findViewById(R.id.tvAddPlan).performClick();
		return next(main, AddPlanActivity.class);
	}

	private MainActivity save(AddPlanActivity add) throws Exception {
		add.findViewById(R.id.tvComplete).performClick();
		// If the screen did not finish, the failure message is the latest toast, which says why it
		// refused.
		assertTrue(ShadowToast.getTextOfLatestToast(), add.isFinishing());
		return synced(next(add, MainActivity.class));
	}

	/** Chooses a reminder option in the spinner. */
	private void remind(AddPlanActivity add, int option) {
		Spinner spinner = add.findViewById(R.id.srCycle);
		spinner.setSelection(option);
		// Runs the looper so the spinner's selection listener can show or hide the reminder rows
		// before the next step.
		idle();
	}

	private void pickDate(Activity screen, int row, Calendar day) {
		screen.findViewById(row).performClick();
		// The row's click opens the date dialog, so it is the latest dialog shown.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pickTime(AddPlanActivity add, int hour, int minute) {
		add.findViewById(R.id.lyRemarkTime).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The label pads hour and minute to two digits, so 7 and 30 show as "07:30" and 0, 0 as
		// "00:00".
		assertEquals(String.format("%02d:%02d", hour, minute), text(add.getWindow().getDecorView(), R.id.tvRemarkTime));
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Opens the screen of this type that from started, past others (e.g. the overlay permission page). */
	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent;
		// Drains the started intents in order, skipping any whose component is another screen or
		// unset. If none matches, the test fails.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
				return open(intent);
		}
		fail(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
		return null;
	}

	// ---- the plan list

	private static ListView list(MainActivity main) {
		return main.findViewById(R.id.lvPlanList);
	}

	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		ListView list = list(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("title").toString());
		return titles;
	}

	private static int position(MainActivity main, String title) {
		int position = titles(main).indexOf(title);
		assertTrue(title + " not listed", position >= 0);
		return position;
	}

	private static View row(MainActivity main, String title) {
		ListView list = list(main);
		return list.getAdapter().getView(position(main, title), null, list);
	}

	private static void click(MainActivity main, String title) {
		int position = position(main, title);
		// Passes the adapter's id for the position, as a real tap on the row would.
		list(main).performItemClick(row(main, title), position, list(main).getAdapter().getItemId(position));
	}

	/** Long-presses the row and picks 0 edit, 1 finish or 2 delete. */
	private static void menu(MainActivity main, String title, int item) {
		ListView list = list(main);
		int position = position(main, title);
		// Calls the long-click listener directly, then picks the item from the menu dialog it
		// opened.
		list.getOnItemLongClickListener().onItemLongClick(list, row(main, title), position, list.getAdapter().getItemId(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static int star(View taskRow) {
		// Reports which drawable resource the progress label's background was inflated from, e.g.
		// star or star_no.
		return shadowOf(taskRow.findViewById(R.id.tvItemLevelProgress).getBackground()).getCreatedFromResId();
	}

	// ---- the calendar

	/** The cell of this day, on the month the calendar shows (one month back when needed). */
	private static View cell(TaskActivity task, Calendar day) {
		TextView header = task.findViewById(R.id.calendar_bar_tv_date);
		// Steps back at most one month, which is enough for the days these tests ask about.
		if (!header.getText().toString().equals(title(day)))
			task.findViewById(R.id.calendar_bar_iv_previours).performClick();
		assertEquals(title(day), header.getText().toString());
		GridView grid = task.findViewById(R.id.calendar_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			DateEntity date = (DateEntity) cell.getTag();
			// isSelfMonthDate skips the filler days of the neighbouring months that share a day
			// number with the wanted day.
			if (date.isSelfMonthDate && date.day == day.get(Calendar.DAY_OF_MONTH)) {
				// Stores the cell's grid index on the view for the caller's performItemClick.
				cell.setTag(R.id.calendar_gridview, i);
				return cell;
			}
		}
		throw new AssertionError("no cell for " + ymd(day));
	}

	private static int tip(View cell) {
		return ((ColorDrawable) cell.findViewById(R.id.calendar_tip).getBackground()).getColor();
	}

	private static String title(Calendar month) {
		// The calendar header's format: year, 年, the 1-based month, 月.
		return month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月";
	}

	// ---- data

	private Map<String, String> plan(String title) {
		// The first stored row with this title. The test gives each plan its own title, so it is
		// the plan's only row.
		for (Map<String, String> row : new com.torvarel.zalmeto.db.DbService(app).listInfo(false, "plan", null,
				"title=?", new String[] { title }, null, null, null, null))
			return row;
		throw new AssertionError("no plan " + title);
	}

	private static Calendar day(int fromToday) {
		Calendar day = Calendar.getInstance();
		// Calendar rolls across month and year ends, so day(-1) on the 1st gives the last day of
		// the month before.
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return day;
	}

	private static String ymd(Calendar day) {
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
