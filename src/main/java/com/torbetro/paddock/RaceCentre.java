/*
 * Drives a race-timing panel inside a host layout. The user picks a session, and the panel loads
 * that session's drivers and a circuit outline. Once the user opts in, it fetches position,
 * location, interval and weather samples up to a target instant and rebuilds its views. For live
 * media the target instant is the clock minus a chosen delay; for replays it is a saved session
 * instant shifted by how far playback has moved from a matching video position. Fetches run on one
 * background thread and results are applied on the main thread, where a revision counter lets
 * stale results be dropped. The host drives the once-a-second tick through resume and pause,
 * reports seeks through videoDiscontinuity, and stops the worker with destroy.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;

import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RaceCentre {
    /**
     * Fetch runs on the worker thread and Done runs on the main thread; execute shows any
     * exception thrown by either as the status text.
     */
    interface Fetch { JSONArray get() throws Exception; }
    interface Done { void accept(JSONArray data) throws Exception; }

    private final Activity activity;
    private final LinearLayout host;
    private final LinearLayout panel;
    private final Supplier<Player> player;
    private final Intent intent;
    private final TelemetryApi api;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Because there is a single worker thread, every fetch queued by execute or poll runs one at a
     * time, in the order it was submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replaced on every render, so a setText call made after render updates the label that is
     * currently on screen.
     */
    private TextView status;
    private boolean resumed;
    private boolean destroyed;

    /**
     * Opt-in flag: render shows no timing data and poll sends no requests until the user enables
     * timing.
     */
    private boolean enabled;
    /**
     * Live-mode delay in seconds, subtracted from the wall clock by target.
     */
    private int delay = 60;
    /**
     * True while a poll request is in flight, so ticks that arrive meanwhile do not start a second
     * poll.
     */
    private boolean busy;
    /**
     * Bumped by select, clearSnapshot, Hide timing and destroy; each async callback captures the
     * value first and ignores its result if it has changed.
     */
    private long revision;
    /**
     * Replay sync pair: a session instant in epoch ms and the player position in ms that shows it;
     * an anchorUtc of 0 means no sync.
     */
    private long anchorUtc;
    private long anchorVideo;
    /**
     * Wall-clock time of the last poll request, used for the 20-second throttle; 0 lifts the
     * throttle.
     */
    private long lastPoll;
    /**
     * The instant of the snapshot now on screen; 0 means nothing has been received since the last
     * clear.
     */
    private long displayTarget;
    private JSONObject session;
    private JSONArray drivers = new JSONArray();
    private JSONArray outline = new JSONArray();
    /**
     * Driver records from the session's drivers list, keyed by car number and used for names,
     * colours and the sync picker.
     */
    private final Map<Integer, JSONObject> people = new HashMap<>();
    /**
     * Each poll replaces these three maps with the results of TelemetryApi.latest; clearSnapshot
     * empties them.
     */
    private Map<Integer, JSONObject> positions = new HashMap<>();
    private Map<Integer, JSONObject> locations = new HashMap<>();
    private Map<Integer, JSONObject> intervals = new HashMap<>();
    private JSONArray weather = new JSONArray();

    /**
     * Runs once a second while resumed. If the target has drifted more than 30 s from the
     * displayed snapshot, for example after a two-minute seek (120000 ms > 30000 ms), the old
     * snapshot is cleared so stale positions are not shown while the next poll is pending.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed || destroyed) return;

            if (enabled && displayTarget > 0
                    && Math.abs(target() - displayTarget) > 30_000) {
                clearSnapshot();
                render();
            }

            // Calling poll every second is cheap, because poll returns early unless 20 s have
            // passed since its last request.
            poll();
            main.postDelayed(this, 1_000);
        }
    };

    /**
     * Adds the panel to the host and renders the selector straight away; sync anchors are kept in
     * the private "timing-sync" preferences file.
     */
    RaceCentre(Activity activity, LinearLayout host, Supplier<Player> player, Intent intent) {
        this.activity = activity;
        this.host = host;
        this.player = player;
        this.intent = intent;
        api = new TelemetryApi(activity);
        preferences = activity.getSharedPreferences("timing-sync", Activity.MODE_PRIVATE);
        panel = Ui.column(activity);
        host.addView(panel);
        render();
    }

    private int dp(int value) {
        return Ui.dp(activity, value);
    }

    /**
     * Identifies the saved sync for one video and one session; for example, asset "A" with
     * session_key 1234 gives "A:1234", which is stored under "A:1234:utc" and "A:1234:video".
     */
    private String key() {
        return intent.getStringExtra("asset") + ":" + (session == null ? "" : session.optInt("session_key"));
    }

    /**
     * The player's own live flag takes priority; the launch intent's "live" extra is used only
     * when no player exists.
     */
    private boolean live() {
        Player current = player.get();
        return current != null ? current.isCurrentMediaItemLive()
                : intent.getBooleanExtra("live", false);
    }

    /**
     * Whole-word match on the title after RaceSearch.normal: a title containing "highlights" or
     * "bites" counts as edited, but "biter" does not, because of the \b boundaries.
     */
    private boolean edited() {
        String title = intent.getStringExtra("rawTitle");
        return title != null && RaceSearch.normal(title)
                .matches(".*\\b(mini|highlights?|bite|bites|condensed)\\b.*");
    }

    /**
     * Rebuilds the whole panel from the current fields. Every state change calls it, so each view
     * reflects state only as of its last render.
     */
    private void render() {
        if (destroyed) return;
        panel.removeAllViews();

        panel.addView(Ui.label(activity, "RACE CENTRE"));
        Ui.gap(panel, 10);
        panel.addView(Ui.text(activity, "A little closer to the action.",
                23, Ui.TEXT, true));
        Ui.gap(panel, 10);

        LinearLayout controls = Ui.card(activity);
        status = Ui.text(activity, session == null
                        ? "Choose the matching F1 session to explore its timing and driver tracker."
                        : session.optString("circuit_short_name") + " · "
                        + session.optString("session_name") + " · " + session.optInt("year"),
                14, Ui.MUTED, false);
        controls.addView(status);
        Ui.gap(controls, 14);
        controls.addView(Ui.action(activity, session == null
                        ? "Choose timing session  ▾"
                        : "Change timing session  ▾", false,
                this::chooseYear));
        Ui.gap(controls, 10);

        // Branch order matters: with no session only the selector shows; an edited video blocks
        // syncing entirely; a session that is not enabled offers the opt-in; an enabled one offers
        // delay or re-sync plus Hide.
        if (session == null) {
            // keep only the selector
        } else if (edited()) {
            controls.addView(Ui.text(activity,
                    "Driver tracking needs continuous coverage. Edited minis and highlights "
                            + "cannot stay in sync; choose a full replay.",
                    14, Ui.MUTED, false));
        } else if (!enabled) {
            controls.addView(Ui.action(activity, live() ? "Enable live timing"
                            : anchorUtc > 0 ? "Use saved replay sync" : "Sync replay to a lap",
                    true, () -> new Sheet.Builder(activity)
                    .setTitle(live() ? "Enable live timing?" : "Sync your replay")
                    .setMessage(live()
                            ? "Timing can arrive before the Kayo video. Start with a 60-second "
                            + "delay and adjust it to match what you see. This panel can reveal "
                            + "positions."
                            : "Pause the video at the start of a known driver’s lap. Choose that "
                            + "lap and driver to align timing with this exact video position. The "
                            + "sync follows seeks and playback speed, but broadcaster edits can "
                            + "break it.")
                    .setPositiveButton(live() ? "Enable with 60s delay"
                            : anchorUtc > 0 ? "Use saved sync" : "Choose lap", (dialog, which) -> {
                        // Live media and replays with a saved anchor can be enabled directly;
                        // otherwise sync must first record a lap anchor, and it enables timing
                        // itself when that succeeds.
                        if (live() || anchorUtc > 0) {
                            enabled = true;
                            render();
                            poll();
                        } else {
                            sync();
                        }
                    }).setNegativeButton("Cancel", null).show()));
        } else {
            controls.addView(Ui.action(activity, live() ? "Video delay · " + delay + "s  ▾"
                            : "Re-sync to another lap  ▾", false,
                    () -> {
                        if (live()) {
                            new Sheet.Builder(activity).setTitle("Delay timing behind real time")
                                    .setItems(new String[]{"15 seconds", "30 seconds",
                                                    "45 seconds", "60 seconds", "90 seconds",
                                                    "120 seconds", "180 seconds"},
                                            (dialog, which) -> {
                                                // Must line up index for index with the item labels
                                                // above, so the "90 seconds" entry at index 4 sets a
                                                // delay of 90.
                                                int[] values = {15, 30, 45, 60, 90, 120, 180};
                                                delay = values[which];
                                                // Clearing the snapshot drops the one taken at the
                                                // old delay, and resetting lastPoll to 0 lets the
                                                // following poll run without waiting out the
                                                // throttle.
                                                clearSnapshot();
                                                render();
                                                poll();
                                            })
                                    .show();
                        } else {
                            sync();
                        }
                    }));
            Ui.gap(controls, 10);
            controls.addView(Ui.action(activity, "Hide timing", false, () -> {
                // The revision bump makes any poll in flight discard its result; its enabled check
                // would also reject it.
                enabled = false;
                revision++;
                clearSnapshot();
                render();
            }));
        }
        Ui.addCard(panel, controls);

        // While not enabled, only the notice is shown and no timing data reaches the screen.
        if (!enabled) {
            panel.addView(Ui.text(activity,
                    "OpenF1 · Historical data from 2023. Live timing needs a separate OpenF1 "
                            + "subscription; connect it in Settings. Nothing is shown until you "
                            + "opt in.", 12, Ui.MUTED, false));
            return;
        }

        // Enabled, but no poll has completed since the last clear.
        if (displayTarget <= 0) {
            panel.addView(Ui.text(activity, "Waiting for timing samples…", 14, Ui.MUTED, false));
            return;
        }

        // The snapshot instant is formatted in the device's time zone.
        TextView freshness = Ui.text(activity,
                "SNAPSHOT  ·  " + Instant.ofEpochMilli(displayTarget)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("h:mm:ss a"))
                        + "  ·  " + (live() ? "DELAYED" : "REPLAY SYNC"),
                10, Ui.MINT, true);
        panel.addView(freshness);
        Ui.gap(panel, 12);

        LinearLayout mapCard = Ui.card(activity);
        mapCard.addView(Ui.label(activity, "DRIVER TRACKER"));
        Ui.gap(mapCard, 12);
        // TrackMap copies the maps when it is built, so later replacements of locations or people
        // appear only after the next render.
        mapCard.addView(new TrackMap(activity, outline, locations, people),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)));
        Ui.gap(mapCard, 10);
        mapCard.addView(Ui.text(activity, "Approximate GPS · car numbers · refreshes about "
                + "every 20s", 11, Ui.MUTED, false));
        Ui.addCard(panel, mapCard);

        LinearLayout tower = Ui.card(activity);
        tower.addView(Ui.label(activity, "RUNNING ORDER & GAPS"));
        Ui.gap(tower, 12);
        List<JSONObject> rows = new ArrayList<>(positions.values());
        // Rows without a position value sort last, because they take the default of 999.
        rows.sort(Comparator.comparingInt(row -> row.optInt("position", 999)));
        for (JSONObject row : rows) {
            int number = row.optInt("driver_number");
            JSONObject driver = people.get(number);
            JSONObject interval = intervals.get(number);
            String name = driver == null ? "#" + number
                    : driver.optString("name_acronym", "#" + number);
            LinearLayout line = Ui.row(activity);
            line.setPadding(0, dp(9), 0, dp(9));
            TextView place = Ui.text(activity, row.optString("position"), 14, Ui.MUTED, true);
            line.addView(place, new LinearLayout.LayoutParams(dp(28), LinearLayout.LayoutParams.WRAP_CONTENT));
            Ui.weighted(line, Ui.text(activity, name + "  ·  #" + number,
                    15, colour(driver), true), 1.0F);
            // Three cases: no interval sample gives a dash, a JSON null gap_to_leader gives
            // LEADER, and anything else is formatted by gapValue.
            line.addView(Ui.text(activity, interval == null ? "—"
                            : interval.isNull("gap_to_leader") ? "LEADER"
                            : gapValue(interval.opt("gap_to_leader")), 12,
                    Ui.TEXT, true));
            tower.addView(line);
        }
        if (rows.isEmpty()) {
            tower.addView(Ui.text(activity, "No running-order samples at this point.",
                    13, Ui.MUTED, false));
        }
        Ui.addCard(panel, tower);

        if (weather.length() > 0) {
            // Uses the last sample in the weather array, in the order the service returned them.
            JSONObject conditions = weather.optJSONObject(weather.length() - 1);
            if (conditions != null) {
                LinearLayout weatherCard = Ui.card(activity);
                weatherCard.addView(Ui.label(activity, "TRACK CONDITIONS"));
                Ui.gap(weatherCard, 12);
                weatherCard.addView(Ui.text(activity,
                        "Air " + conditions.optString("air_temperature", "—")
                                + "°C   ·   Track "
                                + conditions.optString("track_temperature", "—") + "°C\n"
                                + "Wind " + conditions.optString("wind_speed", "—")
                                + " m/s   ·   "
                                + (conditions.optInt("rainfall") == 1 ? "Rain reported"
                                : "No rain reported"), 14, Ui.TEXT, false));
                Ui.addCard(panel, weatherCard);
            }
        }
    }

    /**
     * Offers either a lookup based on the launch intent or a full season browse. The lookup falls
     * back to the browse when the year is before 2023, the date or title extras are missing, or
     * Coverage.session throws.
     */
    private void chooseYear() {
        new Sheet.Builder(activity).setTitle("Timing session")
                .setItems(new String[]{"Match this video’s weekend",
                                "Browse all seasons & sessions"},
                        (dialog, which) -> {
                            if (which == 1) {
                                browseYear();
                                return;
                            }
                            // Defaults to the current year when the intent has no raceYear.
                            int year = intent.getIntExtra("raceYear", Year.now().getValue());
                            String videoDate = intent.getStringExtra("raceDate");
                            String rawTitle = intent.getStringExtra("rawTitle");
                            if (year < 2023 || videoDate == null || rawTitle == null) {
                                browseYear();
                                return;
                            }
                            String sessionName;
                            try {
                                sessionName = Coverage.session(new JSONObject().put("Title", rawTitle));
                            } catch (Exception ignored) {
                                browseYear();
                                return;
                            }
                            status.setText("Finding the matching session…");
                            execute(() -> api.sessions(year), sessions -> {
                                // The video date is read as noon UTC. A candidate must have the
                                // same session name ignoring case, must not be cancelled, and must
                                // start within four days (345600000 ms); the closest one wins. A
                                // session starting three hours after that noon beats a same-named
                                // one five days away, which fails the limit.
                                long videoTime = TelemetryApi.millis(videoDate + "T12:00:00Z");
                                JSONObject best = null;
                                long bestDistance = Long.MAX_VALUE;
                                for (int i = 0; i < sessions.length(); i++) {
                                    JSONObject candidate = sessions.getJSONObject(i);
                                    String candidateName = candidate.optString("session_name");
                                    long distance = Math.abs(TelemetryApi.millis(
                                            candidate.optString("date_start")) - videoTime);
                                    if (candidateName.equalsIgnoreCase(sessionName)
                                            && !candidate.optBoolean("is_cancelled")
                                            && distance < 4 * 86_400_000L
                                            && distance < bestDistance) {
                                        best = candidate;
                                        bestDistance = distance;
                                    }
                                }
                                if (best != null) {
                                    select(best);
                                } else {
                                    Toast.makeText(activity,
                                            "No exact session match. Choose it from the season list.",
                                            Toast.LENGTH_LONG).show();
                                    loadSessions(year);
                                }
                            });
                        })
                .show();
    }

    /**
     * Lists seasons from the current year down to 2023, newest first; in year N there are N − 2022
     * entries.
     */
    private void browseYear() {
        int newest = Year.now().getValue();
        String[] years = new String[newest - 2023 + 1];
        for (int i = 0; i < years.length; i++) years[i] = String.valueOf(newest - i);
        new Sheet.Builder(activity).setTitle("Timing · Season")
                .setItems(years, (dialog, index) -> loadSessions(Integer.parseInt(years[index])))
                .show();
    }

    /**
     * Cancelled and null entries are dropped, and the rest are sorted newest first by date_start.
     * Each label uses the part of date_start before "T" together with the circuit and session
     * names.
     */
    private void loadSessions(int year) {
        status.setText("Loading " + year + " timing sessions…");
        execute(() -> api.sessions(year), data -> {
            List<JSONObject> sessions = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject session = data.optJSONObject(i);
                if (session != null && !session.optBoolean("is_cancelled")) sessions.add(session);
            }
            sessions.sort((a, b) -> Long.compare(
                    TelemetryApi.millis(b.optString("date_start")),
                    TelemetryApi.millis(a.optString("date_start"))));
            String[] labels = new String[sessions.size()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject session = sessions.get(i);
                labels[i] = session.optString("date_start").split("T")[0] + " · "
                        + session.optString("circuit_short_name") + " · "
                        + session.optString("session_name");
            }
            new Sheet.Builder(activity).setTitle(year + " · Timing session")
                    .setItems(labels, (dialog, index) -> select(sessions.get(index)))
                    .show();
        });
    }

    /**
     * Resets all per-session state before the async load, and bumps revision so results of any
     * earlier request are ignored. The worker then loads the drivers, then lap 3 of the first
     * listed driver, then that driver's location samples during the lap to serve as the circuit
     * outline.
     */
    private void select(JSONObject value) {
        revision++;
        session = value;
        enabled = false;
        anchorVideo = 0;
        anchorUtc = 0;
        outline = new JSONArray();
        clearSnapshot();
        render();
        status.setText("Loading drivers and circuit samples…");
        long request = revision;
        execute(() -> {
            int sessionKey = value.getInt("session_key");
            JSONArray driverData = api.get("drivers?session_key=" + sessionKey);
            JSONArray locationData = new JSONArray();
            if (driverData.length() > 0) {
                try {
                    int driver = driverData.getJSONObject(0).getInt("driver_number");
                    JSONArray firstLap = api.get("laps?session_key=" + sessionKey
                            + "&driver_number=" + driver + "&lap_number=3");
                    if (firstLap.length() > 0) {
                        JSONObject lap = firstLap.getJSONObject(0);
                        long start = TelemetryApi.millis(lap.optString("date_start"));
                        double duration = lap.optDouble("lap_duration", 0);
                        // The window runs from the lap start to the start plus its duration; a
                        // 92.5 s lap starting at T asks for samples from T to T + 92500 ms.
                        // Durations of 300 s or more are skipped.
                        if (start > 0 && duration > 0 && duration < 300) {
                            locationData = api.get("location?session_key=" + sessionKey
                                    + "&driver_number=" + driver + "&date%3E="
                                    + TelemetryApi.encode(Instant.ofEpochMilli(start).toString())
                                    + "&date%3C=" + TelemetryApi.encode(Instant.ofEpochMilli(
                                    start + (long) (duration * 1_000)).toString()));
                        }
                    }
                } catch (Exception ignored) {
                    // The circuit outline is optional; drivers still load without it.
                }
            }
            // Done accepts a single array, so the drivers go at index 0 and the outline at index
            // 1.
            return new JSONArray().put(driverData).put(locationData);
        }, data -> {
            // Drops this result if another session was selected, or the state was reset, after the
            // request was made.
            if (request != revision) return;
            drivers = data.getJSONArray(0);
            outline = data.getJSONArray(1);
            people.clear();
            for (int i = 0; i < drivers.length(); i++) {
                JSONObject driver = drivers.getJSONObject(i);
                people.put(driver.getInt("driver_number"), driver);
            }
            // Loaded only after session is set, because key() includes the session_key; each value
            // is 0 when nothing has been saved.
            anchorUtc = preferences.getLong(key() + ":utc", 0);
            anchorVideo = preferences.getLong(key() + ":video", 0);
            render();
        });
    }

    /**
     * Needs the driver list, because the second picker is built from people. The user picks a lap
     * number from 1 to 100, then a driver sorted by full name. The player is paused, its position
     * is recorded, and that lap's start time becomes the anchor.
     */
    private void sync() {
        if (people.isEmpty()) {
            Toast.makeText(activity, "Driver metadata is still loading. Try again shortly.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String[] laps = new String[100];
        for (int i = 0; i < laps.length; i++) laps[i] = "Lap " + (i + 1);
        new Sheet.Builder(activity).setTitle("Video paused at which lap start?")
                .setItems(laps, (dialog, lapIndex) -> {
                    List<JSONObject> choices = new ArrayList<>(people.values());
                    choices.sort(Comparator.comparing((JSONObject d) ->
                            d.optString("full_name")));
                    String[] labels = new String[choices.size()];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = choices.get(i).optString("full_name") + " · #"
                                + choices.get(i).optInt("driver_number");
                    }
                    new Sheet.Builder(activity).setTitle("Whose lap start is on screen?")
                            .setItems(labels, (sheetDialog, driverIndex) -> {
                                Player current = player.get();
                                if (current == null) return;
                                current.pause();
                                // The position is read at the moment the driver is chosen, after
                                // pausing, so it pairs with the lap start the user says is on
                                // screen.
                                long video = current.getCurrentPosition();
                                long request = revision;
                                execute(() -> api.get("laps?session_key=" + session.getInt("session_key")
                                        + "&driver_number=" + choices.get(driverIndex).getInt("driver_number")
                                        + "&lap_number=" + (lapIndex + 1)), data -> {
                                    if (request != revision) return;
                                    if (data.length() == 0 || TelemetryApi.millis(
                                            data.getJSONObject(0).optString("date_start")) == 0) {
                                        // Throwing here hands the message to execute, which shows
                                        // it in the status line and leaves the old anchor in
                                        // place.
                                        throw new Exception("No lap-start timestamp is available "
                                                + "for that driver and lap.");
                                    }
                                    anchorUtc = TelemetryApi.millis(
                                            data.getJSONObject(0).getString("date_start"));
                                    anchorVideo = video;
                                    // Saved under the asset and session key, so "Use saved sync"
                                    // can restore it later for the same video and session.
                                    preferences.edit().putLong(key() + ":utc", anchorUtc)
                                            .putLong(key() + ":video", anchorVideo).apply();
                                    enabled = true;
                                    clearSnapshot();
                                    render();
                                    poll();
                                });
                            }).show();
                }).show();
    }

    /**
     * Maps video time one to one onto session time. With anchorVideo 600000 and position 660000,
     * the result is anchorUtc + 60000; a position before the anchor gives an earlier instant.
     */
    static long replayTime(long anchorUtc, long anchorVideo, long videoPosition) {
        return anchorUtc + (videoPosition - anchorVideo);
    }

    /**
     * Returns 0 when there is no player or no replay anchor, and poll treats 0 as out of range.
     * Live with a 60 s delay gives now minus 60000.
     */
    private long target() {
        Player current = player.get();
        if (current == null) return 0;
        if (live()) return System.currentTimeMillis() - delay * 1_000L;
        return anchorUtc == 0 ? 0
                : replayTime(anchorUtc, anchorVideo, current.getCurrentPosition());
    }

    /**
     * The revision bump drops poll results that are in flight; resetting lastPoll to 0 lets the
     * next poll run at once.
     */
    private void clearSnapshot() {
        revision++;
        positions.clear();
        locations.clear();
        intervals.clear();
        weather = new JSONArray();
        displayTarget = 0;
        lastPoll = 0;
    }

    /**
     * Called by the host when playback jumps, so the view is refetched right away instead of
     * waiting for the 30 s drift check.
     */
    void videoDiscontinuity() {
        if (!enabled) return;
        clearSnapshot();
        render();
        poll();
    }

    /**
     * Guards, in order: state and busy flag; a session range check (start through end plus 60 s,
     * never in the future); an unchanged replay target, such as a paused video; then the 20 s
     * throttle.
     */
    private void poll() {
        if (!resumed || !enabled || session == null || busy || destroyed) return;
        long target = target();
        long start = TelemetryApi.millis(session.optString("date_start"));
        long end = TelemetryApi.millis(session.optString("date_end"));
        if (target <= 0 || target < start || target > end + 60_000
                || target > System.currentTimeMillis()) {
            status.setText("This video position falls outside the selected session. Re-sync to a "
                    + "lap shown on screen.");
            return;
        }
        // A live target moves with the clock, so this early return applies only to replays.
        if (!live() && displayTarget == target) return;
        if (System.currentTimeMillis() - lastPoll < 20_000) return;

        lastPoll = System.currentTimeMillis();
        busy = true;
        long request = revision;
        String sessionKey = session.optString("session_key");
        // Query windows up to the target: positions from the whole session, locations from the
        // last 2 s, intervals from the last 30 s, weather from the last 3 minutes.
        String until = TelemetryApi.encode(Instant.ofEpochMilli(target).toString());
        String sinceLocation = TelemetryApi.encode(
                Instant.ofEpochMilli(target - 2_000).toString());
        worker.execute(() -> {
            try {
                JSONArray positionData = api.get("position?session_key=" + sessionKey
                        + "&date%3C=" + until);
                JSONArray locationData = api.get("location?session_key=" + sessionKey
                        + "&date%3E=" + sinceLocation + "&date%3C=" + until);
                JSONArray gapData = api.get("intervals?session_key=" + sessionKey
                        + "&date%3E=" + TelemetryApi.encode(Instant.ofEpochMilli(
                        target - 30_000).toString()) + "&date%3C=" + until);
                JSONArray weatherData = api.get("weather?session_key=" + sessionKey
                        + "&date%3E=" + TelemetryApi.encode(Instant.ofEpochMilli(
                        target - 180_000).toString()) + "&date%3C=" + until);
                main.post(() -> {
                    // busy is cleared before the stale check, so a discarded result does not block
                    // later polls.
                    busy = false;
                    if (destroyed || request != revision || !enabled) return;
                    positions = TelemetryApi.latest(positionData, "date", target);
                    locations = TelemetryApi.latest(locationData, "date", target);
                    intervals = TelemetryApi.latest(gapData, "date", target);
                    weather = weatherData;
                    displayTarget = target;
                    render();
                });
            } catch (Exception e) {
                main.post(() -> {
                    busy = false;
                    if (!destroyed && request == revision) {
                        status.setText(e.getMessage());
                        // Wait about a minute before the next request after a failure.
                        lastPoll = System.currentTimeMillis() - 20_000 + 60_000;
                    }
                });
            }
        });
    }

    /**
     * The destroyed check runs on the main thread before done; callers that need it compare
     * revision themselves.
     */
    private void execute(Fetch work, Done done) {
        worker.execute(() -> {
            try {
                JSONArray data = work.get();
                main.post(() -> {
                    if (!destroyed) {
                        try {
                            done.accept(data);
                        } catch (Exception e) {
                            status.setText(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!destroyed) status.setText(e.getMessage());
                });
            }
        });
    }

    /**
     * Removing all main-thread callbacks cancels the tick and any posted results; shutdownNow
     * stops the worker from taking queued fetches.
     */
    void destroy() {
        destroyed = true;
        revision++;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    void pause() {
        resumed = false;
        main.removeCallbacks(tick);
    }

    /**
     * Removing the tick before posting it keeps repeated resume calls from scheduling two tick
     * loops.
     */
    void resume() {
        resumed = true;
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * Numbers use Locale.ROOT so the decimal separator is always a point, so 1.5 becomes
     * "+1.500s"; strings and other values are shown unchanged.
     */
    static String gapValue(Object value) {
        if (value == null || value == JSONObject.NULL) return "LEADER";
        return value instanceof Number
                ? String.format(Locale.ROOT, "+%.3fs", ((Number) value).doubleValue())
                : String.valueOf(value);
    }

    /**
     * team_colour is prefixed with "#" before parsing. A null driver, a missing field or an
     * unparsable value all end in the catch and give Ui.MINT.
     */
    static int colour(JSONObject driver) {
        try {
            return Color.parseColor("#" + driver.getString("team_colour"));
        } catch (Exception ignored) {
            return Ui.MINT;
        }
    }

    /**
     * Draws the outline scaled to fit the view with aspect ratio kept and the y axis flipped, then
     * draws each car as a coloured dot labelled with its number.
     */
    static final class TrackMap extends View {
        private final JSONArray outline;
        private final Map<Integer, JSONObject> cars;
        private final Map<Integer, JSONObject> people;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TrackMap(Context context, JSONArray outline, Map<Integer, JSONObject> cars,
                 Map<Integer, JSONObject> people) {
            super(context);
            this.outline = outline;
            this.cars = new HashMap<>(cars);
            this.people = new HashMap<>(people);
            setContentDescription("Approximate driver locations on circuit");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (int i = 0; i < outline.length(); i++) {
                JSONObject point = outline.optJSONObject(i);
                if (point == null) continue;
                float x = (float) point.optDouble("x");
                float y = (float) point.optDouble("y");
                // Non-finite points and points exactly at (0, 0) are excluded from the bounds; the
                // path loop below skips the same points.
                if (!Float.isFinite(x) || !Float.isFinite(y) || (x == 0 && y == 0)) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
            // The count uses the raw array length, including skipped points; a flat or empty
            // bounding box shows the fallback text.
            if (outline.length() < 10 || !Float.isFinite(minX) || !Float.isFinite(minY)
                    || maxX <= minX || maxY <= minY) {
                paint.setColor(Ui.MUTED);
                paint.setTextSize(Ui.dp(getContext(), 13));
                canvas.drawText("Circuit map samples unavailable", 12, getHeight() / 2f, paint);
                return;
            }

            float margin = 24;
            // Uses the smaller axis scale. For a 1000×600 view and a 2000×1000 span, that is
            // min(952/2000, 552/1000) = 0.476, and offsetY = (600 − 476)/2 = 62 to centre
            // vertically.
            float scale = Math.min((getWidth() - margin * 2) / (maxX - minX),
                    (getHeight() - margin * 2) / (maxY - minY));
            float offsetX = (getWidth() - (maxX - minX) * scale) / 2f;
            float offsetY = (getHeight() - (maxY - minY) * scale) / 2f;
            Path track = new Path();
            boolean started = false;
            for (int i = 0; i < outline.length(); i++) {
                JSONObject point = outline.optJSONObject(i);
                if (point == null || !Double.isFinite(point.optDouble("x"))
                        || !Double.isFinite(point.optDouble("y"))
                        || point.optDouble("x") == 0 && point.optDouble("y") == 0) continue;
                float x = offsetX + ((float) point.optDouble("x") - minX) * scale;
                // Subtracting from the height turns larger data y values into positions higher on
                // screen.
                float y = getHeight() - offsetY - ((float) point.optDouble("y") - minY) * scale;
                if (!started) {
                    track.moveTo(x, y);
                    started = true;
                } else {
                    track.lineTo(x, y);
                }
            }
            // Closing the path joins the last sample back to the first, so the lap is drawn as a
            // loop.
            track.close();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A wide dark stroke drawn first, with a thin light stroke over it, gives the track
            // its outlined look.
            paint.setColor(0xff2b4c46);
            paint.setStrokeWidth(12);
            canvas.drawPath(track, paint);
            paint.setColor(0xff91b4ab);
            paint.setStrokeWidth(2);
            canvas.drawPath(track, paint);

            paint.setStyle(Paint.Style.FILL);
            for (Map.Entry<Integer, JSONObject> entry : cars.entrySet()) {
                JSONObject point = entry.getValue();
                float x = offsetX + ((float) point.optDouble("x") - minX) * scale;
                float y = getHeight() - offsetY
                        - ((float) point.optDouble("y") - minY) * scale;
                // Cars that map outside the view bounds are not drawn.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) continue;
                // A car number missing from people gets Ui.MINT through colour's catch.
                paint.setColor(RaceCentre.colour(people.get(entry.getKey())));
                canvas.drawCircle(x, y, Ui.dp(getContext(), 5), paint);
                paint.setTextSize(Ui.dp(getContext(), 10));
                canvas.drawText(String.valueOf(entry.getKey()),
                        x + Ui.dp(getContext(), 7), y - Ui.dp(getContext(), 5), paint);
            }
        }
    }
}
