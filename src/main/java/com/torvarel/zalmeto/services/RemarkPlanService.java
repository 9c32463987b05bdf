/*
 * Runs as a sticky background service that reminds the user of plans and shows a draggable overlay
 * banner. onCreate loads the last day seen from the userInfo preferences. It also registers a
 * receiver for plan-change, progress and end broadcasts, and adds the overlay. Each start or plan
 * change reloads the reminder list from PlanControl and starts one polling thread, or interrupts
 * it so it picks up the new list. The thread resets daily reminders when the day changes, hands
 * due reminders to mHandler, and sleeps until the next due time. The handler marks each reminder
 * done, posts a notification, vibrates and animates the banner.
 */
package com.torvarel.zalmeto.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarel.zalmeto.StudyPlan.MainActivity;
import com.torvarel.zalmeto.StudyPlan.R;
import com.torvarel.zalmeto.StudyPlan.StartPlanActivity;
import com.torvarel.zalmeto.common.CommonStrings;
import com.torvarel.zalmeto.control.PlanControl;
import com.torvarel.zalmeto.tool.TimeDeailTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RemarkPlanService extends Service {
	private static final int SHOW_NOTIFY = 0;
	/**
	 * Last day seen, as a date-time string whose part before the first space is the date. It is
	 * persisted under todayDateTime, so a restart on the same day does not reset daily reminders
	 * again.
	 */
	private String todayDateTime = "";
	private Notification notification = null;
	private PendingIntent pendingIntent = null;
	private NotificationManager mNotificationManager = null;

	private WindowManager wm;

	private String TAG = "RemarkPlanService";
  
	private PlanChangeBroadcastReceiver planChangeBroadcastReceiver;

	private PlanControl planControl;
	
	/**
	 * Plan rows keyed by column name, read here as id, title, remarkType, remarkDateTime in
	 * seconds, and isRemark ("0" pending, "1" reminded); the polling thread edits entries in
	 * place.
	 */
	private List<Map<String, String>> remarkPlanList;

	// 唯一的检测线程，服务销毁时置空使其结束
	private volatile Thread notifyThread;

	private Vibrator vibrator;

	protected SharedPreferences userInfoSharedPreferences;

	private LinearLayout loadingDiv;

	private TextView tvMemorandumCon;

	private WindowManager.LayoutParams params;

	private View view;

	SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Set while a plan is running; decides whether tapping the banner opens StartPlanActivity or
	 * hides the banner, and is cleared by stopAni.
	 */
	private boolean goActivity;

	
	
	/**
	 * Runs on the looper it was created on, the service's main thread, so the database update,
	 * notification and view changes for a due reminder happen off the polling thread.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SHOW_NOTIFY) {   
				// The plan id arrives as a string in the bundle and is parsed back to the int used
				// as the notification id.
				int remarkPlanId = Integer.parseInt(msg.getData().getString(
						"id"));
				String remarkPlanTitle = msg.getData().getString(
						"title");
				
				// 修改ID为remarkPlanId的数据库
				updateHaveRemark(remarkPlanId);
				// 执行提醒
				excuteNotify(remarkPlanId, remarkPlanTitle);
				// 执行震动
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				// With repeat index 0, the pattern waits 2000 ms, vibrates 700 ms and loops from
				// the start, so it never stops by itself; the thread below cancels it after 15
				// seconds.
				long[] pattern = { 2000, 700 };
				vibrator.vibrate(pattern, 0);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						vibrator.cancel();
					}
				}).start();

			}
		}
	};
	
	
	
	protected AnimationDrawable loadingDw = null;

	protected LinearLayout mask_img = null;
	protected LinearLayout loading_mask = null;
	long[] mHits = new long[2];
	private boolean ifLoadIng =false;
	public Animation shake = null;
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("ZHAO", "RemarkPlanService onCreate");
		// 获取上次程序启动的时间
		userInfoSharedPreferences = getApplication().getSharedPreferences(
				"userInfo", MODE_PRIVATE);
		todayDateTime = userInfoSharedPreferences.getString("todayDateTime", "");
		planControl = new PlanControl(getApplicationContext());
		
		// 注册广播接收事件
		planChangeBroadcastReceiver = new PlanChangeBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.planChange");
		filter.addAction(CommonStrings.PLAN_TIEM_END_ACTION);
		filter.addAction(CommonStrings.PLAN_TIEM_GO_ACTION);
		// From Android 13, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(planChangeBroadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED); // 注册 declare
		} else {
			registerReceiver(planChangeBroadcastReceiver, filter); // 注册 declare
		}
		
		
		// The shake loops forever and stops only through stopAni or a tap on the banner.
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);//加载动画资源文件
		shake.setDuration(2*1000);
		shake.setRepeatCount(Animation.INFINITE);
		// wm must be set before myToast, which adds the banner through it.
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Adds the overlay banner once for the service's lifetime; its animated background stays
		// hidden until startAni.
		myToast("");
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("ZHAO", "RemarkPlanService onStartCommand");
		startNotify();
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// startNotify again.
		return START_STICKY;
	}

	// 开始推送
	private void startNotify() {
		// 1.获取数据
		changePlanList();
		// 2.筛选提醒时刻是否已到,推送后更新db中的提醒状态
		if (remarkPlanList.size() > 0) {
			// Starts the polling thread only when there is at least one plan; a later call with
			// plans wakes the running thread to read the new list instead of starting another.
			filterNotifyRemark();
		}
	}

	/**
	 * The first call starts the thread; later calls only interrupt its sleep, and the loop reads
	 * remarkPlanList again on its next pass.
	 */
	private void filterNotifyRemark() {
		if (notifyThread != null) {
			notifyThread.interrupt();
			return;
		}
		// 用线程检测
		notifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops until the service is destroyed: a day rollover resets daily reminders, due
				// reminders are sent, then the thread sleeps until the next due time or 10 seconds;
				// an interrupt (a new list) ends the sleep early.
				while (notifyThread == Thread.currentThread()) {
					// 1.是否是新的一天,是，需要刷新每日提醒数据
					if (isnoToday()) {
						// On a new day, including the first run when no day was saved yet, every
						// daily reminder goes back to pending before the due check.
						updateEveryDayRemak();
					}
					// 2.催命线程
					toNotify();
					// 3.看看时间间隔还有多久
					try {
						// The sleep length comes from the list as toNotify left it, so entries it
						// just marked reminded no longer count.
						Thread.sleep(getNextNotifySleepTime());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		notifyThread.start();

	}

	// 刷新每日提醒数据
	private void updateEveryDayRemak() {
		// Only rows that PlanControl returns as daily reminders are reset to 0; the reload then
		// gives the polling thread fresh rows.
		List<Map<String, String>> list = planControl.getEveryDayRemarkPlanListToDb();
		for (Map<String, String> map : list) {
			planControl.updateRemarkPlanToDb(map.get("id"), 0);
		}
		// 刷新数据
		changePlanList();
	}

	// 获取下次提醒时刻
	private long getNextNotifySleepTime() {
		// -1 means no pending reminder has been found yet.
		long nextSleepTime = -1;
		for (Map<String, String> map : remarkPlanList) {
			// 1.刷新每日提醒时间
			if (map.get("remarkType").equals("1")) {
				try {
					// For daily reminders, keeps the stored time of day and moves the date to
					// today; a plan stored for an earlier day at 08:30 becomes today at 08:30, so
					// it falls due once per day.
					String time = TimeDeailTool.getTimeToDates(Long
							.parseLong(map.get("remarkDateTime")) * 1000)
							.split(" ")[1];
					String date = TimeDeailTool.getNowTimeToDates().split(" ")[0];
					long remarkDateTime = TimeDeailTool
							.strtimeToLong(date + " " + time);
					map.put("remarkDateTime", "" + remarkDateTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(map.get("isRemark")==null){
				continue;
			}
			
			// 2.获取下一次执行时间
			if (map.get("isRemark").equals("0")) {
				if(map.get("remarkDateTime")==null){
					continue;
				} 
				
				// 是否已过提醒时刻一分钟以上
				if (Long.parseLong(map.get("remarkDateTime"))
						- System.currentTimeMillis() / 1000 + 60 < 0) {
					continue;
				}

				// Sleeps until the earliest pending reminder; abs makes a due time up to 60 seconds
				// ago sleep that many seconds instead of a negative value.
				long sleepTime = Math.abs((Long.parseLong(map.get("remarkDateTime")) - System
						.currentTimeMillis() / 1000)) * 1000;
				// Keeps the smallest value; reminders due in 120 s and 45 s give 45000 ms.
				if (nextSleepTime < 0 || sleepTime < nextSleepTime) {
					nextSleepTime = sleepTime;
				}
			}
		}
		// With nothing pending, the thread wakes every 10 seconds, which also lets it notice a day
		// change.
		return nextSleepTime < 0 ? 10 * 1000 : nextSleepTime;
	}

	// 提醒
	private void toNotify(){
		// Runs on the polling thread over the same list; the daily rewrite is repeated here so the
		// due check uses today's date.
		for (Map<String, String> map : remarkPlanList) {
			// 1.刷新每日提醒时间
			if (map.get("remarkType").equals("1")) {
				try {
					String time = TimeDeailTool.getTimeToDates(Long
							.parseLong(map.get("remarkDateTime")) * 1000)
							.split(" ")[1];
					String date = TimeDeailTool.getNowTimeToDates().split(" ")[0];
					long remarkDateTime = TimeDeailTool
							.strtimeToLong(date + " " + time);
					map.put("remarkDateTime", "" + remarkDateTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// 2.如果未提醒过
			if (map.get("isRemark") == null) {
				continue;
			} else if (map.get("isRemark").equals("0")) {
				if (map.get("remarkDateTime") == null) {
					continue;
				} else {
					// A reminder fires from 5 minutes before its time until an hour after it. A
					// difference of 200 s or -600 s fires; 400 s or -4000 s does not.
					if (Long.parseLong(map.get("remarkDateTime"))
							- System.currentTimeMillis() / 1000 < 5 * 60
							&& Long.parseLong(map.get("remarkDateTime"))
									- System.currentTimeMillis() / 1000 >= -60 * 60) {
						Bundle bundle = new Bundle();
						bundle.putString("title", map.get("title"));
						bundle.putString("id", map.get("id"));
						// 开始通知,更改db集合,和提醒
						bundle.putString("title", map.get("title"));
						bundle.putString("id", map.get("id"));
						Message msg = new Message();
						msg.setData(bundle);
						msg.what = SHOW_NOTIFY;
						// Posting to the handler marks the plan reminded (isRemark = 1) in the db;
						// the entry is marked here too, so this thread neither sleeps 0 ms on it
						// nor sends it again before the handler reloads the list.
						mHandler.sendMessage(msg);
						map.put("isRemark", "1");
					}
				}
			}
			
		}
	}

	
	/**
	 * Handles the three actions registered in onCreate and runs on the main thread, so it can
	 * change the banner views directly.
	 */
	public class PlanChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.planChange")) {
				// 暂停了计划，提醒了计划...重新查询并开启或唤醒线程催命
				startNotify();
			} else if (intent.getAction().equals(CommonStrings.PLAN_TIEM_GO_ACTION)) {
				goActivity=true;
				// Without extras, the banner shows a generic in-progress text and animates.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					float realProgress = bundle.getFloat("percent");
					String planTitle = bundle.getString("planTitle");
					int planId = bundle.getInt("planId");
					// 计算百分比
					String s = String.valueOf(realProgress*100);
			  		String str = s.substring(0, s.indexOf("."));	
					String progressTitle=planTitle + "(进行中..."+ Integer.parseInt(str) + "%)";
					tvMemorandumCon.setText(progressTitle);
					
					// isStop true starts the banner animation; false stops it and, through
					// stopAni, clears goActivity.
					if(bundle.getBoolean("isStop")){
						startAni();
					}else{
						stopAni();
					}
					
					// 执行提醒
					excuteNotifyOtjerContent(planId, progressTitle);
					
				} else {
					tvMemorandumCon.setText("计划后台进行中...");
					startAni();
				}
			} else if (intent.getAction().equals(CommonStrings.PLAN_TIEM_END_ACTION)) {
				// When the plan timer ends, the banner background is hidden and goActivity is
				// cleared.
				stopAni();
			}
			
		}
	
	}
	

	/**
	 * Replaces the list reference rather than editing it; it is called from both the main thread
	 * and the polling thread.
	 */
	public void changePlanList() {
		remarkPlanList = planControl.getRemarkPlanListToDb();
	}

	// 是否存在新的一天
	private boolean isnoToday() {
		// Compares only the date parts. On a change, the current date-time is saved with commit,
		// so the reset happens once per day even across restarts.
		if (todayDateTime.split(" ").length==0
				|| !TimeDeailTool.getNowTimeToDates().split(" ")[0]
						.equals(todayDateTime.split(" ")[0])) {
			
			todayDateTime = TimeDeailTool.getTimeToDates(new Date().getTime());
			// 保存时间
			SharedPreferences.Editor editor = userInfoSharedPreferences.edit();
			editor.putString("todayDateTime", todayDateTime);
			editor.commit();
			return true;
		}
		return false;
	}

	// 执行提醒
	private void excuteNotify(int remarkTaskId, String remarkContent) {
		// The task id is both the PendingIntent request code and the notification id, so each plan
		// keeps its own notification and tap target.
		pendingIntent = PendingIntent.getActivity(this, remarkTaskId, new Intent(
				this, MainActivity.class), 0);
		notification = new Notification(R.drawable.study_plan8, remarkContent,
				System.currentTimeMillis());
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// sdf2 gives "yyyy-MM-dd HH:mm", so element 1 is the time, for example "08:30".
			String timeCon=sdf2.format(new Date()).split(" ")[1];
			Notification notification = new Notification.Builder(this)
					.setContentTitle(remarkContent)
					.setContentText(timeCon+":计划提醒->"+remarkContent)
					.setSmallIcon(R.drawable.study_plan8)
					.setContentIntent(pendingIntent).setAutoCancel(true)
					.build();
			tvMemorandumCon.setText("计划提醒："+remarkContent);
			mNotificationManager.notify(remarkTaskId, notification);
			tvMemorandumCon.setText(timeCon+":计划提醒->"+remarkContent);
			// Shows the banner background and starts its shake and frame animations.
			startAni();
		}
	}
	
	private void excuteNotifyOtjerContent(int remarkTaskId, String remarkContent) {
		pendingIntent = PendingIntent.getActivity(this, remarkTaskId, new Intent(
				this, StartPlanActivity.class), 0);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		String timeCon=sdf2.format(new Date()).split(" ")[1];
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Notification notification = new Notification.Builder(
					getApplicationContext())
					.setContentTitle(remarkContent)
					.setContentText("开始时间："+timeCon)
					.setSmallIcon(R.drawable.study_plan8)
					.setContentIntent(pendingIntent).setAutoCancel(true)
					.build();
			mNotificationManager.notify(remarkTaskId, notification);
		}
		
	}

	// 修改ID为remarkTaskId的数据库
	private void updateHaveRemark(int remarkTaskId) {
		// Stores the reminded flag as 1, then reloads the list and wakes the polling thread.
		planControl.updateRemarkPlanToDb(remarkTaskId + "", 1);
		// 重新查询并开启或唤醒线程催命
		startNotify();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// notifyThread is cleared before the interrupt, so the loop's identity check fails and the
		// thread exits instead of starting another pass.
		unregisterReceiver(planChangeBroadcastReceiver); // 取消注册
		Thread thread = notifyThread;
		notifyThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public void myToast(String msg) {
		// Inflates the top_loading layout; the views kept here are used later by startAni, stopAni
		// and the receiver.
		view = View.inflate(this, R.layout.top_loading, null);
		// 初始化加载内容
		tvMemorandumCon = (TextView) view.findViewById(R.id.tvMemorandumCon);
		loadingDiv = (LinearLayout) view.findViewById(R.id.loading_mask);// 背景
		// loadingDiv and loading_mask refer to the same view, which stays hidden until startAni.
		loadingDiv.setVisibility(View.GONE);
		loading_mask = (LinearLayout) view.findViewById(R.id.loading_mask);
		mask_img = (LinearLayout) view.findViewById(R.id.mask_img);
		if (null != mask_img) {
		    // 读取图片数组（用图片变形成循环动画）
		    loadingDw = (AnimationDrawable) mask_img.getBackground();
		    loadingDw.start();//开启动画
		    ifLoadIng=true;
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
		    	// A tap stops every alert at once: the frame animation, the vibration and the
		    	// shake.
		    	loadingDw.stop();
		    	// 停止震动
		    	if(vibrator!=null){
		    		vibrator.cancel();
		    	}
		    	// 停止抖动动画
		    	shake.cancel();
		    	
		    	
		    	System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
				mHits[mHits.length-1] = SystemClock.uptimeMillis();
				long post =mHits[0];
				long now = SystemClock.uptimeMillis();
				// While a plan is running, the tap opens StartPlanActivity, and NEW_TASK is needed
				// to start an activity from a service; otherwise the banner is hidden.
				if(goActivity){
					Intent it=new Intent();
					it.setClass(RemarkPlanService.this, StartPlanActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RemarkPlanService.this.startActivity(it);
				}else{
					view.setVisibility(View.GONE);
				}
		    }
		});
		
		// 触摸事件
		view.setOnTouchListener(new View.OnTouchListener() {
			int startX;
			int startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// 手指摸到控件
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();
					Log.i(TAG, "手指摸到控件");
					break;

				case MotionEvent.ACTION_MOVE:
					// 手指在控件上移动
                    int newX = (int) event.getRawX();
					int newY = (int) event.getRawY();
					// Moves by the finger's raw change since the last event; a move from (100,200)
					// to (130,190) shifts params by (30,-10).
					int dx = newX - startX;
					int dy = newY - startY;
					Log.i(TAG, "手指在控件上移动");
					params.x += dx;
					params.y += dy;

					// 移动窗体的位置时候的边界检测
					if (params.x < 0)
						params.x = 0;
					if (params.y < 0)
						params.y = 0;
					// Clamps the banner to the display so it cannot be dragged off screen; the
					// checks above keep it off negative coordinates.
					if (params.x > wm.getDefaultDisplay().getWidth()
							- view.getWidth())
						params.x = wm.getDefaultDisplay().getWidth()
								- view.getWidth();
					if (params.y > wm.getDefaultDisplay().getHeight()
							- view.getHeight())
						params.y = wm.getDefaultDisplay().getHeight()
								- view.getHeight();
					// 更新窗体的位置
					wm.updateViewLayout(view, params);
					// 重新初始化手指位置
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();

					break;

				case MotionEvent.ACTION_UP:
					Log.i(TAG, "手指离开控件");
					// 手指离开控件
					break;
				}
				// 返回false不消费事件，点击事件仍可触发
				return false;
			}
		});
		// 设置背景为null
		view.setBackgroundResource(0);
		// The touch listener reads params, and it only receives events after addView.
		params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		// NOT_FOCUSABLE lets key input go to the window behind; KEEP_SCREEN_ON keeps the display
		// on while the banner is shown.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.format = PixelFormat.TRANSLUCENT;
		// Android 8 and above allow only TYPE_APPLICATION_OVERLAY for app overlays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else{
			params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		}
		try {
			// If the overlay cannot be added, the error is printed and the service keeps running
			// without a visible banner.
			wm.addView(view, params);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * startAni and stopAni need myToast to have run first, so that loadingDw and loadingDiv are
	 * set.
	 */
	private void startAni(){
		shake.start();
		loadingDiv.setVisibility(View.VISIBLE);
		loadingDw.start();
	}
	
	
	private void stopAni(){
		goActivity=false;
		shake.cancel();
		loadingDiv.setVisibility(View.GONE);
		loadingDw.stop();
	}
}
