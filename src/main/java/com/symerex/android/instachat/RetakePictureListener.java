/*
 * Click handler that logs a retake event at warn level and returns the activity to its capture
 * state through setCaptureState.
 */
package com.symerex.android.instachat;

import android.util.Log;
import android.view.View;

class RetakePictureListener implements View.OnClickListener {

    final MainActivity activity;

    RetakePictureListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        activity.logEvent("retake_picture", "retake", Log.WARN);
        activity.setCaptureState();
    }
}
