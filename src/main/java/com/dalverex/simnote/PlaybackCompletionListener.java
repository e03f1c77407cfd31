/*
 * After the editor's audio finishes, releases the player, clears the playing flag and the shared
 * temp path, and deletes the temp file; the icon and the progress bar are reset by ProgressUpdater
 * once it sees no player.
 */
package com.dalverex.simnote;

import android.media.MediaPlayer;

import java.io.File;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final NoteEditPlayClickListener owner;
    final File file;

    PlaybackCompletionListener(NoteEditPlayClickListener owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        owner.activity.player.release();
        owner.activity.player = null;
        owner.activity.playing = false;
        NoteEditActivity.tempAudioPath = null;
        file.delete();
    }
}
