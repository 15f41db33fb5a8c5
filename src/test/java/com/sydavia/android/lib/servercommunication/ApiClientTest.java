/*
 * Exercises ApiClient against a local stub ApiServer that each test starts fresh from a stored
 * message file and an uploads folder, then stops afterwards. The tests cover recovery from clock
 * skew on signed calls, uploads that keep their text fields, the mapping of server and network
 * failures onto ServerException subclasses, the server's own signature check, and how the device
 * id persists. The client is rebuilt for each test, so an offset set in one test never reaches
 * another.
 */
package com.sydavia.android.lib.servercommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;
import java.util.SortedMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ApiClient client;

    @Before
    public void startServer() throws Exception {
        // Uploads land in target/uploads, the same folder the upload test later reads the stored
        // properties file from.
        server = new ApiServer(ApiServer.PORT, new File("stubs/server/messages.json"), new File("target/uploads"));
        server.start();
        client = new ApiClient(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signedCallRetriesOnceWithTheServersClock() throws Exception {
        // An hour behind: the test expects the signed call to recover by adopting the server's
        // clock and retrying, leaving an offset within a few seconds of zero.
        client.setTimeOffset(-3600);
        JSONObject answer = client.call("app.instachat.checkin", client.newParams());

        assertEquals(0, answer.getInt("error"));
        assertEquals(1, answer.getJSONArray("message").getJSONObject(0).getInt("message_id"));
        assertTrue(Math.abs(client.getTimeOffset()) < 5);
    }

    @Test
    public void uploadWithASkewedClockKeepsItsCaption() throws Exception {
        File photo = new File("target/uploads/caption.png");
        photo.getParentFile().mkdirs();
        // The content is a few arbitrary bytes; only the caption's round trip is checked.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff});
        SortedMap<String, String> params = client.newParams();
        params.put("text", "Привет");
        // A skewed clock forces the retry path on an upload, where the non-ASCII text field must
        // survive being sent a second time.
        client.setTimeOffset(-4000);

        JSONObject answer = client.requestObject("app.instachat.registersend", AuthRequirement.NOT_REQUIRED, params, photo.getPath());

        assertEquals(0, answer.getInt("error"));
        Properties stored = new Properties();
        // The stub stores each upload's form fields beside the file, in a properties file named
        // after it.
        try (InputStream in = new FileInputStream("target/uploads/caption.png.properties")) {
            stored.load(in);
        }
        assertEquals("Привет", stored.getProperty("text"));
    }

    @Test
    public void errorsMapToTheirExceptions() throws Exception {
        expect(RequestException.class, "No Method", () -> client.call("app.instachat.unknown", null));
        SortedMap<String, String> reserved = client.newParams();
        // "ts" is a reserved name here, so a caller supplying it is expected to get a
        // RequestException rather than an overwritten value.
        reserved.put("ts", "1");
        expect(RequestException.class, "Reserved Parameter", () -> client.call("app.instachat.checkin", reserved));
        expect(AuthException.class, "Token Required",
                () -> client.requestJson("app.instachat.checkin", AuthRequirement.REQUIRED, null, null));
        // With the server gone the connection fails, which must surface as NetworkException, not
        // RequestException.
        server.stop();
        expect(NetworkException.class, "IO Exception", () -> client.call("app.instachat.checkin", null));
    }

    @Test
    public void serverRefusesAWrongSignature() throws Exception {
        // This bypasses ApiClient so the timestamp can be current while the signature is bogus,
        // which isolates the signature check from clock skew.
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + ApiServer.PORT + "/api").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("method=app.instachat.checkin&ts=" + System.currentTimeMillis() / 1000 + "&sig=0").getBytes());
        }
        // The "\A" delimiter makes Scanner return the whole body as one token.
        String answer = new Scanner(post.getInputStream()).useDelimiter("\\A").next();
        assertEquals("error.auth", new JSONObject(answer).getString("error_code"));
    }

    @Test
    public void udidStaysTheSameAcrossLaunches() {
        // Clearing the singleton simulates a fresh launch; the second clear makes the next
        // getInstance read the id back from default shared preferences instead of memory.
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        String udid = SessionManager.getInstance(context).getUdid();
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);

        assertEquals(udid, SessionManager.getInstance(context).getUdid());
        assertEquals(udid, PreferenceManager.getDefaultSharedPreferences(context).getString("udid", null));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * Fails if the call returns normally; otherwise it compares the exact class, so a subclass or
     * superclass of the expected type also fails, and the exact message.
     */
    private static void expect(Class<? extends ServerException> type, String message, Call call) throws Exception {
        try {
            call.run();
            fail("no " + type.getSimpleName());
        } catch (ServerException e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }
}
