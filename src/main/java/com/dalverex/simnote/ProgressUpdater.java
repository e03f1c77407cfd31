/*
 * Polls the editor's player once a second and moves the progress bar, which is counted in whole
 * seconds. When the player is gone, it fills the bar, then after 200 ms empties it, restores the
 * play icon and clears playing and the temp path.
 */
package com.dalverex.simnote;

import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ProgressBar;

class ProgressUpdater implements Runnable {
    final NoteEditActivity activity;
    final ProgressBar progressBar;
    final Handler handler;
    final ImageButton playButton;

    ProgressUpdater(NoteEditActivity activity, ProgressBar progressBar, Handler handler, ImageButton playButton) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.handler = handler;
        this.playButton = playButton;
    }

    @Override
    public void run() {
        // Reposts itself only while a player exists, so the loop stops on the first run after
        // release.
        if (activity.player != null) {
            progressBar.setProgress(activity.player.getCurrentPosition() / 1000);
            handler.postDelayed(this, 1000);
            return;
        }
        progressBar.setProgress(progressBar.getMax());
        progressBar.postDelayed(() -> {
            progressBar.setProgress(0);
            playButton.setImageResource(R.drawable.ic_audio_play);
            activity.playing = false;
            NoteEditActivity.tempAudioPath = null;
        }, 200L);
    }
}
