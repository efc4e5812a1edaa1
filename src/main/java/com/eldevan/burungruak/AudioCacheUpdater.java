/*
 * Marks one key of a cache map stored on disk as downloaded. The worker thread reads the map from
 * the file named in the request, sets the key's path, downloaded flag and DOWNLOADED state, and
 * writes the map back. It builds its own AudioCacheMap rather than looking one up, so it edits the
 * disk copy. Each SET_DOWNLOADED request ends in one SAVED, CANCELLED or ERROR local broadcast.
 * Foreground handling and the volatile task field work as in AudioCacheSaver.
 */
package com.eldevan.burungruak;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater
        extends IntentService {

    /**
     * Shared with AudioCacheSaver, so both services use one channel and one notification id.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the flag of whichever load or save is running; set and cleared on the worker thread,
     * cancelled from the main thread.
     */
    private volatile CancelableTask task;
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * putExtras(Intent) copies the request's extras so receivers can tell which request was
     * cancelled; a null request gives a broadcast without extras.
     */
    private void broadcastCancelled(Intent workIntent) {
        Intent i = new Intent();
        i.setAction("com.eldevan.burungruak.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent != null) {
            i.putExtras(workIntent);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(Intent workIntent) {
        Intent i = new Intent();
        i.setAction("com.eldevan.burungruak.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent != null) {
            i.putExtras(workIntent);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break handle lands on the foreground cleanup at the end, so early exits still
        // remove the notification.
        handle:
        if (intent != null) {
            String action = intent.getAction();
            if ("com.eldevan.burungruak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                String filename = intent.getStringExtra("com.eldevan.burungruak.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path are each required; a missing or empty one sends a single
                // ERROR and nothing is read or written. Example: a request with no KEY extra stops
                // at the key check after one ERROR.
                if (filename == null || filename.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }
                String key = intent.getStringExtra("com.eldevan.burungruak.extra.KEY");
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }
                String path = intent.getStringExtra("com.eldevan.burungruak.extra.PATH");
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handle;
                }

                // Starts empty; if no file exists yet, load throws FileNotFoundException and the
                // key is added to this empty map.
                AudioCacheMap map = new AudioCacheMap();

                // Published in the field so a CANCEL arriving on the main thread during the load
                // can flip this flag.
                CancelableTask loading = task = new CancelFlag();
                try {
                    // try to load cache from disk
                    map.load(this, filename, loading);
                    // onDestroy may clear task from the main thread meanwhile, so the flag is read
                    // through the local.
                    if (loading.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        break handle;
                    }
                    // Cleared between load and save, so a cancel in that gap sets no flag.
                    task = null;
                } catch (FileNotFoundException e) {
                    // no saved cache yet, continue with an empty map
                } catch (IOException e) {
                    // FileNotFoundException is caught first as the narrower type, so only other
                    // read failures land here and end with ERROR.
                    e.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    break handle;
                }

                // set the cache to downloaded state
                map.setPath(key, path);
                // These changes stay in memory and reach disk only if the save below returns
                // normally.
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);

                // save the cache to disk
                if (filename != null && filename.length() > 0) {
                    CancelableTask saving = task = new CancelFlag();
                    try {
                        map.save(this, filename, saving);
                        if (saving.isCancelled()) {
                            broadcastCancelled(intent);
                            break handle;
                        }
                        task = null;

                        Intent i = new Intent();
                        i.setAction("com.eldevan.burungruak.AudioCacheUpdater.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // The three required extras were present, so getExtras is not null
                            // here.
                            i.putExtras(intent.getExtras());
                        }
                        localBroadcastManager.sendBroadcast(i);

                        // Skips the final ERROR, which is reached only when the save throws.
                        break handle;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                broadcastError(intent);

            } else if ("com.eldevan.burungruak.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null && action.equals("com.eldevan.burungruak.AudioCacheUpdater.action.CANCEL")) {
                // Read once: the worker thread may clear task meanwhile.
                CancelableTask running = task;
                if (running != null) {
                    running.cancel();
                }
                // Runs even when nothing is in flight; onDestroy after stopSelf cancels and clears
                // the task again.
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // CANCEL intents are queued too; onHandleIntent's CANCEL branch does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }


}
