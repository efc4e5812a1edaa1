/*
 * Starts FileDownloader directly, with intents carrying the extras AudioCacheService would send.
 * Each broadcast is recorded as one string of its action, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * ERROR_MESSAGE, so a test can check that the request's extras return with every outcome. Every
 * outcome is checked on one downloader: a target file that already exists, a failed fetch, and a
 * cancel.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FileDownloader's rules, with intents as AudioCacheService sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String EXTRA = "com.eldevan.burungruak.extra.";

    AndroidHost host;
    StubServer server;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new StubServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.eldevan.burungruak.FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An absent extra shows as null, and an absent AUTOPLAY shows as false, so a
                // dropped extra is visible in the string.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + " "
                        + intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) + " "
                        + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every request names cache_a and autoplay true; both must reappear in each broadcast.
     */
    Intent download(String name, File to) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url(name))
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache_a")
                .putExtra(EXTRA + "AUTOPLAY", true);
    }

    @Test
    public void keepsAnExistingFileAndReportsFailuresAndCancelsWithTheRequestExtras() throws Exception {
        File existing = File.createTempFile("existing", ".mp3");
        // The target exists already, though empty. The downloader reports DOWNLOADED without
        // fetching and leaves the file at length 0.
        host.app.startService(download("river_song.mp3", existing));
        host.settle();
        assertEquals(List.of("DOWNLOADED cache_a true null"), events);
        assertEquals(0, existing.length());

        events.clear();
        File missing = new File(existing.getPath() + ".new");
        // A target that does not exist is fetched under missing/ and gets a 404: first
        // DOWNLOADING, then ERROR with the status and the URL.
        host.app.startService(download("missing/river_song.mp3", missing));
        host.settle();
        assertEquals(List.of("DOWNLOADING cache_a true null",
                "ERROR cache_a true HTTP 404 for " + server.url("missing/river_song.mp3")), events);

        events.clear();
        // The CANCEL for night_call.mp3 is delivered before its download, so that download ends
        // CANCELLED before any request is made.
        host.app.startService(new Intent("com.eldevan.burungruak.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("night_call.mp3")));
        host.app.startService(download("night_call.mp3", missing));
        host.settle();
        assertEquals(List.of("CANCELLED cache_a true null"), events);
        // Only the 404 fetch reached the server; the existing file and the cancelled download made
        // no request.
        assertEquals("only the missing file was asked for", 1, server.requests);
    }
}
