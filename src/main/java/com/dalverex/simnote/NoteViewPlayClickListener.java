/*
 * Toggles playback of the note viewer's audio. Starting writes audioBytes to a temp file in the
 * cache directory, opens a MediaPlayer on its descriptor, prepares it and registers callbacks: the
 * prepared one starts play, shows the stop icon and sets isAudioPlaying, and
 * NoteViewPlaybackCompletionListener releases the player and deletes the file. Stopping releases
 * the player at once and restores the play icon.
 */
package com.dalverex.simnote;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class NoteViewPlayClickListener implements View.OnClickListener {
    final NoteViewActivity activity;

    NoteViewPlayClickListener(NoteViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.isAudioPlaying) {
            // Seeks to the end, then releases the player right here and resets the playing flag
            // and icon itself.
            activity.mediaPlayer.seekTo(activity.mediaPlayer.getDuration());
            activity.mediaPlayer.release();
            activity.mediaPlayer = null;
            activity.isAudioPlaying = false;
            activity.audioPlayButton.setImageResource(R.drawable.ic_audio_play);
        } else {
            // I/O failures release the player with no message. isAudioPlaying only turns true in
            // the prepared callback.
            try {
                // createTempFile puts a unique part between prefix and suffix; the completion
                // listener deletes the file, and deleteOnExit marks it as well.
                File file = File.createTempFile("simNote", "mp3", activity.getCacheDir());
                file.deleteOnExit();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(activity.audioBytes);
                }
                // The player holds its own copy of the descriptor, so the stream is closed once
                // the source is set.
                try (FileInputStream fin = new FileInputStream(file)) {
                    activity.mediaPlayer = new MediaPlayer();
                    activity.mediaPlayer.setDataSource(fin.getFD());
                }
                activity.mediaPlayer.prepare();
                activity.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                    activity.mediaPlayer.start();
                    activity.audioPlayButton.setImageResource(R.drawable.ic_audio_stop);
                    activity.isAudioPlaying = true;
                });
                // The file is handed over so it can be deleted once playback completes.
                activity.mediaPlayer.setOnCompletionListener(
                        new NoteViewPlaybackCompletionListener(this, file));
            } catch (IOException e) {
                if (activity.mediaPlayer != null) {
                    activity.mediaPlayer.release();
                    activity.mediaPlayer = null;
                }
            }
        }
    }
}
