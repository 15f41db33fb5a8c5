/*
 * Drives the weekly reminder from start to finish: resuming the camera screen schedules one
 * wake-up alarm, and the alarm's intent is handed to AlarmReceiver, which starts InstachatService
 * while a wake lock is held. The service's notification then reopens MainActivity in reminder
 * mode. Each step takes its input from what Robolectric's shadows recorded in the step before.
 */
package com.symerex.android.instachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class ReminderTest {

    @Test
    public void eachResumeSetsOneAlarmAWeekAheadWhoseNotificationOpensReminderMode() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        DeviceCamera.install(true, 0, 1);
        // setup already resumes once, so pause and resume make a second resume; the single alarm
        // expected below means that a second resume must not add another alarm.
        screen.setup().pause().resume();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long week = 7L * 24 * 60 * 60 * 1000;
        // A week is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the one-minute window covers the
        // time that passes between scheduling and this check.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (System.currentTimeMillis() + week)) < 60000);

        // Emptied first, so that the next started service is the one the receiver starts, not one
        // started during setup.
        shadowOf(app).clearStartedServices();
        // Robolectric records alarms without firing them, so the receiver is called directly with
        // the intent saved in the alarm's PendingIntent.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // onHandleIntent runs on this thread, so the notification is posted and the wake lock is
        // released by the time it returns.
        Robolectric.buildIntentService(InstachatService.class, service).create().get().onHandleIntent(service);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notif_text), shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity reminder = Robolectric.buildActivity(MainActivity.class, open).create().get();
        assertEquals(SendMode.Reminder, reminder.mode);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
