/*
 * Tests MainActivity's camera screen under Robolectric, with DeviceCamera shadowing
 * android.hardware.Camera. Most tests launch through Harness.startMain and find the screen in
 * capture state with a camera open; the others install their own set of cameras with
 * DeviceCamera.install before building the activity. The tests follow the screen from its launch
 * mode through the capture, confirm and edit states. They also check flash cycling, camera
 * flipping, preview sizing, EXIF rotation and mirroring of front-camera photos, and the toasts
 * shown when no camera works. Logged events are found through the EventLogger tag.
 */
package com.symerex.android.instachat;

import static com.symerex.android.instachat.Harness.drawableId;
import static com.symerex.android.instachat.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen: its start in each mode, capture, confirm and edit states, flash and flip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    @Test
    public void plainLaunchOpensTheFrontCameraInSendModeWithASquarePreview() {
        MainActivity main = Harness.startMain(null);

        assertEquals(SendMode.Send, main.mode);
        assertTrue(shown(main.instructionView));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, main.cameraId);
        int width = main.getResources().getDisplayMetrics().widthPixels;
        // The preview is square: its height equals the screen width.
        assertEquals(width, main.findViewById(R.id.preview).getHeight());
        assertEquals(MainViewState.MainViewCaptureState, main.viewState);
        assertTrue(shown(main.captureButton) && !shown(main.tickButton) && !shown(main.watermarkButton));
        // The launch mode is logged as a start_flow event whose info is the mode name.
        assertTrue(loggedEvent("start_flow: send"));
    }

    @Test
    public void reminderAndMessengerLaunchesPickTheirModes() {
        // The notification flag selects Reminder mode, which keeps the instructions visible like a
        // plain launch.
        Intent reminder = new Intent().putExtra("ARG_FROM_NOTIFICATION", true);
        MainActivity main = Harness.startMain(reminder);
        assertEquals(SendMode.Reminder, main.mode);
        assertTrue(shown(main.instructionView));

        for (String flag : new String[] {"IS_COMPOSE", "IS_REPLY"}) {
            main = Harness.startMain(messengerIntent(flag));
            // Compose and Reply launches hide the instructions, and only the IS_REPLY flag gives
            // Reply.
            assertEquals(flag.equals("IS_REPLY") ? SendMode.Reply : SendMode.Compose, main.mode);
            assertFalse(shown(main.instructionView));
            assertTrue(loggedEvent("start_flow: " + main.getModeName()));
        }
    }

    /**
     * Builds a launch as a messaging platform thread sends it: a PICK intent with the platform
     * category and app-link data whose nested "extras" bundle carries the flag.
     */
    static Intent messengerIntent(String flag) {
        Bundle extras = new Bundle();
        extras.putBoolean("com.facebook.orca.extra." + flag, true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        return new Intent(Intent.ACTION_PICK).addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLink);
    }

    @Test
    public void withoutAFrontCameraTheBackOneOpensAndStaysOnAFlipAndAResume() {
        // Only a back camera exists, at id 0, so the screen must fall back to it instead of the
        // front camera.
        DeviceCamera.install(true, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraId);
        assertEquals(MainViewState.MainViewCaptureState, main.viewState);
        main.rightButton.performClick();
        // A flip with only one camera is expected to keep the open camera rather than release it.
        assertFalse(((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(main.camera)).isReleased());
        // Pausing and resuming must reopen the same back camera, not retry the missing front one.
        controller.pause().resume();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraId);
        assertTrue(main.camera != null);
    }

    @Test
    public void aCameraWithoutA4To3PreviewSizeUsesAnother() {
        DeviceCamera.install(true, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera front = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        ShadowCamera.ShadowParameters sizes = org.robolectric.shadow.api.Shadow.extract(front.getParameters());
        // Resetting the list and adding only 1280x720 leaves no 4:3 size, so the preview takes a
        // 16:9 shape: for a 1080 px wide screen, height = 1080 * 16 / 9 = 1920.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 720);
        // The parameters changed above live in ShadowCamera's static per-id table, which install
        // clears, so they still apply when the activity opens this id again.
        front.release();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        int width = main.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width * 16 / 9, main.preview.getMeasuredHeight());
        // Restarting the preview on the open camera must mark it ready again.
        main.preview.restartPreview(main.camera);
        assertTrue(main.previewReady);
    }

    @Test
    public void noCameraOrOneThatFailsShowsAToast() {
        // Without the camera feature, creation stops at the camera-required toast.
        DeviceCamera.install(false);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("This app requires a camera", ShadowToast.getTextOfLatestToast());

        // The feature is present but no camera is installed, so DeviceCamera.open throws and the
        // activity shows the failure toast without entering any view state.
        DeviceCamera.install(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Failed to open Camera", ShadowToast.getTextOfLatestToast());
        assertNull(main.viewState);
    }

    @Test
    public void captureShowsTheMirroredFrontCameraPhotoInConfirmState() throws Exception {
        MainActivity main = Harness.startMain(null);
        main.captureButton.performClick();
        // The wait toast shows that capture is refused until the preview is ready.
        assertEquals("Please wait while preview is loading.", ShadowToast.getTextOfLatestToast());

        Harness.capture(main, Harness.jpeg(640, 480, Color.RED, Color.BLUE));

        assertTrue(shown(main.tickButton) && shown(main.crossButton) && !shown(main.captureButton));
        Bitmap photo = ((BitmapDrawable) main.editFragment.imageView.getDrawable()).getBitmap();
        int width = main.getResources().getDisplayMetrics().widthPixels;
        // The photo is cropped to a width-by-width square, and red ends up on the right side, so
        // the front-camera picture is mirrored.
        assertEquals(width, photo.getWidth());
        assertEquals(width, photo.getHeight());
        assertFalse(Harness.isRed(photo.getPixel(5, width / 2)));
        assertTrue(Harness.isRed(photo.getPixel(width - 5, width / 2)));
    }

    @Test
    public void captureTurnsThePhotoByItsExifOrientation() throws Exception {
        MainActivity main = Harness.startMain(null);
        // Flipping to the back camera first checks the rotation without the front camera's
        // mirroring.
        main.rightButton.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        File file = File.createTempFile("exif", ".jpg");
        Files.write(file.toPath(), Harness.jpeg(480, 640, Color.RED, Color.BLUE));
        ExifInterface exif = new ExifInterface(file.getPath());
        // Marks a portrait 480x640 image as rotated by 90 degrees; after the turn the assertions
        // expect red at the top and not at the bottom.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Harness.capture(main, Files.readAllBytes(file.toPath()));

        Bitmap photo = ((BitmapDrawable) main.editFragment.imageView.getDrawable()).getBitmap();
        assertTrue(Harness.isRed(photo.getPixel(photo.getWidth() / 4, 5)));
        assertFalse(Harness.isRed(photo.getPixel(photo.getWidth() / 4, photo.getHeight() - 5)));
    }

    @Test
    public void tickEditsCrossAndBackReturnToCaptureAndBackThenLeaves() {
        MainActivity main = Harness.startMain(null);
        // setConfirmState reaches confirm state without a capture, so the buttons can be checked
        // without a photo.
        main.setConfirmState();
        main.tickButton.performClick();

        assertEquals(MainViewState.MainViewEditState, main.viewState);
        // In edit state the left button becomes retake, the right one text, and the capture button
        // send.
        assertEquals(R.drawable.retake_btn, drawableId(main.leftButton));
        assertEquals(R.drawable.text_btn, drawableId(main.rightButton));
        assertEquals(R.drawable.send_button_states, drawableId(main.captureButton));
        assertTrue(shown(main.watermarkButton) && !shown(main.tickButton));

        // Back in edit state is a retake: it returns to capture state and logs retake_picture with
        // null info.
        main.onBackPressed();
        assertEquals(MainViewState.MainViewCaptureState, main.viewState);
        assertEquals(R.drawable.capture_button_toogle_states, drawableId(main.captureButton));
        assertTrue(loggedEvent("retake_picture: null"));

        main.setConfirmState();
        // Cross leaves confirm state; a second back, now in capture state, finishes the activity.
        main.crossButton.performClick();
        assertTrue(shown(main.captureButton) && !shown(main.tickButton) && !shown(main.crossButton));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void flashCyclesOnOffAutoWithItsIcon() {
        MainActivity main = Harness.startMain(null);
        assertTrue(shown(main.leftButton));
        // Flash starts at auto, and each click moves on to on, off and auto again, with the icon
        // following the mode.
        assertEquals(R.drawable.flash_auto, drawableId(main.leftButton));

        String[] modes = {"on", "off", "auto"};
        int[] icons = {R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_auto};
        for (int i = 0; i < modes.length; i++) {
            main.leftButton.performClick();
            assertEquals(modes[i], main.camera.getParameters().getFlashMode());
            assertEquals(icons[i], drawableId(main.leftButton));
        }
    }

    @Test
    public void flashButtonHidesWithoutFlashOnAndACaptureStillTakesThePhoto() throws Exception {
        MainActivity main = Harness.startMain(null);
        // setSupportedFlashModes with no arguments leaves the camera without flash modes, so
        // showCaptureState hides the flash button as INVISIBLE, keeping its place in the layout.
        noFlash(main.camera);
        main.showCaptureState();
        assertEquals(View.INVISIBLE, main.leftButton.getVisibility());

        // No assertion follows: the capture only has to finish without throwing when flash is
        // unsupported.
        Harness.capture(main, Harness.jpeg(640, 480, Color.RED, Color.BLUE));
    }

    @Test
    public void flipReleasesTheCameraAndOpensTheOtherOne() {
        MainActivity main = Harness.startMain(null);
        Camera front = main.camera;
        main.rightButton.performClick();

        // The old front camera is released before the back one opens, and the new Camera object is
        // a different one.
        assertTrue(((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(front)).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraId);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(main.camera != front);
    }

    @Test
    public void flipShowsTheOtherCamerasFlashModeOrHidesItsButton() {
        MainActivity main = Harness.startMain(null);
        // Flash on the front camera is set to on, yet after a flip the back camera shows auto, so
        // each camera's own mode is read rather than carried over.
        main.leftButton.performClick();
        main.rightButton.performClick();
        assertEquals(R.drawable.flash_auto, drawableId(main.leftButton));

        // Removes flash from the front camera's stored parameters before flipping back to it,
        // which must hide the flash button.
        noFlash(Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT));
        main.rightButton.performClick();
        assertEquals(View.INVISIBLE, main.leftButton.getVisibility());
    }

    /**
     * Looks for an exact message among the EventLogger tag's entries, which EventLogger writes as
     * "event: info".
     */
    static boolean loggedEvent(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** The device's camera lists no flash modes. */
    private static void noFlash(Camera camera) {
        // The edited parameters are set back on the camera so that the camera no longer lists
        // flash modes.
        Camera.Parameters params = camera.getParameters();
        ((ShadowCamera.ShadowParameters) org.robolectric.shadow.api.Shadow.extract(params)).setSupportedFlashModes();
        camera.setParameters(params);
    }
}
