/*
 * Fetches check-in messages in the background, then shows the first pending one on the UI thread,
 * unless the activity has been collected or is finishing.
 */
package com.symerex.android.instachat;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class LoadMessagesTask extends AsyncTask<Void, Void, Void> {

    final MainActivity activity;
    private final WeakReference<MainActivity> activityRef;

    public LoadMessagesTask(MainActivity mainActivity, MainActivity context) {
        activity = mainActivity;
        // Use a WeakReference to ensure the activity can be garbage collected
        activityRef = new WeakReference<MainActivity>(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.checkInManager.fetchMessages();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Checks the weakly held activity so no dialog is started for an activity that is closing.
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activity.checkInManager.showNextMessage();
        }
    }
}
