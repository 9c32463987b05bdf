/*
 * Supplies one freshly inflated cell per DateEntity to a calendar grid, colouring each cell's tip
 * strip by whether a zero-duration Duration record with the same date string and a plan title
 * equal to planTitle exists. Colour depends on the range from firstDateTime to today, and today's
 * cell in the shown month becomes a star or a 签到 prompt. Callers set the date list, Duration list,
 * planTitle and firstDateTime before the grid draws. "Today" is fixed once, at construction.
 */
package com.torvarel.zalmeto.widget.mycalendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.tool.UnitDeail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CalendarGridViewAdapter extends BaseAdapter {

    private Context mContext;

    private List<DateEntity> mDataList;
    /**
     * Starts empty so getView's search finds nothing until setTaskDurationList supplies records;
     * the setter's argument must not be null, since getView calls size() on it.
     */
    private List<Duration> taskDurationList = new ArrayList<>();
    public String planTitle = "";

    private Resources mRes;
    /**
     * Start of today's calendar day in the default zone, the upper bound for coloured tips; stays
     * 0 if parsing fails, which leaves every later date out of range.
     */
    private long nowDateTimeLong;
    /**
     * Lower bound in epoch millis for coloured tips; 0 turns off both in-range colours, so every
     * tip gets tip_nomal.
     */
    public long firstDateTime;
    private int nowMonth;
    private int temp;

    public List<Duration> getTaskDurationList() {
        return taskDurationList;
    }

    public void setTaskDurationList(List<Duration> taskDurationList) {
        this.taskDurationList = taskDurationList;
    }

    public void setDateList(List<DateEntity> dataList) {
        this.mDataList = dataList;
    }


    public CalendarGridViewAdapter(Context context, Resources res) {
        this.mContext = context;
        this.mRes = res;
        // The date parts are read in GMT+8, then reassembled and parsed in the default zone;
        // Time.month is 0-based, hence the +1.
        Time mTime = new Time("GMT+8");
        mTime.setToNow();
        try {
            nowDateTimeLong = new SimpleDateFormat("yyyy-MM-dd").parse(mTime.year + "-" + (mTime.month + 1) + "-" + mTime.monthDay).getTime();
            nowMonth = mTime.month + 1;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        if (this.mDataList == null) {
            return 0;
        }
        return this.mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored, so each call inflates a new cell.
        LinearLayout itemGroup = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.calendar_item_layout, null);
        TextView tvDay = itemGroup.findViewById(R.id.calendar_item_tv_day);
        ImageView imgStar = itemGroup.findViewById(R.id.imgStar);
        TextView tip = itemGroup.findViewById(R.id.calendar_tip);

        if (mDataList != null) {
            tvDay.setText("" + mDataList.get(position).day + "");
            String month, dayOfMonth;
            // Padding makes the string match "yyyy-MM-dd" datetime text, e.g. month 3, day 7 gives
            // "-03-07".
            if (mDataList.get(position).month < 10) {
                month = "0" + mDataList.get(position).month;
            } else {
                month = mDataList.get(position).month + "";
            }
            if (mDataList.get(position).day < 10) {
                dayOfMonth = "0" + mDataList.get(position).day;
            } else {
                dayOfMonth = mDataList.get(position).day + "";
            }
            String compareDate = mDataList.get(position).year + "-" + month + "-" + dayOfMonth;
            // 计时日期
            boolean result = false; // 是否在本计划中签到的
            Duration duration = null;
            if (taskDurationList.size() > 0) {
                // The first record with duration 0, the same date string and plan title equal to
                // planTitle ends the search and marks the day as signed.
                for (Duration duration1 : taskDurationList) {
                    if (duration1.getDuration() == 0 && duration1.getDatetime().equals(compareDate) && duration1.getPlan_title().equals(planTitle) && duration1.getDuration() != -1) {
                        result = true;
                        duration = duration1;
                        break;
                    } else if (duration1.getDuration() == 0 || duration1.getDuration() == -1) {
                        duration1.getPlan_title().equals(planTitle);
                    }
                }
            }
            long compareDateTimeLong = 0;
            try {
                // On a parse failure the value stays 0, which falls below any nonzero
                // firstDateTime, so the cell gets tip_nomal.
                compareDateTimeLong = new SimpleDateFormat("yyyy-MM-dd").parse(compareDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Signed and inside firstDateTime..today gives tip_sign, unsigned in range gives
            // tip_no_sign, and future dates, dates before the first day, or a zero firstDateTime
            // give tip_nomal.
            if (firstDateTime != 0 && result && compareDateTimeLong >= firstDateTime && compareDateTimeLong <= nowDateTimeLong) { // 已签到
                tip.setBackgroundColor(mRes.getColor(R.color.tip_sign));
            } else if (firstDateTime != 0 && compareDateTimeLong >= firstDateTime && compareDateTimeLong <= nowDateTimeLong) { //  未签到
                tip.setBackgroundColor(mRes.getColor(R.color.tip_no_sign));
            } else {
                tip.setBackgroundColor(mRes.getColor(R.color.tip_nomal));
            }

            // Today's cell overrides the colours above: a match hides the number and tip and shows
            // the star; otherwise the number becomes 签到 in a 40×42 dp box.
            if (mDataList.get(position).isNowDate && mDataList.get(position).isSelfMonthDate) {
                if (result && duration != null && duration.getPlan_title().equals(planTitle) && duration.getDuration() != -1) {
                    tvDay.setVisibility(View.GONE);
                    imgStar.setVisibility(View.VISIBLE);
                    tip.setVisibility(View.GONE);
                    tip.setBackgroundColor(mRes.getColor(R.color.tip_nomal));
                } else {
                    tvDay.setTextColor(mRes.getColor(R.color.current_day_txt));
                    tvDay.setText("签到");
                    tvDay.setTextSize(14);
                    tvDay.setHeight(UnitDeail.Dp2Px(mContext, 42));
                    tvDay.setWidth(UnitDeail.Dp2Px(mContext, 40));
                    tip.setBackgroundColor(mRes.getColor(R.color.tip_nomal));
                }
            }
            // Runs last, so out-of-month cells always end with white text and tip_nomal, whatever
            // was set before.
            if (!mDataList.get(position).isSelfMonthDate) {
                tvDay.setTextColor(mRes.getColor(com.synobex.moudle_app_http.R.color.white));
                tip.setBackgroundColor(mRes.getColor(R.color.tip_nomal));
            }
            // The tag carries the cell's DateEntity for whoever handles the view later.
            itemGroup.setTag(mDataList.get(position));
        }
        return itemGroup;
    }
}
