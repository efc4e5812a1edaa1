/*
 * Saves an in-memory audio cache map to disk on the IntentService worker thread and reports the
 * result by local broadcast. onHandleIntent gets the map from AudioCacheService.getCacheMap using
 * the FILENAME extra. It saves the map under a fresh CancelFlag and sends SAVED, CANCELLED or
 * ERROR with the request's extras copied in. onStartCommand runs on the main thread before each
 * intent is queued. From Android O on it puts the service in the foreground, and a CANCEL start
 * flips the running flag and stops the service.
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

import java.io.IOException;

public class AudioCacheSaver
        extends IntentService {

    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services post to one
     * channel.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile so a cancel reaches the current flag.
     */
    private volatile CancelableTask task;
    /**
     * True while startForeground is in effect, so cleanup calls stopForeground only when needed.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; earlier versions get no channel and no foreground
        // notification.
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
        final String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean broadcasted = false;
        if (map != null && filename != null && filename.length() > 0) {
            // The field lets a main-thread cancel reach this flag; the local keeps the same flag
            // for the check below.
            CancelableTask saving = task = new CancelFlag();
            try {
                map.save(this, filename, saving);
                // A save that returns without throwing counts as CANCELLED if the flag was set
                // meanwhile, otherwise as SAVED. onDestroy may clear task, so the local is read.
                if (saving.isCancelled()) {
                    Intent i = new Intent();
                    i.setAction("com.eldevan.burungruak.AudioCacheSaver.broadcast.CANCELLED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("com.eldevan.burungruak.AudioCacheSaver.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(i);
                }
                // Set only after SAVED or CANCELLED went out. An IOException, a null map or an
                // empty filename leaves it false, so exactly one ERROR follows.
                broadcasted = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!broadcasted) {
            Intent i = new Intent();
            i.setAction("com.eldevan.burungruak.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent);
            }
            localBroadcastManager.sendBroadcast(i);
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
                // Every non-null start posts the notification first, a CANCEL included; the CANCEL
                // branch then removes it at once.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.eldevan.burungruak.AudioCacheSaver.action.CANCEL")) {
                if (task != null) {
                    // Only flips the flag; the save is handed that flag, and if it then returns
                    // normally onHandleIntent reports CANCELLED.
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                // stopSelf leads to onDestroy, which cancels again and clears the field.
                stopSelf();
            }
        }

        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }


}
