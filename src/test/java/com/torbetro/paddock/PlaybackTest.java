/*
 * Plays Kayo titles through the app's screens and checks both the UI text and the player held by
 * PlaybackService.current, along with the lock set StandIns.kayo reports. play signs in and opens
 * a title from Watch, while scrub and onOverlay turn a share of the time bar or a drag on the
 * floating player into dp coordinates for host.touch. The two tests that make Kayo fail set a
 * static StandIns.kayo field and reset it in finally, so the rest of the run sees a working
 * service again.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.ui.DefaultTimeBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Set;

import stubs.Host;
import stubs.StandIns;

/** Playing Kayo streams: locks, failures, history, the controls, the floating player and screenshots. */
public class PlaybackTest extends AppTest {
    /**
     * Titles as Watch lists them, carrying the current year from KayoTest.year().
     */
    static final String REPLAY = "Formula 1 " + KayoTest.year() + " Japanese Grand Prix Practice 1 Replay";
    static final String LIVE = "Formula 1 " + KayoTest.year() + " Monaco Grand Prix Practice 3 Live";

    /**
     * The running playback service, or null once playback has been stopped.
     */
    PlaybackService service() { return PlaybackService.current; }

    void play(String title) throws Exception {
        signIn();
        act("Watch", title);
    }

    /**
     * A playing title holds exactly one Kayo lock; after 46 s the set differs but still has one
     * member, so the lock was renewed rather than added to, and stopping must release it and end
     * the service.
     */
    @Test public void playingHoldsALockThatIsRenewedAndReleasedOnStop() throws Exception {
        play(REPLAY);
        assertShows(REPLAY + " • Playing");
        Set<String> held = StandIns.kayo.locks();
        assertEquals(1, held.size());
        // The heartbeat renews after 45 s. Time passes a second at a time, as while watching, so the
        // player keeps its buffer; one leap would have it play 46 s at once and report itself stuck.
        for (int second = 0; second < 46; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.settle();
        }
        Set<String> renewed = StandIns.kayo.locks();
        assertEquals(1, renewed.size());
        assertNotEquals(held, renewed);
        showControls();
        act("Player options", "Stop watching");
        assertTrue(StandIns.kayo.locks().isEmpty());
        assertShows("The F1 collection");
        assertNull(service());
    }

    @Test public void theStreamLimitShowsKayosMessageAndRetryPlaysOnceASlotIsFree() throws Exception {
        // Two streams playing elsewhere push the account over Kayo's limit; finally resets the
        // shared count before the retry, so a slot is free.
        StandIns.kayo.elsewhere = 2;
        try {
            play(REPLAY);
            assertShows("Unable to play · Options to retry", "Playback failed: Kayo reports too many streams playing on this account.");
            act("Player options", "Copy error details");
            String copied = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
            // The copied report begins with the app name and version, then the session title, then
            // the error text.
            assertTrue(copied, copied.startsWith("Slipstream 0.4.0\nSession: " + REPLAY + "\nError: Kayo reports too many streams"));
        } finally {
            StandIns.kayo.elsewhere = 0;
        }
        act("Player options", "Retry stream");
        assertShows(REPLAY + " • Playing");
    }

    /** Drags the time bar's scrubber to a share of the duration. */
    void scrub(float share) throws Exception {
        showControls();
        DefaultTimeBar bar = Host.find(host.top().getWindow().getDecorView(), DefaultTimeBar.class);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float density = bar.getResources().getDisplayMetrics().density;
        // Screen pixels are divided by density because host.touch takes dp; left and width cover
        // only the bar's content area inside its padding.
        float left = (at[0] + bar.getPaddingLeft()) / density, width = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / density;
        // Starting 1 dp inside the left edge and moving width × share − 1 ends on the chosen
        // share: for a 300 dp bar and share 0.5 the finger goes from 1 to 150 dp, the middle.
        host.touch(left + 1, (at[1] + bar.getHeight() / 2f) / density, width * share - 1, 0, 1);
        host.settle();
    }

    @Test public void thePositionIsSavedAndContinueWatchingResumesItAndCanBeDismissed() throws Exception {
        play(REPLAY);
        scrub(0.5f);
        long position = service().player.getCurrentPosition();
        assertTrue(position > 25 * 60_000 && position < 35 * 60_000);
        showControls();
        act("Stop and close stream", "Home");
        // The label shows whole minutes by integer division, e.g. 1,845,000 ms gives 30m watched.
        assertShows("Continue watching", "RESUME · " + position / 60_000 + "m watched");
        act("RESUME · " + position / 60_000 + "m watched");
        assertShows(REPLAY + " • Playing");
        // Resuming must land within 5 s of the saved point.
        assertTrue(Math.abs(service().player.getCurrentPosition() - position) < 5_000);
        showControls();
        act("Stop and close stream", "Home", "Dismiss continue watching");
        assertFalse(shows("Continue watching"));
    }

