/*
 * Runs server requests taken from intents on the IntentService worker thread and reports results
 * through the caller's ResultReceiver. onCreate builds one ApiClient from a stored base URL and
 * the manifest client id. onHandleIntent reads the method name, JSON params, an optional file and
 * the caller's bundle, then calls sendRequest. A network failure (502) reschedules the same intent
 * through AlarmManager with a growing, randomized delay; once no retries remain it sends 504, and
 * any other code is passed to the receiver unchanged.
 */
package com.sydavia.android.lib.servercommunication;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Random;
import java.util.SortedMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService {

	ApiClient client;

	public CommService() {
		super("CommService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when the preference has never been set.
		String baseUrl = preferences.getString("SC_BASE_URL", null);
		getOrCreateUdid(preferences);
		int clientId = 0;
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Falls back to 300 when the manifest has no meta-data or no "client_id" entry.
			clientId = null == metaData ? 300 : metaData.getInt("client_id", 300);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Client ID not specified in Manifest");
		}

		client = new ApiClient(baseUrl, clientId, SessionManager.getInstance(this));

	}

	/**
	 * Generates a random UUID only on first use and stores it, so later calls return the same
	 * value.
	 */
	private synchronized String getOrCreateUdid(SharedPreferences preferences) {
		String udid = preferences.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			preferences.edit().putString("udid", udid).apply();
		}

		return udid;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("HTML5Test", "onHandleIntent " + intent);
		if (intent != null) {
			final String action = intent.getAction();

			ResultReceiver receiver = intent.getParcelableExtra("commservice_result_receiver");
			String method = intent.getStringExtra("commservice_rpc_name");
			String params = intent.getStringExtra("commservice_json_params");
			String file = intent.getStringExtra("commservice_file");
			Bundle retbundle = new Bundle();
			retbundle.putString("method", method);
			retbundle.putString("params", params);
			retbundle.putBundle("commservice_retbundle", intent.getBundleExtra("commservice_retbundle"));

			// Intents with any other action are ignored, and no result is sent.
			if ("commservice_method".equals(action)) {
				int result = sendRequest(method, params, file, retbundle);
				if (result == 502){//If we get a network error
					// A missing extra reads as 0, giving -1, so the first network failure fails at
					// once; with 3, attempts stop on the third failure.
					int retries = intent.getIntExtra("commservice_retries", 0) - 1; //Get how many attempts cycles left
					if (retries <= 0){
						Log.d("HTML5Test", "Too many tries, failing");
						receiver.send(504, retbundle); //If we've run out of tries, send a gateway error back
					} else {
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE); //Prep the AlarmManager
						intent.putExtra("commservice_retries", retries); //Set up our retry count for the next attempt
						Random rand = new Random(); //Set up our random number generator
						// Each retry waits 5000 ms plus up to 999 ms longer than the previous
						// delay: first about 5000–5999 ms, then about 10000–11998 ms.
						long backoff = intent.getLongExtra("commservice_retry_time", 0) + 5000; //Grab our current backoff point
						backoff += rand.nextInt(1000);//add between 0 and 1000 milisecords to our backoff to randomize it
						intent.putExtra("commservice_retry_time", backoff); //Store the new backoff point in the intent
						// Using the truncated clock as the request code keeps each retry's
						// PendingIntent separate.
						PendingIntent pi = PendingIntent.getService(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT); //Get a PendingIntent based on this Intent
						am.set(AlarmManager.RTC, System.currentTimeMillis() + backoff, pi); //And then set an alarm for that many miliseconds in the future
						Log.d("HTML5Test", "Failed, retrying in ms: " + backoff + " retries = " + retries);
					}
				} else {
					receiver.send(result, retbundle);
				}
			}
		}
	}

	/**
	 * Returns a status-like code: 200 success, 500 error flagged in the reply, 501 unparseable
	 * params, 502 network failure, 503 auth or request failure. The message and any reply JSON go
	 * into result_bundle.
	 */
	private int sendRequest(String method, String params, String file, Bundle result_bundle) {
		SortedMap<String, String> postparams = client.newParams();
		try {
			Log.d("HTML5Test", "JSON Params: " + params);
			JSONObject obj = new JSONObject(params);

			for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
				String key = iter.next();
				postparams.put(key, obj.getString(key));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			result_bundle.putString("msg", e1.getMessage());
			return 501;
		}
		try {

			JSONObject result;
			// A non-empty file path sends a multipart upload without a token; otherwise a plain
			// form call.
			if (file != null && !file.isEmpty()) {
				result = client.requestObject(method, AuthRequirement.NOT_REQUIRED, postparams, file);
			} else {
				result = client.call(method, postparams);
			}
			result_bundle.putString("json", result.toString());
			result_bundle.putString("msg", "success");
			if (ApiClient.hasError(result))
				return 500;
			else
				return 200;
		} catch (AuthException e) {
			e.printStackTrace();
			result_bundle.putString("msg", e.getMessage());
			return 503;
		} catch (RequestException e) {
			e.printStackTrace();
			result_bundle.putString("msg", e.getMessage());
			return 503;
		} catch (NetworkException e) {
			e.printStackTrace();
			result_bundle.putString("msg", e.getMessage());
			return 502;
		}
	}
}
