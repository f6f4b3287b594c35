package com.superpowered.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;

/**
 * Stand-in for the Superpowered audio player (a native tempo-changing player), which cannot be had
 * here: it hands the playing on to Android's MediaPlayer, which plays at a changed speed on
 * API 23 and later (at normal speed before). spOpenFileIn opens a part of a file, spChangeTempo
 * sets the tempo (1 normal, 0.5 half speed) when its flag is on, spPlay, spStop, spFree releases.
 */
public class SuperpoweredPlayer {
    private MediaPlayer player;
    private float tempo = 1f;

    public SuperpoweredPlayer(Context context) {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void spOpenFileIn(String path, int offset, int length) {
        try (FileInputStream in = new FileInputStream(path)) {
            player.setDataSource(in.getFD(), offset, length);
            player.prepare();
        } catch (Exception e) {
            Log.w("SuperpoweredPlayer", "Cannot open " + path, e);
        }
    }

    public void spChangeTempo(boolean enabled, float tempo) {
        this.tempo = enabled ? tempo : 1f;
    }

    public void spPlay() {
        if (player == null)
            return;
        try {
            if (Build.VERSION.SDK_INT >= 23)
                player.setPlaybackParams(new PlaybackParams().setSpeed(tempo));
            player.start();
        } catch (IllegalStateException e) {
            Log.w("SuperpoweredPlayer", "Cannot play", e);
        }
    }

    public void spStop() {
        if (player != null && player.isPlaying())
            player.stop();
    }

    public void spFree() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
