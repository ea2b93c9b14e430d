/*
 * Decides whether a JSON tile, read through its Title and Start fields, belongs to a given
 * F1Data.Race. Titles are normalized to lowercase ASCII words so that place names can be found as
 * whole words. matches checks the season against years in the title or, failing that, the Start
 * date, then defers to matchesLocation, which picks place names per circuitId. year and
 * inferredWeekend each pull a year or a weekend name from a tile on its own.
 */
package com.torbetro.paddock;

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RaceSearch {
    static String normal(String text) {
        // Example: "São Paulo GP!" becomes "sao paulo gp", because NFD splits the accent off,
        // \p{M} drops it, and each run of other characters turns into one space.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    static int year(JSONObject tile, int fallback) {
        // Searches the raw title, so any 19xx or 20xx word counts, and the first one found wins.
        Matcher m = Pattern.compile("\\b(?:19|20)\\d{2}\\b").matcher(tile.optString("Title"));
        if (m.find()) return Integer.parseInt(m.group());
        String start = tile.optString("Start");
        if (start.length() >= 10) {
            // Only the first ten characters are parsed as an ISO date; a parse failure falls
            // through to the fallback.
            try { return LocalDate.parse(start.substring(0, 10)).getYear(); }
            catch (Exception ignored) { }
        }
        return fallback;
    }

    static String inferredWeekend(JSONObject tile) {
        // Padding with spaces lets contains(" alias ") match whole words only, at the ends of the
        // title too.
        String title = " " + normal(tile.optString("Title")) + " ";
        String[][] aliases = {
                {"Bahrain", "bahrain|bahraini|sakhir"},
                {"Saudi Arabia", "saudi|jeddah"},
                {"Portugal", "portugal|portuguese|portimao"},
                {"Germany", "german|germany|hockenheim|nurburgring"},
                {"Turkey", "turkey|turkish|istanbul"},
                {"France", "france|french|paul ricard"},
                {"Emilia Romagna", "emilia romagna|imola"},
                {"Malaysia", "malaysia|malaysian|sepang"},
                {"China", "china|chinese|shanghai"},
                {"South Korea", "korea|korean|yeongam"},
                {"India", "india|indian|buddh"},
                {"Russia", "russia|russian|sochi"},
                {"Tuscany", "tuscany|tuscan|mugello"},
                {"Eifel", "eifel"},
                {"Styria", "styria|styrian"},
                {"70th Anniversary", "70th anniversary"}
        };
        // Entries are tried in order and the first alias hit wins; no hit returns an empty string.
        for (String[] entry : aliases) {
            for (String alias : entry[1].split("\\|")) {
                if (title.contains(" " + alias + " ")) return entry[0];
            }
        }
        return "";
    }

    static boolean matches(JSONObject tile, F1Data.Race race) {
        String title = normal(tile.optString("Title"));
        // These are substring checks, so any title containing these letters is refused for the
        // americas circuit.
        if (race.circuitId.equals("americas") && (title.contains("miami") || title.contains("vegas"))) return false;
        Matcher years = Pattern.compile("\\b20\\d{2}\\b").matcher(title);
        boolean hasTitleYear = false;
        boolean titleYearMatches = false;
        // Only 20xx years count here, and one equal to the season is enough: "2020 vs 2021" passes
        // for season 2021 but fails for 2019.
        while (years.find()) {
            hasTitleYear = true;
            titleYearMatches |= years.group().equals(String.valueOf(race.season));
        }
        if (hasTitleYear && !titleYearMatches) return false;
        if (!hasTitleYear) {
            String start = tile.optString("Start");
            // The Start year is used only when the title has none, and only if it parses within
            // 1950 to 2100; otherwise the year check is skipped.
            if (start.length() >= 10) {
                try {
                    int airingYear = LocalDate.parse(start.substring(0, 10)).getYear();
                    if (airingYear >= 1950 && airingYear <= 2100 && airingYear != race.season) return false;
                } catch (Exception ignored) {
                }
            }
        }
        return matchesLocation(tile, race);
    }

    static boolean matchesLocation(JSONObject tile, F1Data.Race race) {
        String title = normal(tile.optString("Title"));
        // Repeated from matches so that direct callers of matchesLocation get the same refusal.
        if (race.circuitId.equals("americas") && (title.contains("miami") || title.contains("vegas"))) return false;
        String needles;
        switch (race.circuitId) {
            case "bahrain": needles = "bahrain|bahraini|sakhir"; break;
            case "jeddah": needles = "saudi|saudi arabia|jeddah"; break;
            case "villeneuve": needles = "canada|canadian|montreal"; break;
            case "marina_bay": needles = "singapore|singaporean"; break;
            case "miami": needles = "miami"; break;
            case "monaco": needles = "monaco|monte carlo"; break;
            case "baku": needles = "azerbaijan|baku"; break;
            case "madring": needles = "madrid"; break;
            case "albert_park": needles = "australia|australian|melbourne"; break;
            case "suzuka": needles = "japan|japanese|suzuka"; break;
            case "shanghai": needles = "china|chinese|shanghai"; break;
            case "hungaroring": needles = "hungary|hungarian|hungaroring"; break;
            case "spa": needles = "belgium|belgian|spa"; break;
            case "zandvoort": needles = "dutch|netherlands|zandvoort"; break;
            case "monza": needles = "italian|italy|monza"; break;
            case "imola": needles = "imola|emilia romagna"; break;
            case "catalunya": needles = "spanish|spain|barcelona"; break;
            case "red_bull_ring": needles = "austria|austrian|spielberg"; break;
            case "silverstone": needles = "british|britain|silverstone"; break;
            case "interlagos": needles = "brazil|brazilian|sao paulo|interlagos"; break;
            case "yas_marina": needles = "abu dhabi|yas marina"; break;
            case "lusail":
            case "losail": needles = "qatar|qatari|lusail|losail"; break;
            case "rodriguez": needles = "mexico|mexican"; break;
            case "americas": needles = "usa|us gp|united states|austin|americas"; break;
            case "vegas":
            case "las_vegas": needles = "las vegas|vegas"; break;
            // Unlisted circuits fall back to the race's normalized short name and locality.
            default: needles = normal(race.shortName()) + "|" + normal(race.locality); break;
        }
        for (String needle : needles.split("\\|")) {
            // This is a whole-word match, so "spa" does not hit "spain". An empty needle is
            // skipped because it would pad to two spaces and be found in an empty padded title.
            if (!needle.isEmpty() && (" " + title + " ").contains(" " + needle + " ")) return true;
        }
        return false;
    }
}
