/*
 * Click handler that logs a watermark button event at warn level and toggles the watermark on the
 * edit fragment.
 */
package com.symerex.android.instachat;

import android.util.Log;
import android.view.View;

class WatermarkClickListener implements View.OnClickListener {
    final MainActivity activity;

    WatermarkClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        activity.logEvent("button", "watermark", Log.WARN);
        activity.editFragment.toggleWatermark();

    }
}
