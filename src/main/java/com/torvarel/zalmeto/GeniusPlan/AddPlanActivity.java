/*
 * Creates a new plan or edits a stored one whose id arrives in the intent extras, then returns to
 * MainActivity. onCreate must run initview before initdata, because initdata fills the views that
 * initview binds. initdata loads the plan through PlanControl and restores its level, due date and
 * reminder settings; for a new plan it uses the current date and time instead. The date dialogs,
 * time dialog and level rows then change shared fields (year/month/day,
 * remarkYear/remarkMonth/remarkDay, hour/min, level). complete checks those fields and saves the
 * plan to the database and server, then updates or adds a Duration record.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvarel.zalmeto.GeniusPlan2.R;
import com.torvarel.zalmeto.bean.Duration;
import com.torvarel.zalmeto.bean.Plan;
import com.torvarel.zalmeto.control.DurationControl;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.tool.StringManager;
import com.torvarel.zalmeto.tool.TimeDeailTool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AddPlanActivity extends BaseActivity implements View.OnClickListener{
	private DatePicker datePicker = null;
	private LinearLayout lyTask;
	private TextView tvTaskTime;
	private LinearLayout lyBronze;
	private TextView tvBronzeTime;
	private LinearLayout lySilver;
	private TextView tvSliverTime;
	private LinearLayout lyGold;
	private TextView tvGoldTime;
	private ImageView imgBack;
	private Activity activity;
	private Calendar calendar;
	private TextView tvComplete;
	private EditText etPlanTitle;
	private EditText etPlanContent;
	private RelativeLayout dateDiv;
	private TextView tvDateShow;
	private RelativeLayout lyRemarkDate;
	private TextView tvRemarkData;
	private RelativeLayout lyRemarkTime;
	private TextView tvRemarkTime;
	private TextView tvRemarkHint;
	/**
	 * Stays 0 when the intent has no extras; complete and dispatchKeyEvent treat 0 as "new plan"
	 * and any other value as "editing".
	 */
	private int planId;
	Map<String,String> plan;
	private PlanControl planControl;
	private DurationControl durationControl;
	/**
	 * Due date with a 1-based month; DatePicker and DatePickerDialog use 0-based months, so each
	 * handoff subtracts or adds 1.
	 */
	private int year=0;
	private int month=0;
	private int day=0;
	/**
	 * Reminder date and time of day; complete joins them into the reminder timestamp.
	 */
	private int remarkYear=0;
	private int remarkMonth=0;
	private int remarkDay=0;
	private int hour=0;
	private int min=0;
	/**
	 * Chosen tier, 0 to 3; recoveryPlanLevel sets -1 for "none", which complete rejects.
	 */
	private int level;
	private Spinner spinner=null;
	/**
	 * Spinner positions 0, 1 and 2 mean never remind, remind daily and remind once; the selected
	 * index is saved as remarkType.
	 */
	private String[] remarkOptions = {"从不提醒","每天提醒","提醒一次"};
	private TextView tvSetRemarks;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		setContentView(R.layout.add_plan);
		initview();
		initdata();
	}
	private void initdata() {
		// Starts with the task tier selected; this sets only the task row's views, so the other
		// tiers keep their layout visibility.
		level=0;
		lyTask.setVisibility(View.GONE);
		tvTaskTime.setVisibility(View.VISIBLE);
		planControl=new PlanControl(activity);
		durationControl=new DurationControl(activity);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			planId=bundle.getInt("id");
			plan=planControl.getPlanById(planId);
			etPlanTitle.setText(plan.get("title"));
			etPlanContent.setText(plan.get("content"));
			// A stored level outside 0 to 3 matches no case and leaves level at 0.
			switch (Integer.parseInt(plan.get("level"))) {
			case 0:
				changePlanLevel(lyTask);
				break;
			case 1:
				changePlanLevel(lyBronze);
				break;
			case 2:
				changePlanLevel(lySilver);
				break;
			case 3:
				changePlanLevel(lyGold);
				break;
			default:
				break;
			}
		}
        // Calendar.MONTH is 0-based, hence the +1 below, e.g. March gives 3.
        calendar = Calendar.getInstance(Locale.CHINA);
        this.year = this.calendar.get(Calendar.YEAR);
        this.month = this.calendar.get(Calendar.MONTH)+1;
        this.day = this.calendar.get(Calendar.DAY_OF_MONTH);
        this.remarkYear = this.calendar.get(Calendar.YEAR);
        this.remarkMonth = this.calendar.get(Calendar.MONTH)+1;
        this.remarkDay = this.calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        this.min = this.calendar.get(Calendar.MINUTE);
        this.datePicker = (DatePicker) findViewById(R.id.datepicker);
        this.datePicker.setCalendarViewShown(false);
        // Restoring the spinner index also drives its listener, which shows or hides the reminder
        // rows.
        if(bundle!=null&&plan!=null&&plan.get("remarkType")!=null){
        	spinner.setSelection(Integer.parseInt(plan.get("remarkType")));
        }
        // toTime holds epoch seconds, multiplied by 1000 for Date; "0" means no stored due date,
        // so the picker falls back to today.
        if(bundle!=null&&plan.get("toTime")!=null&&!plan.get("toTime").equals("0")){
        	// The formatted date is split on '-' into year, month and day; each line formats the
        	// same timestamp again.
        	year=Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(plan.get("toTime"))*1000)).split("-")[0]);
        	month=Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(plan.get("toTime"))*1000)).split("-")[1]);
        	day=Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(plan.get("toTime"))*1000)).split("-")[2]);
        	// DatePicker months are 0-based while the month field is 1-based. For example, a
        	// stored March date gives month=3, which is passed here as 2. The listener adds 1
        	// back, and it updates year, month and day.
        	this.datePicker.init(year, month - 1, day,

        	        new DatePicker.OnDateChangedListener() {

        	            @Override
	                    public void onDateChanged(DatePicker view, int year,
	                            int monthOfYear, int dayOfMonth) {
	        				AddPlanActivity.this.year=year;
	        				month=monthOfYear+1;
	                        day=dayOfMonth;
	                    }
        	        });
        }else{
        	this.datePicker.init(year, month - 1, day,

        	        new DatePicker.OnDateChangedListener() {

        	            @Override
	                    public void onDateChanged(DatePicker view, int year,
	                            int monthOfYear, int dayOfMonth) {
	                        AddPlanActivity.this.year=year;
	                        month=monthOfYear+1;
	                        day=dayOfMonth;
	
	                    }
        	        });
        }
        // Reminder fields are overwritten only when a reminder type is set and a reminder
        // timestamp exists; otherwise they keep today's date and the current time.
        if(bundle!=null&&plan.get("remarkType")!=null&&!plan.get("remarkType").equals("0")){ //选择了备忘，有时间
        	if (plan.get("remarkDateTime")!=null&&!plan.get("remarkDateTime").equals("0")) {
        		remarkYear=Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(plan.get("remarkDateTime"))*1000)).split("-")[0]);
        		remarkMonth=Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(plan.get("remarkDateTime"))*1000)).split("-")[1]);
        		// After splitting on '-', the third part still holds the time, so it is cut at the
        		// space; hour and minute come from the text after the space, split on ':'.
        		remarkDay=Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(plan.get("remarkDateTime"))*1000)).split("-")[2].split(" ")[0]);
        		hour=Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(plan.get("remarkDateTime"))*1000)).split(" ")[1].split(":")[0]);
        		min=Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(plan.get("remarkDateTime"))*1000)).split(" ")[1].split(":")[1]);
			}
        }
        tvDateShow.setText(year+"年"+month+"月"+day+"日");
        tvRemarkData.setText(remarkYear+"年"+remarkMonth+"月"+remarkDay+"日");
        // Zero-padded, e.g. hour 9 and min 5 show "09:05"; complete reads this text back to build
        // the reminder timestamp, so its format matters.
        tvRemarkTime.setText(String.format("%02d", hour)+":"+String.format("%02d", min));
        tvRemarkHint.setText("(注："+"部分手机会杀掉第三方APP后台进程，导致备忘不能及时提醒，如出现此问题，请将"+getResources().getString(com.zhy.library.view.R.string.app_name)+"加入内存清理白名单)");
	}
	private void initview() {

		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tvComplete=(TextView)findViewById(R.id.tvComplete);
		tvComplete.setOnClickListener(this);
		etPlanTitle=(EditText)findViewById(R.id.etPlanTitle);
		etPlanContent=(EditText)findViewById(R.id.etPlanContent);
		dateDiv=(RelativeLayout)findViewById(R.id.dateDiv);
		dateDiv.setOnClickListener(this);
		tvDateShow=(TextView) findViewById(R.id.tvDateShow);
		lyTask=(LinearLayout)findViewById(R.id.lyTask);
		lyTask.setOnClickListener(this);
		tvTaskTime=(TextView)findViewById(R.id.tvTaskTime);
		lyBronze=(LinearLayout)findViewById(R.id.lyBronze);
		lyBronze.setOnClickListener(this);
		tvBronzeTime=(TextView)findViewById(R.id.tvBronzeTime);
		lySilver=(LinearLayout)findViewById(R.id.lySilver);
		lySilver.setOnClickListener(this);
		tvSliverTime=(TextView)findViewById(R.id.tvSliverTime);
		lyGold=(LinearLayout)findViewById(R.id.lyGold);
		lyGold.setOnClickListener(this);
		tvGoldTime=(TextView)findViewById(R.id.tvGoldTime);
		tvSetRemarks=(TextView)findViewById(R.id.tvSetRemarks);
		tvSetRemarks.setOnClickListener(this);
		spinner = (Spinner) findViewById(R.id.srCycle);
		// Position 0 hides every reminder row. Position 1 (daily) needs only a time. Position 2
		// (once) needs both date and time.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position==0) {
					lyRemarkDate.setVisibility(View.GONE);
					lyRemarkTime.setVisibility(View.GONE);
					tvRemarkHint.setVisibility(View.GONE);
				}else if(1==position){
					lyRemarkTime.setVisibility(View.VISIBLE);
					lyRemarkDate.setVisibility(View.GONE);
					tvRemarkHint.setVisibility(View.VISIBLE);
				}else if(2==position){
					lyRemarkTime.setVisibility(View.VISIBLE);
					lyRemarkDate.setVisibility(View.VISIBLE);
					tvRemarkHint.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,remarkOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		lyRemarkDate=(RelativeLayout)findViewById(R.id.lyRemarkDate);
		lyRemarkDate.setOnClickListener(this);
		tvRemarkData=(TextView) findViewById(R.id.tvRemarkData);
		lyRemarkTime=(RelativeLayout)findViewById(R.id.lyRemarkTime);
		lyRemarkTime.setOnClickListener(this);
		tvRemarkTime=(TextView) findViewById(R.id.tvRemarkTime);
		tvRemarkHint=(TextView) findViewById(R.id.tvRemarkHint);
	}
	@Override
	public void onClick(View v) {
		// The tier rows have no case of their own and reach changePlanLevel through default, as
		// does any other view using this listener.
		switch (v.getId()) {
		case R.id.imgBack:
			toMainActivity();
			break;
		case R.id.tvComplete:
			complete();
			break;
		case R.id.dateDiv:
			// Opens at the current due date (month - 1 for the 0-based dialog) and stores month +
			// 1 back into the 1-based field.
			new DatePickerDialog(AddPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month,
						int dayOfMonth) {
					AddPlanActivity.this.year=year;
					AddPlanActivity.this.month=month+1;
					AddPlanActivity.this.day=dayOfMonth;
					tvDateShow.setText(year+"年"+ (month + 1)+"月"+ dayOfMonth+"日");
				}

			}, year,
					month - 1, day)
					.show();
			break;
		case R.id.lyRemarkDate:
			new DatePickerDialog(AddPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month,
						int dayOfMonth) {
					AddPlanActivity.this.remarkYear=year;
					AddPlanActivity.this.remarkMonth=month+1;
					AddPlanActivity.this.remarkDay=dayOfMonth;
					tvRemarkData.setText(year+"年"+ (month + 1)+"月"+ dayOfMonth+"日");
				}

			}, remarkYear,
					remarkMonth - 1, remarkDay)
					.show();
			break;
		case R.id.lyRemarkTime:
			// The final true selects a 24-hour clock, matching the HH:mm text shown in
			// tvRemarkTime.
			new TimePickerDialog(AddPlanActivity.this, new TimePickerDialog.OnTimeSetListener() {
			    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
			    	hour = hourOfDay;
			        min = minute;
			        tvRemarkTime.setText(String.format("%02d", hour)+":"+String.format("%02d", min));
			    }
			}, hour, min, true).show();
			break;
		case R.id.tvSetRemarks:
			intent=new Intent();
			// Opens a help page in WebActivity, passing its address in the goUrl extra.
			intent.putExtra("goUrl", "http://203.0.113.10/index.php?s=/Index/articleDetail/aid/245/ifMobile/5");
			intent.setClass(activity, WebActivity.class);
			startActivity(intent);
			break;

		default:
			changePlanLevel(v);
			break;
		}
	}
	/**
	 * The local month and day strings shadow the fields and are zero-padded, e.g. month 3 becomes
	 * "03" and day 12 stays "12", to form a yyyy-MM-dd date string.
	 */
	private void complete() {
		String month="";
		if (this.month>=10) {
			month=this.month+"";
		}else{
			month="0"+this.month;
		}
		String day="";
		if (this.day>=10) {
			day=this.day+"";
		}else{
			day="0"+this.day;
		}
		// For remarkMonth 3, remarkDay 7 and displayed time 08:30, the string ends in "-03-07
		// 08:30:59". It is computed even when no reminder is chosen and is saved either way.
		long time=TimeDeailTool.strtimeToLong(remarkYear+"-"+String.format("%02d", remarkMonth)+"-"+String.format("%02d", remarkDay)+" "+tvRemarkTime.getText().toString()+":59");
		// Checks run in order and the first failure shows a toast: a tier is chosen, the title is
		// not blank, the due date has not passed, and a one-time reminder is not in the past.
		if (-1==level) {
			Toast.makeText(this, getString(R.string.e_apa1), Toast.LENGTH_LONG).show();
			hideSoftBoard();
		}else if(StringManager.replaceBlank(etPlanTitle.getText().toString().trim()).equals("")){
			Toast.makeText(this, getString(R.string.e_apa2), Toast.LENGTH_LONG).show();
			hideSoftBoard();
		}else if(TimeDeailTool.strtimeToLong(year+"-"+month+"-"+day+" 23:59:59")<System.currentTimeMillis()/1000){
			Toast.makeText(this, "预计完成到达时间不能小于当前时间", Toast.LENGTH_LONG).show();
			hideSoftBoard();
		}else if(time<System.currentTimeMillis()/1000&&spinner.getSelectedItemId()==2){
			Toast.makeText(this, "备忘时间不能小于当前时间", Toast.LENGTH_LONG).show();
			hideSoftBoard();
		}else{
			Plan plan=new Plan();
			plan.setTitle(etPlanTitle.getText().toString());
			plan.setContent(etPlanContent.getText().toString());
			plan.setLevel(level);
			plan.setAddTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			plan.setToTime(TimeDeailTool.strtimeToLong(year+"-"+month+"-"+day+" 23:59:59"));
			plan.setRemarkType(spinner.getSelectedItemId());
			plan.setRemarkDateTime(time);
			// The id is set only when editing; a new plan is saved without one.
			if (0!=planId) {
				plan.setId(planId);
			}
			// Upload to the server happens only after the local save succeeds; a failed save keeps
			// the user on this screen with an add or edit error.
			if(planControl.addPlanToDb(plan)){
				planControl.addPlanToServer(plan, driverCode);
				if (0!=planId) {
					durationControl.updateDurationPlanToDb(plan);
					Toast.makeText(this, getString(R.string.s_apa2), Toast.LENGTH_LONG).show();
				}else{
					// A new plan gets a Duration record carrying its title, duration -1 and
					// percent 1.0.
					Duration duration=new Duration();
					duration.setPlan_id(planId);
					duration.setPlan_title(plan.getTitle());
					duration.setDuration(-1);
					duration.setPercent(1.0f);
					durationControl.addDurationToDb(duration);
					Toast.makeText(this, getString(R.string.s_apa1), Toast.LENGTH_LONG).show();
				}
				toMainActivity();
			}else{
				if (0!=planId) {
					Toast.makeText(this, getString(R.string.e_apa4), Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(this, getString(R.string.e_apa3), Toast.LENGTH_LONG).show();
				}
						
			}
		}
	}
	/**
	 * Resets all four tiers to their unselected look and clears level; changePlanLevel relies on
	 * this before it marks one tier.
	 */
	private void recoveryPlanLevel(){
		level=-1;
		lyTask.setVisibility(View.VISIBLE);
		tvTaskTime.setVisibility(View.GONE);
		lyBronze.setVisibility(View.VISIBLE);
		tvBronzeTime.setVisibility(View.GONE);
		lySilver.setVisibility(View.VISIBLE);
		tvSliverTime.setVisibility(View.GONE);
		lyGold.setVisibility(View.VISIBLE);
		tvGoldTime.setVisibility(View.GONE);
	}
	/**
	 * A view that is not a tier row leaves level at -1 after the reset, so complete will then
	 * refuse to save.
	 */
	private void changePlanLevel(View v){
		recoveryPlanLevel();
		switch (v.getId()) {
		case R.id.lyTask:
			level=0;
			lyTask.setVisibility(View.GONE);
			tvTaskTime.setVisibility(View.VISIBLE);
			break;
		case R.id.lyBronze:
			level=1;
			lyBronze.setVisibility(View.GONE);
			tvBronzeTime.setVisibility(View.VISIBLE);
			break;
		case R.id.lySilver:
			level=2;
			lySilver.setVisibility(View.GONE);
			tvSliverTime.setVisibility(View.VISIBLE);
			break;
		case R.id.lyGold:
			level=3;
			lyGold.setVisibility(View.GONE);
			tvGoldTime.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	/**
	 * Sends the "com.planChange" broadcast before starting MainActivity and finishing this
	 * activity.
	 */
	private void toMainActivity() {
		Intent goIntent = new Intent();
    	goIntent.setAction("com.planChange");
		sendBroadcast(goIntent);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Hides the keyboard for the focused view's window; returns whether the input method reports
	 * it hid.
	 */
	public boolean hideSoftBoard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
}
	/**
	 * Back acts only on a first key-down, not on repeats or key-up. When editing, it saves through
	 * complete, which stays on screen if validation fails; a new plan is dropped. Returning true
	 * consumes the key so the default back handling does not also run.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP && event.getRepeatCount() == 0){
	    		if (0!=planId) {
	    			complete();
	    		}else {
	    			toMainActivity();			
	    		}
	    		return true;
	        }
		    return super.dispatchKeyEvent(event);
	}
}
