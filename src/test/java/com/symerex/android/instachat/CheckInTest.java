/*
 * Tests the check-in flow and device naming. A stub server serves two unread messages out of id
 * order, and the test expects the activity to show them as alert dialogs, lowest id first, to open
 * a message's link from its positive button, and to show neither one on a later launch. The
 * device-name test expects the manufacturer to be capitalised and not repeated when the model
 * already starts with it.
 */
package com.symerex.android.instachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CheckInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsEachUnreadMessageOnceInIdOrder() throws Exception {
        File messages = folder.newFile("messages.json");
        // Ids 2 then 1 on purpose; message 1 has a button label and a link, message 2 leaves both
        // empty.
        Files.write(messages.toPath(), ("[{\"message_id\":2,\"text\":\"Second\",\"ok_text\":\"\",\"ok_url\":\"\",\"image_url\":\"\"},"
                + "{\"message_id\":1,\"text\":\"First\",\"ok_text\":\"Open\",\"ok_url\":\"http://example.com/first\",\"image_url\":\"\"}]")
                .getBytes(StandardCharsets.UTF_8));
        ApiServer server = Harness.server(messages, folder.newFolder());
        try {
            MainActivity main = Harness.startMain(null);
            // The test waits for a dialog to appear before reading it.
            Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("First", shadowOf(first).getMessage().toString());
            assertEquals("Open", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent browser = shadowOf(main).getNextStartedActivity();
            // The positive button opens the message's link and then moves on to the next unread
            // message.
            assertEquals("http://example.com/first", browser.getDataString());
            Harness.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Second", shadowOf(second).getMessage().toString());
            // An empty ok_text falls back to the label "OK".
            assertEquals("OK", second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Dismissing the last dialog with the negative button opens no further dialog.
            assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());

            ShadowAlertDialog.reset();
            // A second launch must find no unread messages and show no dialog, since both were
            // shown once already.
            MainActivity next = Harness.startMain(null);
            Harness.await(() -> next.checkInManager.messages != null);
            ShadowLooper.idleMainLooper();
            assertEquals(0, next.checkInManager.messages.size());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceModelNamesTheManufacturerOnce() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", AppUtils.getDeviceName());
        // A model that already starts with the manufacturer, in any case, does not get it a second
        // time.
        ShadowBuild.setModel("acme X1");
        assertEquals("Acme X1", AppUtils.getDeviceName());
    }
}
