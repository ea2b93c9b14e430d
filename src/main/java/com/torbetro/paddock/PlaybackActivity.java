/*
 * Builds and runs the playback screen: a 16:9 video stage with a fading control overlay, above a
 * scrollable cockpit, while the player itself comes from a bound PlaybackService. onCreate builds
 * the views, sends an OPEN request when the intent carries an asset, and binds to the service.
 * Once connected, the service's listener and a 500 ms tick both call update, which copies player
 * state into the views and refreshes the picture-in-picture params. Back and home hand playback to
 * a floating player when overlay permission is granted, and otherwise finish. Close, and
 * dismissing the PiP window, stop playback in the service.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TimeBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Playback screen with race centre and cast handoff. It is purely a UI surface; the media itself
 * lives in PlaybackService.
 */
public class PlaybackActivity extends Activity {
    /**
     * Main-thread handler for the tick, the auto-hide and toasts posted from the screenshot
     * thread; onDestroy clears all of its callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * scrubbing stops update from moving the position during a drag; resumed gates the tick;
     * floatingPermissionPending is set while the overlay-permission settings screen is open and is
     * consumed in onResume; minimising is set during a floating-player handover and makes update
     * return early.
     */
    private PlaybackService service; private boolean bound, scrubbing, resumed, floatingPermissionPending, minimising;
    private LinearLayout root, top, cockpit, bottom; private FrameLayout stage, overlay;
    private ScrollView centre;
    /**
     * controlsVisible records the requested state even when picture-in-picture or the lock forces
     * the overlay off; controlsLocked keeps it hidden until a single tap.
     */
    private TextView title, status, elapsed, total, castMessage; private PlayerButton play; private boolean controlsVisible = true, controlsLocked;
    private DefaultTimeBar timeline; private TextView live;
    private PlayerView video; private TextView full; private RaceCentre raceCentre;
    private boolean pipMode;
    /**
     * Rendered PiP action icons keyed by glyph name, so each glyph is rasterised once per Activity
     * instance.
     */
    private final Map<String, Icon> pipIcons = new HashMap<>();
    /**
     * This same instance is passed to service.listen and later to unlisten, so it must not be
     * replaced by a new lambda.
     */
    private final Runnable state = this::update;
    /**
     * Auto-hide only acts while the player is actually playing, so a paused, buffering or failed
     * stream keeps its controls on screen.
     */
    private final Runnable hide = () -> { if (service != null && service.playbackPlayer() != null && service.playbackPlayer().isPlaying()) showControls(false); };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type is ignored and service stays null, so every later service
            // check simply returns.
            if (!(binder instanceof PlaybackService.LocalBinder)) return;
            service = ((PlaybackService.LocalBinder) binder).get();
            // The full player now owns the surface; never let a stale float draw over it.
            service.hideFloatingPlayer();
            // Registering and then updating at once shows the current state without waiting for
            // the next player event.
            service.listen(state); update();
        }
        // The view gives up its player reference as soon as the service is lost; update does
        // nothing until a new connection arrives.
        @Override public void onServiceDisconnected(ComponentName name) { service = null; video.setPlayer(null); }
    };
    /**
     * Reschedules itself every 500 ms only while resumed or in picture-in-picture; once both are
     * false it stops. onResume and PiP entry remove any pending copy before posting, so two loops
     * never run.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (!resumed && !pipMode) return; update(); main.postDelayed(this, 500); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); 
        // Prepare the cast framework before playback starts.
        CastUi.warmUp(getApplicationContext());
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = Ui.column(this); root.setBackground(new Ui.Ambient());
        // Runs on every insets dispatch; applyLayout calls requestApplyInsets so the padding is
        // recomputed after rotation or PiP changes.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Preserve top/bottom gutters in portrait, but let the film reach every edge when full screen.
            boolean edgeToEdge = landscape() || pipMode;
            root.setPadding(0, edgeToEdge ? 0 : insets.getSystemWindowInsetTop(), 0,
                edgeToEdge ? 0 : insets.getSystemWindowInsetBottom());
            return insets;
        });
        stage = new FrameLayout(this); stage.setBackgroundColor(0xFF000000);
        // The built-in controller is off because this Activity draws its own overlay; the
        // buffering spinner only appears while playback is intended.
        video = new PlayerView(this); video.setUseController(false); video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        // The last frame stays visible when the player is reset, rather than going blank.
        video.setKeepContentOnPlayerReset(true); stage.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        castMessage = Ui.text(this, "Playing on TV", 16, Ui.TEXT, true); castMessage.setGravity(Gravity.CENTER); castMessage.setVisibility(View.GONE);
        stage.addView(castMessage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The transparent tap view is added after the video and cast message, so it sits above
        // them and gets their touches, but below the overlay, whose buttons are added later.
        View tap = new View(this);
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is needed for the detector to receive the rest of the
            // gesture.
            @Override public boolean onDown(MotionEvent event) { return true; }
            // A confirmed single tap waits out the double-tap timeout. When locked it unlocks
            // first and then toggles, so a locked, hidden overlay becomes visible again on one
            // tap.
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (controlsLocked) { controlsLocked = false; Toast.makeText(PlaybackActivity.this, "Controls unlocked", Toast.LENGTH_SHORT).show(); }
                showControls(!controlsVisible); scheduleHide(); return true;
            }
            // The left half of the stage rewinds 10 s and the right half goes forward; on a 1080
            // px stage a tap at x=400 rewinds. This does nothing while locked.
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (controlsLocked) return true;
                seek(event.getX() < stage.getWidth() / 2f ? -10000 : 10000);
                Toast.makeText(PlaybackActivity.this, event.getX() < stage.getWidth() / 2f ? "−10 seconds" : "+10 seconds", Toast.LENGTH_SHORT).show(); return true;
            }
        });
        tap.setOnTouchListener((view, event) -> gestures.onTouchEvent(event)); stage.addView(tap, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(this); overlay.setPadding(dp(14), dp(10), dp(14), dp(10));
        overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xCC04090D, 0x1104090D, 0xDD04090D}));
        // The title is weighted to take the width left over by the buttons, and is cut to one
        // ellipsised line.
        top = Ui.row(this); title = Ui.text(this, "Formula 1", 14, Ui.TEXT, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); title.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); title.setPadding(dp(8), 0, dp(16), 0); Ui.weighted(top, title, 1);
        top.addView(control("cast", "Cast to TV", () -> { if (service != null) service.cast(this); }));
        top.addView(control("▣", "Picture in picture", this::minimise)); top.addView(control("⋯", "Player options", this::options)); top.addView(control("×", "Stop and close stream", this::close));
        overlay.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        LinearLayout transport = Ui.row(this); transport.setGravity(Gravity.CENTER); transport.addView(control("↶ 10", "Rewind ten seconds", () -> seek(-10_000)), new LinearLayout.LayoutParams(dp(66), dp(54)));
        // Toggles on playWhenReady rather than isPlaying, so a stream that is buffering but meant
        // to play gets paused. update redraws the glyph at once.
        play = control("▶", "Play or pause", () -> { if (service != null && service.playbackPlayer() != null) { if (service.playbackPlayer().getPlayWhenReady()) service.playbackPlayer().pause(); else service.playbackPlayer().play(); update(); } });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(66), dp(66)); pp.leftMargin = pp.rightMargin = dp(28); transport.addView(play, pp);
        transport.addView(control("10 ↷", "Forward ten seconds", () -> seek(10_000)), new LinearLayout.LayoutParams(dp(66), dp(54)));
        FrameLayout.LayoutParams tr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(76), Gravity.CENTER); tr.bottomMargin = 0; overlay.addView(transport, tr);
        bottom = Ui.column(this); LinearLayout times = Ui.row(this); elapsed = time(); times.addView(elapsed);
        live = Ui.text(this, "LIVE", 10, Ui.MINT, true); live.setVisibility(View.GONE); live.setPadding(dp(5), 0, dp(5), 0); live.setContentDescription("Go live");
        // Seeks to the item's default position and resumes; the label only shows for live items,
        // see update.
        live.setOnClickListener(v -> { if (service != null && service.playbackPlayer() != null) { service.playbackPlayer().seekToDefaultPosition(); service.playbackPlayer().play(); } });
        total = Ui.text(this, "", 11, Ui.MUTED, false); total.setPadding(dp(4), 0, dp(4), 0);
        // Only requests an orientation; the layout itself is switched by applyLayout when the
        // configuration change arrives.
        full = control("⛶", "Toggle fullscreen", () -> setRequestedOrientation(landscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        timeline = new DefaultTimeBar(this); timeline.setPlayedColor(Ui.MINT); timeline.setScrubberColor(Ui.MINT); timeline.setBufferedColor(0xFF74858A); timeline.setUnplayedColor(0xFF34424A);
        timeline.addListener(new TimeBar.OnScrubListener() {
            // Cancelling the hide keeps the controls up for the whole drag, and the flag stops
            // update from fighting the thumb.
            @Override public void onScrubStart(TimeBar bar, long position) { scrubbing = true; main.removeCallbacks(hide); }
            // Only the elapsed text follows the drag; the player seeks once, on stop.
            @Override public void onScrubMove(TimeBar bar, long position) { elapsed.setText(clock(position)); }
            @Override public void onScrubStop(TimeBar bar, long position, boolean canceled) {
                scrubbing = false;
                if (!canceled && service != null && service.playbackPlayer() != null) {
                    service.playbackPlayer().seekTo(position);
                    // The race centre is told of every seek made here, as seek() also does, so it
                    // can realign with the video.
                    if (raceCentre != null) raceCentre.videoDiscontinuity();
                }
                // The hide timer restarts even when the scrub was cancelled.
                scheduleHide();
            }
        });
        times.addView(timeline, new LinearLayout.LayoutParams(0, dp(48), 1)); times.addView(total); times.addView(live);
        times.addView(control("settings", "Playback settings", this::playerSettings), new LinearLayout.LayoutParams(dp(40), dp(48)));
        times.addView(full, new LinearLayout.LayoutParams(dp(40), dp(48))); bottom.addView(times);
        overlay.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)); stage.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); root.addView(stage);
        centre = new ScrollView(this); cockpit = Ui.column(this); cockpit.setPadding(dp(20), dp(22), dp(20), dp(24)); centre.addView(cockpit);
        // The cockpit fills the space left below the 16:9 stage.
        root.addView(centre, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); status = Ui.text(this, "Connecting to Kayo…", 12, Ui.MUTED, false); cockpit.addView(status); Ui.gap(cockpit, 12);
        TextView session = Ui.text(this, getIntent().getStringExtra("title"), 23, Ui.TEXT, true); cockpit.addView(session); Ui.gap(cockpit, 18);
        // The supplier reads the service lazily, so the race centre sees null before binding and
        // after disconnect, not a stale player.
        raceCentre = new RaceCentre(this, cockpit, () -> service == null ? null : service.playbackPlayer(), getIntent());
        setContentView(root);
        // Opens without a transition animation; finish() suppresses the exit animation the same
        // way outside PiP.
        overridePendingTransition(0, 0);
        // Each stage layout change refreshes the PiP params, so the source-rect hint follows the
        // video's current bounds.
        stage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updatePip());
        // The start request carries the intent extras, and the bind auto-creates the service.
        // bound records whether binding succeeded, so onDestroy only unbinds a real binding.
        applyLayout(); startPlayback(getIntent()); bound = bindService(new Intent(this, PlaybackService.class).setAction(PlaybackService.LOCAL), connection, BIND_AUTO_CREATE);
    }
    /**
     * Without an asset extra nothing is sent, and the screen just attaches to whatever the service
     * is already playing.
     */
    protected void startPlayback(Intent intent) {
        if (intent.getStringExtra("asset") != null) startService(new Intent(this, PlaybackService.class).setAction(PlaybackService.OPEN).putExtras(intent));
    }
    @Override protected void onNewIntent(Intent intent) {
        // recreate rebuilds the whole screen from the new intent. The old listener is removed
        // first because the new instance registers its own on connect.
        super.onNewIntent(intent); setIntent(intent); minimising = false;
        if (service != null) service.unlisten(state); recreate();
    }
    private TextView time() { TextView v = Ui.text(this, "0:00", 11, Ui.TEXT, true); v.setPadding(0, 0, dp(4), 0); return v; }
    private int dp(int value) { return Ui.dp(this, value); }
    private PlayerButton control(String icon, String label, Runnable action) {
        // Maps each display label to a PlayerButton type; any unlisted label falls back to play,
        // which is how the "▶" button gets its type.
        String type = switch (icon) { case "⌄" -> "back"; case "▣" -> "pip"; case "⋯" -> "more"; case "×" -> "close"; case "↶ 10" -> "rewind"; case "10 ↷" -> "forward"; case "⛶" -> "full"; case "mute" -> "mute"; case "cast" -> "cast"; case "settings" -> "settings"; case "camera" -> "camera"; default -> "play"; };
        PlayerButton button = new PlayerButton(this, type); button.setContentDescription(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48)); lp.leftMargin = lp.rightMargin = dp(2); button.setLayoutParams(lp);
        // Every button press also restarts the 4 s auto-hide timer.
        button.setOnClickListener(view -> { action.run(); scheduleHide(); }); return button;
    }
    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    /**
     * Full mode (landscape or PiP) gives the stage the whole height, hides the cockpit and goes
     * immersive. Otherwise the stage is width × 9/16, so a 1080 px wide display gets round(607.5)
     * = 608 px.
     */
    private void applyLayout() {
        boolean full = landscape() || pipMode; // picture-in-picture is video-only, no cockpit
        int width = getResources().getDisplayMetrics().widthPixels;
        stage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, full ? LinearLayout.LayoutParams.MATCH_PARENT : Math.round(width * 9f / 16f)));
        centre.setVisibility(full ? View.GONE : View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(full ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : View.SYSTEM_UI_FLAG_VISIBLE);
        root.requestApplyInsets();
        // Controls come back after a layout change unless in PiP or locked.
        boolean visible = !pipMode && !controlsLocked;
        showControls(visible);
        updatePip();
    }
    private void update() {
        // While handing over to the floating player the surface stays detached; leave it that way.
        if (minimising && FloatingPlayer.permitted(this)) return;
        // A stop made elsewhere, for example from the PiP close path or the service, closes this
        // screen on the next update.
        if (service == null) return; if (service.stopped) { finish(); return; }
        // While casting the local player must be detached from the UI.
        Player localSurface = service.isCasting() ? null : service.playbackPlayer();
        // setPlayer is only called when the target changes, so the 500 ms tick does not keep
        // rebinding the surface.
        if (video.getPlayer()!=localSurface) video.setPlayer(localSurface);
        castMessage.setVisibility(service.isCasting() ? View.VISIBLE : View.GONE); castMessage.setText("Playing on " + service.castDevice());
        title.setText(service.error ? "Unable to play · Options to retry" : service.title); status.setText(service.isCasting() ? "Casting to " + service.castDevice() : service.statusText);
        live.setVisibility(service.playbackPlayer() != null && service.playbackPlayer().isCurrentMediaItemLive() ? View.VISIBLE : View.GONE);
        // An error forces the controls visible and appends a retry hint to the status text.
        if (service.error) { showControls(true); status.setText(service.statusText + "\nTap player options to retry or copy details."); }
        if (service.playbackPlayer() != null) {
            play.setGlyph(service.playbackPlayer().getPlayWhenReady() ? "pause" : "play");
            // The position is left alone while scrubbing so the thumb stays where the user holds
            // it.
            if (!scrubbing) { elapsed.setText(clock(service.playbackPlayer().getCurrentPosition())); timeline.setPosition(service.playbackPlayer().getCurrentPosition()); }
            // An unknown or non-positive duration sets the bar to 0 and blanks the total. The bar
            // is disabled for non-seekable items, such as some live streams.
            long duration = service.playbackPlayer().getDuration(); timeline.setDuration(duration > 0 ? duration : 0); timeline.setBufferedPosition(service.playbackPlayer().getBufferedPosition()); total.setText(duration > 0 ? clock(duration) : ""); timeline.setEnabled(service.playbackPlayer().isCurrentMediaItemSeekable());
        }
        updatePip();
    }
    /**
     * Clamps negatives to 0:00 and switches to an hour form at 3600 s: 3,725,000 ms gives 3725 s
     * and "1:02:05", while 65,000 ms gives "1:05".
     */
    private static String clock(long milliseconds) { long seconds = Math.max(0, milliseconds / 1000); return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60); }
    /**
     * Only seekable items move, and the target never goes below 0: at 4 s a −10,000 rewind seeks
     * to 0.
     */
    private void seek(long delta) { if (service != null && service.playbackPlayer() != null && service.playbackPlayer().isCurrentMediaItemSeekable()) { service.playbackPlayer().seekTo(Math.max(0, service.playbackPlayer().getCurrentPosition() + delta)); if (raceCentre != null) raceCentre.videoDiscontinuity(); } }
    /**
     * The request is stored before PiP or the lock may override it. Cancelling the running
     * animation means the end action of an earlier fade-out never runs, so a half-done hide cannot
     * later set the overlay GONE.
     */
    private void showControls(boolean visible) {
        controlsVisible = visible; visible = visible && !pipMode && !controlsLocked; overlay.animate().cancel();
        // In PiP, or with animations off, visibility is set directly and alpha is reset to 1.
        if (pipMode || !Ui.animationsEnabled()) { overlay.setAlpha(1f); overlay.setVisibility(visible ? View.VISIBLE : View.GONE); return; }
        if (visible) {
            // Already visible means nothing to do, which avoids restarting the fade-in from 0.
            if (overlay.getVisibility() == View.VISIBLE) return;
            overlay.setAlpha(0f); overlay.setVisibility(View.VISIBLE); overlay.animate().alpha(1f).setDuration(160).start();
        } else {
            if (overlay.getVisibility() != View.VISIBLE) return;
            // Alpha is restored to 1 after the fade-out, so a later direct show is not invisible.
            overlay.animate().alpha(0f).setDuration(140).withEndAction(() -> { overlay.setVisibility(View.GONE); overlay.setAlpha(1f); }).start();
        }
    }
    /**
     * Removing first keeps a single pending hide, so repeated taps extend the 4 s window rather
     * than stacking timers.
     */
    private void scheduleHide() { main.removeCallbacks(hide); main.postDelayed(hide, 4_000); }
    private void options() {
        new Sheet.Builder(this).setTitle("Player options").setItems(new String[]{"Save player screenshot · video hidden", "Lock controls · tap video to unlock", "Retry stream", "Copy error details", "Stop watching"}, (dialog, which) -> {
            // Indices follow the item array: 0 screenshot, 1 lock (unlocked again by a single tap
            // on the video), 2 retry, 3 copy the service's diagnostic text, 4 stop and close.
            if (which == 0) saveScreenshot(); if (which == 1) { controlsLocked = true; showControls(false); Toast.makeText(this, "Tap video to unlock", Toast.LENGTH_SHORT).show(); } if (which == 2 && service != null) service.retry(); if (which == 3 && service != null) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Player diagnostic", service.diagnostic)); Toast.makeText(this, "Details copied", Toast.LENGTH_SHORT).show(); } if (which == 4) close();
        }).show();
    }
    private void playerSettings() {
        new Sheet.Builder(this).setTitle("Playback settings").setItems(new String[]{"Video quality", "Playback speed", "Audio / commentary", "Subtitles"}, (dialog, which) -> {
            // Item 1 picks a speed from an array in the same order as its labels. The other items
            // map to trackOptions kinds: 0 to video, 2 to audio, 3 to subtitles.
            if (which==1) new Sheet.Builder(this).setTitle("Playback speed").setItems(new String[]{"0.75×","1× · Normal","1.25×","1.5×","2×"},(item,index)->{if(service!=null&&service.playbackPlayer()!=null)service.playbackPlayer().setPlaybackSpeed(new float[]{.75f,1f,1.25f,1.5f,2f}[index]);}).show(); else trackOptions(which==0?0:which==2?1:2);
        }).show();
    }

