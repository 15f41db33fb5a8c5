package com.symerex.android.instachat;

import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class CameraSwitchListener implements View.OnClickListener {

    final MainActivity activity;

    CameraSwitchListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {

        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 1) {
            // Only ids 0 and 1 alternate. cameraId changes before opening, whether or not
            // openCamera succeeds.
            int tempCameraId = (activity.cameraId == 0) ? 1 : 0;
            activity.cameraId = tempCameraId;
            if (activity.openCamera(tempCameraId)) {
                activity.preview.restartPreview(activity.camera);
                activity.updateFlashButton();
            }
        }

        FrameLayout fl = (FrameLayout) activity.findViewById(R.id.camera_preview);
        RelativeLayout previewFrame = (RelativeLayout) activity.findViewById(R.id.preview);

        // Runs even on single-camera devices, where the camera is left as it was.
        activity.updateFlashIcon();
    }
}
