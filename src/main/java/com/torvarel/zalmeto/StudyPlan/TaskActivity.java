/*
 * Shows one study plan, chosen by the "id", "planTitle" and "level" extras, with its content text
 * and a month calendar grid. CalendarGridViewAdapter draws the grid from CalendarTool's date list
 * and the durations stored for that month. initView builds the tool, the date list and the adapter
 * once; onResume then calls initData, which reads the extras, queries durations by a year-month
 * key and refreshes the grid, so initView must run before it. The previous and next buttons
 * rebuild the list for a neighbouring month and reload its durations. Tapping today's cell records
 * a Duration for the plan. Back, by key or icon, opens MainActivity and finishes this screen.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.widget.mycalendar.CalendarGridView;
import com.torvarel.zalmeto.widget.mycalendar.CalendarGridViewAdapter;
import com.torvarel.zalmeto.widget.mycalendar.CalendarTool;
import com.torvarel.zalmeto.widget.mycalendar.DateEntity;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends BaseActivity{
	private TextView mCalendarTv;// 日历界面顶部显示日期View
	private ImageView ivBack;
	private TextView tvPlanTitle;
	private ImageView mPrevioursIv;
	private ImageView mNextIv;
	private TextView tvDetail;

	private CalendarGridView mGridView;// 日历控件
	// 日历表一个对象
	private CalendarTool mCalendarTool;
	// 当前的日期时间存储对象
	private Point mNowCalendarPoint;
	/** 存储日期对象的链表 */
	private List<DateEntity> mDateEntityList;
	/**
	 * Set in initData: the day from the current time, the year and month from the month the grid
	 * shows; the month is 1-based.
	 */
	private int day = 0;
	private int month = 0;
	private int year = 0;
	private DurationControl durationControl;
	private PlanControl planControl;
	/**
	 * Replaced, not refilled, on each query. The adapter is handed each new list before it is told
	 * to redraw.
	 */
	private List<Duration> taskDurationList = new ArrayList<Duration>();
	private CalendarGridViewAdapter mAdapter;
	/**
	 * Comes from durationControl.getFirstDateTime for this plan title and is passed to the adapter
	 * with the title.
	 */
	private long firstDateTime = 0;

	private String planTitle;
	private int planId;
	private int level;
	// 调用父类初始化方法
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.task);
		super.onCreate(savedInstanceState);
		initView();
		setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here brings the extras, today's date and the stored durations of the month
		// shown back in on every return to the screen.
		initData();
	}
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The extras must be present. planId and planTitle identify the plan, and planTitle keys
		// the first-date lookup.
		planId=bundle.getInt("id");
		planTitle=bundle.getString("planTitle");
		level=bundle.getInt("level");
		
		tvPlanTitle.setText(planTitle);

		// The day of the month is read in the GMT+8 zone rather than the device zone.
		Time t = new Time("GMT+8");
		t.setToNow(); // 取得系统时间。
		// The grid's month: today's at first, or the one paged to before the screen was left.
		year = mNowCalendarPoint.x;
		month = mNowCalendarPoint.y;
		day = t.monthDay;

		durationControl = new DurationControl(this);
		planControl = new PlanControl(activity);
		firstDateTime = durationControl.getFirstDateTime(planTitle);
		// This first query uses the unpadded month, so month 3 gives a key ending "-3". The list
		// is replaced below by the zero-padded query.
		taskDurationList = durationControl.getTaskDurationDataByYearAndMonth(year + "-" + month);
		mAdapter.planTitle = planTitle;
		mAdapter.firstDateTime = firstDateTime;
		mAdapter.setDateList(mDateEntityList);
		mAdapter.setTaskDurationList(taskDurationList);
		mGridView.setAdapter(mAdapter);

		// The plan's "content" value from the plan lookup fills the detail text.
		tvDetail
				.setText(planControl.getPlanById(planId).get("content")
						+ "\n");
		
		// Builds a two-digit month for the key. Month 3 becomes "03", month 11 stays "11", and a
		// month of 0 or less becomes "12".
		String tempMonty = "";
		if (this.month <= 0) {							   
			tempMonty = "12";
		} else {
			if(this.month < 10){
				tempMonty = "0"+this.month;
			}else{
				tempMonty = this.month + "";
			}
		}
		
		// Clears the list the adapter holds from the first query, then swaps in the padded-key
		// result before notifyDataSetChanged redraws the grid.
		taskDurationList.clear();
		taskDurationList = durationControl.getTaskDurationDataByYearAndMonth(year + "-" + tempMonty);
		mAdapter.setTaskDurationList(taskDurationList);
		mAdapter.setDateList(mDateEntityList);
		mAdapter.notifyDataSetChanged();
	}

	/** 初始化控件 */
	public void initView() {
		tvPlanTitle = (TextView) findViewById(R.id.tvPlanTitle);
		// 日历界面的上一个月按钮
		mPrevioursIv = (ImageView) findViewById(R.id.calendar_bar_iv_previours);
		// 日历界面的下一个月按钮
		mNextIv = (ImageView) findViewById(R.id.calendar_bar_iv_next);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		// 日历界面顶部显示日期View
		mCalendarTv = (TextView) findViewById(R.id.calendar_bar_tv_date);
		
		tvDetail = (TextView) findViewById(R.id.tv_detail);

		mGridView = (CalendarGridView) findViewById(R.id.calendar_gridview);
		// 去掉默认按下的背景色
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(new CalendarItemClickListener());

		// 添加响应事件
		mPrevioursIv.setOnClickListener(new ImageViewClickListener());
		mNextIv.setOnClickListener(new ImageViewClickListener());

		// 构造日历控件对象一个对象
		mCalendarTool = new CalendarTool(this);
		// 获取当前年月的点对象
		mNowCalendarPoint = mCalendarTool.getNowCalendar();
		// 在顶部显示年月
		mCalendarTv.setText(mNowCalendarPoint.x + "年" + mNowCalendarPoint.y + "月");
		// 获取当前年月的日期列表
		mDateEntityList = mCalendarTool.getDateEntityList(mNowCalendarPoint.x, mNowCalendarPoint.y);

		// 设置GridView界面完成
		mAdapter = new CalendarGridViewAdapter(this, getResources());
	}

	/**
	 * The back icon leaves the same way as the back key.
	 */
	private void setListeners() {
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toMainActivity();
			}
		});

	}
	
	public void onDestroy() {
		super.onDestroy();
	};

	// 返回键回到主界面
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts on the key-down of back and returns true to consume it, so the default back
		// handling does not run for that event.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() != KeyEvent.ACTION_UP) {
			toMainActivity();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * finish() after startActivity takes this screen off the back stack, so returning from
	 * MainActivity does not come back here.
	 */
	private void toMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/** 日历控件日期被点击的监听器 */
	class CalendarItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * The cell's DateEntity is read from the view tag the adapter set, not from the position.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 获取记录在Adapter里面的对象
			DateEntity itemDate = (DateEntity) view.getTag();
			// Only a cell flagged as today reacts to a tap. Taps on other dates do nothing.
			if (itemDate.isNowDate) {
				// A nonzero result means a record for this plan already exists today, so it is
				// updated instead of added again.
				int durationId = durationControl.ifHaveTodayData(planId + "");
				Duration duration = new Duration();
				duration.setPlan_id(planId);
				duration.setPlan_title(planTitle);
				duration.setDuration(0);
				duration.setPercent(1);
				duration.setUid(uid);
				if(durationId != 0){
					durationControl.updateDurationToDb(duration);
				}else{
					// Only a new record changes the cell in place, hiding the day number and tip
					// and showing the star. The update branch leaves the cell as drawn.
					durationControl.addDurationToDb(duration);
					TextView textView = (TextView) view.findViewById(R.id.calendar_item_tv_day);
					ImageView imgStar = (ImageView) view.findViewById(R.id.imgStar);
					TextView tv_tip = (TextView) view.findViewById(R.id.calendar_tip);
					textView.setVisibility(View.GONE);
					imgStar.setVisibility(View.VISIBLE);
					tv_tip.setVisibility(View.GONE);
				}
				
			}

		}
	}

	/** 上一个月 下一个月监听器事件 */
	class ImageViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 上一个月
			case R.id.calendar_bar_iv_previours:
				// The old list is emptied before the range check, and a replacement is built only
				// inside it.
				mDateEntityList.clear();
				mNowCalendarPoint = mCalendarTool.getNowCalendar();
				// Paging happens only when the year from getNowCalendar is in the range 1990 to
				// 2037.
				if (mNowCalendarPoint.x >= 1990 && mNowCalendarPoint.x < 2038) {
					// In month 1, y - 1 is 0, so the list is built for December of the year before
					// and the key month is "12".
					if (mNowCalendarPoint.y - 1 <= 0) {
						mDateEntityList = mCalendarTool.getDateEntityList(
								mNowCalendarPoint.x - 1, 12);
					} else {
						mDateEntityList = mCalendarTool.getDateEntityList(
								mNowCalendarPoint.x, mNowCalendarPoint.y - 1);
					}
				
					// Zero-pads the month before, so month 10 gives "09" and month 12 gives "11".
					String tempMonty = "";
					if (mNowCalendarPoint.y - 1 <= 0) {							   
						tempMonty = "12";
					} else {
						if(mNowCalendarPoint.y - 1 < 10){
							tempMonty = "0"+(mNowCalendarPoint.y - 1);
						}else{
							tempMonty = (mNowCalendarPoint.y - 1)+"";
						}
					}
				
					// The header and year come from getNowCalendar again, not from the month just
					// built.
					mNowCalendarPoint = mCalendarTool.getNowCalendar();
					// 在顶部显示年月
					mCalendarTv.setText(mNowCalendarPoint.x + "年" + mNowCalendarPoint.y + "月");
					year = mNowCalendarPoint.x;
					taskDurationList.clear();
					// 修改完月份后，更新数据
					year = mNowCalendarPoint.x;
					// Durations are reloaded under the current year and the padded month. The
					// adapter gets both new lists before it redraws.
					taskDurationList = durationControl.getTaskDurationDataByYearAndMonth(year + "-" + tempMonty);

					mAdapter.setTaskDurationList(taskDurationList);
					mAdapter.setDateList(mDateEntityList);
					// 更新GridView控件
					mAdapter.notifyDataSetChanged();
				}
				break;
			// 下一个月
			case R.id.calendar_bar_iv_next:
				mNowCalendarPoint = mCalendarTool.getNowCalendar();
				mDateEntityList.clear();
				if (mNowCalendarPoint.x >= 1990 && mNowCalendarPoint.x < 2038) {
					// In month 12, y + 1 is 13, so the list is built for January of the next year
					// and the key month is "01".
					if (mNowCalendarPoint.y + 1 > 12) {
						mDateEntityList = mCalendarTool.getDateEntityList(
								mNowCalendarPoint.x + 1, 1);
					} else {
						mDateEntityList = mCalendarTool.getDateEntityList(
								mNowCalendarPoint.x, mNowCalendarPoint.y + 1);
					}
					
					// Month 8 gives "09" and month 9 gives "10". Only values under 10 get a
					// leading zero.
					String tempMonty1 = "";
					if (mNowCalendarPoint.y + 1 > 12) {							   
						tempMonty1 = "01";
					} else {
						if(mNowCalendarPoint.y + 1 < 10){
							tempMonty1 = "0"+(mNowCalendarPoint.y + 1);
						}else{
							tempMonty1 = (mNowCalendarPoint.y + 1)+"";
						}
					}
				
					mNowCalendarPoint = mCalendarTool.getNowCalendar();
					// 在顶部显示年月
					mCalendarTv.setText(mNowCalendarPoint.x + "年" + mNowCalendarPoint.y + "月");
					// Mirrors the previous-month branch: the list is cleared, the year is set from
					// getNowCalendar, durations are queried and the adapter is redrawn.
					taskDurationList.clear();
					year = mNowCalendarPoint.x;
					taskDurationList = durationControl.getTaskDurationDataByYearAndMonth(year + "-" + tempMonty1);
					mAdapter.setTaskDurationList(taskDurationList);
					mAdapter.setDateList(mDateEntityList);
					// 更新GridView控件
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

}
