package com.torvarel.zalmeto.widget.mycalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The month grid: 7 columns, one per weekday from Sunday, as CalendarTool lays the days out. It
 * takes the full height of its rows, so the whole month shows inside a scrolling page.
 */
public class CalendarGridView extends GridView {

    public CalendarGridView(Context context) {
        super(context);
        init();
    }

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 7 columns turn CalendarTool's 42 cells into 6 weeks, starting on Sunday.
        setNumColumns(7);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受父布局限制，显示所有行
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // MeasureSpec keeps the mode in the top 2 bits, so MAX_VALUE >> 2 is the largest usable
        // size. With AT_MOST, GridView then takes the height of all its rows.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
