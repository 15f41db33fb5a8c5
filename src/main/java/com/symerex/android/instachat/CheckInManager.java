/*
 * Fetches messages from the server at check-in and shows them one at a time in dialogs.
 * fetchMessages makes a blocking server call with device and app details, decodes the returned
 * message array with Gson and drops those already acknowledged. showNextMessage then pops the head
 * of that list, skips read ones and shows the first unread one. Read state is one highest-read
 * message id kept in a private preferences file, so a stored id also counts every lower id as
 * read. The OK link of the message on screen is kept in okUrl.
 */
package com.symerex.android.instachat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.sydavia.android.lib.servercommunication.ApiClient;
import com.sydavia.android.lib.servercommunication.ServerException;
import com.sydavia.android.platform.ServerMessageUtils;
import com.sydavia.android.platform.json.ServerMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInManager {
    private static final String CHECKIN_PREFS_NAME = "CheckInMessage";
    private static final String READ_MESSAGE_ID_KEY = "READ_MESSAGE_ID_KEY";

    /**
     * Set by showMessage to the ok_url of the message being shown; null until the first message is
     * shown.
     */
    public String okUrl = null;
    ApiClient serverClient;
    Context context;
    MainActivity activity;
    /**
     * Null until fetchMessages succeeds; showNextMessage consumes it from the front.
     */
    ArrayList<ServerMessage> messages;

    public CheckInManager(ApiClient client, Context context, MainActivity activity) {
        serverClient = client;
        this.context = context;
        this.activity = activity;
    }

    public void showNextMessage() {
        if (messages != null && !messages.isEmpty()) {
            ServerMessage message = messages.get(0);
            if (message != null) {
                // Read messages are removed and the method recurses, so a run of read messages is
                // skipped until an unread one or the end of the list is reached.
                if (isMessageRead(message.message_id)) {
                    // skip this message
                    messages.remove(0);
                    showNextMessage();
                } else {
                    messages.remove(0);
                    showMessage(context, message, this);
                    // we ack the message immediately
                    if (message.message_id != 0) {
                        markMessageRead(message.message_id);
                    }
                }
            }

        }

    }

    /**
     * Example: with 5 stored, id 3 counts as read and id 6 does not; with nothing stored the
     * default 0 makes every positive id unread.
     */
    private boolean isMessageRead(int messageId) {
        if (messageId == 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(CHECKIN_PREFS_NAME, Context.MODE_PRIVATE);
        int lastMessageId = prefs.getInt(READ_MESSAGE_ID_KEY, 0);
        return messageId <= lastMessageId;

    }

    /**
     * Overwrites the single stored id rather than adding to a set, so marking 7 after 9 lowers the
     * mark and makes 8 and 9 unread again; commit() writes synchronously.
     */
    private void markMessageRead(int messageId) {
        SharedPreferences prefs = context.getSharedPreferences(CHECKIN_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(READ_MESSAGE_ID_KEY, messageId);
        editor.commit();
    }


    /**
     * Blocks on the server call, so LoadMessagesTask runs it in doInBackground; on a server or
     * JSON error, messages keeps its previous value.
     */
    public void fetchMessages() {
        JSONObject json = null;
        try {
            SortedMap<String, String> params = buildCheckInParams();
            json = serverClient.call("app.instachat.checkin", params);
            try {
                // An error value of 0 means success; any other value leaves messages unchanged.
                int error = json.getInt("error");
                if (error == 0) {
                    // check message
                    String mess = json.getString("message");
                    ServerMessage[] messArr = new Gson().fromJson(mess, ServerMessage[].class);
                    // Copied into an ArrayList because Arrays.asList returns a fixed-size list,
                    // and showNextMessage removes entries from it.
                    messages = new ArrayList<ServerMessage>(Arrays.asList(messArr));
                    SharedPreferences prefs = context.getSharedPreferences(CHECKIN_PREFS_NAME, Context.MODE_PRIVATE);
                    int lastMessageId = prefs.getInt(READ_MESSAGE_ID_KEY, 0);
                    // Uses the same stored id that isMessageRead compares against.
                    messages = ServerMessageUtils.removeAcknowledged(messages, lastMessageId);
                }
            } catch (JSONException e) {

            }

        } catch (ServerException e) {

        }
    }

    /**
     * Gathers network operator codes, app version, device model, OS version, a load counter, the
     * activity's mode name and whether the messaging app is installed. Each call increments the
     * stored load counter, so every check-in counts as one load.
     */
    private SortedMap<String, String> buildCheckInParams() {
        SortedMap<String, String> params = serverClient.newParams();

        String messengerInstalled = activity.isMessengerInstalled() ? "1" : "0";

        // use Telephony Manager to get operator info
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String operator = telephonyManager.getNetworkOperator();
        // Placeholders that are sent when no network operator is reported.
        String mcc = "000";
        String mnc = "00";
        if (operator != null && operator.length() != 0) {
            try {
                // The operator string is the MCC followed by the MNC, so "310260" gives mcc "310"
                // and mnc "260"; a string shorter than 3 characters throws, and the placeholders
                // are kept.
                mcc = operator.substring(0, 3); // get mcc from first 3 chars
                mnc = operator.substring(3); // get mnc from rest of 2-3 chars
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Stays empty if the package lookup fails.
        String appv = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appv = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // device model
        String model = AppUtils.getDeviceName();

        // device's system version
        String systemVersion = "SDK: " + Build.VERSION.SDK_INT + " release " + Build.VERSION.RELEASE;

        // keep track of load count
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of -1 makes the first call store and send 0, then 1, 2 and so on.
        int loadCount = preferences.getInt("LOAD_COUNT", -1);
        loadCount++;
        preferences.edit().putInt("LOAD_COUNT", loadCount).commit();

        // build params to send
        params.put("mcc", mcc);
        params.put("mnc", mnc);
        params.put("appv", appv);
        params.put("load_count", loadCount + "");
        params.put("device_model", model);
        params.put("device_systemVersion", systemVersion);
        params.put("flow", activity.getModeName());
        params.put("messenger_installed", messengerInstalled);

        return params;
    }

    /**
     * Sends the photo under review: EditImageFragment uploads its thumbnail and shares it to
     * Messenger.
     */
    public void initSendFlow() {
        activity.editFragment.shareImage();
    }

    /**
     * Builds an "Alert" dialog with the message text and a Cancel button; an empty ok_text falls
     * back to "OK".
     */
    public void showMessage(Context context, ServerMessage msg, CheckInManager checkInManager) {
        MessageDialogFragment fragment;
        if ("".equals(msg.ok_text)) {
            fragment = MessageDialogFragment.newInstance(activity, "Alert", msg.text, "OK", "Cancel");
        } else {
            fragment = MessageDialogFragment.newInstance(activity, "Alert", msg.text, msg.ok_text, "Cancel");
        }
        // Overwritten by each shown message, so it always holds the link of the latest dialog.
        okUrl = msg.ok_url;
        fragment.show(activity.getSupportFragmentManager().beginTransaction(), "TAG");
    }
}
