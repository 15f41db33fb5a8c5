/*
 * Models a notification alert that Gson converts to and from JSON by field name. toJson caches its
 * output in a transient field, which Gson leaves out of the JSON. fromJson returns null when the
 * text is malformed.
 */
package com.sydavia.android.platform.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class Alert {
    public String type;
    public String view;
    /**
     * Used when the JSON gives no priority, because Gson leaves field initializers in place for
     * absent keys.
     */
    public int priority = 1;
    public String title;
    public String title_loc_key;
    public String title_loc_args;
    public String body;
    public String body_loc_key;
    public String body_loc_args;
    public String view_loc_key;
    public String cancel;
    public String cancel_loc_key;

    private transient String alertjson;

    @Override
    public String toString() {
        return type + " " + title + " " + body;
    }

    public String toJson() {
        Gson gson = new Gson();
        alertjson = gson.toJson(this, Alert.class);
        return alertjson;
    }

    public static Alert fromJson(String alert) {
        Gson gson = new Gson();
        Alert alertobj = null;
        try {
            alertobj = gson.fromJson(alert, Alert.class);
        } catch (JsonSyntaxException e) {
        }
        return alertobj;
    }
}
