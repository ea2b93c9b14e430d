/*
 * Checks the rules beneath playback and updates with direct calls, run under Robolectric for the
 * Android classes: CDN token placement, watch history, playback locks, Kayo error messages, media
 * items, live resume, update verification and install results. The lock test replaces Kayo and the
 * lock journal with the in-memory Fake, whose queued play results, optional close failure and
 * fixed clock let each retry and cleanup path be forced in a set order.
 */
package com.torbetro.paddock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules playback and updates rest on: signing, history, locks, sources, live resume and verification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * The token goes only on https URLs whose host is the manifest's host or a subdomain of it; a
     * host merely ending in the same letters gets nothing, nor does plain http. The value is
     * URL-encoded (a+b becomes a%2Bb), joined with & to an existing query ahead of any fragment,
     * and skipped when the parameter is already present.
     */
    @Test public void onlyTheAuthenticatedHostAndItsSubdomainsGetTheCdnToken() {
        String manifest = "https://cdn.example.com/live/m.mpd";
        assertEquals("https://a.cdn.example.com/s.m4s?hdnts=a%2Bb", StreamUrls.withToken("https://a.cdn.example.com/s.m4s", manifest, "hdnts", "a+b"));
        assertEquals("https://xcdn.example.com/s.m4s", StreamUrls.withToken("https://xcdn.example.com/s.m4s", manifest, "hdnts", "t"));
        assertEquals("http://cdn.example.com/s.m4s", StreamUrls.withToken("http://cdn.example.com/s.m4s", manifest, "hdnts", "t"));
        assertEquals("https://cdn.example.com/s?x=1&hdnts=t#f", StreamUrls.withToken("https://cdn.example.com/s?x=1#f", manifest, "hdnts", "t"));
        assertEquals("https://cdn.example.com/s?hdnts=old", StreamUrls.withToken("https://cdn.example.com/s?hdnts=old", manifest, "hdnts", "t"));
        assertEquals("https://cdn.example.com/s", StreamUrls.withToken("https://cdn.example.com/s", manifest, "", "t"));
    }

    /**
     * Completion hinges on time left: at 3,584,000 of 3,600,000 ms, 16 s remain and the point is
     * kept, while at 3,585,000 only 15 s remain, so the item counts as complete and its resume
     * position drops to 0.
     */
    @Test public void historyKeepsResumePointsUntilNearTheEndAndForgetsADismissalOnReopening() {
        PlaybackHistory history = new PlaybackHistory(RuntimeEnvironment.getApplication());
        history.save("a", "Race", false, false, 3_584_000, 3_600_000);
        assertFalse(history.complete());
        assertEquals(3_584_000, history.position("a"));
        history.save("a", "Race", false, false, 3_585_000, 3_600_000);
        assertTrue(history.complete());
        assertEquals(0, history.position("a"));
        // The entry saved with both flags true and no duration reports 0 as the last position even
        // though 50,000 ms were saved.
        history.save("b", "Live", true, true, 50_000, 0);
        assertEquals(0, history.lastPosition());
        history.dismiss();
        assertTrue(history.dismissed());
        // Opening an item clears an earlier dismissal of Continue watching.
        history.opened("b");
        assertFalse(history.dismissed());
        history.liveTime("b", 0);
        assertEquals(0, history.liveTime("b"));
    }

    /** A Kayo and a journal held in memory, so the lock rules can be driven directly. */
    static final class Fake implements PlaybackSessions.Service, PlaybackSessions.Store {
        /**
         * Queued play results, taken from the front: an Exception is thrown, anything else becomes
         * the LockId in the reply.
         */
        final List<Object> plays = new ArrayList<>();
        /**
         * Lock ids that close received without failing.
         */
        final List<String> closed = new ArrayList<>();
        PlaybackSessions.State state = new PlaybackSessions.State();
        /**
         * When set, close throws it instead of recording the id.
         */
        KayoServiceException closeFails;
        /**
         * Clock reading handed to PlaybackSessions; waits are only recorded, so this value stays
         * put for the whole test.
         */
        long now = 100_000;

        @Override public JSONObject play(String assetId) throws Exception {
            Object next = plays.remove(0);
            if (next instanceof Exception) throw (Exception) next;
            return new JSONObject().put("PlaybackLock", new JSONObject().put("LockId", next));
        }
        @Override public void close(String lockId) throws Exception { if (closeFails != null) throw closeFails; closed.add(lockId); }
        /**
         * A renewed lock is the old id with a prime appended, so a renewal shows in the stored
         * lease.
         */
        @Override public String renew(String lockId) { return lockId + "'"; }
        @Override public String account() { return "user"; }
        /**
         * read and write hand over new State objects built from the argument rather than the held
         * instance itself.
         */
        @Override public PlaybackSessions.State read() { return new PlaybackSessions.State(state); }
        @Override public void write(PlaybackSessions.State value) { state = new PlaybackSessions.State(value); }
    }

    /**
     * A stream limit is retried only soon after this client closed a lease: the first acquire has
     * closed nothing and fails at once. Acquiring for two first closes the journaled L1, then the
     * two stream limits are retried after waits of 750 and then 1500 ms before L2 is granted as
     * the only lease.
     */
    @Test public void playsRetryAStreamLimitOnlySoonAfterOwnClosesAndCleanUpFirst() throws Exception {
        Fake kayo = new Fake();
        List<Long> waits = new ArrayList<>();
        PlaybackSessions sessions = new PlaybackSessions(kayo, kayo, () -> kayo.now, waits::add);
        kayo.plays.add(new KayoServiceException(409, "StreamLimit"));
        try { sessions.acquire("one", "asset", () -> true); fail("No recent close, so no retry"); }
        catch (KayoServiceException expected) { assertTrue(expected.streamLimit()); }
        kayo.plays.add("L1");
        sessions.acquire("one", "asset", () -> true);
        kayo.plays.addAll(List.of(new KayoServiceException(409, "StreamLimit"), new KayoServiceException(409, "StreamLimit"), "L2"));
        sessions.acquire("two", "asset", () -> true);
        assertEquals(List.of("L1"), kayo.closed);
        assertEquals(List.of(750L, 1500L), waits);
        assertEquals("L2", kayo.state.leases.get(0).id);
        assertTrue(sessions.renew("two", () -> true));
        assertEquals("L2'", kayo.state.leases.get(0).id);
        assertFalse(sessions.renew("nobody", () -> true));
        // A close answered with LockNotFound counts as done, so the lease still leaves the
        // journal.
        kayo.closeFails = new KayoServiceException(404, "LockNotFound");
        sessions.release("two");
        assertTrue(kayo.state.leases.isEmpty());
        kayo.plays.add("L3");
        sessions.acquire("three", "asset", () -> true);
        // Any other failed close keeps the lease in the journal and reports the HTTP status.
        kayo.closeFails = new KayoServiceException(503, "");
        try { sessions.release("three"); fail("An unconfirmed close must be reported"); }
        catch (IOException expected) { assertTrue(expected.getMessage().contains("(HTTP 503)")); }
        assertEquals(1, kayo.state.leases.size());
    }

    @Test public void kayoErrorsNameTheirCauseInMessagesThatBeginWithKayo() {
        KayoServiceException limit = new KayoServiceException(409, "StreamLimit");
        assertTrue(limit.streamLimit() && !limit.missingLock());
        assertTrue(new KayoServiceException(404, "LockNotFound").missingLock());
        assertTrue(limit.getMessage().startsWith("Kayo"));
        assertEquals("Kayo request failed (HTTP 500).", new KayoServiceException(500, "").getMessage());
    }

    /**
     * The MIME type follows the manifest address's extension regardless of case and query, so
     * manifest.MPD?x=1 maps to DASH, .m3u8 to HLS and an unknown extension to none. Each put
     * changes the same source object, so later calls reuse its other fields.
     */
    @Test public void sourcesBecomeMediaItemsTypedByTheirAddressWithTheLicenceHeaders() throws Exception {
        JSONObject source = new JSONObject().put("ManifestUrl", "https://cdn.example.com/live/manifest.MPD?x=1").put("LaUrl", "https://lic.example.com/wv");
        MediaItem item = CastMedia.item(source, Collections.singletonMap("X-BRAND", "KAYO"), "Race");
        assertEquals(MimeTypes.APPLICATION_MPD, item.localConfiguration.mimeType);
        assertEquals(C.WIDEVINE_UUID, item.localConfiguration.drmConfiguration.scheme);
        assertEquals("KAYO", item.localConfiguration.drmConfiguration.licenseRequestHeaders.get("X-BRAND"));
        assertEquals("Race", item.mediaMetadata.title.toString());
        assertEquals(MimeTypes.APPLICATION_M3U8, CastMedia.item(source.put("ManifestUrl", "https://c/x.m3u8"), Collections.emptyMap(), "t").localConfiguration.mimeType);
        assertNull(CastMedia.item(source.put("ManifestUrl", "https://c/x.wav").put("LaUrl", ""), Collections.emptyMap(), "t").localConfiguration.mimeType);
    }

    /**
     * The seek is the first argument minus the window start: 1,030,000 − 1,000,000 = 30,000,
     * inside the 60,000 given third. Before the start, past start plus 60,000 (1,060,001), with an
     * unset start or a first argument of 0, the result is -1 for no seek.
     */
    @Test public void liveResumeSeeksOnlyToATimeTheWindowStillHolds() {
        assertEquals(30_000, LiveResume.position(1_030_000, 1_000_000, 60_000));
        assertEquals(-1, LiveResume.position(999_999, 1_000_000, 60_000));
        assertEquals(-1, LiveResume.position(1_060_001, 1_000_000, 60_000));
        assertEquals(-1, LiveResume.position(1_030_000, C.TIME_UNSET, 60_000));
        assertEquals(-1, LiveResume.position(0, 1_000_000, 60_000));
    }

    /**
     * Only https on the default port, the expected host and the downloads path, with no fragment,
     * passes; each bad address must throw IOException.
     */
    @Test public void updatesAreVerifiedBySizeAndHashFromTheDownloadsPathOnly() throws Exception {
        UpdateActivity.validateUrl("https://downloads.example/downloads/slipstream/a.apk");
        for (String bad : new String[]{"http://downloads.example/downloads/slipstream/a.apk", "https://downloads.example:8443/downloads/slipstream/a.apk",
                "https://evil.example/downloads/slipstream/a.apk", "https://downloads.example/other/a.apk", "https://downloads.example/downloads/slipstream/a.apk#x"})
            try { UpdateActivity.validateUrl(bad); fail(bad); } catch (IOException expected) { }
        byte[] apk = "apk".getBytes();
        // Does not match the bytes, so copying with it ends in the verification error.
        String sha = "0a7f03df44bc2b9ad0e9f8b4b14b8b1f2a05e7a1b5e0c0e7e1b8d7b8c6d5e4f3";
        List<Integer> progress = new ArrayList<>();
        String real = hex(java.security.MessageDigest.getInstance("SHA-256").digest(apk));
        // The expected hash is given in upper case and still accepted, and a full copy of the
        // declared 3 bytes reports progress once, at 100.
        UpdateActivity.copyVerified(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), 3, real.toUpperCase(), progress::add);
        assertEquals(List.of(100), progress);
        // Each row is declared size, hash and expected message: 2 declared for 3 read is a size
        // mismatch, 4 means the stream ended early, a wrong digest fails verification and a
        // non-hex hash is rejected as invalid.
        for (Object[] wrong : new Object[][]{{2L, real, "Update size mismatch"}, {4L, real, "Incomplete download"}, {3L, sha, "Update verification failed"}, {3L, "x", "Invalid update information"}})
            try { UpdateActivity.copyVerified(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), (long) wrong[0], (String) wrong[1], p -> { }); fail(); }
            catch (IOException expected) { assertEquals(wrong[2], expected.getMessage()); }
    }

    /**
     * Success and user abort get their own wording; other statuses show their number with the
     * installer's message, and an intent with no status reads as status 1, the value of
     * STATUS_FAILURE.
     */
    @Test public void installResultsReadAsSuccessCancellationOrTheStatusWithItsDetail() {
        assertTrue(InstallResultActivity.message(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).startsWith("The update is installed"));
        assertTrue(InstallResultActivity.message(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)).startsWith("Installation was cancelled"));
        String failure = InstallResultActivity.message(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        assertTrue(failure.contains("(status 5)") && failure.contains("conflict"));
        assertTrue(InstallResultActivity.message(new Intent()).contains("(status 1)"));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff maps each byte to 0–255, so it prints as exactly two lowercase digits;
        // a byte of −1 gives ff.
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
