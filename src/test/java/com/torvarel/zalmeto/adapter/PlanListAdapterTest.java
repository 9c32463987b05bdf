/*
 * Builds rows of PlanListAdapter in a bare Robolectric activity and checks the progress text,
 * progress bar, star and deadline text it draws for each. Rows are maps of strings, as the adapter
 * receives them; study time is written through DurationControl for uid 3, the uid put into the
 * "userInfo" preferences in setUp, and the adapter reads those records back when it draws a row.
 * Each view call builds a fresh adapter and inflates the row with no recycled view.
 */
package com.torvarel.zalmeto.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.tool.TimeDeailTool;
import com.zhy.view.HorizontalProgressBarWithNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The plan list's daily progress per level and its deadline texts. */
@RunWith(RobolectricTestRunner.class)
public class PlanListAdapterTest {
	private Activity activity;
	/**
	 * Seconds since the epoch, the unit of toTime; deadlines in the last test are offsets from it.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	/**
	 * Today's date, used for each row's addTime and as the base day of a deadline.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must match the uid given to each Duration in studied, or the adapter finds no study
		// time.
		activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putInt("uid", 3).commit();
	}

	/**
	 * A toTime of 0 stands for no deadline: the last test expects an empty deadline text for it.
	 */
	private Map<String, String> row(int id, int level, long toTime) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", "" + id);
		map.put("title", "plan" + id);
		map.put("level", "" + level);
		map.put("toTime", "" + toTime);
		map.put("addTime", today + " 08:00:00");
		return map;
	}

	/**
	 * No datetime is set here, and such records count toward today's progress in the first test;
	 * the second test sets an earlier date explicitly.
	 */
	private void studied(int planId, int seconds) {
		Duration duration = new Duration();
		duration.setPlan_id(planId);
		duration.setPlan_title("plan" + planId);
		duration.setDuration(seconds);
		duration.setUid(3);
		new DurationControl(activity).addDurationToDb(duration);
	}

	private View view(List<Map<String, String>> rows, int position) {
		return new PlanListAdapter(activity, rows, null).getView(position, null, new FrameLayout(activity));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void progressTextAndPercentFollowTheLevelTarget() {
		// Levels 3, 2 and 1 aim at 8, 3 and 1 hours a day: 4 of 8 h gives 50, 1.5 of 3 h gives 50
		// and 0.75 of 1 h gives 75 percent.
		studied(1, 4 * 3600);
		studied(2, 5400);
		studied(3, 2700);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		rows.add(row(1, 3, 0));
		rows.add(row(2, 2, 0));
		rows.add(row(3, 1, 0));
		rows.add(row(4, 0, 0));
		rows.add(row(5, 0, 0));
		// A record of 0 seconds is enough for level 0 to show a filled star (plan 4); plan 5 has
		// no record and gets the empty star, and neither shows a bar.
		studied(4, 0);

		View gold = view(rows, 0);
		assertEquals("4.00/8h", text(gold, R.id.tvItemLevelProgress));
		assertEquals(50, ((HorizontalProgressBarWithNumber) gold.findViewById(R.id.progressbar)).getProgress());
		View silver = view(rows, 1);
		assertEquals("1.50/3h", text(silver, R.id.tvItemLevelProgress));
		assertEquals(50, ((HorizontalProgressBarWithNumber) silver.findViewById(R.id.progressbar)).getProgress());
		View bronze = view(rows, 2);
		assertEquals("0.75/1h", text(bronze, R.id.tvItemLevelProgress));
		assertEquals(75, ((HorizontalProgressBarWithNumber) bronze.findViewById(R.id.progressbar)).getProgress());

		View doneTask = view(rows, 3);
		assertEquals(View.GONE, doneTask.findViewById(R.id.progressbar).getVisibility());
		assertEquals(R.drawable.star, Shadows.shadowOf(doneTask.findViewById(R.id.tvItemLevelProgress).getBackground()).getCreatedFromResId());
		View openTask = view(rows, 4);
		assertEquals(R.drawable.star_no, Shadows.shadowOf(openTask.findViewById(R.id.tvItemLevelProgress).getBackground()).getCreatedFromResId());
	}

	@Test
	public void totalRateCountsEveryDayStudied() {
		studied(1, 3600);
		Duration before = new Duration();
		before.setPlan_id(1);
		before.setPlan_title("plan1");
		before.setDuration(2 * 3600);
		before.setDatetime("2020-01-01");
		before.setUid(3);
		new DurationControl(activity).addDurationToDb(before);
		// three days to the deadline at a bronze plan's hour a day: 3 h of 3 h
		long due = TimeDeailTool.strShortTimeToLong(today) + 4 * 86400 - 1;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		rows.add(row(1, 1, due));
		assertEquals("还有3天超时，总完成率：100.00%", text(view(rows, 0), R.id.tvToTime));
	}

	@Test
	public void deadlineTextsCountTheDaysLeft() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Rows cover a deadline a minute past, half an hour ahead, three days and ten minutes
		// ahead, and none (0), one per deadline text.
		rows.add(row(1, 1, now - 60));
		rows.add(row(2, 1, now + 1800));
		rows.add(row(3, 1, now + 3 * 86400 + 600));
		rows.add(row(4, 1, 0));
		assertTrue(text(view(rows, 0), R.id.tvToTime).startsWith("已超时，总完成率："));
		assertTrue(text(view(rows, 1), R.id.tvToTime).startsWith("一天内超时"));
		assertTrue(text(view(rows, 2), R.id.tvToTime).startsWith("还有3天超时"));
		assertEquals("", text(view(rows, 3), R.id.tvToTime));
	}
}
