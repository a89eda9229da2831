/*
 * Holds one immutable snapshot of a stream's SHOUTCAST status: six counts parsed from the page's
 * numeric fields and the song title. It also keeps one shared all-zero instance, which
 * ShoutcastFetchTask's callers receive after an error.
 */
package com.b.t.s.android.maker;

/**
 * The status of a live stream, as its SHOUTCAST server's page 7.html gives it.
 */
final class ShoutcastInfo {
    /**
     * All counts are 0, so this instance reads as offline with no listeners.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 0 when no source feeds the server (offline)
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Unlike the counts, the title is reached only through getDescription.
     */
    private final String description;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one instance that stands for "no info"; callers compare with it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the stream is playing, never null.
     */
    String getDescription() {
        return description;
    }
}
