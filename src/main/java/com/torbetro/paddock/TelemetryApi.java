/*
 * Fetches OpenF1 JSON over HTTPS. Every get() call is paced through a shared static clock and,
 * when a token store exists, carries a bearer token that has not expired. connect() exchanges
 * credentials for a token saved with an absolute expiry, which get() and connected() both check
 * against the current time. classification() chains sessions(), match() and two more get() calls
 * into rows with Driver, Constructor and Q1 to Q3 fields. lapTime(), millis() and latest() are
 * pure helpers over the returned arrays.
 */
package com.torbetro.paddock;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** OpenF1 client: call-time throttling, auth, bounded responses, and pure matching helpers. */
final class TelemetryApi {
    /**
     * Static and touched only inside the synchronized pace(), so the spacing applies across all
     * instances. It starts at zero, so the first request never waits.
     */
    private static long nextRequest;

    private final TokenStore tokens;

    /**
     * Without a token store, requests go out without a token, connected() returns false and
     * disconnect() does nothing.
     */
    TelemetryApi() { tokens = null; }

    /** Keeps an OpenF1 access token; the sign-in credentials themselves are not stored. */
    TelemetryApi(Context context) {
        tokens = new TokenStore(context, "openf1", "paddock-openf1");
    }

    /**
     * Sleeps until 2100 ms have passed since the previous request started, then records the
     * current time. If the previous request was 600 ms ago, it sleeps 1500 ms. The class lock is
     * held while sleeping, so concurrent callers queue one after another.
     */
    private static synchronized void pace() throws InterruptedException {
        long wait = 2100 - (System.currentTimeMillis() - nextRequest);
        if (wait > 0) Thread.sleep(wait);
        nextRequest = System.currentTimeMillis();
    }

