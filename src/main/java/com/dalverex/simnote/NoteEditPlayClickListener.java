/*
 * Toggles playback of the note editor's recorded audio. With nothing playing, a click writes
 * audioData to a temp file in the cache directory, opens a MediaPlayer on it, prepares it, sizes
 * the progress bar in seconds and registers callbacks. The prepared callback is the only place
 * that starts play, shows the stop icon, sets playing and schedules the progress task.
 * PlaybackCompletionListener and ProgressUpdater then release and reset state.
 */
package com.dalverex.simnote;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class NoteEditPlayClickListener implements View.OnClickListener {
    final NoteEditActivity activity;
    final ProgressBar progressBar;
    final ImageButton playButton;
    final Handler handler;
    final Runnable progressTask;

    NoteEditPlayClickListener(NoteEditActivity activity, ProgressBar progressBar, ImageButton playButton, Handler handler, Runnable progressTask) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.playButton = playButton;
        this.handler = handler;
        this.progressTask = progressTask;
    }

    @Override
    public void onClick(View view) {
        // While playing, the click only seeks to the duration and returns; release and the flag
        // reset happen in PlaybackCompletionListener.
        if (activity.playing) {
            activity.player.seekTo(activity.player.getDuration());
            return;
        }
        // I/O failures release the player with no message, and playing stays false.
        try {
            File file = File.createTempFile("simNote", "mp3", activity.getCacheDir());
            file.deleteOnExit();
            // Stored in a static field; PlaybackCompletionListener and ProgressUpdater set it back
            // to null.
            NoteEditActivity.tempAudioPath = file.getAbsolutePath();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(activity.audioData);
            }
            // The player holds its own copy of the descriptor, so the stream is closed once the
            // source is set.
            try (FileInputStream fin = new FileInputStream(file)) {
                activity.player = new MediaPlayer();
                activity.player.setDataSource(fin.getFD());
            }
            activity.player.prepare();
            // Progress is counted in whole seconds to match ProgressUpdater: a 65,400 ms clip
            // gives a max of 65.
            progressBar.setMax(activity.player.getDuration() / 1000);
            progressBar.setProgress(0);
            activity.player.setOnPreparedListener(mediaPlayer -> {
                activity.player.start();
                playButton.setImageResource(R.drawable.ic_audio_stop);
                activity.playing = true;
                handler.postDelayed(progressTask, 1000L);
            });
            // The file is handed over so it can be deleted after the player is released.
            activity.player.setOnCompletionListener(new PlaybackCompletionListener(this, file));
        } catch (IOException e) {
            if (activity.player != null) {
                activity.player.release();
                activity.player = null;
            }
        }
    }
}
