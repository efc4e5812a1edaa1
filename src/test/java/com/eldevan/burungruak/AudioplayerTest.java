/*
 * Runs the Audioplayer activity and the Audioplayer subclasses named in the last tests against a
 * StubServer, with AndroidHost carrying out the service work after each step. setUp points the
 * track_base_url preference at the server, so the playlist's tracks are fetched from it. Tests
 * move it under missing/ or zeros/ to make a download fail or to fetch an unreadable file. Helpers
 * read the listed titles, tap or long-press a row, and report what AudioService's MediaPlayer
 * plays, while server.requests counts fetches to prove cache hits.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Titles of the bundled playlist in list order; every screen must show exactly these.
     */
    static final List<String> TITLES = List.of("Dawn chorus", "River song", "Night call");

    AndroidHost host;
    StubServer server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new StubServer();
        setBaseUrl(server.url(""));
        // The device's player: every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    void setBaseUrl(String url) {
        // commit() writes synchronously, so the next screen or tap reads the new base URL.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("track_base_url", url).commit();
    }

    <T extends Audioplayer> ActivityController<T> start(Class<T> screen) throws Exception {
        // setup() takes the activity through create, start and resume; settle() then runs the
        // service work the screen started.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.settle();
        return controller;
    }

    static List<String> titles(Audioplayer screen) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows currently laid out, taking each row's text1 view.
        for (int i = 0; i < screen.list.getChildCount(); i++) {
            titles.add(((TextView) screen.list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    void tap(Audioplayer screen, int track) throws Exception {
        screen.list.getChildAt(track).performClick();
        host.settle();
    }

    /**
     * Long-presses the track; answers dialog 2's title and message.
     */
    String info(Audioplayer screen, int track) throws Exception {
        ShadowAlertDialog.reset();
        screen.list.getChildAt(track).performLongClick();
        // Waits for the screen's trackInfoRequest to end before settling, so dialog 2 or the toast
        // has already been posted.
        screen.trackInfoRequest.join();
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Robolectric's removeDialog leaves a dialog showing: the latest one is the progress
        // dialog 3 when no dialog 2 came.
        return dialog instanceof ProgressDialog ? null : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    DataSource playing() {
        MediaPlayer player = host.service(AudioService.class).player;
        // Answers null unless the player exists and is STARTED, so a stopped player counts as
        // playing nothing.
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                ? shadowOf(player).getDataSource() : null;
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylistNextStartLoadsIt() throws Exception {
        ActivityController<Audioplayer> first = start(Audioplayer.class);
        assertEquals(TITLES, titles(first.get()));
        // The first start expands the bundled playlist and saves it. After the destroy, clearing
        // the current playlist makes the next start read it back, which reports FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1606538069_f101c05815_PlaylistManager.readStatus(first.get()));
        first.pause().stop().destroy();

        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer next = start(Audioplayer.class).get();
        assertEquals(TITLES, titles(next));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606538069_f101c05815_PlaylistManager.readStatus(next));
    }

    @Test
    public void playsATrackDownloadedOnceThenFromTheCacheAndShowsAFailedDownload() throws Exception {
        Audioplayer screen = start(Audioplayer.class).get();
        // Tapping row 1 downloads river_song.mp3 into the cache and plays the cached file, at a
        // cost of one request.
        tap(screen, 1);
        DataSource river = DataSource.toDataSource(screen.cache.getFilePath(server.url("river_song.mp3")));
        assertEquals(river, playing());
        assertEquals(1, server.requests);

        // After a stop, a second tap plays from the cache with no new request.
        host.service(AudioService.class).player.stop();
        tap(screen, 1);
        assertEquals(river, playing());
        assertEquals(1, server.requests);

        // Under missing/, the stub answers 404 for row 2. The message is kept in trackLoadError
        // and toasted, and the earlier track keeps playing.
        setBaseUrl(server.url("missing/"));
        tap(screen, 2);
        assertTrue(screen.trackLoadError.startsWith("HTTP 404"));
        assertEquals(screen.trackLoadError, ShadowToast.getTextOfLatestToast());
        assertEquals(river, playing());
    }

    @Test
    public void showsTheTrackInfoOfACachedTrackTheItemOfAnotherAndToastsAnUnreadableFile() throws Exception {
        Audioplayer screen = start(Audioplayer.class).get();
        // Before any download the dialog shows only the title and file name; after the tap, the
        // tags read from the cached file come first.
        assertEquals("Dawn chorus|dawn_chorus.mp3", info(screen, 0));
        tap(screen, 0);
        assertEquals("Dawn chorus|Artist: Burung Ruak\nAlbum: Birdsong\nYear: 2020\ndawn_chorus.mp3", info(screen, 0));

        // Under zeros/, the file fetched for row 1 yields no info: no dialog 2 appears, and a
        // toast says why.
        setBaseUrl(server.url("zeros/"));
        tap(screen, 1);
        assertNull(info(screen, 1));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridSpanCountFollowsTheListWidth() throws Exception {
        Audioplayer screen = start(Audioplayer.class).get();
        // At the screen's own width the span count starts at 2.
        assertEquals(2, ((GridLayoutManager) screen.list.getLayoutManager()).getSpanCount());

        int screenWidth = ScreenUtils.getScreenWidth(screen);
        // A list three screens wide, with a ColumnGridLayoutManager that starts at 2.
        RecyclerView wide = new RecyclerView(screen);
        wide.setLayoutManager(new ColumnGridLayoutManager(screen, 2));
        FrameLayout frame = new FrameLayout(screen);
        FrameLayout.LayoutParams wideParams = new FrameLayout.LayoutParams(3 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.addView(wide, wideParams);
        screen.setContentView(frame);
        host.settle();
        // columns as wide as two across the screen: 3 * width / 6
        assertEquals(6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());

        // Detaching and attaching again lays the list out afresh, and the span count must still
        // come out 6.
        frame.removeView(wide);
        frame.addView(wide, wideParams);
        host.settle();
        assertEquals("attached again, it counts from two again", 6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theOtherScreensListPlayAndShowInfoThroughTheirOwnPieces() throws Exception {
        // The common start of every info message; the screens differ after it, with a Year line or
        // a Genre line.
        String common = "|Artist: Burung Ruak\nAlbum: Birdsong\n";
        check(Audioplayer_1606538073_9aaa3073a8.class, common + "Year: 2020\nFirst placeholder track",
                () -> Audioplayer_1606538073_9aaa3073a8_PlaylistManager.readStatus(host.app));
        check(Audioplayer_1607927645_0c440952f7.class, common + "Year: 2020\nFirst placeholder track",
                () -> Audioplayer_1607927645_0c440952f7_PlaylistManager.readStatus(host.app));
        check(Audioplayer_1607927973_298a75f208.class, common + "Genre: Other\nFirst placeholder track",
                () -> Audioplayer_1607927973_298a75f208_PlaylistManager.readStatus(host.app));
    }

    /**
     * The screen lists, plays and shows info, and its own manager did its playlist's work.
     */
    void check(Class<? extends Audioplayer> type, String info, Supplier<PlaylistStatus> managerStatus) throws Exception {
        // The manager reads UNKNOWN before its screen starts, so a later SAVED or FRESH shows that
        // this manager, and not another, did the playlist work.
        assertEquals(PlaylistStatus.UNKNOWN, managerStatus.get());
        Audioplayer screen = start(type).get();
        assertEquals(TITLES, titles(screen));
        assertTrue(List.of(PlaylistStatus.SAVED, PlaylistStatus.FRESH).contains(managerStatus.get()));
        tap(screen, 0);
        assertEquals(DataSource.toDataSource(screen.cache.getFilePath(server.url("dawn_chorus.mp3"))), playing());
        // The screen's class name labels the assertion, so a failure names the screen.
        assertEquals(type.getSimpleName(), "Dawn chorus" + info, info(screen, 0));
    }

    @Test
    public void withoutANetworkATapShowsWhyAndPlaysNothing() throws Exception {
        Audioplayer screen = start(Audioplayer.class).get();
        // The network is removed after start, so only the tap meets its absence.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(screen, 0);
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        // The cache service must have left the foreground, so no download notification lingers.
        assertTrue("no download notification stays", shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        assertNull(playing());
        assertEquals(0, server.requests);
    }
}
