/*
 * Reacts to package broadcasts: when this app itself has been replaced, it launches MainActivity
 * in a new task, tagged with the action "UPDATE".
 */
package com.melrodor.optowebsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = MyReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,intent.getDataString());
        String packageName = "com.melrodor.optowebsite";
        // Package broadcasts carry data like "package:<name>", so a substring test is used rather
        // than equality.
        if (intent.getDataString().contains(packageName) && Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            Log.d(TAG,"更新");
            Intent i=new Intent();
            i.setClassName("com.melrodor.optowebsite","com.melrodor.optowebsite.MainActivity");
            i.setAction("UPDATE"); //自定义标识
            // A receiver's context is not an Activity, so starting an activity from it needs this
            // flag.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
    }
