package com.b.t.s.android.maker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen in order, the one that is current, and how playback moves on from it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why playback moves on: the user asked for it, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** The track type of a feed entry, which is expanded into the feed's tracks. */
    static final String TYPE_PODCAST = "podcast";

    private static Random random = new Random();

    public String id;
    public String name;
    /** The assets folder that holds the playlist's asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /** Indexes of items in shuffled order; used while shuffleMode is SHUFFLE. */
    private int[] order;
    private int currentIndex = -1;

    /**
     * True when the array of track types holds a feed entry with a url in the array of files.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);

        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a fresh random sequence for the shuffles that follow.
     */
    public static synchronized void prepare() {
        random = new Random();
    }

    public synchronized void add(AudioItem item) {
        items.add(item);
        order = null;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id and the same tracks in the same places. Null matches nothing.
     */
    public synchronized boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        synchronized (other) {
            if (!TextUtils.equals(id, other.id) || items.size() != other.items.size()) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isSameAs(other.items.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The same playlist, shuffled into the same play order.
     */
    public synchronized boolean hasSameOrder(Playlist other) {
        return matches(other) && (other == this || Arrays.equals(playOrder(), other.playOrder()));
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Draws a new random play order, which starts with the current track.
     */
    public synchronized void shuffle() {
        final int n = items.size();

        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int t = order[i];

            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when the playlist
     * ends there (repeat OFF after its last track); the current index then stays. A track that
     * ends under ONE_TRACK plays again; ALL_TRACKS wraps round to the first track.
     */
    public synchronized int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex < 0) {
            currentIndex = playOrder()[0];
            return currentIndex;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        final int[] o = playOrder();
        int pos = positionOf(o, currentIndex) + 1;

        if (pos >= o.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = o[pos];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index. Before the first track
     * it wraps round to the last under ALL_TRACKS, else it stays on the first.
     */
    public synchronized int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final int[] o = playOrder();
        int pos = currentIndex < 0 ? 0 : positionOf(o, currentIndex) - 1;

        if (pos < 0) {
            pos = repeatMode == RepeatMode.ALL_TRACKS ? o.length - 1 : 0;
        }
        currentIndex = o[pos];
        return currentIndex;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        final int[] o = new int[items.size()];

        for (int i = 0; i < o.length; i++) {
            o[i] = i;
        }
        return o;
    }

    private static int positionOf(int[] o, int index) {
        for (int i = 0; i < o.length; i++) {
            if (o[i] == index) {
                return i;
            }
        }
        return 0;
    }
}
