/*
 * Toggles a muted, looping sound each time the service is started. A start with no player, or with
 * one that is not playing, plays it; a start while it plays releases the player. The player is
 * also released when the service is destroyed.
 */
package com.ralmenex.smartscreenoffon.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ralmenex.smartscreenoffon.R;

public class VolumeUnlockService extends Service {
    public MediaPlayer player = null;
    public VolumeUnlockService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Toggles a muted looping sound
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.sound);
            player.setVolume(0, 0);
            player.setLooping(true);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // stopPlayer releases the player, so the next toggle-on creates a fresh one.
        if (!player.isPlaying())
            player.start();
        else {
            stopPlayer();

        }

        // START_STICKY asks the system to recreate the service if its process is killed. The fresh
        // instance has no player, so its next start begins playing again.
        return START_STICKY;
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
