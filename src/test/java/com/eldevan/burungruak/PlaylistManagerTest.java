/*
 * Drives four playlist manager services through explicit intents and checks the broadcasts they
 * send back. Every receiver registered in setUp appends "ACTION STATUS PLAYLIST_ID" to one shared
 * events list, and send() clears that list, starts the given intents and lets the host settle
 * before returning it. Most tests set the manager's current playlist, run LOAD, EXPAND, SAVE or
 * CANCEL, then compare the events and the resulting playlist. A named-pipe test stalls a save and
 * a load part way through so that the status readers can be checked while the work is still
 * running.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The same extra keys are used for all four managers, so each of them must read its extras
     * under this one string.
     */
    static final String EXTRA = "com.eldevan.burungruak.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name, and the broadcasts listened for are PREFIX +
     * "broadcast." + name.
     */
    static final String PREFIX = Audioplayer_1606538069_f101c05815_PlaylistManager.getPrefix();

    AndroidHost host;
    Application app;
    /**
     * Filled by every receiver registered in listen(), so broadcasts from any of the four managers
     * land in this one list.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost();
        app = host.app;
        // One receiver is registered per manager prefix, so the roundTrip tests of the other
        // managers are heard as well.
        listen(PREFIX);
        listen(Audioplayer_1606538073_9aaa3073a8_PlaylistManager.getActionPrefix());
        listen(Audioplayer_1607927645_0c440952f7_PlaylistManager.getPackagePrefix());
        listen(Audioplayer_1607927973_298a75f208_PlaylistManager.getActionPrefix());
    }

    void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a broadcast ending in
                // "broadcast.PLAYLIST_LOADED" is recorded as "PLAYLIST_LOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A missing extra is concatenated as "null", which is why the expected strings
                // read "PLAYLIST_SAVED null null".
                events.add(action + " " + intent.getStringExtra(EXTRA + "STATUS") + " "
                        + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
    }

    List<String> send(Intent... intents) throws Exception {
        // The list returned is this same live list, so its contents must be checked before the
        // next send() clears it.
        events.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.settle();
        return events;
    }

    static Intent action(String prefix, Class<?> manager, String action) {
        // The explicit component makes startService reach exactly the given manager class,
        // whatever the action string is.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    static Intent expand(String prefix, Class<?> manager, String filename) {
        return action(prefix, manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    /**
     * Carries an id, a title and a description but no tracks, and EXPAND fills in the tracks from
     * the resource arrays.
     */
    static Playlist compressed() {
        Playlist playlist = new Playlist();
        playlist.id = "birds";
        playlist.title = "Birds";
        playlist.description = "All the birds";
        return playlist;
    }

    static List<String> locations(Playlist playlist) {
        List<String> locations = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            locations.add(track.title + "@" + track.location);
        }
        return locations;
    }

    /**
     * Title@location strings expected after expansion, in this order.
     */
    static final List<String> TRACKS = List.of("Dawn chorus@dawn_chorus.mp3", "River song@river_song.mp3",
            "Night call@night_call.mp3");

    Intent load(String filename) {
        return Audioplayer_1606538069_f101c05815_PlaylistManager.createLoadIntent(app, filename);
    }

    Intent expand(String filename) {
        return expand(PREFIX, Audioplayer_1606538069_f101c05815_PlaylistManager.class, filename);
    }

    @Test
    public void loadAnswersLoadedNotFoundStaleFailedAndError() throws Exception {
        // Saves the playlist to a file and then clears it, so the LOAD below has to read from the
        // file.
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(compressed());
        send(action(PREFIX, Audioplayer_1606538069_f101c05815_PlaylistManager.class, "SAVE").putExtra(EXTRA + "FILENAME", "saved.xml"));
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED null birds"), send(load("saved.xml")));
        assertEquals("All the birds", Audioplayer_1606538069_f101c05815_PlaylistManager.getCurrentPlaylist().description);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null"), send(load("absent.xml")));
        // Waits 5 ms so the saved file is older than the 1 ms maximum age passed next, which gives
        // STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null"),
                send(load("saved.xml").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        Files.write(app.getFileStreamPath("page.xml").toPath(), "<html/>".getBytes());
        assertEquals("a file that is no playlist fails while loading", List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null"),
                send(load("page.xml")));
        assertEquals(List.of("ERROR ERROR_LOADING null"), send(load("")));
    }

    @Test
    public void expandsTheCurrentPlaylistSavesItAndLoadReadsItBack() throws Exception {
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(compressed());
        // EXPANDED comes before SAVED, and the SAVED broadcast carries no playlist id.
        assertEquals(List.of("PLAYLIST_EXPANDED null birds", "PLAYLIST_SAVED null null"), send(expand("list.xml")));
        Playlist expanded = Audioplayer_1606538069_f101c05815_PlaylistManager.getCurrentPlaylist();
        assertEquals(TRACKS, locations(expanded));
        assertEquals("the audio service plays the expanded playlist", TRACKS, locations(AudioService.playlist));
        assertEquals("Birds", expanded.title);
        assertEquals("Second placeholder track", expanded.tracks.get(1).description);

        // Clears the playlist so the descriptions checked below must come back from list.xml.
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED null birds"), send(load("list.xml")));
        assertEquals(TRACKS, locations(Audioplayer_1606538069_f101c05815_PlaylistManager.getCurrentPlaylist()));
        assertEquals("Second placeholder track",
                Audioplayer_1606538069_f101c05815_PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND and SAVE each report an ERROR broadcast and write no
        // file.
        assertEquals(List.of("ERROR ERROR_EXPANDING null"), send(expand("list.xml")));
        assertEquals(List.of("ERROR ERROR_SAVING null"),
                send(action(PREFIX, Audioplayer_1606538069_f101c05815_PlaylistManager.class, "SAVE").putExtra(EXTRA + "FILENAME", "list.xml")));
        assertFalse(app.getFileStreamPath("list.xml").exists());
    }

    @Test
    public void cancelEndsALoadAndAnExpandCancelled() throws Exception {
        Intent cancel = action(PREFIX, Audioplayer_1606538069_f101c05815_PlaylistManager.class, "CANCEL");
        // The CANCEL sent first turns the following load into CANCELLED_LOADING instead of
        // NOT_FOUND, so the cancellation still holds when the next piece of work arrives.
        assertEquals(List.of("ERROR CANCELLED_LOADING null"), send(cancel, load("absent.xml")));
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(compressed());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING birds"), send(cancel, expand("list.xml")));
        assertFalse(app.getFileStreamPath("list.xml").exists());
    }

    @Test
    public void theLoaderAndTheExpanderStopOnceCancelled() throws Exception {
        Playlist playlist = compressed();
        playlist.tracks.add(new AudioItem("Dawn chorus", "First", "dawn_chorus.mp3"));
        new Playlist.PlaylistLoader(playlist).save(app, "one.xml");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "one.xml");
        // Cancelling after open() but before load() yields a playlist with no tracks rather than
        // an exception.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertTrue(loader.load(app).tracks.isEmpty());

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // A cancelled save has to throw IOException and leave no file behind, as the check below
        // shows.
        try {
            writer.save(app, "two.xml");
            fail();
        } catch (IOException expected) {
        }
        assertFalse(app.getFileStreamPath("two.xml").exists());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds", "Birds");
        expander.cancel();
        // Cancelling before expand() means not even the one-track input produces a track.
        assertTrue(expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"mp3"})
                .build().tracks.isEmpty());
    }

    /**
     * A named pipe holds the manager in its read or its write until the test takes its turn.
     */
    @Test
    public void statusReadersFollowTheWork() throws Exception {
        // Before any work has run, the status reader answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1606538069_f101c05815_PlaylistManager.readStatus(app));
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(compressed());
        send(expand(null));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(Audioplayer_1606538069_f101c05815_PlaylistManager.isExpanding(app));

        File pipe = app.getFileStreamPath("pipe.xml");
        // mkfifo has to exit with 0, so this test needs a system that provides that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so the save stays in SAVING
        // until the test reads below.
        app.startService(action(PREFIX, Audioplayer_1606538069_f101c05815_PlaylistManager.class, "SAVE").putExtra(EXTRA + "FILENAME", "pipe.xml"));
        // deliver() is used here instead of settle(), because the save cannot finish before the
        // pipe is read.
        host.deliver();
        awaitStatus(PlaylistStatus.SAVING);
        assertTrue(Audioplayer_1606538069_f101c05815_PlaylistManager.isSaving(app));
        assertFalse(Audioplayer_1606538069_f101c05815_PlaylistManager.isLoading(app));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads until end of stream, which arrives when the manager closes its side of the pipe.
        try (InputStream in = new FileInputStream(pipe)) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        // These bytes are fed back through the same pipe below as the input of the load.
        byte[] saved = bytes.toByteArray();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());

        // The load now blocks in its read until the test writes, so the status stays LOADING.
        app.startService(load("pipe.xml"));
        host.deliver();
        awaitStatus(PlaylistStatus.LOADING);
        assertTrue(Audioplayer_1606538069_f101c05815_PlaylistManager.isLoading(app));
        assertFalse(Audioplayer_1606538069_f101c05815_PlaylistManager.isSaving(app));
        // Closing the stream after the write gives the manager's reader its end of stream.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(saved);
        }
        host.settle();
        // A load that succeeds leaves the status FRESH and the loading flag cleared.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1606538069_f101c05815_PlaylistManager.isLoading(app));
    }

    PlaylistStatus status() {
        return Audioplayer_1606538069_f101c05815_PlaylistManager.readStatus(app);
    }

    void awaitStatus(PlaylistStatus expected) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, then asserts so that a
        // timeout shows the last status.
        for (int i = 0; i < 500 && status() != expected; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, status());
    }

    /**
     * Expands the current playlist, saves it, drops it and loads it back, through one manager;
     * then loads a file that is no playlist.
     */
    void roundTrip(String prefix, Class<?> manager, BiFunction<Context, String, Intent> load, Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        setCurrent.accept(compressed());
        assertEquals(List.of("PLAYLIST_EXPANDED null birds", "PLAYLIST_SAVED null null"), send(expand(prefix, manager, "list.xml")));
        assertEquals(TRACKS, locations(current.get()));
        assertEquals("the audio service plays the expanded playlist", TRACKS, locations(AudioService.playlist));
        setCurrent.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED null birds"), send(load.apply(app, "list.xml")));
        assertEquals(TRACKS, locations(current.get()));
        assertEquals("Birds", current.get().title);

        Files.write(app.getFileStreamPath("page.xml").toPath(), "<html/>".getBytes());
        // A file holding a web page instead of a playlist must give ERROR_LOADING on every
        // manager.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null"), send(load.apply(app, "page.xml")));
    }

    @Test
    public void the9aaaManagerExpandsSavesAndLoads() throws Exception {
        roundTrip(Audioplayer_1606538073_9aaa3073a8_PlaylistManager.getActionPrefix(), Audioplayer_1606538073_9aaa3073a8_PlaylistManager.class,
                Audioplayer_1606538073_9aaa3073a8_PlaylistManager::createLoadIntent,
                Audioplayer_1606538073_9aaa3073a8_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606538073_9aaa3073a8_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void the0c44ManagerExpandsSavesAndLoads() throws Exception {
        roundTrip(Audioplayer_1607927645_0c440952f7_PlaylistManager.getPackagePrefix(), Audioplayer_1607927645_0c440952f7_PlaylistManager.class,
                Audioplayer_1607927645_0c440952f7_PlaylistManager::createLoadIntent,
                Audioplayer_1607927645_0c440952f7_PlaylistManager::setSharedPlaylist,
                Audioplayer_1607927645_0c440952f7_PlaylistManager::getSharedPlaylist);
    }

    @Test
    public void the298aManagerExpandsSavesAndLoads() throws Exception {
        roundTrip(Audioplayer_1607927973_298a75f208_PlaylistManager.getActionPrefix(), Audioplayer_1607927973_298a75f208_PlaylistManager.class,
                Audioplayer_1607927973_298a75f208_PlaylistManager::createLoadIntent,
                Audioplayer_1607927973_298a75f208_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1607927973_298a75f208_PlaylistManager::getCurrentPlaylist);
    }
}
