/*
 * Classifies catalogue items for a race weekend by matching normalised title and metadata text
 * against whole-word patterns. session decides which part of the weekend an item belongs to.
 * format decides whether it is a feed, an extra, a condensed cut, highlights, upcoming, live, a
 * full replay or a plain video. section, option, stackKey and groupable build on those two for
 * grouping and labels. Some rules also read the item's _PaddockRail and _ApexSession keys.
 */
package com.torbetro.paddock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class Coverage {
    /**
     * Joins every present, non-null descriptive field, each after a space, so one pattern can
     * match a word in any of them. Array or object values such as Tags are appended in their JSON
     * text form.
     */
    private static String fields(JSONObject item) {
        StringBuilder value = new StringBuilder();
        for (String key : new String[]{"Title", "Type", "Label", "ContentType", "VideoType",
                "SubType", "Format", "Edition", "ContentLabel", "VideoTypeName", "Tags", "Labels"}) {
            Object field = item.opt(key);
            if (field != null && field != JSONObject.NULL) value.append(' ').append(field);
        }
        return RaceSearch.normal(value.toString());
    }

    /**
     * Condensed words count only when the rail name does not also mention replays or highlights,
     * so a rail named "minis and highlights" gives Highlights. A rail that matches nothing gives
     * an empty string.
     */
    static String railFormat(String rail) {
        String value = RaceSearch.normal(rail);
        if (value.matches(".*\\b(mini|minis|condensed)\\b.*")
                && !value.matches(".*\\b(replays?|highlights?)\\b.*")) return "Kayo Mini";
        if (value.matches(".*\\b(highlights?|bites|clips|shorts)\\b.*")) return "Highlights";
        return "";
    }

    static String format(JSONObject item) {
        String value = fields(item);
        String title = RaceSearch.normal(item.optString("Title"));
        // Extras and feeds are decided by title before any format words. An onboard highlights
        // title is therefore still named as a feed, here Co-pilot.
        if (isExtra(item)) return feedName(item);
        if (isFeed(item)) return new CatalogueTile(item).live ? "Live · " + feedName(item) : feedName(item);
        if (value.matches(".*\\b(mini|minis|condensed|condensedmatch|condensedgame)\\b.*"))
            return "Kayo Mini";
        String railFormat = railFormat(item.optString("_PaddockRail"));
        if (railFormat.equals("Kayo Mini")) return railFormat;
        boolean highlight = value.matches(".*\\b(highlights?|bite|bites|clip|clips)\\b.*")
                || railFormat.equals("Highlights");
        boolean explicit = title.matches(".*\\b(highlights?|bite|bites|clip|clips)\\b.*");
        long duration = durationMillis(item);
        // Highlights on a session item whose own title does not say so become the condensed label
        // when the item is at most 45 minutes long or has unknown length. For example, a 30-minute
        // Qualifying item from a highlights rail gets the condensed label, while a 50-minute one
        // stays Highlights.
        if (highlight && !explicit && isSession(item) && (duration == 0 || duration <= 45 * 60000L))
            return "Kayo Mini";
        if (highlight) return "Highlights";
        CatalogueTile tile = new CatalogueTile(item);
        if (tile.kind == CatalogueTile.Kind.UPCOMING) return "Upcoming";
        if (tile.live) return "Live";
        // A session item is a full replay when its text says full replay or full race, its Type is
        // CatchUp or Replay, or it runs at least the session minimum. A plain 40-minute Race is
        // under 45 minutes and becomes Video.
        if (isSession(item) && (value.contains("full replay") || value.contains("full race")
                || duration >= minimumLength(item) || item.optString("Type").equalsIgnoreCase("CatchUp")
                || item.optString("Type").equalsIgnoreCase("Replay"))) return "Full replay";
        return "Video";
    }

    static boolean isExtra(JSONObject item) {
        String title = RaceSearch.normal(item.optString("Title"));
        return title.matches(".*\\b(guide|track walk|notebook|interview|reaction|chequered|checkered|press|conference|preview|review|show|paddock|analysis|wrap)\\b.*");
    }

    static boolean isFeed(JSONObject item) {
        String title = RaceSearch.normal(item.optString("Title"));
        return title.matches(".*\\b(driver tracker|live timing|co pilot|copilot|onboard|on board|pit lane|data channel|battle channel)\\b.*");
    }

    /**
     * Names are tried in this order on the normalised title. Extras, and feeds such as data or
     * battle channels that match none of the names, fall back to duration: over ten minutes gives
     * Feature, and ten minutes or less gives Clip.
     */
    static String feedName(JSONObject item) {
        String t = RaceSearch.normal(item.optString("Title"));
        if (t.contains("tracker")) return "Driver tracker";
        if (t.contains("live timing")) return "Live timing";
        if (t.contains("pit lane")) return "Pit lane";
        if (t.contains("co pilot") || t.contains("copilot") || t.contains("onboard") || t.contains("on board"))
            return "Co-pilot";
        return durationMillis(item) > 10 * 60000L ? "Feature" : "Clip";
    }

    /**
     * Extras and items in the catch-all session go to Extras. Otherwise, condensed and highlight
     * formats go to Short cuts and everything else to Sessions.
     */
    static String section(JSONObject item) {
        String format = format(item);
        return isExtra(item) || session(item).equals("More from the weekend") ? "Extras"
                : format.equals("Kayo Mini") || format.equals("Highlights") ? "Short cuts" : "Sessions";
    }

    static long durationMillis(JSONObject item) {
        // A missing or negative duration becomes 0, which format treats as unknown length and
        // durationLabel shows as an empty label.
        return Math.max(0, item.optLong("DurationInMillis", 0));
    }

    private static long minimumLength(JSONObject item) {
        String session = session(item);
        // A Sprint needs 18 minutes (1,080,000 ms) to count as a full replay. Any session not
        // listed, including every practice, needs 40 minutes.
        int minutes = session.equals("Race") ? 45 : session.equals("Sprint") ? 18
                : session.equals("Sprint qualifying") ? 25
                : session.equals("Qualifying") ? 35 : 40;
        return minutes * 60000L;
    }

    private static boolean isSession(JSONObject item) {
        return !session(item).equals("More from the weekend");
    }

    private static boolean specialFeed(JSONObject item) {
        String t = RaceSearch.normal(item.optString("Title"));
        return t.matches(".*\\b(driver tracker|track guide|notebook|onboard|on board|pit lane|data channel|battle channel|press conference)\\b.*");
    }

    static boolean groupable(JSONObject item) {
        return !isExtra(item) && !session(item).equals("More from the weekend");
    }

    static String commentary(JSONObject item) {
        String value = fields(item);
        // A match on the alternate commentary name anywhere in the descriptive fields selects it.
        // Anything else is Standard.
        return value.contains("f1 tv") || value.contains("f1tv") ? "F1 TV" : "Standard";
    }

    static String stackKey(JSONObject item) {
        // Groups items by session and by live or replay state, for example "Qualifying:replay".
        return session(item) + ":" + (new CatalogueTile(item).live ? "live" : "replay");
    }

    static String durationLabel(JSONObject item) {
        long minutes = durationMillis(item) / 60000L;
        if (minutes <= 0) return "";
        // Only whole minutes count: 125 minutes shows as "2h 5m", and 59 seconds gives an empty
        // label.
        if (minutes >= 60) return (minutes / 60) + "h " + (minutes % 60) + "m";
        return minutes + "m";
    }

    static String session(JSONObject item) {
        String value = RaceSearch.normal(item.optString("Title"));
        // A non-empty _ApexSession overrides every title rule. The title rules then run from most
        // to least specific, so "Sprint qualifying highlights" gives Sprint qualifying rather than
        // Sprint.
        if (item.optString("_ApexSession").length() > 0) return item.optString("_ApexSession");
        if (value.matches(".*\\b(chequered|checkered|preview|review|show|press|conference|paddock|analysis|wrap|interview|reaction|notebook|guide)\\b.*"))
            return "More from the weekend";
        if (value.contains("sprint") && (value.contains("qual") || value.contains("shootout"))) return "Sprint qualifying";
        if (value.contains("sprint")) return "Sprint";
        if (value.contains("qual")) return "Qualifying";
        for (int number = 1; number <= 3; number++)
            if (value.matches(".*\\b(practice " + number + "|fp " + number + "|fp" + number + ")\\b.*")) return "Practice " + number;
        if (value.contains("practice")) return "Practice";
        if (value.matches(".*\\b(race|grand prix|gp)\\b.*") || isFeed(item))
            return "Race";
        return "More from the weekend";
    }

    static String option(JSONObject item) {
        String format = format(item);
        String audio = commentary(item).equals("F1 TV") ? "F1 TV commentary" : "Standard commentary";
        // Commentary is appended only for live and replay formats, for example "Live · Standard
        // commentary". Feed labels such as "Live · Pit lane" get none.
        return format + (format.equals("Live") || format.equals("Full replay") || format.equals("Replay") ? " · " + audio : "");
    }

    /**
     * Race and Qualifying are always listed. Sprint is added on sprint weekends, followed by
     * Sprint qualifying only when the race has a qualifying or shootout entry for the sprint.
     */
    static List<String> resultsKinds(F1Data.Race race) {
        List<String> kinds = new ArrayList<>(Arrays.asList("Race", "Qualifying"));
        if (race.sprintWeekend()) {
            kinds.add("Sprint");
            if (race.hasSprintQualifying()) kinds.add("Sprint qualifying");
        }
        return kinds;
    }

    /**
     * Sort rank with the race first and Practice 1 last. Plain Practice, the catch-all and any
     * unknown name all share rank 7.
     */
    static int order(String session) {
        return switch (session) {
            case "Race" -> 0;
            case "Qualifying" -> 1;
            case "Sprint" -> 2;
            case "Sprint qualifying" -> 3;
            case "Practice 3" -> 4;
            case "Practice 2" -> 5;
            case "Practice 1" -> 6;
            default -> 7;
        };
    }
}
