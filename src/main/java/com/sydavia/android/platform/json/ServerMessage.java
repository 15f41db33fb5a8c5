/*
 * Reads a server message from a JSONObject. If a key is missing, the fields read before it stay
 * set and the rest keep their defaults. Messages order by ascending message_id, which is the order
 * ServerMessageUtils sorts them into.
 */
package com.sydavia.android.platform.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessage implements Comparable{
    public int message_id;
    public String text;
    public String ok_text;
    public String ok_url;
    public String image_url;

    public ServerMessage(JSONObject json) {
        try {
            message_id = json.getInt("message_id");
            text = json.getString("text");
            ok_text = json.getString("ok_text");
            ok_url = json.getString("ok_url");
            image_url = json.getString("image_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Object another) {
        // A non-ServerMessage compares as equal, so it is never reordered against messages.
        if (!(another instanceof ServerMessage))
            return 0;

        // The sign of the difference gives the order: ids 3 and 7 give -4, so 3 sorts first.
        return message_id - ((ServerMessage) another).message_id;
    }
}
