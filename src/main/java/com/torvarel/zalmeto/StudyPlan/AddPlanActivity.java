/*
 * Lets the user create a plan or edit an existing one, with a title, content, one of four levels,
 * a target completion date and an optional reminder. It saves the plan through PlanControl and
 * keeps a matching Duration record in step through DurationControl. onCreate builds the views in
 * initview and then fills them in initdata, which reads those views, so that order is required.
 * The chosen values live in the year/month/day, remark date and hour/min fields: the pickers and
 * dialogs write them and complete reads them. Whether a non-zero plan id arrived in the intent
 * extras decides edit mode or add mode throughout.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

/**
 * 功能描述：增加或修改计划界面
 */
public class AddPlanActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgBack;
    private TextView tvComplete;
    private EditText etPlanTitle;
    private EditText etPlanContent;
    private RelativeLayout dateDiv;
    private TextView tvDateShow;
    private Calendar calendar;
    private DatePicker datePicker = null;
    /**
     * year, month and day hold the target completion date and the remark fields hold the reminder
     * date; both months are 1-based, so every picker gets month - 1.
     */
    private int year = 0, month = 0, day = 0,remarkYear=0,remarkMonth=0,remarkDay=0;
    private LinearLayout lyTask, lyBronze, lySilver, lyGold;//计划分级布局
    private TextView tvTaskTime, tvBronzeTime, tvSliverTime, tvGoldTime;//任务时间，铜执行计划，银执行计划，金执行计划
    private TextView tvSetRemarks;
    private RelativeLayout lyRemarkDate, lyRemarkTime;//提醒日期，提醒时间
    private TextView tvRemarkData, tvRemarkTime;//提醒日期,提醒时间
    /**
     * hour follows HOUR_OF_DAY and the 24-hour time picker, so it ranges 0 to 23.
     */
    private int hour = 0, min = 0;//提醒时间小时，分钟
    /**
     * Its positions 0 to 2 follow remarkOptions: 0 hides the reminder rows, 1 shows only the time,
     * 2 shows date and time. The selected index is saved as the plan's remark type.
     */
    private Spinner spinner=null;
    //数据适配器
    private String[] remarkOptions = {"从不提醒","每天提醒","提醒一次",};
    private TextView tvRemarkHint;
    /**
     * -1 means no level is chosen and blocks saving; 0 to 3 are task, bronze, silver and gold.
     */
    private int level;
    private DurationControl durationControl;
    private PlanControl planControl;
    private Activity activity;
    private Intent webIntent;
    /**
     * Stays 0 in add mode; a non-zero value switches onCreate, complete and the back key to edit
     * behaviour.
     */
    private int planId;
    /**
     * False until the first spinner selection callback has run, so that first callback does not
     * ask for the overlay permission.
     */
    private boolean twice;
    Map<String, String> planMap;//编辑的计划信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.add_plan);
        // initview must run first, because initdata reads the spinner, text views and level
        // layouts it looks up.
        initview();//控件初始化
        initdata();//数据初始化
    }


    @SuppressLint("SetTextI18n")
    private void initdata() {
        // Defaults to the task level by hiding its option and showing its time label, the same
        // state changePlanLevel(lyTask) produces.
        level = 0;
        lyTask.setVisibility(View.GONE);
        tvTaskTime.setVisibility(View.VISIBLE);
        planControl = new PlanControl(activity);
        durationControl = new DurationControl(activity);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            planId = bundle.getInt("id");
            // The map is keyed by column name and every value is a string, so the level, times and
            // ids are parsed below.
            planMap = planControl.getPlanById(planId);
            etPlanTitle.setText(planMap.get("title"));//编辑的计划标题
            etPlanContent.setText(planMap.get("content"));//编辑的计划内容
            String level = planMap.get("level");
            // A stored level outside 0 to 3 matches no case, and the task default set above stays.
            switch (Integer.parseInt(level)) {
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
            }
        }
        // Target date, reminder date and reminder time all start at the current moment; edit mode
        // overwrites them below when stored values exist.
        calendar = Calendar.getInstance(Locale.CHINA);
        year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so January comes back as 0 and is stored as 1 here.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        remarkYear = calendar.get(Calendar.YEAR);
        remarkMonth = calendar.get(Calendar.MONTH) + 1;
        remarkDay = calendar.get(Calendar.DAY_OF_MONTH);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);



        datePicker = findViewById(R.id.datepicker);
        // Hides the calendar grid so the inline picker shows only its year, month and day fields.
        datePicker.setCalendarViewShown(false);
        if (bundle != null && planMap != null && planMap.get("remarkType")!=null){
            int selectedItemId = Integer.parseInt(planMap.get("remarkType"));
            // Restores the reminder option saved by complete, which stored the spinner's selected
            // item id.
            spinner.setSelection(selectedItemId);
        }

        // toTime is stored in seconds, and "0" means no date, so today stays. Each stored value N
        // becomes a Date of N * 1000 ms, is formatted, and the text is split on '-' into year,
        // month and day.
        if (bundle != null && planMap.get("toTime")!=null && !planMap.get("toTime").equals("0")){
            year = Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(planMap.get("toTime")) * 1000)).split("-")[0]);
            month = Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(planMap.get("toTime")) * 1000)).split("-")[1]);
            day = Integer.parseInt(simpleDateFormat_d.format(new Date(Long.parseLong(planMap.get("toTime")) * 1000)).split("-")[2]);
            // Keeps the fields in step with the inline picker. Both branches attach the same
            // listener and differ only in the starting date.
            datePicker.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    AddPlanActivity.this.year = year;
                    month = monthOfYear + 1;
                    day = dayOfMonth;
                }
            });
        }else{
            datePicker.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    AddPlanActivity.this.year = year;
                    month = monthOfYear + 1;
                    day = dayOfMonth;
                }
            });
        }
        // The reminder is restored only when its type is not 0 and a time was stored. The
        // formatted text is split on the space into date and time, then on '-' and ':'.
        if (bundle != null && planMap.get("remarkType")!=null && !planMap.get("remarkType").equals("0") && planMap.get("remarkDateTime")!=null && !planMap.get("remarkDateTime").equals("0")){
            remarkYear = Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(planMap.get("remarkDateTime")) * 1000)).split("-")[0]);
            remarkMonth = Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(planMap.get("remarkDateTime")) * 1000)).split("-")[1]);
            remarkDay = Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(planMap.get("remarkDateTime")) * 1000)).split("-")[2].split(" ")[0]);

            hour = Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(planMap.get("remarkDateTime")) * 1000)).split(" ")[1].split(":")[0]);
            min = Integer.parseInt(simpleDateFormat_remark.format(new Date(Long.parseLong(planMap.get("remarkDateTime")) * 1000)).split(" ")[1].split(":")[1]);
        }
        tvDateShow.setText(year + "年" + month + "月" + day + "日");
        tvRemarkData.setText(remarkYear + "年" + remarkMonth + "月" + remarkDay + "日");
        // %02d pads each part, so 9 and 5 show as 09:05; complete reads this label back as the
        // reminder's time of day.
        tvRemarkTime.setText(String.format("%02d",hour) + ":" + String.format("%02d",min));
        tvRemarkHint.setText("(注：部分手机会杀掉第三方APP后台进程，导致备忘不能及时提醒，如出现此问题，请将"+getResources().getString(R.string.app_name)+"加入内存清理白名单)");
    }

    private void initview() {
        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        tvComplete = findViewById(R.id.tvComplete);
        tvComplete.setOnClickListener(this);

        etPlanTitle = findViewById(R.id.etPlanTitle);
        etPlanContent = findViewById(R.id.etPlanContent);

        dateDiv = findViewById(R.id.dateDiv);
        dateDiv.setOnClickListener(this);
        tvDateShow = findViewById(R.id.tvDateShow);

        lyTask = findViewById(R.id.lyTask);
        lyTask.setOnClickListener(this);
        tvTaskTime = findViewById(R.id.tvTaskTime);

        lyBronze = findViewById(R.id.lyBronze);
        lyBronze.setOnClickListener(this);
        tvBronzeTime = findViewById(R.id.tvBronzeTime);

        lySilver = findViewById(R.id.lySilver);
        lySilver.setOnClickListener(this);
        tvSliverTime = findViewById(R.id.tvSliverTime);

        lyGold = findViewById(R.id.lyGold);
        lyGold.setOnClickListener(this);
        tvGoldTime = findViewById(R.id.tvGoldTime);

        tvSetRemarks = findViewById(R.id.tvSetRemarks);
        tvSetRemarks.setOnClickListener(this);
        spinner = (Spinner) findViewById(R.id.srCycle);
        //为下拉框添加监听
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Every selection after the first asks for the overlay permission before
                        // the reminder rows are updated.
                        if (twice){
                            requestDrawOverLays();
                        }
                        twice = true;
                        if(position==0){
                            lyRemarkDate.setVisibility(View.GONE);
                            lyRemarkTime.setVisibility(View.GONE);
                            tvRemarkHint.setVisibility(View.GONE);
                        }else if (1==position){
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
                }
        );
        // The adapter's item order is the order of remarkOptions, which the position checks in the
        // listener rely on.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, remarkOptions);
        //设置下拉样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //下拉框绑定适配器
        spinner.setAdapter(adapter);

        lyRemarkDate = findViewById(R.id.lyRemarkDate);
        lyRemarkDate.setOnClickListener(this);
        tvRemarkData = findViewById(R.id.tvRemarkData);

        lyRemarkTime = findViewById(R.id.lyRemarkTime);
        lyRemarkTime.setOnClickListener(this);
        tvRemarkTime = findViewById(R.id.tvRemarkTime);

        tvRemarkHint = findViewById(R.id.tvRemarkHint);
    }

    @Override
    public void onClick(View v) {
        // Any view with its own case is handled directly; the four level layouts fall through to
        // the default branch.
        switch (v.getId()) {
            case R.id.imgBack:
                toMainActivity();
                break;
            case R.id.tvComplete:
                complete();
                break;
            case R.id.dateDiv:
                // The dialog opens on the current target date, with the month shifted back to
                // 0-based; the chosen date updates both the fields and the label.
                DatePickerDialog dialog = new DatePickerDialog(AddPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        AddPlanActivity.this.year = year;
                        month = monthOfYear + 1;
                        day = dayOfMonth;
                        tvDateShow.setText(year + "年" + month + "月" + dayOfMonth + "日");
                    }
                }, year, month - 1, day);
                dialog.show();
                break;
            case R.id.lyRemarkDate:
                // Same as the target date dialog but writes only the remark fields, so the two
                // dates are kept apart.
                DatePickerDialog setRemarkDateDialog = new DatePickerDialog(AddPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        remarkYear = year;
                        remarkMonth = monthOfYear + 1;
                        remarkDay = dayOfMonth;
                        tvRemarkData.setText(year + "年" + remarkMonth + "月" + dayOfMonth + "日");
                    }
                }, remarkYear, remarkMonth - 1, remarkDay);
                setRemarkDateDialog.show();
                break;
            case R.id.lyRemarkTime:
                // The 24-hour dialog starts at the stored hour and minute; the label it writes is
                // what complete parses.
                TimePickerDialog setRemarkTimeDialog = new TimePickerDialog(AddPlanActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        min = minute;
                        tvRemarkTime.setText(String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute));
                    }
                }, hour, min, true);
                setRemarkTimeDialog.show();
                break;
            case R.id.tvSetRemarks:
                // Opens WebActivity and passes it a page address under the "goUrl" extra.
                webIntent =  new Intent();
                webIntent.putExtra("goUrl","http://blog.studyplan.example/index.php?s=/Index/articleDetail/aid/245/ifMobile/5");
                webIntent.setClass(activity,WebActivity.class);
                startActivity(webIntent);
                break;
            default:
                // Only the four level layouts select a level; any other view reaching here leaves
                // level at -1 after the reset.
                changePlanLevel(v);
                break;
        }
    }

    private void complete(){
        // Zero-pads the target month and day, so 3 becomes "03", to build the text that
        // strtimeToLong parses.
        String mouth = month>=10?month+"":"0"+month;
        String dayS = day>=10?day+"":"0"+day;
        // The reminder instant is built from the remark date fields and the time label, with
        // seconds set to 59. It is computed and stored whatever the reminder option is.
        long remarkLongTime = TimeDeailTool.strtimeToLong(remarkYear + "-" + String.format("%02d",remarkMonth) + "-" + String.format("%02d",remarkDay) +" "+ tvRemarkTime.getText().toString() + ":59");//备忘提醒
        if(-1==level){
            Toast.makeText(AddPlanActivity.this, getString(R.string.e_apa1), Toast.LENGTH_LONG).show();
            hideSoftBoard();
            return;
        }
        String title = etPlanTitle.getText().toString().trim();
        // The title is trimmed and stripped of blanks for this check, but the untrimmed text is
        // what gets saved.
        if (StringManager.replaceBlank(title).equals("")) {
            Toast.makeText(AddPlanActivity.this, getString(R.string.e_apa2), Toast.LENGTH_LONG).show();
            hideSoftBoard();
            return;
        }
        // The target is the end of the chosen day, 23:59:59, compared with now in seconds, so
        // today's date passes until the day ends.
        if (TimeDeailTool.strtimeToLong(year + "-" + mouth + "-" + dayS + " 23:59:59") < System.currentTimeMillis()/1000) {
            Toast.makeText(AddPlanActivity.this, "预计完成到达时间不能小于当前时间", Toast.LENGTH_LONG).show();
            hideSoftBoard();
            return;
        }
        // A past reminder time blocks saving only for option 2; a daily reminder, option 1, only
        // needs its time of day.
        if (remarkLongTime < System.currentTimeMillis()/1000 && spinner.getSelectedItemId()==2) {
            Toast.makeText(AddPlanActivity.this, "备忘时间不能小于当前时间", Toast.LENGTH_LONG).show();
            hideSoftBoard();
            return;
        }
        Plan plan = new Plan();
        plan.setTitle(etPlanTitle.getText().toString());
        plan.setContent(etPlanContent.getText().toString());
        plan.setLevel(level);
        // The add time is stored as formatted text, while the target and reminder times are stored
        // as seconds.
        plan.setAddTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        plan.setToTime(TimeDeailTool.strtimeToLong(year + "-" + mouth + "-" + dayS + " 23:59:59"));
        plan.setRemarkType(spinner.getSelectedItemId());
        plan.setRemarkDateTime(remarkLongTime);
        plan.setUid(uid);
        // In edit mode the id, versionNum and serverId come from the loaded map; a missing value
        // makes parseInt throw.
        if(planId != 0){
            plan.setId(planId);
            plan.setVersionNum(Integer.parseInt(planMap.get("versionNum")));
            plan.setServerId(Integer.parseInt(planMap.get("serverId")));
        }
        // The same addPlanToDb call serves both adding and editing; the plan's id, set only in
        // edit mode, is the difference.
        if (planControl.addPlanToDb(plan)) {
            if(planId != 0){
                durationControl.updateDurationPlanToDb(plan);
                Toast.makeText(AddPlanActivity.this, getString(R.string.s_apa2), Toast.LENGTH_LONG).show();//编辑计划成功
            }else{
                // A new plan gets a Duration record with duration -1 and percent 1, carrying the
                // plan title and user id.
                Duration duration = new Duration();
                duration.setPlan_id(planId);
                duration.setPlan_title(plan.getTitle());
                duration.setDuration(-1);
                duration.setPercent(1);
                duration.setUid(uid);
                durationControl.addDurationToDb(duration);
                Toast.makeText(AddPlanActivity.this, getString(R.string.s_apa1), Toast.LENGTH_LONG).show();//执行计划添加成功
            }
            // The screen is left only after a successful save; on failure the user stays with the
            // entered values.
            toMainActivity();
        } else {
            if(planId != 0){
                Toast.makeText(AddPlanActivity.this, getString(R.string.e_apa4), Toast.LENGTH_LONG).show();//编辑计划失败
            }else{
                Toast.makeText(AddPlanActivity.this, getString(R.string.e_apa3), Toast.LENGTH_LONG).show();//保存计划失败
            }
        }
    }

    /**
     * Shows all four level options and hides their time labels, with level at -1, so that only one
     * level shows as selected afterwards.
     */
    private void recoveryPlanLevel() {
        level = -1;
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
     * Resets first, then marks the matching level; a view outside the four layouts leaves no level
     * selected.
     */
    private void changePlanLevel(View v) {
        recoveryPlanLevel();
        switch (v.getId()) {
            case R.id.lyTask:
                level = 0;
                lyTask.setVisibility(View.GONE);
                tvTaskTime.setVisibility(View.VISIBLE);
                break;
            case R.id.lyBronze:
                level = 1;
                lyBronze.setVisibility(View.GONE);
                tvBronzeTime.setVisibility(View.VISIBLE);
                break;
            case R.id.lySilver:
                level = 2;
                lySilver.setVisibility(View.GONE);
                tvSliverTime.setVisibility(View.VISIBLE);
                break;
            case R.id.lyGold:
                level = 3;
                lyGold.setVisibility(View.GONE);
                tvGoldTime.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The "com.planChange" broadcast goes out before MainActivity is started and this activity
     * finishes.
     */
    private void toMainActivity() {
        Intent intent = new Intent();
        intent.setAction("com.planChange");
        sendBroadcast(intent);
        Intent intent1 = new Intent();
        intent1.setClass(this, MainActivity.class);
        startActivity(intent1);
        finish();
    }

    /**
     * 收起软键盘
     */
    public boolean hideSoftBoard() {
        // Returns true without calling the manager when no view has focus.
        InputMethodManager manager = ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE));
        if (null != this.getCurrentFocus()) {
            return manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts only to the first key-down of the back key, so a held key fires once; returning
        // true stops the default back handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
            // In edit mode back saves the changes through complete, and a failed check keeps the
            // screen open; in add mode back just leaves.
            if (planId!=0){
                complete();
            }else{
                toMainActivity();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * onActivityResult matches this code to report on the overlay settings screen.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    public void requestDrawOverLays() {
        // Below Android N no prompt is shown at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }else{
            try {
                // Opens this package's overlay settings only when drawing overlays is not allowed;
                // any exception is swallowed, and then no prompt is shown.
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限受限，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    return;
                }
            } catch (Exception e) {
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // Checks the permission again after the settings screen closes and shows either a
            // failure or a success message.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "权限赋予失败，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
            }
        }

        // Results for request code 10 get only the failure message, and only on M or later.
        if (requestCode == 10) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    Toast.makeText(this, "权限赋予失败，部分功能可能无法正常使用，建议打开。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
