/*
 * Holds a podcast's episodes together with the play position and the repeat, shuffle and player
 * state. A PlaylistExpander turns the app's parallel string arrays into items, fetching and
 * parsing any RSS feed entry, and its build() hands its fields to the first constructor. A
 * PlaylistLoader reads a saved JSON file into json, which the second constructor unpacks.
 * writeTo() writes the same keys, so a saved list reads back with its current index and modes. The
 * navigation methods keep currentIndex within 0..size()-1, and -1 means no item is chosen.
 */
package com.mivorio.dev137436.app339468;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The podcast's episodes with the current position and the player's modes. A list is built by a
 * PlaylistExpander from the app's arrays (fetching the podcast feed they name) or read back from
 * its saved JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum Ordering {MANUAL}

    /**
     * MANUAL is a user's skip; TRACK_END is the player reaching the end of an item.
     */
    public enum Trigger {MANUAL, TRACK_END}

    public final String playlistId;
    public final String name;
    public final String title;
    public final String activityClassName;
    /**
     * The part of the name before the first '/', which names the screen family that owns the list.
     */
    public final String classNameFragment;
    public final String author;
    public final String description;
    public final String imageUrl;
    public final String link;
    public final String folder;
    public final String sourceName;
    public final long timestamp;
    public final List<AudioItem> items;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Not written by writeTo(), so a list that is read back always starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no item is chosen. setCurrentIndex() stores any value unchecked, so readers go
     * through getItem(), which returns null outside the list.
     */
    private int currentIndex = -1;

    Playlist(PlaylistExpander expander) {
        playlistId = expander.playlistId;
        name = expander.name;
        title = expander.title;
        activityClassName = expander.activityClassName;
        author = expander.author;
        description = expander.description;
        imageUrl = expander.imageUrl;
        link = expander.link;
        // An expanded list never has a folder; only a list read back from JSON can carry one.
        folder = null;
        sourceName = expander.sourceName;
        timestamp = expander.timestamp;
        // Takes the expander's list object as it is, so later changes to expander.items show here
        // too.
        items = expander.items;
        repeatMode = expander.repeatMode;
        shuffleMode = expander.shuffleMode;
        classNameFragment = fragmentOf(name);
    }

    Playlist(PlaylistLoader loader, Context context, byte unused) throws IOException {
        // load() must have completed successfully first, since json is read here without a null
        // check.
        JSONObject json = loader.json;
        try {
            // Strings that are absent from the file come back as null; writeTo() leaves null
            // fields out.
            playlistId = json.optString("playlistId", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            activityClassName = json.optString("activityClassName", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            link = json.optString("link", null);
            folder = json.optString("folder", null);
            sourceName = json.optString("sourceName", null);
            // timestamp, items and each item's type are required. A missing one throws
            // JSONException and an unknown enum name throws IllegalArgumentException; both are
            // rethrown as IOException.
            timestamp = json.getLong("timestamp");
            // Missing modes fall back to OFF and SEQUENTIAL.
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            currentIndex = json.optInt("currentIndex", -1);
            JSONArray array = json.getJSONArray("items");
            // Items are rebuilt in file order, so a saved currentIndex still points at the same
            // episode.
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = entry.optString("uri", null);
                builder.title = entry.optString("title", null);
                builder.description = entry.optString("description", null);
                builder.artist = entry.optString("artist", null);
                builder.album = entry.optString("album", null);
                builder.year = entry.optString("year", null);
                builder.dateText = entry.optString("dateText", null);
                builder.durationSeconds = entry.optInt("durationSeconds");
                builder.type = AudioItem.TrackType.valueOf(entry.getString("type"));
                items.add(builder.build());
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
        classNameFragment = fragmentOf(name);
    }

    private static String fragmentOf(String name) {
        // "news/daily" gives "news", a name without '/' is kept whole, and null gives an empty
        // string.
        return name == null ? "" : name.substring(0, name.indexOf('/') < 0 ? name.length() : name.indexOf('/'));
    }

    /**
     * A list holds nothing global whose state could be out of step.
     */
    static void checkState() {
    }

    /**
     * True when the app's entries name a podcast feed, which must be fetched to list the episodes.
     */
    static boolean isExpandable(Context context) {
        // A single PODCAST_FEED entry among the track types is enough.
        for (String type : context.getResources().getStringArray(R.array.Podcast7816_track_types)) {
            if (AudioItem.TrackType.PODCAST_FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same list when both carry the same id and name, whatever their items and position.
     */
    public boolean isSameAs(Playlist other) {
        return other == this || (other != null && Objects.equals(playlistId, other.playlistId) && Objects.equals(name, other.name));
    }

    public int size() {
        // A list built without items counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); ++i) {
            // A null uri never matches; when several items share a URI, the first index is
            // returned.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded, so 'no current item' never matches.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next item. At a track's end ONE_TRACK keeps the item; past the last item
     * ALL_TRACKS wraps to the first, a manual skip stays on the last and a track's end returns
     * false, leaving the index where it was.
     */
    public boolean next(Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one holds only on a valid index; with currentIndex -1 it falls through and moves
        // to index 0.
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index = currentIndex + 1;
        // With size 3 and currentIndex 2, index becomes 3. ALL_TRACKS then sets 0, MANUAL keeps 2
        // and returns true, and TRACK_END returns false with the index still 2.
        if (index >= size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                index = 0;
            } else if (trigger == Trigger.MANUAL) {
                index = size() - 1;
            } else {
                return false;
            }
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous item; before the first ALL_TRACKS wraps to the last, otherwise the
     * first is kept.
     */
    public void previous() {
        if (size() > 0) {
            int index = currentIndex - 1;
            // Index 2 gives 1. Index 0 gives the last item under ALL_TRACKS and stays 0 otherwise.
            // Index -1 gives 0, since wrapping applies only from 0.
            currentIndex = index >= 0 ? index : (repeatMode == RepeatMode.ALL_TRACKS && currentIndex == 0 ? size() - 1 : 0);
        }
    }

    /**
     * Builds a playlist from the app's parallel entry arrays. A PODCAST_FEED entry is fetched over
     * HTTP and each of its items becomes an episode; every other entry is one item.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until setEntries() starts, RUNNING while it works, then DONE, ERROR or
         * CANCELLED.
         */
        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED, ERROR}

        final String playlistId;
        public String name;
        String title;
        String sourceName;
        public String activityClassName;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public Ordering ordering;
        public RepeatMode repeatMode;
        public ShuffleMode shuffleMode;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in setEntries() and
         * parseRss(), which check it on every step.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * A list owned by the given screen: its id is the screen's class name.
         */
        public PlaylistExpander(Context context) {
            // The name is left null, so the built list's classNameFragment is empty.
            this(context.getClass().getSimpleName(), null);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Null when the entries could not be expanded.
         */
        public Playlist build() {
            // Only ERROR gives null; a cancelled expander still builds a list from whatever items
            // were gathered.
            return state == ExpanderState.ERROR ? null : new Playlist(this);
        }

        public PlaylistExpander setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // All four arrays must be present and of equal length, since entry i is read from
            // each; otherwise nothing is built.
            if (files == null || titles == null || descriptions == null || trackTypes == null || files.length != titles.length
                    || files.length != descriptions.length || files.length != trackTypes.length) {
                state = ExpanderState.ERROR;
                return this;
            }
            items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    // An unknown type name throws IllegalArgumentException, which ends the whole
                    // expansion with ERROR.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST_FEED) {
                        // With several feed entries, sourceName ends up as the last one, and all
                        // their episodes are appended in order.
                        sourceName = files[i];
                        readFeed(files[i]);
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                // A failure that happens after cancel() is reported as CANCELLED rather than
                // ERROR.
                state = isCancelled() ? ExpanderState.CANCELLED : ExpanderState.ERROR;
                return this;
            }
            // timestamp is set only on success, so a cancelled expander keeps 0.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = ExpanderState.DONE;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 s to connect and 60 s per read before a timeout IOException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                // Any final status other than 200 throws IOException; disconnect() runs in every
                // case.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed tags keep their prefix, which is why names
                    // such as "itunes:image" are compared as written.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    parseRss(parser);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Channel title, link, description, author and image, then each item with an enclosure.
         */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            AudioItem.Builder item = null;
            boolean sawChannel = false;
            // Each element is matched by name alone. Whether it belongs to the channel or to an
            // episode is decided by item, which is non-null only between an item's start and end
            // tags.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("channel".equals(tag)) {
                        sawChannel = true;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem.Builder();
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && item == null) {
                        // The channel's itunes:image always replaces imageUrl, while a plain url
                        // element is taken only if no image is set yet.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("url".equals(tag) && item == null && imageUrl == null) {
                        imageUrl = parser.nextText();
                    } else if ("title".equals(tag)) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.title = text;
                        } else if (title == null) {
                            title = text;
                        }
                    } else if ("description".equals(tag)) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.description = text;
                        } else if (description == null) {
                            description = text;
                        }
                    } else if ("link".equals(tag) && item == null && link == null) {
                        link = parser.nextText();
                    } else if ("pubDate".equals(tag) && item != null) {
                        item.dateText = parser.nextText();
                    } else if ("itunes:duration".equals(tag) && item != null) {
                        // An unreadable duration becomes 0 rather than failing the feed.
                        item.durationSeconds = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        String text = parser.nextText();
                        if (item != null) {
                            item.artist = text;
                        } else if (author == null) {
                            author = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                    // Episodes without an enclosure URL are dropped.
                    if (item.uri != null) {
                        items.add(item.build());
                    }
                    item = null;
                }
            }
            // Also thrown when a cancel stops the loop before any channel tag; setEntries() then
            // reports CANCELLED.
            if (!sawChannel) {
                throw new XmlPullParserException("Not an RSS feed");
            }
        }

        /**
         * "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            // "1:02:03" gives ((1*60)+2)*60+3 = 3723, and "95" gives 95. An empty part, as in ""
            // or "1::3", makes parseInt fail, so the result is 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as JSON text; timestamp is the time the list was built.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, CANCELLED, ERROR}

        /**
         * Volatile, so a CANCELLED state written from another thread is seen by load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by load() and read by the Playlist loading constructor.
         */
        JSONObject json;

        public PlaylistLoader() {
            // A loader without a playlist can only load; writeTo() needs one.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until the end of the stream or a cancel; read() returns -1
                // at the end.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without parsing and leaves state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp is treated like unreadable JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            state = LoaderState.DONE;
        }

        public void writeTo(DataOutputStream stream) throws IOException {
            try {
                JSONObject out = new JSONObject();
                // org.json's put() drops a key whose value is null, so null fields are simply
                // absent from the file and read back as null.
                out.put("playlistId", playlist.playlistId);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("activityClassName", playlist.activityClassName);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("folder", playlist.folder);
                out.put("sourceName", playlist.sourceName);
                out.put("timestamp", playlist.timestamp);
                out.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                // The current index is saved, so a reloaded list resumes on the same item.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i) {
                    AudioItem item = playlist.items.get(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("dateText", item.dateText)
                            .put("durationSeconds", item.durationSeconds).put("type", item.type.name()));
                }
                out.put("items", array);
                // The JSON text is written as UTF-8 bytes, the charset load() decodes with.
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // timestamp is copied only after a successful write.
            timestamp = playlist.timestamp;
        }
    }
}