    @Test public void aLongPressPlaysFromTheBeginningAndWatchingHistoryCanBeCleared() throws Exception {
        play(REPLAY);
        scrub(0.5f);
        showControls();
        // Play from the beginning ignores the saved halfway point, so playback starts within the
        // first 5 s; the resume entry still shows afterwards until history is cleared in Settings.
        act("Stop and close stream", "Watch", "@long " + REPLAY, "Play from the beginning");
        assertShows(REPLAY + " • Playing");
        assertTrue(service().player.getCurrentPosition() < 5_000);
        showControls();
        act("Stop and close stream", "Home");
        assertShows("Continue watching");
        act("Settings", "Clear watching history", "Clear", "Home");
        assertFalse(shows("Continue watching"));
    }

    @Test public void thePlayerStripOnHomeReturnsToThePlayerAndItsCrossStopsIt() throws Exception {
        play(REPLAY);
        act("@back");
        // Back from the player leaves a return strip on Home, found by its tag; its cross both
        // removes the strip and ends the service.
        assertNotNull(host.top().getWindow().getDecorView().findViewWithTag("player-return-strip"));
        act(REPLAY);
        assertTrue(host.top() instanceof PlaybackActivity);
        act("@back", "×");
        assertNull(host.top().getWindow().getDecorView().findViewWithTag("player-return-strip"));
        assertNull(service());
    }

