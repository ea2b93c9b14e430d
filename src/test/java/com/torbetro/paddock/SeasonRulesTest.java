/*
 * Builds race JSON in the shape F1Data.races reads, wraps it in a season, and checks the rules
 * behind the season screens: ordering by round, session parsing and sprint flags, which round is
 * featured or covered at a given instant, matching OpenF1 sessions to a weekend, and the race
 * centre's formatting helpers. The tests call those classes directly and drive no screen.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;

/** The rules the season screens and the race centre rest on: which race is featured, sessions, timing matches. */
@RunWith(RobolectricTestRunner.class)
public class SeasonRulesTest {
    /**
     * Every race gets the same circuit id and a location of 43.7, 7.4. Each name in sessions
     * becomes a key holding the race's own date and a 10:00:00Z time.
     */
    static JSONObject race(int round, String date, String time, String... sessions) throws Exception {
        JSONObject race = new JSONObject().put("season", "2025").put("round", String.valueOf(round)).put("raceName", "Round " + round + " Grand Prix")
                .put("date", date).put("time", time)
                .put("Circuit", new JSONObject().put("circuitId", "monaco").put("Location", new JSONObject().put("lat", "43.7").put("long", "7.4")));
        for (String session : sessions) race.put(session, new JSONObject().put("date", date).put("time", "10:00:00Z"));
        return race;
    }

    static F1Data.Season season(JSONObject... races) throws Exception {
        F1Data.Season season = new F1Data.Season();
        // F1Data.races expects the MRData, RaceTable, Races nesting of the JSON reply, so the
        // races are wrapped in it before parsing.
        season.races = F1Data.races(new JSONObject().put("MRData", new JSONObject().put("RaceTable", new JSONObject().put("Races", new JSONArray(Arrays.asList(races))))));
        return season;
    }

    @Test public void racesAreOrderedAndTheirSessionsParsedAndFlagged() throws Exception {
        // Round 2 is passed first, so finding round 1 at index 0 shows the races are sorted by
        // round. Round 1's time of 13:00 has no seconds or zone, and its start is left null.
        F1Data.Season season = season(race(2, "2025-05-25", "13:00:00Z", "Sprint", "SprintShootout", "SprintQualifying"), race(1, "2025-05-18", "13:00"));
        assertEquals(1, season.races.get(0).round);
        F1Data.Race unparsed = season.round(1);
        assertNull(unparsed.race.start);
        F1Data.Race sprint = season.round(2);
        assertTrue(sprint.sprintWeekend() && sprint.hasSprintQualifying());
        // Three session keys are given, yet the list holds only three entries with the race last,
        // so not every key becomes its own entry.
        assertEquals(3, sprint.sessions.size());
        assertEquals("Race", sprint.sessions.get(sprint.sessions.size() - 1).name);
        assertEquals(Arrays.asList("Race", "Qualifying", "Sprint", "Sprint qualifying"), Coverage.resultsKinds(sprint));
        assertEquals(Arrays.asList("Race", "Qualifying"), Coverage.resultsKinds(unparsed));
        assertTrue(Double.isNaN(new F1Data.Race(race(3, "2025-06-01", "").put("Circuit", new JSONObject().put("Location", new JSONObject()))).latitude));
    }

