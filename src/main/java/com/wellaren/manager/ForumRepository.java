/*
 * Each public call builds one HTTP request through request, parses the JSON answer and copies it
 * into the per-module AccountState from getAccountState. Tokens given to setCredentials are sent
 * as headers while both are set, and signOut clears them. refreshAccountState loads the config
 * before the account. Both loads skip the network once their cached value is set. Calls block on
 * network I/O, so they must run off the main thread.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.AccountState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Reads and changes forum accounts through the forum server's JSON API. Every answer is an object
 * with "success", and "data" or "message"; the tokens travel as request headers.
 */
public class ForumRepository {
    /** The server's answer: its data on success, its message on failure. */
    public static class ServiceResponse<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /** The forum server's base URL, ending in "/". */
    public String baseUrl;
    /** The last config and user loaded; loadExtension and loadAccount reuse them while set. */
    public AccountState.Config cachedExtension;
    public AccountState.User cachedAccount;

    private final Map<Long, AccountState> states = new HashMap<Long, AccountState>();
    /**
     * volatile so that tokens set on one thread are seen by requests made on the task thread.
     */
    private volatile String accessToken;
    private volatile String tokenSecret;

    public ForumRepository(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The same state object for a module for the app's life. */
    public synchronized AccountState getAccountState(long moduleId) {
        AccountState state = states.get(moduleId);
        if (state == null) {
            state = new AccountState(moduleId);
            states.put(moduleId, state);
        }
        return state;
    }

    /**
     * Both tokens are needed. One alone counts as none, so loadAccount makes no request and no
     * header is sent.
     */
    public boolean hasCredentials() {
        return accessToken != null && tokenSecret != null;
    }

    public void setCredentials(String accessToken, String tokenSecret) {
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
    }

    /** Fills the module's config from the server; a refused request leaves it null. */
    public void loadExtension(long moduleId) throws IOException, JSONException {
        // While set, the cached config is reused for any moduleId and no request is made.
        if (cachedExtension == null) {
            JSONObject data = request("GET", "config", moduleId).data;
            if (data != null) {
                AccountState.Config config = new AccountState.Config();
                config.peopleEnabled = data.optString("peopleEnabled", null);
                config.signUpEnabled = data.optString("signUpEnabled", null);
                config.guestSearchEnabled = data.optString("guestSearchEnabled", null);
                config.messageEnabled = data.optString("messageEnabled", null);
                config.conversationEnabled = data.optString("conversationEnabled", null);
                cachedExtension = config;
            }
        }
        // Runs even when the request was refused, so the state's config becomes the cached value,
        // or null if nothing has ever loaded.
        getAccountState(moduleId).config = cachedExtension;
    }

    /** Fills the module's user for the credentials; without them, or when refused, it stays null. */
    public void loadAccount(long moduleId) throws IOException, JSONException {
        // Without both tokens no request is made, but the step below still hands any cachedAccount
        // to the state.
        if (cachedAccount == null && hasCredentials()) {
            JSONObject data = request("GET", "account", moduleId).data;
            if (data != null) {
                AccountState.User user = new AccountState.User();
                // getLong and getString throw JSONException when the data lacks userId or
                // userName, which leaves the cache unset.
                user.userId = data.getLong("userId");
                user.userName = data.getString("userName");
                user.avatarUrl = data.optString("avatarUrl", null);
                // optString gives "" for a missing key, so only "1" marks the user restricted.
                user.restricted = "1".equals(data.optString("restricted"));
                cachedAccount = user;
            }
        }
        getAccountState(moduleId).user = cachedAccount;
    }

    public void refreshAccountState(long moduleId) throws IOException, JSONException {
        loadExtension(moduleId);
        loadAccount(moduleId);
    }

    /** Asks the server for the statistics each time, and keeps them as the state's. */
    public ServiceResponse<ForumStatistics> getForumStatistics(long moduleId) throws IOException, JSONException {
        ServiceResponse<JSONObject> answer = request("GET", "statistics", moduleId);
        ServiceResponse<ForumStatistics> response = new ServiceResponse<ForumStatistics>();
        response.success = answer.success;
        response.message = answer.message;
        // On failure the state keeps its earlier statistics, and the caller gets success false
        // with the server's message and null data.
        if (answer.data != null) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = number(answer.data, "totalThreads");
            statistics.totalPosts = number(answer.data, "totalPosts");
            statistics.totalMembers = number(answer.data, "totalMembers");
            statistics.activeMembers = number(answer.data, "activeMembers");
            statistics.totalOnline = number(answer.data, "totalOnline");
            statistics.guestOnline = number(answer.data, "guestOnline");
            response.data = statistics;
            getAccountState(moduleId).statistics = statistics;
        }
        return response;
    }

    /** Has the server revoke the token, and drops the credentials; true when the server did. */
    public boolean signOut(long moduleId) {
        try {
            return request("POST", "signout", moduleId).success;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        } finally {
            // Runs on every path, so the tokens are dropped even when the server could not be
            // reached; cachedAccount and the state's user are left as they are.
            setCredentials(null, null);
        }
    }

    private ServiceResponse<JSONObject> request(String method, String path, long moduleId) throws IOException, JSONException {
        // A baseUrl ending in "/", path "config" and module 1 give baseUrl + "config?module=1";
        // without the trailing "/" the path would join onto the last segment.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + "?module=" + moduleId).openConnection();
        try {
            connection.setRequestMethod(method);
            if (hasCredentials()) {
                connection.setRequestProperty("X-Access-Token", accessToken);
                connection.setRequestProperty("X-Token-Secret", tokenSecret);
            }
            // Codes of 400 and above are read from the error stream, so a refusal's JSON body
            // still parses into success false and its message instead of throwing IOException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // makes next() throw NoSuchElementException, and a body that is not a JSON object
            // throws JSONException.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            ServiceResponse<JSONObject> response = new ServiceResponse<JSONObject>();
            // A missing "success" reads as false, a non-object "data" as null and a missing
            // "message" as null.
            response.success = json.optBoolean("success");
            response.data = json.optJSONObject("data");
            response.message = json.optString("message", null);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static Long number(JSONObject data, String name) throws JSONException {
        // Absent keys become null. Present ones go through getLong, which also accepts a numeric
        // string such as "12".
        return data.has(name) ? data.getLong(name) : null;
    }
}