    @Test public void theControlsPlaySeekScrubSpeedLockAndListTheStreamsTracks() throws Exception {
        play(REPLAY);
        showControls();
        act("Play or pause");
        assertFalse(service().player.getPlayWhenReady());
        act("Play or pause", "Forward ten seconds");
        assertTrue(service().player.getPlayWhenReady());
        long position = service().player.getCurrentPosition();
        act("Rewind ten seconds");
        // Rewinding must bring the position to about 10 s before the reading taken after the
        // forward seek, within 2 s.
        assertTrue(Math.abs(position - 10_000 - service().player.getCurrentPosition()) < 2_000);
        act("@double-touch 350 100");
        // The double touch at dp 350, 100 must bring playback back to no more than 2 s short of
        // the pre-rewind reading.
        assertTrue(service().player.getCurrentPosition() > position - 2_000);
        scrub(0.25f);
        // A quarter of the bar must sit within 3 minutes of the 15-minute mark.
        assertTrue(Math.abs(service().player.getCurrentPosition() - 15 * 60_000) < 3 * 60_000);
        showControls();
        act("Playback settings", "Playback speed", "1.5×");
        assertEquals(1.5f, service().player.getPlaybackParameters().speed, 0.01f);
        act("Playback settings", "Audio / commentary");
        assertShows("Audio track", "Auto · Recommended", "Track 1 · 1 channels · Selected");
        act("Track 1 · 1 channels · Selected", "Playback settings", "Video quality");
        assertShows("Video quality", "Auto · Recommended");
        act("Close", "Toggle fullscreen");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.top().getRequestedOrientation());
        act("Toggle fullscreen", "Player options", "Lock controls · tap video to unlock");
        // Locked controls hide the play control until the video is touched.
        assertFalse(shows("[Play or pause]"));
        act("@touch 200 60");
        assertShows("[Play or pause]");
    }

    @Test public void aLiveStreamGoesLiveAndListsItsSubtitles() throws Exception {
        play(LIVE);
        assertShows(LIVE + " • Live");
        assertTrue(service().player.isCurrentMediaItemLive());
        showControls();
        act("Rewind ten seconds", "Rewind ten seconds");
        // Distance behind the live edge, as content duration minus position, after two rewinds; Go
        // live must shrink it.
        long behind = service().player.getContentDuration() - service().player.getCurrentPosition();
        showControls();
        act("Go live");
        assertTrue(service().player.getContentDuration() - service().player.getCurrentPosition() < behind);
        showControls();
        act("Playback settings", "Subtitles");
        assertShows("Off", "English");
        act("English");
        // Choosing English must leave text tracks enabled in the track selection.
        assertFalse(service().player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT));
    }

    /** The floating player's window. */
    WindowManager.LayoutParams overlay() {
        for (View window : host.windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Only an application overlay wider than 100 dp counts as the player; narrower overlay
            // windows are passed over, and null means no player window remains.
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && params.width > Ui.dp(window.getContext(), 100)) return params;
        }
        return null;
    }

    /** A finger on the floating player, left of its centre where no button is, moved by dx, dy (dp). */
    void onOverlay(float dx, float dy, int taps) {
        WindowManager.LayoutParams window = overlay();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        host.touch((window.x + window.width / 2f) / density - 70, (window.y + window.height / 2f) / density, dx, dy, taps);
        host.settle();
    }

    /**
     * The overlay menu counts as open while Mute or Unmute shows; only otherwise is the player
     * tapped once, so calling this again leaves an open menu as it is.
     */
    void overlayMenu() { if (!shows("[Mute]") && !shows("[Unmute]")) onOverlay(0, 0, 1); }

    @Test public void theFloatingPlayerTakesOverWithWorkingButtonsSnapStashResizeReturnAndDismiss() throws Exception {
        play(REPLAY);
        showControls();
        act("Picture in picture");
        // Picture in picture sends the overlay permission screen and moves the player into a
        // floating window over the main activity.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastSent().getAction());
        assertNotNull(overlay());
        assertTrue(host.top() instanceof MainActivity);
        overlayMenu();
        act("Pause");
        assertFalse(service().player.getPlayWhenReady());
        overlayMenu();
        act("Play");
        assertTrue(service().player.getPlayWhenReady());
        overlayMenu();
        act("Mute");
        assertTrue(service().isMuted());
        overlayMenu();
        long position = service().player.getCurrentPosition();
        act("Forward 10 seconds");
        assertTrue(service().player.getCurrentPosition() > position + 8_000);
        overlayMenu();
        act("Floating player settings");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastSent().getAction());
        act("@return");
        // A drag up and left snaps the window to 8 dp from the left edge; a further 200 dp left
        // leaves it partly off screen with a negative x, and a tap brings it back to 8 dp.
        onOverlay(-150, -200, 1);
        assertEquals(Ui.dp(RuntimeEnvironment.getApplication(), 8), overlay().x);
        onOverlay(-200, 0, 1);
        assertTrue(overlay().x < 0);
        onOverlay(0, 0, 1);
        assertEquals(Ui.dp(RuntimeEnvironment.getApplication(), 8), overlay().x);
        int small = overlay().width;
        // A double tap enlarges the window.
        onOverlay(0, 0, 2);
        assertTrue(overlay().width > small);
        overlayMenu();
        act("Return to full player");
        assertTrue(host.top() instanceof PlaybackActivity);
        assertNull(overlay());
        // Leaving the full player with home brings the floating window back.
        act("@home");
        assertNotNull(overlay());
        act("@return");
        WindowManager.LayoutParams window = overlay();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        int[] screen = {RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels};
        // The finger starts 70 dp left of the centre, so adding 70 cancels that offset and the
        // drag ends at the screen's horizontal middle, 80 dp above its bottom edge, where
        // releasing dismisses the player and stops the service.
        onOverlay((screen[0] / 2f - window.x - window.width / 2f) / density + 70,
                (screen[1] - Ui.dp(RuntimeEnvironment.getApplication(), 80) - window.y - window.height / 2f) / density, 1);
        assertNull(overlay());
        assertNull(service());
    }

    @Test public void playerOptionsSavesAScreenshotToPictures() throws Exception {
        play(REPLAY);
        showControls();
        act("Player options", "Save player screenshot · video hidden");
        assertEquals("Player screenshot saved · Pictures/Slipstream", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        try (android.database.Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The last image row is the screenshot: under the folder named in the toast, no longer
            // pending, and backed by a non-empty file.
            assertTrue(rows.moveToLast());
            assertEquals("Pictures/Slipstream", rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)));
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
            assertTrue(new File(rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))).length() > 0);
        }
    }

    @Test public void aLeaseLeftOpenIsClosedFromTheJournalBeforeTheNextPlay() throws Exception {
        play(REPLAY);
        Set<String> leftOpen = StandIns.kayo.locks();
        assertEquals(1, leftOpen.size());
        // Stopping while Kayo cannot be reached leaves the lease open, as a killed run does.
        StandIns.kayo.available = false;
        try {
            showControls();
            act("Player options", "Stop watching");
        } finally {
            StandIns.kayo.available = true;
        }
        // Stopping while unreachable leaves Kayo's lock set unchanged.
        assertEquals(leftOpen, StandIns.kayo.locks());
        // Playing another title first closes the journaled lease, so exactly one lock remains and
        // it is not the old one.
        act("Formula 1 " + KayoTest.year() + " Japanese Grand Prix Practice 2 Replay");
        Set<String> now = StandIns.kayo.locks();
        assertEquals(1, now.size());
        assertFalse(now.containsAll(leftOpen));
    }
}
