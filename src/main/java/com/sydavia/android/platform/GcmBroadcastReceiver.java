package com.sydavia.android.platform;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Base {@link WakefulBroadcastReceiver} for Google Cloud Messaging broadcasts.
 */
public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
}