/** Open a track picker for video (0), audio (1) or subtitles (2) from the currently discovered player tracks. */
private void trackOptions(int kind) {
    // While casting, tracks are not offered and a message explains why.
    if (service != null && service.isCasting()) { Toast.makeText(this, "TV quality is automatic. Return to phone to change tracks.", Toast.LENGTH_LONG).show(); return; }
    if (service == null || service.playbackPlayer() == null) return;
    // kind indexes both the track-type array and the sheet titles, so only 0–2 are valid.
    int trackType = new int[]{C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}[kind];
    String[] heads = new String[]{"Video quality", "Audio track", "Subtitles"};
    List<String> labels = new ArrayList<>(); List<TrackSelectionOverride> overrides = new ArrayList<>();
    // labels and overrides are kept in lockstep, so the sheet index picks the override. The first
    // entry has no override: automatic for video and audio, off for subtitles.
    labels.add(kind == 2 ? "Off" : "Auto · Recommended"); overrides.add(null);
    for (Tracks.Group trackGroup : service.playbackPlayer().getCurrentTracks().getGroups()) {
        if (trackGroup.getType() != trackType) continue;
        for (int index = 0; index < trackGroup.length; index++) {
            // Unsupported tracks are left out, so they can never be forced.
            if (!trackGroup.isTrackSupported(index)) continue;
            Format format = trackGroup.getTrackFormat(index);
            String label;
            if (trackType == C.TRACK_TYPE_VIDEO) {
                // A track of height 1080 at 5,400,000 bps reads "1080p · 5.4 Mbps"; a missing
                // height or bitrate drops that part.
                label = (format.height > 0 ? format.height + "p" : "Video") + (format.bitrate > 0 ? String.format(Locale.ROOT, " · %.1f Mbps", format.bitrate / 1_000_000f) : "");
            } else {
                // Uses the format's own label first, then the display name of its language code,
                // then "Track n", counted from 1 within its group.
                CharSequence language = format.label != null ? format.label : format.language != null ? new Locale(format.language).getDisplayLanguage() : "Track " + (index + 1);
                label = language + (format.channelCount > 0 ? " · " + format.channelCount + " channels" : "");
            }
            // Marks the tracks the player currently has selected.
            label += trackGroup.isTrackSelected(index) ? " · Selected" : "";
            labels.add(label); overrides.add(new TrackSelectionOverride(trackGroup.getMediaTrackGroup(), index));
        }
    }
    new Sheet.Builder(this).setTitle(heads[kind]).setItems(labels.toArray(new String[0]), (dialog, which) -> {
        // The service is checked again because the choice can arrive after a disconnect.
        if (service == null || service.playbackPlayer() == null) return;
        // Clears earlier overrides of this type. The type is only disabled when "Off" is picked
        // for subtitles, so choosing any subtitle track turns them back on; the first entry adds
        // no override, leaving automatic selection.
        TrackSelectionParameters.Builder builder = service.playbackPlayer().getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, kind == 2 && which == 0);
        if (overrides.get(which) != null) builder.setOverrideForType(overrides.get(which));
        service.playbackPlayer().setTrackSelectionParameters(builder.build());
    }).show();
}


    private boolean pipAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Build the metadata Android uses for the picture-in-picture window and its actions. */
    private PictureInPictureParams params() {
        // The video's on-screen bounds are given as the source hint for the PiP transition; an
        // empty rect, such as before layout, is left out.
        Rect visibleVideo = new Rect(); video.getGlobalVisibleRect(visibleVideo);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(16, 9));
        if (!visibleVideo.isEmpty()) builder.setSourceRectHint(visibleVideo);
        // The play/pause glyph follows intended playback, and shows play once the service reports
        // an error.
        boolean playing = service != null && service.playbackPlayer() != null && service.playbackPlayer().getPlayWhenReady() && !service.error;
        boolean seekable = service != null && service.playbackPlayer() != null && service.playbackPlayer().isCurrentMediaItemSeekable();
        boolean canToggle = service != null && service.playbackPlayer() != null;
        boolean muted = service != null && service.isMuted();
        // Three actions, rewind, toggle and forward, send commands to PlaybackService through
        // PendingIntents; a disabled action is shown but cannot be used.
        builder.setActions(Arrays.asList(
            pipAction("rewind", "Rewind 10 seconds", PlaybackService.PIP_BACK, seekable),
            pipAction(playing ? "pause" : "play", playing ? "Pause" : "Play", PlaybackService.PIP_TOGGLE, canToggle),
            pipAction("forward", "Forward 10 seconds", PlaybackService.PIP_FORWARD, seekable)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Picture-in-picture is never entered automatically.
            builder.setAutoEnterEnabled(false).setSeamlessResizeEnabled(true);
        }
        return builder.build();
    }

    /** Build a picture-in-picture remote action, caching the rendered glyph icons. */
    private RemoteAction pipAction(String glyph, String text, String command, boolean enabled) {
        // Reuses an icon already rendered for this glyph.
        Icon icon = pipIcons.get(glyph);
        if (icon == null) {
            // Draws the PlayerGlyph into a 72×72 bitmap to turn it into an Icon.
            Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); PlayerGlyph drawable = new PlayerGlyph(this, glyph); drawable.setBounds(0, 0, 72, 72); drawable.draw(canvas);
            icon = Icon.createWithBitmap(bitmap); pipIcons.put(glyph, icon);
        }
        // The request code comes from the command string, so each command keeps its own
        // PendingIntent instead of replacing another.
        PendingIntent pending = PendingIntent.getService(this, command.hashCode(), new Intent(this, PlaybackService.class).setAction(command), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteAction action = new RemoteAction(icon, text, text, pending);
        action.setEnabled(enabled); return action;
    }

    /** Rasterise the visible Slipstream player UI. The hardware video surface is deliberately not captured. */
    Bitmap capturePlayerUi() {
        // Throws before the first layout; saveScreenshot shows this message in a toast.
        int width = root.getWidth(), height = root.getHeight(); if (width <= 0 || height <= 0) throw new IllegalStateException("Player is still opening");
        // Caps the output height at 1920 px and never upscales: a 1080×2400 root gives scale 0.8
        // and an 864×1920 bitmap.
        float scale = Math.min(1f, 1920f / height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
        // The canvas scale makes root draw at the reduced size, over a filled background.
        Canvas canvas = new Canvas(bitmap); canvas.scale(scale, scale); canvas.drawColor(Ui.BG); root.draw(canvas);
        // Draw a clean player-sized matte in the video region, then overlay the visible controls above it.
        int[] rootLocation = new int[2], videoLocation = new int[2];
        // The stage's offset inside root comes from their window positions; it is in unscaled
        // units, which the scaled canvas then shrinks.
        root.getLocationInWindow(rootLocation); stage.getLocationInWindow(videoLocation);
        canvas.save(); canvas.translate(videoLocation[0] - rootLocation[0], videoLocation[1] - rootLocation[1]);
        Paint videoMatte = new Paint(); videoMatte.setColor(0xFF000000);
        // A black matte covers the video region, since the video surface does not draw into the
        // canvas.
        canvas.drawRect(0, 0, stage.getWidth(), stage.getHeight(), videoMatte);
        // The matte also covered the controls, so a visible overlay is drawn again on top.
        if (overlay.getVisibility() == View.VISIBLE) overlay.draw(canvas);
        canvas.restore(); return bitmap;
    }

    private void saveScreenshot() {
        final Bitmap bitmap;
        // Controls are shown at full alpha with the fade cancelled, so the capture includes them
        // at once.
        try { showControls(true); overlay.animate().cancel(); overlay.setAlpha(1f); bitmap = capturePlayerUi(); }
        catch (Exception exception) { Toast.makeText(this, "Could not capture player: " + exception.getMessage(), Toast.LENGTH_LONG).show(); return; }
        // Encoding and writing run on a background thread; UI feedback goes back through
        // main.post.
        new Thread(() -> {
            Uri galleryUri = null;
            try {
                String fileName = "Slipstream-" + System.currentTimeMillis() + ".png";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Slipstream");
                    // IS_PENDING keeps the new entry hidden from other apps until it is cleared
                    // after the write.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    galleryUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (galleryUri == null) throw new IOException("Gallery unavailable");
                    try (OutputStream output = getContentResolver().openOutputStream(galleryUri)) {
                        // A null stream or a failed compress throws, so the catch below removes
                        // the half-made entry.
                        if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Image could not be saved");
                    }
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); getContentResolver().update(galleryUri, values, null, null);
                    main.post(() -> Toast.makeText(this, "Player screenshot saved · Pictures/Slipstream", Toast.LENGTH_LONG).show());
                } else {
                    // Before Android Q the PNG goes to the app cache and is offered through a
                    // share chooser via FileProvider, with a read grant on its URI.
                    File folder = new File(getCacheDir(), "screenshots"); if (!folder.exists() && !folder.mkdirs()) throw new IOException("Storage unavailable");
                    File file = new File(folder, fileName); try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
                    Uri shared = FileProvider.getUriForFile(this, getPackageName() + ".screenshots", file);
                    main.post(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save or share player screenshot")));
                }
            } catch (Exception exception) {
                // Deletes the partial gallery entry on failure; errors from the delete are
                // ignored.
                if (galleryUri != null) try { getContentResolver().delete(galleryUri, null, null); } catch (Exception ignored) {}
                main.post(() -> Toast.makeText(this, "Screenshot failed: " + exception.getMessage(), Toast.LENGTH_LONG).show());
            } finally { bitmap.recycle(); }
        }, "player-ui-capture").start();
        // Restarts the hide timer after forcing the controls visible.
        scheduleHide();
    }
    private void updatePip() {
        // Does nothing when the device has no PiP feature or the Activity is finishing.
        if (!pipAvailable() || isFinishing()) return;
        // An IllegalStateException from setting the params is swallowed, so layout and update
        // callbacks never fail because of it.
        try { setPictureInPictureParams(params()); } catch (IllegalStateException ignored) { }
    }

    /**
     * Casting finishes at once. With a player or a load in progress it moves to the floating
     * player, or first asks for overlay permission; with nothing playing it just finishes.
     */
    private void minimise() {
        if (service != null && service.isCasting()) { finish(); return; }
        if (service != null && (service.playbackPlayer() != null || service.loading)) {
            if (FloatingPlayer.permitted(this)) leaveWithFloatingPlayer();
            else {
                // The flag makes onResume try the handover once the user comes back from settings.
                floatingPermissionPending = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception exception) {
                    floatingPermissionPending = false;
                    Toast.makeText(this, "Allow Display over other apps in Android settings for the floating player", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        finish();
    }

    private void leaveWithFloatingPlayer() {
        if (service == null) return;
        minimising = true;
        // The surface is detached before the floating player opens, and minimising keeps update
        // from reattaching it in between.
        video.setPlayer(null);
        // On failure the surface goes back to the full player and the screen stays open.
        if (!service.showFloatingPlayer()) {
            minimising = false; video.setPlayer(service.playbackPlayer());
            Toast.makeText(this, "Couldn’t open floating player. Check Display over other apps permission.", Toast.LENGTH_LONG).show();
            return;
        }
        // Leave this screen while the service keeps the player.
        minimising = true;
        // When this Activity is its task's root, the main screen is brought forward so finishing
        // leaves somewhere to land.
        if (isTaskRoot()) startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    /**
     * Unlike back, which minimises, this stops the stream in the service before finishing.
     */
    private void close() { if (service != null) service.stopPlayback(); finish(); }
    /**
     * Back keeps the stream going by minimising rather than closing.
     */
    @Override public void onBackPressed() { minimise(); }

    /** Home or recents: hand a playing stream over to the floating player when it is permitted. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // No handover while the permission flow is pending, a handover is already running, there
        // is no service, or the stream is casting. It only happens when playback is intended and
        // overlay permission is granted.
        if (floatingPermissionPending || minimising || service == null || service.isCasting()) return;
        if (service.playbackPlayer() != null && service.playbackPlayer().getPlayWhenReady()
                && FloatingPlayer.permitted(this)) leaveWithFloatingPlayer();
    }

    @Override public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
        // applyLayout drops the cockpit and controls for PiP. The tick is restarted on entry so
        // the PiP actions keep refreshing although the Activity is not resumed.
        pipMode = inPictureInPicture; applyLayout();
        if (inPictureInPicture) { main.removeCallbacks(tick); main.post(tick); }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); applyLayout(); }

    /**
     * Coming back to this screen takes over from any floating player.
     */
    @Override protected void onResume() { super.onResume(); if (service != null) service.hideFloatingPlayer();
        if (floatingPermissionPending) { floatingPermissionPending = false;
            // Posted so the handover runs after onResume has finished.
            if (FloatingPlayer.permitted(this)) main.post(this::leaveWithFloatingPlayer);
            else Toast.makeText(this, "Floating player needs Display over other apps permission", Toast.LENGTH_LONG).show();
        }
        // Setting resumed before posting lets the tick run, and minimising is cleared because the
        // screen is visible again.
        resumed = true; minimising = false; main.removeCallbacks(tick); main.post(tick); scheduleHide(); if (raceCentre != null) raceCentre.resume(); }
    /**
     * resumed is cleared so the tick stops rescheduling, unless PiP keeps it running.
     */
    @Override protected void onPause() { resumed = false; if (raceCentre != null) raceCentre.pause(); super.onPause(); }
    @Override protected void onStop() {
        // PiP state is read before super.onStop, so the check uses the state the Activity had when
        // it stopped.
        boolean pipDismissal = pipMode || isInPictureInPictureMode();
        super.onStop();
        // Closing the PiP window stops the stream, unless Android is merely rotating this
        // Activity or the device is locking behind it.
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Playback stops only when the screen was in PiP, this is not a configuration change, the
        // keyguard is not locked, the screen is interactive, and the service is bound.
        if (pipDismissal && !isChangingConfigurations() && !keyguard.isKeyguardLocked()
            && ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive() && service != null) service.stopPlayback();
    }
    @Override public void finish() {
        // The zero-duration transition is applied after super.finish.
        super.finish();
        // Skip the exit animation unless leaving from picture-in-picture.
        if (!isInPictureInPictureMode()) overridePendingTransition(0, 0);
    }
    @Override protected void onDestroy() {
        // Drops every pending tick, hide and posted toast or chooser start, so none runs after
        // destruction.
        main.removeCallbacksAndMessages(null);
        // The race centre is released before the service listener and surface are detached and the
        // binding is ended.
        if (raceCentre != null) raceCentre.destroy();
        // The Activity tears down, but PlaybackService keeps the stream alive.
        if (service != null) { service.unlisten(state); } video.setPlayer(null); if (bound) unbindService(connection);
        super.onDestroy();
    }
}
