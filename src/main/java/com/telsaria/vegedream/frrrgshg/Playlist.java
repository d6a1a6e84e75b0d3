/*
 * Holds a screen's tracks with the current index, play and repeat modes, and header fields.
 * advance() and previous() walk a play order that is either the item order or a stored shuffle
 * permutation. Every change of the current track goes through setCurrent(), which notifies the
 * static listeners. Builder gathers items from resource arrays and podcast feeds before build()
 * copies them into a Playlist. PlaylistLoader writes a playlist to a JSON file and reads it back
 * in two steps: open() parses the file and its timestamp, and read() rebuilds the playlist.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tracks of an audio screen with the current one, the play modes and a header. Builder makes
 * one from the resource arrays (fetching podcast feeds); PlaylistLoader keeps it in a file.
 */
public class Playlist {

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the user's next; COMPLETED is the end of a track, where ONE_TRACK repeats. */
    enum AdvanceReason { MANUAL, COMPLETED }

    /** Told when a playlist's current track changes. */
    interface Listener {
        void onCurrentChanged(Playlist playlist);
    }

    /**
     * Listeners are shared by every playlist. The copy-on-write list lets setCurrent iterate while
     * listeners are added or cleared from other threads.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    String id;
    String name;
    String description;
    String language;
    String category;
    String version;
    String creator;
    String createdAt;
    /** The asset folder of the tracks: the playlist id unless the builder names one. */
    String folder;
    String ownerClass;
    PlaylistSource source;
    PlaylistMode mode;
    RepeatMode repeatMode;
    /**
     * AudioService.setState and handOver keep this field in step with the player, so a playlist
     * reports the state of the service playing it.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrent stores -1 for any out-of-range index.
     */
    private int current = -1;
    /** Play order while shuffled: a permutation of the item indexes. */
    private List<Integer> order;

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        language = builder.language;
        category = builder.category;
        version = builder.version;
        creator = builder.creator;
        createdAt = builder.createdAt;
        // With no folder given, asset tracks are looked up under a folder named after the playlist
        // id.
        folder = builder.folder != null ? builder.folder : builder.id;
        ownerClass = builder.ownerClass;
        source = builder.source;
        mode = builder.mode;
        repeatMode = builder.repeatMode;
        // The builder's list is copied, so later changes to the builder don't reach the playlist.
        items = new ArrayList<>(builder.items);
    }

    static void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    static void clearListeners() {
        listeners.clear();
    }

    /**
     * Tells whether the resource playlist holds a podcast feed, which must be expanded (fetched)
     * before it can be shown.
     */
    static boolean fromResources(Context context, int typesRes, int filesRes) {
        // The two arrays are read side by side up to the shorter one. A podcast entry with an
        // empty URL doesn't count.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).hasUrl();
    }

    String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    int currentIndex() {
        return current;
    }

    AudioItem getCurrentItem() {
        return getItem(current);
    }

    void setCurrent(int index) {
        // Listeners are told even when the index doesn't change, as in ONE_TRACK repeats.
        current = isValidIndex(index) ? index : -1;
        for (Listener listener : listeners) {
            listener.onCurrentChanged(this);
        }
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the ids are equal. */
    boolean matches(Playlist other) {
        // Two playlists with null ids never match, even when they are the same object.
        return other != null && id != null && id.equals(other.id);
    }

    boolean sameAs(Object other) {
        return this == other;
    }

    boolean hasSameItems(Playlist other) {
        // Tracks are compared in order by source, URL and title. The same tracks in another order
        // don't count.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The item indexes in their own order. */
    private List<Integer> sequence() {
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Draws a new play order that starts with the current track. */
    void shuffle() {
        // A new permutation is drawn each time, with the current track moved to the front so the
        // shuffled round continues from it. Integer.valueOf makes remove() delete that value
        // rather than the element at that position. For example, with order [2,0,3,1] and current
        // 3, the order becomes [3,2,0,1].
        order = sequence();
        Collections.shuffle(order);
        if (current != -1) {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
    }

    private List<Integer> playOrder() {
        // Sequential mode builds the identity order on each call. Shuffle mode redraws the order
        // when there is none yet or the item count has changed.
        if (mode != PlaylistMode.SHUFFLE) {
            return sequence();
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1 past the last one
     * when the playlist doesn't repeat (the current track then stays).
     */
    int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only at a track's end; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            setCurrent(current);
            return current;
        }
        List<Integer> sequence = playOrder();
        // indexOf(-1) is -1, so with no current track the next is the first of the order.
        int next = sequence.indexOf(current) + 1;
        if (next >= sequence.size()) {
            // For example, with 4 items in sequence and current 3, next is 4. With repeat OFF or
            // ONE_TRACK this returns -1 and current stays 3; with ALL_TRACKS the walk wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            if (mode == PlaylistMode.SHUFFLE) {
                // Clearing current before reshuffling keeps the finished track from being pinned
                // to the front, so a new round starts with a fresh random order.
                current = -1;
                shuffle();
                sequence = order;
            }
            next = 0;
        }
        setCurrent(sequence.get(next));
        return current;
    }

    /** Moves to the previous track of the play order: from the first, to the last only when all repeat. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> sequence = playOrder();
        // This works like advance, one step back in the play order.
        int previous = sequence.indexOf(current) - 1;
        if (previous < 0) {
            // From the first track, or with no current track, this wraps to the last only when all
            // tracks repeat and a track is current; otherwise it lands on the first. For example,
            // with current 0 in sequence and repeat OFF, the result is 0 again.
            previous = repeatMode == RepeatMode.ALL_TRACKS && current != -1 ? sequence.size() - 1 : 0;
        }
        setCurrent(sequence.get(previous));
        return current;
    }

    /**
     * Builds a playlist from the resource arrays; addTracks also fetches each podcast feed and adds
     * its episodes. cancel() stops it between entries.
     */
    static class Builder {
        String id;
        String name;
        String description;
        String language;
        String category;
        String version;
        String creator;
        String createdAt;
        String folder;
        String ownerClass;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that another thread can read progress and set cancel() while
         * addTracks runs on a worker.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * This is set by any failed feed and makes build() return null, even if other entries
         * succeeded.
         */
        private boolean failed;

        /** Names the playlist after the screen that builds it. */
        Builder(Context context) {
            // A non-Activity context gives a null name; the id is left null.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the arrays without fetching: podcast feeds are left out. */
        Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The titles, descriptions and types arrays must have at least as many entries as
            // files. Types are parsed by Source.fromType, so an unknown type throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source type = AudioItem.Source.fromType(types[i]);
                if (type != AudioItem.Source.PODCAST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            return this;
        }

        /** Adds the tracks of the arrays, fetching each podcast feed; a feed that fails fails the build. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // Cancellation is checked before each entry. Items added so far stay in the builder.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source type = AudioItem.Source.fromType(types[i]);
                if (type != AudioItem.Source.PODCAST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    // Episodes are added in place of the podcast entry, keeping the order of the
                    // arrays.
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            running = false;
            return this;
        }

        /** Each RSS item with an enclosure becomes a remote track; the channel fills the header. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // This blocks on the network, so addTracks must not run on the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                // A cancel also stops a feed in the middle. Episodes already completed stay.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String tag = parser.getName();
                    // An item is added only at its closing tag, and only if an enclosure gave it a
                    // URL. Every added episode gets the channel title as its album.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode.hasUrl()) {
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem("", "", "", AudioItem.Source.REMOTE);
                    } else if (episode != null) {
                        switch (tag) {
                            // The episode's URL is the enclosure's url attribute. Without it,
                            // hasUrl() is false and the item is dropped.
                            case "enclosure": episode.url = parser.getAttributeValue(null, "url"); break;
                            // nextText() reads the element's text and moves to its end tag.
                            case "title": episode.title = parser.nextText(); break;
                            case "description": episode.description = parser.nextText(); break;
                            case "itunes:author": episode.artist = parser.nextText(); break;
                            default: break;
                        }
                    } else {
                        // Channel tags overwrite the builder's header fields. The channel title
                        // itself is kept only as the episodes' album.
                        switch (tag) {
                            case "title": channelTitle = parser.nextText(); break;
                            case "description": description = parser.nextText(); break;
                            case "itunes:author": creator = parser.nextText(); break;
                            case "language": language = parser.nextText(); break;
                            case "category": category = parser.nextText(); break;
                            default: break;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when a feed failed. */
        Playlist build() {
            return failed ? null : new Playlist(this);
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files dir, with the time it was written, and
     * reads it back: open() reads the file and its timestamp, read() makes the playlist.
     */
    static class PlaylistLoader {

        enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * The state is volatile so another thread can see progress and set CANCELLED, which open()
         * checks between reads.
         */
        volatile LoaderState state = LoaderState.IDLE;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file is a FileNotFoundException, a damaged one an IOException. */
        void open(Context context, String filename) throws IOException {
            // A CANCELLED set before this call is overwritten here. Cancellation counts only while
            // the read is under way.
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancelled read returns with no JSON and no timestamp.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The timestamp is read at once, so a caller can compare the file's age before
                // paying for read(). A file without one counts as damaged.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            }
        }

        Playlist read(Context context) throws IOException {
            try {
                // read() needs a successful open(), since it works on the JSON that open() parsed.
                // The id is required.
                Builder builder = new Builder(json.getString("id"), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.language = json.optString("language", null);
                builder.category = json.optString("category", null);
                builder.version = json.optString("version", null);
                builder.creator = json.optString("creator", null);
                builder.createdAt = json.optString("createdAt", null);
                builder.folder = json.optString("folder", null);
                builder.ownerClass = json.optString("ownerClass", null);
                // An unknown enum name throws IllegalArgumentException, which the catch below
                // turns into an IOException like bad JSON.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.mode = PlaylistMode.valueOf(json.getString("mode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // build() can't return null here, because failed is set only by feeds in
                // addTracks.
                playlist = builder.build();
                // current is assigned directly rather than through setCurrent, so loading a file
                // notifies no Listener.
                playlist.current = json.getInt("current");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Damaged playlist", e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value stores nothing for that key. Null fields
                    // are therefore left out of the file, and optString(..., null) gives them back
                    // as null.
                    tracks.put(new JSONObject().put("title", item.title).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("url", item.url)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // The timestamp written into the file is also kept in the loader, so the caller
                // knows the file's time without reopening it.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("language", playlist.language).put("category", playlist.category)
                        .put("version", playlist.version).put("creator", playlist.creator)
                        .put("createdAt", playlist.createdAt).put("folder", playlist.folder)
                        .put("ownerClass", playlist.ownerClass).put("source", playlist.source.name())
                        .put("mode", playlist.mode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("current", playlist.current).put("items", tracks);
                // Bytes are written as UTF-8, which open() expects when it decodes the file.
                out.write(file.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