    /**
     * Returns 0 for any timestamp that is empty or fails to parse; callers treat 0 as having no
     * time.
     */
    static long millis(String value) {
        try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); }
        catch (Exception ignored) { return 0; }
    }

    static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }

    JSONArray get(String resource) throws Exception {
        pace();
        HttpURLConnection connection =
                (HttpURLConnection) new URL("https://api.openf1.org/v1/" + resource).openConnection();
        // Redirects are not followed, so a 3xx response counts as a non-200 status and fails with
        // the generic message.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        if (tokens != null) {
            String saved = tokens.load();
            if (saved != null) try {
                JSONObject tokenInfo = new JSONObject(saved);
                // optLong yields 0 for a missing expiry, so such a token is never sent. Saved JSON
                // that fails to parse is ignored and the request goes out without an Authorization
                // header.
                if (tokenInfo.optLong("expires") > System.currentTimeMillis())
                    connection.setRequestProperty("Authorization", "Bearer " + tokenInfo.getString("access_token"));
            } catch (JSONException ignored) {}
        }
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException(status == 401 || status == 403
                    ? "OpenF1 requires an active timing subscription during live sessions. Connect it in Settings, or try historical data after the session."
                    : status == 429 ? "Timing rate limit reached. Try again in a minute."
                    : "Timing data is unavailable (HTTP " + status + ").");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    // The size is checked after each chunk, so a body can go up to one 8192-byte
                    // buffer past 8,000,000 bytes before it fails.
                    if (body.size() > 8_000_000) throw new IOException("Timing response is too large. Choose a shorter window.");
                }
            }
            return new JSONArray(body.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    void connect(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.openf1.org/token").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("username=" + encode(username) + "&password=" + encode(password))
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) throw new IOException("OpenF1 could not sign in. Check your account and timing subscription.");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    if (body.size() > 100_000) throw new IOException("Invalid sign-in response.");
                }
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            String token = response.getString("access_token");
            // Stores only the token and its absolute expiry. expires_in is in seconds and defaults
            // to 3600, so a reply of 1800 saves the current time plus 1,800,000 ms.
            tokens.save(new JSONObject().put("access_token", token)
                    .put("expires", System.currentTimeMillis() + response.optLong("expires_in", 3600) * 1000).toString());
        } finally { connection.disconnect(); }
    }

    boolean connected() {
        if (tokens == null) return false;
        // Uses the same expiry test as get(), so it returns false exactly when get() would stop
        // sending the token.
        try { String saved = tokens.load(); return saved != null && new JSONObject(saved).optLong("expires") > System.currentTimeMillis(); }
        catch (Exception ignored) { return false; }
    }

    void disconnect() { if (tokens != null) tokens.clear(); }

    JSONArray sessions(int year) throws Exception { return get("sessions?year=" + year); }

    /**
     * The target time comes from the last race session named targetName that has a start, else the
     * main race start, else noon UTC on the race date. The candidates are non-cancelled OpenF1
     * sessions with the same name, where "Sprint qualifying" also accepts "Sprint Shootout". The
     * one starting nearest the target is returned if it is under four days (345,600,000 ms) away,
     * and null otherwise.
     */
    static JSONObject match(JSONArray sessions, F1Data.Race race, String targetName) {
        JSONObject best = null; long bestDistance = Long.MAX_VALUE, target = 0;
        for (F1Data.Session candidate : race.sessions)
            if (candidate.name.equalsIgnoreCase(targetName) && candidate.start != null)
                target = candidate.start.toEpochMilli();
        if (target == 0)
            target = race.race.start == null ? millis(race.race.date + "T12:00:00Z") : race.race.start.toEpochMilli();
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.optJSONObject(index);
            if (session == null || session.optBoolean("is_cancelled")) continue;
            String name = session.optString("session_name");
            if (!name.equalsIgnoreCase(targetName)
                    && !(targetName.equalsIgnoreCase("Sprint qualifying") && name.equalsIgnoreCase("Sprint Shootout"))) continue;
            // A date_start that fails to parse yields 0, which puts the distance far beyond the
            // four-day limit.
            long distance = Math.abs(millis(session.optString("date_start")) - target);
            if (distance < bestDistance && distance < 4 * 86_400_000L) {
                best = session; bestDistance = distance;
            }
        }
        return best;
    }

    JSONArray classification(F1Data.Race race, String sessionName) throws Exception {
        // Seasons before 2023 return an empty array without any request. Other seasons make a
        // season lookup and two per-session fetches, each spaced by pace().
        if (race.season < 2023) return new JSONArray();
        JSONObject session = match(sessions(race.season), race, sessionName);
        if (session == null) return new JSONArray();
        JSONArray driverRows =
                get("drivers?session_key=" + session.getInt("session_key"));
        JSONArray resultRows =
                get("session_result?session_key=" + session.getInt("session_key"));
        JSONArray output = new JSONArray();
        Map<Integer, JSONObject> drivers = new HashMap<>();
        for (int row = 0; row < driverRows.length(); row++) {
            JSONObject driver = driverRows.getJSONObject(row);
            drivers.put(driver.getInt("driver_number"), driver);
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int row = 0; row < resultRows.length(); row++) sorted.add(resultRows.getJSONObject(row));
        // Results without a position sort as 999, after every ranked driver. Results whose driver
        // number has no driver row are dropped below.
        sorted.sort(Comparator.comparingInt(result -> result.optInt("position", 999)));
        for (JSONObject result : sorted) {
            JSONObject driver = drivers.get(result.optInt("driver_number"));
            if (driver == null) continue;
            JSONObject item = new JSONObject().put("position", result.opt("position"))
                    .put("Driver", new JSONObject().put("givenName", driver.optString("first_name"))
                            .put("familyName", driver.optString("last_name")))
                    .put("Constructor", new JSONObject().put("name", driver.optString("team_name")));
            // When duration is an array, its first three non-null entries fill Q1 to Q3; a single
            // number becomes Q1 only.
            JSONArray duration = result.optJSONArray("duration");
            if (duration != null) {
                for (int index = 0; index < Math.min(3, duration.length()); index++)
                    if (!duration.isNull(index)) item.put("Q" + (index + 1), lapTime(duration.optDouble(index)));
            } else if (!result.isNull("duration")) item.put("Q1", lapTime(result.optDouble("duration")));
            output.put(item);
        }
        return output;
    }

    /**
     * Formats minutes and zero-padded seconds: 83.456 gives "1:23.456" and 65.2 gives "1:05.200".
     * NaN from a missing optDouble, infinities and values of zero or below give a dash.
     */
    static String lapTime(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0) return "—";
        return String.format(Locale.ROOT, "%d:%06.3f", (int) (seconds / 60), seconds % 60);
    }

    /**
     * Keeps, for each driver number, the row with the latest timestamp that is not after the
     * playhead. Rows without a driver number or a parseable time are skipped. Because the test is
     * >=, an equal timestamp later in the array replaces the earlier row. With a playhead of
     * 10,000 and one driver's times of 4,000, 9,000 and 12,000, the 9,000 row is kept.
     */
    static Map<Integer, JSONObject> latest(JSONArray rows, String timeField, long playheadMs) {
        Map<Integer, JSONObject> result = new HashMap<>();
        Map<Integer, Long> timestamps = new HashMap<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            long when = millis(row.optString(timeField));
            int driver = row.optInt("driver_number", -1);
            if (driver >= 0 && when != 0 && when <= playheadMs && when >= timestamps.getOrDefault(driver, 0L)) {
                result.put(driver, row);
                timestamps.put(driver, when);
            }
        }
        return result;
    }
}
