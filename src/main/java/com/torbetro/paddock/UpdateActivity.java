/*
 * Downloads an update APK described by the launching intent's extras, checks its size, SHA-256
 * digest, package name, version and signing certificates, then stages an install session. A
 * retained Task runs the download on a background thread and posts render calls to the main
 * thread, where the activity reads the Task's percent, ready and error fields. The Task survives
 * configuration changes through onRetainNonConfigurationInstance and holds the activity only
 * weakly, so a recreated activity re-attaches and redraws. install runs once the file is ready,
 * detouring through the unknown-sources settings screen when permission is missing and resuming
 * from onResume.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/** Downloads, verifies and hands off the app's own APK update. */
public final class UpdateActivity extends Activity {
    /**
     * Upper bound on the declared download size: 64 shifted left 20 bits is 67,108,864 bytes;
     * copyVerified rejects a larger size before reading anything.
     */
    static final long MAX_APK = 64L << 20;
    private TextView status, action;
    private ProgressBar progress;
    private Task task;
    /**
     * permissionPending marks a trip to the settings screen, installerOpened stops render from
     * auto-starting install twice, and staging blocks repeated taps while the session thread runs;
     * only the first two are saved in the instance state.
     */
    private boolean permissionPending, installerOpened, staging;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored so a recreated activity neither reopens the installer nor forgets it sent the
        // user to settings.
        permissionPending = saved != null && saved.getBoolean("permissionPending");
        installerOpened = saved != null && saved.getBoolean("installerOpened");
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 60), Ui.dp(this, 24), Ui.dp(this, 24));
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.text(this, "App update", 24, Ui.TEXT, true));
        status = Ui.text(this, "Preparing download…", 15, Ui.TEXT, false);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 28)));
        action = Ui.action(this, "Install update", false, this::install);
        action.setEnabled(false);
        root.addView(action);
        root.addView(Ui.action(this, "Close", false, this::finish));
        setContentView(root);
        // A retained Task is reused and rendered at once, because its download may already be
        // finished and no further progress callback would arrive.
        task = (Task) getLastNonConfigurationInstance();
        if (task == null) { task = new Task(getApplicationContext(), getIntent()); task.attach(this); task.start(); }
        else { task.attach(this); render(); }
    }
    @Override public Object onRetainNonConfigurationInstance() { return task; }
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("permissionPending", permissionPending);
        out.putBoolean("installerOpened", installerOpened);
    }
    @Override protected void onResume() {
        super.onResume();
        InstallResultReceiver.attach(this);
        // Back from the settings screen: retry if permission is now granted, otherwise keep the
        // downloaded APK and ask the user to tap again.
        if (permissionPending) {
            permissionPending = false;
            if (getPackageManager().canRequestPackageInstalls()) install();
            else if (task != null && task.ready) status.setText("Allow updates from this app, then tap Install update. The APK is already downloaded.");
        }
    }
    @Override protected void onPause() { InstallResultReceiver.detach(this); super.onPause(); }
    @Override protected void onDestroy() { if (task != null) task.detach(this); super.onDestroy(); }
    void render() {
        if (isFinishing() || isDestroyed()) return;
        progress.setProgress(task.percent); action.setEnabled(task.ready);
        // An error takes precedence over the ready text, which takes precedence over the
        // percentage.
        status.setText(task.error != null ? task.error : task.ready
                ? "Downloaded and verified. Android will ask you to confirm installation."
                : "Downloading update… " + task.percent + "%");
        // Opens the installer automatically the first time the file is ready, but not after it was
        // opened or while waiting on permission.
        if (task.ready && !installerOpened && !permissionPending) install();
    }
    void install() {
        // Guards against re-entry while a session is being staged and against an APK file that no
        // longer exists.
        if (staging || task == null || !task.ready || !task.file.isFile()) return;
        try {
            if (!getPackageManager().canRequestPackageInstalls()) {
                permissionPending = true;
                status.setText("Allow this app to install its updates, then return here. Your APK is ready.");
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            // The install session is staged off the main thread.
            staging = true; installerOpened = true; action.setEnabled(false);
            status.setText("Preparing Android installation…");
            // The application context and file are captured so the worker thread reads no activity
            // state.
            Context app = getApplicationContext(); File apk = task.file;
            new Thread(() -> {
                try {
                    InstallSession.start(app, apk);
                    // On success the button is re-enabled so a cancelled confirmation can be
                    // retried, while installerOpened stays true so render does not reopen the
                    // installer.
                    runOnUiThread(() -> { staging = false; if (!isFinishing() && !isDestroyed()) { action.setEnabled(true);
                        status.setText("Confirm Install in Android. If you cancelled, tap Install update to try again."); } });
                } catch (Exception e) { runOnUiThread(() -> { staging = false; installerOpened = false; if (!isFinishing() && !isDestroyed()) { action.setEnabled(true);
                    status.setText("Couldn’t prepare installation: " + e.getClass().getSimpleName() + " · " + e.getMessage() + ". Tap Install update to retry."); } }); }
            }, "apk-install-session").start();
        } catch (Exception e) { permissionPending = false; status.setText("Couldn’t open Android’s installer. Tap Install update to retry."); }
    }
    /**
     * Accepts only an https URL on one fixed host with the default port, no user info and no
     * fragment, and a path under a fixed prefix ending in .apk; any other URL throws IOException.
     */
    static void validateUrl(String s) throws IOException {
        Uri u = Uri.parse(s);
        if (!"https".equals(u.getScheme()) || !"downloads.example".equals(u.getHost()) || u.getUserInfo() != null || u.getPort() != -1
                || !u.getPath().startsWith("/downloads/slipstream/") || !u.getPath().endsWith(".apk") || u.getFragment() != null)
            throw new IOException("Invalid update URL");
    }
    /**
     * Streams in to out while hashing, reporting whole percentages only when they change; for
     * expected 1,000,000 and a first read of 32,768 bytes, p is 3,276,800 / 1,000,000 = 3.
     */
    static void copyVerified(InputStream in, OutputStream out, long expected, String digest, Progress progress) throws Exception {
        if (expected <= 0 || expected > MAX_APK || digest == null || !digest.matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid update information");
        MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32768]; long total = 0; int last = -1, read;
        while ((read = in.read(buffer)) != -1) {
            // Fails as soon as more bytes arrive than declared, and total * 100 cannot overflow
            // because total never exceeds 64 MiB here.
            total += read; if (total > expected) throw new IOException("Update size mismatch");
            out.write(buffer, 0, read); md.update(buffer, 0, read); int p = (int) (total * 100 / expected); if (p != last) progress.changed(last = p);
        }
        if (total != expected) throw new IOException("Incomplete download");
        StringBuilder actual = new StringBuilder();
        // Builds the lowercase hex digest; the comparison ignores case, so an uppercase expected
        // value also matches.
        for (byte b : md.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!actual.toString().equalsIgnoreCase(digest)) throw new IOException("Update verification failed");
    }
    /**
     * Reads the archive's manifest and signers without installing it and compares them with the
     * installed app: same package, exactly the expected versionCode, a versionCode above 60 and
     * the same signers.
     */
    static void verifyPackage(Context c, File apk, int expectedVersion) throws Exception {
        PackageManager pm = c.getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getPath(), flags), current = pm.getPackageInfo(c.getPackageName(), flags);
        if (candidate == null || !c.getPackageName().equals(candidate.packageName) || candidate.versionCode != expectedVersion || candidate.versionCode <= 60) throw new IOException("Wrong app or update version");
        // On API 28 and later SigningInfo signers are used when present, falling back to the
        // legacy signatures array.
        Signature[] newSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && candidate.signingInfo != null ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] oldSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && current.signingInfo != null ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // Signers must match in count and as a set, and an empty list is rejected.
        if (newSigs == null || oldSigs == null || newSigs.length == 0 || newSigs.length != oldSigs.length
                || !new HashSet<>(Arrays.asList(newSigs)).equals(new HashSet<>(Arrays.asList(oldSigs))))
            throw new IOException("Update signing certificate mismatch");
    }
    interface Progress { void changed(int percent); }
    static final class Task {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Context context; private final Intent release; private WeakReference<UpdateActivity> owner = new WeakReference<>(null);
        File file; volatile int percent; volatile boolean ready; volatile String error;
        Task(Context context, Intent release) { this.context = context; this.release = new Intent(release); }
        /**
         * attach, detach and the read in update share this lock, and detach clears only when the
         * given activity is still the owner, so an old instance cannot unhook a newer one.
         */
        synchronized void attach(UpdateActivity value) { owner = new WeakReference<>(value); }
        synchronized void detach(UpdateActivity value) { if (owner.get() == value) owner.clear(); }
        /**
         * If no activity is attached the render is dropped; the next attach redraws from the
         * fields.
         */
        void update() { main.post(() -> { UpdateActivity value; synchronized (this) { value = owner.get(); } if (value != null) value.render(); }); }
        void start() { new Thread(() -> {
            File part = null; HttpURLConnection c = null;
            try {
                // Missing extras default to size and version 0, which fail the checks below.
                String url = release.getStringExtra("url"), digest = release.getStringExtra("sha256"); long size = release.getLongExtra("size", 0); int version = release.getIntExtra("versionCode", 0);
                validateUrl(url); if (version <= 60) throw new IOException("Update is not newer");
                File dir = new File(context.getCacheDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Storage unavailable");
                // Bytes go to a unique .part file first, and only a fully verified file is renamed
                // to the versioned name that install reads.
                part = File.createTempFile("update-", ".part", dir); file = new File(dir, "update-" + version + ".apk");
                // Redirects are not followed, so a redirect response fails the HTTP 200 check.
                c = (HttpURLConnection) new URL(url).openConnection(); c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent", "Mozilla/5.0 Slipstream/0.5.10");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) { copyVerified(in, out, size, digest, p -> { percent = p; update(); }); }
                // An older file with the same name is removed first so the rename can succeed.
                verifyPackage(context, part, version); if (file.exists() && !file.delete()) throw new IOException("Cannot replace cached update");
                // ready is set only after the rename; any exception leaves it false with one
                // generic error, and the finally block disconnects, deletes the leftover .part
                // file and posts a final render.
                if (!part.renameTo(file)) throw new IOException("Cannot save update"); ready = true;
            } catch (Exception e) { error = "Couldn’t download or verify the update. Check your connection and storage, then close this screen and try again."; }
            finally { if (c != null) c.disconnect(); if (part != null) part.delete(); update(); }
        }, "apk-update-download").start(); }
    }
}
