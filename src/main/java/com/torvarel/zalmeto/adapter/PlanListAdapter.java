/*
 * Binds plan and task rows to a list. Each row's map supplies id, title, level, addTime and
 * toTime, and DurationControl supplies the seconds studied on the date in the public datetime
 * field, the all-time total and a task count. Level 0 rows are tasks shown with a star, while
 * levels 1 to 3 are plans with a daily hour target shown as text and a progress bar. Every row
 * also gets an overall completion rate and a deadline label that compares toTime with the current
 * time, so datetime must be set before the list draws.
 */
package com.torvarel.zalmeto.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.tool.TimeDeailTool;
import com.zhy.view.HorizontalProgressBarWithNumber;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanListAdapter extends BaseAdapter {
	private Activity activity;
	private List<Map<String, String>> planList;
	private View.OnClickListener onClickListener;
	private Map<Integer, View> catchView = new HashMap<Integer, View>();
	private DurationControl durationControl;
	private String type = "";
	public String datetime = "";
	private String planId = "";

	public PlanListAdapter(Activity activity, List<Map<String, String>> planList, View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		this.activity = activity;
		this.planList = planList;
		durationControl = new DurationControl(activity);
	}

	@Override
	public int getCount() {
		return planList.size();
	}

	@Override
	public Object getItem(int position) {
		return planList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The "id" string is parsed on each call, so a row whose id is missing or not numeric
		// throws NumberFormatException.
		return Long.parseLong(planList.get(position).get("id"));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View cv = catchView.get(position);

		Map<String, String> item = (Map<String, String>) getItem(position);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Level selects the layout, level 0 for tasks and any other value for plans, and a fresh
		// row is inflated on every call instead of reusing convertView.
		int level = Integer.parseInt(item.get("level"));
		View convertV;
		if (level == 0) {
			convertV = inflater.inflate(R.layout.task_list_item, null);
		} else {
			convertV = inflater.inflate(R.layout.plan_list_item, null);
		}

		TextView tvItemTitle = (TextView) convertV
				.findViewById(R.id.tvItemTitle);
		TextView tvItemLevelProgress = (TextView) convertV
				.findViewById(R.id.tvItemLevelProgress);
		HorizontalProgressBarWithNumber progressbar = (HorizontalProgressBarWithNumber) convertV
				.findViewById(R.id.progressbar);
		// The id is also stored as the title's hint, so it can be read back from the row view
		// itself.
		tvItemTitle.setHint(item.get("id"));
		tvItemTitle.setText(item.get("title"));
		planId = item.get("id");
		int duration;
		duration = durationControl.getDuration(item.get("id"), datetime);
		// Both queries use the caller-set datetime, and ifData only matters as zero or non-zero
		// when it picks the task star.
		int ifData = durationControl.ifHaveDateData(item.get("id"), datetime);
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		double oneDate = 0;
		if (level == 3) {
			// oneDate is the level's daily target in seconds (8, 3 or 1 hours); it stays 0 for
			// level 0, whose branches never divide by it.
			oneDate = 8 * 3600; // 8小时
			// Hours studied today of the level's hours, cut to two decimals,
			// e.g. 5400 s -> "1.50/3h".
			String progressText = decimalFormat.format(duration
					/ 3600.0) + "0";
			tvItemLevelProgress.setText(progressText.substring(0,
					progressText.indexOf(".") + 3) + "/8h");
		} else if (level == 2) {
			oneDate = 3 * 3600; // 3小时
			String progressText = decimalFormat.format(duration
					/ 3600.0) + "0";
			tvItemLevelProgress.setText(progressText.substring(0,
					progressText.indexOf(".") + 3) + "/3h");
		} else if (level == 1) {
			oneDate = 1 * 3600; // 1小时
			String progressText = decimalFormat.format(duration
					/ 3600.0) + "0";
			tvItemLevelProgress.setText(progressText.substring(0,
					progressText.indexOf(".") + 3) + "/1h");

		} else if (level == 0) {
			tvItemLevelProgress.setText("");
		}

		if (Integer.parseInt(item.get("level")) != 0) {
			// The ratio times 100 is turned into a string and cut at the decimal point, which
			// truncates rather than rounds: 2700 s against a 3600 s target gives "75.0", so 75.
			String percentText = (duration / (oneDate * 1.0)) * 100 + "";
			progressbar.setProgress(Integer.parseInt(percentText.substring(0,
					percentText.indexOf("."))));
		} else {
			progressbar.setVisibility(View.GONE);
			// A non-zero data flag for the date shows the filled star, and zero shows the empty
			// one.
			if (ifData != 0) {

				tvItemLevelProgress.setBackgroundResource(R.drawable.star);
			} else {
				tvItemLevelProgress.setBackgroundResource(R.drawable.star_no);
			}
		}
		TextView tvToTime = (TextView) convertV.findViewById(R.id.tvToTime);
		// 总天数来处理总完成率
		long days;
		double allFinishPer = 0;
		if (level != 0) {
			// toTime is parsed as whole epoch seconds; addTime picks its parser by whether it
			// splits into a date and a time on a space.
			if (item.get("addTime").split(" ").length == 2) {
				// Integer division gives whole days, e.g. a span of 864000 s is 10; a span under a
				// day gives 0, which the rate below treats as 1.
				days = (Long.parseLong(item.get("toTime")) - TimeDeailTool
						.strtimeToLong(item.get("addTime"))) / 3600 / 24;
			} else {
				days = (Long.parseLong(item.get("toTime")) - TimeDeailTool
						.strShortTimeToLong(item.get("addTime"))) / 3600 / 24;
			}
			double allRecordTime = durationControl.getAllDuration(item
					.get("id"));
			// For example, 36000 recorded seconds over 10 days at a 3 h target is 36000 / 108000,
			// shown as "33.33%".
			allFinishPer = allRecordTime / ((days <= 0 ? 1 : days) * oneDate);
		} else {

			// The span is divided by 3600 in long arithmetic, so hours are whole before taskDays
			// takes the fraction; a span between 0 and 1 day counts as one day.
			double taskAllTime = (Long.parseLong(item.get("toTime")) - TimeDeailTool
					.strShortTimeToLong(item.get("addTime"))) / 3600;
			double taskDays = taskAllTime / 24;
			taskDays = ((taskDays > 0 && taskDays < 1) ? 1 : taskDays);
			double allTaskNum = durationControl.getAllTaskNumById(item
					.get("id"));
			// Task rate is tasks recorded per day of span, e.g. 5 tasks over 10 days gives 0.5,
			// shown as "50.00%".
			allFinishPer = allTaskNum / taskDays;
		}
		String finishper = "，" + "总完成率："
				+ decimalFormat.format(allFinishPer * 100) + "%";
		// toTime is epoch seconds compared with now in seconds; a null or "0" toTime matches no
		// branch, leaving the label as inflated. A past deadline gets the red overdue text.
		if (item.get("toTime") != null
				&& !item.get("toTime").equals("0")
				&& Long.parseLong(item.get("toTime")) - new Date().getTime()
						/ 1000 < 0) {
			tvToTime.setText("已超时" + finishper);
			tvToTime.setTextColor(Color.parseColor("#FF0005"));
		} else if (item.get("toTime") != null
				&& !item.get("toTime").equals("0")
				&& Long.parseLong(item.get("toTime")) - new Date().getTime()
						/ 1000 <= 3600) {
			tvToTime.setText("一天内超时" + finishper);
		} else if (item.get("toTime") != null
				&& !item.get("toTime").equals("0")
				&& Long.parseLong(item.get("toTime")) - new Date().getTime()
						/ 1000 > 3600) {
			// Remaining time over an hour but under 86400 s still divides to 0 days and gets the
			// within-a-day text; otherwise whole days are shown, e.g. 200000 s gives 2.
			if ((Long.parseLong(item.get("toTime")) - new Date().getTime()
					/ 1000) / 3600 / 24 == 0) {
				tvToTime.setText("一天内超时" + finishper);
			} else {
				tvToTime.setText("还有"
						+ (Long.parseLong(item.get("toTime")) - new Date()
								.getTime() / 1000)
						/ 3600
						/ 24
						+ "天超时" + finishper);
				tvToTime.setTextColor(Color.parseColor("#21C6CA"));
			}
		}
		// Each built row replaces any earlier view cached for the same position.
		catchView.put(position, convertV);
		return convertV;
	}

	public void setType(String type) {
		this.type = type;
	}

	public interface MyOnClickListen {
		public abstract void click(int positon, int id);
	}
}
