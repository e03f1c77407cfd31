/*
 * After the viewer's audio finishes, releases its player, clears isAudioPlaying, restores the play
 * icon and deletes the temp file written for this playback.
 */
package com.dalverex.simnote;

import android.media.MediaPlayer;

import java.io.File;

class NoteViewPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final NoteViewPlayClickListener owner;
    final File file;

    NoteViewPlaybackCompletionListener(NoteViewPlayClickListener owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        owner.activity.mediaPlayer.release();
        owner.activity.mediaPlayer = null;
        owner.activity.isAudioPlaying = false;
        owner.activity.audioPlayButton.setImageResource(R.drawable.ic_audio_play);
        // Deletion comes after release, when the player no longer reads the file.
        file.delete();
    }
}
