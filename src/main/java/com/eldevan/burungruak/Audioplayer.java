/*
 * The screen starts the audio cache service and binds to it, asks the playlist manager for the
 * saved playlist, and mirrors into its list whichever playlist the manager broadcasts as loaded or
 * expanded. If none was loaded, it sets up the bundled playlist and asks for it to be expanded and
 * saved. A tap goes through TrackLoader to AudioService. A long press reads the cached file's tag
 * on a worker thread and shows the result in a dialog built from the info fields. Every manager
 * call and result object comes from an overridable hook.
 */
package com.eldevan.burungruak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a grid, plays a tapped track through the
 * audio cache and AudioService, and shows a long-pressed track's info. The other versions of the
 * screen extend it and override the hooks that name their own playlist manager and pieces.
 */
public class Audioplayer extends Activity {

    /**
     * File names handed to the playlist manager and to the cache's useCacheFile; EXTRA prefixes
     * the keys of the expand request's extras.
     */
    static final String PLAYLIST_FILE = "playlist.xml";
    static final String CACHE_FILE = "audio_cache";
    static final String EXTRA = "com.eldevan.burungruak.PlaylistManager.extra.";

    /**
     * Written by the load callback's onStatus and read by the toast runnable given to TrackLoader;
     * playTrack clears it before each load.
     */
    String trackLoadError;
    /**
     * Filled on the UI thread by the track info pieces and read by applyTrackInfo and
     * onCreateDialog; each starts empty, so a field never set adds no line.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    String infoLocation = "";
    boolean trackInfoReady;
    String trackInfoText = "";
    /**
     * The worker reading a tag; the dialog pieces set it back to null once they run.
     */
    Thread trackInfoRequest;

    /**
     * Null until the service connects and again after a disconnect; showTrackInfo checks it before
     * use.
     */
    AudioCacheInterface cache;
    TrackLoader trackLoader;
    /**
     * Changed only on the UI thread by playlistReceiver and read directly by the adapter, so every
     * change is followed by notifyDataSetChanged.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView list;

    /**
     * Subclasses override these hooks as a set, so actions, load intents and the current playlist
     * all come from one manager.
     */
    String managerPrefix() {
        return Audioplayer_1606538069_f101c05815_PlaylistManager.getPrefix();
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1606538069_f101c05815_PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1606538069_f101c05815_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606538069_f101c05815_PlaylistManager.setCurrentPlaylist(playlist);
    }

