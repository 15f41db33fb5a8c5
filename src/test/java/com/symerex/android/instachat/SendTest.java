package com.symerex.android.instachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.ApiServer;

/**
 * Native graphics give real pixel data, and the colour checks on the sent image depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sendUploadsTheThumbnailAndSharesTheCaptionedPhotoToMessenger() throws Exception {
        installMessenger();
        File uploads = folder.newFolder();
        // Writes each registersend upload, along with its fields as a .properties file, into the
        // temporary uploads folder.
        ApiServer server = Harness.server(new File("stubs/server/messages.json"), uploads);
        try {
            MainActivity main = editedPhoto(null, "Hi there");
            // The local thumbnail path; its file name is also the name the upload is stored under
            // on the server side.
            File thumbnail = AppUtils.getOutputFile(1, main, main.getString(R.string.thumbnail_image_name));
            // Read before the click; the caption bar's top margin is used below to probe a pixel
            // just inside the bar.
            int barTop = ((RelativeLayout.LayoutParams) main.editFragment.editText.getLayoutParams()).topMargin;
            main.captureButton.performClick();

            assertEquals(MainViewState.MainViewCaptureState, main.viewState);
            ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(1, share.requestCode);
            assertEquals(Intent.ACTION_SEND, share.intent.getAction());
            assertEquals("com.facebook.orca", share.intent.getPackage());
            // The shared file's path comes from the EXTRA_STREAM uri; its width serves for both
            // axes below, so the test expects a square image.
            Bitmap sent = BitmapFactory.decodeFile(((Uri) share.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            int size = sent.getWidth();
            // The top-left is expected to be red, even though the captured JPEG is blue on its
            // left half.
            assertTrue(Harness.isRed(sent.getPixel(5, 5)));
            assertTrue(Color.red(sent.getPixel(5, barTop + 5)) < 160);
            // Probed three pixels in from the right edge and above the edit fragment's bottom
            // margin, where a green mark is expected.
            int watermark = sent.getPixel(size - 3, size - main.editFragment.bottomMargin - 3);
            assertTrue(Color.green(watermark) > 100 && Color.red(watermark) < 60);

            File stored = new File(uploads, thumbnail.getName());
            // The upload is asynchronous, so this waits until the server has written the fields
            // file and the app has deleted its local thumbnail, up to Harness.await's 10 s limit.
            Harness.await(() -> new File(uploads, thumbnail.getName() + ".properties").exists() && !thumbnail.exists());
            assertEquals(100, BitmapFactory.decodeFile(stored.getPath()).getWidth());
            Properties fields = new Properties();
            try (FileInputStream in = new FileInputStream(new File(uploads, thumbnail.getName() + ".properties"))) {
                fields.load(in);
            }
            assertEquals("Hi there", fields.getProperty("text"));
            assertEquals("send", fields.getProperty("flow"));
            assertEquals("1", fields.getProperty("photo_reply"));
        } finally {
            // Stopped in finally, so the fixed port is free for the next test even when an
            // assertion fails.
            server.stop();
        }
    }

    @Test
    public void inReplyModeThePhotoGoesBackToMessenger() throws Exception {
        installMessenger();
        MainActivity main = editedPhoto(CameraScreenTest.messengerIntent("IS_REPLY"), "");
        main.captureButton.performClick();

        // In reply mode the screen finishes instead of sharing, and returns RESULT_OK with a data
        // uri whose path must decode as an image.
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(BitmapFactory.decodeFile(shadowOf(main).getResultIntent().getData().getPath()) != null);
    }

    /**
     * Starts the screen with the given intent, captures a 640x480 JPEG that is blue on the left
     * and red on the right, presses tick to edit, and fills in the caption.
     */
    private static MainActivity editedPhoto(Intent launch, String caption) throws Exception {
        MainActivity main = Harness.startMain(launch);
        Harness.capture(main, Harness.jpeg(640, 480, Color.BLUE, Color.RED));
        main.tickButton.performClick();
        main.editFragment.editText.setVisibility(android.view.View.VISIBLE);
        main.editFragment.editText.setText(caption);
        return main;
    }

    /**
     * Messenger, the host app that receives the share: its package and its protocol versions. Its
     * signature is not checked on a debuggable app on a generic (emulator) build.
     */
    private static void installMessenger() {
        // The brand and the debuggable flag together are what let the bare PackageInfo below,
        // which carries no signature, count as the installed share target.
        org.robolectric.shadows.ShadowBuild.setBrand("generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        // Registers MessengerVersions under this authority, so that queries to it reach the
        // provider below.
        Robolectric.buildContentProvider(MessengerVersions.class).create("com.facebook.orca.provider.MessengerPlatformProvider");
    }

    public static class MessengerVersions extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its uri or arguments, gets the same single row in one version
            // column.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20150314});
            return versions;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
