/*
 * Fetches season calendars, championship standings and session results over HTTP, keeps each JSON
 * reply as a file in app storage, and serves that copy while it is younger than an age limit set
 * per kind of data. get is the one network path: it checks the saved file, spaces requests at
 * least 300 ms apart, checks that the reply has an MRData object, writes it atomically, and falls
 * back to the saved copy flagged stale when the request fails. season and cached both feed
 * assemble, which merges schedule and standings into one F1Data.Season. cached reads only files
 * and never touches the network.
 */
package com.torbetro.paddock;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class F1Repository {
    static final String BASE = "https://api.jolpi.ca/ergast/f1/";
    /**
     * Calendars stay fresh for six hours; standings and results for ten minutes.
     */
    private static final long CALENDAR_MS = 6L * 60L * 60_000L;
    private static final long STANDINGS_MS = 10L * 60_000L;
    /**
     * A manual refresh ignores the per-kind limit and reuses the saved copy only while it is under
     * 30 seconds old.
     */
    private static final long MANUAL_REFRESH_MS = 30_000L;
    private static final long MIN_SPACING_MS = 300L;

    private final File directory;
    private final TelemetryApi timing;
    /**
     * Time of the last outgoing request, read and written only inside the synchronized get, so the
     * spacing holds across threads.
     */
    private long lastRequest;

    F1Repository(Context context) {
        timing = new TelemetryApi(context);
        directory = new File(context.getFilesDir(), "f1-data");
        directory.mkdirs();
    }

    /**
     * Every character other than letters, digits, underscore, dot and hyphen becomes an
     * underscore, so "2024/driverStandings.json" is stored as "2024_driverStandings.json.json".
     */
    private File file(String path) {
        return new File(directory, path.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON. savedAt is the file's
     * modification time, and allowStale becomes the stale flag.
     */
    private Response saved(String path, boolean allowStale) {
        File file = file(path);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return new Response(json, file.lastModified(), allowStale);
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized Response get(String path, long maxAge, boolean manual) throws Exception {
        Response cached = saved(path, false);
        long now = System.currentTimeMillis();
        // Example: a manual call with a file saved 20 s ago gives 20 000 < 30 000, so the saved
        // copy is returned with no request.
        if (cached != null && now - cached.savedAt < (manual ? MANUAL_REFRESH_MS : maxAge)) return cached;
        // Example: the last request was 100 ms ago, so wait is 200 and the thread sleeps 200 ms.
        // It sleeps while holding the lock, so other callers queue behind it.
        long wait = MIN_SPACING_MS - (now - lastRequest);
        if (wait > 0) Thread.sleep(wait);
        lastRequest = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path + "?limit=100").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ApexOne-F1/0.4.0");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(status == 429
                        ? "F1 data is busy. Please try again shortly."
                        : "F1 data request failed (HTTP " + status + ").");
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    raw.write(buffer, 0, read);
                    // The size is checked after each chunk, so the body may pass 2,000,000 bytes
                    // by at most one buffer before the request aborts.
                    if (raw.size() > 2_000_000) throw new IOException("F1 response was too large.");
                }
            }
            JSONObject json = new JSONObject(raw.toString("UTF-8"));
            // Throws when MRData is absent, so a malformed body goes to the fallback and is never
            // saved.
            json.getJSONObject("MRData");
            AtomicFile target = new AtomicFile(file(path));
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                output.write(raw.toByteArray());
                target.finishWrite(output);
            } catch (IOException ignored) {
                if (output != null) target.failWrite(output);
            }
            return new Response(json, System.currentTimeMillis(), false);
        } catch (Exception network) {
            // Fall back to the saved copy, marked stale, when the request fails.
            if (cached != null) return new Response(cached.json, cached.savedAt, true);
            // With no saved copy, the caller gets the original error, such as the busy message for
            // HTTP 429.
            throw network;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Uses only files on disk and marks the result stale whatever their age. Returns null when
     * there is no saved schedule or when assembling it throws.
     */
    F1Data.Season cached(int year) {
        Response schedule = saved(year + ".json", true);
        if (schedule == null) return null;
        try {
            F1Data.Season season = assemble(year, schedule,
                    saved(year + "/driverStandings.json", true),
                    saved(year + "/constructorStandings.json", true));
            season.stale = true;
            return season;
        } catch (Exception invalidCache) {
            return null;
        }
    }

    /**
     * A schedule failure reaches the caller, while standings failures are only recorded in notice.
     * If both standings fail, the second message replaces the first.
     */
    F1Data.Season season(int year, boolean manual) throws Exception {
        Response schedule = get(year + ".json", CALENDAR_MS, manual);
        Response drivers = null;
        Response teams = null;
        String warning = "";
        try { drivers = get(year + "/driverStandings.json", STANDINGS_MS, manual); }
        catch (Exception ignored) { warning = "Championship data is unavailable."; }
        try { teams = get(year + "/constructorStandings.json", STANDINGS_MS, manual); }
        catch (Exception ignored) { warning = "Some championship data is unavailable."; }
        F1Data.Season season = assemble(year, schedule, drivers, teams);
        season.notice = warning;
        return season;
    }

    /**
     * savedAt ends as the oldest timestamp among the parts present, and stale is set if any part
     * is stale. A null standings response leaves its fields unset, while a missing array inside a
     * present table becomes an empty array.
     */
    private F1Data.Season assemble(int year, Response schedule, Response drivers,
            Response teams) throws Exception {
        F1Data.Season season = new F1Data.Season();
        season.year = year;
        season.races = F1Data.races(schedule.json);
        season.savedAt = schedule.savedAt;
        season.stale = schedule.stale;
        if (drivers != null) {
            JSONObject table = F1Data.standings(drivers.json);
            season.drivers = table.optJSONArray("DriverStandings");
            if (season.drivers == null) season.drivers = new JSONArray();
            season.driverRound = table.optInt("round");
            season.stale |= drivers.stale;
            season.savedAt = Math.min(season.savedAt, drivers.savedAt);
        }
        if (teams != null) {
            JSONObject table = F1Data.standings(teams.json);
            season.teams = table.optJSONArray("ConstructorStandings");
            if (season.teams == null) season.teams = new JSONArray();
            season.teamRound = table.optInt("round");
            season.stale |= teams.stale;
            season.savedAt = Math.min(season.savedAt, teams.savedAt);
        }
        return season;
    }

    List<F1Data.Race> calendar(int year) throws Exception {
        return F1Data.races(get(year + ".json", CALENDAR_MS, false).json);
    }

    /**
     * Sprint qualifying comes from the timing source. Any label other than Qualifying or Sprint
     * maps to race results, and a null array from the parser becomes an empty one.
     */
    JSONArray results(F1Data.Race race, String session, boolean manual) throws Exception {
        if (session.equals("Sprint qualifying")) return timing.classification(race, "Sprint Qualifying");
        String suffix = session.equals("Qualifying") ? "qualifying"
                : session.equals("Sprint") ? "sprint" : "results";
        String root = session.equals("Qualifying") ? "QualifyingResults"
                : session.equals("Sprint") ? "SprintResults" : "Results";
        JSONArray results = F1Data.results(get(race.season + "/" + race.round + "/" + suffix + ".json",
                STANDINGS_MS, manual).json, root);
        return results == null ? new JSONArray() : results;
    }

    /**
     * An immutable snapshot: savedAt is the file time or the fetch time, in epoch milliseconds.
     */
    static final class Response {
        final JSONObject json;
        final long savedAt;
        final boolean stale;
        Response(JSONObject json, long savedAt, boolean stale) {
            this.json = json;
            this.savedAt = savedAt;
            this.stale = stale;
        }
    }
}
