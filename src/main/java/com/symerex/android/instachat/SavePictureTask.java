/*
 * Turns the raw camera JPEG into an upright bitmap off the UI thread, then hands it to the review
 * screen. doInBackground writes the bytes to a file, reads the EXIF orientation, decodes the file
 * as ARGB_8888, rotates it and mirrors front-camera shots. onPostExecute shows the bitmap with its
 * file, deletes the file asynchronously, sets the activity's confirm state, marks the preview
 * ready and restarts the preview.
 */
package com.symerex.android.instachat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SavePictureTask extends AsyncTask<Void, Void, Bitmap> {
    final PhotoCaptureCallback owner;
    byte[] data;
    File file;
    Camera camera;

    public SavePictureTask(PhotoCaptureCallback photoCaptureCallback, byte[] data, File file,Camera camera) {
        owner = photoCaptureCallback;
        this.data = data;
        this.file = file;
        this.camera = camera;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        int exifOrientation = -1;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

            ExifInterface exif = new ExifInterface(file.toString());
            exifOrientation = exif.
                    getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
            // The byte array is released before the full bitmap decode, so both need not be held
            // at once. Until then it is what the catch below decodes.
            data = null;
        } catch (IOException e) {
            // If the write or the EXIF read fails, the bytes in memory are decoded directly,
            // skipping rotation and mirroring.
            return AppUtils.decodeBitmap(data);
        }

        // Asks the VM to reclaim the released byte array before the large full-size decode.
        System.gc();

        // pictures from the front camera get mirrored
        boolean flipX = (owner.activity.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        float orientationDegrees = 0;
        // Only the three rotation tags map to degrees; undefined, normal and flipped values leave
        // the angle at 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientationDegrees = 270;
                break;
            default:
                break;
        }

        // rotate and possibly mirror entire bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 takes 4 bytes per pixel, so a 3264x2448 picture needs about 32 MB.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Decoded from the file, not the byte array, because the array has already been released.
        Bitmap bitmapPicture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        Bitmap orientedBitmap = AppUtils.rotateAndMirror(bitmapPicture, orientationDegrees, flipX);

        System.gc();
        return orientedBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmapPicture) {
        // display the image
        owner.reviewFragment.setImage(bitmapPicture, file);
        // schedule original file for deletion
        owner.deleteFileAsync(file);
        owner.activity.setConfirmState();
        // Setting previewReady back to true lets AutoFocusListener take the next picture.
        owner.activity.previewReady = true;
        if (camera != null)
            camera.startPreview();

    }
}
