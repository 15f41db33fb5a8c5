/*
 * Cycles the current camera's flash mode on each click, from on to off, off to auto and auto to
 * on, then writes the parameters back and refreshes the flash icon.
 */
package com.symerex.android.instachat;

import android.hardware.Camera;
import android.view.View;

class FlashToggleListener implements View.OnClickListener {

    final MainActivity activity;

    FlashToggleListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {

        // cycle the flash mode: on -> off -> auto -> on
        Camera.Parameters params = activity.camera.getParameters();
        // Any other mode, such as torch, is left as it is, although the parameters are still
        // written back.
        if (params.getFlashMode().equals(
                Camera.Parameters.FLASH_MODE_ON)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else if (params.getFlashMode().equals(
                Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        } else if (params.getFlashMode().equals(
                Camera.Parameters.FLASH_MODE_AUTO)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }
        // Changes to the Parameters object take effect only once they are passed to setParameters.
        activity.camera.setParameters(params);
        activity.updateFlashIcon();
    }
}
