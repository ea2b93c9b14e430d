package com.torbetro.paddock;

/** Where in a live window a saved wall-clock time now lies. */
final class LiveResume {
    /**
     * The offset of the wanted UTC time from the window start, which lies within the window. An
     * unknown time, window or duration, or a time the window no longer (or does not yet) hold,
     * gives -1 so that no seek is made.
     */
    static long position(long wantedUtc, long windowStartMs, long durationMs) {
        if (wantedUtc <= 0 || windowStartMs <= 0 || durationMs <= 0) return -1;
        long offset = wantedUtc - windowStartMs;
        return offset < 0 || offset > durationMs ? -1 : offset;
    }
}
