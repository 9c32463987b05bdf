/*
 * Runs a home-screen widget that counts down ten seconds in its text and then clears it. The
 * countdown text is shown only while the "ifFirstW" flag in the "info" preferences is true.
 * onUpdate keeps the context, manager and ids in fields, takes a partial wake lock and starts a
 * thread that posts message 7 to mHandler once a second while decrementing the shared counter i.
 * mHandler rebuilds the text from i and pushes the views to the first widget id. The flag is
 * written false at the end of onUpdate, but the field keeps the value read at the start, so this
 * run still counts down.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
    private AlarmManager mAlarmManager = null;
    private PendingIntent mPendingIntent = null;
    private Context context = null;
    private PowerManager.WakeLock wakeLock = null;
    private RemoteViews remoteView = null;
    private SharedPreferences preferences = null;
    private AppWidgetManager appWidgetManager;
    private int[] appWidgetIds;
    private RemoteViews views;
    private SharedPreferences sharedPreferences;
    private String userName,psw;
    /**
     * Shared by the worker thread, which decrements it, and mHandler, which reads it; it starts at
     * 10 for each provider instance.
     */
    private int i=10;
    private boolean ifFirstW = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        this.context = context;
        sharedPreferences = context.getSharedPreferences("info", Context.MODE_PRIVATE);

        ifFirstW = sharedPreferences.getBoolean("ifFirstW",true);

        views = new RemoteViews(context.getPackageName(),R.layout.remark_appwidget);

        // The countdown text appears only when the stored flag is true, and true is also its
        // default when the key is missing.
        if(ifFirstW){
            views.setTextViewText(R.id.broadcastTextView, i+"秒消失");
        }

        this.appWidgetManager = appWidgetManager;
        this.appWidgetIds = appWidgetIds;
        // Only the first id is updated, so if there are several widget instances the others keep
        // their old views.
        appWidgetManager.updateAppWidget(appWidgetIds[0], views);



        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TIME_TICK");


        // 获取 WakeLock
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    this.getClass().getCanonicalName());
            wakeLock.acquire();
        }

        new Thread(new Runnable() {
            public void run() {
                // Example: messages go out with i at 10, 9, ..., 1 and 0, eleven in all, one
                // second apart, and the loop ends once i drops to -1.
                while(i >= 0){
                    Message msg = mHandler.obtainMessage();
                    msg.what = 7;
                    mHandler.sendMessage(msg);
                    try {
                        // An interrupt only cuts the current pause short; the loop still
                        // decrements and goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i--;
                }
                // The countdown is over: the CPU may sleep again.
                wakeLock.release();
            }
        }).start();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Once this is saved, later onUpdate calls read false, so they no longer show the
        // countdown and only clear the text at zero.
        editor.putBoolean("ifFirstW", false);
        editor.commit();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }


    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);
    }

    //定义一个handler 后台线程基本上都是用来刷可见控件用的
    Handler mHandler = new Handler() {
        // A Handler built with no looper argument runs on the thread that created the provider, so
        // the RemoteViews changes happen there and not on the worker thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    // At zero the text is cleared whatever the flag is; from 10 down to 1 it shows
                    // the seconds left only while ifFirstW is true.
                    if(i == 0){
                        views.setTextViewText(R.id.broadcastTextView, "");
                    }else{
                        if(ifFirstW){
                            views.setTextViewText(R.id.broadcastTextView, i+"秒消失");
                        }
                    }
                    appWidgetManager.updateAppWidget(appWidgetIds[0], views);
                    break;
            }
        }
    };

    //判断指定的service是否正在运行
    public boolean isServiceRunning(String name) {
        // Uses the context saved by onUpdate, so on this instance it is usable only after an
        // update; before that, context is null.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infos = manager.getRunningServices(Integer.MAX_VALUE);

        Iterator<ActivityManager.RunningServiceInfo> iter = infos.iterator();
        while (iter.hasNext()) {
            ActivityManager.RunningServiceInfo info = iter.next();
            // A match needs the exact fully qualified class name.
            if (info.service.getClassName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
