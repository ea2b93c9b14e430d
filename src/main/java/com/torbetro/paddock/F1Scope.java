/*
 * Decides from title and category text whether catalogue tiles and live channels concern Formula
 * 1. One pattern finds F1 terms, and a second pattern for other series and sports overrides any F1
 * match. allowed filters catalogue tiles. liveChannels keeps channels with an asset id whose
 * programme airing now, found by programme, passes channelIsF1. category collects sport,
 * competition, tournament and series names for both tiles and programmes.
 */
package com.torbetro.paddock;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class F1Scope {
    /**
     * Word boundaries stop "f1" from matching inside longer tokens. It matches forms such as "F1",
     * "Formula 1", "formula-one" and "FormulaOne".
     */
    private static final Pattern F1 = Pattern.compile(
            "\\b(?:f1|formula[ -]?(?:1|one))\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Because "f1 academy" is listed, a title such as "F1 Academy" is rejected even though isF1
     * would match it.
     */
    private static final Pattern OTHER = Pattern.compile(
            "\\b(?:motogp|moto[23]|supercars|v8s?|nascar|indycar|formula[ -]?(?:2|3|e)|f2|f3|superbikes?|wrc|f1 academy|porsche|supercup|gt[234]?|wec|endurance|motocross|supercross|football|soccer|rugby|cricket|tennis|basketball|netball|baseball|nfl|nrl|afl|golf)\\b",
            Pattern.CASE_INSENSITIVE);

    static boolean isF1(String value) {
        return F1.matcher(value == null ? "" : value).find();
    }

    /**
     * The checks run in order: sport navigation pages without F1 words are dropped, then
     * other-sport words in facts or title reject the tile, and only then does an F1 word or the
     * collection flag accept it. Example: "MotoGP highlights" inside an F1 collection returns
     * false.
     */
    static boolean allowed(JSONObject tile, boolean f1Collection) {
        String title = tile.optString("Title");
        String facts = category(tile);
        boolean navigation = tile.optString("Type").equalsIgnoreCase("Navigation");
        if (navigation && CatalogueTile.pageType(tile.optString("NavParams")).equals("Sport")
                && !isF1(title) && !isF1(facts)) return false;
        if (OTHER.matcher(facts).find()) return false;
        if (OTHER.matcher(title).find()) return false;
        return isF1(title) || isF1(facts) || f1Collection;
    }

    /**
     * For each key, the code appends a plain string value, a nested object's Title and Name, and a
     * sibling key+"Name" string. Example: {"Sport":{"Title":"Motorsport"},"SeriesName":"Formula
     * 1"} gives " Motorsport  Formula 1".
     */
    private static String category(JSONObject tile) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"Sport", "Competition", "Tournament", "Series"}) {
            JSONObject object = tile.optJSONObject(key);
            if (object == null && tile.opt(key) instanceof String) out.append(' ').append(tile.optString(key));
            if (object != null)
                out.append(' ').append(object.optString("Title")).append(' ').append(object.optString("Name"));
            String direct = tile.optString(key + "Name");
            if (!direct.isEmpty()) out.append(' ').append(direct);
        }
        return out.toString();
    }

    /**
     * A null input gives an empty array, and entries that are not objects are skipped.
     */
    static JSONArray liveChannels(JSONArray channels) {
        JSONArray out = new JSONArray();
        if (channels == null) return out;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null) continue;
            if (channelIsF1(channel) && !channel.optString("AssetId").isEmpty()) {
                out.put(channel);
            }
        }
        return out;
    }

    static JSONObject programme(JSONObject channel) {
        JSONObject schedule = channel.optJSONObject("LinearSchedule");
        if (schedule == null) return null;
        long now = System.currentTimeMillis();
        JSONObject current = schedule.optJSONObject("Now");
        if (current != null) {
            long end = TelemetryApi.millis(current.optString("End"));
            long start = TelemetryApi.millis(current.optString("Start"));
            // A time that is missing or fails to parse reads as 0 and counts as open-ended, so a
            // Now item with no times is treated as airing.
            if ((start == 0 || start <= now) && (end == 0 || end > now)) return current;
        }
        List<JSONObject> candidates = new ArrayList<>();
        candidates.add(schedule.optJSONObject("Next"));
        JSONArray later = schedule.optJSONArray("Later");
        if (later != null) {
            for (int i = 0; i < later.length(); i++) candidates.add(later.optJSONObject(i));
        }
        for (JSONObject item : candidates) {
            if (item == null) continue;
            long start = TelemetryApi.millis(item.optString("Start"));
            long end = TelemetryApi.millis(item.optString("End"));
            // Next and Later items must have both times set and must span the current moment. The
            // first such item, checking Next before Later, is returned.
            if (start > 0 && end > 0 && start <= now && end > now) return item;
        }
        return null;
    }

    /**
     * The description can only add a match, never exclude one.
     */
    static boolean channelIsF1(JSONObject channel) {
        JSONObject now = programme(channel);
        if (now == null) return false;
        String title = now.optString("Title") + " " + now.optString("EpisodeTitle");
        String facts = category(now);
        JSONArray genres = now.optJSONArray("Genre");
        if (genres != null) {
            for (int i = 0; i < genres.length(); i++) {
                JSONObject genre = genres.optJSONObject(i);
                if (genre != null) facts += " " + genre.optString("name");
            }
        }
        // The exclusion checks the title and category text but not the description.
        if (OTHER.matcher(title + " " + facts).find()) return false;
        return isF1(title + " " + facts) || isF1(now.optString("Description"));
    }
}
