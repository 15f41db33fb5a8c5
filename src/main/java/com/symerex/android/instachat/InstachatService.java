/*
 * Posts the app's reminder notification when it receives an alarm intent from AlarmReceiver. It
 * then releases the wake lock held for that intent. Tapping the notification opens MainActivity
 * with a flag that marks it as launched from the notification.
 */
package com.symerex.android.instachat;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class InstachatService extends IntentService {
    public InstachatService() {
        super("InstachatService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only alarm intents post the notification; every other intent just releases its wake
        // lock.
        if ("TYPE_ALARM".equals(intent.getStringExtra("TYPE"))) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));
            builder.setTicker(getString(R.string.notif_text));
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.notif_text));
            // The light is on for 600 ms and off for 1000 ms.
            builder.setLights(0xFFFF00FF, 600, 1000);

            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            // An existing MainActivity is reused, and the activities above it are closed.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("ARG_FROM_NOTIFICATION", true);
            // Request code 0 with no flags matches earlier identical intents, so the same
            // PendingIntent is reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    mainActivityIntent, 0);
            builder.setContentIntent(pendingIntent);

            // The fixed id 1 replaces any earlier reminder instead of adding another one.
            NotificationManagerCompat.from(this).notify(1, builder.build());
        }
        // Releases the wake lock taken by startWakefulService; without it the device would stay
        // awake.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
