/*
 * Handles the broadcast that marks a to-do note as done. If the app password is off, it sets the
 * note done in the database and dismisses that note's notification. If the password is on, it
 * sends the same action and note id to MainActivity, so the change waits until unlock.
 */
package com.dalverex.simnote;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalverex.simnote.b.NoteDatabase;

public class ToDoDoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!"com.dalverex.simnote.action.todo_done".equals(intent.getAction()))
            return;

        Bundle extras = intent.getExtras();
        long noteId = 0;
        if (extras != null) {
            noteId = extras.getLong("noteId");
        }
        // A missing extra leaves the id at 0, so any id below 1 counts as absent and nothing
        // happens.
        if (noteId < 1)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("passwordEnabled", false)) {
            // Locked app: let the main activity handle the action after unlocking
            Intent i = new Intent(context, MainActivity.class);
            // Needed because a receiver's context has no activity task to start into.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction("com.dalverex.simnote.action.todo_done");
            i.putExtra("noteId", noteId);
            context.startActivity(i);
        } else {
            NoteDatabase database = new NoteDatabase(context);
            database.setNoteDone(noteId, true);
            database.close();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by the note id narrowed to int.
            if (manager != null)
                manager.cancel((int) noteId);
        }
    }

}
