/*
 * Runs an Android service that holds one current audio cache map, keyed by source URI, and drives
 * separate loader, saver, updater and downloader services through intents and local broadcasts.
 * Requests come in through the bound interface methods or through start intents. Four inner
 * receivers take the workers' results, update the current map, the loading, saving and pending
 * state, and rebroadcast AudioCache.broadcast.* events to local listeners. Maps are shared through
 * a static table keyed by cache file name. downloadCount keeps the service in the foreground while
 * download calls are open; when it reaches zero, any unsaved change is saved and the foreground
 * state ends.
 */
package com.eldevan.burungruak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every query and setter method delegates to cacheMap and falls back to an empty or false result,
 * or does nothing, while cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

	/**
	 * Handles the saver's results. A result counts only when its file name equals savingFileName,
	 * so replies for any other file are ignored. Each of the three outcomes clears savingFileName
	 * and then starts a load for queuedFileName if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.eldevan.burungruak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime forward, so hasUnsavedChanges
					// stays false until the next status change or load.
					lastSaveTime = System.currentTimeMillis();
			
					Intent i = new Intent();
					i.setAction("com.eldevan.burungruak.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.eldevan.burungruak.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);
					// Clearing the name is what lets startSaver accept this file again, because
					// startSaver returns early while the name matches.
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// startLoader already clears queuedFileName when it starts that file, so
						// the next line only repeats the reset.
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.eldevan.burungruak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = ""; 
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.eldevan.burungruak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {
					// broadcastError sends an empty FILE extra, so listeners cannot tell which
					// cache file failed to save.
					broadcastError();
					savingFileName = ""; 
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Handles the loader's results in two modes, chosen by the MERGE_AND_DELETE extra. Plain loads
	 * come from startLoader. Merge loads come from mergeCache and fold another cache file into the
	 * current map. In plain mode, LOADED is checked against currentFileName, while the failure
	 * outcomes are checked against loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.eldevan.burungruak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				if (filename != null && filename.length() > 0) {

					boolean mergeAndDelete =
						intent.getBooleanExtra("com.eldevan.burungruak.extra.MERGE_AND_DELETE", false);
					
					// Merge mode does nothing when the loaded file is the current one or when the
					// static table holds no map for it. No LOADED broadcast is sent in those
					// cases.
					if (mergeAndDelete) {
						AudioCacheMap targetMap = filename.equals(currentFileName) ?
								null : AudioCacheService.getCacheMap(filename);
						if (targetMap != null) {
						
							// different filename, so use the other map
							if (targetMap != null) {
								// The listeners are reattached so that status changes and
								// deletions in the adopted map reach this service.
								targetMap.deleteListener = mapListener;
								targetMap.statusListener = serviceListener;
								if (targetMap != cacheMap && cacheMap != null) {

									// combine the current cacheMap's values with targetMap
									targetMap.merge(cacheMap);
								}
								cacheMap = targetMap;
								// The combined map now belongs to the current file name. The
								// loaded file's own entry is removed below, so only
								// currentFileName points at it afterwards.
								putCacheMap(currentFileName, cacheMap);
							}
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							
							if (file.exists()) {
								// The deletion runs asynchronously and its result is ignored, so a
								// file that cannot be deleted leaves no trace in state or
								// broadcasts.
								FileDeleteTask tsk = new FileDeleteTask(new FileDeleteTask.Callback() {
									@Override
									public void onComplete(boolean ok) {
									}
								});
								tsk.execute(path);
							}
							// Marking the file as not found makes later mergeCache calls for it
							// skip the loader.
							markNotFound(AudioCacheService.this, filename);
							
							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							
							// Moving lastChangeTime past lastSaveTime makes hasUnsavedChanges
							// true, so the next saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// switchCache picks up the map the table now holds for this name. If that
						// map differs from cacheMap, the entries gathered in cacheMap while
						// loading are merged into it.
						switchCache(filename, true);
						if (filename.equals(queuedFileName)) {
							queuedFileName = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						
						broadcastLoaded(filename);
						// Clearing loadingFileName lets startLoader request this file again.
						loadingFileName = "";
					}
				}
			} else if ("com.eldevan.burungruak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");

				boolean mergeAndDelete =
						intent.getBooleanExtra("com.eldevan.burungruak.extra.MERGE_AND_DELETE", false);

				// In merge mode a missing file is only recorded in preferences so that mergeCache
				// will not retry it. No error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}

			} else if ("com.eldevan.burungruak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.eldevan.burungruak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.eldevan.burungruak.extra.MERGE_AND_DELETE", false);

				// Loader errors in merge mode are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
		
	}

	/**
	 * Handles results from AudioCacheUpdater. This service starts it when a download finishes for
	 * a cache file other than the current one. For a key that is still pending, each outcome
	 * removes it from pendingDownloads and decrements downloadCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.eldevan.burungruak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.eldevan.burungruak.extra.KEY");
				if (key != null && key.length() > 0) {
					String filepath = intent.getStringExtra("com.eldevan.burungruak.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.eldevan.burungruak.extra.AUTOPLAY", false);

					// The autoplay intent fires before the bookkeeping. If its sender has been
					// cancelled, the exception is swallowed and the broadcast still goes out.
					if (autoPlay) {
						PendingIntent pi =
								intent.getParcelableExtra("com.eldevan.burungruak.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								// The set returns to null when it empties. isPending and
								// addPending both handle null.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, filepath);
						
						downloadCount--;
						// The clamp stops the count going below zero. When the last open download
						// ends, unsaved changes are written and stopForeground(true) removes the
						// notification as well.
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// no longer pending
						broadcastDownloaded(key, filepath);
					}
				}
			} else if ("com.eldevan.burungruak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.eldevan.burungruak.extra.KEY");
				if (key != null && key.length() > 0) {

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.eldevan.burungruak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.eldevan.burungruak.extra.KEY");
				if (key != null && key.length() > 0) {

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}

	/**
	 * Handles FileDownloader broadcasts. isCurrent is true when the download was started while its
	 * AUDIO_CACHE_FILENAME was the current cache file. Events for other files still update
	 * cacheMap when it contains the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			boolean isCurrent = false;
			// From here on, this local shadows the field of the same name and holds the download's
			// own cache file name. The field is reached only through AudioCacheService.this.
			String currentFileName = intent.getStringExtra("com.eldevan.burungruak.extra.AUDIO_CACHE_FILENAME");
			if (currentFileName != null && currentFileName.equals(AudioCacheService.this.currentFileName)) {
				isCurrent = true;
			}
			
			if ("com.eldevan.burungruak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String key = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.contains(key)) {
						final String filepath = intent.getStringExtra("com.eldevan.burungruak.extra.TO_PATH");
						
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

						// Marking the key pending makes later download calls for it return true at
						// once, without raising the count again.
						addPending(key);

						Intent i = new Intent();
						i.setAction("com.eldevan.burungruak.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.eldevan.burungruak.extra.FROM_URI", key);
						i.putExtra("com.eldevan.burungruak.extra.TO_PATH", filepath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			
			if ("com.eldevan.burungruak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fkey = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
				if (fkey != null && fkey.length() > 0) {
					if (isCurrent || cacheMap.contains(fkey)) {
						final String filepath = intent.getStringExtra("com.eldevan.burungruak.extra.TO_PATH");

						cacheMap.setDownloaded(fkey, true);

						cacheMap.setStatus(fkey, CacheItem.Status.DOWNLOADED);

						final boolean autoPlay = intent.getBooleanExtra("com.eldevan.burungruak.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pi =
										intent.getParcelableExtra("com.eldevan.burungruak.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// A download started under the current file counts as pending even if its
						// key is not in pendingDownloads, so the count still falls by one.
						boolean isPending = false;
						if (isCurrent || isPending(fkey)) {
							isPending = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fkey);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// sent before the foreground service is stopped
						broadcastDownloaded(fkey, filepath);

						if (isPending) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					
					}

					// Downloads started under another cache file also need that file's record
					// updated. That work goes to AudioCacheUpdater, whose SAVED result comes back
					// to updaterReceiver. When cacheMap also contains the key, the block above
					// runs as well.
					if (!isCurrent) {
						final String key = fkey;
						final String path = intent.getStringExtra("com.eldevan.burungruak.extra.TO_PATH");
						if (currentFileName != null && currentFileName.length() > 0 &&
						    key != null && key.length() > 0 &&
							path != null && path.length() > 0) {
							// All original extras are copied first, then the cache file name, key
							// and path are set. ContextCompat uses startForegroundService on API
							// 26 and above.
							Intent i = new Intent("com.eldevan.burungruak.AudioCacheUpdater.action.SET_DOWNLOADED", 
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.eldevan.burungruak.extra.AUDIO_CACHE_FILENAME", currentFileName);
							i.putExtra("com.eldevan.burungruak.extra.KEY", key);
							i.putExtra("com.eldevan.burungruak.extra.PATH", path);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.eldevan.burungruak.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fkey = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
				if (fkey != null && fkey.length() > 0) {
					if (isCurrent || cacheMap.contains(fkey)) {
						final long completed =
							intent.getLongExtra("com.eldevan.burungruak.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.eldevan.burungruak.extra.TOTAL_BYTES", 0);
						String filepath = intent.getStringExtra("com.eldevan.burungruak.extra.TO_PATH");
						// Only the last path segment is shown. It is cut after the last '/' or, if
						// there is none, after the last '\\'. For example, "/data/cache/a.mp3"
						// becomes "a.mp3", and "a.mp3" stays unchanged.
						if (filepath == null) { filepath = ""; }
						else {
							int i = filepath.lastIndexOf('/');
							if (i < 0) {
								i = filepath.lastIndexOf('\\');
							}
							if (i >= 0) {
								filepath = filepath.substring(i + 1);
							}
						}

						// The byte counts are narrowed to int for setProgress. The shared builder
						// keeps this text until another call replaces it.
						Notification n = getNotificationBuilder()
							       .setContentText(filepath)
							       .setProgress((int)total, (int)completed,  false)
							       .build();
						// Using the foreground notification's id updates the ongoing notification
						// instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if ("com.eldevan.burungruak.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fkey = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
				if (fkey != null && fkey.length() > 0) {
					if (isCurrent || cacheMap.contains(fkey)) {
						boolean isPending = false;
						if (isCurrent || isPending(fkey)) {
							isPending = true;
						}
						
						// The status becomes CANCELLED even when the key is not pending. Only the
						// pending case changes the set and the count.
						cacheMap.setStatus(fkey, CacheItem.Status.CANCELLED);
						
						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fkey);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.eldevan.burungruak.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fkey = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
				if (fkey != null && fkey.length() > 0) {
					if (isCurrent || cacheMap.contains(fkey)) {

						cacheMap.setStatus(fkey, CacheItem.Status.ERROR);

						final String msg = intent.getStringExtra("com.eldevan.burungruak.extra.ERROR_MESSAGE");
						// When a message is present, the error broadcast carries it along with the
						// key. Otherwise broadcastError sends an empty FILE extra.
						if (msg != null && msg.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.eldevan.burungruak.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.eldevan.burungruak.extra.ERROR_MESSAGE", msg);
							i.putExtra("com.eldevan.burungruak.extra.FILE", fkey);
							localBroadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}

						boolean isPending = false;
						if (isCurrent || isPending(fkey)) {
							isPending = true;
						}

						if (isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fkey);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
		
	}

	/**
	 * This size argument is passed to each AudioCacheMap the service creates.
	 */
	static int defaultCacheSize() { return 1024; }

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Every outgoing AudioCache.broadcast.* intent and every receiver goes through this
	 * process-local manager. It is set in onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A static table that maps a cache file name to its map. It is created lazily in putCacheMap
	 * and shared by every instance for the life of the process. ConcurrentHashMap accepts no null
	 * keys or values, so putCacheMap guards both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * Time in milliseconds of the last status change or load. It is compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * Keys of downloads this service is still counting. It is null whenever no key is left.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * An empty string means no file. loadingFileName and savingFileName name the file whose load
	 * or save is in flight, and they block duplicate requests for that file. Both start null and
	 * are set to "" in onCreate.
	 */
	private String currentFileName = "";
	private String loadingFileName;
	private String queuedFileName = "";
	private String savingFileName;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Open download calls that keep the service in the foreground. Each
	 * startForegroundNotification raises it, and it falls through stopForegroundNotification or
	 * the receivers.
	 */
	private int downloadCount;
	
	/**
	 * When set, it receives every status change after the STATUS_CHANGE broadcast.
	 */
	private StatusListener statusListener;
	
	/**
	 * The count is raised before startForeground, so every call needs exactly one matching
	 * decrement somewhere.
	 */
	private void startForegroundNotification(Notification n) {

		++downloadCount;
		
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Ends the count of a download call that started no download, and the foreground state with
	 * the last one.
	 */
	private void stopForegroundNotification() {

		--downloadCount;

		// Clamping keeps the count at zero if decrements outnumber increments, so one later call
		// can still reach the stop.
		if (downloadCount <= 0) {
			downloadCount = 0;
			stopForeground(true);
		}
	}
	
	/**
	 * A null map removes the entry for the name. A null or empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before the table exists, or for a name with no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	/**
	 * Stores "notfound_" + filename as true in the private "AudioCacheService" preferences, the
	 * same key mergeCache reads. apply() writes it asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename) {

		if (filename != null && filename.length() > 0) {
			SharedPreferences sp =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor se = sp.edit();
				if (se != null) {
					se.putBoolean("notfound_" + filename, true);
					se.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name. The map is put into the static table under that
	 * name first, and savingFileName is set before the saver starts.
	 */
	private void startSaver(final String filename, AudioCacheMap cacheMap) {
		
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			// A second save for a file already being saved is dropped until the saver reports back
			// and clears savingFileName.
			if (filename.equals(savingFileName)) {
				return;
			}

			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saverIntent.putExtra("com.eldevan.burungruak.extra.FILENAME", filename);
			savingFileName = filename;
			android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	/**
	 * If the table has no map for filename, a fresh empty map becomes current, is registered, and
	 * a load is started. The later LOADED calls this again with mergeAndDelete true. Otherwise the
	 * table's map is reused, and mergeAndDelete only decides whether the current entries are
	 * merged into it. currentFileName is set last in both branches.
	 */
	private void switchCache(final String filename, boolean mergeAndDelete) {

		AudioCacheMap targetMap = getCacheMap(filename);
		if (targetMap == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusListener = serviceListener;
			putCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {

			// use the existing map for this filename
			targetMap.deleteListener = mapListener;
			targetMap.statusListener = serviceListener;
			if (mergeAndDelete && cacheMap != null && targetMap != cacheMap) {

				// combine the current cacheMap's values with targetMap
				targetMap.merge(cacheMap);
			}
			cacheMap = targetMap;
		}
		currentFileName = filename;

	}

	/**
	 * Saves only the current file, and only when a change is newer than the last save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(final String from, final String path) {
		
		Intent intent = new Intent();
		intent.setAction("com.eldevan.burungruak.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.eldevan.burungruak.extra.FROM_URI", from);
		intent.putExtra("com.eldevan.burungruak.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
  /**
   * These setters write through to the current map and do nothing while it is null. The map's
   * status listener then stamps lastChangeTime and broadcasts.
   */
  @Override
  public final void setState(String key, int state) {
	  if (cacheMap != null) {
		  cacheMap.setState(key, state);
	  }
  }

  @Override
  public final void setState(String key, int state, CacheItem.Status cacheState) {
	  if (cacheMap != null) {
		  cacheMap.setState(key, state, cacheState);
	  }
  }

  @Override
  public final void setStatus(String key, CacheItem.Status state) {
	  if (cacheMap != null) {
		  cacheMap.setStatus(key, state);
	  }
  }

  public final void setDownloaded(String key, boolean downloaded) {
	  if (cacheMap != null) {
		  cacheMap.setDownloaded(key, downloaded);
	  }
  }

  @Override
  public final String getCachePath() {
	return cacheMap != null ? cacheMap.getCachePath() : "";
  }

  final void broadcastDeleted(final String from, final String path) {
	  Intent intent = new Intent();
	  intent.setAction("com.eldevan.burungruak.AudioCache.broadcast.DELETED");
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra("com.eldevan.burungruak.extra.FROM_URI", from);
	  intent.putExtra("com.eldevan.burungruak.extra.TO_PATH", path);
	  localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * For example, a change at 1000 after a save at 900 gives true, and a SAVED at 1200 turns it
   * back to false. Two events in the same millisecond compare equal and count as saved.
   */
  private boolean hasUnsavedChanges() {
	  return lastChangeTime > lastSaveTime;
  }

  final void broadcastError() {
	  Intent i = new Intent();
	  i.setAction("com.eldevan.burungruak.AudioCache.broadcast.ERROR");
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra("com.eldevan.burungruak.extra.FILE", "");
	  localBroadcastManager.sendBroadcast(i);
  }
  
  final void broadcastErrorMessage(final String file, final String msg) {
	  Intent intent = new Intent();
	  intent.setAction("com.eldevan.burungruak.AudioCache.broadcast.ERROR");
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra("com.eldevan.burungruak.extra.ERROR_MESSAGE", msg);
	  intent.putExtra("com.eldevan.burungruak.extra.FILE", file);
	  localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String filename) {
	  Intent intent = new Intent();
	  intent.setAction("com.eldevan.burungruak.AudioCache.broadcast.CANCELLED");
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
	  intent.putExtra("com.eldevan.burungruak.extra.FILENAME", filename);
	  localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(final String filename) {
	  Intent i = new Intent();
	  i.setAction("com.eldevan.burungruak.AudioCache.broadcast.LOADED");
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra("com.eldevan.burungruak.extra.FILENAME", filename);
	  localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(final String from, final String path) {
	  Intent i = new Intent();
	  i.setAction("com.eldevan.burungruak.AudioCache.broadcast.DOWNLOADED");
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra("com.eldevan.burungruak.extra.FROM_URI", from);
	  i.putExtra("com.eldevan.burungruak.extra.TO_PATH", path);
	  localBroadcastManager.sendBroadcast(i);
  }

  /**
   * One builder is shared and created on first use. Its "audio_cache" channel id matches the
   * channel created in onCreate. Callers set the content text each time, because the builder keeps
   * the last value.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
	  if (notificationBuilder == null) {
		  notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
	    		    "audio_cache")
			    .setContentTitle(getString(R.string.status_downloading))
			    .setCategory(Notification.CATEGORY_SERVICE)
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setTicker("")
			    .setOnlyAlertOnce(true)
			    .setOngoing(true)
			    .setShowWhen(false);
	  }
	  return notificationBuilder;
  }

  /**
   * Requests for the file already loading are dropped. The loader runs as a plain started service,
   * and its result arrives in loaderReceiver.
   */
  final void startLoader(final String filename) {

      if (filename != null && filename.length() > 0) {
    	  
    	  if (filename.equals(loadingFileName)) {
    		  return;
    	  }
    	  
	      Intent i = new Intent(this, AudioCacheLoader.class);
	      i.putExtra("com.eldevan.burungruak.extra.FILENAME", filename);
		  loadingFileName = filename;
	      startService(i);
	      
	      if (filename.equals(queuedFileName)) {
	    	  queuedFileName = "";
	      }
      }
  }

  private void saveCache(final String filename) {
	  startSaver(filename, cacheMap);
  }

  /**
   * The set is created lazily as an ArraySet. Adding a key that is already present changes
   * nothing.
   */
  private void addPending(final String key) {
	  if (pendingDownloads == null) {
		  pendingDownloads = new android.support.v4.util.ArraySet<String>();
	  }
	  pendingDownloads.add(key);
  }

  /**
   * Returns true when the request is handled: the key is already pending, the file is already
   * cached, or a download was started. Returns false when there is no map, the URI is null or
   * empty, or no network is available. Only the started path leaves downloadCount raised; every
   * other path lowers it again before returning.
   */
  @Override
  public final boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {

	  if (isPending(from)) {
		  return true;
	  }

	  Notification n = getNotificationBuilder()
			        .setContentText("")
			        .build();
	  // The foreground notification is raised before any check. The paths that start no download
	  // end it again.
	  startForegroundNotification(n);

	  if (cacheMap != null) {
		  if (from != null && from.length() > 0) {

			  if (!overwrite && cacheMap.isDownloaded(from)) {
				  String filepath = cacheMap.getFilePath(from);
				  // An item marked downloaded whose file has gone falls through and is downloaded
				  // again.
				  if ((new File(filepath)).exists()) {

					  cacheMap.setStatus(from, CacheItem.Status.READY);

					  broadcastAlreadyInCache(from, filepath);

					  stopForegroundNotification();
					  return true;
				  }
			  }
			  if (NetworkUtil.isNetworkAvailable()) {
				  cacheMap.setStatus(from, CacheItem.Status.QUEUED);

				  String cachePath = cacheMap.getCachePath();

				  File dir = new File(cachePath);
				  // mkdirs returns false when the directory already exists, so its result is not
				  // checked.
				  dir.mkdirs();

				  String filename = cacheMap.createFileName(from);

				  // The new name is recorded before getFilePath is read for TO_PATH.
				  cacheMap.setFileName(from, filename);
				  Intent downloader = new Intent(this, FileDownloader.class);
				  downloader.putExtra("com.eldevan.burungruak.extra.FROM_URI", from);
				  downloader.putExtra("com.eldevan.burungruak.extra.TO_PATH", cacheMap.getFilePath(from));
				  downloader.putExtra("com.eldevan.burungruak.extra.ACCEPT_HEADER", "audio/*");
				  downloader.putExtra("com.eldevan.burungruak.extra.AUTOPLAY", autoPlay);
				  // The receivers compare this name with the field later to set isCurrent, even if
				  // the current file has changed since.
				  downloader.putExtra("com.eldevan.burungruak.extra.AUDIO_CACHE_FILENAME", currentFileName);
				  downloader.putExtra("com.eldevan.burungruak.extra.TIMESTAMP",
						  System.currentTimeMillis());
				  if (autoplayIntent != null) {
					  downloader.putExtra("com.eldevan.burungruak.extra.AUTOPLAY_INTENT", autoplayIntent);
				  }
				  downloader.putExtra("com.eldevan.burungruak.extra.OVERWRITE", overwrite);
				  ArrayList<String> unacceptableMimes = new ArrayList<String>();
				  // reject web pages
				  unacceptableMimes.add("text/html");
				  downloader.putStringArrayListExtra("com.eldevan.burungruak.extra.UNACCEPTABLE_MIME_TYPES",
					  unacceptableMimes);
				  startService(downloader);

				  // The key is added only after the downloader starts. The count stays raised
				  // until a receiver handles the result.
				  addPending(from);
				  return true;
			  }
		  }
	  }

	  stopForegroundNotification();
	  return false;
  }

  /**
   * Returns true whenever the item is marked downloaded, even if its path is empty or the later
   * deletion fails. A failed deletion is reported only through an ERROR broadcast. If the file is
   * already missing, the flags are reset at once and no DELETED broadcast is sent.
   */
  @Override
  public final boolean deleteDownload(final String from) {

	  if (cacheMap != null) {
		  if (from != null && from.length() > 0) {
			  if (cacheMap.isDownloaded(from)) {
				  final String path = cacheMap.getFilePath(from);
				  if (path != null && path.length() > 0) {
					  final String key = from;
					  if ((new File(path)).exists()) {
						  FileDeleteTask tsk = new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public void onComplete(boolean ok) {
								if (ok) {
									cacheMap.setDownloaded(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						  });
						  tsk.execute(path);
					  } else {
						  cacheMap.setDownloaded(from, false);
						  cacheMap.setStatus(key, CacheItem.Status.READY);
					  }
				  }
				  return true;
			  }
		  }
	  }
	  return false;
  }

  @Override
  public final CacheItem getItem(String uri) {
    if (cacheMap != null) {
      return cacheMap.getItem(uri);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean contains(String from) {
	  if (cacheMap != null) {
		  return cacheMap.contains(from);
	  } else {
		  return false;
	  }
  }

  @Override
  public final boolean isDownloaded(String from) {
	  if (cacheMap != null) {
		  return cacheMap.isDownloaded(from);
	  } else {
		  return false;
	  }
  }

  @Override
  public final String getFilePath(String from) {
	  if (cacheMap != null) {
		  return cacheMap.getFilePath(from);
	  } else {
		  return "";
	  }
  }
  
  @Override
  public final String getFileName(String url) {
	  if (cacheMap != null) {
		  return cacheMap.getFileName(url);
	  } else {
		  return "";
	  }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind wraps this service in a new ServiceBinder.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {

    super.onCreate();

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	  // On API 26 and above, a notification needs a channel. This one is low importance, hidden on
	  // the lock screen, and has no badge, lights or vibration.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		  //The user-visible name of the channel.
		  CharSequence name = getString(R.string.audio_manager_notification_channel);
		  int importance = NotificationManager.IMPORTANCE_LOW;
		  NotificationChannel mChannel = new NotificationChannel(
				  "audio_cache", name, importance);
		  mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		  mChannel.setShowBadge(false);
		  mChannel.enableLights(false);
		  mChannel.enableVibration(false);
		  notificationManager.createNotificationChannel(mChannel);
	  }
    
    // The field initializer already created a map, so this replaces it only when it is null or
    // AudioCacheMap.EMPTY. serviceListener is attached here because the initializer ran before
    // serviceListener was assigned.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }
    cacheMap.statusListener = serviceListener;
    
    // Each filter lists one worker's actions plus CATEGORY_DEFAULT. Registering a receiver also
    // resets the matching in-flight name, because no earlier result can arrive for this instance.
    if (downloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.eldevan.burungruak.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.eldevan.burungruak.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.eldevan.burungruak.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.eldevan.burungruak.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.eldevan.burungruak.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
          localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
    }
    
    if (saverReceiver == null) {
        IntentFilter filter = new IntentFilter("com.eldevan.burungruak.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.eldevan.burungruak.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.eldevan.burungruak.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
        	localBroadcastManager.registerReceiver(saverReceiver, filter);
        	savingFileName = "";
        }
    }
    
    if (loaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.eldevan.burungruak.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.eldevan.burungruak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.eldevan.burungruak.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.eldevan.burungruak.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
          localBroadcastManager.registerReceiver(loaderReceiver, filter);
          loadingFileName = "";
        }
    }
    
    if (updaterReceiver == null) {
        IntentFilter filter = new IntentFilter("com.eldevan.burungruak.AudioCacheUpdater.broadcast.SAVED");
        filter.addAction("com.eldevan.burungruak.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.eldevan.burungruak.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null) {
          localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
  }

  /**
   * The receivers are unregistered first, so no late result touches cacheMap after it is cleared.
   * savingFileName is reset before saveIfChanged so that the save is not blocked. The listeners
   * are detached because the map stays in the static table after this instance is gone.
   */
  @Override
  public void onDestroy() {

	if (downloaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}
	if (saverReceiver != null) {
		localBroadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFileName = "";
	}
	if (loaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFileName = "";
	}
	if (updaterReceiver != null) {
		localBroadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}
    
	saveIfChanged();
	if (cacheMap != null) {
		cacheMap.statusListener = null;
		cacheMap.deleteListener = null;
	}
	cacheMap = null;
	
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Turns a deletion result from the map into a DELETED broadcast on success, or an ERROR
   * broadcast with a message on failure.
   */
  private AudioCacheMap.DeleteListener mapListener =
    new AudioCacheMap.DeleteListener() {

      @Override
      public final void onFileDeleted(String key, String path, boolean ok) {
    	  if (ok) {
    		  broadcastDeleted(key, path);
    	  } else {
    		  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    	  }
      }
    };

  /**
   * Instance initializers run in textual order, so mapListener is already set when this line
   * passes it. Moving this above mapListener would pass null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

  private StatusListener serviceListener =
    new StatusListener() {

      // Every status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the enum's name
      // and the key, and is then forwarded to statusListener.
      @Override
      public final void onStatusChanged(String key, CacheItem.Status state) {

        	lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.eldevan.burungruak.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.eldevan.burungruak.extra.STATUS", state.name());
            intent.putExtra("com.eldevan.burungruak.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            
            if (statusListener != null) {
            	statusListener.onStatusChanged(key, state);
            }
      }
    };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	String action = intent.getAction();
    // START only brings the service up, and SET_ITEM does nothing. Because START_NOT_STICKY is
    // returned, the system does not restart the service with a null intent.
    if (action.equals("com.eldevan.burungruak.AudioCache.action.START")) {
    } else if (action.equals("com.eldevan.burungruak.AudioCache.action.SAVE_CACHE")) {

		String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
		if (filename == null || filename.length() == 0) {
			if (currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
		}
		// With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true. If there
		// is still no file name, startSaver ignores the call.
		if (!intent.getBooleanExtra("com.eldevan.burungruak.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
			saveCache(filename);
		}
		
    } else if (action.equals("com.eldevan.burungruak.AudioCache.action.LOAD_CACHE")) {

		String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
		if (filename == null || filename.length() == 0) {
			if (currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
		}
		startLoader(filename);
		
    } else if (action.equals("com.eldevan.burungruak.AudioCache.action.SET_ITEM")) {
    	
    	
    } else if (action.equals("com.eldevan.burungruak.AudioCache.action.DOWNLOAD")) {
		
		String fromUri = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");
		boolean overwrite = intent.getBooleanExtra("com.eldevan.burungruak.extra.OVERWRITE", false);
		boolean autoPlay = intent.getBooleanExtra("com.eldevan.burungruak.extra.AUTOPLAY", false);
		PendingIntent pi =
			intent.getParcelableExtra("com.eldevan.burungruak.extra.AUTOPLAY_INTENT");

		// The result is ignored. On a false return nothing is broadcast and the foreground count
		// has already been lowered.
		download(fromUri, overwrite, autoPlay, pi);

    } else if (action.equals("com.eldevan.burungruak.AudioCache.action.DELETE")) {
		String fromUri = intent.getStringExtra("com.eldevan.burungruak.extra.FROM_URI");

		deleteDownload(fromUri);

    }

    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {

	super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // have the framework call onRebind for later clients
    return true;
  }

  /**
   * Starts the loader in merge mode for another cache file, unless that file is marked not found
   * or is the current one. loadingFileName is not touched, so a plain load and a merge can run
   * side by side. The result is handled in loaderReceiver's merge branch.
   */
  public final void mergeCache(String from) {
	  if (from.length() > 0) {
		  boolean notFound = false;
		  if (from.length() > 0) {
			  SharedPreferences sp =
					  getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			  if (sp != null) {
				  notFound = sp.getBoolean("notfound_" + from, false);
			  }
		  }
		  if (!notFound && !from.equals(currentFileName)) {
			  Intent i = new Intent(this, AudioCacheLoader.class);
			  i.putExtra("com.eldevan.burungruak.extra.FILENAME", from);
			  i.putExtra("com.eldevan.burungruak.extra.MERGE_AND_DELETE", true);
			  startService(i);
		  }
	  }
  }

  /**
   * Does nothing for the current file. With no current name, the target is switched to with
   * merging. Otherwise the current map is registered and saved under its own name, and the target
   * is switched to without merging. For example, going from "a" to "b" saves "a" and then loads
   * "b" if the table has no map for it. Merging only happens when the table already holds a map
   * for the target.
   */
  @Override
  public final void useCacheFile(String to) {
	  if (to.length() > 0) {
		  if (cacheMap != null) {
			  if (to.equals(currentFileName)) {
				  return;
			  }
			  if (currentFileName == null || currentFileName.length() <= 0) {
				  switchCache(to, true);
				  return;
			  }
			  putCacheMap(currentFileName, cacheMap);
			  saveCache(currentFileName);
		  }
		  switchCache(to, false);
	  }
  }
  
  final boolean isPending(final String from) {
	  // True only for a key in the pending set. It is false while the set is null or the key is
	  // null.
	  return pendingDownloads != null && from != null && pendingDownloads.contains(from);
  }
  
  @Override
  public final boolean download(String from) {
	// This is the plain form: no overwrite, no autoplay and no autoplay intent.
	return download(from, false, false, null);
  }
  
  @Override
  public final void cancelDownload(String from) {
	  if (cacheMap != null) {
		  if (from != null && from.length() > 0) {
			  CacheItem.Status state = cacheMap.getStatus(from);
			  // Only queued or downloading items are cancelled. The request goes to
			  // FileDownloader, and its CANCELLED broadcast is handled by downloaderReceiver.
			  if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
				  Intent intent = new Intent("com.eldevan.burungruak.FileDownloader.action.CANCEL",
					     null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.eldevan.burungruak.extra.FROM_URI", from);
					intent.putExtra("com.eldevan.burungruak.extra.TIMESTAMP",
							  System.currentTimeMillis());
					intent.putExtra("com.eldevan.burungruak.extra.AUDIO_CACHE_FILENAME",
					  currentFileName);
					startService(intent);
			  }
		  }
	  }
  }
}
