/*
 * Serializable holder for one calendar cell: year, 1-based month, day, a weekday label, and flags
 * for today and for belonging to the displayed month.
 */
package com.torvarel.zalmeto.widget.mycalendar;

import java.io.Serializable;

public class DateEntity implements Serializable {
    private static final long serialVersionUID = -6053739977785155088L;

    /**
     * 星期：一，二，三，四
     */
    public String weekDay;

    /**
     * 日期：1，2，3，...，30，31
     */
    public int day;

    /**
     * 月份： 1，2，3，...， 11， 12
     */
    public int month;

    /**
     * 年份：2008，2009，2010，...
     */
    public int year;

    /**
     * 判断是否是当天的日期
     */
    public boolean isNowDate;

    /**
     * 判断是否是本月显示的日期
     */
    public boolean isSelfMonthDate;

}
