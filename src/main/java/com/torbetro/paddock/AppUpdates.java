package com.torbetro.paddock;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Checks the downloads host for a newer release and opens UpdateActivity for it. */
final class AppUpdates {
    static final String RELEASE = "https://downloads.example/downloads/slipstream/release.json";

    /** The button reads as busy and is disabled while the check runs, and comes back either way. */
    static void check(Activity activity, TextView button) {
        CharSequence label = button.getText();
        button.setEnabled(false);
        button.setText("Checking for updates…");
        new Thread(() -> {
            String message;
            Intent update = null;
            try {
                JSONObject release = new JSONObject(fetch());
                int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                if (release.getInt("versionCode") > installed) {
                    update = new Intent(activity, UpdateActivity.class)
                            .putExtra("url", release.getString("url"))
                            .putExtra("sha256", release.getString("sha256"))
                            .putExtra("size", release.getLong("size"))
                            .putExtra("versionCode", release.getInt("versionCode"));
                    message = null;
                } else message = "Slipstream is up to date.";
            } catch (Exception failed) {
                message = "Couldn’t check for updates. Check your connection and try again.";
            }
            String result = message;
            Intent open = update;
            activity.runOnUiThread(() -> {
                button.setText(label);
                button.setEnabled(true);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (open != null) activity.startActivity(open);
                else Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            });
        }, "update-check").start();
    }

    private static String fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RELEASE).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                    if (body.size() > 100_000) throw new IOException("Release information is too large.");
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
