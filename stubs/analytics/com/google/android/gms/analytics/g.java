/*
 * Stand-in for Google Analytics' event hit builder (play-services-analytics is not served here),
 * under the name the app calls: a(String) sets the category, b(String) the action, a(long) the
 * value, and a() builds the hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private final Map<String, String> hit = new HashMap<String, String>();

    public g a(String category) {
        hit.put("category", category);
        return this;
    }

    public g b(String action) {
        hit.put("action", action);
        return this;
    }

    public g a(long value) {
        hit.put("value", String.valueOf(value));
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
