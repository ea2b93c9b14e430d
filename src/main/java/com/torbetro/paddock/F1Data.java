/*
 * Turns schedule, standings and results JSON shaped as MRData objects into Race and Session
 * objects, and answers time questions about them. races builds one Race per entry, sorted by
 * round. Each Race collects its weekend sessions, parses their UTC start instants and orders them
 * by start, with untimed sessions last. Season holds a year's races with standings arrays and
 * picks which weekend to feature at a given instant. Time checks use the race start plus a 6- or
 * 48-hour window, and fall back to the UTC calendar date when there is no start time.
 */
package com.torbetro.paddock;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses season, circuit, session and standings data. */
final class F1Data {

    static List<Race> races(JSONObject json) throws Exception {
        // A missing MRData, RaceTable or Races key throws. A single race lacking season, round,
        // raceName or Circuit data makes the whole call fail.
        JSONArray races = json.getJSONObject("MRData").getJSONObject("RaceTable").getJSONArray("Races");
        List<Race> list = new ArrayList<>();
        for (int i = 0; i < races.length(); i++) list.add(new Race(races.getJSONObject(i)));
        list.sort(Comparator.comparingInt(r -> r.round));
        return list;
    }

    static JSONObject standings(JSONObject json) throws Exception {
        JSONArray lists = json.getJSONObject("MRData").getJSONObject("StandingsTable").getJSONArray("StandingsLists");
        // Returns the first standings list, or an empty object when the season has none.
        return lists.length() == 0 ? new JSONObject() : lists.getJSONObject(0);
    }

    static JSONArray results(JSONObject json, String name) throws Exception {
        JSONArray races = json.getJSONObject("MRData").getJSONObject("RaceTable").getJSONArray("Races");
        // Only the first race is read. With no races the result is an empty array, but a race
        // without the named key gives null from optJSONArray.
        return races.length() == 0 ? new JSONArray() : races.getJSONObject(0).optJSONArray(name);
    }

    static final class Race {
        final int season, round;
        final String name, circuit, circuitId, circuitUrl, locality, country;
        final double latitude, longitude;
        final Session race;
        final List<Session> sessions = new ArrayList<>();

        Race(JSONObject item) throws Exception {
            season = item.getInt("season");
            round = item.getInt("round");
            name = item.getString("raceName");
            JSONObject circuit = item.getJSONObject("Circuit");
            JSONObject location = circuit.getJSONObject("Location");
            this.circuit = circuit.optString("circuitName");
            circuitId = circuit.optString("circuitId");
            circuitUrl = circuit.optString("url");
            locality = location.optString("locality");
            country = location.optString("country");
            // Missing coordinates become NaN rather than 0.
            latitude = location.optDouble("lat", Double.NaN);
            longitude = location.optDouble("long", Double.NaN);
            // seen keeps one session per display name. When both SprintQualifying and
            // SprintShootout exist, only SprintQualifying, which comes first in the table, is
            // added.
            Set<String> seen = new HashSet<>();
            for (String[] def : new String[][]{
                    {"FirstPractice", "Practice 1"}, {"SecondPractice", "Practice 2"},
                    {"ThirdPractice", "Practice 3"}, {"SprintQualifying", "Sprint qualifying"},
                    {"SprintShootout", "Sprint qualifying"}, {"Sprint", "Sprint"},
                    {"Qualifying", "Qualifying"}}) {
                JSONObject raw = item.optJSONObject(def[0]);
                if (raw != null && seen.add(def[1]))
                    sessions.add(new Session(def[1], def[0], raw.optString("date"), raw.optString("time")));
            }
            // The race session is always added. Without a date or time its start stays null.
            race = new Session("Race", "Race", item.optString("date"), item.optString("time"));
            sessions.add(race);
            // Sessions with no parsed start sort as Instant.MAX, after all timed ones. The sort is
            // stable, so untimed sessions keep table order.
            sessions.sort(Comparator.comparing(s -> s.start == null ? Instant.MAX : s.start));
        }

