/*
 * Takes the picture once the camera reports that autofocus has finished, whatever the success flag
 * says, but only while the owning activity's preview is ready; it reaches the activity through the
 * capture listener that created it.
 */
package com.symerex.android.instachat;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;

class AutoFocusListener implements Camera.AutoFocusCallback {
    final CaptureClickListener listener;

    AutoFocusListener(CaptureClickListener captureClickListener) {
        listener = captureClickListener;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // previewReady guards against a second capture; it is cleared here and set back to true by
        // PhotoCaptureCallback or SavePictureTask after the shot is handled.
        if (listener.activity.previewReady) {
            listener.activity.logEvent("take_a_picture", "", Log.DEBUG);
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            listener.activity.camera.takePicture(null, null, listener.activity.pictureCallback);
            listener.activity.previewReady = false;
            listener.activity.instructionView.setVisibility(View.INVISIBLE);
        }
    }
}
