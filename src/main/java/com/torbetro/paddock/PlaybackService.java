/*
 * Runs a foreground media service that obtains a playback lease for a requested asset, plays one
 * of the returned sources in an ExoPlayer exposed through a MediaSession, and keeps the lease
 * alive with a repeating heartbeat. An OPEN start command records the request and calls acquire,
 * which does its network work on one background thread and hands results back through the
 * main-thread handler. startSource then builds a player for the current source, and sourceFailed
 * moves to the next source until fail ends the attempt. A generation counter and an owner id,
 * shared by all these steps, let late background results see that a newer request or a stop has
 * replaced them. Bound UI registers listeners that are re-run on each state change, and progress
 * is written to history while a source plays.
 */
package com.torbetro.paddock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackService extends MediaSessionService {
    static final String LOCAL = "com.torbetro.paddock.LOCAL";
    static final String OPEN = "com.torbetro.paddock.OPEN";
    /**
     * One shared thread carries all network calls, so a release queued before an acquire finishes
     * before that acquire is sent.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Static handle to the running instance; stop and destroy clear it only when it still points
     * at this instance.
     */
    static volatile PlaybackService current;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Runnable> listeners = new HashSet<>();
    private final LocalBinder binder = new LocalBinder();
    ExoPlayer player;
    private CastBridge casting;

    /**
     * Returns the cast bridge's player once a bridge exists, so callers such as saveHistory read
     * position from the cast receiver rather than the local player.
     */
    Player playbackPlayer() { return casting == null ? player : casting.player(); }
    boolean isCasting() { return casting != null && casting.active(); }
    String castDevice() { return casting == null ? "TV" : casting.device(); }

    /**
     * Reuses an existing bridge to open the device chooser; otherwise casting is initialized first
     * and the bridge is created inside the callback.
     */
    void cast(Activity activity) {
        if (player == null) {
            Toast.makeText(activity, "Start a video before casting", Toast.LENGTH_SHORT).show();
            return;
        }
        if (casting != null) {
            try { casting.choose(activity); } catch (Exception error) { CastUi.failure(activity, error); }
            return;
        }
        CastUi.initialize(activity, context -> {
            // The callback re-checks the player, the stop flag and the activity, because any of
            // them may have changed since cast was called.
            if (player == null || stopped || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                if (casting == null) casting = new CastBridge(PlaybackService.this, context);
                casting.choose(activity);
            } catch (Exception error) {
                CastUi.failure(activity, error);
            }
        });
    }

    void castStateChanged(Player caster) {
        // Moves the media session onto the given player so system media controls drive it.
        if (mediaSession != null) mediaSession.setPlayer(caster);
        notifyUi();
    }

    void castUiChanged() {
        notifyUi();
    }

    private MediaSession mediaSession;
    private KayoApi api;
    private PlaybackHistory history;
    private PlaybackSessions sessions;
    private FloatingPlayer floating;
    private String currentOwner;
    private JSONArray details;
    Intent request = new Intent();
    String title = "Formula 1";
    boolean liveHint;
    /**
     * Position to seek to when the next source starts. It is zero for live or from-start requests,
     * and a failing non-live source updates it so the fallback source resumes near the same point.
     */
    private long resumeMs;
    /**
     * Saved wall-clock time for a live stream; the first READY state uses it once and then zeroes
     * it.
     */
    private long restoreLiveUtc;
    private boolean startFromBeginning;
    /**
     * Set on the first READY state. saveHistory does nothing before then, so a source that never
     * plays cannot overwrite a stored position.
     */
    private boolean hasPlayed;
    private boolean muted;
    /**
     * Volume restored on unmute; it outlives player rebuilds, so a new source starts at the same
     * level.
     */
    private float unmutedVolume = 1f;
    private int index;
    /**
     * Count of behind-live-window recoveries, reset by each acquire, so at most one rejoin is
     * tried before moving to another source.
     */
    private int liveRecoveries;
    /**
     * acquire, stopPlayback and onDestroy all increment this. Background work captures it and
     * drops its result when it no longer matches.
     */
    private volatile long generation;
    /**
     * Volatile because the network thread reads it in its cancellation checks.
     */
    private volatile boolean active;

    boolean showFloatingPlayer() {
        if (floating == null) floating = new FloatingPlayer(this);
        return floating.show();
    }

    void hideFloatingPlayer() {
        if (floating != null) { floating.hide(); floating = null; }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (floating != null) floating.configurationChanged();
    }
    boolean loading;
    boolean error;
    boolean stopped;
    String statusText = "Opening stream…";
    String diagnostic = "";
    /**
     * Delay before the first renew; acquire recomputes it from the lock's interval.
     */
    private long heartbeatMs = 45_000L;

    // Renews the playback lock while the same lease and generation are still current.
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!active || currentOwner == null) return;
            // Owner and generation are captured before leaving the main thread so the result can
            // be compared with whatever is current when it returns.
            String owner = currentOwner;
            long expected = generation;
            NETWORK.execute(() -> {
                try {
                    // The supplier lets renew give up once this lease has been superseded.
                    boolean renewed = sessions.renew(owner, () -> active && expected == generation);
                    main.post(() -> {
                        // A renew that returns after a new request or a stop belongs to a dead
                        // lease, so that lease is released instead of rescheduled.
                        if (!active || expected != generation || !owner.equals(currentOwner)) {
                            release(owner);
                        } else if (renewed) main.postDelayed(heartbeat, heartbeatMs);
                        else fail("Kayo could not renew this playback session.");
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        // An error is reported only while this lease is still current; otherwise a
                        // stale failure would overwrite a newer session's status.
                        if (active && expected == generation) fail("Kayo could not renew this playback session.");
                    });
                }
            });
        }
    };

    /**
     * Saves progress every 15 seconds while the service is active and has a player; the READY
     * handler starts and restarts it.
     */
    private final Runnable saveTick = new Runnable() {
        @Override public void run() {
            if (!active || player == null) return;
            saveHistory();
            main.postDelayed(this, 15_000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        current = this;
        active = true;
        api = new KayoApi(this);
        history = new PlaybackHistory(this);
        // Adapts the api object to the session manager. account refreshes credentials before
        // returning the user id, and the journal, clock and sleep function are handed to the
        // manager.
        sessions = new PlaybackSessions(new PlaybackSessions.Service() {
            @Override public String account() throws Exception {
                api.refresh();
                return api.userId();
            }
            @Override public JSONObject play(String asset) throws Exception {
                return api.playback(asset);
            }
            @Override public void close(String lock) throws Exception {
                api.releaseLock(lock);
            }
            @Override public String renew(String lock) throws Exception {
                return api.refreshLock(lock);
            }
        }, new PlaybackJournal(this), System::currentTimeMillis, Thread::sleep);
    }

    private void createSession(ExoPlayer candidate) {
        // The session activity intent carries the current request extras; single-top and
        // reorder-to-front bring an existing player screen forward instead of stacking a new one.
        Intent ui = new Intent(this, PlaybackActivity.class)
                .putExtras(request).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent launch = PendingIntent.getActivity(this, 0, ui,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession = new MediaSession.Builder(this, candidate).setSessionActivity(launch).build();
        addSession(mediaSession);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) { return mediaSession; }

    @Override
    public IBinder onBind(Intent intent) {
        // Only binds with the LOCAL action get the in-process binder; every other bind goes to the
        // media session service for controllers.
        return LOCAL.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    static final String PIP_BACK = "com.torbetro.paddock.PIP_BACK";
    static final String PIP_FORWARD = "com.torbetro.paddock.PIP_FORWARD";
    static final String PIP_TOGGLE = "com.torbetro.paddock.PIP_TOGGLE";
    static final String PIP_MUTE = "com.torbetro.paddock.PIP_MUTE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The four PIP actions act on the running player and return without touching the lease.
        if (intent != null && (PIP_BACK.equals(intent.getAction())
                || PIP_FORWARD.equals(intent.getAction())
                || PIP_TOGGLE.equals(intent.getAction())
                || PIP_MUTE.equals(intent.getAction()))) {
            // With nothing playing, the service stops itself unless an acquire is still loading.
            if (player == null || stopped) {
                if (!loading) stopSelf();
                return START_NOT_STICKY;
            }
            if (PIP_MUTE.equals(intent.getAction())) toggleMute();
            else if (PIP_TOGGLE.equals(intent.getAction())) {
                if (player.getPlayWhenReady()) player.pause(); else player.play();
            } else if (player.isCurrentMediaItemSeekable()) {
                // Seeks by 10 seconds. At 5,000 ms, back gives max(0, -5,000) = 0; forward near
                // the end is clamped to the duration when it is known, and a non-positive duration
                // leaves the target unclamped.
                long target = Math.max(0, player.getCurrentPosition()
                        + (PIP_BACK.equals(intent.getAction()) ? -10_000 : 10_000));
                long duration = player.getDuration();
                player.seekTo(duration > 0 ? Math.min(duration, target) : target);
            }
            notifyUi();
            return START_NOT_STICKY;
        }
        // Any other action goes to the media session service's default handling.
        if (intent == null || !OPEN.equals(intent.getAction())) return super.onStartCommand(intent, flags, startId);
        String asset = intent.getStringExtra("asset");
        if (asset == null || asset.isEmpty()) {
            if (player == null && !loading) stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated open of the asset already playing or loading is ignored unless it asks to
        // start from the beginning.
        if (asset.equals(request.getStringExtra("asset")) && (player != null || loading)
                && !intent.getBooleanExtra("fromStart", false)) return START_NOT_STICKY;
        history.opened(asset);
        active = true;
        stopped = false;
        // Saves the outgoing asset's position before request is replaced, since saveHistory keys
        // its entry by request's asset.
        saveHistory();
        request = new Intent(intent);
        title = intent.getStringExtra("title");
        if (title == null) title = "Formula 1";
        liveHint = intent.getBooleanExtra("live", false);
        // fromStart is kept in startFromBeginning and cleared in the stored copy, so intents built
        // later from request, such as the notification and session activity, carry false.
        startFromBeginning = intent.getBooleanExtra("fromStart", false);
        request.putExtra("fromStart", false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("opening", "Playback connection",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, PlaybackActivity.class).putExtras(request),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "opening");
        // Goes foreground under id 82 with an ongoing connecting notification while the lease is
        // acquired; onUpdateNotification cancels that id once the media notification takes over.
        startForeground(82, builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
                .setContentText("Connecting to Kayo…").setContentIntent(open).setOngoing(true).build());
        acquire();
        return START_NOT_STICKY;
    }

    /**
     * Reads the player's volume when a player exists; the muted field only matters between
     * players.
     */
    boolean isMuted() { return player != null ? player.getVolume() == 0 : muted; }

    void toggleMute() {
        if (player == null) return;
        float volume = player.getVolume();
        if (volume > 0) {
            unmutedVolume = volume;
            muted = true;
            player.setVolume(0);
        } else {
            muted = false;
            player.setVolume(unmutedVolume);
        }
    }

    /**
     * Runs the listener at once so a newly attached UI sees the current state without waiting for
     * a change.
     */
    void listen(Runnable listener) { listeners.add(listener); listener.run(); }
    void unlisten(Runnable listener) { listeners.remove(listener); }
    /**
     * Iterates over a copy so a listener may unlisten itself while it is being notified.
     */
    private void notifyUi() { for (Runnable listener : new ArrayList<>(listeners)) listener.run(); }
    private void setStatus(String text) { statusText = text; notifyUi(); }

    /**
     * Ignored while loading, so a second tap cannot start an overlapping acquire.
     */
    void retry() { if (!loading) acquire(); }

    /**
     * Saves history before the flags change, then bumps generation and clears every handler
     * callback so pending heartbeats, save ticks and posted results do nothing; the lease is
     * released on the network thread.
     */
    void stopPlayback() {
        hideFloatingPlayer();
        saveHistory();
        stopped = true;
        active = false;
        generation++;
        loading = false;
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        release(detachOwner());
        if (current == this) current = null;
        notifyUi();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    void disconnect(Runnable done) {
        stopPlayback();
        // Logout is queued after stopPlayback has queued the lease release, so the release is sent
        // first; done then runs on the main thread.
        NETWORK.execute(() -> {
            api.logout();
            main.post(done);
        });
    }

    /**
     * Ends any current lease and player and starts a fresh attempt under a new generation and a
     * random owner id.
     */
    protected void acquire() {
        if (!active) return;
        final long expected = ++generation;
        final String asset = request.getStringExtra("asset");
        // The previous owner is detached now, but it is released on the network thread just before
        // the new acquire is sent.
        final String superseded = detachOwner();
        releasePlayer();
        main.removeCallbacks(heartbeat);
        final String owner = UUID.randomUUID().toString();
        currentOwner = owner;
        loading = true;
        diagnostic = "";
        error = false;
        setStatus("Opening " + title + "…");
        // Live streams and from-start requests begin at zero; other requests resume at the saved
        // position.
        resumeMs = liveHint || startFromBeginning ? 0 : history.position(asset);
        restoreLiveUtc = liveHint && !startFromBeginning ? history.liveTime(asset) : 0;
        liveRecoveries = 0;
        hasPlayed = false;
        NETWORK.execute(() -> {
            try {
                releaseNow(superseded);
                if (!active || expected != generation) return;
                // The cancellation check lets the session manager abandon the request once it has
                // been superseded.
                JSONObject response = sessions.acquire(owner, asset,
                        () -> active && expected == generation);
                JSONObject lock = response.optJSONObject("PlaybackLock");
                // A lease that arrives after supersession is released at once on this thread.
                if (!active || expected != generation) {
                    releaseNow(owner);
                    return;
                }
                main.post(() -> {
                    // Checked again on the main thread, because a stop or a new acquire may have
                    // run while the post was queued.
                    if (!active || expected != generation) {
                        release(owner);
                        return;
                    }
                    loading = false;
                    details = response.optJSONArray("PlaybackDetails");
                    index = 0;
                    int interval = lock == null ? 60 : lock.optInt("UpdateLockIntervalSeconds", 60);
                    // Renews 15 seconds before the lock interval runs out, but never more often
                    // than every 15 s: 60 s gives 45,000 ms, and 20 s gives max(15,000, 5,000) =
                    // 15,000 ms.
                    heartbeatMs = Math.max(15_000L, (interval - 15) * 1000L);
                    if (details == null || details.length() == 0) {
                        fail("Kayo returned no playback sources.");
                    } else {
                        startSource();
                        // Heartbeats are scheduled only when the lock has a non-empty id.
                        if (lock != null && !lock.optString("LockId").isEmpty())
                            main.postDelayed(heartbeat, heartbeatMs);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (active && expected == generation) {
                        loading = false;
                        fail(apiDiagnostic(error));
                    }
                });
            }
        });
    }

    /**
     * Keeps messages that start with the service's own user-facing prefixes; any other exception
     * is reduced to its class name.
     */
    private String apiDiagnostic(Exception error) {
        String message = error.getMessage();
        return message != null && (message.startsWith("Kayo") || message.startsWith("Connect your Kayo"))
                ? message : "Playback request failed (" + error.getClass().getSimpleName() + ").";
    }

    /**
     * Builds a fresh player for details[index]. Any exception here, including a manifest or
     * licence URL that is not https, counts as a source failure and moves on to the next source.
     */
    private void startSource() {
        if (!active) return;
        releasePlayer();
        try {
            JSONObject source = details.getJSONObject(index);
            String manifest = source.getString("ManifestUrl");
            String license = source.getString("LaUrl");
            if (!"https".equals(Uri.parse(manifest).getScheme()) || !"https".equals(Uri.parse(license).getScheme())) {
                throw new IllegalArgumentException("Insecure source");
            }
            JSONObject token = source.optJSONObject("CdnToken");
            String cookieName = token == null ? "" : token.optString("Name");
            String cookieValue = token == null ? "" : token.optString("Value");
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent(api.userAgent);
            // Every request URI is rewritten to carry the CDN token.
            DataSource.Factory data = () -> new ResolvingDataSource(http.createDataSource(), spec ->
                    spec.withUri(Uri.parse(StreamUrls.withToken(spec.uri.toString(),
                            manifest, cookieName, cookieValue))));
            // These headers go only into the item built by CastMedia.item; the local data source
            // sets just the user agent.
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", api.userAgent);
            headers.put("X-BRAND", "KAYO");
            headers.put("X-DAZNID", api.userId());
            MediaItem item = CastMedia.item(source, headers, title);
            ExoPlayer candidate = new ExoPlayer.Builder(this).setSeekBackIncrementMs(10_000)
                    .setSeekForwardIncrementMs(10_000).setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                    .setHandleAudioBecomingNoisy(true).setWakeMode(C.WAKE_MODE_NETWORK)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(data)).build();
            // Carries the mute state over so switching sources does not unmute.
            candidate.setVolume(muted ? 0 : unmutedVolume);
            player = candidate;
            // The session is built on first use, or again after releasePlayer released it;
            // otherwise it is switched to the new player.
            if (mediaSession == null) createSession(candidate);
            else mediaSession.setPlayer(candidate);
            notifyUi();
            candidate.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) {
                    // Events from a player that has already been replaced are ignored.
                    if (!active || player != candidate) return;
                    // Falling behind the live window is retried once per acquire by jumping to the
                    // live edge; other errors, or a second fall, move to the next source.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && liveRecoveries++ < 1) {
                        setStatus("Rejoining the live stream…");
                        candidate.seekToDefaultPosition();
                        candidate.prepare();
                        candidate.play();
                    } else {
                        // Keeps the non-live position so the fallback source resumes there.
                        if (!candidate.isCurrentMediaItemLive() && candidate.getCurrentPosition() > 0) {
                            resumeMs = candidate.getCurrentPosition();
                        }
                        sourceFailed(mediaDiagnostic(error));
                    }
                }
                @Override public void onVolumeChanged(float volume) {
                    notifyUi();
                }
                @Override public void onIsPlayingChanged(boolean playing) { notifyUi(); }
                @Override public void onPlaybackStateChanged(int state) {
                    if (!active || player != candidate) return;
                    // At the end, the lease and player are released and the service leaves the
                    // foreground, but it stays alive so the user can replay.
                    if (state == Player.STATE_ENDED) {
                        saveHistory();
                        main.removeCallbacks(heartbeat);
                        main.removeCallbacks(saveTick);
                        release(detachOwner());
                        releasePlayer();
                        loading = false;
                        setStatus("Session finished · use player options to replay");
                        stopForeground(STOP_FOREGROUND_REMOVE);
                        return;
                    }
                    if (state != Player.STATE_READY) return;
                    boolean live = candidate.isCurrentMediaItemLive();
                    // Restores the saved live time once. The target comes from LiveResume.position
                    // using the saved time, the window start and the duration, and it is applied
                    // only when it is not negative.
                    if (live && restoreLiveUtc > 0) {
                        long wanted = restoreLiveUtc;
                        restoreLiveUtc = 0;
                        Timeline timeline = candidate.getCurrentTimeline();
                        if (!timeline.isEmpty() && candidate.isCurrentMediaItemSeekable()) {
                            Timeline.Window window = timeline.getWindow(
                                    candidate.getCurrentMediaItemIndex(), new Timeline.Window());
                            long target = LiveResume.position(wanted, window.windowStartTimeMs, candidate.getDuration());
                            if (target >= 0) candidate.seekTo(target);
                        }
                    }
                    setStatus(title + (live ? " • Live" : " • Playing"));
                    error = false;
                    notifyUi();
                    // Marks the source as played, clears the from-start flag so a later retry
                    // resumes instead, and restarts the 15 s save timer.
                    hasPlayed = true;
                    startFromBeginning = false;
                    saveHistory();
                    main.removeCallbacks(saveTick);
                    main.postDelayed(saveTick, 15_000L);
                }
            });
            setStatus("Opening " + title + " • source " + (index + 1) + "/" + details.length());
            candidate.setMediaItem(item);
            // The saved position is applied only to non-live requests.
            if (resumeMs > 0 && !liveHint) candidate.seekTo(resumeMs);
            candidate.prepare();
            candidate.play();
        } catch (Exception error) {
            sourceFailed("Invalid playback source (" + error.getClass().getSimpleName() + ").");
        }
    }

    private String mediaDiagnostic(PlaybackException error) {
        // Walks at most 12 levels of the cause chain and appends the code of the first HTTP
        // response error, giving for example "ERROR_CODE_IO_BAD_HTTP_STATUS / HTTP 403".
        StringBuilder value = new StringBuilder(error.getErrorCodeName());
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 12; depth++, cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                value.append(" / HTTP ")
                        .append(((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
                break;
            }
        }
        return value.toString();
    }

    /**
     * Records a detailed diagnostic, then tries the next source. With two sources, a failure at
     * index 0 starts index 1, and a failure there calls fail; the recursion depth is bounded by
     * the number of sources.
     */
    private void sourceFailed(String reason) {
        diagnostic = "Slipstream 0.4.0\nSession: " + title + "\nStage: video/licence\nSource: "
                + (index + 1) + "/" + (details == null ? 0 : details.length()) + "\nError: " + reason;
        if (details != null && ++index < details.length()) {
            setStatus("Trying another playback source…");
            startSource();
        } else {
            fail(reason);
        }
    }

    /**
     * Tears down the player, heartbeat and lease and leaves error set for the UI. The detailed
     * diagnostic from sourceFailed is kept when it already contains the reason.
     */
    private void fail(String reason) {
        releasePlayer();
        main.removeCallbacks(heartbeat);
        String owner = detachOwner();
        release(owner);
        loading = false;
        if (!diagnostic.contains(reason)) {
            diagnostic = "Slipstream 0.4.0\nSession: " + title + "\nError: " + reason;
        }
        setStatus("Playback failed: " + reason);
        error = true;
        notifyUi();
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * Closes the cast bridge first, then releases the media session together with the old player;
     * startSource builds a new session later. With no player, the session is left as it is.
     */
    private void releasePlayer() {
        if (casting != null) { casting.close(); casting = null; }
        ExoPlayer old = player;
        player = null;
        if (old != null) {
            if (mediaSession != null) {
                removeSession(mediaSession);
                mediaSession.release();
                mediaSession = null;
            }
            old.release();
            notifyUi();
        }
    }

    /**
     * Clearing the owner id makes any pending heartbeat or result for that owner treat itself as
     * stale.
     */
    private String detachOwner() {
        String owner = currentOwner;
        currentOwner = null;
        return owner;
    }

    /**
     * Blocks, so it runs only on the network thread. Failures are swallowed so a failed release
     * cannot stop a following acquire.
     */
    private void releaseNow(String owner) {
        if (owner == null) return;
        try { sessions.release(owner); } catch (Exception ignored) { }
    }

    /**
     * Queues the release on the network thread; null means no lease is held.
     */
    private void release(String owner) {
        if (owner == null) return;
        NETWORK.execute(() -> releaseNow(owner));
    }

    /**
     * Saves the position of whichever player is active, including a cast player. For live streams
     * it also stores the window start plus position as wall-clock time so a later open can rejoin,
     * and an unknown duration is saved as 0.
     */
    private void saveHistory() {
        Player current = playbackPlayer();
        if (!hasPlayed || current == null) return;
        long duration = current.getDuration();
        if (current.isCurrentMediaItemLive() && !current.getCurrentTimeline().isEmpty()) {
            Timeline.Window window = current.getCurrentTimeline()
                    .getWindow(current.getCurrentMediaItemIndex(), new Timeline.Window());
            if (window.windowStartTimeMs > 0) {
                history.liveTime(request.getStringExtra("asset"),
                        window.windowStartTimeMs + current.getCurrentPosition());
            }
        }
        history.save(request.getStringExtra("asset"),
                request.getStringExtra("rawTitle") == null ? title : request.getStringExtra("rawTitle"),
                current.isCurrentMediaItemLive(), request.getBooleanExtra("linear", false),
                current.getCurrentPosition(), duration > 0 ? duration : 0);
    }

    @Override
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        // Asks for the foreground while casting even when the session does not, then cancels the
        // connecting notification 82.
        super.onUpdateNotification(session, startInForegroundRequired || isCasting());
        getSystemService(NotificationManager.class).cancel(82);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Keeps running after the task is swiped away while casting or while the player is set to
        // play.
        if (isCasting() || (player != null && player.getPlayWhenReady())) return;
        stopSelf();
    }

    /**
     * Performs the same teardown as stopPlayback and also drops all listeners.
     */
    @Override public void onDestroy() {
        hideFloatingPlayer();
        saveHistory(); active = false; generation++;
        main.removeCallbacksAndMessages(null);
        releasePlayer(); release(detachOwner()); listeners.clear();
        if (current == this) current = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Lets same-process callers reach the service object directly.
     */
    final class LocalBinder extends Binder {
        PlaybackService get() { return PlaybackService.this; }
    }
}
