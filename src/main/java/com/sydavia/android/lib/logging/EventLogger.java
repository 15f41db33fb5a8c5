package com.sydavia.android.lib.logging;

import android.content.Context;
import android.util.Log;

/**
 * Writes app events to the Android log, at the priority the caller gives (Log.VERBOSE to
 * Log.ASSERT).
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public EventLogger(Context context) {
    }

    public void log(String event, String info, int level) {
        Log.println(level, TAG, event + ": " + info);
    }
}
