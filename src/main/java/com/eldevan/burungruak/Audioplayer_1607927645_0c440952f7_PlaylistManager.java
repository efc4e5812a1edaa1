/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from resource string arrays, and SAVE writes a playlist to a file. The static
 * sharedPlaylist holds the latest loaded or expanded playlist and is the input for EXPAND and
 * SAVE, so a successful LOAD or a setSharedPlaylist call must come first. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, and static readers such as isLoading
 * query that stored value from other components. CANCEL is handled in onStartCommand on the main
 * thread, where it sets flags that the worker checks between steps.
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

/**
 * A single instance handles queued intents in order; the volatile fields are written on the main
 * thread in onStartCommand and onDestroy and read on the worker thread in onHandleIntent.
 */
public class Audioplayer_1607927645_0c440952f7_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_SET_PREFIX = "com.eldevan.burungruak.Audioplayer_1607927645_0c440952f7.PlaylistManager.action.";

    /**
     * Load playlist from a file specified in FILENAME intent extra.
     **/
    private static final String ACTION_LOAD = ACTION_SET_PREFIX + "LOAD";
    /**
     * Expand the current playlist with tracks taken from the resource arrays given in the intent extras.
     **/
    private static final String ACTION_EXPAND = ACTION_SET_PREFIX + "EXPAND";
    /**
     * Save a playlist into a file specified in FILENAME intent extra.
     **/
    private static final String ACTION_SAVE = ACTION_SET_PREFIX + "SAVE";
    /**
     * Cancel current action, if any.
     **/
    private static final String ACTION_CANCEL = ACTION_SET_PREFIX + "CANCEL";

    // Broadcasts
    private static final String BROADCAST_SET_PREFIX = "com.eldevan.burungruak.Audioplayer_1607927645_0c440952f7.PlaylistManager.broadcast.";

    /**
     * LOADED carries FILENAME and PLAYLIST_ID, NOT_LOADED carries STATUS and FILENAME, EXPANDED
     * carries PLAYLIST_ID, SAVED carries FILENAME, and ERROR carries STATUS plus FILENAME or
     * PLAYLIST_ID when they are known.
     */
    private static final String BROADCAST_LOADED = BROADCAST_SET_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_SET_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_SET_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_SET_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_SET_PREFIX + "ERROR";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_PREFIX = "com.eldevan.burungruak.PlaylistManager.extra.";
    /**
     * Name of the file to load/save a playlist.
     **/
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds of the file's timestamp; zero or a negative value turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * It applies when a LOAD intent carries no MAX_AGE extra.
     */
    static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * The four resource-id extras name string arrays read by EXPAND; a missing extra defaults to
     * 0, and getStringArray throws Resources.NotFoundException for that id.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * An empty FILENAME forces this to false; otherwise the same FILENAME is the target file for
     * the save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Name of the private SharedPreferences file that holds the last status under STATUS_KEY;
     * getPackagePrefix also builds on it.
     */
    private static final String PREFS_NAME = "com.eldevan.burungruak.Audioplayer_1607927645_0c440952f7.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives this service instance, which stops once its queue is empty; the next
     * EXPAND or SAVE works on it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set only by CANCEL and never cleared in this class, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and every save, so it always refers to the most recent loader or
     * saver.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the value persisted by setStatus; the error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607927645_0c440952f7_PlaylistManager() {
        super("Audioplayer_1607927645_0c440952f7_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService. An intent without the MAX_AGE extra would
     * fall back to DEFAULT_MAX_AGE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607927645_0c440952f7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // load regardless of the age of the file
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent; every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // When the service is destroyed, IntentService quits its worker looper, so queued
                // intents that have not started are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save already in progress can
        // finish; any other pending or running loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // A null or empty name gives ERROR_LOADING. The error broadcast then omits
                // FILENAME for null but carries it for an empty string.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loading, so a playlist already handed to
                    // AudioService.onPlaylistLoaded is still reported as CANCELLED_LOADING and is
                    // not stored in sharedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        handlePlaylistLoaded(playlist, fileName);
                    } else {
                        // The status in this broadcast is whatever loadPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so the whole expansion works on one playlist even if
                // sharedPlaylist is replaced meanwhile.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so that the error broadcasts below can name the
                // playlist.
                final String playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: FILENAME "" gives false whatever the extra says; FILENAME "a.pl" with
                // the extra true gives true; a null FILENAME uses the extra, and savePlaylist then
                // fails with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(fileName) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that CANCEL and onDestroy
                            // can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's base URL, file
                                // path, image URL and tracks; expand then takes the four resource
                                // arrays and build produces the new playlist.
                                expander.baseUrl = currentPlaylist.baseUrl;
                                expander.filePath = currentPlaylist.filePath;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.tracks = currentPlaylist.tracks;

                                newPlaylist = expander.
                                        expand(fileNames, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // Cancellation is checked after build, so a playlist built during a cancel is
                // discarded and sharedPlaylist keeps the old one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first, and sharedPlaylist is assigned before
                    // sendBroadcast, so EXPANDED receivers can read the new playlist through
                    // getSharedPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save moves the status on to SAVING and then SAVED or ERROR_SAVING,
                        // so after a save the stored status is no longer EXPANDED.
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null sharedPlaylist, for example when nothing has been loaded yet, ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(sharedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist on success and otherwise null, leaving a status that explains why:
     * ERROR_LOADING for a failed open or an IOException, NOT_FOUND for a missing file, STALE for
     * an old file. A cancelled open returns null and leaves the status at LOADING.
     */
    private  Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist newPlaylist = null;
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                long age = currentTimeMillis - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms ago
                // gives an age above the limit, so STALE. A negative age, meaning a timestamp in
                // the future, is stale too; maxAgeMillis 0 skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                newPlaylist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(newPlaylist);

                // at this point we have a playlist
                return newPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader and writes it; success broadcasts SAVED. A null playlist,
     * a null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast with
     * the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field is what lets onDestroy see the SAVING status and leave this
            // loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field changes before the value is persisted; every broadcast that includes a status
     * reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, which still holds after this service has stopped; a process
     * killed during an operation leaves its in-progress status, such as LOADING, stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. valueOf throws IllegalArgumentException for
        // a stored name that is no longer a PlaylistStatus constant, so renaming constants affects
        // stored values.
        if (settings != null && settings.contains(STATUS_KEY)) {
            loadStatus = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    /**
     * EXPANDING counts as loading here as well as in isExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        // EXPANDING also counts as saving here.
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Example: returns PREFS_NAME followed by a single dot.
     */
    public static String getPackagePrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * sharedPlaylist is assigned before the broadcast, so LOADED receivers can read it through
     * getSharedPlaylist.
     */
    private void handlePlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers set the status before calling; null arguments
     * leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE act on without a LOAD first.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1607927645_0c440952f7_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
}
