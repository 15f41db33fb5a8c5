/*
 * Drives CommService's intent handler directly under Robolectric, sending request intents whose
 * result receiver copies the result code and bundle into fields for the assertions. Before each
 * test, default shared preferences point the base URL at the local stub ApiServer. The tests cover
 * successful calls and file uploads, the error codes for unparsable parameters and unknown
 * methods, a host with no manifest meta-data, and rescheduling through AlarmManager when the
 * server cannot be reached.
 */
package com.sydavia.android.lib.servercommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Result code of the last delivery; request resets it to -1 so a test can tell that nothing
     * was delivered.
     */
    private int code;
    private Bundle answer;

    @Before
    public void setBaseUrl() {
        // This runs before each test, so every service instance built afterwards reads the stub's
        // address instead of a default.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SC_BASE_URL", "http://localhost:" + ApiServer.PORT + "/api").commit();
    }

    @Test
    public void callsAnswerThroughTheReceiverAndUploadsReachTheServer() throws Exception {
        File uploads = folder.newFolder();
        ApiServer server = new ApiServer(ApiServer.PORT, new File("stubs/server/messages.json"), uploads);
        server.start();
        try {
            Intent intent = call("app.instachat.checkin", "{\"flow\":\"send\"}", 3);
            assertEquals(200, code);
            assertEquals(0, new JSONObject(answer.getString("json")).getInt("error"));

            File photo = folder.newFile("photo.jpg");
            Files.write(photo.toPath(), new byte[] {1, 2, 3, (byte) 0xff});
            // The file path extra turns the call into an upload; the test then compares the bytes
            // the stub stored with those of the source file.
            intent = request("app.instachat.registersend", "{\"text\":\"hi\"}", 3).putExtra("commservice_file", photo.getPath());
            handle(intent);
            assertEquals(200, code);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(uploads, "photo.jpg").toPath()));

            // Parameters that are not JSON are expected to yield 501 and an unknown method 503,
            // both delivered through the receiver rather than thrown.
            call("app.instachat.registersend", "not json", 3);
            assertEquals(501, code);
            call("app.instachat.unknown", "{}", 3);
            assertEquals(503, code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aHostWithoutMetaDataStillCalls() throws Exception {
        // Setting the application meta-data to null checks that the service still calls when the
        // host declares none.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        ApiServer server = new ApiServer(ApiServer.PORT, new File("stubs/server/messages.json"), folder.newFolder());
        server.start();
        try {
            call("app.instachat.checkin", "{}", 3);
            assertEquals(200, code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void networkErrorsRetryLaterUntilNoneAreLeft() {
        // No server is started, so the call fails; with 2 retries left the service is expected to
        // schedule one retry about five seconds out and deliver no result yet.
        call("app.instachat.checkin", "{}", 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        long delay = retry.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 4000 && delay <= 6000);
        // The alarm's pending intent carries the same request, with the retry count lowered from 2
        // to 1.
        Intent again = shadowOf(retry.operation).getSavedIntent();
        assertEquals(1, again.getIntExtra("commservice_retries", 0));
        assertEquals(-1, code);

        // Handling the retried intent fails again; with no retries left the receiver gets 504 and
        // the method name.
        handle(again);
        assertEquals(504, code);
        assertEquals("app.instachat.checkin", answer.getString("method"));
    }

    /**
     * Builds and handles a request in one step and returns the intent for later inspection.
     */
    private Intent call(String method, String params, int retries) {
        Intent intent = request(method, params, retries);
        handle(intent);
        return intent;
    }

    private Intent request(String method, String params, int retries) {
        code = -1;
        // A ResultReceiver with a null handler runs onReceiveResult on the thread that sends the
        // result, so code and answer are set by the time handle returns.
        return new Intent(context, CommService.class).setAction("commservice_method")
                .putExtra("commservice_rpc_name", method)
                .putExtra("commservice_json_params", params)
                .putExtra("commservice_retries", retries)
                .putExtra("commservice_result_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code = resultCode;
                        answer = resultData;
                    }
                });
    }

    private void handle(Intent intent) {
        // The service is created but not started, and onHandleIntent is called directly, so each
        // request is handled on the test thread.
        Robolectric.buildIntentService(CommService.class, intent).create().get().onHandleIntent(intent);
    }
}