    TrackLoader.TrackLoadCallback newTrackLoadCallback(AudioItem item) {
        return new TrackLoadCallbackImpl(this, item);
    }

    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoListenerImpl(this, item);
    }

    Runnable newTrackInfoRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast takes the cache object out of the service's binder; the cache is
            // switched to CACHE_FILE before TrackLoader receives it.
            cache = ((ServiceBinder<AudioCacheInterface>) binder).getService();
            cache.useCacheFile(CACHE_FILE);
            // trackLoader is always set by now: it is created in onCreate before bindService, and
            // connection callbacks arrive later on the main thread.
            trackLoader.cache = cache;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
            trackLoader.cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // With no playlist loaded, the bundled one is set up and an expand request sent;
                // an EXPANDED broadcast then fills the list through the branch below.
                expandBundledPlaylist();
            } else {
                // Given the filter, this branch handles LOADED and EXPANDED; a null playlist
                // leaves the list empty.
                Playlist playlist = getCurrentPlaylist();
                tracks.clear();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                list.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                // Listeners are set on every bind because holders are recycled; each listener
                // captures the item for this position.
                holder.itemView.setOnClickListener(v -> playTrack(item));
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
        setContentView(list);

        // The toast runnable reads trackLoadError only when it runs, so it shows the latest
        // message recorded by onStatus.
        trackLoader = new TrackLoader(this,
                () -> Toast.makeText(this, trackLoadError, Toast.LENGTH_LONG).show());
        // The receiver is registered before the load is requested below, so the manager's answer
        // cannot arrive unheard.
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so downloads go on while no screen is bound.
        startService(new Intent("com.eldevan.burungruak.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The saved playlist is requested last; its answer comes back through playlistReceiver.
        startService(createLoadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops a late playlist broadcast from touching the list. Unbinding
        // does not stop the cache service, because it was also started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackLoader.close();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes the playlist the app ships current and has the manager expand it from the bundled
     * arrays and save it, so the next start loads it.
     */
    void expandBundledPlaylist() {
        // The manager's current playlist is set, with metadata from string resources, before the
        // expand request goes out. The request is the load intent for PLAYLIST_FILE with only its
        // action changed, and it carries the resource ids of the bundled arrays.
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        playlist.description = getString(R.string.playlist_description);
        playlist.author = getString(R.string.playlist_author);
        setCurrentPlaylist(playlist);
        Intent expand = createLoadIntent(PLAYLIST_FILE).setAction(managerPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    void playTrack(AudioItem item) {
        // Cleared so that a message from an earlier track is not shown for this one.
        trackLoadError = null;
        trackLoader.load(item, newTrackLoadCallback(item));
    }

    void handleLoadedTrack(AudioItem item, TrackResult track) {
        setTitle(item.title);
        // The loaded file path goes to AudioService, which replaces any track already playing.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, track.path));
    }

    /**
     * Shows dialog 3 while a worker reads the cached file's tag, then hands the result to the
     * version's listener, or its fallback when the track is not cached, or its error runnable.
     */
    void showTrackInfo(final AudioItem item) {
        // Dialog 3 is the progress dialog from onCreateDialog; every result piece removes it.
        showDialog(3);
        String url = trackLoader.url(item);
        // Cache state is read here on the UI thread, so the worker never touches the cache. A null
        // path means there is no cache yet or the track is not downloaded.
        final String path = cache != null && cache.isDownloaded(url) ? cache.getFilePath(url) : null;
        trackInfoRequest = new Thread(() -> {
            Runnable result;
            // No file gives the item-only runnable; a readable file gives the listener with its
            // tag info, which is null when the file has no tag; a read failure gives the error
            // runnable. The hooks are called on this worker thread and only construct objects
            // here.
            if (path == null || !new File(path).exists()) {
                result = newTrackInfoRunnable(item);
            } else {
                try {
                    TrackInfo info = readTrackInfo(path);
                    TrackInfoListener listener = newTrackInfoListener(item);
                    result = () -> listener.onTrackInfo(info);
                } catch (IOException | UnsupportedTagException | InvalidDataException e) {
                    result = newTrackInfoErrorRunnable();
                }
            }
            // Dialogs and toasts belong to the UI thread, so the chosen piece is posted there.
            runOnUiThread(result);
        });
        trackInfoRequest.start();
    }

    /**
     * The ID3v2 tag, else the ID3v1 tag; null when the file has neither.
     */
    static TrackInfo readTrackInfo(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        Mp3File file = new Mp3File(path);
        // An ID3v2 tag is assignable to ID3v1 here, so only the fields the two share are read;
        // when both tags are present, ID3v2 wins.
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        if (tag == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Null tag fields become empty strings, so the info fields never receive null from here.
        info.artist = tag.getArtist() != null ? tag.getArtist() : "";
        info.album = tag.getAlbum() != null ? tag.getAlbum() : "";
        info.year = tag.getYear() != null ? tag.getYear() : "";
        info.genre = tag.getGenreDescription() != null ? tag.getGenreDescription() : "";
        return info;
    }

    void clearTrackInfoRequest() {
        trackInfoRequest = null;
    }

    /**
     * Dialog 2 is built anew for each track.
     */
    void prepareTrackInfoDialog() {
        // Managed dialogs are cached after their first onCreateDialog, which is where the title
        // and text are read, so removing dialog 2 before showDialog(2) makes it pick up the new
        // fields.
        removeDialog(2);
    }

    /**
     * Puts the info fields that hold something into dialog 2's text.
     */
    void applyTrackInfo() {
        // Example: artist "A", year "1999", description "Dawn" and all other fields empty. The
        // artist and year resources are formatted with their values, album and genre add nothing,
        // and "Dawn" follows as is, each on its own line with no trailing newline.
        StringBuilder text = new StringBuilder();
        line(text, R.string.track_info_artist, infoArtist);
        line(text, R.string.track_info_album, infoAlbum);
        line(text, R.string.track_info_year, infoYear);
        line(text, R.string.track_info_genre, infoGenre);
        line(text, 0, infoDescription);
        line(text, 0, infoComment);
        line(text, 0, infoLocation);
        trackInfoText = text.toString();
    }

    private void line(StringBuilder text, int format, String value) {
        if (value != null && value.length() > 0) {
            // A format of 0 means the value is used as is; otherwise the value is the argument of
            // that string resource. A newline goes only between lines.
            text.append(text.length() > 0 ? "\n" : "").append(format != 0 ? getString(format, value) : value);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id until removeDialog; id 2 takes infoTitle and trackInfoText as they are
        // at that moment.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Track load callback bound to one player and item; it passes a loaded result to handleLoadedTrack.
     */
    private static final class TrackLoadCallbackImpl implements TrackLoader.TrackLoadCallback {
        final Audioplayer player;
        final AudioItem item;

        TrackLoadCallbackImpl(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            // Uses the item this callback was made for, even if other tracks were tapped since.
            this.player.handleLoadedTrack(this.item, trackResult);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only NOT_STARTED and ERROR store their message in trackLoadError; other codes are ignored.
            if ((code == TrackLoader.NOT_STARTED) || (code == TrackLoader.ERROR)) {
                this.player.trackLoadError = message;
            }
        }
    }

    private static final class TrackInfoListenerImpl implements TrackInfoListener {
        final Audioplayer player;
        final AudioItem item;

        TrackInfoListenerImpl(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Fills the info fields from the track info and the item, then shows dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Runs on the UI thread through runOnUiThread; the progress dialog is closed and the
            // request cleared before the new dialog is built.
            this.player.removeDialog(3);
            this.player.clearTrackInfoRequest();
            this.player.infoTitle = this.item.title;
            // Null track info still shows the item title and location, with empty text fields rather than
            // null ones.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoYear = trackInfo.year;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoYear = "";
            }
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;
            this.player.applyTrackInfo();
            // trackInfoReady is set only after every info field has been filled.
            this.player.trackInfoReady = true;
            // Must come after applyTrackInfo and before showDialog(2), so the rebuilt dialog reads
            // the new text.
            this.player.prepareTrackInfoDialog();
            this.player.showDialog(2);
        }
    }

    /**
     * Runnable that shows dialog 2 with only the item title and location, leaving every other info
     * field empty.
     */
    private static final class TrackInfoDialogRunnable implements Runnable {
        final Audioplayer player;
        final AudioItem item;

        TrackInfoDialogRunnable(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            this.player.clearTrackInfoRequest();
            // Removing the dialog before the fields change works too, because it is rebuilt only
            // at showDialog(2) below.
            this.player.prepareTrackInfoDialog();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;
            this.player.applyTrackInfo();
            // trackInfoReady is set only after every info field has been filled.
            this.player.trackInfoReady = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Runnable that closes dialog 3 and shows the unable_to_get_track_info toast.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer player;

        TrackInfoErrorRunnable(Audioplayer player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
