/*
 * Starts a capture on click by asking the activity's camera to autofocus; the AutoFocusListener
 * created here then takes the picture.
 */
package com.symerex.android.instachat;

import android.view.View;

class CaptureClickListener implements View.OnClickListener {

    final MainActivity activity;

    CaptureClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {

        // focus, then take the picture
        activity.camera.autoFocus(new AutoFocusListener(this));

    }
}
