package com.dalverex.simnote;

import android.content.Intent;
import android.view.animation.Animation;

import com.dalverex.simnote.b.NoteDatabase;

class FinishAnimationListener implements Animation.AnimationListener {

    final MainActivity activity;

    FinishAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if ("com.dalverex.simnote.action.todo_done".equals(activity.getIntent().getAction())) {
            long noteId = activity.getIntent().getLongExtra("noteId", -1);
            // -1 is the default when the extra is absent, so only positive ids reach the database;
            // missing ids and 0 are skipped.
            if (noteId > 0) {
                NoteDatabase db = new NoteDatabase(activity);
                db.setNoteDone(noteId, true);
                db.close();
            }
        } else {
            // Posting queues the start on the UI thread, so finish() below is called before the
            // new MainActivity is started.
            activity.getWindow().getDecorView().post(() -> {
                Intent mainActIntent = new Intent(activity, MainActivity.class);
                mainActIntent.putExtra("logged", true);
                activity.startActivity(mainActIntent);
            });
        }
        activity.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
