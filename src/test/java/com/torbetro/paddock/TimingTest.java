/*
 * Runs the player's timing features against the OpenF1 server the tests provide. It covers
 * connecting and disconnecting the account, OpenF1-sourced sprint qualifying results, syncing a
 * replay to a lap, browsing sessions newest first, delayed live timing that needs the account, and
 * TokenStore's encrypted storage. connectTiming fills the account form through act. The video
 * title in RACE is built from KayoTest.year().
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The OpenF1 timing account, sprint qualifying results and the race centre in the player, on the OpenF1 stand-in. */
public class TimingTest extends AppTest {
    static final String RACE = "Formula 1 " + KayoTest.year() + " Japanese Grand Prix Race Replay";

    void connectTiming(String password) throws Exception {
        // Each field is given as label=value, followed by tapping Connect.
        act("Settings", "Connect OpenF1 timing", "OpenF1 username=timing@example.com", "OpenF1 password=" + password, "Connect");
    }

    @Test public void theTimingAccountConnectsRefusesAWrongPasswordAndDisconnects() throws Exception {
        connectTiming("wrong");
        assertShows("OpenF1 could not sign in. Check your account and timing subscription.", "Connect OpenF1 timing");
        connectTiming("pit-wall-2026");
        assertShows("Disconnect OpenF1 timing");
        // A fresh TelemetryApi still sees the connection, so it is stored in the app rather than
        // held by the screen.
        assertTrue(new TelemetryApi(RuntimeEnvironment.getApplication()).connected());
        act("Disconnect OpenF1 timing");
        assertShows("Connect OpenF1 timing");
        assertFalse(new TelemetryApi(RuntimeEnvironment.getApplication()).connected());
    }

    @Test public void sprintQualifyingResultsComeFromOpenF1() throws Exception {
        act("Weekend", "Monaco  ▾", "04   Chinese Grand Prix · Completed", "Reveal for this visit", "Sprint qualifying");
        String screen = screen();
        // The pattern checks the line order of the first row (position, driver, team, then a time
        // of 1:21.400), followed by the second driver.
        assertTrue(screen, screen.matches("(?s).*\n1\nLena Hartmann\nMcLaren\n1:21\\.400\n2\nDaniel Okafor\n.*"));
    }

    @Test public void aReplaySyncsToALapShowsTheSnapshotAndOffersTheSavedSyncAgain() throws Exception {
        signIn();
        act("Watch", RACE, "Choose timing session  ▾", "Match this video’s weekend");
        assertShows("Suzuka · Race · " + KayoTest.year(), "Sync replay to a lap");
        act("Sync replay to a lap", "Choose lap", "Lap 3", "Daniel OKAFOR · #81");
        assertShows("REPLAY SYNC", "DRIVER TRACKER", "RUNNING ORDER & GAPS", "OKA  ·  #81", "LEADER", "TRACK CONDITIONS", "No rain reported");
        // The player is left paused after a sync.
        assertFalse(PlaybackService.current.player.getPlayWhenReady());
        act("Hide timing");
        assertFalse(shows("RUNNING ORDER & GAPS"));
        // Hiding timing keeps the sync, and it is offered again even after stopping and reopening
        // the video.
        assertShows("Use saved replay sync");
        showControls();
        act("Player options", "Stop watching", RACE, "Choose timing session  ▾", "Match this video’s weekend");
        assertShows("Use saved replay sync");
        act("Use saved replay sync", "Use saved sync");
        assertShows("REPLAY SYNC", "RUNNING ORDER & GAPS");
    }

    @Test public void browsingListsTheSeasonsSessionsNewestFirst() throws Exception {
        signIn();
        act("Watch", RACE, "Choose timing session  ▾", "Browse all seasons & sessions", KayoTest.year());
        String[] lines = screen().split("\n");
        String previous = null;
        int sessions = 0;
        for (String line : lines) {
            // Only lines starting with an ISO date count as sessions. Such dates compare as
            // strings in time order, so any date later than the one above it breaks newest-first.
            if (!line.matches("\\d{4}-\\d\\d-\\d\\d · .*")) continue;
            if (previous != null && line.substring(0, 10).compareTo(previous) > 0) fail("Not newest first:\n" + screen());
            previous = line.substring(0, 10);
            sessions++;
        }
        assertEquals(40, sessions);
        // act needs the full label, including its date prefix, so the line ending in · Suzuka ·
        // Qualifying is looked up. If no line matches, indexOf gives -1 and the array access
        // throws.
        act("· Suzuka · Qualifying".length() > 0 ? lines[indexOf(lines, "· Suzuka · Qualifying")] : "");
        assertShows("Suzuka · Qualifying · " + KayoTest.year());
    }

    @Test public void liveTimingNeedsTheAccountThenShowsADelayedSnapshotWhoseDelayChanges() throws Exception {
        signIn();
        act("Watch", PlaybackTest.LIVE, "Choose timing session  ▾", "Match this video’s weekend", "Enable live timing", "Enable with 60s delay");
        // Without a connected account, live timing is refused with the subscription message.
        assertShows("OpenF1 requires an active timing subscription during live sessions.");
        showControls();
        act("Player options", "Stop watching", "Home");
        connectTiming("pit-wall-2026");
        act("Watch", PlaybackTest.LIVE, "Choose timing session  ▾", "Match this video’s weekend");
        // With the account connected, the live video matches Practice 3 at Monte Carlo.
        assertShows("Monte Carlo · Practice 3 · " + KayoTest.year());
        act("Enable live timing", "Enable with 60s delay");
        assertShows("DELAYED", "DRIVER TRACKER", "RUNNING ORDER & GAPS", "TRACK CONDITIONS", "Video delay · 60s  ▾");
        // Changing the video delay from 60 to 30 seconds keeps the delayed snapshot running.
        act("Video delay · 60s  ▾", "30 seconds");
        assertShows("Video delay · 30s  ▾", "DELAYED");
        act("Hide timing");
        assertShows("Enable live timing");
        assertFalse(shows("DELAYED"));
    }

    @Test public void theTokenStoreKeepsOneValueEncryptedAndTellsAnUnreadableOneFromNone() throws Exception {
        TokenStore store = new TokenStore(RuntimeEnvironment.getApplication(), "test-store", "test-alias");
        assertNull(store.load());
        assertNull(store.loadStrict());
        store.save("secret value");
        assertEquals("secret value", store.load());
        // The raw preferences never contain the saved text, so the value is stored encrypted.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("test-store", 0).getAll().toString().contains("secret"));
        // Overwriting the stored value with data that does not decrypt makes load return null
        // while loadStrict throws, which tells damage apart from absence.
        RuntimeEnvironment.getApplication().getSharedPreferences("test-store", 0).edit().putString("value", "AAAA").commit();
        assertNull(store.load());
        try { store.loadStrict(); fail("A damaged value must throw"); } catch (Exception expected) { }
        // After clear, both readers report absence again.
        store.clear();
        assertNull(store.loadStrict());
    }

    /**
     * Returns the index of the first line ending with the given text, or -1 if there is none.
     */
    static int indexOf(String[] lines, String ending) {
        for (int i = 0; i < lines.length; i++) if (lines[i].endsWith(ending)) return i;
        return -1;
    }
}
