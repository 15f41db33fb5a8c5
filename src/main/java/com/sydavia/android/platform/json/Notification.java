/*
 * Models a push notification, built from a message Bundle or left empty for Gson. The alert is
 * kept as a JSON string so that it serializes with the notification. getAlert parses that string
 * once into an Alert and caches the result. setAlert updates both forms together.
 */
package com.sydavia.android.platform.json;

import android.os.Bundle;

public class Notification {
    public String notification_id;
    public String sender;
    public String route;
    public String data;
    public long created;
    private String alert;
    private transient Alert alertobj = null;
    public String ref;

    public Notification() {
    }

    public Notification(Bundle extras) {
        notification_id = extras.getString("notification_id");
        sender = extras.getString("sender");
        // A missing extra gives 0, but a value that is present and not numeric makes
        // Long.parseLong throw.
        created = Long.parseLong(extras.getString("created", "0"));
        // "{}" parses to an Alert with default values, so getAlert has an object to return.
        alert = extras.getString("alert", "{}");
        route = extras.getString("route", "");
        data = extras.getString("data", "");
        ref = extras.getString("ref", "");
    }

    public int getIDInt() {
        int idint = 0;
        if (notification_id != null) {
            try {
                // The number before the first underscore is taken, so "42_abc" gives 42. An id
                // without an underscore is parsed whole, and a non-numeric or null id gives 0.
                int pos = notification_id.indexOf('_');
                if (pos >= 0) {
                    String str = notification_id.substring(0, pos);
                    idint = Integer.parseInt(str);
                } else {
                    idint = Integer.parseInt(notification_id);
                }
            } catch (NumberFormatException e) {
                idint = 0;
            }
        }
        return idint;
    }

    public Alert getAlert() {
        if (alertobj != null) {
            return alertobj;
        }
        // If parsing fails, fromJson returns null and the next call tries to parse again.
        alertobj = Alert.fromJson(alert);
        return alertobj;
    }

    public void setAlert(Alert alert) {
        alertobj = alert;
        // Keeps the serialized string in step with the object, so the Gson output carries the new
        // alert.
        this.alert = alertobj.toJson();
    }

    @Override
    public String toString() {
        return "id: " + notification_id + ", sender: " + sender + ", route: " + route + " data: " + data
                + ", created: " + created + ", ref: " + ref + ", alert: " + getAlert();
    }
}
