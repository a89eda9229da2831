/*
 * Holds an ordered list of AudioItems with a current index and works out the next and previous
 * track under the shuffle and repeat modes; the methods here touch items, order and currentIndex
 * only while holding the Playlist's lock. PlaylistExpander builds a Playlist from a screen's
 * string arrays, fetching RSS feeds for podcast entries, and PlaylistFile writes it to and reads
 * it from JSON in the app's private files. A typical path: the expander adds entries, build
 * returns the playlist, PlaylistFile saves it, and a later load followed by readPlaylist restores
 * it. Both helpers keep a volatile state that another thread can set to CANCELLED to stop work
 * between steps.
 */
package com.b.t.s.android.maker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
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

    /**
     * Shared by every playlist's shuffle; prepare swaps in a new instance.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    /** The assets folder that holds the playlist's asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Insertion order is the sequential play order; currentIndex, order and the adapter's
     * positions are all indexes into this list.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** Indexes of items in shuffled order; used while shuffleMode is SHUFFLE. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1, and advance
     * from -1 starts at the head of the play order.
     */
    private int currentIndex = -1;

    /**
     * True when the array of track types holds a feed entry with a url in the array of files.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);

        // Walks only as far as the shorter array, so a type without a matching file entry is
        // ignored.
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
        // The cached shuffle is dropped because its length no longer matches; the next playOrder
        // under SHUFFLE draws a fresh one.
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
        // Example: with 3 items, both setCurrentIndex(5) and setCurrentIndex(-2) leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching while there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first match; TextUtils.equals treats two nulls as equal, so a null uri finds the
     * first item whose uri is null.
     */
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
        // Also locks other, so its items can't change mid-comparison; this playlist's lock is
        // already held by the synchronized method.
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
        // Under SEQUENTIAL both sides build the identity order, so matching playlists always
        // compare equal; under SHUFFLE each side may draw its order here if none is cached.
        return matches(other) && (other == this || Arrays.equals(playOrder(), other.playOrder()));
    }

    /**
     * Reference identity only, unlike matches, which compares ids and tracks.
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Draws a new random play order, which starts with the current track.
     */
    public synchronized void shuffle() {
        final int n = items.size();

        // With no items the order is empty and all three loops do nothing.
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position from the end swaps with a random j in 0..i, so every
        // permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int t = order[i];

            order[i] = order[j];
            order[j] = t;
        }
        // Brings the current track to position 0 so advance carries on from it; with currentIndex
        // -1 nothing matches and the drawn order stays. Example: order {2,0,1} with current 1
        // becomes {1,0,2}.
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
        // No current track yet: starts at the head of the play order, which under SHUFFLE is
        // whatever shuffle put first; the reason and repeat mode play no part.
        if (currentIndex < 0) {
            currentIndex = playOrder()[0];
            return currentIndex;
        }
        // Only a finished track repeats; a manual skip under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        final int[] o = playOrder();
        // Works on positions in the play order, not item indexes: under SHUFFLE with order {2,0,1}
        // and current 0, pos becomes 2 and the next track is item 1.
        int pos = positionOf(o, currentIndex) + 1;

        // Past the end, OFF and ONE_TRACK stop with -1 and leave currentIndex; ALL_TRACKS wraps.
        // Example: three sequential tracks, current 2, pos 3, so -1 unless ALL_TRACKS, which gives
        // 0.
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
        // Without a current track it takes the head of the order, else one position back. Example:
        // sequential with current 0 gives pos -1, so ALL_TRACKS yields the last index and any
        // other mode stays on 0; unlike advance it never returns -1 for a non-empty list.
        int pos = currentIndex < 0 ? 0 : positionOf(o, currentIndex) - 1;

        if (pos < 0) {
            pos = repeatMode == RepeatMode.ALL_TRACKS ? o.length - 1 : 0;
        }
        currentIndex = o[pos];
        return currentIndex;
    }

    /**
     * May write order, so it is called only from synchronized methods. Under SHUFFLE the cached
     * order is reused until its length stops matching the item count, and callers receive that
     * cached array itself; under SEQUENTIAL a fresh 0..n-1 array is built on every call.
     */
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

    /**
     * Linear search for index in o; an index that isn't there yields position 0, the head of the
     * order.
     */
    private static int positionOf(int[] o, int index) {
        for (int i = 0; i < o.length; i++) {
            if (o[i] == index) {
                return i;
            }
        }
        return 0;
    }

    /** Texts about the playlist, carried from one expansion to the next and kept in its file. */
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String copyright;
    public String language;
    public String version;
    /** The track type of the entries whose type is empty. */
    public String defaultTrackType;
    /** The entries the playlist was built from: file urls, titles, descriptions and track types. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] types;

    /**
     * Loads and saves a playlist in a file of the app's files, together with the time it was
     * saved. A load or save is cancelled by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the one-argument constructor; save needs it, while load leaves it untouched.
         */
        private Playlist playlist;
        /**
         * Filled by load and consumed by readPlaylist, so readPlaylist must follow a load that
         * parsed the file.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; readPlaylist then makes the playlist from it. A
         * missing file throws FileNotFoundException, a file that can't be read IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Does nothing if already CANCELLED; the file still opens, but the read loop then
            // stops before its first read and json is never parsed.
            moveTo(LoaderState.RUNNING);
            final StringBuilder text = new StringBuilder();
            final char[] buffer = new char[4096];

            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                // The cancel check runs before every 4096-char read, so a cancel stops the copy
                // between chunks and leaves json and timestamp unset.
                for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp key fails here with a JSONException, which the
                    // catch below turns into an IOException after marking FAILED.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.DONE);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // shuffleMode, repeatMode and the entry arrays are not in the file, so the loaded
            // playlist gets the defaults and null arrays.
            final Playlist p = new Playlist();

            try {
                // save leaves out keys whose value was null, so every text is read with a null
                // fallback and comes back null when absent.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.copyright = json.optString("copyright", null);
                p.language = json.optString("language", null);
                p.version = json.optString("version", null);
                p.defaultTrackType = json.optString("defaultTrackType", null);
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    // source holds an AudioItem.Source constant name as save wrote it; a name
                    // valueOf doesn't know throws IllegalArgumentException, which the catch below
                    // rethrows as IOException.
                    p.add(new AudioItem(AudioItem.Source.valueOf(item.getString("source")),
                            item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null)));
                }
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
            return p;
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing file of this name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    "UTF-8")) {
                final JSONArray items = new JSONArray();
                // Holds the playlist's lock only while copying its items, so the list can't change
                // mid-copy.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                                .put("title", item.title).put("description", item.description));
                    }
                }
                // Stamped just before writing, so the file records the time of this save, which
                // load reads back.
                timestamp = System.currentTimeMillis();
                // org.json's put drops a key whose value is null, which is why readPlaylist needs
                // its null fallbacks.
                writer.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("imageUrl", playlist.imageUrl)
                        .put("copyright", playlist.copyright).put("language", playlist.language)
                        .put("version", playlist.version).put("defaultTrackType", playlist.defaultTrackType)
                        .put("items", items).toString());
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel, which comes from another thread, stays. */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Builds a playlist from the entries of a screen's four arrays: files, titles, descriptions
     * and track types. A plain track becomes one item. A podcast entry, an RSS feed, becomes one
     * item per episode when addTracks fetches it; withResources, which runs on the screen's
     * thread, leaves it out.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        /** The assets folder of the playlist's tracks, then the playlist, as in "Audio458515/playlist_1". */
        public String key;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String copyright;
        public String language;
        public String version;
        public String defaultTrackType;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] types;
        /**
         * Gathered by add in entry order, each feed's episodes in feed order; build copies them
         * into the playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread reaches the loops in add and addEpisodes.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The playlist of a screen: its id is the screen's class name. */
        public PlaylistExpander(Context context) {
            // For a screen such as Audio458515 the id is its full class name, and build takes the
            // folder "Audio458515" from it when key gives none.
            this(context.getClass().getName(), null);
        }

        /**
         * Adds the entries without fetching, so podcast entries add nothing and state stays
         * PENDING; the titles, descriptions and types arrays must be at least as long as files.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            final Resources res = context.getResources();

            add(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
                    res.getStringArray(typesRes), false);
            return this;
        }

        /** Adds the entries, fetching each podcast feed; a feed that can't be read fails the build. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Goes RUNNING then DONE, except that a cancel or a failed feed stays, since moveTo
            // keeps those.
            moveTo(PlaylistFile.LoaderState.RUNNING);
            add(files, titles, descriptions, types, true);
            moveTo(PlaylistFile.LoaderState.DONE);
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expansion was cancelled. */
        public Playlist build() {
            // An expander filled only by withResources is still PENDING and builds normally.
            if (isCancelled() || state == PlaylistFile.LoaderState.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            // the assets folder: the first part of the key, else the screen's name, the end of the id
            final int slash = key == null ? -1 : key.indexOf('/');

            playlist.id = id;
            playlist.name = name;
            // Example: key "Audio458515/playlist_1" gives folder "Audio458515"; with a null key or
            // one whose slash is at position 0 or absent, the folder is the text after the id's
            // last dot, or the whole id when it has no dot.
            playlist.folder = slash > 0 ? key.substring(0, slash)
                    : id == null ? null : id.substring(id.lastIndexOf('.') + 1);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.language = language;
            playlist.version = version;
            playlist.defaultTrackType = defaultTrackType;
            // The playlist gets the same array references as the last add call, not copies.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            // Each track goes through Playlist.add, so any cached shuffle order is cleared.
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        /**
         * Replaces the stored entry arrays with these, so after a second call only the latest
         * arrays are kept while tracks from both calls stay. The loop stops early on a cancel or a
         * failed feed.
         */
        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            for (int i = 0; i < files.length && !isCancelled() && state != PlaylistFile.LoaderState.FAILED; i++) {
                // An empty type falls back to defaultTrackType, so that field must be set before
                // adding such entries.
                final String type = TextUtils.isEmpty(types[i]) ? defaultTrackType : types[i];

                if (!TYPE_PODCAST.equals(type)) {
                    // The type, upper-cased in Locale.US so no locale alters the letters, must
                    // name an AudioItem.Source constant, or valueOf throws.
                    tracks.add(new AudioItem(AudioItem.Source.valueOf(type.toUpperCase(Locale.US)), files[i], titles[i],
                            descriptions[i]));
                } else if (fetch) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // One failed feed marks the expansion FAILED, which ends the loop and
                        // makes build return null, though tracks already gathered stay in the
                        // list.
                        e.printStackTrace();
                        moveTo(PlaylistFile.LoaderState.FAILED);
                    }
                }
            }
        }

        /** Adds an item for each episode of the feed: its enclosure url, title and description. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

            // Blocks on the network, so this must run off the main thread; the connection is
            // disconnected in the finally below whatever happens.
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                String title = null;
                String description = null;
                String url = null;

                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                // The cancel check runs on every parser event, so a cancel stops mid-feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    final String tag = parser.getName();

                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each item starts blank, so a field missing from one episode never
                        // inherits the previous episode's value or the channel's title.
                        title = description = url = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
                        tracks.add(new AudioItem(AudioItem.Source.REMOTE, url, title, description));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** A cancel, which comes from another thread, and a failure stay. */
        private void moveTo(PlaylistFile.LoaderState next) {
            if (!isCancelled() && state != PlaylistFile.LoaderState.FAILED) {
                state = next;
            }
        }
    }
}
