/*
 * Sends signed requests to a server set by base URL and client id, and checks the JSON replies.
 * requestJson (Gson) and requestObject (org.json) both run prepareParams to add the reserved
 * fields and, if needed, a login token. They then call signAndSend, which MD5-signs the sorted,
 * URL-encoded query and posts it as a form, or as multipart to the upload URL when a file path is
 * given. If the reply reports a timestamp error, the shared timeOffset is updated and the request
 * is resent once; other error codes become AuthException or RequestException. timeOffset lives on
 * the instance, so later calls send the corrected time.
 */
package com.sydavia.android.lib.servercommunication;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Source of the udid and, for token-bearing requests, the login state and token.
     */
    private SessionManager tokenStore;
    private String baseUrl;
    /**
     * Target for multipart uploads; the constructors fall back to baseUrl when no separate upload
     * URL is given.
     */
    private String uploadUrl;
    private int clientId;
    private String udid;
    /**
     * Seconds to add to the device clock to match the server, learned from a timestamp error
     * reply.
     */
    private long timeOffset = 0;
    private Gson gson;
    private JsonParser jsonParser;

    /**
     * Reads client id, base URL and optional upload URL from the application's manifest meta-data;
     * an unknown package name becomes a RuntimeException.
     */
    public ApiClient(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Package Name not found");
        }
        clientId = metaData.getInt("com.sydavia.android.servercomm.client_id");
        baseUrl = metaData.getString("com.sydavia.android.servercomm.base_url");
        uploadUrl = metaData.getString("com.sydavia.android.servercomm.upload_base_url");
        if (uploadUrl == null)
            uploadUrl = baseUrl;
        tokenStore = SessionManager.getInstance(context);
        udid = tokenStore.getUdid();
        gson = new Gson();
        jsonParser = new JsonParser();
    }

    /**
     * Uses one URL for both form posts and uploads.
     */
    public ApiClient(String baseUrl, int clientId, SessionManager tokenStore) {
        this.clientId = clientId;
        this.baseUrl = baseUrl;
        this.uploadUrl = baseUrl;
        this.tokenStore = tokenStore;
        this.udid = tokenStore.getUdid();
        gson = new Gson();
        jsonParser = new JsonParser();
    }

    /**
     * A missing "error" key counts as an error through the default of 1; only exactly 1 counts, so
     * error 0 or 2 gives false.
     */
    public static boolean hasError(JSONObject json) {
        return 1 == json.optInt("error", 1);
    }

    /**
     * Gson's get returns null for an absent "error" key, so such a reply throws here instead of
     * counting as an error.
     */
    public static boolean hasError(JsonObject json) {
        return 1 == json.get("error").getAsInt();
    }

    /**
     * Any nonzero "error" is compared by prefix; if "error" or "error_code" is missing, the
     * JSONException is swallowed and the result stays true.
     */
    public static boolean hasErrorCodePrefix(JSONObject json, String code) {
        boolean ret = true;
        try {
            if (json.getInt("error") == 0) {
                ret = false;
            } else {
                ret = getErrorCode(json).startsWith(code);
            }
        } catch (JSONException ignored) {
        }
        return ret;
    }

    public static boolean hasErrorCodePrefix(JsonObject json, String code) {
        boolean ret = true;
        if (!hasError(json)) {
            ret = false;
        } else {
            ret = getErrorCode(json).startsWith(code);
        }
        return ret;
    }

    /**
     * Returns "" when error is 0; otherwise "error_code" must be present or JSONException is
     * thrown.
     */
    public static String getErrorCode(JSONObject json) throws JSONException {
        if (json.getInt("error") == 0) {
            return "";
        } else {
            return json.getString("error_code");
        }
    }

    public static String getErrorCode(JsonObject json) {
        if (!hasError(json)) {
            return "";
        } else {
            return json.get("error_code").getAsString();
        }
    }

    private static String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }

    /**
     * Iterates in the map's sorted key order, so the same parameters always give the same string
     * and signature; for example {v=1.0, method=a b} gives "method=a+b&v=1.0". The map must not be
     * empty, or substring(1) on the empty builder throws.
     */
    private static String buildQuery(SortedMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder("");
        Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<String, String> param = i.next();
            sb.append("&").append(urlEncode(param.getKey())).append("=").append(urlEncode(param.getValue()));
        }
        // skip first &
        return sb.substring(1);
    }

    /**
     * BigInteger drops leading zero digits, so a digest whose first byte is 0x0a would print as 31
     * hex digits without the padding below.
     */
    private static String md5(String string) {
        String md5 = "";
        try {
            MessageDigest sigDigest = MessageDigest.getInstance("MD5");
            byte[] sigArray = sigDigest.digest(string.getBytes());
            BigInteger bi = new BigInteger(1, sigArray);
            String hex = bi.toString(16);
            // left-pad with zeros to 32 hex digits
            while (hex.length() < 32)
                hex = "0" + hex;
            md5 = hex;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getMessage());
            md5 = "0000000000000000000000000000000";
        }
        return md5;
    }

    /**
     * Posts an already-encoded form body and returns the whole response body as a string.
     */
    private static String postForm(String url, String params) throws RequestException, NetworkException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setConnectTimeout(10000);

            OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream());
            writer.write(params);
            writer.flush();
            writer.close();

            // Any status other than 200 becomes a NetworkException without reading the body.
            if (c.getResponseCode() != 200) {
                throw new NetworkException("HTTP Status Error = " + c.getResponseCode());
            } else {
                // Reads byte by byte into a growable buffer, then decodes the whole body with the
                // platform default charset.
                BufferedInputStream input = new BufferedInputStream(c.getInputStream(), 256);
                ByteArrayBuffer buffer = new ByteArrayBuffer(256);
                int current;
                while ((current = input.read()) != -1)
                    buffer.append((byte) current);
                input.close();
                return new String(buffer.toByteArray());
            }
        } catch (MalformedURLException e) {
            // Bad URLs and protocol errors count as request errors; these catches, and the timeout
            // and host ones, must come before IOException, their superclass, or they would never
            // be reached.
            throw new RequestException("url error", e);
        } catch (ProtocolException e) {
            throw new RequestException("Protocol Exception", e);
        } catch (SocketTimeoutException e) {
            throw new NetworkException("Socket Timeout Exception", e);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown Host", e);
        } catch (IOException e) {
            throw new NetworkException("IO Exception", e);
        } finally {
            if (null != c)
                c.disconnect();
        }
    }

    /**
     * Sends the file as the first part, then every parameter as a text part, with "sig" held back
     * to be the last part; the map must already contain "sig".
     */
    private static String postMultipart(String url, SortedMap<String, String> params, String file, String fileKey)
            throws RequestException, NetworkException {
        File sourceFile = new File(file);
        FileInputStream fileInputStream;
        try {

            fileInputStream = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            // A file that cannot be opened fails before any connection is made.
            throw new RequestException("File open error");
        }
        String crlf = "\r\n";
        String twoHyphens = "--";
        // Built from the current time in milliseconds, so each upload gets its own boundary
        // string.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setConnectTimeout(10000);

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);


            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // The file part is always labelled image/jpeg, whatever the file contains.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\";filename=\""
                    + sourceFile.getName() + "\"" + crlf);
            outputStream.writeBytes("Content-Type: image/jpeg" + crlf);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + crlf);

            outputStream.writeBytes(crlf);

            int bytesRead;
            int bytesAvailable = 1024;
            int bufferSize = bytesAvailable;
            byte[] buffer = new byte[bufferSize];
            // Copies the file in 1024-byte chunks until read returns -1.
            while ((bytesRead = fileInputStream.read(buffer, 0, bytesAvailable)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            fileInputStream.close();
            outputStream.writeBytes(crlf);

            // "sig" is skipped here because it is written once, after all other fields.
            for (Map.Entry<String, String> field : params.entrySet()) {
                if ("sig".equals(field.getKey()))
                    continue;
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + crlf);
                outputStream.writeBytes("Content-Type: text/plain" + crlf);
                outputStream.writeBytes(crlf);
                // Values are written as UTF-8 bytes; writeBytes would keep only the low byte of
                // each char.
                outputStream.write(field.getValue().getBytes("UTF-8"));
                outputStream.writeBytes(crlf);
            }
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"sig\"" + crlf);
            outputStream.writeBytes("Content-Type: text/plain" + crlf);
            outputStream.writeBytes(crlf);
            outputStream.writeBytes(params.get("sig"));
            outputStream.writeBytes(crlf);

            // The boundary with two trailing hyphens closes the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            outputStream.flush();
            outputStream.close();


            if (connection.getResponseCode() != 200) {
                throw new NetworkException("HTTP Status Error: " + connection.getResponseCode());
            } else {
                BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 256);
                ByteArrayBuffer buffer2 = new ByteArrayBuffer(256);
                int current;
                while ((current = input.read()) != -1)
                    buffer2.append((byte) current);
                input.close();
                return new String(buffer2.toByteArray());
            }

        } catch (MalformedURLException e) {
            throw new RequestException("url error", e);
        } catch (ProtocolException e) {
            throw new RequestException("Protocol Exception", e);
        } catch (SocketTimeoutException e) {
            throw new NetworkException("Socket Timeout Exception", e);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown Host", e);
        } catch (IOException e) {
            throw new NetworkException("IO Exception", e);
        } finally {
            if (null != connection)
                connection.disconnect();
        }
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * A TreeMap keeps keys sorted, which the signature in buildQuery relies on.
     */
    public TreeMap<String, String> newParams() {
        return new TreeMap<String, String>();
    }

    /**
     * Adds the reserved fields, sends the request, and parses the reply with Gson. A timestamp
     * error triggers one resend; any other error code becomes an exception, so a returned object
     * always passed these checks.
     */
    public JsonObject requestJson(final String method, final AuthRequirement tokenRequirement, SortedMap<String, String> params, String path)
            throws AuthException, RequestException, NetworkException {
        JsonObject result = null;
        try {
            // Whole seconds, the same unit as server_timestamp and ts.
            long now = System.currentTimeMillis() / 1000;

            params = prepareParams(method, tokenRequirement, params, now);
            String json_str = signAndSend(params, path);
            result = jsonParser.parse(json_str).getAsJsonObject();

            // Example: if the server reports 1000 and now is 970, timeOffset becomes 30 and ts is
            // resent as 1000; the new offset also applies to later calls.
            if (ApiClient.hasErrorCodePrefix(result, "error.timestamp")) {
                timeOffset = result.get("server_timestamp").getAsLong() - now;
                params.put("ts", String.valueOf(timeOffset + now));
                json_str = signAndSend(params, path);
                result = jsonParser.parse(json_str).getAsJsonObject();
                // If the corrected resend still fails, it is reported as a network error rather
                // than checked again.
                if (hasError(result))
                    throw new NetworkException("Timestamp Error");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.auth")) {
                // The checks below match prefixes in order; any other code with error 1 becomes a
                // RequestException carrying that code.
                throw new RequestException("Auth Error");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.method")) {
                throw new RequestException("No Method");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.loginrequired")) {
                throw new AuthException("Login Required");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.invalidtoken")) {
                throw new AuthException("Invalid Login Token");
            } else if (ApiClient.hasError(result)) {
                throw new RequestException(getErrorCode(result));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RequestException("Parameter error", e);
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new RequestException("JSON Parse error", e);
        }
        return result;
    }


    /**
     * Shortcut for a form request without a token or a file.
     */
    public JSONObject call(final String method, SortedMap<String, String> params) throws AuthException, RequestException, NetworkException {
        return requestObject(method, AuthRequirement.NOT_REQUIRED, params, null);
    }

    /**
     * Same flow as requestJson, built on org.json; a file path switches sending to multipart.
     */
    public JSONObject requestObject(final String method, final AuthRequirement tokenRequirement,
                                    SortedMap<String, String> params, String path) throws AuthException, RequestException, NetworkException {
        JSONObject result = null;

        try {
            long now = System.currentTimeMillis() / 1000;

            params = prepareParams(method, tokenRequirement, params, now);
            String json_str = signAndSend(params, path);
            result = new JSONObject(json_str);

            if (ApiClient.hasErrorCodePrefix(result, "error.timestamp")) {
                // A reply without server_timestamp counts as 0, giving a large negative offset.
                timeOffset = result.optLong("server_timestamp", 0) - now;
                params.put("ts", String.valueOf(timeOffset + now));
                json_str = signAndSend(params, path);
                result = new JSONObject(json_str);
                if (hasError(result))
                    throw new NetworkException("Timestamp Error");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.auth")) {
                throw new RequestException("Auth Error");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.method")) {
                throw new RequestException("No Method");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.loginrequired")) {
                throw new AuthException("Login Required");
            } else if (ApiClient.hasErrorCodePrefix(result, "error.invalidtoken")) {
                throw new AuthException("Invalid Login Token");
            } else if (ApiClient.hasError(result)) {
                throw new RequestException(getErrorCode(result));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RequestException("Parameter error", e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RequestException("JSON Parse error", e);
        }
        return result;
    }

    /**
     * Fills the caller's map in place (or a new TreeMap if it is null) and returns it, so the
     * retry in the callers sees the same fields.
     */
    private SortedMap<String, String> prepareParams(final String method, final AuthRequirement tokenRequirement,
                                                    SortedMap<String, String> params, long now) throws AuthException, RequestException {
        if (null == params) {
            params = newParams();
        }

        // A caller map that already holds any of these keys is rejected before anything is added.
        if (params.containsKey("methods") || params.containsKey("v") ||
                params.containsKey("ts") || params.containsKey("client_id") ||
                params.containsKey("device_time_offset") || params.containsKey("udid") ||
                params.containsKey("callback") || params.containsKey("token")) {
            throw new RequestException("Reserved Parameter");
        }

        params.put("method", method);
        params.put("v", "1.0");
        // Sends the device time corrected by the learned offset.
        params.put("ts", String.valueOf(timeOffset + now));
        params.put("client_id", String.valueOf(clientId));
        params.put("device_time_offset", String.valueOf(timeOffset));
        params.put("udid", udid);

        // REQUIRED without a login throws AuthException; OPTIONAL adds the token only when logged
        // in; any other value sends no token.
        if (tokenRequirement == AuthRequirement.REQUIRED) {
            if (!tokenStore.isLoggedIn()) {
                throw new AuthException("Token Required");
            }
            params.put("token", tokenStore.getLoginToken());

        } else if (tokenRequirement == AuthRequirement.OPTIONAL && tokenStore.isLoggedIn()) {
            params.put("token", tokenStore.getLoginToken());
        }
        return params;
    }

    /**
     * Signs the sorted query and sends it, as a form to baseUrl or as multipart to uploadUrl when
     * a file path is given.
     */
    private String signAndSend(SortedMap<String, String> params, String path)
            throws RequestException, NetworkException, UnsupportedEncodingException {
        String json_str = null;
        // Drops any "sig" left in the map by an earlier multipart send, so a retry signs only the
        // real fields.
        params.remove("sig");
        String query = buildQuery(params);
        String sig = md5(query);
        query = query + "&sig=" + sig;
        if (null != path) {
            if (null == uploadUrl)
                throw new RequestException("No upload url set");
            // The multipart path reads the signature from the map, whereas the form path carries
            // it in the query string.
            params.put("sig", sig);
            json_str = postMultipart(uploadUrl, params, path, "upload_file");
        } else {
            json_str = postForm(baseUrl, query);
        }

        return json_str;
    }
}
