package com.symerex.android.instachat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stubs.ApiServer;

/** What the tests share: the app started on a device, waiting for its threads, test pictures. */
final class Harness {
    private Harness() {
    }

    /** The camera screen, opened by the given intent (null for a plain launch), on a device with a back and a front camera. */
    static MainActivity startMain(Intent intent) {
        DeviceCamera.install(true, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A JPEG whose left half and right half have the given colours. */
    static byte[] jpeg(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    static int drawableId(View view) {
        Drawable background = view.getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the preview ready, as its surface does once it has a size, then presses capture with
     * the camera giving this JPEG, and waits for confirm state.
     */
    static void capture(MainActivity main, byte[] jpeg) throws Exception {
        main.preview.restartPreview(main.camera);
        DeviceCamera.jpeg = jpeg;
        main.captureButton.performClick();
        await(() -> main.viewState == MainViewState.MainViewConfirmState);
    }

    static ApiServer server(File messages, File uploads) throws IOException {
        ApiServer server = new ApiServer(ApiServer.PORT, messages, uploads);
        server.start();
        return server;
    }
}
