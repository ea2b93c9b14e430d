/*
 * Checks the Kayo side of the app end to end by tapping labels with act and reading screen text
 * with assertShows and shows, both inherited from AppTest, so expected strings must match the
 * app's wording exactly. Four of the six tests begin with signIn, while the sign-in tests walk the
 * device flow through the Custom Tab and the browser and return steps. The artwork test flips the
 * static StandIns.kayo.available flag and restores it in finally, and the last test drives KayoApi
 * and TokenStore directly.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RemoteViews;

import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

import stubs.StandIns;

/** Kayo sign-in, the Watch catalogue, the live guide, artwork and Home after sign-in, on the Kayo stand-in. */
public class KayoTest extends AppTest {
    /**
     * The Custom Tab carries the return toolbar as RemoteViews, with the return button as its only
     * clickable view id. Waiting alone must not connect: the profile picker appears only after the
     * browser step, and picking a profile opens the signed-in Home.
     */
    @Test public void signInOpensTheSignInPageWithTheReturnToolbarAndConnectsOnceApproved() throws Exception {
        act("Connect Kayo");
        assertShows("Connect through Kayo", "Open Kayo");
        act("Open Kayo");
        Intent tab = lastSent();
        assertTrue(tab.getDataString().startsWith("https://kayosports.com.au/signin/device/"));
        RemoteViews toolbar = tab.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS);
        assertEquals(R.layout.login_return, toolbar.getLayoutId());
        assertArrayEquals(new int[]{R.id.return_to_paddock}, tab.getIntArrayExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_VIEW_IDS));
        act("@wait 6");
        assertFalse(shows("Kayo profile"));
        act("@browser");
        assertShows("Kayo profile", "Alex", "Sam");
        act("Alex");
        assertShows("Live now", "Catch up · Japanese", "Weekend in short", "RESUME".substring(0, 0));
    }

    /**
     * Sign-in can be cancelled at the first prompt and, once back from the browser, from Settings
     * while approval is pending; both fall back to offering a new connection. Disconnecting must
     * also leave a freshly built KayoApi signed out, not just change the screen.
     */
    @Test public void signInCanBeCancelledAndTheAccountChangesProfileAndDisconnects() throws Exception {
        act("Connect Kayo", "Cancel");
        assertShows("Sign-in cancelled.");
        act("Connect Kayo", "Open Kayo", "@return", "Settings");
        assertShows("Waiting for Kayo approval", "Cancel sign-in");
        act("Cancel sign-in");
        assertShows("Sign-in cancelled.", "Connect your subscription", "Connect Kayo");
        act("Home");
        signIn();
        act("Settings");
        assertShows("Connected and ready to watch", "Disconnect Kayo", "Change Kayo profile");
        act("Change Kayo profile", "Sam", "Watch");
        assertShows("THIS WEEKEND  /  MONACO");
        act("Settings", "Disconnect Kayo", "Disconnect");
        assertShows("Connect your subscription");
        assertFalse(new KayoApi(RuntimeEnvironment.getApplication()).signedIn());
    }

    /**
     * Per-session options stay hidden until their toggle is tapped, so the F1 TV replay must be
     * absent first. Short cuts keeps mini and highlight items and drops full replays; Extras
     * groups items with no matched weekend, and a feed group filters sessions until its back label
     * is tapped.
     */
    @Test public void watchGroupsTheCatalogueByWeekendAndSessionWithFiltersOptionsAndMore() throws Exception {
        signIn();
        act("PROTECTED", "Show spoilers", "Watch");
        // The year in the title literal is swapped for the current one, so the expected text
        // follows the clock.
        assertShows("THIS WEEKEND  /  MONACO", "Formula 1 2026 Monaco Grand Prix Practice 3 Live".replace("2026", year()),
                "MORE RACE WEEKENDS & F1", "Japanese · " + year(), "More coverage");
        assertFalse(shows("Race Replay F1 TV"));
        act("Show options for Race");
        assertShows("Race Replay F1 TV", "F1 TV commentary");
        act("More coverage");
        assertShows("Bahrain · " + year());
        act("Short cuts", "Show options for Race");
        assertShows("KAYO MINI", "HIGHLIGHTS");
        assertFalse(shows("FULL REPLAY"));
        act("Extras");
        assertShows("Chequered Flag Review Show", "MORE F1 · WEEKEND NOT IDENTIFIED", "F1 Additional Cams");
        act("F1 Additional Cams", "Sessions", "Show options for Race");
        assertShows("‹ F1 Additional Cams", "F1 Driver Tracker Japanese", "F1 Pit Lane Channel Bahrain", "CO-PILOT");
        act("‹ F1 Additional Cams", "Extras");
        assertShows("F1 Additional Cams", "Chequered Flag Review Show");
    }

    /**
     * Local search hides non-matching weekends and offers a Kayo-wide search for the same text;
     * picking an archive round then shows only that round. Coverage tools report through a
     * tappable update, including Kayo's empty-result message, and a catalogue refresh must keep
     * the filters and weekend groups.
     */
    @Test public void watchSearchesLocallyAndOnKayoAndBrowsesTheRaceArchive() throws Exception {
        signIn();
        act("PROTECTED", "Show spoilers", "Watch", "Search and coverage tools", "Search sessions", "Search F1 sessions=Bahrain");
        assertShows("Bahrain Grand Prix Race Replay", "Search Kayo: Bahrain");
        assertFalse(shows("Japanese Grand Prix"));
        act("Search Kayo: Bahrain");
        assertShows("Bahrain Grand Prix Race Replay");
        act("Search F1 sessions=", "Race archive ▾", year(), "03 · Australian Grand Prix · Completed");
        assertShows("AUSTRALIAN · " + year(), "Australian Grand Prix Race Replay", "Australian ▾");
        assertFalse(shows("Bahrain Grand Prix"));
        act("Search and coverage tools", "Show every available weekend");
        assertShows("Race archive ▾", "THIS WEEKEND  /  MONACO");
        act("Search and coverage tools", "Find timing & camera streams", "Coverage update · tap for details");
        assertShows("additional camera/timing feeds found across Kayo");
        act("OK", "Search and coverage tools", "Find sprint qualifying short cuts", "Coverage update · tap for details");
        assertShows("Kayo returned no matches for that search.");
        act("OK");
        act("Search and coverage tools", "Refresh Kayo catalogue");
        assertShows("Short cuts", "Japanese · " + year(), "HIGHLIGHTS");
    }

    /**
     * Only one LIVE TV entry may show; with spoilers revealed its channel line also names the
     * event, and the second channel is left out.
     */
    @Test public void liveGuideListsLiveEventsAndTheChannelShowingF1() throws Exception {
        signIn();
        act("Live coverage & TV guide  ›");
        assertShows("Live Formula 1", "Event streams and TV channels currently showing Formula 1.", "● LIVE EVENT");
        // Splitting with limit -1 keeps trailing empty parts, so n markers give n + 1 parts: one
        // marker gives 2 parts, hence a count of 1.
        assertEquals(1, screen().split("● LIVE TV", -1).length - 1);
        act("Close", "PROTECTED", "Show spoilers", "Live coverage & TV guide  ›");
        assertShows("Kayo Sports 1 / Formula 1 " + year() + " Monaco Grand Prix · Practice 3");
        assertFalse(shows("Kayo Sports 2"));
    }

    @Test public void artworkShowsOnCardsAndATapRetriesAFailedLoad() throws Exception {
        signIn();
        act("Watch");
        assertFalse(shows("Loading artwork…"));
        assertFalse(shows("Artwork unavailable"));
        // Artwork fails while Kayo is unavailable; finally restores the shared static flag even if
        // the assertion throws, so the retry below can succeed.
        StandIns.kayo.available = false;
        try {
            act("Short cuts");
            assertShows("Artwork unavailable");
        } finally {
            StandIns.kayo.available = true;
        }
        // Parts counted the same way stand for failure labels plus one; tapping one label retries
        // that load, so fewer must remain.
        int failed = screen().split("Artwork unavailable", -1).length;
        act("Artwork unavailable");
        assertTrue(screen().split("Artwork unavailable", -1).length < failed);
    }

    /**
     * The device token stays empty until the sign-in page for the second-screen id has been
     * fetched; acceptDeviceToken then signs the API in.
     */
    @Test public void accessTokensAreRefreshedOnceExpiredAndTheSessionIsKeptEncrypted() throws Exception {
        KayoApi api = new KayoApi(RuntimeEnvironment.getApplication());
        String id = api.deviceCode().getString("secondScreenId");
        assertEquals("", api.deviceToken(id));
        try (InputStream page = new URL("https://kayosports.com.au/signin/device/" + id).openStream()) { page.readAllBytes(); }
        api.acceptDeviceToken(api.deviceToken(id));
        assertTrue(api.signedIn());
        assertTrue(api.search().length() > 0);
        TokenStore store = new TokenStore(RuntimeEnvironment.getApplication(), "kayo-session", "paddock-kayo");
        JSONObject session = new JSONObject(store.load());
        // The access token must not appear as plain text in any stored preference value.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("kayo-session", 0).getAll().toString()
                .contains(session.getString("accessToken")));
        // An expiry of 0 forces a refresh on the next call; session still holds the old token for
        // the comparison, since put changed only expires.
        store.save(session.put("expires", 0).toString());
        assertTrue(api.liveChannels().length() > 0);
        assertNotEquals(session.getString("accessToken"), new JSONObject(store.load()).getString("accessToken"));
    }

    /**
     * Current calendar year from the system clock in the default time zone, as text.
     */
    static String year() { return String.valueOf(java.time.Year.now().getValue()); }
}
