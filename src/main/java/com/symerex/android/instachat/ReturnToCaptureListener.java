/*
 * Click handler that logs a retake event at warn level and returns the activity to capture through
 * showCaptureState.
 */
package com.symerex.android.instachat;

import android.util.Log;
import android.view.View;

class ReturnToCaptureListener implements View.OnClickListener {

    final MainActivity activity;

    ReturnToCaptureListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        activity.logEvent("retake_picture", "retake", Log.WARN);
        activity.showCaptureState();
    }
}
