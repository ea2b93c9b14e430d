/*
 * Keeps the last played item, per-asset resume positions, cached tile JSON and live UTC times in a
 * private SharedPreferences file. save writes the "last" fields and that asset's "position:" entry
 * in one edit, and the getters read them back with defaults. dismiss marks the current last asset
 * as dismissed. dismissed reports whether that mark still matches it, and opened clears the mark
 * when the same asset is opened again.
 */
package com.torbetro.paddock;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class PlaybackHistory {
    private final SharedPreferences data;

    PlaybackHistory(Context context) {
        data = context.getSharedPreferences("watch-history", Context.MODE_PRIVATE);
    }

    void save(String asset, String title, boolean live, boolean linear, long position, long duration) {
        // A null or empty asset writes nothing, so earlier history stays intact.
        if (asset == null || asset.isEmpty()) return;
        // Complete means within min(15 s, 5% of duration) of the end; for 600000 ms that is
        // min(15000, 30000), so 585000 or more counts, and live items never complete.
        boolean complete = !live && duration > 0 && position >= duration - Math.min(15_000, duration / 20);
        // Live or complete items store position 0 so they resume from the start, and negative
        // positions are clamped to 0.
        data.edit()
                .putString("lastAsset", asset)
                .putString("lastTitle", title)
                .putBoolean("lastLive", live)
                .putBoolean("lastLinear", linear)
                .putLong("lastPosition", live || complete ? 0 : Math.max(0, position))
                .putLong("lastDuration", Math.max(0, duration))
                .putBoolean("lastComplete", complete)
                .putLong("lastPlayed", System.currentTimeMillis())
                .putLong("position:" + asset, live || complete ? 0 : Math.max(0, position))
                .apply();
    }

    void dismiss() {
        data.edit().putString("dismissedAsset", asset()).apply();
    }

    boolean dismissed() {
        // An empty last asset never counts as dismissed.
        return !asset().isEmpty() && asset().equals(data.getString("dismissedAsset", ""));
    }

    void opened(String asset) {
        if (asset != null && asset.equals(data.getString("dismissedAsset", ""))) {
            data.edit().remove("dismissedAsset").apply();
        }
    }

    void rememberTile(String asset, JSONObject tile) {
        if (asset != null && tile != null) {
            data.edit().putString("tile:" + asset, tile.toString()).apply();
        }
    }

    JSONObject tile(String asset) {
        try {
            // A missing entry yields an empty string, which JSONObject rejects, so absent or
            // malformed tiles both return null.
            return new JSONObject(data.getString("tile:" + asset, ""));
        } catch (Exception ignored) {
            return null;
        }
    }

    void liveTime(String asset, long utc) {
        // Non-positive times are ignored, so the reader's default of 0 means none stored.
        if (asset != null && utc > 0) data.edit().putLong("liveUtc:" + asset, utc).apply();
    }

    long liveTime(String asset) {
        return data.getLong("liveUtc:" + asset, 0);
    }

    long position(String asset) {
        return data.getLong("position:" + asset, 0);
    }

    String asset() {
        return data.getString("lastAsset", "");
    }

    String title() {
        return data.getString("lastTitle", "Formula 1");
    }

    boolean linear() {
        return data.getBoolean("lastLinear", false);
    }

    boolean live() {
        return data.getBoolean("lastLive", false);
    }

    boolean complete() {
        return data.getBoolean("lastComplete", false);
    }

    long lastPosition() {
        return data.getLong("lastPosition", 0);
    }

    long duration() {
        return data.getLong("lastDuration", 0);
    }

    void clear() {
        // Removes every key, including per-asset positions, tiles and the dismissed mark.
        data.edit().clear().apply();
    }
}
