package stubs;

import java.time.Instant;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-ins' shared season (stubs/data/season.json), named by the current year, with every
 * session placed in hours from a quarter of an hour before the first stand-in of this run started.
 */
final class Season {
    static final JSONObject DATA = Stub.data("season.json");
    /** Fifteen minutes before the minute the first stand-in started, so the session at offset 0 is under way. */
    static final Instant ANCHOR = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(15, ChronoUnit.MINUTES);
    static final int YEAR = Year.now(ZoneOffset.UTC).getValue();
    /** Ergast keys of the sessions, with the names OpenF1 and Kayo use. */
    static final Map<String, String> NAMES = new LinkedHashMap<>();
    static {
        NAMES.put("FirstPractice", "Practice 1");
        NAMES.put("SecondPractice", "Practice 2");
        NAMES.put("ThirdPractice", "Practice 3");
        NAMES.put("SprintQualifying", "Sprint Qualifying");
        NAMES.put("Sprint", "Sprint");
        NAMES.put("Qualifying", "Qualifying");
        NAMES.put("Race", "Race");
    }

    static JSONArray races() { return DATA.optJSONArray("races"); }

    static JSONObject race(int round) {
        for (int i = 0; i < races().length(); i++) if (races().optJSONObject(i).optInt("round") == round) return races().optJSONObject(i);
        return null;
    }

    static JSONObject driver(String id) {
        JSONArray drivers = DATA.optJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) if (drivers.optJSONObject(i).optString("driverId").equals(id)) return drivers.optJSONObject(i);
        return null;
    }

    static JSONObject constructor(String id) {
        JSONArray teams = DATA.optJSONArray("constructors");
        for (int i = 0; i < teams.length(); i++) if (teams.optJSONObject(i).optString("constructorId").equals(id)) return teams.optJSONObject(i);
        return null;
    }

    /** One session of a weekend: its Ergast key, start and end. */
    static final class Session {
        final JSONObject race;
        final String key;
        final Instant start, end;

        Session(JSONObject race, String key, Instant start, Instant end) { this.race = race; this.key = key; this.start = start; this.end = end; }

        String name() { return NAMES.get(key); }
        boolean live(Instant now) { return !start.isAfter(now) && end.isAfter(now); }
        /** The order the data gives this session's cars, whether or not it has finished; null when none. */
        JSONArray running() {
            return race.optJSONObject("results").optJSONArray(key.equals("SprintQualifying") ? "Sprint qualifying" : key);
        }

        /** The finishing order the data gives this session, empty when it has none or is not over. */
        JSONArray order() {
            JSONArray order = running();
            return order == null || end.isAfter(Instant.now()) ? new JSONArray() : order;
        }
    }

    static List<Session> sessions(JSONObject race) {
        Instant raceStart = ANCHOR.plus(race.optLong("raceHours"), ChronoUnit.HOURS);
        List<Session> sessions = new ArrayList<>();
        JSONArray format = DATA.optJSONObject("formats").optJSONArray(race.optString("format"));
        for (int i = 0; i < format.length(); i++) {
            JSONArray session = format.optJSONArray(i);
            Instant start = raceStart.plus(session.optLong(1), ChronoUnit.HOURS);
            sessions.add(new Session(race, session.optString(0), start, start.plus(session.optLong(2), ChronoUnit.MINUTES)));
        }
        return sessions;
    }

    static List<Session> sessions() {
        List<Session> all = new ArrayList<>();
        for (int i = 0; i < races().length(); i++) all.addAll(sessions(races().optJSONObject(i)));
        return all;
    }
}
