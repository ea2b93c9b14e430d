/*
 * Drives the app's single main screen: a header, a status line, a pull-to-refresh scroll area, a
 * playback return strip and a four-item bottom bar. render() tears down and rebuilds only the
 * scroll content, for whichever of five tabs is selected: Home, Watch, Weekend, Standings or
 * Settings. Season data comes from F1Repository and video tiles from KayoApi through task(), which
 * runs work on a three-thread pool and posts results back to the main looper, where every field is
 * read and written. Load flags block overlapping requests and drive the refresh spinner, and most
 * completions call render() again. A device-code sign-in is polled on the main handler and
 * survives restarts in its own preferences file, and the merged catalogue is saved so it can be
 * restored before the first render.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torbetro.paddock.F1Data.Race;
import com.torbetro.paddock.F1Data.Season;
import com.torbetro.paddock.F1Data.Session;

import java.time.Duration;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Three worker threads run every task() body and the sign-in token request; their results are
     * handed back through main.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Handler on the main looper; completions, poll retries and the minute clock are all posted
     * here, and onDestroy clears it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stack of Watch folder pages: openVideo pushes the page being left, back navigation pops it,
     * and any return to the root catalogue clears it.
     */
    private final Deque<Page> history = new ArrayDeque<>();
    /**
     * These three arrays hold the bottom-bar views for tabs 0–3, created once by renderNavigation
     * and restyled on each render; Settings (tab 4) has no entry.
     */
    private final LinearLayout[] navItems = new LinearLayout[4];
    private final Ui.Icon[] navIcons = new Ui.Icon[4];
    private final TextView[] navLabels = new TextView[4];
    /**
     * Minute timer posted by onResume and removed by onPause. It reschedules itself every 60
     * seconds, updating the countdown, venue clock and playback strip in place without a full
     * render, and stops on its own once the activity pauses or is destroyed.
     */
    private final Runnable clockTick = new Runnable() { @Override public void run() {
        if (!resumed || destroyed) return;
        updateCountdown();
        updateVenueClock();
        renderMiniPlayer();
        main.postDelayed(this, 60_000L);
    }};

    /**
     * One step of the device sign-in poll. loginId is captured first, so a reply that arrives
     * after the sign-in was cancelled or restarted is dropped. The polling flag stops a second
     * request from starting while one is in flight, because onResume and onNewIntent can both ask
     * for an immediate poll.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (destroyed || loginId == null || polling) return;
        // Once the ten-minute deadline set by login() has passed, the attempt is abandoned rather
        // than polled again.
        if (System.currentTimeMillis() > deadline) { cancelLogin(); status.setText("Sign-in timed out. Try again."); return; }
        String expected = loginId;
        polling = true;
        worker.execute(() -> {
            try {
                String token = api.deviceToken(expected);
                main.post(() -> {
                    polling = false;
                    if (destroyed || !expected.equals(loginId)) return;
                    // An empty token means approval is still pending, so the poll is retried in
                    // five seconds.
                    if (token.isEmpty()) { schedulePoll(5_000); return; }
                    try { api.acceptDeviceToken(token); }
                    catch (Exception e) { cancelLogin(); error(e); return; }
                    // Clearing loginId and the saved pending record stops further polls and
                    // removes the waiting text from the status line.
                    loginId = null; savePending(); status.setText("Kayo connected.");
                    // Profile choice needs a visible activity, so it is flagged here and either
                    // run now or picked up by onResume.
                    profileAfterLogin = true;
                    if (resumed) finishLogin();
                });
            } catch (Exception e) { main.post(() -> {
                polling = false;
                if (destroyed || !expected.equals(loginId)) return;
                // A failed check is retried after ten seconds instead of cancelling the sign-in.
                status.setText("Sign-in check failed. Return here to retry, or cancel sign-in.");
                schedulePoll(10_000);
            }); }
        });
    }};

    private KayoApi api;
    private F1Repository repository;
    private PlaybackHistory playbackHistory;
    private SharedPreferences preferences;

    private LinearLayout root, content, watchList, navigation;
    private ScrollView scroll;
    private SwipeRefreshLayout refresh;
    private TextView status, countdown, connect, venueClock;
    private TextView protectionLabel;
    /**
     * season may be null until a cached or fetched calendar arrives. Each catalogue load replaces
     * videos wholesale rather than changing it in place.
     */
    Season season;
    List<Video> videos = new ArrayList<>();
    /**
     * Current Watch page; an empty params string means the root search catalogue rather than a
     * folder.
     */
    private Page current = new Page("", "Formula 1");
    /**
     * loginId is non-null only while a device sign-in is pending. notice and kayoNotice hold the
     * last season and catalogue error text, and are empty when there is none.
     */
    private String loginId, pendingSearch, notice = "", kayoNotice = "";
    private long deadline;
    /**
     * tab values 0–4 select Home, Watch, Weekend, Standings and Settings. previousTab lets Back
     * leave Settings for the tab it was opened from.
     */
    int tab;
    /**
     * selectedRound is reset to 0 when the season changes; selectedRace falls back to the featured
     * race whenever season.round finds nothing for it.
     */
    private int previousTab, selectedSeason, selectedRound, archiveYear;
    private String watchQuery = "", watchFilter = "Sessions";
    private Race watchRace;
    private boolean resumed, destroyed, polling, profileAfterLogin, seasonLoading, kayoLoading;
    private boolean heroExpanded, showCalendar, showTeams;
    /**
     * Per-visit reveals of protected results and standings. They are cleared when leaving their
     * tab, on pause while protection is on, and when protection is switched back on.
     */
    private boolean revealResults, revealStandings;
    /**
     * resultsKind is the chip chosen on the Weekend tab; resultsKey is the "season:round:kind" key
     * currently shown.
     */
    private String resultsKind = "Race", resultsKey = "";
    /**
     * Page size for the older-weekends list in Watch. It is reset to 24 on filter or search
     * changes and raised by 24 with each More coverage tap.
     */
    private int visibleVideos = 24;
    private JSONArray resultRows;
    /**
     * Results are stored per "season:round:kind" key. resultLoading marks keys with a request in
     * flight, and resultAttempts records the last request time, which throttles retries to one per
     * ten minutes.
     */
    private final Map<String, JSONArray> resultCache = new HashMap<>();
    private final Set<String> resultLoading = new HashSet<>();
    private final Map<String, Long> resultAttempts = new HashMap<>();
    /**
     * Expansion keys of the session groups opened in coverageGroups, kept so that a re-render
     * shows the groups the same way.
     */
    private final Set<String> expandedSessions = new HashSet<>();

    /**
     * Callback shapes used by task(). Work runs on a worker thread and may throw; Done and Failed
     * run on the main thread, and an exception thrown by Done is handed to Failed.
     */
    interface Work<T> { T call() throws Exception; }
    interface Done<T> { void accept(T value) throws Exception; }
    interface Failed { void accept(Exception error); }

    /**
     * Protected clock source: every countdown, featured-race and completion check goes through it,
     * so an override can pin the time.
     */
    protected Instant now() {
        return Instant.now();
    }

    /**
     * Spoiler protection counts as on when the preference has never been written.
     */
    boolean spoilers() {
        return preferences.getBoolean("spoilers", true);
    }

    private int dp(int value) {
        return Ui.dp(this, value);
    }

    /**
     * Formats in the device's zone and locale; for example, "EEE h:mm a" gives a short weekday
     * with a 12-hour time.
     */
    private String time(Instant instant, String pattern) {
        return instant.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    /**
     * Every title shown to the user passes through here, so displayed titles follow the current
     * protection setting.
     */
    private String safeTitle(String title) {
        return Spoilers.title(title, spoilers());
    }

    /**
     * Services are created before anything reads them, and the saved season preference (the
     * current year by default) picks which cached calendar shows first. A pending sign-in is
     * revived only if no account is signed in and its saved deadline is still ahead; otherwise the
     * stale record is ignored.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new KayoApi(this);
        repository = new F1Repository(this);
        playbackHistory = new PlaybackHistory(this);
        preferences = getSharedPreferences("paddock", MODE_PRIVATE);
        selectedSeason = preferences.getInt("season", Year.now().getValue());
        season = repository.cached(selectedSeason);
        SharedPreferences pending = getSharedPreferences("pending-login", MODE_PRIVATE);
        deadline = pending.getLong("deadline", 0);
        if (!api.signedIn() && deadline > System.currentTimeMillis()) loginId = pending.getString("id", null);
        if (state != null) {
            // A saved tab outside 0–4 is clamped into range.
            tab = Math.max(0, Math.min(4, state.getInt("tab")));
            selectedRound = state.getInt("round");
            watchQuery = state.getString("query", "");
            watchFilter = state.getString("filter", "Sessions");
            showTeams = state.getBoolean("teams");
        }
        if (state != null) heroExpanded = state.getBoolean("heroExpanded");
        // Older filter names are mapped onto the current three: "Minis" and "Highlights" become
        // "Short cuts", and any other unknown value falls back to "Sessions".
        if (!Arrays.asList("Sessions", "Short cuts", "Extras").contains(watchFilter)) {
            watchFilter = watchFilter.equals("Minis") || watchFilter.equals("Highlights") ? "Short cuts" : "Sessions";
        }
        // The catalogue is restored before build and render, so the first frame can list saved
        // videos while fresh data loads.
        restoreCatalogue();
        build();
        render();
        loadInitialData();
    }

    /**
     * Protected so the startup loads can be replaced. The season is always requested without
     * forcing; the catalogue is requested only when signed in.
     */
    protected void loadInitialData() {
        loadSeason(false);
        if (api.signedIn()) {
            // Catalogues saved under an older schema are reloaded in full.
            loadKayo(preferences.getInt("catalogueSchema", 0) < 4);
        }
    }

    /**
     * Builds the fixed frame once; only content, inside the scroll view, is rebuilt by render.
     * miniPlayer must exist before the first render, because renderMiniPlayer returns early while
     * it is null.
     */
    private void build() {
        root = Ui.column(this); root.setBackground(new Ui.Ambient());
        // Window insets become top and bottom padding on the root, keeping the header and bottom
        // bar clear of the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        refresh = new SwipeRefreshLayout(this);
        refresh.setColorSchemeColors(Ui.MINT);
        refresh.setProgressBackgroundColorSchemeColor(Ui.CARD);
        // Pull-to-refresh forces a season reload. When signed in, it also returns Watch to the
        // root catalogue, drops folder history and forces a full catalogue reload.
        refresh.setOnRefreshListener(() -> { loadSeason(true); if (api.signedIn()) { current = new Page("", "Formula 1"); history.clear(); loadKayo(true); } });
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        content = Ui.column(this); content.setPadding(dp(20), dp(6), dp(20), dp(24)); scroll.addView(content); refresh.addView(scroll);
        navigation = Ui.row(this);

        root.addView(header());
        status = Ui.text(this, "", 12, Ui.MUTED, false);
        status.setPadding(dp(22), 0, dp(22), dp(7));
        root.addView(status);
        // Weight 1 with zero height gives the scroll area all the space left after the header,
        // status line, playback strip and the 74dp bottom bar.
        root.addView(refresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        miniPlayer = Ui.column(this);
        root.addView(miniPlayer);
        root.addView(navigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(74)));

        setContentView(root);
    }

    /**
     * Rebuilds the visible tab from the current fields and is called after nearly every state
     * change. The countdown, connect and venueClock references are cleared first because only some
     * tabs recreate them; the minute timer and the error path check them for null before writing.
     */
    void render() {
        if (destroyed || root == null) return;
        updateStatus();
        protectionLabel.setText(spoilers() ? "PROTECTED" : "SPOILERS ON");
        protectionLabel.setTextColor(spoilers() ? Ui.MINT : Ui.MUTED);
        protectionLabel.setContentDescription(spoilers() ? "Spoiler protection is on. Tap to change." : "Spoilers are visible. Tap to change.");
        content.removeAllViews(); countdown = null; connect = null; venueClock = null;
        switch (tab) {
            case 1 -> watch();
            case 2 -> weekend();
            case 3 -> standings();
            case 4 -> settings();
            // Any tab value other than 1–4 renders Home.
            default -> home();
        }
        renderMiniPlayer();
        renderNavigation();
        // The spinner stays up while either the season or the catalogue is loading.
        refresh.setRefreshing(seasonLoading || kayoLoading);
    }

    /**
     * Renders and then applies Ui.enter to the new content; background loads call render alone.
     */
    private void renderAnimated() { render(); Ui.enter(content); }

    /**
     * The spoiler label is kept in protectionLabel, so render can update its text and colour
     * without rebuilding the header, which build creates only once. The gear opens Settings (tab
     * 4).
     */
    private View header() {
        LinearLayout row = Ui.row(this); row.setPadding(dp(21), dp(14), dp(12), dp(10));
        ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.ic_launcher);
        row.addView(logo, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView brand = Ui.text(this, " SLIPSTREAM", 20, Ui.TEXT, true); brand.setLetterSpacing(0.10f);
        Ui.weighted(row, brand, 1);
        TextView eye = Ui.text(this, spoilers() ? "Spoilers off" : "Spoilers on", 11, spoilers() ? Ui.MINT : Ui.MUTED, true);
        // The text chosen when the view is created is replaced at once with the same strings
        // render uses.
        eye.setText(spoilers() ? "PROTECTED" : "SPOILERS ON"); eye.setGravity(Gravity.CENTER); eye.setMinWidth(dp(94));
        eye.setMinHeight(dp(48)); protectionLabel = eye;
        eye.setOnClickListener(v -> toggleSpoilers());
        row.addView(eye);
        FrameLayout gear = new FrameLayout(this); Ui.Icon settings = new Ui.Icon(this, "settings", Ui.MUTED);
        FrameLayout.LayoutParams settingsPosition = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER);
        gear.addView(settings, settingsPosition);
        gear.setContentDescription("Settings");
        gear.setOnClickListener(v -> navigate(4));
        row.addView(gear, new LinearLayout.LayoutParams(dp(44), dp(48)));
        return row;
    }

    /**
     * Order of precedence: a pending sign-in replaces the whole line; otherwise "Loading calendar"
     * shows only while no season is on screen, and "Saved data" marks a stale season.
     */
    private void updateStatus() {
        if (status == null) return;
        String text = "FORMULA 1  /  " + selectedSeason;
        if (loginId != null) text = "Waiting for Kayo approval — return after approving";
        else if (seasonLoading && season == null) text += "  ·  Loading calendar";
        else if (season != null && season.stale) text += "  ·  Saved data";
        status.setText(text);
    }

    /**
     * Items are created on the first call only, detected by a null slot; every later call just
     * restyles them. On tab 4 no item matches, so none is highlighted.
     */
    private void renderNavigation() {
        navigation.setPadding(dp(8), dp(9), dp(8), dp(5)); navigation.setBackgroundColor(0xFF131B17);
        String[] labels = {"Home", "Watch", "Weekend", "Standings"};
        String[] icons = {"home", "watch", "calendar", "standings"};
        for (int i = 0; i < labels.length; i++) {
            final int destination = i;
            if (navItems[i] == null) {
                LinearLayout item = Ui.column(this); item.setGravity(Gravity.CENTER);
                Ui.Icon icon = new Ui.Icon(this, icons[i], Ui.MUTED); navIcons[i] = icon;
                item.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
                Ui.gap(item, 5);
                TextView label = Ui.text(this, labels[i], 11, Ui.MUTED, true); navLabels[i] = label;
                label.setGravity(Gravity.CENTER); item.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(18))); item.setOnClickListener(v -> navigate(destination));
                item.setContentDescription(labels[i]);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                p.leftMargin = p.rightMargin = dp(3);
                navigation.addView(item, p); navItems[i] = item;
            }
            boolean active = tab == i;
            navItems[i].setBackground(Ui.background(this, active ? 0xFF203C2F : 0, 14, 0));
            navItems[i].setSelected(active); navIcons[i].setColour(active ? Ui.MINT : Ui.MUTED);
            navLabels[i].setTextColor(active ? Ui.MINT : Ui.MUTED);
        }
    }

    /**
     * Reveal flags are dropped when leaving the tab they belong to, so a revealed Weekend or
     * Standings page is protected again on return. The scroll reset and keyboard hiding happen
     * only on a real tab change, but the page is always re-rendered, so tapping the current tab
     * redraws it.
     */
    private void navigate(int destination) {
        if (destination != tab) {
            if (tab == 3) revealStandings = false;
            if (tab == 2) revealResults = false;
            previousTab = tab; tab = destination;
            scroll.scrollTo(0, 0); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
        render(); Ui.enter(content);
        // Entering Watch while signed in with an empty catalogue starts a non-forced catalogue
        // load.
        if (destination == 1 && api.signedIn() && videos.isEmpty()) loadKayo(false);
    }

    private TextView heading(String text) { TextView v = Ui.text(this, text, 26, Ui.TEXT, true); content.addView(v); Ui.gap(content, 8); return v; }

    private void paragraph(String text) { content.addView(Ui.text(this, text, 14, Ui.MUTED, false)); Ui.gap(content, 16); }

    private void section(String text) {
        Ui.gap(content, 8); content.addView(Ui.text(this, text, 19, Ui.TEXT, true)); Ui.gap(content, 12);
    }

    private void message(String title, String body, String button, Runnable action) {
        LinearLayout card = Ui.card(this); card.addView(Ui.text(this, title, 18, Ui.TEXT, true)); Ui.gap(card, 8);
        card.addView(Ui.text(this, body, 14, Ui.MUTED, false));
        if (button != null) { Ui.gap(card, 14); card.addView(Ui.action(this, button, true, action)); }
        Ui.addCard(content, card);
    }

    /**
     * Returns null only when there is no season; if selectedRound matches no race, the featured
     * race is used.
     */
    private Race selectedRace() {
        if (season == null) return null;
        Race selected = season.round(selectedRound);
        return selected == null ? season.featured(now()) : selected;
    }

    /**
     * In order: the featured race, any unfinished and undismissed playback to resume, up to two
     * live F1 videos, and the channel guide. When signed in, these are followed by catch-up
     * coverage for catchupRace grouped by session, up to three short cuts, and shortcuts into
     * Watch.
     */
    private void home() {
        Race race = season == null ? null : season.featured(now());
        if (race != null) hero(race);
        else message("Your next race weekend", notice.isEmpty() ? "Loading the Formula 1 calendar…" : notice, "Refresh calendar", () -> loadSeason(true));

        // The resume card needs a saved asset that is neither complete nor dismissed, and it
        // appears only if artwork can be found for that asset.
        if (!playbackHistory.asset().isEmpty() && !playbackHistory.complete() && !playbackHistory.dismissed()) {
            section(playbackHistory.live() ? "Keep watching" : "Continue watching");
            JSONObject tile = savedArtwork(playbackHistory.asset());
            if (tile != null) {
                LinearLayout row = videoRow(new Video(tile, true), this::resumeHistory,
                    playbackHistory.live() ? "RESUME LIVE COVERAGE"
                        : "RESUME · " + duration(playbackHistory.lastPosition()) + " watched");
                TextView dismiss = Ui.text(this, "×", 25, Ui.MUTED, false);
                dismiss.setGravity(Gravity.CENTER); dismiss.setContentDescription("Dismiss continue watching");
                dismiss.setOnClickListener(v -> {
                    playbackHistory.dismiss(); render();
                });
                row.addView(dismiss, new LinearLayout.LayoutParams(dp(44), dp(54)));
                Ui.addCard(content, row);
            }
        }
        // Only live VIDEO tiles that pass F1Scope count as live now, and only the first two are
        // shown.
        List<Video> liveNow = new ArrayList<>();
        for (Video candidate : videos) if (candidate.tile.kind == CatalogueTile.Kind.VIDEO
            && candidate.tile.live && F1Scope.allowed(candidate.json, candidate.trusted)) liveNow.add(candidate);
        if (!liveNow.isEmpty()) {
            section("Live now");
            for (int i = 0; i < Math.min(2, liveNow.size()); i++) addVideo(content, liveNow.get(i));
        }
        Ui.addCard(content, Ui.action(this, "Live coverage & TV guide  ›", false, this::channels));
        // Signed-out users stop here, after the live and channel entries, with a prompt to
        // connect.
        if (!api.signedIn()) {
            message("Your F1 race desk", "Connect your Kayo subscription to watch full sessions, minis and additional feeds here.", "Connect Kayo", this::login);
            return;
        }
        Race latest = catchupRace();
        List<Video> sessions = new ArrayList<>();
        List<Video> shorts = new ArrayList<>();
        // Catch-up keeps only VIDEO tiles, limited to the catch-up race when there is one, and
        // splits them by Coverage.section; "Extras" tiles are left for Watch.
        for (Video candidate : videos) {
            if (candidate.tile.kind != CatalogueTile.Kind.VIDEO
                || latest != null && !RaceSearch.matches(candidate.json, latest)) continue;
            String section = Coverage.section(candidate.json);
            if (section.equals("Sessions")) sessions.add(candidate);
            else if (section.equals("Short cuts")) shorts.add(candidate);
        }
        section(latest == null ? "Latest sessions" : "Catch up · " + latest.shortName());
        if (sessions.isEmpty()) message("Coverage is on its way", kayoNotice.isEmpty() ? "Your available F1 sessions will appear here." : kayoNotice,
            "Browse coverage", () -> navigate(1));
        else if (latest != null) coverageGroups(content, sessions, latest);
        else for (int i = 0; i < Math.min(5, sessions.size()); i++) addVideo(content, sessions.get(i));
        if (!shorts.isEmpty()) {
            section("Weekend in short");
            for (int i=0; i<Math.min(3,shorts.size()); i++) addVideo(content, shorts.get(i));
        }
        LinearLayout actions = Ui.card(this);
        actions.addView(Ui.action(this, "Browse race weekends", true, () -> navigate(1)));
        Ui.gap(actions, 10);
        // Presets Watch to the Extras filter for the catch-up race before switching to it.
        actions.addView(Ui.action(this, "Features, shows & track guides", false, () -> {
            watchFilter = "Extras"; watchRace = latest; navigate(1);
        }));
        Ui.addCard(content, actions);
    }

    /**
     * Walks the season from the newest round back, skips races that have not started, and returns
     * the first one that at least one VIDEO tile matches. For example, if rounds 1–6 have started
     * but only round 5 has coverage, round 5 is returned. With no such race it falls back to
     * season.coverageWeekend.
     */
    private Race catchupRace() {
        if (season == null) return null;
        for (int i = season.races.size()-1;i>=0;i--) {
            Race race = season.races.get(i);
            if (!race.raceStarted(now())) continue;
            for (Video candidate : videos) if (candidate.tile.kind == CatalogueTile.Kind.VIDEO
                && RaceSearch.matches(candidate.json, race)) return race;
        }
        return season.coverageWeekend(now());
    }

    /**
     * Track art sits behind a text column in one frame. The schedule list starts hidden or shown
     * according to heroExpanded, which survives rotation through the saved state.
     */
    private void hero(Race race) {
        FrameLayout shell = new FrameLayout(this); shell.setBackground(Ui.background(this, Ui.CARD, 22, Ui.LINE)); shell.setClipToOutline(true);
        Ui.TrackArt art = new Ui.TrackArt(this); shell.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout card = Ui.column(this); card.setPadding(dp(21), dp(22), dp(21), dp(20));
        // The label reads "UP NEXT" while a session remains and "RACE WEEKEND" once every session
        // has started.
        Session next = race.nextSession(now()); card.addView(Ui.label(this, (next == null ? "RACE WEEKEND" : "UP NEXT") + "  /  ROUND " + race.round));
        Ui.gap(card, 18);
        card.addView(Ui.text(this, race.shortName(), 34, Ui.TEXT, true)); Ui.gap(card, 4);
        card.addView(Ui.text(this, "Grand Prix", 18, Ui.TEXT, false)); Ui.gap(card, 10);
        card.addView(Ui.text(this, race.circuit, 13, 0xFFB9CFC1, false));
        // The countdown view is kept so the minute timer can update it, and it is filled
        // immediately rather than after the first tick.
        Ui.gap(card, 22); countdown = Ui.text(this, "", 24, Ui.MINT, true); card.addView(countdown); updateCountdown();
        card.addView(Ui.text(this, next == null ? "Find live coverage or catch up in Watch" : "until " + next.name + " · " + time(next.start,"EEE h:mm a"), 12, 0xFFB9CFC1, false));
        Ui.gap(card, 20);
        LinearLayout buttons = Ui.row(this);
        Ui.weighted(buttons, Ui.action(this, "Race weekend", true, () -> { selectedRound = race.round; navigate(2); }), 1);
        View spacer = new View(this); buttons.addView(spacer, new LinearLayout.LayoutParams(dp(10), 1));
        Ui.weighted(buttons, Ui.action(this, "Watch  ›", false, () -> watchRace(race)), 1);
        card.addView(buttons); Ui.gap(card, 18);
        LinearLayout expanded = Ui.column(this);
        expanded.setVisibility(heroExpanded ? View.VISIBLE : View.GONE);
        for (Session session:race.sessions) sessionRow(expanded, race, session, false);
        LinearLayout toggle = Ui.row(this); TextView scheduleText = Ui.text(this,
            "Weekend schedule · " + race.sessions.size() + " sessions", 13, Ui.TEXT, true);
        Ui.weighted(toggle, scheduleText, 1);
        // The disclosure view is created after the lambda that rotates it, so the lambda reaches
        // it through a one-element array.
        final View[] chevronHolder = new View[1];
        Runnable toggleSchedule = () -> {
            heroExpanded = !heroExpanded;
            Ui.toggle(shell, expanded, heroExpanded);
            if (chevronHolder[0] instanceof FrameLayout) {
                ((FrameLayout) chevronHolder[0]).getChildAt(0).animate().rotation(heroExpanded ? 180 : 0)
                    .setDuration(Ui.animationsEnabled() ? 180 : 0).start();
            }
        };
        chevronHolder[0] = Ui.disclosure(this, heroExpanded, "Expand or collapse weekend schedule", toggleSchedule);
        toggle.addView(chevronHolder[0], new LinearLayout.LayoutParams(dp(44), dp(44)));
        toggle.setOnClickListener(v -> toggleSchedule.run());
        toggle.setTag("hero-schedule-toggle");
        card.addView(toggle);
        expanded.setTag("hero-schedule");
        card.addView(expanded);
        shell.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Ui.addCard(content, shell);
    }

    /**
     * Shows the time left until the next session of the featured race. Without a next session, the
     * label is chosen in this order: TBC when the race start is unknown, archive for a season
     * before the current year, complete once six hours have passed since the race start, and
     * otherwise weekend coverage.
     */
    private void updateCountdown() {
        if (countdown == null || season == null) return;
        Race race = season.featured(now());
        Session next = race == null ? null : race.nextSession(now());
        if (next == null) {
            countdown.setText(race != null && race.race.start == null ? "START TIME TBC"
                : selectedSeason < Year.now().getValue() ? "SEASON ARCHIVE"
                : race != null && race.race.start != null && race.race.start.plus(Duration.ofHours(6)).isBefore(now()) ? "SEASON COMPLETE"
                : "WEEKEND COVERAGE");
            return;
        }
        // Minutes are clamped at zero and split into days, hours and minutes. For example, 1,505
        // minutes gives 1505/1440 = 1 day, (1505/60)%24 = 1 hour and 1505%60 = 5 minutes, shown as
        // "01d   01h   05m".
        long total = Math.max(0, Duration.between(now(), next.start).toMinutes());
        countdown.setText(String.format(Locale.getDefault(), "%02dd   %02dh   %02dm", total / 1440, (total / 60) % 24, total % 60));
    }

    /**
     * Limits Watch to one race and clears search, filter and folder history, so the race's
     * coverage is listed from the root catalogue.
     */
    private void watchRace(Race race) {
        watchRace=race; watchQuery=""; watchFilter="Sessions"; current=new Page("", "Formula 1");
        history.clear(); navigate(1);
    }

    /**
     * The search box starts hidden unless a query is active; the ⋯ tools sheet reveals it. Filter
     * chips reset paging to 24 and re-render.
     */
    private void watch() {
        heading("The F1 collection");
        LinearLayout toolbar = Ui.row(this);
        Ui.weighted(toolbar, Ui.action(this, watchRace==null ? "Race archive ▾" : watchRace.shortName()+" ▾",
            false, this::watchRacePicker), 1);
        Ui.gap(toolbar, 0);
        TextView live = Ui.action(this, "Live TV", false, this::channels);
        toolbar.addView(live, new LinearLayout.LayoutParams(dp(86), dp(44)));
        TextView overflow = Ui.action(this, "⋯", false, this::watchTools);
        overflow.setContentDescription("Search and coverage tools");
        toolbar.addView(overflow, new LinearLayout.LayoutParams(dp(48), dp(44)));
        Ui.addCard(content, toolbar);
        if (!api.signedIn())
            message("Connect Kayo to watch", "Your existing subscription powers the streams.", "Connect Kayo", this::login);
        // A back entry appears while inside a folder; tapping it reloads the popped page.
        if (!history.isEmpty())
            Ui.addCard(content, Ui.action(this, "‹ " + safeTitle(current.title), false, () -> {
                current = history.pop();
                loadCollection(current);
            }));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.MUTED);
        search.setTextSize(14);
        search.setHint("Search F1 sessions");
        search.setPadding(dp(15), dp(13), dp(15), dp(13));
        search.setBackground(Ui.background(this, Ui.CARD, 13, Ui.LINE));
        search.setText(watchQuery);
        search.setVisibility(watchQuery.isEmpty() ? View.GONE : View.VISIBLE);
        search.setTag("watch-search");
        content.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        Ui.gap(content, 6);
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.row(this);
        for (String candidate : new String[]{"Sessions", "Short cuts", "Extras"}) {
            TextView chip = Ui.chip(this, candidate, watchFilter.equals(candidate), () -> { watchFilter = candidate; visibleVideos = 24; render(); Ui.enter(watchList); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.rightMargin = dp(8); chips.addView(chip, p);
        }
        chipScroll.addView(chips); content.addView(chipScroll);
        Ui.gap(content, 12);
        if (!kayoNotice.isEmpty()) {
            TextView note = Ui.text(this, "Coverage update · tap for details", 11, Ui.MUTED, false);
            note.setOnClickListener(v -> new Sheet.Builder(this).setTitle("Coverage update")
                .setMessage(kayoNotice).setPositiveButton("OK", null).show());
            content.addView(note);
            Ui.gap(content, 8);
        }
        if (spoilers()) {
            content.addView(Ui.text(this, "Editorial titles and results hidden · Kayo artwork stays visible",
                    11, Ui.MUTED, false));
            Ui.gap(content, 12);
        }
        watchList = Ui.column(this); content.addView(watchList); renderWatchVideos();
        // The listener is attached after setText, so restoring the saved query does not fire it.
        // Each keystroke rebuilds only watchList, because rebuilding the whole page would replace
        // the box being typed in.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                watchQuery = text.toString();
                visibleVideos = 24; renderWatchVideos();
            }
            public void afterTextChanged(Editable text) {}
        });
    }

    /**
     * Lists the videos that pass matchesWatch. With a chosen race, they are grouped by session for
     * that race only. Otherwise the coverage weekend comes first and everything else is grouped by
     * weekend below it, paged by visibleVideos.
     */
    private void renderWatchVideos() {
        if (watchList == null) return;
        watchList.removeAllViews();
        List<Video> matches = new ArrayList<>();
        for (Video candidate : videos) if (matchesWatch(candidate)) matches.add(candidate);
        if (watchRace != null) {
            watchList.addView(Ui.label(this, watchRace.shortName()+" · "+watchRace.season));
            Ui.gap(watchList, 12); coverageGroups(watchList, matches, watchRace);
        } else {
            Race latest = season == null ? null : season.coverageWeekend(now());
            List<Video> latestVideos = new ArrayList<>();
            List<Video> older = new ArrayList<>();
            for (Video candidate : matches) {
                if (latest != null && RaceSearch.matches(candidate.json, latest)) latestVideos.add(candidate);
                else older.add(candidate);
            }
            if (!latestVideos.isEmpty()) {
                watchList.addView(Ui.label(this, "THIS WEEKEND  /  "+latest.shortName()));
                Ui.gap(watchList, 12); coverageGroups(watchList, latestVideos, latest);
            }
            if (!older.isEmpty()) {
                Ui.gap(watchList, 12); watchList.addView(Ui.label(this, "MORE RACE WEEKENDS & F1"));
                Ui.gap(watchList, 12);
                // Group keys are "year:round:name" with zero-padded numbers, kept in reverse
                // order, so newer years come first and, within a year, higher rounds come before
                // lower ones. For example, "2024:021:Brazil" precedes "2024:003:Australia";
                // weekends not matched to a calendar round get 000 and sort last within their
                // year.
                Map<String, List<Video>> groups = new TreeMap<>(Comparator.reverseOrder());
                Map<String, String> labels = new HashMap<>();
                List<Video> unclassified = new ArrayList<>();
                for (Video candidate : older) {
                    Race matched = null;
                    if (season != null) for (Race race : season.races) if (RaceSearch.matchesLocation(candidate.json, race)) { matched = race; break; }
                    // Folders, and videos with no identifiable weekend, go to a separate list
                    // shown after the groups.
                    if (candidate.tile.kind == CatalogueTile.Kind.FOLDER) { unclassified.add(candidate); continue; }
                    String name = matched == null ? RaceSearch.inferredWeekend(candidate.json) : matched.shortName();
                    if (name.isEmpty()) { unclassified.add(candidate); continue; }
                    // The year falls back to the matched race's season, or to the selected season
                    // when no race matched.
                    int year = RaceSearch.year(candidate.json, matched == null ? selectedSeason : matched.season);
                    String key = String.format(Locale.ROOT, "%04d:%03d:%s", year, matched == null ? 0 : matched.round, name);
                    groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(candidate);
                    labels.put(key, name + " · " + year);
                }
                int rendered = 0;
                // Whole groups are rendered until the running count reaches the limit, so a page
                // can overrun it. With a limit of 24 and groups of 20 and 10, both are shown,
                // giving 30 rows.
                for (Map.Entry<String, List<Video>> group : groups.entrySet()) {
                    if (rendered >= visibleVideos) break;
                    Ui.divider(watchList);
                    watchList.addView(Ui.text(this, labels.get(group.getKey()), 20, Ui.TEXT, true));
                    Ui.gap(watchList, 12); coverageGroups(watchList, group.getValue(), null);
                    rendered += group.getValue().size();
                }
                if (rendered < visibleVideos && !unclassified.isEmpty()) {
                    Ui.divider(watchList); watchList.addView(Ui.label(this, "MORE F1 · WEEKEND NOT IDENTIFIED"));
                    Ui.gap(watchList, 12);
                    // Each unidentified row counts against the same limit.
                    for (Video candidate : unclassified) { if (rendered >= visibleVideos) break; rendered++; addVideo(watchList, candidate); }
                }
                // The button appears while fewer rows were rendered than there are older videos;
                // the coverage-weekend rows above are not counted.
                if (older.size() > rendered) Ui.addCard(watchList, Ui.action(this, "More coverage", false, () -> {
                    visibleVideos += 24; renderWatchVideos();
                }));
            }
        }
        // The empty card depends on all matches, so it shows only when neither the coverage
        // weekend nor the older list had anything.
        if (matches.isEmpty()) {
            LinearLayout empty = Ui.card(this);
            empty.addView(Ui.text(this, kayoLoading ? "Finding your F1 coverage…" : "No sessions found",
                19, Ui.TEXT, true));
            Ui.gap(empty, 10);
            empty.addView(Ui.text(this, !kayoNotice.isEmpty() ? kayoNotice : watchRace != null
                ? "Search Kayo’s catalogue for this Grand Prix. Available seasons and replays depend on Kayo’s current rights and retention." : "Try another filter or connect Kayo.", 14, Ui.MUTED, false));
            if (watchRace!=null) {
                Ui.gap(empty, 14); empty.addView(Ui.action(this,"Search Kayo for this weekend",true,() -> searchArchive(watchRace)));
            }
            Ui.addCard(watchList, empty);
        }
        // A non-blank query also offers a catalogue-wide Kayo search, prefixed with "Formula 1 ".
        if (!watchQuery.isBlank()) Ui.addCard(watchList, Ui.action(this, "Search Kayo: " + watchQuery, false,
                () -> remoteSearch("Formula 1 " + watchQuery)));
    }

    /**
     * Groups the groupable videos by Coverage.session, ordered by Coverage.order and then by
     * session name; folders and ungroupable videos are listed after all groups. A group of one is
     * a plain row, and a larger group shows its best option with the rest behind a disclosure.
     */
    private void coverageGroups(LinearLayout container, List<Video> matches, Race race) {
        Map<String, List<Video>> sessions = new TreeMap<>(Comparator.comparingInt(Coverage::order)
            .thenComparing(value -> value));
        List<Video> other = new ArrayList<>();
        for (Video video : matches) {
            String session = Coverage.session(video.json);
            if (!Coverage.groupable(video.json) || video.tile.kind == CatalogueTile.Kind.FOLDER) other.add(video);
            else sessions.computeIfAbsent(session, ignored -> new ArrayList<>()).add(video);
        }
        for (Map.Entry<String, List<Video>> group : sessions.entrySet()) {
            List<Video> options = group.getValue();
            // Ranks: live non-feed streams 0, full replays with standard commentary 1, other full
            // replays 2, everything else 3. List.sort is stable, so equal ranks keep catalogue
            // order, and the first entry becomes the primary row.
            options.sort(Comparator.comparingInt(video -> video.tile.live && !Coverage.isFeed(video.json) ? 0
                : Coverage.format(video.json).equals("Full replay") && Coverage.commentary(video.json).equals("Standard") ? 1
                : Coverage.format(video.json).equals("Full replay") ? 2 : 3));
            Video primary = options.get(0);
            if (options.size()==1) { addVideo(container, primary); continue; }
            // The key combines the race's season and round (empty without a race), the current
            // filter and the primary asset id, so the same group is remembered separately for each
            // race and filter.
            String expansionKey = (race == null ? "" : race.season + ":" + race.round) + ":" + watchFilter + ":" + primary.tile.assetId;
            boolean expanded = expandedSessions.contains(expansionKey);
            LinearLayout holder = Ui.column(this);
            holder.setTag("session-group:"+group.getKey());
            LinearLayout row = videoRow(primary, () -> openVideo(primary, false), null);
            LinearLayout optionRows = Ui.column(this);
            optionRows.setPadding(dp(14), 0, 0, 0);
            optionRows.setVisibility(expanded ? View.VISIBLE : View.GONE);
            for (int i=1;i<options.size();i++) {
                Video option = options.get(i);
                Ui.gap(optionRows, 8);
                optionRows.addView(videoRow(option, () -> openVideo(option, false), null));
            }
            // The same one-element-array pattern as in the hero: the toggle must rotate and
            // relabel a view that is created after it.
            View[] chevronHolder = new View[1];
            Runnable toggleSession = () -> {
                boolean opening = !expandedSessions.contains(expansionKey);
                if (opening) expandedSessions.add(expansionKey); else expandedSessions.remove(expansionKey);
                Ui.toggle(holder, optionRows, opening);
                if (chevronHolder[0] instanceof FrameLayout) {
                    ((FrameLayout) chevronHolder[0]).getChildAt(0).animate().rotation(opening ? 180 : 0)
                        .setDuration(Ui.animationsEnabled() ? 180 : 0).start();
                }
                chevronHolder[0].setContentDescription((opening ? "Hide" : "Show") + " options for " + group.getKey());
            };
            chevronHolder[0] = Ui.disclosure(this, expanded, (expanded ? "Hide" : "Show") + " options for " + group.getKey(), toggleSession);
            chevronHolder[0].setTag("session-arrow");
            row.addView(chevronHolder[0], new LinearLayout.LayoutParams(dp(44), dp(54)));
            holder.addView(row);
            holder.addView(optionRows);
            Ui.addCard(container, holder);
        }
        for (Video video : other) addVideo(container, video);
    }

    /**
     * Items act by index: 0 shows and focuses the search box, 1 discovers camera feeds, 2 searches
     * sprint qualifying short cuts for the chosen or coverage weekend, 3 clears the race scope and
     * query, and 4 forces a catalogue reload.
     */
    private void watchTools() {
        new Sheet.Builder(this).setTitle("F1 collection").setItems(new String[]{
            "Search sessions", "Find timing & camera streams", "Find sprint qualifying short cuts",
            "Show every available weekend", "Refresh Kayo catalogue"}, (dialog, which) -> {
            if (which==0) {
                View search = content.findViewWithTag("watch-search");
                if (search != null) {
                    search.setVisibility(View.VISIBLE); search.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                }
            }
            if (which==1) discoverCameras();
            if (which==2) {
                watchFilter="Short cuts";
                Race target = watchRace != null ? watchRace : season == null ? null
                    : season.coverageWeekend(now());
                remoteSearch("F1 " + (target == null ? "" : target.shortName() + " ")
                    + "Sprint Qualifying");
            }
            if (which==3) { watchRace=null; watchQuery=""; renderAnimated(); }
            if (which==4) loadKayo(true);
        }).show();
    }

    /**
     * Lists years from the current one back to 1950 (76 entries in 2025) and fetches the chosen
     * year's calendar on a worker thread before offering its rounds. Picking a round limits Watch
     * to it and searches Kayo for its coverage.
     */
    private void watchRacePicker() {
        int newest=Year.now().getValue();
        String[] years=new String[newest-1950+1];
        for(int i=0;i<years.length;i++) years[i]=String.valueOf(newest-i);
        new Sheet.Builder(this).setTitle("Race archive · Season").setItems(years,(dialog, y) -> {
            archiveYear=Integer.parseInt(years[y]);
            int chosen=archiveYear;
            task(() -> repository.calendar(chosen), races -> {
                String[] labels=new String[races.size()];
                for(int i=0;i<labels.length;i++) labels[i]=String.format(Locale.ROOT,"%02d · %s",races.get(i).round,
                    races.get(i).name+(races.get(i).completed(now())?" · Completed":""));
                new Sheet.Builder(this).setTitle(chosen+" · Grand Prix").setItems(labels,(d2,r) -> {
                    watchRace(races.get(r)); searchArchive(races.get(r));
                }).show();
            }, this::error);
        }).show();
    }

    /**
     * Searches for additional camera listings, opens any folders among them as trusted content,
     * then runs four more feed searches; failures in any step after the first are ignored. Found
     * videos are placed ahead of the existing catalogue before deduplication, so their fields win
     * and existing entries only fill gaps. The notice counts the found tiles that Coverage treats
     * as feeds.
     */
    private void discoverCameras() {
        if (!api.signedIn()) { login(); return; }
        if (kayoLoading) return;
        kayoLoading=true; render();
        task(() -> {
            List<Video> found = collect(api.search("F1 Additional Cams"), false);
            List<Video> everything=new ArrayList<>(found);
            for(Video video:found) if(video.tile.kind==CatalogueTile.Kind.FOLDER) try {
                everything.addAll(collect(api.page(video.tile.navParams),true));
            } catch(Exception ignored) {}
            String[] terms={"F1 Driver Tracker","F1 Live Timing","F1 Pit Lane","F1 Co-Pilot"};
            for(String term:terms) try{everything.addAll(collect(api.search(term),false));}catch(Exception ignored){}
            return deduplicate(everything);
        }, found -> {
            kayoLoading=false;
            List<Video> all=new ArrayList<>(found);
            all.addAll(videos); videos=deduplicate(all); saveCatalogue(); watchFilter="Sessions";
            int cameras=0; for(Video video:found) if(Coverage.isFeed(video.json)) cameras++;
            kayoNotice=cameras==0 ? "No additional camera feeds are currently listed by Kayo. Availability can change around race time."
                : cameras+" additional camera/timing feeds found across Kayo. Open the relevant session’s viewing options.";
            // nextSearch runs any query that was queued while this load held kayoLoading.
            render(); if(tab==1) Ui.enter(watchList); nextSearch();
        }, error -> { kayoLoading=false; kayoNotice=friendly(error); render(); nextSearch(); });
    }

    /**
     * Builds an archive query such as "Formula 1 USA 2023"; the "americas" circuit uses "USA"
     * instead of its short name.
     */
    private void searchArchive(Race race) {
        String place= race.circuitId.equals("americas") ? "USA" : race.shortName();
        remoteSearch("Formula 1 "+place+" "+race.season);
    }

    private void nextSearch() {
        if (pendingSearch != null) { String next=pendingSearch; pendingSearch=null; remoteSearch(next); }
    }

    /**
     * Only one catalogue load runs at a time. A query that arrives meanwhile is parked in
     * pendingSearch, which holds only the latest one, and runs when the current load finishes.
     */
    private void remoteSearch(String query) {
        if (!api.signedIn()) { login(); return; }
        if (kayoLoading) { pendingSearch=query; return; } kayoLoading=true; render();
        task(() -> {
            List<Video> found=collect(api.search(query),false);
            // Whole-word years 2000–2099 are removed for a second, broader search, so "Formula 1
            // Monaco 2024" also searches "Formula 1 Monaco". A 350 ms pause separates the two
            // requests.
            String broad = query.replaceAll("\\b20\\d{2}\\b", "").trim();
            if (!broad.equals(query)) { Thread.sleep(350); found.addAll(collect(api.search(broad),false)); }
            return deduplicate(found);
        }, found -> {
            // New results go first so that their merged fields take precedence; the notice is
            // cleared when anything was found.
            kayoLoading=false; List<Video> all=new ArrayList<>(found); all.addAll(videos);
            videos=deduplicate(all); saveCatalogue();
            kayoNotice = found.isEmpty() ? "Kayo returned no matches for that search. Older coverage may no longer be available." : "";
            render(); nextSearch();
        }, e -> { kayoLoading=false; kayoNotice=friendly(e); render(); nextSearch(); });
    }

    /**
     * A video must pass F1Scope and must not be unavailable. With a chosen race, non-folders must
     * match that race. An active query must appear in the normalised spoiler-safe title, the same
     * title the row displays. Finally, its Coverage section must equal the active filter.
     */
    private boolean matchesWatch(Video video) {
        CatalogueTile tile = video.tile;
        if (!F1Scope.allowed(video.json, video.trusted) || tile.kind == CatalogueTile.Kind.UNAVAILABLE) return false;
        if (watchRace != null && tile.kind != CatalogueTile.Kind.FOLDER
            && !RaceSearch.matches(video.json, watchRace)) return false;
        if (!watchQuery.isEmpty() && !RaceSearch.normal(safeTitle(tile.title))
            .contains(RaceSearch.normal(watchQuery))) return false;
        return Coverage.section(video.json).equals(watchFilter);
    }

    /**
     * Videos outside F1Scope are skipped without any message.
     */
    private void addVideo(LinearLayout container, Video video) {
        if (!F1Scope.allowed(video.json, video.trusted)) return;
        Ui.addCard(container, videoRow(video, () -> openVideo(video, false), null));
    }

    /**
     * The image sits over a text placeholder. On success the placeholder hides and the frame stops
     * being clickable. On failure the placeholder reads "Artwork unavailable" and a tap retries
     * the load; a failed retry leaves the tap handler in place, so the user can try again.
     */
    private FrameLayout thumbnail(JSONObject tile, int width, int height) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(Ui.background(this, 0xFF101A15, 10, Ui.LINE));
        frame.setClipToOutline(true);
        ImageView image = new ImageView(this);
        // Letterbox whole broadcast artwork.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Kayo artwork · " + safeTitle(tile.optString("Title", "Formula 1")));
        frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView fallback = Ui.text(this, "Loading artwork…", 10, Ui.MUTED, false);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(dp(6), dp(4), dp(6), dp(4));
        frame.addView(fallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        String artworkUrl = Artwork.url(tile);
        Artwork.load(image, artworkUrl,
                () -> { fallback.setVisibility(View.GONE); frame.setOnClickListener(null); frame.setClickable(false); },
                () -> {
                    fallback.setText("Artwork unavailable");
                    frame.setOnClickListener(ignored -> {
                        fallback.setText("Loading artwork…");
                        Artwork.load(image, artworkUrl,
                                () -> { fallback.setVisibility(View.GONE); frame.setOnClickListener(null); frame.setClickable(false); },
                                () -> fallback.setText("Artwork unavailable"));
                    });
                });
        // Layout params are set here so callers can add the frame without supplying their own.
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(width), dp(height)));
        return frame;
    }

    /**
     * specialBadge replaces the computed badge. Otherwise live tiles read "● LIVE" and other tiles
     * show their kind or format, with any duration label appended. Only non-live videos get the
     * long-press sheet, whose second item plays from the beginning.
     */
    private LinearLayout videoRow(Video video, Runnable action, String specialBadge) {
        CatalogueTile tile = video.tile;
        LinearLayout row = Ui.row(this); row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(Ui.glass(this, Ui.CARD, 18)); row.setTag("video:" + tile.assetId);
        FrameLayout thumb = thumbnail(video.json, 108, 76);
        if (tile.kind == CatalogueTile.Kind.VIDEO) {
            thumb.addView(new Ui.Icon(this, "watch", Ui.MINT), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        }
        row.addView(thumb);
        LinearLayout text = Ui.column(this); text.setPadding(dp(12), 0, dp(3), 0);
        TextView title = Ui.text(this, safeTitle(tile.title), 14, Ui.TEXT, true);
        title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title); Ui.gap(text, 7);
        // Folders and upcoming tiles get fixed badges; other tiles show their Coverage format in
        // upper case.
        String badgeType = tile.kind == CatalogueTile.Kind.FOLDER ? "COLLECTION  ›"
            : tile.kind == CatalogueTile.Kind.UPCOMING ? "UPCOMING"
            : Coverage.format(video.json).toUpperCase(Locale.ROOT);
        String duration = Coverage.durationLabel(video.json);
        String badge = specialBadge != null ? specialBadge : (tile.live ? "● LIVE" : badgeType) + (duration.isEmpty() ? "" : " · " + duration);
        TextView sub = Ui.text(this, badge, 10, tile.live ? Ui.RED : Ui.MINT, true);
        sub.setLetterSpacing(0.05f);
        text.addView(sub);
        if (Coverage.commentary(video.json).equals("F1 TV")) {
            Ui.gap(text, 4);
            text.addView(Ui.text(this, "F1 TV commentary", 11, Ui.MUTED, false));
        }
        Ui.weighted(row, text, 1);
        row.setOnClickListener(v -> action.run());
        if (tile.kind == CatalogueTile.Kind.VIDEO && !tile.live) row.setOnLongClickListener(v -> {
            new Sheet.Builder(this).setTitle(safeTitle(tile.title)).setItems(new String[]{"Play / resume", "Play from the beginning"},
                (dialog, which) -> openVideo(video, which == 1)).show();
            return true;
        });
        return row;
    }

    /**
     * A folder pushes the current page and loads the folder, clearing the race scope; this is
     * refused while a load runs, so history grows only when a load actually starts. An upcoming
     * tile just shows a toast. Anything else is recorded in playback history, with its tile kept
     * for later artwork, and played.
     */
    private void openVideo(Video video, boolean fromStart) {
        if (!api.signedIn()) { login(); return; }
        if (video.tile.kind == CatalogueTile.Kind.FOLDER) {
            if (kayoLoading) return;
            history.push(current); current = new Page(video.tile.navParams, video.tile.title); watchRace = null; loadCollection(current);
        } else if (video.tile.kind == CatalogueTile.Kind.UPCOMING) Toast.makeText(this, "This session has not started yet", Toast.LENGTH_SHORT).show();
        else {
            playbackHistory.opened(video.tile.assetId);
            playbackHistory.rememberTile(video.tile.assetId, video.json);
            play(video.tile.assetId, video.tile.title, video.tile.live, fromStart, video.json.optBoolean("IsLinear"));
        }
    }

    /**
     * If the playback service is already playing or loading the saved asset, its existing request
     * is brought to the front instead of starting again. A saved live linear channel is first
     * checked against the current F1 channel list; if the channel no longer appears, the user is
     * sent to Watch.
     */
    private void resumeHistory() {
        PlaybackService service = PlaybackService.current;
        if (service != null && playbackHistory.asset().equals(service.request.getStringExtra("asset"))
                && (service.player != null || service.loading)) {
            startActivity(new Intent(this, PlaybackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(service.request));
            return;
        }
        if (!api.signedIn()) {
            login();
            return;
        }
        if (playbackHistory.live() && playbackHistory.linear()) {
            run(() -> F1Scope.liveChannels(api.liveChannels()), rows -> {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject tile = rows.optJSONObject(i);
                    if (tile != null && tile.optString("AssetId").equals(playbackHistory.asset())) {
                        play(playbackHistory.asset(), safeTitle(channelLabel(tile)), true, false, true);
                        return;
                    }
                }
                Toast.makeText(this, "That channel is not currently listed as showing Formula 1", Toast.LENGTH_LONG).show();
                navigate(1);
            });
            return;
        }
        // Other saved items resume with linear set to false, through the four-argument overload.
        play(playbackHistory.asset(), playbackHistory.title(), playbackHistory.live(), false);
    }

    private void play(String asset, String rawTitle, boolean live, boolean fromStart) {
        play(asset, rawTitle, live, fromStart, false);
    }

    /**
     * The race passed to the player is the Watch race; failing that, the first season race whose
     * title check matches the raw title; failing that, the selected race. Both the spoiler-safe
     * title and the raw title are sent, and any saved artwork tile travels as JSON text.
     */
    private void play(String asset, String rawTitle, boolean live, boolean fromStart, boolean linear) {
        if (!api.signedIn()) { login(); return; }
        Race race = watchRace;
        if (race == null && season != null) for (Race candidate : season.races) {
            if (matchesTitle(rawTitle, candidate)) { race = candidate; break; }
        }
        if (race == null) race = selectedRace();
        Intent intent = new Intent(this, PlaybackActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("asset", asset).putExtra("title", safeTitle(rawTitle))
            .putExtra("rawTitle", rawTitle).putExtra("live", live)
            .putExtra("fromStart", fromStart).putExtra("linear", linear);
        if (race != null) intent.putExtra("raceYear", race.season).putExtra("raceCountry", race.country)
            .putExtra("raceDate", race.race.date).putExtra("raceCircuit", race.circuit);
        JSONObject artwork = savedArtwork(asset);
        if (artwork != null) intent.putExtra("artworkTile", artwork.toString());
        startActivity(intent);
    }

    /**
     * Prefers a catalogue tile with a non-empty artwork URL, then the tile stored by playback
     * history; returns null when neither has one.
     */
    private JSONObject savedArtwork(String asset) {
        for (Video candidate : videos) {
            if (candidate.tile.assetId.equals(asset) && !Artwork.url(candidate.json).isEmpty()) return candidate.json;
        }
        JSONObject persisted = playbackHistory.tile(asset);
        return persisted != null && !Artwork.url(persisted).isEmpty() ? persisted : null;
    }

    /**
     * Wraps the title as a tile's "Title" so RaceSearch.matches can be reused; any exception
     * counts as no match.
     */
    private boolean matchesTitle(String title, Race race) {
        try { return RaceSearch.matches(new JSONObject().put("Title", title), race); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Shows the selected race with its sessions, location and extras, or the whole season calendar
     * when that is toggled on. Results for every kind of this race are prefetched before the
     * spoiler gate, so they can already be cached when revealed.
     */
    private void weekend() {
        heading("Race weekend");
        paragraph("Every session, in your local time.");
        Race race = selectedRace();
        if (race == null) { message("Calendar unavailable", notice.isEmpty() ? "Pull down to load this season’s calendar." : notice,
            "Refresh", () -> loadSeason(true)); return; }
        LinearLayout header = Ui.row(this);
        Ui.weighted(header, Ui.action(this, race.shortName() + (race.completed(now()) ? " · Completed" : "") + "  ▾",
            false, this::racePicker), 1);
        content.addView(header); Ui.gap(content, 12);
        Ui.addCard(content, Ui.action(this, showCalendar ? "Hide season calendar" : "View " + selectedSeason + " calendar", false, () -> { showCalendar = !showCalendar; renderAnimated(); }));
        // In calendar mode, the page ends after the list of rounds.
        if (showCalendar) { for (Race candidate : season.races) calendarRace(candidate); return; }
        LinearLayout selectedCard = Ui.card(this);
        selectedCard.addView(Ui.label(this, "ROUND " + race.round + "  ·  " + race.country));
        Ui.gap(selectedCard, 12);
        selectedCard.addView(Ui.text(this, race.name, 24, Ui.TEXT, true));
        Ui.gap(selectedCard, 8);
        selectedCard.addView(Ui.text(this, race.circuit + "\n" + race.locality, 14, Ui.MUTED, false));
        Ui.divider(selectedCard);
        for (Session session : race.sessions) sessionRow(selectedCard, race, session, true);
        Ui.gap(selectedCard, 14);
        selectedCard.addView(Ui.action(this, "Watch this weekend  ›", true, () -> watchRace(race)));
        Ui.addCard(content, selectedCard);
        // The geo link appears only when both coordinates are known, and it is labelled with the
        // encoded circuit name.
        if (!Double.isNaN(race.latitude) && !Double.isNaN(race.longitude)) Ui.addCard(content, Ui.action(this,
            "View circuit location", false,
            () -> openUrl("geo:" + race.latitude + "," + race.longitude + "?q=" + race.latitude + "," + race.longitude + "(" + Uri.encode(race.circuit) + ")")));
        weekendExtras(race);
        prefetchResults(race);
        section("Session results");
        if (spoilers() && !revealResults) {
            protectedCard("Keep this weekend unspoiled",
                "Race, qualifying and sprint results stay hidden until you choose to reveal them.", () -> { revealResults=true; render(); });
            return;
        }
        // If the current kind is not offered for this race, for example a sprint kind after
        // switching to a classic weekend, it falls back to "Race".
        if (!Coverage.resultsKinds(race).contains(resultsKind)) resultsKind = "Race";
        HorizontalScrollView resultScroll = new HorizontalScrollView(this);
        resultScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout kinds = Ui.row(this);
        for (String kind : Coverage.resultsKinds(race)) {
            TextView chip = Ui.chip(this, kind, resultsKind.equals(kind), () -> { resultsKind=kind; renderAnimated(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.rightMargin=dp(6); kinds.addView(chip,p);
        }
        resultScroll.addView(kinds); content.addView(resultScroll); Ui.gap(content, 14);
        // Keys look like "2024:5:Qualifying". A key that is neither cached nor loading means the
        // last attempt failed or is throttled. A key still loading reaches renderResults with null
        // rows and shows the loading text.
        String key = race.season + ":" + race.round + ":" + resultsKind;
        resultsKey = key;
        resultRows = resultCache.get(key);
        if (resultRows == null && !resultLoading.contains(key)) {
            paragraph("Results are unavailable right now. Pull down to retry.");
        } else renderResults();
        content.addView(Ui.text(this, "Published classifications · jolpica-f1 / OpenF1. Results may be revised.", 11, Ui.MUTED, false));
    }

    /**
     * Lists rounds as a zero-padded number and name, marking completed ones; picking one goes
     * through selectRace.
     */
    private void racePicker() {
        if (season == null) return;
        String[] names = new String[season.races.size()];
        for (int i=0; i<names.length; i++) {
            Race candidate = season.races.get(i);
            names[i]=String.format(Locale.getDefault(),"%02d   %s", candidate.round, candidate.name+(candidate.completed(now())?" · Completed":""));
        }
        new Sheet.Builder(this).setTitle(selectedSeason + " race calendar").setItems(names, (dialog, i) -> selectRace(season.races.get(i))).setNegativeButton("Cancel", null).show();
    }

    /**
     * Choosing a race hides its results again, drops the rows shown, leaves calendar mode and
     * scrolls back to the top.
     */
    private void selectRace(Race race) { selectedRound=race.round; revealResults=false; resultsKey=""; resultRows=null; showCalendar=false; render(); scroll.scrollTo(0,0); }

    private void calendarRace(Race race) {
        LinearLayout row=Ui.card(this);
        row.addView(Ui.label(this,"ROUND "+race.round+(race.completed(now())?" · COMPLETED":"")));
        Ui.gap(row,8); row.addView(Ui.text(this,race.shortName(),19,Ui.TEXT,true));
        Ui.gap(row,6); row.addView(Ui.text(this,race.race.start==null?race.race.date+" · Time TBC":time(race.race.start,"EEE d MMM · h:mm a"),13,Ui.MUTED,false));
        row.setOnClickListener(v -> selectRace(race)); Ui.addCard(content,row);
    }

    /**
     * Interactive rows with a known start get a button that adds the session to the calendar. In
     * non-interactive rows, every session still in the future is marked "UP NEXT", not only the
     * nearest one.
     */
    private void sessionRow(LinearLayout card, Race race, Session session, boolean interactive) {
        LinearLayout row=Ui.row(this); row.setPadding(0,dp(10),0,dp(10));
        LinearLayout texts=Ui.column(this);
        texts.addView(Ui.text(this,session.name,15,Ui.TEXT,true));
        Ui.gap(texts,5);
        texts.addView(Ui.text(this,session.start==null?session.date+" · Time TBC":
            time(session.start,"EEE d MMM · h:mm a"),12,Ui.MUTED,false));
        Ui.weighted(row,texts,1);
        if (interactive && session.start != null) {
            TextView add=Ui.text(this,"+",25,Ui.MINT,false); add.setGravity(Gravity.CENTER);
            add.setContentDescription("Add "+session.name+" to calendar"); add.setOnClickListener(v -> addToCalendar(race,session));
            row.addView(add,new LinearLayout.LayoutParams(dp(48),dp(48)));
        } else if (session.start!=null && session.start.isAfter(now())) {
            row.addView(Ui.text(this,"UP NEXT",9,Ui.MINT,true));
        }
        card.addView(row);
    }

    /**
     * Hands the event to a calendar app. The end time is an estimate: 150 minutes for the race, 60
     * for a sprint and 90 for any other session, so a race starting at 14:00 ends at 16:30.
     */
    private void addToCalendar(Race race, Session session) {
        if (session.start==null) return;
        int minutes=session.key.equals("Race")?150:session.key.equals("Sprint")?60:90;
        Intent intent=new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE,"F1 "+race.shortName()+" — "+session.name)
            .putExtra(CalendarContract.Events.EVENT_LOCATION,race.circuit)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,session.start.toEpochMilli())
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,session.start.plus(Duration.ofMinutes(minutes)).toEpochMilli())
            .putExtra(CalendarContract.Events.DESCRIPTION,"Formula 1 session start from jolpica-f1. Calendar end time is an estimated viewing window. Watch with Slipstream and your Kayo subscription.");
        try { startActivity(intent); } catch (ActivityNotFoundException ignored) { Toast.makeText(this, "No calendar app is available", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Requests each results kind of a race unless a request is in flight or one was made in the
     * last ten minutes (600,000 ms). The attempt time is stored before the request, so failures
     * are throttled too; the first attempt always passes because no time is stored yet. Rows are
     * cached whichever race is on screen, and only the Weekend tab re-renders.
     */
    protected void prefetchResults(Race race) {
        for (String kind : Coverage.resultsKinds(race)) {
            String key = race.season + ":" + race.round + ":" + kind;
            if (resultLoading.contains(key)
                || System.currentTimeMillis() - resultAttempts.getOrDefault(key, 0L) < 600_000L) continue;
            resultAttempts.put(key, System.currentTimeMillis());
            resultLoading.add(key);
            task(() -> repository.results(race, kind, false), rows -> {
                resultLoading.remove(key);
                resultCache.put(key, rows);
                if (tab == 2) render();
            }, error -> {
                resultLoading.remove(key);
                if (tab == 2) render();
            });
        }
    }

    /**
     * Explains the weekend format, the race-day time and the device time zone. When the venue zone
     * is known, it adds a card comparing local and circuit time, which the minute timer keeps
     * current.
     */
    private void weekendExtras(Race race) {
        LinearLayout guide=Ui.card(this);
        guide.addView(Ui.label(this,race.sprintWeekend()?"SPRINT WEEKEND":"CLASSIC WEEKEND"));
        Ui.gap(guide,10); guide.addView(Ui.text(this,race.sprintWeekend()?"Two races. One weekend.":"Build up to lights out.",
            22,Ui.TEXT,true));
        Ui.gap(guide,9);
        guide.addView(Ui.text(this,race.sprintWeekend()
            ?"Sprint qualifying sets the sprint grid. Grand Prix qualifying sets Sunday’s race grid."
            :"Three practice sessions, qualifying, then the Grand Prix. The schedule above follows this event’s published format.",
            14,Ui.MUTED,false));
        Ui.divider(guide);
        if (race.race.start != null)
            guide.addView(Ui.text(this,"Race day · "+time(race.race.start,"EEEE d MMMM")+"\nLights out · "+time(race.race.start,"h:mm a")+" your time",15,Ui.TEXT,true));
        Ui.gap(guide,12); guide.addView(Ui.text(this,"All times · "+ZoneId.systemDefault().getId().replace('_',' ')
            +"\nTap + beside a session to add it to your calendar.",12,Ui.MUTED,false));
        Ui.addCard(content,guide);
        if (race.venueZone() != null) {
            LinearLayout clocks=Ui.card(this); clocks.addView(Ui.label(this,"HERE & AT THE CIRCUIT")); Ui.gap(clocks,12);
            venueClock=Ui.text(this,"",17,Ui.TEXT,true); clocks.addView(venueClock); updateVenueClock();
            Ui.gap(clocks,9);
            if (race.race.start != null) clocks.addView(Ui.text(this,"Circuit lights out · "+race.race.start.atZone(race.venueZone()).format(DateTimeFormatter.ofPattern("EEE d MMM · h:mm a z",Locale.getDefault())),12,Ui.MUTED,false));
            Ui.addCard(content,clocks);
        }
    }
    /**
     * Uses selectedRace, the same race the Weekend tab shows, and does nothing when its venue zone
     * is unknown.
     */
    private void updateVenueClock() {
        if (venueClock == null) return;
        Race race = selectedRace();
        if (race == null || race.venueZone() == null) return;
        DateTimeFormatter format=DateTimeFormatter.ofPattern("EEE h:mm a",Locale.getDefault());
        venueClock.setText("You · "+now().atZone(ZoneId.systemDefault()).format(format)+"\n"+
            "Circuit · "+now().atZone(race.venueZone()).format(format));
    }

    /**
     * Return-to-player strip between the scroll area and the bottom bar, rebuilt on every render
     * and every clock tick.
     */
    private LinearLayout miniPlayer;
    /**
     * Shown only while the playback service exists with a player or a load in progress. Artwork
     * comes from the request's saved tile, then the catalogue or history, then an empty tile.
     * Tapping reopens the player with the same request; × stops playback and checks the strip
     * again 200 ms later.
     */
    private void renderMiniPlayer() {
        if (miniPlayer == null) return;
        miniPlayer.removeAllViews();
        PlaybackService service = PlaybackService.current;
        if (service == null || service.player == null && !service.loading) return;
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(14), dp(8), dp(12), dp(8));
        row.setBackground(Ui.glass(this, 0xFF244333, 16));
        row.setTag("player-return-strip");
        JSONObject tile = null;
        try {
            String json = service.request.getStringExtra("artworkTile");
            if (json != null) tile = new JSONObject(json);
        } catch (Exception ignored) {}
        if (tile == null) tile = savedArtwork(service.request.getStringExtra("asset"));
        if (tile == null) tile = new JSONObject();
        row.addView(thumbnail(tile, 68, 44));
        TextView label = Ui.text(this, "  " + service.title, 13, Ui.TEXT, true);
        label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END);
        Ui.weighted(row, label, 1);
        TextView close = Ui.text(this, "×", 24, Ui.MINT, false); close.setGravity(Gravity.CENTER);
        row.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        row.setOnClickListener(v -> startActivity(new Intent(this, PlaybackActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(service.request)));
        close.setOnClickListener(v -> {
            service.stopPlayback();
            main.postDelayed(this::renderMiniPlayer, 200);
        });
        miniPlayer.addView(row);
    }

    /**
     * Null rows mean still loading, and an empty array means nothing has been published.
     * Qualifying kinds show the last session time the row holds (Q3, else Q2, else Q1), so a
     * driver out in Q1 shows their Q1 time. Other kinds show the finishing time or, without one,
     * the status text. Rows without a driver are skipped.
     */
    private void renderResults() {
        if (resultRows==null) { paragraph("Loading published results…"); return; }
        if (resultRows.length()==0) { paragraph("Results have not been published for this session."); return; }
        LinearLayout resultTable=Ui.card(this);
        for(int i=0;i<resultRows.length();i++) {
            JSONObject row=resultRows.optJSONObject(i); if(row==null) continue;
            JSONObject driver=row.optJSONObject("Driver"), team=row.optJSONObject("Constructor");
            if(driver==null) continue;
            String value;
            if(resultsKind.equals("Qualifying") || resultsKind.equals("Sprint qualifying"))
                value=row.optString("Q3",row.optString("Q2",row.optString("Q1","—")));
            else value=row.optJSONObject("Time")==null ? row.optString("status","—") : row.optJSONObject("Time").optString("time","—");
            dataRow(resultTable,row.optString("position","—"),driver.optString("givenName")+" "+driver.optString("familyName"),
                team==null?"":team.optString("name"),value,Ui.MUTED,null);
        }
        Ui.addCard(content,resultTable);
    }

    /**
     * Shared gate card for protected results and standings; the reveal action sets that page's
     * per-visit flag.
     */
    private void protectedCard(String headingText, String detail, Runnable reveal) {
        LinearLayout card=Ui.card(this);
        Ui.Icon icon = new Ui.Icon(this, "eye", Ui.MINT);
        card.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
        Ui.gap(card,16); card.addView(Ui.text(this,headingText,20,Ui.TEXT,true));
        Ui.gap(card,10); card.addView(Ui.text(this,detail,14,Ui.MUTED,false));
        Ui.gap(card,20); card.addView(Ui.action(this,"Reveal for this visit",false,reveal));
        Ui.addCard(content, card);
    }

    /**
     * The spoiler gate comes before the season check, so protection shows even with no data
     * loaded. Favourites are starred by id, and each row's stripe colour comes from a team id,
     * using a driver's first constructor.
     */
    private void standings() {
        heading("Championship"); paragraph(selectedSeason + " Formula 1 season");
        LinearLayout segment=Ui.row(this);
        Ui.weighted(segment,Ui.chip(this,"Drivers",!showTeams,() -> { showTeams=false; renderAnimated(); }),1);
        View spacer=new View(this); segment.addView(spacer,new LinearLayout.LayoutParams(dp(8),1));
        Ui.weighted(segment,Ui.chip(this,"Teams",showTeams,() -> { showTeams=true; renderAnimated(); }),1);
        content.addView(segment); Ui.gap(content,18);
        if (spoilers() && !revealStandings) {
            protectedCard("The standings can wait","Positions, points and wins are hidden so you can catch up without learning the outcome.", () -> {
                revealStandings=true; render();
            });
            return;
        }
        if (season == null) {
            message("Standings unavailable", notice.isEmpty() ? "Pull down to refresh the season." : notice, "Refresh", () -> loadSeason(true));
            return;
        }
        JSONArray rows = showTeams ? season.teams : season.drivers;
        int through = showTeams ? season.teamRound : season.driverRound;
        // through is the round the table was published after; a value of 0 or less gives a generic
        // caption.
        paragraph(through > 0 ? "Published standings after round " + through + (season.stale ? " · Saved data" : "") : "Published championship standings");
        if (rows.length() == 0) { message("Not available yet", season.notice.isEmpty() ? "No championship table has been published for this season." : season.notice, "Refresh", () -> loadSeason(true)); return; }
        LinearLayout table = Ui.card(this);
        for (int i=0; i<rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            JSONObject entity = row.optJSONObject(showTeams ? "Constructor" : "Driver");
            if (entity == null) continue;
            String id = entity.optString(showTeams ? "constructorId" : "driverId");
            String title = showTeams ? entity.optString("name") : entity.optString("givenName") + " " + entity.optString("familyName");
            String subtitle = showTeams ? entity.optString("nationality") : driverTeam(row);
            String favourite = preferences.getString(showTeams ? "favouriteTeam" : "favouriteDriver", "");
            boolean team=showTeams;
            JSONObject selected=row;
            dataRow(table, row.optString("position"), title + (id.equals(favourite) ? "  ★" : ""), subtitle,
                row.optString("points") + " pts", teamColour(showTeams ? id : driverTeamId(row)),
                () -> standingDetail(selected,team));
        }
        Ui.addCard(content, table);
        content.addView(Ui.text(this, "Source: jolpica-f1 · Updates after published classifications", 11, Ui.MUTED, false));
    }

    /**
     * Row layout: a 3dp colour stripe, a 33dp rank, a weighted title and subtitle, and a value
     * capped at 113dp wide. The row is tappable only when an action is given.
     */
    private void dataRow(LinearLayout parent,String position,String title,String subtitle,String value,int stripe,Runnable action) {
        LinearLayout row=Ui.row(this); row.setPadding(0,dp(12),0,dp(12));
        View colour=new View(this); colour.setBackground(Ui.background(this,stripe,2,0));
        row.addView(colour,new LinearLayout.LayoutParams(dp(3),dp(34)));
        TextView rank=Ui.text(this,position,14,Ui.MUTED,true); rank.setGravity(Gravity.CENTER);
        row.addView(rank,new LinearLayout.LayoutParams(dp(33),LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout texts=Ui.column(this);
        texts.addView(Ui.text(this,title,14,Ui.TEXT,true)); Ui.gap(texts,5);
        texts.addView(Ui.text(this,subtitle,11,Ui.MUTED,false));
        Ui.weighted(row,texts,1);
        TextView amount=Ui.text(this,value,13,Ui.TEXT,true);
        amount.setMaxWidth(dp(113)); amount.setGravity(Gravity.END);
        amount.setPadding(dp(7),0,0,0);
        row.addView(amount);
        if (action!=null) row.setOnClickListener(v -> action.run());
        parent.addView(row);
    }

    /**
     * Shows nationality, team, points and wins. Follow stores the entity's id as the favourite and
     * re-renders, so the star moves.
     */
    private void standingDetail(JSONObject row, boolean team) {
        JSONObject entity=row.optJSONObject(team?"Constructor":"Driver");
        if(entity==null)return;
        String name=team?entity.optString("name"):entity.optString("givenName")+" "+entity.optString("familyName");
        String id=entity.optString(team?"constructorId":"driverId");
        new Sheet.Builder(this).setTitle(name).setMessage(
            entity.optString("nationality")+(team?"":"\n"+driverTeam(row))+"\n\n"+row.optString("points")+" points · "+row.optString("wins")+" wins")
            .setPositiveButton("Follow "+(team?"team":"driver"),(d,w) -> { preferences.edit().putString(team?"favouriteTeam":"favouriteDriver",id).apply(); render(); })
            .setNegativeButton("Close",null).show();
    }

    /**
     * Both helpers read the first entry of "Constructors" and return an empty string when it is
     * missing.
     */
    private String driverTeam(JSONObject row) {
        JSONArray constructors = row.optJSONArray("Constructors");
        return constructors != null && constructors.optJSONObject(0) != null ? constructors.optJSONObject(0).optString("name") : "";
    }
    private String driverTeamId(JSONObject row) {
        JSONArray constructors = row.optJSONArray("Constructors");
        return constructors != null && constructors.optJSONObject(0) != null
            ? constructors.optJSONObject(0).optString("constructorId") : "";
    }
    /**
     * Ids not listed, including the empty id, use the default mint colour.
     */
    private int teamColour(String id) {
        return switch (id) {
            case "mercedes" -> 0xFF49D6BF;
            case "ferrari" -> 0xFFF35C67;
            case "mclaren" -> 0xFFFF9E52;
            case "red_bull" -> 0xFF729CFC;
            case "aston_martin" -> 0xFF49B69C;
            case "alpine" -> 0xFFEE8FCD;
            case "williams" -> 0xFF66B5FF;
            default -> Ui.MINT;
        };
    }

    /**
     * Each card acts directly. The update button passes itself to AppUpdates through a one-element
     * array, the Kayo button's meaning depends on sign-in state, and the OpenF1 card creates a
     * TelemetryApi on each render to read its connection state.
     */
    private void settings() {
        heading("Settings");
        paragraph("Your F1. Your race weekend.");
        LinearLayout apkUpdate=Ui.card(this); apkUpdate.addView(Ui.text(this,"App updates",18,Ui.TEXT,true));
        Ui.gap(apkUpdate,8); apkUpdate.addView(Ui.text(this,"Installed version · 0.5.10",13,Ui.MUTED,false));
        Ui.gap(apkUpdate,12); TextView[] check={null};
        check[0]=Ui.action(this,"Check for updates",false,() -> AppUpdates.check(this,check[0])); apkUpdate.addView(check[0]);
        Ui.addCard(content,apkUpdate);
        LinearLayout privacy = Ui.card(this);
        privacy.addView(Ui.label(this, "SPOILER PROTECTION"));
        Ui.gap(privacy, 12);
        privacy.addView(Ui.text(this, spoilers() ? "Keep the outcome a surprise" : "Results are visible", 18, Ui.TEXT, true));
        Ui.gap(privacy, 8);
        privacy.addView(Ui.text(this, "Hides results, standings and editorial titles. Kayo artwork stays visible on video cards. You can reveal results for a single visit.", 14, Ui.MUTED, false));
        Ui.gap(privacy, 14);
        privacy.addView(Ui.action(this, spoilers() ? "Protection is on  ·  Turn off" : "Turn protection on", spoilers(),
            this::toggleSpoilers));
        Ui.addCard(content, privacy);
        LinearLayout following=Ui.card(this);
        following.addView(Ui.label(this,"FOLLOW YOUR FAVOURITES"));
        Ui.gap(following,12);
        following.addView(Ui.action(this,"Driver  ·  "+favouriteName(false),false,() -> pickFavourite(false)));
        Ui.gap(following,10);
        following.addView(Ui.action(this,"Team  ·  "+favouriteName(true),false,() -> pickFavourite(true)));
        Ui.addCard(content,following);
        LinearLayout account = Ui.card(this);
        account.addView(Ui.label(this, "YOUR KAYO ACCOUNT")); Ui.gap(account, 12);
        account.addView(Ui.text(this, api.signedIn() ? "Connected and ready to watch" : "Connect your subscription", 18, Ui.TEXT, true));
        Ui.gap(account, 9);
        account.addView(Ui.text(this, "Slipstream uses your Kayo subscription for Formula 1 video. Your password stays on Kayo’s website.", 14, Ui.MUTED, false));
        Ui.gap(account, 14);
        // One button does three jobs: it cancels a pending sign-in, asks for confirmation before
        // disconnecting a signed-in account, or starts a sign-in. updateConnect sets its text to
        // match.
        connect = Ui.action(this, "", !api.signedIn(), () -> {
            if (loginId!=null) cancelLogin();
            else if (api.signedIn()) new Sheet.Builder(this).setTitle("Disconnect Kayo?")
                .setMessage("This removes the saved account connection from Slipstream.")
                .setPositiveButton("Disconnect", (d,w) -> disconnectKayo())
                .setNegativeButton("Cancel", null).show();
            else login();
        });
        updateConnect(); account.addView(connect);
        if (api.signedIn()) { Ui.gap(account,10); account.addView(Ui.action(this,"Change Kayo profile",false,this::profiles)); }
        Ui.addCard(content,account);
        LinearLayout options=Ui.card(this);
        options.addView(Ui.action(this,"Season  ·  "+selectedSeason,false,this::seasonPicker));
        Ui.gap(options,10);
        options.addView(Ui.action(this,"Clear watching history",false,() -> new Sheet.Builder(this)
            .setTitle("Clear watching history?").setMessage("Saved replay positions and the continue-watching card will be removed.")
            .setPositiveButton("Clear",(d,w) -> { playbackHistory.clear(); render(); })
            .setNegativeButton("Cancel",null).show()));
        Ui.addCard(content,options);
        LinearLayout live=Ui.card(this);
        live.addView(Ui.label(this,"RACE CENTRE  /  OPENF1"));
        Ui.gap(live,12); live.addView(Ui.text(this,"The nerdy side of race day",20,Ui.TEXT,true));
        Ui.gap(live,8); live.addView(Ui.text(this,"Historical timing from 2023 is free. Live data requires your own OpenF1 subscription, separate from Kayo. Access tokens expire; reconnect when prompted. Your password is never saved.", 14, Ui.MUTED, false));
        Ui.gap(live,14); TelemetryApi telemetry=new TelemetryApi(this);
        TextView connectOpenF1=Ui.action(this,telemetry.connected()?"Disconnect OpenF1 timing":"Connect OpenF1 timing",false,() -> {
            if(telemetry.connected()){telemetry.disconnect();render();}else timingLogin();
        });
        live.addView(connectOpenF1); Ui.addCard(content,live);
        LinearLayout about=Ui.card(this); about.addView(Ui.text(this,"Slipstream 0.5.10",18,Ui.TEXT,true));
        Ui.gap(about,10); about.addView(Ui.text(this,"Your Formula 1 companion.\n\n"+
            "Race information: jolpica-f1.\nVideo: your Kayo subscription.\nTimes: "+ZoneId.systemDefault().getId()+
            ".\n\nIndependent of Formula 1, Kayo and DAZN.",13,Ui.MUTED,false));
        Ui.gap(about,14); about.addView(Ui.action(this,"About the race data",false,() -> openUrl("https://github.com/jolpica/jolpica-f1")));
        Ui.addCard(content,about);
    }

    /**
     * With a playback service running, disconnects through that service and then replaces api with
     * a fresh KayoApi; otherwise logout runs on a worker thread.
     */
    private void disconnectKayo() {
        PlaybackService service=PlaybackService.current;
        if (service!=null) service.disconnect(() -> { api=new KayoApi(this); render(); });
        else run(() -> { api.logout(); return null; }, v -> render());
    }
    /**
     * The password field is emptied as soon as its text is read. The connect call runs on a worker
     * thread, and failures go to error().
     */
    private void timingLogin() {
        LinearLayout fields=Ui.column(this); EditText user=new EditText(this), password=new EditText(this);
        for(EditText f:new EditText[]{user,password}){f.setSingleLine();f.setTextColor(Ui.TEXT);f.setHintTextColor(Ui.MUTED);f.setBackground(Ui.background(this,Ui.BG,14,Ui.LINE));f.setPadding(dp(14),dp(14),dp(14),dp(14));fields.addView(f,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)));Ui.gap(fields,10);}
        user.setHint("OpenF1 username"); password.setHint("OpenF1 password"); password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new Sheet.Builder(this).setTitle("Connect OpenF1").setMessage("Use your OpenF1 account with live timing access.").setView(fields)
            .setPositiveButton("Connect",(d,w)->{ String u=user.getText().toString().trim(), p=password.getText().toString(); password.setText(""); run(()->{ new TelemetryApi(this).connect(u,p); return true; },ok->{Toast.makeText(this,"OpenF1 connected",Toast.LENGTH_SHORT).show();render();});})
            .setNegativeButton("Cancel",null).show();
    }

    /**
     * Turning protection off asks for confirmation first. Turning it on is immediate and re-hides
     * any results or standings revealed for this visit.
     */
    private void toggleSpoilers() {
        if (spoilers()) new Sheet.Builder(this).setTitle("Reveal spoilers?").setMessage(
            "Standings, results and editorial titles may reveal the outcome of sessions you haven’t watched.")
            .setPositiveButton("Show spoilers", (d,w)->{ preferences.edit().putBoolean("spoilers",false).apply(); render(); })
            .setNegativeButton("Keep protected", null).show();
        else { preferences.edit().putBoolean("spoilers",true).apply(); revealResults=false; revealStandings=false; render(); }
    }

    /**
     * Offers next year back to 1950: newest-1948 entries starting at newest+1, which in 2025 gives
     * 77 entries from 2026 to 1950. Choosing one saves it, shows the cached calendar at once,
     * clears the round, results, reveals and race scope, and forces a reload.
     */
    private void seasonPicker() {
        int newest=Year.now().getValue();
        String[] years=new String[newest-1948];
        for(int i=0;i<years.length;i++) years[i]=String.valueOf(newest+1-i);
        new Sheet.Builder(this).setTitle("Formula 1 season").setItems(years, (d,which)->{
            selectedSeason=Integer.parseInt(years[which]); preferences.edit().putInt("season",selectedSeason).apply();
            season=repository.cached(selectedSeason); selectedRound=0; resultsKey=""; resultRows=null;
            revealResults=false; revealStandings=false; watchRace=null; render(); loadSeason(true);
        }).setNegativeButton("Cancel",null).show();
    }

    /**
     * "Choose" stands for no favourite; it is also returned when the season is missing or no
     * longer lists the saved id.
     */
    private String favouriteName(boolean teams) {
        String id = preferences.getString(teams ? "favouriteTeam" : "favouriteDriver", "");
        if (id.isEmpty() || season == null) return "Choose";
        JSONArray rows = teams ? season.teams : season.drivers;
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.optJSONObject(i), entity=row==null?null:row.optJSONObject(teams?"Constructor":"Driver");
            if (entity != null && entity.optString(teams?"constructorId":"driverId").equals(id))
                return teams ? entity.optString("name") : entity.optString("givenName")+" "+entity.optString("familyName");
        }
        return "Choose";
    }
    /**
     * Joins the driver and team names, with a line break only when both are set.
     */
    private String favouriteSummary() {
        String driver=favouriteName(false), team=favouriteName(true);
        return (driver.equals("Choose")?"":driver)+(!driver.equals("Choose")&&!team.equals("Choose")?"\n":"")+(team.equals("Choose")?"":team);
    }
    /**
     * Choices are sorted by display name, and "No favourite" is inserted first with an empty id,
     * which clears the preference.
     */
    private void pickFavourite(boolean teams) {
        if (season == null) { Toast.makeText(this,"Load season data first",Toast.LENGTH_SHORT).show(); return; }
        JSONArray rows = teams ? season.teams : season.drivers;
        List<String[]> choices=new ArrayList<>();
        for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i),entity=row==null?null:row.optJSONObject(teams?"Constructor":"Driver");if(entity!=null)choices.add(new String[]{entity.optString(teams?"constructorId":"driverId"),teams?entity.optString("name"):entity.optString("givenName")+" "+entity.optString("familyName")});}
        choices.sort(Comparator.comparing(v -> v[1]));
        choices.add(0, new String[]{"", "No favourite"});
        String[] labels = new String[choices.size()];
        for (int i=0;i<labels.length;i++) labels[i]=choices.get(i)[1];
        new Sheet.Builder(this).setTitle(teams?"Follow a team":"Follow a driver").setItems(labels,(d,which)->{
            preferences.edit().putString(teams?"favouriteTeam":"favouriteDriver",choices.get(which)[0]).apply(); render();
        }).setNegativeButton("Cancel",null).show();
    }

    private void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException ignored) { Toast.makeText(this, "No app is available to open this link", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Whole minutes, with hours added from 60 minutes on. For example, 5,400,000 ms is 90 minutes
     * and shows as "1h 30m"; 2,700,000 ms shows as "45m".
     */
    private String duration(long milliseconds) {
        long minutes = milliseconds / 60_000;
        return (minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) : minutes) + "m";
    }

    /**
     * One season load at a time. The requested year is captured; if another season was picked in
     * the meantime, the result is discarded and a non-forced load for the new year starts. This
     * matters because seasonPicker's forced load returns early while a load is running. A
     * successful load clears the notice and prefetches results for the coverage weekend.
     */
    private void loadSeason(boolean force) {
        if (seasonLoading) return;
        seasonLoading = true; updateStatus(); refresh.setRefreshing(true);
        int requestedSeason=selectedSeason;
        task(() -> repository.season(requestedSeason, force), data -> {
            seasonLoading = false;
            if (requestedSeason==selectedSeason) { season = data; notice = ""; Race latest=season.coverageWeekend(now()); if(latest!=null) prefetchResults(latest); }
            else loadSeason(false);
            render();
        }, e -> { seasonLoading = false; if(requestedSeason==selectedSeason) notice = friendly(e); else loadSeason(false); render(); });
    }

    /**
     * Flattens rails into Videos. Inside a folder (inheritedTrust), rails whose lowercased title
     * looks like recommendations or other sports are skipped unless the title itself is F1. A tile
     * is trusted when trust is inherited or its rail is F1, and it must pass F1Scope. It is copied
     * with "_PaddockRail" set to the rail title and id, so Coverage can read the rail later;
     * unavailable tiles are dropped.
     */
    private List<Video> collect(JSONArray data, boolean inheritedTrust) {
        List<Video> result=new ArrayList<>();
        if(data==null)return result;
        for(int i=0;i<data.length();i++){
            JSONObject rail=data.optJSONObject(i); if(rail==null)continue;
            if(inheritedTrust&&!F1Scope.isF1(rail.optString("Title"))&&rail.optString("Title").toLowerCase(Locale.ROOT)
                .matches(".*(?:recommended|recommendations|other sports|more sports|top picks|trending|you may also|you might also).*"))continue;
            JSONArray tiles=rail.optJSONArray("Tiles"); if(tiles==null)continue;
            for(int j=0;j<tiles.length();j++){
                JSONObject tile=tiles.optJSONObject(j); if(tile==null)continue;
                boolean trusted=inheritedTrust||F1Scope.isF1(rail.optString("Title"));
                if(!F1Scope.allowed(tile,trusted))continue;
                // If copying fails, the original tile is used without the rail tag.
                JSONObject copy=tile;
                try{copy=new JSONObject(tile.toString()).put("_PaddockRail",
                    rail.optString("Title")+" "+rail.optString("Id"));}catch(Exception ignored){}
                Video video=new Video(copy,trusted); if(video.tile.kind!=CatalogueTile.Kind.UNAVAILABLE)result.add(video);
            }
        }
        return result;
    }

    /**
     * Keeps one Video per tile key, in first-seen order. A later duplicate is merged into a copy
     * of the kept tile: its rail tag if the kept one has no rail format, its image keys if the
     * kept one has no artwork, a positive duration, and any listed keys the kept one lacks or has
     * empty. The result is trusted if either Video was. A failed merge leaves the kept entry
     * unchanged.
     */
    private List<Video> deduplicate(List<Video> list) {
        Map<String,Video> map=new LinkedHashMap<>();
        for(Video video:list){
            Video existing=map.get(video.tile.key());
            if(existing==null)map.put(video.tile.key(),video);else try{
                JSONObject tile=new JSONObject(existing.json.toString());
                if(!Coverage.railFormat(video.json.optString("_PaddockRail")).isEmpty()
                    && Coverage.railFormat(tile.optString("_PaddockRail")).isEmpty())
                    tile.put("_PaddockRail", video.json.optString("_PaddockRail"));
                if(Artwork.url(tile).isEmpty()&&!Artwork.url(video.json).isEmpty()) for(String key:new String[]{"Image","BackgroundImage","LandscapeImage"})if(video.json.has(key))tile.put(key,video.json.opt(key));
                if(tile.optLong("DurationInMillis",0)<=0&&video.json.optLong("DurationInMillis",0)>0)tile.put("DurationInMillis",video.json.optLong("DurationInMillis"));
                for(String key:new String[]{"Label","VideoType","ContentType","DurationInMillis","Image"})
                    if((!tile.has(key)||tile.isNull(key)||tile.optString(key).isEmpty())&&video.json.has(key))tile.put(key,video.json.opt(key));
                boolean trusted=existing.trusted||video.trusted;
                map.put(video.tile.key(),new Video(tile,trusted));
            }catch(Exception ignored){}
        }
        return new ArrayList<>(map.values());
    }

    /**
     * An unforced load is skipped when a catalogue exists and was saved within the last five
     * minutes (300,000 ms). The worker runs, in order: the base search; the first F1 folder not
     * about additional feeds, whose contents go first; additional camera searches and their
     * folders; Kayo Mini searches and mini folders; and a sprint qualifying search for a sprint
     * coverage weekend. Only the base search can fail the load. On success the catalogue is
     * replaced and Watch returns to the root page.
     */
    private void loadKayo(boolean force) {
        if(!api.signedIn()||kayoLoading)return;
        if(!force&&!videos.isEmpty()&&System.currentTimeMillis()-preferences.getLong("catalogueSaved",0)<300_000)return;
        kayoLoading=true;kayoNotice="";refresh.setRefreshing(true);
        task(() -> {
            List<Video> found=collect(api.search(),false);
            Video f1Folder=null;
            for(Video video:found)if(video.tile.kind==CatalogueTile.Kind.FOLDER && F1Scope.isF1(video.tile.title)
                && !video.tile.title.toLowerCase(Locale.ROOT).contains("additional")){f1Folder=video;break;}
            if(f1Folder!=null)try{List<Video> folder=collect(api.page(f1Folder.tile.navParams),true);if(!folder.isEmpty()){folder.addAll(found);found=folder;}}catch(Exception ignored){}
            try{
                List<Video> feeds=collect(api.search("F1 Additional Cams"),false);
                List<Video> feedGroups=new ArrayList<>(feeds);
                for(Video group:feeds)if(group.tile.kind==CatalogueTile.Kind.FOLDER
                    && group.tile.title.toLowerCase(Locale.ROOT).contains("additional"))
                    try{feedGroups.addAll(collect(api.page(group.tile.navParams),true));}catch(Exception ignored){}
                found.addAll(feedGroups);
            }catch(Exception ignored){}
            try{
                List<Video> minis=collect(api.search("Formula 1 Kayo Mini"),false);found.addAll(minis);
                for(Video folder:minis)if(folder.tile.kind==CatalogueTile.Kind.FOLDER && F1Scope.isF1(folder.tile.title)
                    && folder.tile.title.toLowerCase(Locale.ROOT).contains("mini"))
                    try{found.addAll(collect(api.page(folder.tile.navParams),true));}catch(Exception ignored){}
            }catch(Exception ignored){}
            Race weekend=season==null?null:season.coverageWeekend(now());
            if(weekend!=null&&weekend.sprintWeekend())try{
                String query="F1 "+weekend.shortName()+" Sprint Qualifying";
                found.addAll(collect(api.search(query),false));
            }catch(Exception ignored){}
            return deduplicate(found);
        },found -> {
            kayoLoading=false;videos=found;current=new Page("","Formula 1");history.clear();
            saveCatalogue();render();nextSearch();
        },error -> {kayoLoading=false;kayoNotice=friendly(error);render();nextSearch();});
    }

    /**
     * A page with empty params is the root, which triggers a forced full load. Folder results are
     * kept only if that page is still current when they arrive.
     */
    private void loadCollection(Page page) {
        if(page.params.isEmpty()){loadKayo(true);return;}
        if(kayoLoading)return;kayoLoading=true;render();
        task(() -> deduplicate(collect(api.page(page.params),true)),found -> {
            kayoLoading=false;if(current.params.equals(page.params))videos=found;render();nextSearch();
        },error -> {kayoLoading=false;kayoNotice=friendly(error);render();nextSearch();});
    }

    /**
     * Saved with schema 4 and a timestamp: loadInitialData forces a full reload below schema 4,
     * and loadKayo uses the timestamp for its five-minute skip.
     */
    private void saveCatalogue() {
        JSONArray array=new JSONArray();
        for(Video video:videos)try{array.put(new JSONObject().put("tile",video.json).put("trusted",video.trusted));}catch(Exception ignored){}
        preferences.edit().putInt("catalogueSchema",4).putString("catalogue",array.toString())
            .putLong("catalogueSaved",System.currentTimeMillis())
            .apply();
    }

    /**
     * Entries are re-checked against F1Scope; a malformed entry ends the restore, keeping the
     * entries already added.
     */
    private void restoreCatalogue() {
        try{
            JSONArray array=new JSONArray(preferences.getString("catalogue","[]"));
            for(int i=0;i<array.length();i++){
                JSONObject saved=array.getJSONObject(i),tile=saved.getJSONObject("tile");
                boolean trusted=saved.optBoolean("trusted");
                if(F1Scope.allowed(tile,trusted))videos.add(new Video(tile,trusted));
            }
        }catch(Exception ignored){}
    }

    /**
     * Work runs on the pool, and its result or exception is posted to the main thread, where it is
     * dropped if the activity was destroyed first. An exception thrown by done also goes to
     * failed; login relies on this to report a missing sign-in link.
     */
    private <T> void task(Work<T> value, Done<T> done, Failed failed) {
        worker.execute(() -> {
            try { T result=value.call(); main.post(() -> { if(!destroyed) try { done.accept(result); } catch (Exception e) { failed.accept(e); } }); }
            catch (Exception e) { main.post(() -> { if(!destroyed) failed.accept(e); }); }
        });
    }

    /**
     * run reports failures through error().
     */
    private <T> void run(Work<T> value, Done<T> done) { task(value, done, this::error); }

    private String friendly(Exception e) { String message=e.getMessage(); return message==null?"The connection failed. Please try again.":message; }

    /**
     * Re-enables the connect button, shows the message in the status line and as a toast, and
     * resets the button text.
     */
    private void error(Exception e) {
        setConnectEnabled(true); if (status != null) status.setText(friendly(e));
        Toast.makeText(this, friendly(e), Toast.LENGTH_LONG).show();
        updateConnect();
    }

    private void setConnectEnabled(boolean enabled) { if (connect != null) connect.setEnabled(enabled); }

    private void updateConnect() {
        if (connect != null) connect.setText(loginId != null ? "Cancel sign-in" : api.signedIn() ? "Disconnect Kayo" : "Connect Kayo");
    }

    /**
     * Persists the pending sign-in id and deadline, or clears them, so onCreate can resume polling
     * after the process restarts.
     */
    private void savePending() {
        SharedPreferences.Editor edit = getSharedPreferences("pending-login", MODE_PRIVATE).edit();
        if (loginId == null) edit.clear(); else edit.putString("id", loginId).putLong("deadline", deadline);
        edit.apply(); updateConnect();
    }

    /**
     * Ignored while a sign-in is pending. A missing "secondScreenId" is thrown inside the
     * completion, which task routes to error(). Otherwise the attempt gets a ten-minute deadline
     * and the approval sheet is shown, where Cancel or dismissal cancels the sign-in; the first
     * poll runs in five seconds.
     */
    private void login() {
        if (loginId != null) return;
        status.setText("Requesting Kayo sign-in link…"); setConnectEnabled(false);
        run(api::deviceCode, data -> {
            setConnectEnabled(true); loginId = data.optString("secondScreenId");
            if (loginId.isEmpty()) { loginId = null; throw new Exception("Kayo did not issue a sign-in link."); }
            deadline = System.currentTimeMillis() + 600_000L; savePending();
            new Sheet.Builder(this).setTitle("Connect through Kayo")
                .setMessage("Approve this device on Kayo’s website. Then tap Return to Slipstream at the bottom, or close the sign-in tab.")
                .setPositiveButton("Open Kayo", (dialog, which) -> openSignIn())
                .setNegativeButton("Cancel", (dialog, which) -> cancelLogin())
                .setOnCancelListener(dialog -> cancelLogin()).show();
            status.setText("Waiting for Kayo approval…");
            schedulePoll(5_000);
        });
    }

    /**
     * Opens the device approval page in a Custom Tab whose toolbar and menu both carry a
     * PendingIntent back to this activity. With SINGLE_TOP and CLEAR_TOP it returns to the
     * existing instance, where onNewIntent polls at once. Without a browser, the sign-in is
     * cancelled.
     */
    private void openSignIn() {
        String url = "https://kayosports.com.au/signin/device/" + Uri.encode(loginId);
        Intent returnIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent returnToApp = PendingIntent.getActivity(this, 10, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews toolbar = new RemoteViews(getPackageName(), R.layout.login_return);
        CustomTabsIntent tabs = new CustomTabsIntent.Builder().setShowTitle(true).setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF).setSecondaryToolbarViews(toolbar, new int[] { R.id.return_to_paddock }, returnToApp)
            .addMenuItem("Return to Slipstream", returnToApp).build();
        try { tabs.launchUrl(this, Uri.parse(url)); }
        catch (ActivityNotFoundException e) {
            error(new Exception("Install or enable a browser, then connect Kayo again.")); cancelLogin();
        }
    }

    /**
     * Removing first keeps at most one poll pending.
     */
    private void schedulePoll(long delay) { main.removeCallbacks(poll); main.postDelayed(poll, delay); }

    /**
     * Clears the pending sign-in in memory and in preferences, stops polling and re-enables the
     * connect button.
     */
    private void cancelLogin() { loginId = null; savePending(); main.removeCallbacks(poll); setConnectEnabled(true); status.setText("Sign-in cancelled."); }

    private void finishLogin() {
        profileAfterLogin=false; profiles();
    }

    /**
     * Loads live channels, keeps those returned by F1Scope.liveChannels, and lists live F1 videos
     * from the catalogue first, then each channel as a rebuilt live linear tile whose play action
     * remembers the tile for resuming. Rows dismiss the sheet through a one-element array, because
     * the sheet is created only after the rows.
     */
    private void channels() {
        if(!api.signedIn()){login();return;}
        run(api::liveChannels, channelRows -> {
            JSONArray channels = F1Scope.liveChannels(channelRows);
            LinearLayout panel=Ui.column(this); int rows=0;
            final Dialog[] dialog=new Dialog[1];
            for(Video video:videos)if(video.tile.live&&video.tile.kind==CatalogueTile.Kind.VIDEO&&F1Scope.allowed(video.json,video.trusted)){
                Ui.addCard(panel,videoRow(video,() -> { if(dialog[0]!=null) dialog[0].dismiss(); openVideo(video,false); },"● LIVE EVENT"));rows++;
            }
            for(int i=0;i<channels.length();i++){
                JSONObject channel=channels.getJSONObject(i);
                JSONObject liveTile=new JSONObject(channel.toString())
                    .put("Title",channelLabel(channel)).put("Type","Live").put("IsLinear",true);
                Video video=new Video(liveTile,true);
                Ui.addCard(panel,videoRow(video,() -> {
                    if(dialog[0]!=null) dialog[0].dismiss();
                    playbackHistory.rememberTile(video.tile.assetId, liveTile);
                    play(video.tile.assetId,video.tile.title,true,false,true);
                },"● LIVE TV"));rows++;
            }
            String message=channels.length()==0
                ? "No TV channel is currently verified as showing F1. Live event streams can still be available below."
                : "Event streams and TV channels currently showing Formula 1.";
            // When neither source produced a row, the empty-list message replaces the channel
            // message.
            if(rows==0)message="No live F1 broadcast is listed right now. Find replays, minis and highlights in Watch.";
            ScrollView listScroll=new ScrollView(this);listScroll.addView(panel);
            // The height is the smaller of 52% of the screen and 112dp per row; three rows take
            // 336dp unless the screen is shorter.
            listScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.min(Math.round(getResources().getDisplayMetrics().heightPixels*.52f),dp(rows*112))));
            dialog[0] = new Sheet.Builder(this).setTitle("Live Formula 1").
                setMessage(message).setView(listScroll).show();
        });
    }

    /**
     * Appends the current programme's title and episode on a second line, always with spoiler
     * protection applied whatever the setting.
     */
    static String channelLabel(JSONObject channel) {
        String title=channel.optString("Title","Live F1 channel");
        JSONObject programme=F1Scope.programme(channel);
        if(programme!=null){
            String name=programme.optString("Title")+(programme.optString("EpisodeTitle").isEmpty()?""
                :" · "+programme.optString("EpisodeTitle"));
            if(!name.isEmpty())title+="\n"+Spoilers.title(name,true);
        }
        return title;
    }

    /**
     * No profiles goes straight to a catalogue load, a single profile is chosen automatically, and
     * several are offered in a sheet; cancelling the sheet still loads the catalogue.
     */
    private void profiles() {
        if (!api.signedIn()) { login(); return; }
        run(api::profiles, rows -> {
            if (rows == null || rows.length()==0) { loadKayo(true); render(); return; }
            if (rows.length()==1) { chooseProfile(rows.getJSONObject(0).getString("profileId")); return; }
            String[] names = new String[rows.length()];
            for (int i=0; i<names.length; i++) names[i]=rows.getJSONObject(i).optString("profileName", "Profile "+(i+1));
            new Sheet.Builder(this).setTitle("Kayo profile").setItems(names, (dialog, which) -> {
                try { chooseProfile(rows.getJSONObject(which).getString("profileId")); }
                catch (Exception e) { error(e); }
            }).setNegativeButton("Cancel", (dialog, which) -> { loadKayo(true); render(); }).show();
        });
    }

    /**
     * The switch runs on a worker thread; once it succeeds, the catalogue is force-reloaded.
     */
    private void chooseProfile(String profileId) {
        run(() -> { api.switchProfile(profileId); return null; }, value -> { loadKayo(true); render(); });
    }

    /**
     * Re-renders with Ui.enter, then either finishes a sign-in approved while away or polls a
     * pending one immediately. Finally it restarts the minute clock, removing any earlier copy
     * first so only one runs.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        if (root != null) renderAnimated();
        if (profileAfterLogin) finishLogin();
        else if (loginId != null) schedulePoll(0);
        main.removeCallbacks(clockTick); main.post(clockTick);
    }

    /**
     * With protection on, reveals last only for one visit, so pausing hides them again.
     */
    @Override protected void onPause() {
        resumed = false;
        if (spoilers()) { revealResults=false; revealStandings=false; }
        main.removeCallbacks(clockTick); super.onPause();
    }

    /**
     * Return from the sign-in tab lands here, and an immediate poll checks for approval.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        if (loginId != null) schedulePoll(0);
    }

    /**
     * Back first climbs the Watch folder history, then leaves Settings for the tab it came from
     * (Home if that was Settings), then returns any other tab to Home; only Home exits.
     */
    @Override public void onBackPressed() {
        if (tab == 1 && !history.isEmpty()) { current = history.pop(); loadCollection(current); }
        else if (tab == 4) navigate(previousTab != 4 ? previousTab : 0);
        else if (tab != 0) navigate(0); else super.onBackPressed();
    }

    /**
     * These keys mirror those read in onCreate; the season itself is kept in preferences instead.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putBoolean("heroExpanded",heroExpanded);
        state.putInt("tab", tab); state.putInt("round", selectedRound);
        state.putString("query", watchQuery); state.putString("filter", watchFilter);
        state.putBoolean("teams", showTeams);
    }

    /**
     * destroyed turns posted completions into no-ops, pending callbacks are removed, and
     * shutdownNow interrupts running work.
     */
    @Override protected void onDestroy() {
        destroyed = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy();
    }

    /**
     * params are the Kayo navigation parameters passed to api.page, empty for the root catalogue;
     * title labels the back entry.
     */
    private static final class Page {
        final String params;
        final String title;

        Page(String params, String title) { this.params = params; this.title = title; }
    }


    /**
     * Pairs a raw tile with the CatalogueTile built from it and with whether it came from an F1
     * rail or folder, a flag passed to every F1Scope.allowed check.
     */
    static final class Video {
        final JSONObject json;
        final CatalogueTile tile;
        final boolean trusted;

        Video(JSONObject json, boolean trusted) { this.json = json; this.tile = new CatalogueTile(json); this.trusted = trusted; }
    }
}
