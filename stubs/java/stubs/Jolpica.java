/*
 * Builds Ergast-shaped JSON from the local season data for the path shapes the pattern accepts,
 * and answers 404 otherwise. Unlike the real service, its times, gaps, grids and statuses are made
 * up from finishing order and round.
 */
package stubs;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the jolpica-f1 API (Ergast JSON) at api.jolpi.ca: the season schedule, each round's
 * results, qualifying and sprint from stubs/data/season.json, and standings computed from those
 * results. A season it has no data for answers empty tables.
 */
public final class Jolpica extends Stub {
    private static final int[] RACE_POINTS = {25, 18, 15, 12, 10, 8, 6, 4, 2, 1};
    private static final int[] SPRINT_POINTS = {8, 7, 6, 5, 4, 3, 2, 1};
    private static final Pattern PATH = Pattern.compile("/ergast/f1/(\\d{4})(?:/(\\d+))?(?:/(\\w+))?\\.json");

    Jolpica() { super("api.jolpi.ca"); }

    @Override protected Reply answer(Request request) throws Exception {
        Matcher path = PATH.matcher(request.path);
        if (!path.matches()) return Reply.error(404, "NotFound");
        boolean held = Integer.parseInt(path.group(1)) == Season.YEAR;
        String table = path.group(3) == null ? "" : path.group(3);
        // MRData carries only series and limit, without the real service's url, offset or total.
        // The limit is echoed back and never cuts the list.
        JSONObject data = new JSONObject().put("series", "f1").put("limit", request.query.getOrDefault("limit", "30"));
        if (path.group(2) == null && table.isEmpty()) {
            JSONArray races = new JSONArray();
            if (held) for (int i = 0; i < Season.races().length(); i++) races.put(race(Season.races().getJSONObject(i)));
            data.put("RaceTable", new JSONObject().put("season", path.group(1)).put("Races", races));
        } else if (path.group(2) == null && (table.equals("driverStandings") || table.equals("constructorStandings"))) {
            data.put("StandingsTable", held ? standings(table.equals("driverStandings")) : new JSONObject().put("StandingsLists", new JSONArray()));
        } else if (path.group(2) != null && table.matches("results|qualifying|sprint")) {
            JSONObject race = held ? Season.race(Integer.parseInt(path.group(2))) : null;
            JSONArray races = new JSONArray();
            String key = table.equals("results") ? "Race" : table.equals("qualifying") ? "Qualifying" : "Sprint";
            JSONArray rows = race == null ? new JSONArray() : results(race, key);
            if (rows.length() > 0) races.put(race(race).put(table.equals("results") ? "Results"
                    : table.equals("qualifying") ? "QualifyingResults" : "SprintResults", rows));
            data.put("RaceTable", new JSONObject().put("season", path.group(1)).put("round", path.group(2)).put("Races", races));
        } else return Reply.error(404, "NotFound");
        return Reply.json(200, new JSONObject().put("MRData", data));
    }

    private static JSONObject race(JSONObject data) throws Exception {
        JSONObject race = new JSONObject().put("season", String.valueOf(Season.YEAR)).put("round", data.getString("round"))
                .put("raceName", data.getString("raceName"))
                .put("Circuit", new JSONObject().put("circuitId", data.getString("circuitId")).put("circuitName", data.getString("circuitName"))
                        .put("Location", new JSONObject().put("lat", data.getString("lat")).put("long", data.getString("long"))
                                .put("locality", data.getString("locality")).put("country", data.getString("country"))));
        for (Season.Session session : Season.sessions(data)) {
            String date = DateTimeFormatter.ISO_LOCAL_DATE.format(session.start.atZone(ZoneOffset.UTC));
            String time = DateTimeFormatter.ofPattern("HH:mm:ss'Z'").format(session.start.atZone(ZoneOffset.UTC));
            if (session.key.equals("Race")) race.put("date", date).put("time", time);
            else race.put(session.key, new JSONObject().put("date", date).put("time", time));
        }
        return race;
    }

    private static JSONObject driver(JSONObject driver) throws Exception {
        return new JSONObject().put("driverId", driver.getString("driverId")).put("permanentNumber", driver.getString("number"))
                .put("code", driver.getString("code")).put("givenName", driver.getString("givenName"))
                .put("familyName", driver.getString("familyName")).put("nationality", driver.getString("nationality"));
    }

    private static JSONObject constructor(String id) throws Exception {
        JSONObject team = Season.constructor(id);
        return new JSONObject().put("constructorId", id).put("name", team.getString("name")).put("nationality", team.getString("nationality"));
    }

