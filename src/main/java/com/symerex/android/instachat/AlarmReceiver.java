/*
 * Takes an alarm broadcast and starts InstachatService under a wake lock, tagged TYPE_ALARM, so
 * the service posts its reminder notification.
 */
package com.symerex.android.instachat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, InstachatService.class);
        serviceIntent.putExtra("TYPE", "TYPE_ALARM");
        startWakefulService(context, serviceIntent);
    }
}
