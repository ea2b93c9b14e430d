package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** The rules that sort, name and filter Kayo's catalogue for the Watch and Home screens. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    static JSONObject tile(String title, Object... fields) throws Exception {
        JSONObject tile = new JSONObject().put("Title", title).put("AssetId", "a1").put("Type", "Video");
        for (int i = 0; i < fields.length; i += 2) tile.put((String) fields[i], fields[i + 1]);
        return tile;
    }

    static F1Data.Race race(String circuitId, int season, String name) throws Exception {
        return new F1Data.Race(new JSONObject().put("season", season).put("round", 3).put("raceName", name)
                .put("date", season + "-05-10").put("time", "13:00:00Z")
                .put("Circuit", new JSONObject().put("circuitId", circuitId).put("Location", new JSONObject().put("locality", "X"))));
    }

    @Test public void tilesAreFoldersVideosUpcomingOrUnavailable() throws Exception {
        assertEquals(CatalogueTile.Kind.FOLDER, new CatalogueTile(tile("F1", "Type", "Navigation", "NavParams", "Id:7;PageType:Hub")).kind);
        assertEquals(CatalogueTile.Kind.UNAVAILABLE, new CatalogueTile(tile("F1", "Type", "Navigation", "NavParams", "Id:7")).kind);
        assertEquals(CatalogueTile.Kind.UPCOMING, new CatalogueTile(tile("F1", "Type", "UpComing")).kind);
        assertEquals(CatalogueTile.Kind.UNAVAILABLE, new CatalogueTile(tile("F1", "AssetId", "")).kind);
        assertTrue(new CatalogueTile(tile("F1", "Type", "live")).live);
        assertEquals("folder:Id:7;PageType:Hub", new CatalogueTile(tile("F1", "Type", "Navigation", "NavParams", "Id:7;PageType:Hub")).key());
    }

    @Test public void coverageSortsTilesIntoSessionsShortCutsAndExtras() throws Exception {
        assertEquals("Sprint qualifying", Coverage.session(tile("F1 China Sprint Shootout")));
        assertEquals("Sprint", Coverage.session(tile("F1 China Sprint Replay")));
        assertEquals("Practice 2", Coverage.session(tile("Formula 1 FP2 Monaco")));
        assertEquals("More from the weekend", Coverage.session(tile("F1 Qualifying Preview Show")));
        assertEquals("Race", Coverage.session(tile("F1 Driver Tracker Monaco")));
        assertEquals("Driver tracker", Coverage.format(tile("F1 Driver Tracker Monaco")));
        assertEquals("Live · Pit lane", Coverage.format(tile("F1 Pit Lane Monaco", "Type", "Live")));
        assertEquals("Kayo Mini", Coverage.format(tile("F1 Monaco Grand Prix Race", "_PaddockRail", "Highlights rail", "DurationInMillis", 20 * 60_000)));
        assertEquals("Highlights", Coverage.format(tile("F1 Monaco Grand Prix Race Highlights", "DurationInMillis", 20 * 60_000)));
        assertEquals("Full replay", Coverage.format(tile("F1 Monaco Grand Prix Race", "DurationInMillis", 46 * 60_000)));
        assertEquals("Video", Coverage.format(tile("F1 Monaco Grand Prix Race", "DurationInMillis", 44 * 60_000)));
        assertEquals("Extras", Coverage.section(tile("F1 Monaco Onboard Analysis")));
        assertEquals("Short cuts", Coverage.section(tile("F1 Monaco Grand Prix Kayo Mini")));
        assertEquals("Extras", Coverage.section(tile("F1 Monaco Kayo Mini")));
        assertEquals("Sessions", Coverage.section(tile("F1 Monaco Race Replay", "Type", "CatchUp")));
        assertEquals("F1 TV", Coverage.commentary(tile("F1 Race", "Label", "F1 TV")));
        assertEquals("1h 35m", Coverage.durationLabel(tile("x", "DurationInMillis", 95 * 60_000)));
        assertEquals("", Coverage.durationLabel(tile("x", "DurationInMillis", -5)));
        assertEquals("Kayo Mini", Coverage.railFormat("F1 Minis"));
        assertEquals("Highlights", Coverage.railFormat("Minis highlights"));
    }

    @Test public void spoilerProtectionKeepsOnlyTitlesThatRevealNothing() {
        assertEquals("Formula 1 2026 Monaco Grand Prix Race Replay", Spoilers.title("Formula 1 2026 Monaco Grand Prix Race Replay", true));
        assertEquals("Formula 1 · Race coverage", Spoilers.title("Vos wins the Monaco race", true));
        assertEquals("Formula 1 · Qualifying", Spoilers.title("Sprint qualifying: Hartmann on pole", true));
        assertEquals("Formula 1 · Video", Spoilers.title("P1 for McLaren", true));
        assertEquals("F1 FP1 Monaco", Spoilers.title("F1 FP1 Monaco", true));
        assertEquals("Vos wins the Monaco race", Spoilers.title("Vos wins the Monaco race", false));
    }

    @Test public void raceSearchMatchesTheSeasonAndTheCircuitsNames() throws Exception {
        F1Data.Race spain = race("catalunya", 2025, "Spanish Grand Prix");
        F1Data.Race belgium = race("spa", 2025, "Belgian Grand Prix");
        assertTrue(RaceSearch.matches(tile("F1 2025 Spanish Grand Prix Race"), spain));
        assertFalse(RaceSearch.matches(tile("F1 2024 Spanish Grand Prix Race"), spain));
        assertTrue(RaceSearch.matches(tile("F1 Spa Race", "Start", "2025-07-27T13:00:00Z"), belgium));
        assertFalse(RaceSearch.matches(tile("F1 Spa Race", "Start", "2024-07-27T13:00:00Z"), belgium));
        assertFalse(RaceSearch.matches(tile("F1 2025 Spanish Grand Prix"), belgium));
        assertFalse(RaceSearch.matches(tile("F1 2025 Miami USA Race"), race("americas", 2025, "United States Grand Prix")));
        assertEquals("Emilia Romagna", RaceSearch.inferredWeekend(tile("F1 Imola 2021")));
        assertEquals(2021, RaceSearch.year(tile("F1 Imola 2021"), 2025));
        assertEquals("sao paulo g p", RaceSearch.normal("São Paulo G.P."));
    }

    @Test public void theF1ScopeExcludesOtherSeriesAndChannelsNotShowingF1Now() throws Exception {
        assertTrue(F1Scope.allowed(tile("Formula One Race"), false));
        assertFalse(F1Scope.allowed(tile("F1 Academy Race"), true));
        assertFalse(F1Scope.allowed(tile("Formula 2 Sprint"), true));
        assertTrue(F1Scope.allowed(tile("Race Replay"), true));
        assertFalse(F1Scope.allowed(tile("Race Replay"), false));
        assertFalse(F1Scope.allowed(tile("Motorsport", "Type", "Navigation", "NavParams", "PageType:Sport"), true));
        Instant now = Instant.now();
        JSONObject showing = new JSONObject().put("AssetId", "c1").put("LinearSchedule", new JSONObject()
                .put("Now", new JSONObject().put("Title", "Football").put("Start", now.minus(2, ChronoUnit.HOURS)).put("End", now.minus(1, ChronoUnit.HOURS)))
                .put("Next", new JSONObject().put("Title", "Formula 1 Qualifying").put("Start", now.minus(5, ChronoUnit.MINUTES)).put("End", now.plus(1, ChronoUnit.HOURS))));
        assertEquals("Formula 1 Qualifying", F1Scope.programme(showing).optString("Title"));
        assertEquals(1, F1Scope.liveChannels(new JSONArray().put(showing).put(new JSONObject(showing.toString()).put("AssetId", ""))).length());
        JSONObject openEnded = new JSONObject().put("LinearSchedule", new JSONObject().put("Now", new JSONObject().put("Title", "F1")));
        assertNotNull(F1Scope.programme(openEnded));
        assertNull(F1Scope.programme(new JSONObject()));
        assertTrue(F1Scope.liveChannels(null).length() == 0);
    }
}
