package com.torbetro.paddock;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kayo client: device sign-in, the session kept encrypted in a TokenStore, the catalogue, live
 * channels and playback locks.
 */
final class KayoApi {
    static final String BASE = "https://api.kayosports.com.au/v1/";
    /** Serialises token refreshes across every instance, so one refresh serves them all. */
    private static final Object REFRESH = new Object();

    final String userAgent = "Slipstream/0.5.10 (Linux; Android)";
    private final TokenStore session;

    KayoApi(Context context) {
        session = new TokenStore(context, "kayo-session", "paddock-kayo");
    }

    /** Reads only the stored session, so it is cheap enough for every render. */
    boolean signedIn() {
        return !stored().optString("refreshToken").isEmpty();
    }

    private JSONObject stored() {
        try {
            String saved = session.load();
            return saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (Exception unreadable) {
            return new JSONObject();
        }
    }

    /** Starts device sign-in. The reply's secondScreenId names the sign-in page. */
    JSONObject deviceCode() throws Exception {
        return new JSONObject(call("POST", "device/code", new JSONObject(), false));
    }

    /** Returns "" until the device has been approved on the sign-in page. */
    String deviceToken(String secondScreenId) throws Exception {
        return new JSONObject(call("POST", "device/token",
                new JSONObject().put("secondScreenId", secondScreenId), false)).optString("refreshToken");
    }

    /** Keeps the approved device's token. The first call that needs access refreshes it. */
    void acceptDeviceToken(String token) throws Exception {
        if (token == null || token.isEmpty()) throw new IOException("Kayo did not return a sign-in token.");
        session.save(new JSONObject().put("refreshToken", token).toString());
    }

    /** Exchanges the refresh token for a new access token unless the current one has a minute left. */
    void refresh() throws Exception {
        synchronized (REFRESH) {
            JSONObject current = stored();
            String refreshToken = current.optString("refreshToken");
            if (refreshToken.isEmpty()) throw new IOException("Connect your Kayo account in Settings to watch.");
            if (current.optLong("expires") > System.currentTimeMillis() + 60_000) return;
            JSONObject reply;
            try {
                reply = new JSONObject(call("POST", "token", new JSONObject().put("refreshToken", refreshToken), false));
            } catch (KayoServiceException revoked) {
                // A refused device token cannot recover, so the session is forgotten.
                if (revoked.httpStatus == 401) session.clear();
                throw revoked;
            }
            current.put("accessToken", reply.getString("accessToken"))
                    .put("expires", System.currentTimeMillis() + reply.optLong("expiresIn", 3600) * 1000)
                    .put("userId", reply.getString("userId"));
            session.save(current.toString());
        }
    }

    String userId() { return stored().optString("userId"); }

    JSONArray profiles() throws Exception { return new JSONArray(call("GET", "profiles", null, true)); }

    void switchProfile(String profileId) throws Exception {
        call("PUT", "profiles/active", new JSONObject().put("profileId", profileId), true);
        session.save(stored().put("profileId", profileId).toString());
    }

    /** The catalogue's front rails. */
    JSONArray search() throws Exception { return new JSONArray(call("GET", "catalogue/search", null, true)); }

    /** Rails whose tiles match the query. */
    JSONArray search(String query) throws Exception {
        return new JSONArray(call("GET", "catalogue/search?q=" + TelemetryApi.encode(query), null, true));
    }

    /** The rails of a folder, named by its NavParams. */
    JSONArray page(String navParams) throws Exception {
        return new JSONArray(call("GET", "catalogue/page?params=" + TelemetryApi.encode(navParams), null, true));
    }

    JSONArray liveChannels() throws Exception { return new JSONArray(call("GET", "channels", null, true)); }

    /** Opens a stream: PlaybackDetails with the sources, and the PlaybackLock that holds the slot. */
    JSONObject playback(String assetId) throws Exception {
        return new JSONObject(call("POST", "playback/" + TelemetryApi.encode(assetId), new JSONObject(), true));
    }

    void releaseLock(String lockId) throws Exception { call("DELETE", "locks/" + TelemetryApi.encode(lockId), null, true); }

    /** Renews a lock; Kayo answers with the id that replaces it. */
    String refreshLock(String lockId) throws Exception {
        return new JSONObject(call("POST", "locks/" + TelemetryApi.encode(lockId) + "/renew", new JSONObject(), true))
                .optString("LockId");
    }

    /** Revokes the device token where Kayo can be reached, and forgets the session either way. */
    void logout() {
        String refreshToken = stored().optString("refreshToken");
        try {
            if (!refreshToken.isEmpty()) call("POST", "logout", new JSONObject().put("refreshToken", refreshToken), false);
        } catch (Exception unreachable) {
            // The local session is cleared below all the same.
        }
        session.clear();
    }

    private String call(String method, String path, JSONObject body, boolean authorised) throws Exception {
        JSONObject current = null;
        if (authorised) { refresh(); current = stored(); }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", userAgent);
        if (current != null) {
            connection.setRequestProperty("Authorization", "Bearer " + current.optString("accessToken"));
            if (!current.optString("profileId").isEmpty()) connection.setRequestProperty("X-Profile-Id", current.optString("profileId"));
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status / 100 != 2) {
                String code = "";
                try { code = new JSONObject(reply).optString("code"); } catch (Exception notJson) { }
                throw new KayoServiceException(status, code);
            }
            return reply.isEmpty() ? "{}" : reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
                if (body.size() > 4_000_000) throw new IOException("Kayo response was too large.");
            }
        }
        return body.toString("UTF-8");
    }
}
