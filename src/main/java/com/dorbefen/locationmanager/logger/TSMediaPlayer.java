/*
 * Plays short sounds from the app's raw resources, looked up by name, through one shared instance.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    // Plays the app's raw resource of that name; a name with no sound plays nothing.
    public void debug(Context context, String sound) {
        // getIdentifier returns 0 when no raw resource has that name, e.g. a misspelled sound.
        int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (soundId == 0) {
            return;
        }
        // create returns null when the resource cannot be opened as media, and that case is
        // skipped too.
        MediaPlayer player = MediaPlayer.create(context, soundId);
        if (player == null) {
            return;
        }
        // Each call makes its own player and releases it on completion, so overlapping sounds do
        // not cut each other off.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
