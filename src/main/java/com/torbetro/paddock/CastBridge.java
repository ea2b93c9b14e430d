package com.torbetro.paddock;

import android.app.Activity;

import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Hands playback between the phone's player and a Cast device. It owns the CastPlayer, and the
 * service's local player stays prepared underneath so that playback can return to it.
 */
final class CastBridge implements SessionAvailabilityListener {
    private final PlaybackService service;
    private final CastContext context;
    private final CastPlayer caster;
    private boolean active;
    private String device = "TV";

    CastBridge(PlaybackService service, CastContext context) {
        this.service = service;
        this.context = context;
        caster = new CastPlayer(context);
        caster.setSessionAvailabilityListener(this);
        if (caster.isCastSessionAvailable()) onCastSessionAvailable();
    }

    /** The player in charge: the cast player while a session is live, else the phone's. */
    Player player() { return active ? caster : service.player; }

    boolean active() { return active; }

    String device() { return device; }

    void choose(Activity activity) { CastUi.chooser(activity, context.getMergedSelector()); }

    /** A session started: the TV takes the current item from the phone's position, and the phone pauses. */
    @Override public void onCastSessionAvailable() {
        active = true;
        CastSession session = context.getSessionManager().getCurrentCastSession();
        String name = session == null || session.getCastDevice() == null ? "TV" : session.getCastDevice().getFriendlyName();
        if (!name.equals(device)) { device = name; service.castUiChanged(); }
        ExoPlayer local = service.player;
        MediaItem item = local == null ? null : local.getCurrentMediaItem();
        if (item != null) {
            // A live item starts at the TV's live edge; anything else where the phone was.
            caster.setMediaItem(item, local.isCurrentMediaItemLive() ? C.TIME_UNSET : local.getCurrentPosition());
            caster.setPlayWhenReady(local.getPlayWhenReady());
            caster.prepare();
            local.pause();
        }
        service.castStateChanged(caster);
    }

    /** The session ended: the phone resumes at the TV's position. */
    @Override public void onCastSessionUnavailable() {
        long position = caster.getCurrentPosition();
        boolean playing = caster.getPlayWhenReady();
        active = false;
        ExoPlayer local = service.player;
        if (local != null) {
            if (!local.isCurrentMediaItemLive()) local.seekTo(position);
            local.setPlayWhenReady(playing);
        }
        service.castStateChanged(local);
    }

    /** Ends any session and releases the cast player. */
    void close() {
        caster.setSessionAvailabilityListener(null);
        if (active) context.getSessionManager().endCurrentSession(true);
        active = false;
        caster.release();
    }
}
