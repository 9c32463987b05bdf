/*
 * A BroadcastReceiver whose onReceive ignores the context and intent it gets, so any broadcast
 * delivered to it has no effect.
 */
package com.torvarel.zalmeto.StudyPlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
    SharedPreferences sharedPreferences=null;


    private boolean ifFirst=true;
    public PhoneBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