        ZoneId venueZone() {
            String timezone = switch (circuitId) {
                case "albert_park" -> "Australia/Melbourne";
                case "suzuka" -> "Asia/Tokyo";
                case "shanghai" -> "Asia/Shanghai";
                case "bahrain" -> "Asia/Bahrain";
                case "jeddah" -> "Asia/Riyadh";
                case "miami" -> "America/New_York";
                case "imola", "monza" -> "Europe/Rome";
                case "monaco" -> "Europe/Monaco";
                case "catalunya", "madring" -> "Europe/Madrid";
                case "villeneuve" -> "America/Toronto";
                case "red_bull_ring" -> "Europe/Vienna";
                case "silverstone" -> "Europe/London";
                case "spa" -> "Europe/Brussels";
                case "hungaroring" -> "Europe/Budapest";
                case "zandvoort" -> "Europe/Amsterdam";
                case "baku" -> "Asia/Baku";
                case "marina_bay" -> "Asia/Singapore";
                case "americas" -> "America/Chicago";
                case "rodriguez" -> "America/Mexico_City";
                case "interlagos" -> "America/Sao_Paulo";
                case "vegas", "las_vegas" -> "America/Los_Angeles";
                case "losail", "lusail" -> "Asia/Qatar";
                case "yas_marina" -> "Asia/Dubai";
                case "istanbul" -> "Europe/Istanbul";
                case "nurburgring", "hockenheimring" -> "Europe/Berlin";
                case "portimao" -> "Europe/Lisbon";
                case "sepang" -> "Asia/Kuala_Lumpur";
                default -> null;
            };
            // Known circuit ids map to region time zones. Any other id returns null, and callers
            // must handle a missing zone.
            return timezone == null ? null : ZoneId.of(timezone);
        }

        /**
         * Both checks use the feed key rather than the display name, so hasSprintQualifying is
         * true for either SprintQualifying or SprintShootout.
         */
        boolean sprintWeekend() { return sessions.stream().anyMatch(s -> s.key.equals("Sprint")); }
        boolean hasSprintQualifying() {
            return sessions.stream().anyMatch(s -> s.key.equals("SprintQualifying") || s.key.equals("SprintShootout"));
        }
        String shortName() { return name.replace(" Grand Prix", ""); }

        Session nextSession(Instant now) {
            // Because sessions are sorted by start, the first start strictly after now is the next
            // session. Started or untimed sessions never qualify, and null means nothing is left.
            return sessions.stream().filter(s -> s.start != null && s.start.isAfter(now)).findFirst().orElse(null);
        }

        boolean completed(Instant now) {
            // With a start time, the weekend counts as completed from exactly six hours after the
            // start, so a 13:00Z start is completed at 19:00Z. Without one, the race date must be
            // before today's UTC date, and an empty or unparsable date means not completed.
            if (race.start != null) return !race.start.plus(Duration.ofHours(6)).isAfter(now);
            try { return LocalDate.parse(race.date).isBefore(now.atZone(ZoneOffset.UTC).toLocalDate()); }
            catch (Exception ignored) { return false; }
        }
        boolean raceStarted(Instant now) { return race.start != null && !race.start.isAfter(now); }
    }

    static final class Session {
        final String name, key, date;
        final Instant start;
        Session(String name, String key, String date, String time) {
            this.name = name;
            this.key = key;
            this.date = date;
            Instant value = null;
            if (!date.isEmpty() && !time.isEmpty()) {
                // Joins the two parts into ISO form, such as "YYYY-MM-DD" plus "HH:MM:SSZ". A time
                // without a zone suffix fails Instant.parse and leaves start null.
                try { value = Instant.parse(date + "T" + time); }
                catch (Exception ignored) {}
            }
            start = value;
        }
    }

    static final class Season {
        int year, driverRound, teamRound;
        List<Race> races = new ArrayList<>();
        JSONArray drivers = new JSONArray(), teams = new JSONArray();
        long savedAt;
        boolean stale;
        String notice = "";

        /**
         * Returns the first race in list order that is not yet six hours past its start, or, when
         * it has no start, whose date is today or later in UTC. Races with unparsable dates are
         * skipped. When every race is over it returns the last race, and it returns null only for
         * an empty list.
         */
        Race featured(Instant now) {
            for (Race race : races) {
                if (race.race.start != null && race.race.start.plus(Duration.ofHours(6)).isAfter(now)) return race;
                if (race.race.start == null) {
                    try {
                        if (!LocalDate.parse(race.race.date).isBefore(now.atZone(ZoneOffset.UTC).toLocalDate()))
                            return race;
                    } catch (Exception ignored) {}
                }
            }
            return races.isEmpty() ? null : races.get(races.size() - 1);
        }

        Race coverageWeekend(Instant now) {
            // Scans backwards for a race that started within the last 48 hours, so a finished
            // weekend stays in view for two days. A race that started 30 hours ago is returned
            // here, although featured moves on after 6 hours. With no such race it falls back to
            // featured.
            for (int i = races.size() - 1; i >= 0; i--) {
                Race race = races.get(i);
                if (race.race.start != null && !race.race.start.isAfter(now)
                        && race.race.start.plus(Duration.ofHours(48)).isAfter(now)) return race;
            }
            return featured(now);
        }

        Race round(int round) {
            // Returns the first race with that round number, or null when none matches.
            for (Race race : races) if (race.round == round) return race;
            return null;
        }
    }
}
