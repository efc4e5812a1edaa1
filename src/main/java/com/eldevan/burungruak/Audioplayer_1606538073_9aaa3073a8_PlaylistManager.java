/*
 * Runs playlist jobs (load, expand and save) one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD opens a file with Playlist.PlaylistLoader,
 * checks its age, and publishes the result in the static currentPlaylist. EXPAND builds a fuller
 * playlist from four string-array resources with Playlist.PlaylistExpander and may then save it.
 * SAVE writes currentPlaylist to a file. Every status change goes through setStatus, which keeps
 * the volatile field and a SharedPreferences entry in step, so other components can poll
 * readStatus and the is* helpers. CANCEL is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after each stage.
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

public class Audioplayer_1606538073_9aaa3073a8_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.eldevan.burungruak.Audioplayer_1606538073_9aaa3073a8.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.eldevan.burungruak.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status is stored in this private preference file so that readStatus can read it from any
     * ContextWrapper, even when no service instance exists.
     */
    private static final String PREF_NAME = "com.eldevan.burungruak.Audioplayer_1606538073_9aaa3073a8.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * createLoadIntent always puts 0 here, and 0 turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This is used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_XML_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * This is static, so it outlives each service instance and is shared with getCurrentPlaylist
     * callers. LOAD and EXPAND write it on the worker thread, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * This is volatile because the worker thread writes it through setStatus while onDestroy reads
     * it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A CANCEL sets this on the main thread and the worker reads it. It belongs to the instance,
     * so a newly created service starts uncancelled.
     */
    private volatile boolean cancelled;
    /**
     * This holds whichever loader is active, whether for a load or a save, so that onStartCommand
     * and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is set in onCreate. Every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1606538073_9aaa3073a8_PlaylistManager() {
        super("Audioplayer_1606538073_9aaa3073a8_PlaylistManager");
    }

    /**
     * Because max age is 0, the file is loaded whatever its timestamp. Only a missing file, an
     * unreadable file or a cancel stops it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606538073_9aaa3073a8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored value is always written with
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(
                            PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. An explicit 0 disables
            // the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_XML_AGE_MILLISECS);
            // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
            if ( (filename == null) || ("".equals(filename)) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading returns. A CANCEL that arrives mid-load yields
            // CANCELLED_LOADING even if loadPlaylist had already set FRESH. An expander from an
            // earlier EXPAND in this instance also counts.
            if ( (cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                    ((playlistExpander != null) && (playlistExpander.isCancelled())) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set first, so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left here. With
            // nothing loaded it ends in ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
            // which nothing here catches.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both a non-empty filename and the flag set to true. A null filename
            // passes this test, but savePlaylist then rejects it. For example, filename null with
            // the flag true gives saveAfterExpanding true and ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander is kept in the field before expand runs so that a CANCEL or
                    // onDestroy can stop it midway. The loaded playlist's metadata is copied onto
                    // it.
                    playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.author = playlist.author;
                        playlistExpander.version = playlist.version;
                        expandedPlaylist = playlistExpander.expand(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // An expander cancelled during expand wins over a playlist that was built anyway.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expandedPlaylist != null){
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced first, so receivers read the expanded
                    // playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save follows the EXPANDED broadcast, so the status then moves on to SAVING
                // and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist checks its inputs. Those checks may move it
            // straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // If nothing is loaded, currentPlaylist is null and savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    /**
     * This runs on the main thread as each intent arrives, so CANCEL takes effect while the worker
     * is busy. The CANCEL intent is still queued by super, but no branch of onHandleIntent matches
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save loader made by savePlaylist, so it is left
        // running. The expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if ( (playlistLoader != null) &&
                    ((playlistLoader.isRunning()) || (playlistLoader.isPending())) )
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when it is fresh. Every other case returns null and leaves the
     * reason in status. For example, with now 10,000,000 and a timestamp of 9,000,000, age is
     * 1,000,000, which is fresh for maxAge 86,400,000. A timestamp after now gives a negative age,
     * which counts as STALE. maxAge 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is read before open, so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // Returns null; a file that is no playlist is ERROR_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null without setting a status. onHandleIntent then
                // sees the cancel and records CANCELLED_LOADING.
                if (( playlistLoader.isCancelled() )||( playlistLoader.isFailed()) ) {
                    return playlist;
                }
                long age = now - playlistLoader.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // FRESH is set and AudioService is notified here, before the caller's cancellation
                // check and broadcast.
                playlist = playlistLoader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus callers see the new value as
     * soon as setStatus returns.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current field value, so callers set the status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field feeds this instance's broadcasts and the preference feeds the static readers. Both
     * are updated on every change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING with an error broadcast. The new loader replaces playlistLoader, so onDestroy's
     * SAVING check spares it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    public static String getActionPrefix() {
        return Audioplayer_1606538073_9aaa3073a8_PlaylistManager.ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1606538073_9aaa3073a8_PlaylistManager.currentPlaylist;
    }

    /**
     * This lets callers seed the playlist that EXPAND and SAVE use without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606538073_9aaa3073a8_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Also returns true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Also returns true during EXPANDING, because an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
}