    @Test public void theFeaturedRaceIsTheFirstNotSixHoursPastItsStartAndCoverageLooksBackTwoDays() throws Exception {
        F1Data.Season season = season(race(1, "2025-05-18", "13:00:00Z"), race(2, "2025-05-25", "13:00:00Z"), race(3, "2025-06-01", ""));
        // Round 1 starts at 13:00Z. At 18:59, 5 h 59 min later, it is still featured; at 19:00,
        // exactly six hours later, round 2 takes over.
        assertEquals(1, season.featured(Instant.parse("2025-05-18T18:59:00Z")).round);
        assertEquals(2, season.featured(Instant.parse("2025-05-18T19:00:00Z")).round);
        assertEquals(3, season.featured(Instant.parse("2025-06-01T23:00:00Z")).round);
        assertEquals(3, season.featured(Instant.parse("2025-06-02T00:00:00Z")).round);
        // About 47 hours after round 1's start it is still the coverage weekend. A day later, at
        // about 71 hours, round 2 is.
        assertEquals(1, season.coverageWeekend(Instant.parse("2025-05-20T12:00:00Z")).round);
        assertEquals(2, season.coverageWeekend(Instant.parse("2025-05-21T12:00:00Z")).round);
        assertTrue(season.round(1).completed(Instant.parse("2025-05-18T19:00:00Z")));
        // Round 3 has no start time, so it is not completed at 23:00 on its race day but is from
        // the following midnight.
        assertFalse(season.round(3).completed(Instant.parse("2025-06-01T23:00:00Z")));
        assertTrue(season.round(3).completed(Instant.parse("2025-06-02T00:00:00Z")));
        assertNull(season().featured(Instant.now()));
    }

    @Test public void timingSessionsMatchTheNamedSessionWithinFourDays() throws Exception {
        F1Data.Race race = new F1Data.Race(race(4, "2024-04-21", "07:00:00Z", "SprintQualifying"));
        JSONArray sessions = new JSONArray()
                .put(new JSONObject().put("session_key", 1).put("session_name", "Sprint Shootout").put("date_start", "2024-04-21T10:30:00+00:00"))
                .put(new JSONObject().put("session_key", 2).put("session_name", "Sprint Qualifying").put("date_start", "2024-04-28T10:00:00+00:00"))
                .put(new JSONObject().put("session_key", 3).put("session_name", "Race").put("date_start", "2024-04-21T07:00:00+00:00").put("is_cancelled", true));
        // The race time is 07:00Z. The Sprint Shootout at 10:30 the same day is taken for Sprint
        // qualifying. The session actually named Sprint Qualifying is seven days later, outside
        // the four-day window.
        assertEquals(1, TelemetryApi.match(sessions, race, "Sprint qualifying").getInt("session_key"));
        assertNull(TelemetryApi.match(sessions, race, "Race"));
        assertEquals("1:05.200", TelemetryApi.lapTime(65.2));
        assertEquals("—", TelemetryApi.lapTime(Double.NaN));
        assertEquals(0, TelemetryApi.millis("not a time"));
    }

    @Test public void theRaceCentreTakesEachDriversLatestSampleAndMapsReplayTime() throws Exception {
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("driver_number", 1).put("date", "2024-04-21T07:00:01Z").put("position", 2))
                .put(new JSONObject().put("driver_number", 1).put("date", "2024-04-21T07:00:03Z").put("position", 1))
                .put(new JSONObject().put("driver_number", 1).put("date", "2024-04-21T07:00:09Z").put("position", 5))
                .put(new JSONObject().put("driver_number", -1).put("date", "2024-04-21T07:00:02Z"));
        // The cutoff is 07:00:05, so driver 1's sample at :09 is too late and the :03 row
        // (position 1) wins over the :01 row. Driver -1 is dropped, which leaves one entry.
        Map<Integer, JSONObject> latest = TelemetryApi.latest(rows, "date", Instant.parse("2024-04-21T07:00:05Z").toEpochMilli());
        assertEquals(1, latest.size());
        assertEquals(1, latest.get(1).getInt("position"));
        // The result equals 1,000,000 + 90,000 − 60,000: the third argument's distance past the
        // second is added to the first.
        assertEquals(1_030_000, RaceCentre.replayTime(1_000_000, 60_000, 90_000));
        // Numeric gaps are rounded to three decimals with a leading + and a trailing s. JSON null
        // marks the leader, and text such as +1 LAP passes through unchanged.
        assertEquals("+1.235s", RaceCentre.gapValue(1.2345));
        assertEquals("LEADER", RaceCentre.gapValue(JSONObject.NULL));
        assertEquals("+1 LAP", RaceCentre.gapValue("+1 LAP"));
        assertEquals(0xFF3671C6, RaceCentre.colour(new JSONObject().put("team_colour", "3671C6")));
        assertEquals(-9179203, RaceCentre.colour(null));
    }
}
