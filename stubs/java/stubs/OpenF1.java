package stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenF1 API at api.openf1.org: the shared season's sessions, their drivers and
 * results, and laps, positions, locations, intervals and weather computed for any time in a
 * session, filtered by session, driver, lap and the date window ("date<" at most, "date>" at
 * least). POST /token signs in the one account stubs/data/openf1.json names; data from a session
 * under way is served only to a bearer of a valid token.
 */
public final class OpenF1 extends Stub {
    static final JSONObject DATA = data("openf1.json");
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    OpenF1() { super("api.openf1.org"); }

    @Override protected Reply answer(Request request) throws Exception {
        if (request.method.equals("POST") && request.path.equals("/token")) {
            JSONObject account = DATA.getJSONObject("account");
            if (!account.getString("username").equals(request.form("username")) || !account.getString("password").equals(request.form("password")))
                return Reply.json(401, new JSONObject().put("detail", "Invalid username or password"));
            String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + DATA.getLong("tokenSeconds") * 1000);
            return Reply.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", DATA.getLong("tokenSeconds")));
        }
        if (!request.method.equals("GET") || !request.path.startsWith("/v1/")) return Reply.error(404, "NotFound");
        String resource = request.path.substring(4);
        Map<String, String> query = request.query;
        if (resource.equals("sessions")) {
            JSONArray sessions = new JSONArray();
            // Only the year filter is applied, and a request without it gets an empty list,
            // whereas the public API returns every session when unfiltered and can filter on any
            // field, such as session_name.
            if (String.valueOf(Season.YEAR).equals(query.get("year"))) for (Season.Session session : Season.sessions()) sessions.put(session(session));
            return Reply.json(200, sessions);
        }
        Season.Session session = byKey(query.get("session_key"));
        if (session == null) return Reply.json(200, new JSONArray());
        Instant now = Instant.now();
        String header = request.header("Authorization");
        Long expiry = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        boolean underWay = !session.start.isAfter(now) && session.end.plusSeconds(60).isAfter(now);
        if (underWay && !resource.equals("drivers") && (expiry == null || expiry < System.currentTimeMillis()))
            return Reply.json(401, new JSONObject().put("detail", "Live data requires an authenticated subscription"));
        // Both date bounds are inclusive here, while the public API treats date> and date< as
        // strict and needs >= and <= for inclusive bounds.
        long from = query.containsKey("date>") ? Instant.parse(query.get("date>")).toEpochMilli() : session.start.toEpochMilli();
        long to = Math.min(now.toEpochMilli(), Math.min(session.end.toEpochMilli(),
                query.containsKey("date<") ? Instant.parse(query.get("date<")).toEpochMilli() : Long.MAX_VALUE));
        // Only laps, position, location and intervals apply this filter; drivers and
        // session_result give every car, unlike the public API, which filters any endpoint on
        // driver_number.
        int only = query.containsKey("driver_number") ? Integer.parseInt(query.get("driver_number")) : -1;
        List<JSONObject> cars = grid(session);
        JSONArray rows = new JSONArray();
        switch (resource) {
            case "drivers":
                for (JSONObject car : cars) rows.put(driver(car, session));
                break;
            case "session_result":
                JSONArray order = session.order();
                for (int i = 0; i < order.length(); i++) rows.put(result(session, Season.driver(order.getString(i)), i));
                break;
            case "laps":
                for (int i = 0; i < cars.size(); i++) {
                    if (only >= 0 && cars.get(i).getInt("number") != only) continue;
                    double pace = pace(i);
                    for (int lap = 1; session.start.toEpochMilli() + (long) (lap * pace * 1000) <= to; lap++) {
                        if (query.containsKey("lap_number") && lap != Integer.parseInt(query.get("lap_number"))) continue;
                        // Each lap carries only lap_duration and date_start, without the sector
                        // times, speed traps and pit-out flag the public API gives.
                        rows.put(new JSONObject().put("session_key", key(session)).put("driver_number", cars.get(i).getInt("number"))
                                .put("lap_number", lap).put("lap_duration", Math.round(pace * 1000) / 1000.0)
                                .put("date_start", Instant.ofEpochMilli(session.start.toEpochMilli() + (long) ((lap - 1) * pace * 1000)).toString()));
                    }
                }
                break;
            case "position":
                // One row per car at the session's start, whereas the public API adds a row each
                // time a car's position changes.
                for (int i = 0; i < cars.size() && session.start.toEpochMilli() <= to; i++)
                    if (only < 0 || cars.get(i).getInt("number") == only) rows.put(new JSONObject().put("session_key", key(session))
                            .put("driver_number", cars.get(i).getInt("number")).put("position", i + 1).put("date", session.start.toString()));
                break;
            case "location":
            case "intervals":
            case "weather":
                long step = resource.equals("location") ? 500 : resource.equals("intervals") ? 4000 : 60_000;
                for (long t = Math.max(from, session.start.toEpochMilli()) / step * step; t <= to; t += step) {
                    if (t < from) continue;
                    // Instant.toString writes UTC with a trailing Z, where the public API writes a
                    // +00:00 offset.
                    String date = Instant.ofEpochMilli(t).toString();
                    double elapsed = (t - session.start.toEpochMilli()) / 1000.0;
                    if (resource.equals("weather")) {
                        rows.put(new JSONObject().put("session_key", key(session)).put("date", date)
                                .put("air_temperature", Math.round(230 + 15 * Math.sin(elapsed / 3600)) / 10.0)
                                .put("track_temperature", Math.round(380 + 40 * Math.sin(elapsed / 3600)) / 10.0)
                                .put("humidity", 55).put("rainfall", 0).put("wind_speed", Math.round(15 + 5 * Math.sin(elapsed / 600)) / 10.0));
                        continue;
                    }
                    for (int i = 0; i < cars.size(); i++) {
                        int number = cars.get(i).getInt("number");
                        if (only >= 0 && number != only) continue;
                        double laps = elapsed / pace(i);
                        JSONObject row = new JSONObject().put("session_key", key(session)).put("driver_number", number).put("date", date);
                        if (resource.equals("location")) {
                            double angle = 2 * Math.PI * (laps - Math.floor(laps));
                            row.put("x", Math.round(3000 * Math.cos(angle) + 700 * Math.cos(3 * angle)))
                                    .put("y", Math.round(1800 * Math.sin(angle) + 450 * Math.sin(2 * angle)) + 5).put("z", 0);
                        } else {
                            double leaderLaps = elapsed / pace(0);
                            row.put("gap_to_leader", i == 0 ? JSONObject.NULL : Math.round((leaderLaps - laps) * pace(i) * 1000) / 1000.0)
                                    .put("interval", i == 0 ? JSONObject.NULL : Math.round((elapsed / pace(i - 1) - laps) * pace(i) * 1000) / 1000.0);
                        }
                        rows.put(row);
                    }
                }
                break;
            default:
                // The public API also serves endpoints such as car_data, pit, stints, race_control
                // and team_radio; here they and any other name give 404.
                return Reply.error(404, "NotFound");
        }
        return Reply.json(200, rows);
    }

    /** Seconds a lap of the car in this place of the running order takes. */
    private static double pace(int place) {
        return DATA.optDouble("baseLapSeconds") + place * DATA.optDouble("paceStepSeconds");
    }

    static int key(Season.Session session) {
        return session.race.optInt("round") * 10 + Season.sessions(session.race).stream().map(s -> s.key).toList().indexOf(session.key);
    }

    private static Season.Session byKey(String key) {
        for (Season.Session session : Season.sessions()) if (String.valueOf(key(session)).equals(key)) return session;
        return null;
    }

    private static JSONObject session(Season.Session session) throws Exception {
        return new JSONObject().put("session_key", key(session)).put("meeting_key", session.race.getInt("round"))
                .put("session_name", session.name()).put("session_type", session.key.contains("Practice") ? "Practice" : session.name())
                .put("date_start", session.start.toString()).put("date_end", session.end.toString()).put("year", Season.YEAR)
                .put("circuit_short_name", session.race.getString("locality")).put("country_name", session.race.getString("country"))
                .put("location", session.race.getString("locality")).put("is_cancelled", false);
    }

    /** The cars in running order: the session's classification where it has one, else the driver list. */
    private static List<JSONObject> grid(Season.Session session) {
        List<JSONObject> cars = new ArrayList<>();
        JSONArray order = session.running();
        JSONArray drivers = Season.DATA.optJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++)
            cars.add(order == null ? drivers.optJSONObject(i) : Season.driver(order.optString(i)));
        return cars;
    }

    private static JSONObject driver(JSONObject driver, Season.Session session) throws Exception {
        JSONObject team = Season.constructor(driver.getString("constructorId"));
        return new JSONObject().put("session_key", key(session)).put("driver_number", driver.getInt("number"))
                .put("name_acronym", driver.getString("code")).put("first_name", driver.getString("givenName"))
                .put("last_name", driver.getString("familyName")).put("full_name", driver.getString("givenName") + " " + driver.getString("familyName").toUpperCase())
                .put("team_name", team.getString("name")).put("team_colour", team.getString("colour"));
    }

    /** Qualifying sessions give Q1–Q3 times (null where the car was out); others the total time. */
    private static JSONObject result(Season.Session session, JSONObject driver, int place) throws Exception {
        JSONObject row = new JSONObject().put("session_key", key(session)).put("driver_number", driver.getInt("number")).put("position", place + 1);
        if (session.key.contains("Qualifying")) {
            JSONArray times = new JSONArray();
            for (int q = 0; q < 3; q++) times.put(place < new int[]{10, 8, 6}[q] ? Math.round((pace(place) - 2 - q * 0.3) * 1000) / 1000.0 : JSONObject.NULL);
            return row.put("duration", times);
        }
        long laps = (session.end.toEpochMilli() - session.start.toEpochMilli()) / 1000 / Math.round(pace(0));
        return row.put("duration", Math.round(laps * pace(place) * 1000) / 1000.0).put("number_of_laps", laps);
    }
}
