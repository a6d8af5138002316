/*
 * Holds a playlist as fixed rows of tracks plus a current row index, and moves that index either
 * in row order or through a shuffled order list that maps play positions to row indices. Builder
 * makes a screen's playlist from parallel resource arrays and records its owning screen under the
 * playlist id in a static map. PlaylistExpander later builds a playlist with the same id, putting
 * each feed track's RSS episodes in its place, and takes the owner from that map. PlaylistLoader
 * writes a playlist with its modes and current index to a private JSON file, and reads it back in
 * two steps, load() and then read().
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current track, the modes that move through it, and the feed
 * metadata of an expanded podcast. The id is a path, "Audio447267/playlist_872583_761171_447267":
 * its first part is the asset folder of the playlist's asset tracks, its last part the name.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays rows in index order; SHUFFLE plays them in the order list, which
     * playOrder() draws when first needed or shuffle() draws at once.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops next() and previous() at the ends; ALL_TRACKS wraps; ONE_TRACK also wraps on moves
     * by the user and replays the track when it ends by itself.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * The key of the owners map and the only thing isSameAs compares; the constructor derives
     * folder from it and Builder derives name from it.
     */
    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set from outside the class; PlaylistAdapter shows it on the current row only.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /** The owning screen of each playlist id the screens built, which its expansion takes over. */
    private static final Map<String, String> owners = new ConcurrentHashMap<String, String>();

    /**
     * The rows in their fixed order; the constructor keeps the list it is given, so Builder hands
     * it a fresh copy.
     */
    private final List<AudioItem> items;
    /** The play order under shuffle, as row indices; the rows themselves never move. */
    private List<Integer> order = new ArrayList<Integer>();
    /** Whether the play order has been drawn; a mode set as a field draws it when first needed. */
    private boolean shuffled;
    /**
     * A row index, not a play position; -1 means no current track, and setCurrentIndex keeps it
     * either -1 or in range.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // The text before the first slash, but only when that slash is not the first character:
        // "a/b/c" gives "a", while "/a", "abc" or a null id give "".
        folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
        // Starts the order as 0 to n-1, so any shuffle permutes each row index exactly once.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, including size() itself, clears the current track instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The URI of the track at index, the key of its cache entry; null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches rather than equals, and returns the first matching row.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a row whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a row index to its place in play order; under SHUFFLE this is a linear search of the
     * order list and may draw the order first.
     */
    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(index) : index;
    }

    /**
     * The inverse of positionOf: a play position back to a row index.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(position) : position;
    }

    /**
     * Draws the order on first use, which covers SHUFFLE set straight on the field rather than
     * through Builder; only SHUFFLE mode reads it.
     */
    private List<Integer> playOrder() {
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end it wraps unless repeat is off; a track
     * that ends by itself under ONE_TRACK is played again. False when there is nowhere to go.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this starts at the first play position, which under SHUFFLE is the
        // head of the order list, not row 0.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // The index stays put, and true tells the caller to play the same track again.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example with 3 rows in SEQUENTIAL and current index 2: position 3 is past the end, so
        // OFF returns false and leaves the index at 2, while ALL_TRACKS moves to row 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start unless repeat is off. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Same start as next(); previous() has no ONE_TRACK case, since it is never triggered by a
        // track ending.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // Example: current position 0 under ALL_TRACKS gives -1, which wraps to position size()-1;
        // under OFF it returns false.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new play order that starts from the current track. */
    public void shuffle() {
        // Permutes the order list in place; the current row is then moved to the front, so the
        // next move goes on from position 0, and with no current track the plain permutation
        // stands.
        Collections.shuffle(order);
        shuffled = true;
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to the index, not the element at
            // that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same playlist, perhaps another copy of it. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so a loaded or expanded copy with the same id counts; a null id
        // matches nothing.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** Plays in the same order as other, so it needs no shuffle of its own. */
    public boolean sharesOrderWith(Playlist other) {
        // Compares the order lists element by element and nothing about the tracks themselves.
        return other != null && (other == this || order.equals(other.order));
    }

    public static boolean isLoggingEnabled() {
        // True only when the level set for the "Playlist" tag allows DEBUG, which by default it
        // does not.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /** True when a track of the arrays is a feed, which only the playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        // Stops at the shorter array, and a feed whose file entry is empty does not count; valueOf
        // throws IllegalArgumentException on a name that is no AudioItem.Type constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        // The arrays are parallel by index; titles, descriptions and types must be at least as
        // long as files, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }
        return tracks;
    }

    private static String lastPart(String path) {
        // Example: "a/b" gives "b"; a path without a slash comes back whole, because lastIndexOf
        // returns -1 and the substring starts at 0.
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Builds a screen's playlist from its track arrays.
     */
    public static class Builder {
        /** The playlist id. */
        public String path;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /**
         * Can be called more than once; each call appends its tracks after the earlier ones.
         */
        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            tracks.addAll(readTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types)));
            return this;
        }

        public Playlist build() {
            // The copy keeps later fromResources calls on this builder from changing a playlist
            // already built.
            Playlist playlist = new Playlist(path, lastPart(path), new ArrayList<AudioItem>(tracks));
            playlist.ownerClassName = ownerClassName;
            // Records the owner by id so that a PlaylistExpander building the same id can restore
            // it; a later build for the same path replaces the entry.
            if (path != null && ownerClassName != null) {
                owners.put(path, ownerClassName);
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Draws the order at once; a new playlist has no current track yet, so it is a plain
            // permutation.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays on the manager's worker thread, fetching each feed track
     * and putting its episodes in its place.
     */
    public static class PlaylistExpander {
        /**
         * Matches the first four-digit group standing as its own word, so the two-digit parts of a
         * date or time in pubDate do not match and a longer run of digits is skipped.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Channel metadata that readFeed fills and build() copies onto the playlist; with several
         * feeds, a later feed's values overwrite an earlier one's.
         */
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a write made on one thread is seen by build() or by the status queries
         * on another.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.addAll(readTracks(files, titles, descriptions, types));
            return this;
        }

        /** The expanded playlist; null when cancelled or when a feed could not be read. */
        public Playlist build() {
            // running and finished bracket build(); the finally block sets finished even on a null
            // return or an exception, so isPending stays false after the first call.
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (AudioItem track : tracks) {
                    // Cancel is checked before each track here and before each parser event in
                    // readFeed, and either check makes build() return null.
                    if (cancelled) {
                        return null;
                    }
                    if (track.type != AudioItem.Type.FEED) {
                        items.add(track);
                    } else if (!readFeed(track.uri, items)) {
                        return null;
                    }
                }
                Playlist playlist = new Playlist(id, name, items);
                // The owner is what Builder recorded under the same id, or null if no Builder with
                // an owner has built that id in this process.
                playlist.ownerClassName = id != null ? owners.get(id) : null;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.category = category;
                return playlist;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** Reads an RSS feed: its channel's metadata, and a track for each item's enclosure. */
        private boolean readFeed(String url, List<AudioItem> items) {
            HttpURLConnection connection = null;
            try {
                // Both timeouts are in milliseconds, 15 seconds to connect and 15 seconds for each
                // read.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = "";
                String channelAuthor = "";
                AudioItem episode = null;
                StringBuilder text = new StringBuilder();
                // Walks the pull events until END_DOCUMENT; next() in the loop update may throw,
                // which ends in the catch blocks below.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (cancelled) {
                        return false;
                    }
                    String tag = parser.getName();
                    if (tag != null) {
                        // Strips any namespace prefix, so "itunes:author" is handled as "author";
                        // a name with no colon stays whole since indexOf returns -1.
                        tag = tag.substring(tag.indexOf(':') + 1);
                    }
                    if (event == XmlPullParser.START_TAG) {
                        // Each start tag clears the text, so an end tag sees only the text after
                        // the last start tag before it.
                        text.setLength(0);
                        if ("item".equals(tag)) {
                            // An episode starts as a REMOTE track with no uri, taking the channel
                            // title as album and the channel author read so far as artist.
                            episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
                            episode.album = channelTitle;
                            episode.artist = channelAuthor;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            // Only the url attribute of an enclosure inside an item becomes the
                            // uri; an enclosure outside an item is ignored.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // The parser can deliver one element's text in several TEXT events, hence
                        // the append.
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.toString().trim();
                        // Inside an item the tags fill the episode; outside one they fill the
                        // channel fields.
                        if (episode != null) {
                            if ("item".equals(tag)) {
                                // An item with no enclosure url is dropped.
                                if (episode.uri != null) {
                                    items.add(episode);
                                }
                                episode = null;
                            } else if ("title".equals(tag)) {
                                episode.title = value;
                            } else if ("description".equals(tag)) {
                                episode.description = value;
                            } else if ("author".equals(tag)) {
                                // An item's own author replaces the channel author it was given at
                                // its start.
                                episode.artist = value;
                            } else if ("pubDate".equals(tag)) {
                                Matcher year = YEAR.matcher(value);
                                // A pubDate with no four-digit word leaves the year empty.
                                episode.year = year.find() ? year.group(1) : "";
                            }
                        } else if ("title".equals(tag) && channelTitle.length() == 0) {
                            channelTitle = value;
                        } else if ("description".equals(tag)) {
                            description = value;
                        } else if ("link".equals(tag)) {
                            link = value;
                        } else if ("category".equals(tag)) {
                            category = value;
                        } else if ("author".equals(tag)) {
                            author = channelAuthor = value;
                        } else if ("url".equals(tag)) {
                            // In RSS a url element outside items belongs to the channel image, so
                            // its text becomes the image address; a later one overwrites it.
                            imageUrl = value;
                        }
                        // Clearing here keeps a child element's text from reaching its parent's
                        // end tag.
                        text.setLength(0);
                    }
                }
                return true;
            } catch (IOException e) {
                // A network or XML failure makes build() return null.
                return false;
            } catch (XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) {
                    // The connection is closed in every case, including a cancel or a parse error.
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before build() has started for the first time.
            return !running && !finished;
        }
    }

    /**
     * Saves a playlist to a private app file, as JSON with the time of saving, and loads it back.
     */
    public static class PlaylistLoader {

        /**
         * READING and WRITING are set by load() and save(), DONE and FAILED by their outcome, and
         * CANCELLED only by whoever writes the public state field.
         */
        public enum LoaderState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that CANCELLED set on another thread is seen by a running load() between
         * buffer reads.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Parsed by load() and kept for read(), which needs a load() that ended in DONE first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * The constructor for saving; the one without arguments is for loading.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** Reads the file and its timestamp; read() then builds the playlist. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            // openFileInput throws FileNotFoundException, an IOException, when no file has that
            // name.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // A cancel is noticed after each read and ends the copy; the return below then
                // skips parsing and keeps CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // Bad JSON or a missing timestamp ends in FAILED instead of throwing.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Every track field uses getString, so a missing one throws JSONException, which
                // comes out as IOException; the playlist's own text fields use optString with a
                // null fallback.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    items.add(item);
                }
                // The constructor derives folder from the id again; the shuffled order is not
                // saved, so a SHUFFLE playlist draws a new order when first needed.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.category = json.optString("category", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index that is out of range for the loaded tracks becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // org.json's put with a null value leaves the key out, and optString on reading
                // turns the missing key back into null.
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link).put("category", playlist.category)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Unlike load(), a JSON failure here both sets FAILED and throws.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
