package com.torbetro.paddock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Kayo tile artwork: which address a tile names, and loading it into a view off the main thread. */
final class Artwork {
    private static final ExecutorService LOADS = Executors.newFixedThreadPool(2);

    /** The first of Image, BackgroundImage and LandscapeImage that is set, or "". */
    static String url(JSONObject tile) {
        for (String key : new String[]{"Image", "BackgroundImage", "LandscapeImage"}) {
            String value = tile.optString(key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Fetches and decodes the image in the background. On the main thread it then sets the bitmap
     * and runs loaded, or runs failed. An empty address fails at once.
     */
    static void load(ImageView view, String url, Runnable loaded, Runnable failed) {
        if (url.isEmpty()) { failed.run(); return; }
        LOADS.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception unavailable) {
                // Reported through failed below.
            }
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result == null) { failed.run(); return; }
                view.setImageBitmap(result);
                loaded.run();
            });
        });
    }
}
