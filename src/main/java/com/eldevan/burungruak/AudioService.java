/*
 * Plays one file at a time: every PLAY request reuses a single MediaPlayer, so a new request stops
 * the track already playing. The service is only started, never bound.
 */
package com.eldevan.burungruak;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: the playlist managers hand it the playlist whose tracks it plays, and
 * a PLAY intent has it play one track's file with a MediaPlayer.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.eldevan.burungruak.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.eldevan.burungruak.extra.PATH";

    /**
     * volatile so that a write from any thread is seen by the next reader.
     */
    static volatile Playlist playlist;

    MediaPlayer player;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // Not sticky: after the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        // reset returns the player to idle, the state setDataSource needs, whether it was playing,
        // finished or failed.
        player.reset();
        try {
            player.setDataSource(path);
            // prepare is synchronous, so a slow source holds up the main thread, where
            // onStartCommand runs, until it is ready.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // After a failure the player is reset again, so the next request starts from idle.
            player.reset();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
