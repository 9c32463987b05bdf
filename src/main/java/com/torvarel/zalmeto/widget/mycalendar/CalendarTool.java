package com.torvarel.zalmeto.widget.mycalendar;

import android.content.Context;
import android.graphics.Point;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Builds the date cells of one calendar month: 6 rows of 7 days, weeks starting on Sunday. The
 * cells before the 1st are the last days of the previous month, the cells after the month's last
 * day are the first days of the next month (across a year end for December and January).
 * It remembers the month last built; getNowCalendar returns it (today's month at first).
 */
public class CalendarTool {
    /** 日历板的格数：6行7列 */
    private static final int GRID_SIZE = 42;
    /** 星期，从周日开始，与格子的列对应 */
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /** 当前显示的年月，month为1-12 */
    private int mYear;
    /**
     * Month here is 1-12, while Calendar and Time count months from 0.
     */
    private int mMonth;
    /** 今天，与CalendarGridViewAdapter一样取GMT+8 */
    private int mNowYear;
    private int mNowMonth;
    private int mNowDay;

    public CalendarTool(Context context) {
        // The fixed zone makes "today" the same whatever zone the device is set to.
        Time time = new Time("GMT+8");
        time.setToNow();
        mNowYear = time.year;
        mNowMonth = time.month + 1; // Time.month为0-11
        mNowDay = time.monthDay;
        mYear = mNowYear;
        mMonth = mNowMonth;
    }

    /**
     * 当前显示的年月：x为年，y为月(1-12)
     */
    public Point getNowCalendar() {
        return new Point(mYear, mMonth);
    }

    /**
     * 生成year年month月(1-12)的日历格子，并把它记为当前显示的月份
     */
    public List<DateEntity> getDateEntityList(int year, int month) {
        mYear = year;
        mMonth = month;
        List<DateEntity> list = new ArrayList<DateEntity>();

        // January and December wrap across the year end. For example, 2024-01 has 2023-12 before
        // it and 2024-02 after it.
        int preYear = month == 1 ? year - 1 : year;
        int preMonth = month == 1 ? 12 : month - 1;
        int nextYear = month == 12 ? year + 1 : year;
        int nextMonth = month == 12 ? 1 : month + 1;

        // 1号是星期几（0为周日），前面用上个月最后几天补齐
        int firstWeekDay = getWeekDayOfFirstDay(year, month);
        int preMonthDays = getDaysOfMonth(preYear, preMonth);
        // For example, if the 1st is a Wednesday (3) and the previous month has 30 days, the
        // leading cells are 28, 29 and 30.
        for (int i = firstWeekDay; i > 0; i--) {
            list.add(createDateEntity(list.size(), preYear, preMonth, preMonthDays - i + 1, false));
        }
        // 本月
        int days = getDaysOfMonth(year, month);
        // Cells are added in grid order, so list.size() is the position of the next cell.
        for (int day = 1; day <= days; day++) {
            list.add(createDateEntity(list.size(), year, month, day, true));
        }
        // 下个月补满42格
        int day = 1;
        // There are always 42 cells. A 31-day month starting on Saturday fills 37 and leaves 5
        // cells for the next month; a 28-day February starting on Sunday leaves 14.
        while (list.size() < GRID_SIZE) {
            list.add(createDateEntity(list.size(), nextYear, nextMonth, day, false));
            day++;
        }
        return list;
    }

    private DateEntity createDateEntity(int position, int year, int month, int day, boolean isSelfMonthDate) {
        DateEntity dateEntity = new DateEntity();
        dateEntity.year = year;
        dateEntity.month = month;
        dateEntity.day = day;
        // Position 0 is always a Sunday, so the column gives the weekday.
        dateEntity.weekDay = WEEK_DAYS[position % 7];
        dateEntity.isSelfMonthDate = isSelfMonthDate;
        // Leading and trailing cells can also be marked as today when they fall on today's date.
        dateEntity.isNowDate = year == mNowYear && month == mNowMonth && day == mNowDay;
        return dateEntity;
    }

    /**
     * 某月1号是星期几：0为周日，1为周一，...，6为周六
     */
    private int getWeekDayOfFirstDay(int year, int month) {
        // GregorianCalendar takes a 0-based month and uses the device's default zone.
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        // Calendar.SUNDAY is 1, so Sunday comes out as 0 and Saturday as 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * 某月的天数，闰年2月为29天
     */
    private int getDaysOfMonth(int year, int month) {
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        // getActualMaximum gives 29 for February in leap years and 28 otherwise.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
