/*
 * Each request builds a fresh AudioCacheMap and lets map.load fill it while a CancelFlag is
 * published in task. Only a load that runs to the end replaces the service's map for that file
 * name. Requests are handled one at a time, so task never refers to more than one load.
 */
package com.eldevan.burungruak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache map saved under FILENAME on its worker thread, registers it
 * with AudioCacheService.putCacheMap, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * the request extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the worker thread, cancelled from onDestroy on the main thread.
     */
    private volatile CancelableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.eldevan.burungruak.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty file name skips loading but still broadcasts ERROR, so a waiting
        // client always gets an answer.
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            CancelableTask flag = new CancelFlag();
            task = flag;
            try {
                map.load(this, filename, flag);
                // load leaves its loop quietly when cancelled, so the flag is checked afterwards
                // to keep a partly filled map from being registered.
                if (flag.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        Intent i = new Intent("com.eldevan.burungruak.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(i);
    }
}
