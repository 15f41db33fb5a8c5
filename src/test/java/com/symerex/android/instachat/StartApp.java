package com.symerex.android.instachat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;

/**
 * Starts the app as a user would, on a Robolectric device with a back and a front camera, against
 * the API server stand-in: the splash, then after its second the camera screen. Each screen is
 * saved as a PNG under target/. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceCamera.install(true, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Uploads land in target/uploads, relative to the working directory; the server is stopped
        // in finally so that its port is released.
        ApiServer server = Harness.server(new File("stubs/server/messages.json"), new File("target/uploads"));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            save(splash, "target/start-splash.png");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The intent the splash started after its second; the camera screen below is built
            // from exactly this intent.
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getShortClassName());

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The screenshot waits until the check-in messages field has been set, and the run
            // fails after 10 s.
            Harness.await(() -> main.checkInManager.messages != null);
            save(main, "target/start-main.png");
            System.out.println("Camera screen state: " + main.viewState + ", mode: " + main.getModeName());
            // Prints each id's entry name and whether the view is VISIBLE; INVISIBLE and GONE both
            // print as hidden.
            for (int id : new int[] {R.id.button_left, R.id.button_right, R.id.button_capture, R.id.button_tick,
                    R.id.button_cross, R.id.button_watermark, R.id.instruction}) {
                View view = main.findViewById(id);
                System.out.println("  " + main.getResources().getResourceEntryName(id) + ": "
                        + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Draws the laid-out decor view into a bitmap of its size and writes it as a lossless PNG; the
     * folder must already exist, since FileOutputStream does not create it.
     */
    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
