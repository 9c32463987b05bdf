/*
 * Keeps a push service alive from a home screen widget and shows a short countdown on the first
 * update ever made. On each update, a time-tick receiver and a one-minute timer both send message
 * 1 to handler, which starts the push service when it is not found running. A worker thread counts
 * secondsLeft down once a second and posts 0x07 to mHandler, which redraws the widget text and
 * clears it at zero. The views, appWidgetManager and appWidgetIds fields must be set in onUpdate
 * before either handler uses them. The "ifFirstW" preference is set to false after the first
 * update, so later updates show no countdown.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.igexin.sdk.PushServiceUser;
import com.torvarel.zalmeto.GeniusPlan2.R;

import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
	private AlarmManager mAlarmManager = null;
	private PendingIntent mPendingIntent = null;
	private Context context = null;
	private PowerManager.WakeLock wakeLock = null;
	private RemoteViews remoteView = null;
	private SharedPreferences preferences = null;
	/**
	 * Counts from 10 down to -1; written by the countdown thread and read by mHandler.
	 */
	private int secondsLeft = 10;
	private boolean ifFirstW = true;
	private SharedPreferences sharedPreferences;
	private RemoteViews views;
	// Each update comes to a new provider: only the latest update's receiver and timer are kept.
	private static BroadcastReceiver tickReceiver;
	private static Timer pushTimer;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				handler.sendEmptyMessage(1);
			}
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;

		sharedPreferences = context.getSharedPreferences("info",
				context.MODE_PRIVATE);
		ifFirstW = sharedPreferences.getBoolean("ifFirstW", true);

		views = new RemoteViews(context.getPackageName(),
				R.layout.remark_appwidget);

		if (ifFirstW) {
			// For example, with secondsLeft at 10 the widget shows "10秒消失".
			views.setTextViewText(R.id.broadcastTextView, secondsLeft + "秒消失");
		}

		this.appWidgetManager = appWidgetManager;
		this.appWidgetIds = appWidgetIds;
		// Only the first id is drawn, so at least one id is expected.
		appWidgetManager.updateAppWidget(appWidgetIds[0], views);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		// Registered on the application context because ACTION_TIME_TICK is delivered only to
		// receivers registered in code, not in the manifest. The previous update's one goes.
		if (tickReceiver != null) {
			context.getApplicationContext().unregisterReceiver(tickReceiver);
		}
		tickReceiver = receiver;
		context.getApplicationContext().registerReceiver(receiver, filter);
		
		//启动推送服务
		context.startService(new Intent(context, PushServiceUser.class));

		// The wake lock is acquired once per provider instance and released when its countdown
		// ends.
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
							.getCanonicalName());
			wakeLock.acquire();
		}

		if (pushTimer != null) {
			pushTimer.cancel();
		}
		Timer timer = new Timer();
		pushTimer = timer;
		// No delay before the first run, then one run every 60000 ms; this checks the service
		// right away and then once a minute.
		timer.schedule(new TimerTask() {

			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0l, 1000l * 60l);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts at secondsLeft 10, 9, … 0, which is 11 messages about a second apart, and
				// stops once the value reaches -1.
				while (secondsLeft >= 0) {
					Message msg = mHandler.obtainMessage();
					msg.what = 0x07;
					mHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					secondsLeft--;
				}
				// The countdown is over: the CPU may sleep again.
				wakeLock.release();
			}
		}).start();

		// commit writes the value at once, so the next update reads false. This instance keeps its
		// field at true, so its own countdown text carries on.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("ifFirstW", false);
		editor.commit();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Both handlers are created with the provider, so they run on the looper of the thread that
	 * builds it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!isServiceRunning("com.igexin.sdk.PushServiceUser"))
					WidgetProvider.this.context.startService(new Intent(
							WidgetProvider.this.context, PushServiceUser.class));
				break;

			default:
				break;
			}
		}

	};

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	/**
	 * 判断服务是否开启
	 * 
	 * @param strServiceName
	 * @return
	 */
	public boolean isServiceRunning(String strServiceName) {
		// Uses the context field, so this works only after onUpdate has stored it. A name counts
		// only when it equals a running service's full class name exactly.
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			String allServiceName = service.service.getClassName();
			if (allServiceName.equals(strServiceName))
				return true;
		}
		return false;
	}

	private AppWidgetManager appWidgetManager;
	private int[] appWidgetIds;
	private String userName, psw;

	/** 秒数倒计时显示 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x07:
				// At zero the text is cleared; when ifFirstW is false the text is left as it is,
				// but the widget is still redrawn.
				if (secondsLeft == 0) {
					views.setTextViewText(R.id.broadcastTextView, "");
				} else {
					if (ifFirstW) {
						views.setTextViewText(R.id.broadcastTextView,
								secondsLeft + "秒消失");
					}

				}
				appWidgetManager.updateAppWidget(appWidgetIds[0], views);
				break;
			default:
				break;
			}

		}
	};

}