    /** A classified session: race and sprint rows carry points and gaps, qualifying rows their Q times. */
    static JSONArray results(JSONObject race, String key) throws Exception {
        Season.Session session = null;
        for (Season.Session candidate : Season.sessions(race)) if (candidate.key.equals(key)) session = candidate;
        JSONArray order = session == null ? new JSONArray() : session.order();
        JSONArray rows = new JSONArray();
        double lap = 80 + race.getInt("round") * 2;
        for (int i = 0; i < order.length(); i++) {
            JSONObject driver = Season.driver(order.getString(i));
            JSONObject row = new JSONObject().put("number", driver.getString("number")).put("position", String.valueOf(i + 1))
                    .put("positionText", String.valueOf(i + 1)).put("Driver", driver(driver)).put("Constructor", constructor(driver.getString("constructorId")));
            if (key.equals("Qualifying")) {
                // Only the first ten rows get a Q1 time, eight a Q2 and six a Q3, where the real
                // service gives Q1 to every qualifier. In round 1 the lap is 82 s, so pole's Q1
                // reads 1:21.800.
                for (int q = 1; q <= 3; q++) if (i < new int[]{10, 8, 6}[q - 1]) row.put("Q" + q, lapTime(lap + i * 0.137 - q * 0.2));
            } else {
                int[] points = key.equals("Sprint") ? SPRINT_POINTS : RACE_POINTS;
                // Every row is Finished from a grid slot equal to its position. In round 3 the lap
                // is 86 s, so the winner's race time is 57 × 86 s = 4,902,000 ms, shown as
                // 1:21:42.000; each place behind adds 4.321 s.
                long millis = Math.round((key.equals("Sprint") ? 19 : 57) * lap * 1000 + i * 4321.0);
                row.put("points", String.valueOf(i < points.length ? points[i] : 0)).put("grid", String.valueOf(i + 1))
                        .put("status", "Finished").put("Time", new JSONObject().put("millis", String.valueOf(millis))
                                .put("time", i == 0 ? clock(millis) : String.format(Locale.ROOT, "+%.3f", i * 4.321)));
            }
            rows.put(row);
        }
        return rows;
    }

    /** Standings after the last round with a classified race or sprint, computed from the results. */
    private static JSONObject standings(boolean drivers) throws Exception {
        Map<String, int[]> totals = new HashMap<>();
        Map<String, JSONObject> rowsFor = new HashMap<>();
        int round = 0;
        for (int r = 0; r < Season.races().length(); r++) {
            JSONObject race = Season.races().getJSONObject(r);
            for (String key : new String[]{"Sprint", "Race"}) {
                JSONArray results = results(race, key);
                if (results.length() > 0) round = race.getInt("round");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject row = results.getJSONObject(i);
                    String id = drivers ? row.getJSONObject("Driver").getString("driverId") : row.getJSONObject("Constructor").getString("constructorId");
                    int[] total = totals.computeIfAbsent(id, ignored -> new int[2]);
                    total[0] += row.getInt("points");
                    if (key.equals("Race") && i == 0) total[1]++;
                    rowsFor.put(id, row);
                }
            }
        }
        List<String> ids = new ArrayList<>(totals.keySet());
        ids.sort((a, b) -> totals.get(b)[0] != totals.get(a)[0] ? totals.get(b)[0] - totals.get(a)[0] : totals.get(b)[1] - totals.get(a)[1]);
        JSONArray table = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject source = rowsFor.get(ids.get(i));
            JSONObject row = new JSONObject().put("position", String.valueOf(i + 1)).put("positionText", String.valueOf(i + 1))
                    .put("points", String.valueOf(totals.get(ids.get(i))[0])).put("wins", String.valueOf(totals.get(ids.get(i))[1]));
            if (drivers) row.put("Driver", source.get("Driver")).put("Constructors", new JSONArray().put(source.get("Constructor")));
            else row.put("Constructor", source.get("Constructor"));
            table.put(row);
        }
        JSONArray lists = new JSONArray();
        if (round > 0) lists.put(new JSONObject().put("season", String.valueOf(Season.YEAR)).put("round", String.valueOf(round))
                .put(drivers ? "DriverStandings" : "ConstructorStandings", table));
        return new JSONObject().put("season", String.valueOf(Season.YEAR)).put("round", String.valueOf(round)).put("StandingsLists", lists);
    }

    static String lapTime(double seconds) {
        return String.format(Locale.ROOT, "%d:%06.3f", (int) (seconds / 60), seconds % 60);
    }

    private static String clock(long millis) {
        return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000);
    }
}
