/*
 * Receives the JPEG bytes from the camera, picks an output file and starts SavePictureTask, which
 * writes, decodes and orients the picture for review. The preview is stopped first. If no output
 * file is available, previewReady is set back so the user can capture again; otherwise
 * SavePictureTask resets it after the picture is displayed. deleteFileAsync removes the temporary
 * file off the UI thread.
 */
package com.symerex.android.instachat;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.io.File;

public class PhotoCaptureCallback implements Camera.PictureCallback {
    public boolean capturing;
    public AsyncTask saveTask;
    EditImageFragment reviewFragment;
    MainActivity activity;
    private Context context;
    public PhotoCaptureCallback(Context c, MainActivity mainActivity) {
        context = c;
        activity = mainActivity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Stopping the preview keeps the captured frame on screen while the picture is saved.
        camera.stopPreview();
        String imageName = context.getResources().getString(R.string.image_name);
        File outputFile = AppUtils.getOutputFile(AppUtils.MEDIA_TYPE_IMAGE, context, imageName);

        if (outputFile == null) {
            activity.previewReady = true;
            return;
        }

        // Looked up here so SavePictureTask's onPostExecute can hand the finished bitmap to it.
        reviewFragment = (EditImageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.image_review_fragment);

        capturing = false;
        // The running task is kept in saveTask.
        saveTask = new SavePictureTask(this, data, outputFile, camera).execute();
    }

    final void deleteFileAsync(File file) {
        new Thread(new DeleteFileRunnable(this, file)).start();
    }
}
