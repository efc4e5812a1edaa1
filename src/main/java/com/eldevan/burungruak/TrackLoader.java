/*
 * Resolves an AudioItem's location against the track base URL setting and returns a cached file at
 * once. Otherwise it asks the AudioCacheInterface to download the track and waits for a local
 * broadcast. Waiting callbacks are kept in pending, keyed by the resolved URI. A DOWNLOADED or
 * ALREADY_IN_CACHE broadcast removes and answers the matching callback, and an ERROR broadcast
 * fails every pending URI that the cache now marks as ERROR. cache must be set before any load can
 * succeed, and close unregisters the receiver.
 */
package com.eldevan.burungruak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a track into the audio cache: a cached track comes back at once, any other is downloaded
 * by AudioCacheService and comes back when it is DOWNLOADED. A failure comes back through the
 * callback's onStatus, and then the failure listener runs.
 */
public class TrackLoader {

    public interface TrackLoadCallback {
        void onTrackLoaded(TrackResult trackResult);

        void onStatus(String message, int code);
    }

    /** The download failed; the message says why. */
    static final int ERROR = -1;
    /** No download could be started: no cache service or no network. */
    static final int NOT_STARTED = -3;

    private static final String BROADCAST = "com.eldevan.burungruak.AudioCache.broadcast.";
    private static final String EXTRA = "com.eldevan.burungruak.extra.";

    private final Context context;
    private final Runnable onFailure;
    /**
     * One callback per URI: loading the same URI again before it arrives replaces the earlier
     * callback, which is then never called.
     */
    private final Map<String, TrackLoadCallback> pending = new HashMap<>();
    /**
     * Set from outside after construction; while it is null every load fails with NOT_STARTED.
     */
    AudioCacheInterface cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if ((BROADCAST + "ERROR").equals(intent.getAction())) {
                // The downloader's error carries its message and no URI: it belongs to the
                // pending tracks whose status is now ERROR.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message == null) {
                    message = intent.getStringExtra(EXTRA + "FILE");
                }
                // Copied to an array first because the removal inside the loop changes the map.
                for (String uri : pending.keySet().toArray(new String[0])) {
                    if (cache != null && cache.getItem(uri).status == CacheItem.Status.ERROR) {
                        fail(pending.remove(uri), message, ERROR);
                    }
                }
            } else {
                String uri = intent.getStringExtra(EXTRA + "FROM_URI");
                // A broadcast for a URI that no one waits for is ignored.
                TrackLoadCallback callback = uri == null ? null : pending.remove(uri);
                if (callback != null) {
                    callback.onTrackLoaded(new TrackResult(uri, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        }
    };

    public TrackLoader(Context context, Runnable onFailure) {
        this.context = context;
        this.onFailure = onFailure;
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in the constructor, so broadcasts are heard as soon as the loader exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * The track's URL: its location completed by the tracks' base URL setting.
     */
    String url(AudioItem item) {
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("track_base_url", context.getString(R.string.track_base_url));
        try {
            return new URL(new URL(base), item.location).toString();
        } catch (MalformedURLException e) {
            // A base or location that cannot form a URL falls back to the raw location.
            return item.location;
        }
    }

    public void load(AudioItem item, TrackLoadCallback callback) {
        String uri = url(item);
        // The track counts as cached only if the cache says it is downloaded and the file is still
        // on disk; a deleted file is fetched again.
        if (cache != null && cache.isDownloaded(uri) && new File(cache.getFilePath(uri)).exists()) {
            callback.onTrackLoaded(new TrackResult(uri, cache.getFilePath(uri)));
            return;
        }
        // Registered before the download is asked for, so a reply sent during that call finds its
        // callback.
        pending.put(uri, callback);
        if (cache == null || !cache.download(uri)) {
            // Removed again so that a later broadcast for this URI cannot reach a callback that
            // has already failed.
            pending.remove(uri);
            fail(callback, context.getString(R.string.network_unavailable), NOT_STARTED);
        }
    }

    private void fail(TrackLoadCallback callback, String message, int code) {
        // The callback hears the status before onFailure runs.
        callback.onStatus(message, code);
        onFailure.run();
    }
}
