/*
 * Replaces a video title with a generic Formula 1 label when protected mode is on and the title
 * either contains an outcome word or has any normalized word outside a fixed vocabulary. That
 * vocabulary holds session terms, place names, 20xx years and one- or two-digit numbers.
 * Otherwise, and always when protected mode is off, the title is returned unchanged.
 */
package com.torbetro.paddock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Keeps untrusted provider titles from revealing race outcomes. */
final class Spoilers {
    /**
     * Matched against the raw title with word boundaries, so "P1" is caught while "FP1" is not,
     * and "winter" does not hit "win".
     */
    private static final Pattern REVEAL = Pattern.compile(
            "\\b(?:wins?|won|winner|victor(?:y|ious)|podium|champions?|pole|fastest|crash(?:es)?|collision|beats?|defeats?|" +
            "triumph|penalt(?:y|ies)|disqualif\\w*|retires?|dnf|dominates?|lockout|p[123])\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Built by splitting on runs of spaces, so multi-word names such as "abu dhabi" enter as
     * separate words. Any word missing from this set, such as a driver's name, forces the generic
     * label.
     */
    private static final Set<String> SESSION_WORDS = new HashSet<>(Arrays.asList((
            "f1 formula one fia grand prix gp live replay full race qualifying qualification practice fp1 fp2 fp3 sprint shootout " +
            "highlights highlight mini minis bites preview warm up season round part session coverage tv commentary kayo ad free " +
            "australia australian melbourne china chinese shanghai japan japanese suzuka bahrain saudi arabia arabian jeddah miami " +
            "canada canadian montreal monaco monza italy italian emilia romagna imola spain spanish barcelona catalunya madrid " +
            "austria austrian spielberg great britain british silverstone belgium belgian spa hungary hungarian budapest netherlands " +
            "dutch zandvoort azerbaijan baku singapore united states usa us austin americas mexico mexican city brazil brazilian " +
            "sao paulo interlagos las vegas qatar lusail losail abu dhabi yas marina france french portugal portuguese germany german " +
            "europe european turkey turkish russia russian san marino steiermark styrian tuscan tuscany eifel").split(" +")));

    static String title(String original, boolean protectedMode) {
        if (!protectedMode) return original;
        String clean = RaceSearch.normal(original);
        boolean safe = !REVEAL.matcher(original).find();
        for (String word : clean.split(" +")) {
            // matches() must cover the whole word, so "2024" and "7" pass but "123" fails.
            boolean allowed = SESSION_WORDS.contains(word) || word.matches("20\\d{2}|\\d{1,2}");
            if (!allowed) { safe = false; break; }
        }
        if (safe) return original;
        // The fallback labels are tried in this order, so a normalized title containing both
        // "sprint" and "qualif" gets the qualifying label.
        if (clean.contains("qualif")) return "Formula 1 · Qualifying";
        if (clean.contains("sprint")) return "Formula 1 · Sprint session";
        if (clean.contains("practice")) return "Formula 1 · Practice";
        if (clean.contains("race")) return "Formula 1 · Race coverage";
        return "Formula 1 · Video";
    }
}
