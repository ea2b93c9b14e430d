/*
 * Drives the app through its screens with AppTest's act and assertShows against the race-data
 * server the tests run. It checks what Home features, how the season is cached and shown when a
 * refresh fails, the season picker, and the Weekend screen's calendar and map hand-offs. It also
 * covers spoiler-guarded results and standings, and favourites. A reveal lasts for one visit, so
 * several tests reveal again after leaving a screen.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StandIns;

/** Home, season data, Weekend, results, Standings, spoiler protection and favourites on the jolpica-f1 stand-in. */
public class SeasonScreensTest extends AppTest {
    @Test public void homeFeaturesTheWeekendUnderWayWithItsCountdownScheduleAndButtons() throws Exception {
        assertShows("UP NEXT  /  ROUND 6", "Monaco", "Circuit de Monaco", "until Qualifying", "Weekend schedule · 5 sessions");
        // (?s) lets .* cross the line breaks of the screen text. The countdown is two digits each
        // for days, hours and minutes, separated by three spaces.
        assertTrue(screen().matches("(?s).*\\d\\dd   \\d\\dh   \\d\\dm.*"));
        assertFalse(shows("Practice 1"));
        act("Expand or collapse weekend schedule");
        assertShows("Practice 1", "Practice 3", "UP NEXT");
        act("Race weekend");
        assertShows("Race weekend", "ROUND 6  ·  MONACO", "Monaco Grand Prix");
        act("Home", "Watch  ›");
        // The label is built from the current year, so the test holds in any season.
        assertShows("The F1 collection", "MONACO · 2026".replace("2026", String.valueOf(java.time.Year.now().getValue())));
    }

    @Test public void seasonIsKeptOnDiskAndShownAsSavedDataWhenARefreshFails() throws Exception {
        // The fetched season is kept as files under f1-data in the app's files directory, and at
        // least three are expected.
        File[] saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f1-data").listFiles();
        assertTrue(saved.length >= 3);
        for (File file : saved) file.setLastModified(System.currentTimeMillis() - 60_000);
        // With the race-data server down, the refresh fails and the screen falls back to the
        // files, marked Saved data. The finally block brings the server back so later tests are
        // unaffected even if an assertion fails.
        StandIns.jolpica.available = false;
        try {
            act("@refresh");
            assertShows("  ·  Saved data", "UP NEXT  /  ROUND 6");
        } finally {
            StandIns.jolpica.available = true;
        }
        // Once the server answers again, a refresh drops the Saved data marker.
        act("@refresh");
        assertFalse(shows("Saved data"));
    }

    @Test public void seasonPickerLoadsAnotherSeasonAndOneWithoutDataIsUnavailable() throws Exception {
        String previous = String.valueOf(java.time.Year.now().getValue() - 1);
        act("Settings", "Season  ·  " + java.time.Year.now().getValue(), previous);
        assertShows("Season  ·  " + previous, "FORMULA 1  /  " + previous);
        act("Weekend");
        // The previous season has no data, so the calendar reports it is unavailable, and so do
        // the standings after a reveal.
        assertShows("Calendar unavailable");
        act("Standings", "Reveal for this visit");
        assertShows("Not available yet");
    }

    @Test public void weekendShowsSessionsGuideAndClockAndHandsOffToCalendarAndMaps() throws Exception {
        act("Weekend");
        assertShows("Monaco Grand Prix", "CLASSIC WEEKEND", "HERE & AT THE CIRCUIT", "Circuit · ", "Circuit lights out · ");
        // Adding a session builds a calendar insert intent with the session in the title and the
        // circuit as location. Its span is 90 minutes: end minus begin is 5,400,000 ms.
        act("Add Qualifying to calendar");
        Intent insert = lastSent();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("F1 Monaco — Qualifying", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Circuit de Monaco", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(90 * 60_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
        act("@return", "View circuit location");
        // The map hand-off is a geo URI centred on the circuit's coordinates, with the circuit
        // name as the query label and its space encoded as %20.
        assertTrue(lastSent().getDataString().startsWith("geo:43.7347,7.42056?q=43.7347,7.42056(Circuit%20de%20Monaco)"));
        // The round picker jumps to round 4, a sprint weekend, whose sessions include Sprint
        // qualifying.
        act("@return", "Monaco  ▾", "04   Chinese Grand Prix · Completed");
        assertShows("Chinese · Completed  ▾", "SPRINT WEEKEND", "Sprint qualifying");
        act("View " + java.time.Year.now().getValue() + " calendar");
        assertShows("ROUND 1 · COMPLETED", "Bahrain", "ROUND 8");
        act("Bahrain");
        assertShows("Bahrain Grand Prix", "Bahrain International Circuit");
    }

    @Test public void resultsAreRevealedForThisVisitOnlyAndCoverRaceQualifyingAndSprint() throws Exception {
        act("Weekend", "Monaco  ▾", "05   Japanese Grand Prix · Completed");
        assertShows("Keep this weekend unspoiled");
        assertFalse(shows("Sem Vos"));
        act("Reveal for this visit");
        assertShows("Sem Vos", "Daniel Okafor", "+4.321");
        act("Qualifying");
        assertShows("1:29.400");
        act("Standings", "Weekend");
        // Leaving for Standings and coming back hides the results again, because a reveal lasts
        // only for the visit.
        assertShows("Keep this weekend unspoiled");
        act("Japanese · Completed  ▾", "04   Chinese Grand Prix · Completed", "Reveal for this visit", "Sprint");
        assertShows("Lena Hartmann", "Race", "Qualifying", "Sprint qualifying");
    }

    @Test public void standingsShowDriversAndTeamsAndFollowStarsTheFavourite() throws Exception {
        act("Standings");
        assertShows("The standings can wait");
        assertFalse(shows("Lena Hartmann"));
        act("Reveal for this visit");
        // The standings are labelled with the round they were published after, here round 5.
        assertShows("Published standings after round 5", "Lena Hartmann", "102 pts");
        act("Lena Hartmann");
        assertShows("102 points · 1 wins", "Follow driver");
        act("Follow driver");
        assertShows("Lena Hartmann  ★");
        act("Teams");
        assertShows("McLaren", "191 pts");
    }

    @Test public void spoilerProtectionIsSwitchedFromTheHeaderAndSettingsWithConfirmation() throws Exception {
        act("PROTECTED");
        assertShows("Reveal spoilers?");
        act("Keep protected");
        assertShows("PROTECTED");
        // Confirming with Show spoilers switches the header to SPOILERS ON, and the standings then
        // appear without a reveal.
        act("PROTECTED", "Show spoilers");
        assertShows("SPOILERS ON");
        act("Standings");
        assertShows("Lena Hartmann");
        // Settings turns protection back on directly, without the confirmation the header asks
        // for.
        act("Settings", "Turn protection on");
        assertShows("PROTECTED", "Protection is on  ·  Turn off");
    }

    @Test public void favouritesArePickedInSettingsAndTheAboutLinkOpens() throws Exception {
        act("Settings", "Driver  ·  Choose", "Marco Bellini", "Team  ·  Choose", "Ferrari");
        assertShows("Driver  ·  Marco Bellini", "Team  ·  Ferrari");
        act("About the race data");
        assertEquals("https://github.com/jolpica/jolpica-f1", lastSent().getDataString());
    }
}
