/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and keeps the latest playlist in a static field that callers and later
 * requests share. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error that carries the status name. Expansion starts from the current
 * playlist, so a successful load or setCurrentPlaylist must come first, and it can be followed by
 * a save. Cancel intents are caught in onStartCommand on the main thread, so they can flag a
 * running loader or expander before the worker finishes.
 */
package com.eldevan.burungruak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607927973_298a75f208_PlaylistManager extends IntentService {

    // Intent actions
    private static final String PREFIX = "com.eldevan.burungruak.Audioplayer_1607927973_298a75f208.PlaylistManager.";
    static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Preferences
    static final String PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the status enum name.
     */
    private static final String KEY_STATUS = "STATUS";

    // Input extras
    static final String EXTRA_FILENAME = "com.eldevan.burungruak.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.eldevan.burungruak.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.eldevan.burungruak.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.eldevan.burungruak.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.burungruak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.burungruak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.burungruak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.burungruak.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Status broadcast actions
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Status extras
    static final String EXTRA_STATUS = "com.eldevan.burungruak.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load or
     * expansion, or through setCurrentPlaylist, and it is read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * Each operation replaces these fields, and onStartCommand and onDestroy reach the running
     * worker through them to flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent. The load and expand handlers check it and report a CANCELLED status
     * instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607927973_298a75f208_PlaylistManager() {
        super(Audioplayer_1607927973_298a75f208_PlaylistManager.class.getSimpleName());
        // Status stays UNKNOWN in memory until the first setStatus. The name passed to super names
        // the worker thread.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1607927973_298a75f208_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no maximum age, so a loaded playlist is never stale
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist stores its saving loader in playlistLoader, so skipping this step while
        // SAVING leaves a save in progress unflagged.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Load intent received
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day only when the extra is absent. createLoadIntent always passes 0
            // instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename ends as ERROR_LOADING. The error broadcast carries no
            // filename extra when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist runs until it returns, and only then is this flag checked.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Either worker flagged as cancelled turns the request into CANCELLED_LOADING,
                // even when a playlist came back.
                if ((playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, and LocalBroadcastManager
                        // delivers asynchronously, so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }

        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expand intent received
            setStatus(PlaylistStatus.EXPANDING);
            boolean playlistExpanded = false;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            // Without a current playlist the request ends at ERROR_EXPANDING, with an error
            // broadcast that has neither filename nor id.
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                playlistId = playlist.id;
                String filename;
                boolean doSave = false;
                // Callers must pass all four array ids. A missing extra yields 0, which is never a
                // valid resource id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the filename if saving is required after expanding, and skip saving when it's empty
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, so doSave can be true with no name.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // arriving through onStartCommand can reach it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    playlistExpanded = true;
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which currentPlaylist switches to just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                // A save runs only after a successful expansion. It overwrites EXPANDED with
                // SAVING and then SAVED or ERROR_SAVING.
                if (playlistExpanded) {
                    if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Save intent received
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. A null playlist or a missing filename ends as
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel intent received
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running on the worker thread. The cancel intent is still passed to super and
        // queued, and it does nothing there.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel intent received
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs its own cancellation checks
                // on the same fields.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing, and sets
     * the matching status in each case except cancellation. On cancellation LOADING remains, and
     * onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            boolean isFresh;
            try {
                // The clock is read before open, so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // Returns null; a file that is no playlist is ERROR_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }
                // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000. With the
                // one-day default of 86,400,000 that is fresh. A timestamp later than now gives a
                // negative age, which is stale whenever the maximum is positive.
                long age = now - playlistLoader.timestamp;
                // A non-positive maximum age means the playlist never goes stale
                isFresh = (maxAgeMilliSeconds <= 0L || (age >= 0L && age <= maxAgeMilliSeconds));
                if (!isFresh) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.load(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left by a load. onDestroy skips cancelling this loader while status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the calling worker thread, so readStatus in other components
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING, so receivers can tell the failures apart. Filename and id are added
        // only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
