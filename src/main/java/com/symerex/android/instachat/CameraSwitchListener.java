/*
 * Click handler that swaps the activity between camera ids 0 and 1 when the device has more than
 * one camera, reopens that camera, restarts the preview on it and refreshes the flash controls.
 */
package com.symerex.android.instachat;

import android.hardware.Camera;
import android.view.View;

class CameraSwitchListener implements View.OnClickListener {

    final MainActivity activity;

    CameraSwitchListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {

        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 1) {
            // Any id other than 0 maps to 0, so with three cameras an active id 2 switches to 0,
            // not 1.
            int tempCameraId = (activity.cameraId == 0) ? 1 : 0;
            // The id is stored before openCamera runs, so it changes even if opening fails.
            activity.cameraId = tempCameraId;
            if (activity.openCamera(tempCameraId)) {
                activity.preview.restartPreview(activity.camera);
                activity.updateFlashButton();
            }
        }

        // Runs on every click, including single-camera devices and failed opens.
        activity.updateFlashIcon();
    }
}
