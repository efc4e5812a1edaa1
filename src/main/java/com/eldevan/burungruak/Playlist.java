/*
 * Holds a playlist's fields and track list, reads and writes them as an app-private XML file, and
 * builds track locations from parallel arrays. PlaylistLoader must be opened before load: open
 * leaves the parser on the root element, and load reads that element's attributes and then the
 * track elements. save writes the same layout, so a saved file loads back with the same fields.
 * PlaylistLoader and PlaylistExpander each keep a volatile LoaderState that another thread may set
 * to CANCELLED. A cancelled state is kept, and work stops at the next check.
 */
package com.eldevan.burungruak;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own fields and its tracks. It is saved as an app-private XML file, a
 * playlist element whose attributes are the time it was saved and the fields, with one track
 * element a track.
 */
public class Playlist {

    /**
     * Any field may be null; save omits null fields and load gives null for absent attributes, so
     * nulls survive a round trip.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String version;
    public String imageUrl;
    public String baseUrl;
    public String filePath;
    public String artist;
    public String artwork;
    /**
     * Never null for a new Playlist; the copy constructor and the expander replace it with a new
     * list.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist() {
    }

    Playlist(Playlist other) {
        id = other.id;
        title = other.title;
        description = other.description;
        author = other.author;
        category = other.category;
        version = other.version;
        imageUrl = other.imageUrl;
        baseUrl = other.baseUrl;
        filePath = other.filePath;
        artist = other.artist;
        artwork = other.artwork;
        // The list is new but the AudioItem objects are shared; adding to one playlist's list
        // leaves the other unchanged.
        tracks = new ArrayList<>(other.tracks);
    }

    /**
     * Reads a playlist file in two steps, open and then load, or writes one with save. The state
     * may be set to CANCELLED from another thread; the loader then stops at its next step.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that CANCELLED set by another thread is seen at the loader's next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the opened file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Only save reads it; the no-argument constructor leaves it null, for loaders that only
         * open and load.
         */
        private final Playlist playlist;
        /**
         * Opened by open and closed by load, or by open itself when the file is no playlist.
         */
        private InputStream in;
        private XmlPullParser parser;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancel set meanwhile is kept.
         */
        private void moveTo(LoaderState next) {
            // For example, a loader cancelled while open runs stays CANCELLED when open then tries
            // to set FAILED.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Opens the file and reads when it was saved. An absent file throws
         * FileNotFoundException; one that is no playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before open reads nothing and leaves in and parser unset.
            if (isCancelled()) {
                return;
            }
            moveTo(LoaderState.RUNNING);
            in = context.openFileInput(filename);
            try {
                parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // nextTag skips the XML declaration and whitespace; require throws unless the root
                // is a playlist start tag.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                // A missing saved attribute gives parseLong(null), which throws
                // NumberFormatException and so fails the loader like bad XML.
                timestamp = Long.parseLong(parser.getAttributeValue(null, "saved"));
            } catch (XmlPullParserException | NumberFormatException e) {
                // Closed only on these parse failures; after a good open the stream stays open for
                // load.
                in.close();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * Builds the playlist from the opened file; stops with the tracks read so far once
         * cancelled.
         */
        public Playlist load(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // The parser still stands on the playlist start tag left by open, so these calls
                // read the root's attributes.
                p.id = attribute("id");
                p.title = attribute("title");
                p.description = attribute("description");
                p.author = attribute("author");
                p.category = attribute("category");
                p.version = attribute("version");
                p.imageUrl = attribute("imageUrl");
                p.baseUrl = attribute("baseUrl");
                p.filePath = attribute("filePath");
                p.artist = attribute("artist");
                p.artwork = attribute("artwork");
                // Each pass takes a track start tag's attributes, and the second nextTag moves to
                // that track's end tag, so track elements must be empty; the playlist end tag ends
                // the loop. For example, two empty track elements inside playlist give two tracks.
                while (!isCancelled() && parser.nextTag() == XmlPullParser.START_TAG) {
                    p.tracks.add(new AudioItem(attribute("title"), attribute("description"),
                            attribute("location")));
                    parser.nextTag();
                }
                // After a cancel the state stays CANCELLED, and the partly filled playlist is
                // still returned.
                moveTo(LoaderState.FINISHED);
                return p;
            } catch (XmlPullParserException e) {
                moveTo(LoaderState.FAILED);
                // Malformed XML marks the loader failed and reaches the caller as an IOException.
                throw new IOException(e);
            } finally {
                // The stream is closed in every case, so one open serves one load.
                in.close();
            }
        }

        private String attribute(String name) {
            return parser.getAttributeValue(null, name);
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now. A cancelled
         * save writes nothing and throws.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            // The whole document is built in memory first, so a cancel can stop before the file is
            // opened and an existing file stays as it was.
            StringWriter xml = new StringWriter();
            XmlSerializer out = Xml.newSerializer();
            out.setOutput(xml);
            out.startDocument("UTF-8", true);
            out.startTag(null, "playlist");
            // The save time becomes the saved attribute that open later reads into timestamp.
            out.attribute(null, "saved", Long.toString(System.currentTimeMillis()));
            attribute(out, "id", playlist.id);
            attribute(out, "title", playlist.title);
            attribute(out, "description", playlist.description);
            attribute(out, "author", playlist.author);
            attribute(out, "category", playlist.category);
            attribute(out, "version", playlist.version);
            attribute(out, "imageUrl", playlist.imageUrl);
            attribute(out, "baseUrl", playlist.baseUrl);
            attribute(out, "filePath", playlist.filePath);
            attribute(out, "artist", playlist.artist);
            attribute(out, "artwork", playlist.artwork);
            for (AudioItem track : playlist.tracks) {
                out.startTag(null, "track");
                attribute(out, "title", track.title);
                attribute(out, "description", track.description);
                attribute(out, "location", track.location);
                out.endTag(null, "track");
            }
            out.endTag(null, "playlist");
            out.endDocument();
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                file.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            // FINISHED is set only after the bytes are written.
            moveTo(LoaderState.FINISHED);
        }

        private static void attribute(XmlSerializer out, String name, String value) throws IOException {
            if (value != null) {
                out.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds the full ("expanded") playlist from a compressed one's fields, the tracks it
     * already has, and four parallel arrays: file, title, description and track type (the file's
     * extension) of each track. It may be cancelled from another thread while it works.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * The same states as PlaylistLoader, but with a cancel of its own.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Tracks already present stay first, and new ones follow in array order.
            List<AudioItem> expanded = new ArrayList<>(tracks != null ? tracks : new ArrayList<AudioItem>());
            String prefix = (baseUrl != null ? baseUrl : "") + (filePath != null ? filePath : "");
            // titles, descriptions and types must be at least as long as files, and no type may be
            // null; a cancel stops the loop between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = types[i].length() > 0 ? "." + types[i] : "";
                expanded.add(new AudioItem(titles[i], descriptions[i], prefix + files[i] + type));
            }
            // Tracks built before a cancel are kept, while the state stays CANCELLED.
            tracks = expanded;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // Gives a plain Playlist with the expander's fields and a copy of its track list; the
            // state is not carried over.
            return new Playlist(this);
        }
    }
}
