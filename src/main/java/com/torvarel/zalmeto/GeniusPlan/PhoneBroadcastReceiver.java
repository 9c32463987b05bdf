/*
 * Starts the push SDK's PushServiceUser service whenever a broadcast reaches this receiver,
 * without looking at the intent's action or extras.
 */
package com.torvarel.zalmeto.GeniusPlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.sdk.PushServiceUser;

/**
 * 收到广播时启动推送服务
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver{
	SharedPreferences sharedPreferences = null;
	private boolean ifFirst = true;
	
    @Override
    public void onReceive(Context context, Intent intent)
    {   
        Intent startServiceIntent = new Intent(context, PushServiceUser.class);  
        context.startService(startServiceIntent); 
    }

	
}
