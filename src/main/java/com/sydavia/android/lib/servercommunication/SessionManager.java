/*
 * Keeps the app's session state as one shared instance backed by the default SharedPreferences.
 * The constructor loads the stored login uid and token once, and isLoggedIn and getLoginToken read
 * only those cached values. getUdid builds a random device id on first use, stores it, and returns
 * the same id on every later call.
 */
package com.sydavia.android.lib.servercommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class SessionManager {
    private static SessionManager instance = null;

    private SharedPreferences preferences;

    private int loginUid;
    private String loginToken;
    private String udid;

    /**
     * Only the first caller's Context is used to build the instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new SessionManager(context);
            return instance;
        }
    }

    public synchronized String getUdid() {
        if (udid != null)
            return udid;
        // An empty stored value counts as missing, so an id is generated below.
        udid = preferences.getString("udid", "");
        if (!udid.isEmpty())
            return udid;
        udid = UUID.randomUUID().toString();
        // commit() writes synchronously, so the id is stored before it is returned.
        preferences.edit().putString("udid", udid).commit();

        return udid;
    }

    private SessionManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        loginUid = preferences.getInt("LOGIN_UID", 0);
        loginToken = preferences.getString("LOGIN_TOKEN", null);
    }

    public boolean isLoggedIn() {
        // A token that is missing or empty counts as logged out.
        if (loginToken != null && !loginToken.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public String getLoginToken() {
        return loginToken;
    }
}
