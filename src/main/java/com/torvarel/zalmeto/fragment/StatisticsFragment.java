/*
 * Builds a read-only statistics page from DurationControl queries, one month at a time. A Calendar
 * pinned to the 1st holds the shown month, and planTitle holds the plan filter. The month arrows
 * and the plan picker each change one of these and call showData, which re-reads everything and
 * rewrites every text view. Month figures are queried with a "yyyy-MM" key, while all-time figures
 * ignore the month.
 */
package com.torvarel.zalmeto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.ui.MyDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 统计页：所选月份和全部时间的学习时长、完成任务数，可只看一个计划，并列出当月各计划的时长和任务数。
 */
public class StatisticsFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private TextView tvPrevMonth, tvMonth, tvNextMonth, tvPlanTitle;
    /**
     * In order: month total time, month task count, distinct days with records, all-time time,
     * all-time task count, and the per-plan breakdown text.
     */
    private TextView tvMonthTime, tvMonthTaskNum, tvMonthDays, tvAllTime, tvAllTaskNum, tvPlanDetail;
    private DurationControl durationControl;
    /**
     * Holds the shown month; only its year and month are used.
     */
    private Calendar calendar;
    /**
     * 空字符串表示全部计划
     */
    private String planTitle = "";
    /**
     * Recreated on each tap of the plan title, so its choices always match the month on screen.
     */
    private MyDialog planDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_statistics, container, false);
        initView();
        // Created after initView because showData both writes to the views and queries this
        // control.
        durationControl = new DurationControl(activity);
        calendar = Calendar.getInstance();
        // Pinning the day to the 1st keeps the calendar on a day that every month has while the
        // arrows step it.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        showData();
        return view;
    }

    private void initView() {
        tvPrevMonth = (TextView) view.findViewById(R.id.tvPrevMonth);
        tvPrevMonth.setOnClickListener(this);
        tvMonth = (TextView) view.findViewById(R.id.tvMonth);
        tvNextMonth = (TextView) view.findViewById(R.id.tvNextMonth);
        tvNextMonth.setOnClickListener(this);
        tvPlanTitle = (TextView) view.findViewById(R.id.tvPlanTitle);
        tvPlanTitle.setOnClickListener(this);
        tvMonthTime = (TextView) view.findViewById(R.id.tvMonthTime);
        tvMonthTaskNum = (TextView) view.findViewById(R.id.tvMonthTaskNum);
        tvMonthDays = (TextView) view.findViewById(R.id.tvMonthDays);
        tvAllTime = (TextView) view.findViewById(R.id.tvAllTime);
        tvAllTaskNum = (TextView) view.findViewById(R.id.tvAllTaskNum);
        tvPlanDetail = (TextView) view.findViewById(R.id.tvPlanDetail);
    }

    /**
     * 记录的日期是yyyy-MM-dd，按"yyyy-MM"查当月
     */
    private String getYearAndMonth() {
        // MM pads the month to two digits, so the key matches the first seven characters of a
        // yyyy-MM-dd record date.
        return new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
    }

    private void showData() {
        String yearAndMonth = getYearAndMonth();
        // Calendar.MONTH counts from 0, hence the +1: the third month is stored as 2 and shown as
        // 3月.
        tvMonth.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月");
        if (planTitle.equals("")) {
            tvPlanTitle.setText("全部计划");
        } else {
            tvPlanTitle.setText(planTitle);
        }
        tvMonthTime.setText(timeText(durationControl.getDurationTimeByYearAndMonth(yearAndMonth, planTitle)));
        tvMonthTaskNum.setText(durationControl.getDurationTaskNumByYearAndMonth(yearAndMonth, planTitle) + "次");
        // 当月有记录的天数
        Set<String> days = new HashSet<String>();
        // The plan filter is applied in this loop because this query takes no title. The Set
        // counts a date once however many records fall on it, so three sessions on one day add 1.
        for (Duration duration : durationControl.getDurationDataByYearAndMonth(yearAndMonth)) {
            if (planTitle.equals("") || planTitle.equals(duration.getPlan_title())) {
                days.add(duration.getDatetime());
            }
        }
        tvMonthDays.setText(days.size() + "天");
        // All-time figures keep the plan filter but drop the month.
        tvAllTime.setText(timeText(durationControl.getAllYear(planTitle)));
        tvAllTaskNum.setText(durationControl.getTaskNumAllYear(planTitle) + "次");

        StringBuilder detail = new StringBuilder();
        // Every plan with records this month gets its own line, whatever filter is chosen.
        for (String title : durationControl.getPlanTitleGroup(yearAndMonth)) {
            detail.append(title).append("：")
                    .append(timeText(durationControl.getDurationTimeByYearAndMonth(yearAndMonth, title)))
                    .append("，完成任务")
                    .append(durationControl.getDurationTaskNumByYearAndMonth(yearAndMonth, title))
                    .append("次\n");
        }
        // An empty builder means no plan had records in this month.
        if (detail.length() == 0) {
            tvPlanDetail.setText("本月暂无记录~");
        } else {
            tvPlanDetail.setText(detail.toString());
        }
    }

    /**
     * 秒转为"x小时y分钟"
     */
    private String timeText(long seconds) {
        // Integer division drops the leftover seconds. For example, 5430 gives 5430/3600 = 1 hour
        // and 1830/60 = 30 minutes, shown as 1小时30分钟.
        return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvPrevMonth:
                // Calendar.add rolls the year over, so stepping back from the first month lands on
                // the twelfth month of the year before.
                calendar.add(Calendar.MONTH, -1);
                showData();
                break;
            case R.id.tvNextMonth:
                calendar.add(Calendar.MONTH, 1);
                showData();
                break;
            case R.id.tvPlanTitle:
                // 可选当月有记录的计划，第一项为全部计划
                List<String> titles = new ArrayList<String>();
                titles.add("全部计划");
                titles.addAll(durationControl.getPlanTitleGroup(getYearAndMonth()));
                planDialog = new MyDialog(activity, titles);
                planDialog.setPickerViewDialogCallback(new MyDialog.DialogPickerViewcallback() {
                    @Override
                    public void choiceData(String choiceDate) {
                        // 取消时为空字符串，保持原来的选择
                        if (choiceDate.equals("")) {
                            return;
                        }
                        // The all-plans entry maps back to the empty title, which the queries
                        // treat as no filter.
                        if (choiceDate.equals("全部计划")) {
                            planTitle = "";
                        } else {
                            planTitle = choiceDate;
                        }
                        showData();
                    }
                });
                planDialog.show();
                break;
        }
    }
}
