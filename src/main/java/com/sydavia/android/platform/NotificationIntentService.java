package com.sydavia.android.platform;

import android.app.IntentService;

/**
 * Base service for handling notification intents.
 */
public abstract class NotificationIntentService extends IntentService {
    /**
     * Constructor to use the name "NotificationIntentService".
     */
    public NotificationIntentService() {
        // IntentService uses this name for its worker thread.
        super("NotificationIntentService");
    }
}
