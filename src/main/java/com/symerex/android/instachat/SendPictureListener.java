/*
 * Click handler that logs a send event and asks the edit fragment to share the current image.
 */
package com.symerex.android.instachat;

import android.view.View;

class SendPictureListener implements View.OnClickListener {

    final MainActivity activity;

    SendPictureListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        activity.logEvent("send_picture", "send", 1);
        activity.editFragment.shareImage();
    }
}
