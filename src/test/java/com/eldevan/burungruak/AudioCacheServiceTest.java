/*
 * Runs AudioCacheService end to end through an AndroidHost, with a StubServer serving the test
 * files over HTTP. setUp registers one receiver for the cache's local broadcasts and the
 * downloader's progress. It records status changes and every other action, with its target path,
 * into events; it then opens index file cache_a and clears what that produced. Tests start work by
 * intent or by the service's own methods and run it with settle(). cancelHeld and cancel drive
 * AudioCacheSaver and AudioCacheUpdater through a named pipe, to hold each one mid-read or
 * mid-write while it is cancelled.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These are the prefixes of the cache's action and broadcast names and of every extra key; the
     * full names are built from them.
     */
    static final String CACHE = "com.eldevan.burungruak.AudioCache.";
    static final String EXTRA = "com.eldevan.burungruak.extra.";

    AndroidHost host;
    StubServer server;
    AudioCacheService cache;
    final List<String> events = new ArrayList<>();
    /**
     * Holds the download notification as it stood at the last PROGRESS broadcast.
     */
    Notification progress;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new StubServer();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.eldevan.burungruak.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a full broadcast action name shrinks
                // to, say, DOWNLOADED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // Looks up the notification the service posts under
                    // R.id.audio_download_notification, so progress can later be checked.
                    progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                } else if (action.equals("STATUS_CHANGE")) {
                    events.add(intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    // Other actions are recorded with their TO_PATH extra, which shows as null
                    // where the broadcast carries none, as with SAVED.
                    events.add(action + " " + intent.getStringExtra(EXTRA + "TO_PATH"));
                }
            }
        }, filter);
        // Opening cache_a sends events of its own; clearing them after settle() leaves each test
        // only the events it causes.
        cache.useCacheFile("cache_a");
        host.settle();
        events.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Starts a DOWNLOAD by intent, as a client outside the service would, and runs it to the end.
     * Answers the URL so the test can look up the item.
     */
    String download(String name) throws Exception {
        String uri = server.url(name);
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.settle();
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressThenAnswersFromIt() throws Exception {
        String uri = download("river_song.mp3");
        String path = cache.getFilePath(uri);
        // subList leaves out any events that come after the DOWNLOADED broadcast. The progress
        // maximum must equal the file size in bytes.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED " + path), events.subList(0, 4));
        assertEquals(new File("stubs/river_song.mp3").length(), new File(path).length());
        assertEquals((int) new File(path).length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        events.clear();
        // Asking again for the same URI is answered from the cache, so the server still counts one
        // request.
        assertTrue(cache.download(uri));
        host.settle();
        assertEquals(List.of("READY", "ALREADY_IN_CACHE " + path), events);
        assertEquals(1, server.requests);
        assertTrue("a download that needs none leaves no notification", shadowOf(cache).isForegroundStopped());

        // This overload's first true forces a fetch even though the file is cached, as the request
        // count rising to 2 shows.
        assertTrue(cache.download(uri, true, false, null));
        host.settle();
        assertEquals("a forced download fetches the file again", 2, server.requests);
    }

    @Test
    public void refusesAWebPage() throws Exception {
        // The stub's HTML page is refused: the item ends in ERROR, the ERROR broadcast carries no
        // path, and no file is left behind.
        String uri = download("page.html");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        assertTrue(events.contains("ERROR null"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // The server holds slow.mp3 until slowRelease counts down, so the download is still
        // running when the CANCEL is delivered.
        String uri = server.url("slow.mp3");
        assertTrue(cache.download(uri));
        host.deliver();
        cache.cancelDownload(uri);
        host.deliver();
        server.slowRelease.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished file nor its partial .part file may remain.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String uri = download("night_call.mp3");
        String path = cache.getFilePath(uri);
        events.clear();
        // Removes the active network first; deleting a file that is already cached must still
        // succeed.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue("a cached file is deleted without a network", cache.deleteDownload(uri));
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(List.of("READY", "DELETED " + path), events);
        assertFalse(cache.isDownloaded(uri));
    }

    /**
     * Starts a SAVE_CACHE by intent and runs it to the end.
     */
    void save(boolean onlyIfChanged) throws Exception {
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        host.settle();
    }

    @Test
    public void savesTheIndexAndLoadsItInANewService() throws Exception {
        String uri = download("dawn_chorus.mp3");
        events.clear();
        save(false);
        assertEquals(List.of("SAVED null"), events);
        // With nothing changed since the last save, ONLY_IF_CHANGED saves nothing and broadcasts
        // nothing.
        save(true);
        assertEquals("an unchanged index is not saved again", List.of("SAVED null"), events);

        cache.onDestroy();
        // A new host clears the static cache registry, so the new service can only know the URI by
        // reading cache_a from disk.
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "cache_a"));
        cache.useCacheFile("cache_a");
        host.settle();
        assertTrue(cache.isDownloaded(uri));

        // Switching to cache_b hides the item. Switching back answers at once, with no settle() in
        // between.
        cache.useCacheFile("cache_b");
        host.settle();
        assertFalse(cache.isDownloaded(uri));
        cache.useCacheFile("cache_a");
        assertTrue(cache.isDownloaded(uri));
    }

    @Test
    public void mergesAnotherIndexFileAndDeletesIt() throws Exception {
        // Writes an index file, cache_old, holding one downloaded item the service has never seen.
        AudioCacheMap other = new AudioCacheMap();
        other.setFileName("http://elsewhere/track.mp3", "track.mp3");
        other.setDownloaded("http://elsewhere/track.mp3", true);
        other.save(host.app, "cache_old", new CancelFlag());
        String uri = download("river_song.mp3");

        cache.mergeCache("cache_old");
        host.settle();
        assertTrue(cache.isDownloaded("http://elsewhere/track.mp3"));
        assertTrue(cache.isDownloaded(uri));
        // After the merge, both the old item and the service's own are downloaded, and cache_old
        // has been deleted.
        assertFalse(host.app.getFileStreamPath("cache_old").exists());
    }

    @Test
    public void recordsADownloadInTheIndexFileItWasStartedFor() throws Exception {
        String uri = server.url("slow.mp3");
        // The download starts while cache_a is current, and the service moves to cache_b before it
        // finishes. The result must be recorded in cache_a's saved file, not in the current map.
        cache.download(uri);
        host.deliver();
        cache.useCacheFile("cache_b");
        server.slowRelease.countDown();
        host.settle();
        assertFalse(cache.isDownloaded(uri));

        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "cache_a", new CancelFlag());
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelWhileTheSaverOrTheUpdaterWorksEndsCancelled() throws Exception {
        // over 1 MiB, more than a pipe holds with 4 or 64 KiB pages
        AudioCacheMap large = new AudioCacheMap();
        for (int i = 0; i < 1000; i++) {
            large.setFileName("http://elsewhere/" + "x".repeat(1200) + i, "f");
        }
        // The file written here is read back as the raw bytes fed to the updater through the pipe.
        large.save(host.app, "large", new CancelFlag());
        byte[] index = Files.readAllBytes(host.app.getFileStreamPath("large").toPath());
        // Registers the map under the name saving, so the saver finds it without loading anything.
        AudioCacheService.putCacheMap("saving", large);

        // With no feed, the saver's write fills the pipe and blocks until cancelHeld reads; the
        // cancel must end it with CANCELLED alone.
        assertEquals(List.of("CANCELLED"), cancelHeld(new Intent(host.app, AudioCacheSaver.class)
                .putExtra(EXTRA + "FILENAME", "saving"), "saving", null, false));
        assertEquals("cancelled in its read", List.of("CANCELLED"), cancelHeld(update("reading"), "reading", index, true));
        assertEquals("cancelled in its write", List.of("CANCELLED"), cancelHeld(update("writing"), "writing", index, false));
    }

    Intent update(String file) {
        // Builds a SET_DOWNLOADED request for AudioCacheUpdater: it reads index file file, records
        // key k as downloaded at /k, and writes the index back.
        return new Intent("com.eldevan.burungruak.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", file).putExtra(EXTRA + "KEY", "k").putExtra(EXTRA + "PATH", "/k");
    }

    /**
     * Starts the work on a named pipe. The service reads the index fed to it, if any, and writes
     * one larger than a pipe holds. Held in its read (all but the last byte fed) or in its write
     * (nothing read yet), it is stopped as Android stops it: CANCEL, then onDestroy. Answers
     * what it broadcast.
     */
    List<String> cancelHeld(Intent work, String file, byte[] feed, boolean inRead) throws Exception {
        // The component's class name is both the broadcast prefix to listen for and the service
        // class to look up.
        String type = work.getComponent().getClassName();
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(type + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        File pipe = host.app.getFileStreamPath(file);
        // mkfifo turns the index file into a named pipe, so each side's open and every read or
        // write blocks until the other side acts. A non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(work);
        // Uses deliver() and not settle(): the worker must be left running and blocked on the
        // pipe.
        host.deliver();
        IntentService service = host.service(Class.forName(type).asSubclass(IntentService.class));
        if (feed != null) {
            // Opening for writing blocks until the service opens the pipe to read.
            try (OutputStream out = new FileOutputStream(pipe)) {
                // Everything but the last byte goes in, so the service cannot finish its read and
                // is held there when inRead cancels.
                out.write(feed, 0, feed.length - 1);
                if (inRead) {
                    cancel(service);
                }
                // After a cancel in the read, the service side may have closed the pipe, so this
                // write can fail; the catch absorbs that.
                out.write(feed, feed.length - 1, 1);
            } catch (IOException closedByTheCancelledRead) {
            }
        }
        if (!inRead) {
            // Opening to read releases the service's open for writing. The cancel comes next, and
            // the loop drains to end of file so the service's writes never block for good.
            try (InputStream in = new FileInputStream(pipe)) {
                cancel(service);
                for (byte[] buffer = new byte[8192]; in.read(buffer) >= 0; ) {
                }
            }
        }
        ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join(10000);
        // The worker thread has just been joined for up to ten seconds; idling the main looper now
        // hands its local broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    void cancel(IntentService service) throws Exception {
        // deliver() runs onStartCommand for CANCEL on the main thread while the worker is still
        // held; destroy() then calls onDestroy and drops the instance.
        host.app.startService(new Intent(service.getClass().getName() + ".action.CANCEL", null, host.app, service.getClass()));
        host.deliver();
        host.destroy(service);
    }
}
