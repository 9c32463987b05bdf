/*
 * Checks the month grid CalendarTool builds and the tip colour CalendarGridViewAdapter gives a
 * cell. The grid is 42 cells, six weeks starting on Sunday. Cells before the 1st and after the
 * month's last day come from the months next to it and have isSelfMonthDate false. For the
 * adapter, one March 2024 grid is checked on three cells: a day before the plan's first date, a
 * day without a "run" row, and a day with one.
 */
package com.torvarel.zalmeto.widget.mycalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Duration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The task calendar's month grid and the colours of its done and missed days. */
@RunWith(RobolectricTestRunner.class)
public class TaskCalendarTest {

	@Test
	public void monthGridStartsOnTheRightWeekdayAndCrossesTheYearEnd() {
		CalendarTool tool = new CalendarTool(null);
		List<DateEntity> january = tool.getDateEntityList(2025, 1);
		// 42 cells make six rows of seven.
		assertEquals(42, january.size());
		// 2025-01-01 is a Wednesday: three days of December 2024 come first
		assertEquals(2024, january.get(0).year);
		assertEquals(12, january.get(0).month);
		assertEquals(29, january.get(0).day);
		assertFalse(january.get(0).isSelfMonthDate);
		assertEquals(1, january.get(3).day);
		assertEquals("三", january.get(3).weekDay);
		// Index 3 + 30 is January 31; index 34 is already February 1.
		assertEquals(31, january.get(33).day);
		assertEquals(2, january.get(34).month);

		List<DateEntity> february = tool.getDateEntityList(2024, 2);
		// 2024-02-01 is a Thursday, so four cells come first; 4 + 28 is February 29 of the leap
		// year.
		assertEquals(29, february.get(4 + 28).day);
		assertTrue(february.get(4 + 28).isSelfMonthDate);
		assertEquals(2024, tool.getNowCalendar().x);
		assertEquals(2, tool.getNowCalendar().y);

		List<DateEntity> december = tool.getDateEntityList(2024, 12);
		// 2024-12-01 is a Sunday, so index 0 is the 1st. Index 41 (31 December cells + 11) falls
		// in January 2025.
		assertEquals(1, december.get(0).day);
		assertEquals(2025, december.get(41).year);
		assertEquals(1, december.get(41).month);
	}

	@Test
	public void doneDaysAndMissedDaysAreColouredApart() throws Exception {
		// the host's clock starts at 1970: set it to today, as the app sees it on a device
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarGridViewAdapter adapter = new CalendarGridViewAdapter(activity, activity.getResources());
		adapter.setDateList(new CalendarTool(activity).getDateEntityList(2024, 3));
		adapter.planTitle = "run";
		// Plan starts 2024-03-04 and has one "run" row on 2024-03-05.
		adapter.firstDateTime = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-04").getTime();
		List<Duration> done = new ArrayList<Duration>();
		Duration duration = new Duration();
		duration.setPlan_title("run");
		duration.setDatetime("2024-03-05");
		done.add(duration);
		adapter.setTaskDurationList(done);

		// 2024-03-01 is a Friday: the 1st sits at position 5
		FrameLayout parent = new FrameLayout(activity);
		// 5 + 2 is March 3, before the first date; 5 + 3 is March 4, with no row; 5 + 4 is March
		// 5, with the row.
		assertEquals(activity.getResources().getColor(R.color.tip_nomal), tipColour(adapter.getView(5 + 2, null, parent)));
		assertEquals(activity.getResources().getColor(R.color.tip_no_sign), tipColour(adapter.getView(5 + 3, null, parent)));
		assertEquals(activity.getResources().getColor(R.color.tip_sign), tipColour(adapter.getView(5 + 4, null, parent)));
	}

	private int tipColour(View cell) {
		// Casts the tip view's background to ColorDrawable; any other background type throws
		// ClassCastException.
		return ((ColorDrawable) cell.findViewById(R.id.calendar_tip).getBackground()).getColor();
	}
}
