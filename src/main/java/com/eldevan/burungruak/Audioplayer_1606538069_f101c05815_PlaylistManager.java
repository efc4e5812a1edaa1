/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND builds a full playlist from the cached current one plus
 * string-array resources, and SAVE writes the cached playlist to a file. Every status change goes
 * both to a volatile field, used in broadcasts and onDestroy, and to private shared preferences,
 * which the static readStatus helpers read. The static cachedPlaylist is shared across instances
 * and is replaced when a load or expansion succeeds. CANCEL is acted on in onStartCommand, which
 * flags the running loader or expander.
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

public class Audioplayer_1606538069_f101c05815_PlaylistManager
  extends IntentService
{
  /**
   * Mirrors the last status written to preferences; volatile because onStartCommand and onDestroy
   * run on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Shared by all instances and callers through getCurrentPlaylist and setCurrentPlaylist; EXPAND
   * takes its source playlist from here and SAVE writes it.
   */
  private static Playlist cachedPlaylist;
  /**
   * Replaced on each load or save, and kept in a field so that CANCEL and onDestroy can mark it
   * cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audioplayer_1606538069_f101c05815_PlaylistManager()
  {
    super("Audioplayer_1606538069_f101c05815_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.";
  }

  /**
   * Builds a LOAD intent for filename; a LOAD intent built elsewhere without the max-age extra
   * falls back to one day in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.LOAD", null, context, Audioplayer_1606538069_f101c05815_PlaylistManager.class);
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME", filename);
    // a max age of 0 disables the staleness check
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return cachedPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    cachedPlaylist = playlist;
  }

  /**
   * Returns the loaded playlist, or null when the file is stale, missing, failed, cancelled or
   * unreadable; each of those cases except cancellation leaves a status for the caller to
   * broadcast. On success it also hands the playlist to AudioService before any broadcast is sent.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();

    long now = 0L;

    if (this.loader != null) {
      try {
        // The clock is read before open, so the age is measured against the time the load began.
        now = System.currentTimeMillis();
        this.loader.open(this, filename);

        if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
          long age = now - this.loader.timestamp;

          // Stale when a positive maxAge is set and the timestamp is in the future or older than
          // maxAge. Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now
          // gives age 90,000,000, so STALE and null is returned; with maxAge 0 the same file
          // loads.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.load(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED; the early return on success means
   * every other path, including a null playlist, a null or empty filename and an IOException, ends
   * in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Reads the status last persisted by any instance, or UNKNOWN when none is stored; values are
   * written with name(), so valueOf maps them back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager", Context.MODE_PRIVATE);

    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  /**
   * commit writes synchronously, so a readStatus call right after setStatus sees the new value.
   */
  private void putStatus(String key, PlaylistStatus putStatus) {
    SharedPreferences prefs = getSharedPreferences("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, putStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast helper sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while status is SAVING, so a save under way when the service is
    // destroyed is not marked cancelled; a pending or running expander is cancelled in any status.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && 
      ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((this.expander != null) && 
      ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME");
        // Falls back to one day when the intent has no max-age extra.
        long maxAge = intent.getLongExtra("com.eldevan.burungruak.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);

        // Any cancellation, from CANCEL or from either worker, wins over a result: the playlist is
        // then neither cached nor broadcast as loaded.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null) {
          broadcastLoaded(filename, playlist);
        } else {
          // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so receivers
          // can tell the cases apart.
          broadcastNotLoaded(filename);
        }

      }
      else if ("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the cached current playlist, which must have been set by an
        // earlier load or by setCurrentPlaylist.
        Playlist compressedPlaylist = getCurrentPlaylist();

        if (compressedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Captured up front so later error broadcasts can name the playlist.
        String playlistId = compressedPlaylist.id;
        // Each resource id extra defaults to 0 when the intent lacks it.
        int filesResId = intent.getIntExtra("com.eldevan.burungruak.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.eldevan.burungruak.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.eldevan.burungruak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.eldevan.burungruak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String compressedFilename = intent.getStringExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME");
        // An empty filename turns saving off; a null one leaves the flag as given, and
        // savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(compressedFilename)) && (intent.getBooleanExtra("com.eldevan.burungruak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist playlist = null;

        // A CANCEL that arrived before this intent was handled stops expansion before any
        // resources are read.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, compressedPlaylist.id);
          return;
        }
        else if (compressedPlaylist != null) {
          Resources resources = getResources();

          if (resources != null) {
            this.expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);

            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = compressedPlaylist.description;
              this.expander.author = compressedPlaylist.author;
              this.expander.category = compressedPlaylist.category;
              this.expander.version = compressedPlaylist.version;
              // The four arrays are passed to expand in this order, after the playlist's
              // description, author, category and version are copied onto the expander.
              playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after expand returns, so a CANCEL during expansion discards the built playlist.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which the broadcast also makes the
          // current playlist.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            broadcastExpanded(playlist);
          }

          // Saves the expanded playlist, not the original, to the filename given in the intent;
          // savePlaylist moves the status on to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, compressedFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again and handles a null current playlist or filename.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Caches the playlist as current before sending, so receivers that call getCurrentPlaylist get
   * this one; a null playlist sends nothing.
   */
  private void broadcastLoaded(String filename, Playlist playlist)
  {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      setCurrentPlaylist(playlist);
      intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      setCurrentPlaylist(playlist);
      intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * STATUS is always sent; the filename and playlist id extras are added only when given, so
   * receivers must allow for their absence.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.eldevan.burungruak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();

      // Handled here rather than in onHandleIntent because onStartCommand runs on the main thread
      // at once, while queued intents wait behind the current work; flagging the loader and
      // expander lets that work notice the cancel.
      if ("com.eldevan.burungruak.Audioplayer_1606538069_f101c05815.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;

        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null) {
          this.expander.cancel();
        }

        // stopSelf leads to onDestroy, which cancels the workers again if they are still pending
        // or running.
        stopSelf();
      }

    }

    // Every intent, CANCEL included, is passed on to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
