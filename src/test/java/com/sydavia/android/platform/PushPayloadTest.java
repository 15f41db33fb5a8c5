/*
 * Checks the push payload types: a Notification built from push extras, an Alert serialised to and
 * from JSON, and ServerMessageUtils dropping acknowledged messages. Missing or malformed fields
 * are expected to fall back to defaults rather than throw.
 */
package com.sydavia.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.sydavia.android.platform.json.Alert;
import com.sydavia.android.platform.json.Notification;
import com.sydavia.android.platform.json.ServerMessage;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPayloadTest {

    @Test
    public void notificationReadsPushExtrasAndItsAlert() {
        Bundle extras = new Bundle();
        // An expected id of 42 shows that only the part before the underscore counts.
        extras.putString("notification_id", "42_7");
        extras.putString("sender", "server");
        extras.putString("created", "1700000000");
        extras.putString("alert", "{\"type\":\"message\",\"title\":\"Hi\",\"body\":\"Photo\"}");
        Notification notification = new Notification(extras);

        assertEquals(42, notification.getIDInt());
        assertEquals(1700000000L, notification.created);
        assertEquals("Hi", notification.getAlert().title);
        // The alert JSON has no priority, so 1 is the default.
        assertEquals(1, notification.getAlert().priority);
        // A missing route reads as an empty string, not null.
        assertEquals("", notification.route);
    }

    @Test
    public void idWithoutUnderscoreIsWholeAndUnparsableOrMissingIsZero() {
        Notification notification = new Notification(new Bundle());
        assertEquals(0, notification.getIDInt());
        assertEquals(0, notification.created);
        assertEquals(1, notification.getAlert().priority);
        notification.notification_id = "42";
        assertEquals(42, notification.getIDInt());
        // A non-numeric part before the underscore gives 0 instead of an exception.
        notification.notification_id = "x_42";
        assertEquals(0, notification.getIDInt());
    }

    @Test
    public void alertSurvivesARoundTripAndMalformedJsonGivesNull() throws Exception {
        Alert alert = new Alert();
        alert.title = "Hi";
        alert.priority = 3;
        Notification notification = new Notification();
        notification.setAlert(alert);

        Bundle extras = new Bundle();
        extras.putString("alert", alert.toJson());
        Alert back = new Notification(extras).getAlert();
        assertEquals("Hi", back.title);
        assertEquals(3, back.priority);
        // The JSON form must not nest a serialised copy of the alert under "alertjson".
        assertFalse(new JSONObject(alert.toJson()).has("alertjson"));
        assertNull(Alert.fromJson("{not json"));
    }

    @Test
    public void removeAcknowledgedDropsReadIdsButZeroAndSorts() throws Exception {
        ArrayList<ServerMessage> messages = new ArrayList<ServerMessage>();
        for (int id : new int[] {5, 2, 0, 9, 3, 1}) {
            messages.add(new ServerMessage(new JSONObject().put("message_id", id)));
        }
        ArrayList<Integer> left = new ArrayList<Integer>();
        // With 3 as the last read id, ids 1, 2 and 3 go while 0 stays, and the rest come back
        // sorted, so [5, 2, 0, 9, 3, 1] becomes [0, 5, 9].
        for (ServerMessage message : ServerMessageUtils.removeAcknowledged(messages, 3)) {
            left.add(message.message_id);
        }
        assertEquals("[0, 5, 9]", left.toString());
    }
}
