/*
 * Shows one saved note read-only and lets the user act on it without opening the editor. onCreate
 * reads the note id, optional neighbour ids and source tag from the intent, binds the views and
 * their click handlers, then calls loadNote, which pulls the note, its pictures and labels from
 * NoteDatabase and fills every view. The toggles (done, star, archive, labels, delete) each write
 * straight to NoteDatabase and update only their own icon, except the label dialog, which reloads
 * the whole note on dismiss. Swipes, pinches and the full-screen flag go through the gesture
 * helpers and setFullScreen, while onResume re-applies font size, text colour and the
 * keep-screen-on preference each time the activity returns.
 */
package com.dalverex.simnote;

import androidx.core.view.GestureDetectorCompat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.adapter.NotePictureAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.controls.LinedTextView;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.dialogs.LabelSetDialog;
import com.dalverex.simnote.dialogs.LoginDialog;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.BitmapCache;
import com.dalverex.simnote.utils.BitmapLoader;
import com.dalverex.simnote.utils.FormatUtils;
import com.dalverex.simnote.utils.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoteViewActivity extends AppCompatActivity {
    AdView adView;

    private RelativeLayout actionBar;
    private View titleShadow;
    private RelativeLayout toolbar;
    private LinearLayout titleLayout;
    private TextView titleView;
    private ImageButton labelButton;
    private TextView labelsView;

    LinedTextView noteView;
    private TextView datetimeView;

    private Note note;

    /**
     * Ordered ids of the notes the user can swipe through; swipeToNote looks up the current noteId
     * in it to find a neighbour.
     */
    private long[] catRecIds;
    long noteId;
    /**
     * Source tag from the launching intent; onBackPressed compares it with "notification" and
     * "widget" to decide whether to restart MainActivity.
     */
    private String from;

    private ImageButton alarmButton;
    private ImageButton doneButton;
    private ImageView lightIcon;
    private ImageButton starButton;
    private ImageButton archiveButton;
    private ImageButton copyTextButton;

    ImageButton audioPlayButton;
    MediaPlayer mediaPlayer;

    private RecyclerView picList;
    private NotePictureAdapter picAdapter;
    private ArrayList<Attachment> pictures = new ArrayList<>();

    byte[] audioBytes = null;
    private boolean hasLabels = false;
    boolean isAudioPlaying = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;

    /**
     * Tracks FLAG_KEEP_SCREEN_ON; the light icon flips it, but onResume resets it from the
     * "keepNoteLight" preference, so a manual toggle lasts only until the next pause.
     */
    private boolean keepNoteLight;
    boolean fullScreen = false;

    /**
     * Hands the current noteId to NoteEditActivity in editable mode and finishes this activity, so
     * Back from the editor does not land on a view of the note as it was before editing.
     */
    final void openEditor() {
        Intent editNote = new Intent(this, NoteEditActivity.class);
        editNote.putExtra("noteId", noteId);
        editNote.putExtra("readOnly", false);
        startActivity(editNote);
        finish();
    }

    /**
     * Moves to the previous note for index -1 or the next for index 1, unless the "noteViewSwipe"
     * preference (default on) is off or there are fewer than two ids to move between.
     */
    final void swipeToNote(int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!pref.getBoolean("noteViewSwipe", true)) return;

        if (catRecIds != null && catRecIds.length > 1) {
            // Zero means no neighbour: onCreate stops for ids below 1, so no real note can have id
            // 0.
            long gotoNoteId = 0;

            // Example: catRecIds {5, 8, 12} with noteId 8 gives 5 for index -1 and 12 for index 1;
            // with noteId 12 and index 1 the end of the array is reached, gotoNoteId stays 0 and
            // the method returns. An id missing from the array also leaves 0.
            for (int i = 0; i < catRecIds.length; i++)
                if (noteId == catRecIds[i])
                    if (index == -1)
                        gotoNoteId = i != 0 ? catRecIds[i - 1] : 0;
                    else if (index == 1)
                        gotoNoteId = i != catRecIds.length - 1 ? catRecIds[i + 1] : 0;

            if (gotoNoteId == 0L) return;

            // noteId is replaced before the type check and the fade, so both the hand-off below
            // and the animation listener work with the target note.
            noteId = gotoNoteId;

            NoteDatabase dbHelper = new NoteDatabase(this);
            int noteType = dbHelper.getNoteType(noteId);
            dbHelper.close();

            // Todo lists are shown in their own activity
            if (noteType == 2) {
                Intent intent = new Intent(getApplicationContext(), TodoListActivity.class);
                intent.putExtra("noteId", noteId);
                intent.putExtra("from", "NoteViewActivity");
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                this.finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return;
            }

            View v = findViewById(R.id.ll_note_view_Data);
            // The note area fades from full to a quarter opacity over 75 ms with a decelerating
            // curve; what happens after the fade is left to HideThenFadeInListener, which gets
            // this activity and the faded view.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.25f);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setDuration(75);
            fadeOut.setAnimationListener(new HideThenFadeInListener(this, v));
            v.startAnimation(fadeOut);
        }
    }

    /**
     * Fills every view from the database for one note id. Both onCreate and the label dialog's
     * dismiss call it, so it must set each view's state in both directions, never assuming a fresh
     * layout. It needs onCreate to have bound the views and created picAdapter first.
     */
    final void loadNote(long pNoteId) {
        NoteDatabase dbHelper = new NoteDatabase(this);
        note = dbHelper.getNote(pNoteId);
        picAdapter.replacePictures(dbHelper.getNoteAttachments(pNoteId));
        Spannable labels = dbHelper.getNoteLabelsSpannable(pNoteId);
        // The database helper is closed as soon as the note, its pictures and its labels have been
        // read; the rest works on those copies.
        dbHelper.close();

        // The alarm and done buttons only appear for note type 1, a to-do.
        alarmButton.setVisibility(note.getType() == 1 ? View.VISIBLE : View.GONE);
        // The icon shows alarm-on only for a non-null, non-empty alarm date.
        alarmButton.setImageResource((note.getAlarmDate() == null || note.getAlarmDate().isEmpty()) ? R.drawable.ic_alarm_off : R.drawable.ic_alarm_on);

        doneButton.setVisibility(note.getType() == 1 ? View.VISIBLE : View.GONE);
        doneButton.setImageResource(note.isDone() ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);

        starButton.setImageResource(note.isStarred() ? R.drawable.ic_star_on : R.drawable.ic_star_off);

        archiveButton.setImageResource(note.isArchived() ? R.drawable.ic_sec_unarchive : R.drawable.ic_sec_archive);

        // The add date is always shown; the edit line is added only when an edit date exists, each
        // part formatted with MainActivity.digitType.
        String dateTime = String.format(getString(R.string.note_datetime_add), FormatUtils.formatDate(note.getAddDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(note.getAddDate(), MainActivity.digitType));
        if (!note.getEditDate().isEmpty())
            dateTime += "\n" + String.format(getString(R.string.note_datetime_edit), FormatUtils.formatDate(note.getEditDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(note.getEditDate(), MainActivity.digitType));

        if (note.getAlarmDate() != null && !note.getAlarmDate().isEmpty()) {
            // The time part goes through AppUtils.reformatDate with the sep_date separator before
            // formatTime. A from/to window such as "from 09:00 to 17:00" is appended only when
            // both ends are non-null and non-empty.
            String alarmDateTime = FormatUtils.formatDate(note.getAlarmDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(AppUtils.reformatDate(note.getAlarmDate(), getString(R.string.sep_date)), MainActivity.digitType);
            if (note.getAlarmFrom() != null && !note.getAlarmFrom().isEmpty() &&
                    note.getAlarmTo() != null && !note.getAlarmTo().isEmpty())
                alarmDateTime += " " + getString(R.string.msg_from) + " " + FormatUtils.formatTime(note.getAlarmFrom(), MainActivity.digitType) + " " +
                        getString(R.string.msg_to) + " " + FormatUtils.formatTime(note.getAlarmTo(), MainActivity.digitType);

            dateTime += "\n" + String.format(getString(R.string.note_datetime_alarm), alarmDateTime);
        }

        datetimeView.setText(dateTime);

        String title = note.getTitle();
        SpannableString spanTitle = new SpannableString(title);
        if (!MainActivity.searchQuery.isEmpty()) {
            // Only the first match is highlighted. The title is lowercased and searched for the
            // query as stored; for title "Shopping List" and query "list", start is 9 and the
            // yellow span covers positions 9 to 13.
            int start = title.toLowerCase().indexOf(MainActivity.searchQuery);
            if (start > -1)
                spanTitle.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleView.setText(spanTitle);

        // hasLabels comes from the note itself, which also overrides the value the label dialog
        // callback stored.
        hasLabels = note.hasLabels();
        labelsView.setText(labels);
        labelsView.setVisibility(hasLabels ? View.VISIBLE : View.GONE);
        labelButton.setColorFilter(hasLabels ? Color.BLACK : Color.GRAY);

        picAdapter.notifyDataSetChanged();
        // Visibility is judged from the list the adapter was built with in onCreate.
        picList.setVisibility((pictures != null && pictures.size() > 0) ? View.VISIBLE : View.GONE);

        if (note.getAudio() != null) {
            audioPlayButton.setVisibility(View.VISIBLE);
            // The audio bytes are kept in a field so the play handler can use them after loading;
            // without audio the play button is hidden and audioBytes keeps its earlier value.
            audioBytes = note.getAudio();
        } else
            audioPlayButton.setVisibility(View.GONE);

        String noteTxt = note.getBody();
        SpannableString spanNoteTxt = new SpannableString(noteTxt);
        if (!MainActivity.searchQuery.isEmpty()) {
            // Same first-match highlight as the title, applied to the body before it is shown.
            int start = noteTxt.toLowerCase().indexOf(MainActivity.searchQuery);
            if (start > -1)
                spanNoteTxt.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + MainActivity.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        noteView.setText(spanNoteTxt);
        // Scrolling back to the top matters when a swipe reloads a different note into the same
        // view.
        noteView.scrollTo(0, 0);
        // There is nothing to copy from an empty body, so the copy button is hidden.
        copyTextButton.setVisibility(noteTxt.isEmpty() ? View.GONE : View.VISIBLE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A "backgroundColor" preference of 0 tints the screen with the note's own colour at alpha
        // 16 of 255, a faint wash; otherwise the chosen "backgroundColorColor" (white if unset) is
        // used at alpha 192, mostly opaque.
        if (pref.getInt("backgroundColor", 0) == 0)
            findViewById(R.id.activity_note_View).setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(note.getColor(), 16));
        else
            findViewById(R.id.activity_note_View).setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(pref.getInt("backgroundColorColor", Color.WHITE), 192));
    }

    private void copyToClipboard(String text) {
        // Empty text is ignored, so no empty clip replaces what the user already copied and no
        // success message appears.
        if (text.isEmpty()) return;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);

        // The clip is set and the confirmation shown only when the clipboard service was obtained.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_copytext_done), Snackbar.LENGTH_LONG);
        }
    }

    private void showLabelDialog() {
        // The callback saves the chosen label ids right away; an empty or null selection sets
        // hasLabels to false.
        Dialog labelSetDialog = new LabelSetDialog(this, noteId, null, labelIds -> {
            hasLabels = (labelIds != null && labelIds.size() > 0);
            NoteDatabase dbHelper = new NoteDatabase(this);
            dbHelper.setNoteLabels(noteId, labelIds);
            dbHelper.close();
        });
        // Reloading on dismiss refreshes the labels text, its visibility and the label button
        // colour from the database.
        labelSetDialog.setOnDismissListener(dialog -> loadNote(noteId));
        labelSetDialog.show();
    }

    /**
     * Adds or removes FLAG_FULLSCREEN with a bitwise OR or AND-NOT on the window flags, then hides
     * or shows all chrome around the note text.
     */
    final void setFullScreen(boolean fullScreen) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = fullScreen ? params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN : params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);

        actionBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        titleShadow.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        datetimeView.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        titleLayout.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        // Labels stay hidden when leaving full screen if the note has none, so empty label space
        // never appears.
        labelsView.setVisibility((fullScreen || !hasLabels) ? View.GONE : View.VISIBLE);

        // The picture strip is only touched when pictures exist, so a note without pictures keeps
        // it GONE after leaving full screen.
        if (pictures != null && pictures.size() > 0)
            picList.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupGestures() {
        // Both detectors receive this activity; pinch handling lives in TextSizeScaleListener and
        // single-finger gestures in NoteViewGestureListener.
        scaleDetector = new ScaleGestureDetector(this, new TextSizeScaleListener(this));
        gestureDetector = new GestureDetectorCompat(this, new NoteViewGestureListener(this));
        ScrollView scrollView = findViewById(R.id.sv_note_view_Note);
        scrollView.setOnTouchListener((v, event) -> {
            // Events with two or more pointers go only to the scale detector and the rest only to
            // the gesture detector, so a pinch is never also read as a swipe or tap.
            if (event.getPointerCount() > 1) {
                v.getParent().requestDisallowInterceptTouchEvent(true); // This Prevents the parent view from intercepting requests, and sends them directly to the view.
                // performClick is called for accessibility, which is why the lint warning on this
                // method is suppressed.
                v.performClick();
                return scaleDetector.onTouchEvent(event);
            }
            return gestureDetector.onTouchEvent(event);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen; only a second press actually leaves the activity.
        if (fullScreen) {
            fullScreen = false;
            setFullScreen(false);
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Intent intent;
            // When opened from a notification or a widget and the matching preference is set,
            // MainActivity is restarted as a fresh task with "logged" set. super.onBackPressed
            // still runs afterwards and closes this activity.
            if ("notification".equals(from) && pref.getBoolean("alarmBackToApp", false)) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("logged", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            if ("widget".equals(from) && pref.getBoolean("widgetBackToApp", false)) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("logged", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate and setContentView, so the layout is
        // inflated with it.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        adView = findViewById(R.id.av_View);
        // The ad view starts hidden; NoteViewAdListener gets this activity, and a request is made
        // only when Play Services are available.
        adView.setVisibility(View.GONE);

        adView.setAdListener(new NoteViewAdListener(this));

        if (MainActivity.isPlayServicesAvailable(getApplicationContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        String action = getIntent().getAction();
        // For these two launch actions with a password enabled, the root view is hidden until
        // LoginDialog answers: a refused login finishes the activity, a good one shows the view.
        // Loading below goes on meanwhile, behind the hidden view.
        if ("com.example.simnote.widget.action.note".equals(action) || "com.dalverex.simnote.action.todo_view".equals(action)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean passwordEnabled = pref.getBoolean("passwordEnabled", false);
            if (passwordEnabled) {
                String appPass = MainActivity.getPassword(getApplicationContext());
                Dialog loginDialog = new LoginDialog(this, appPass, startApp -> {
                    if (!startApp)
                        this.finish();
                    else
                        findViewById(R.id.activity_note_View).setVisibility(View.VISIBLE);
                });
                findViewById(R.id.activity_note_View).setVisibility(View.GONE);
                loginDialog.show();
            }
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "noteId" extra reads as 0, and the early return below then leaves the
            // screen without bound views or handlers; onResume checks the same condition.
            noteId = bundle.getLong("noteId");
            catRecIds = bundle.getLongArray("catRecIds");
            from = bundle.getString("from");
        }
        if (noteId < 1) return;

        this.actionBar = findViewById(R.id.rl_note_view_ActionBar);
        this.titleShadow = findViewById(R.id.v_note_view_title_Shadow);
        this.toolbar = findViewById(R.id.rl_note_view_Toolbar);
        this.lightIcon = findViewById(R.id.iv_note_view_Light);
        ImageButton shareButton = findViewById(R.id.ib_note_view_Share);
        ImageButton printButton = findViewById(R.id.ib_note_view_Print);
        ImageButton editButton = findViewById(R.id.ib_note_view_Edit);
        this.archiveButton = findViewById(R.id.ib_note_view_Archive);
        ImageButton fullScreenButton = findViewById(R.id.ib_note_view_FullScreen);
        ImageButton deleteButton = findViewById(R.id.ib_note_view_Delete);
        this.copyTextButton = findViewById(R.id.ib_note_view_CopyText);
        this.audioPlayButton = findViewById(R.id.ib_note_view_audio_Play);
        this.starButton = findViewById(R.id.ib_note_view_Star);
        this.alarmButton = findViewById(R.id.ib_note_view_Alarm);
        this.doneButton = findViewById(R.id.ib_note_view_Done);

        ImageButton incTextSize = findViewById(R.id.ib_note_view_toolbar_TextSizeUp);
        ImageButton decTextSize = findViewById(R.id.ib_note_view_toolbar_TextSizeDown);

        this.datetimeView = findViewById(R.id.tv_note_view_Datetime);
        this.titleLayout = findViewById(R.id.ll_note_view_Title);
        this.titleView = findViewById(R.id.tv_note_view_Title);
        this.labelButton = findViewById(R.id.ib_note_view_Label);
        this.labelsView = findViewById(R.id.tv_note_view_Labels);

        this.picList = findViewById(R.id.rv_note_view_pic);
        this.noteView = findViewById(R.id.tv_note_view_Note);

        // Gestures are wired to the scroll view before any click handlers, independently of the
        // note data.
        setupGestures();

        lightIcon.setOnClickListener(v -> {
            keepNoteLight = !keepNoteLight;
            if (keepNoteLight) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lightIcon.setColorFilter(Color.WHITE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lightIcon.setColorFilter(Color.LTGRAY);
            }
        });

        // Builds the same alarm text as loadNote, or the "not defined" message when there is no
        // alarm date, and shows it in a snackbar instead of opening an editor.
        alarmButton.setOnClickListener(v -> {
            String alarmDate = "";
            if (note.getAlarmDate() != null && !note.getAlarmDate().isEmpty()) {
                alarmDate = FormatUtils.formatDate(note.getAlarmDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(AppUtils.reformatDate(note.getAlarmDate(), getString(R.string.sep_date)), MainActivity.digitType);
                if (note.getAlarmFrom() != null && !note.getAlarmFrom().isEmpty() &&
                        note.getAlarmTo() != null && !note.getAlarmTo().isEmpty())
                    alarmDate += " " + getString(R.string.msg_from) + " " + FormatUtils.formatTime(note.getAlarmFrom(), MainActivity.digitType) + " " +
                            getString(R.string.msg_to) + " " + FormatUtils.formatTime(note.getAlarmTo(), MainActivity.digitType);
            }
            String msg = String.format(getString(R.string.note_datetime_alarm), alarmDate.isEmpty() ? getString(R.string.msg_alarm_time_notdefined) : alarmDate);

            AppUtils.showSnackbar(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        });

        // Done, star and archive all flip the in-memory note, write the new state for that id and
        // then swap only their own icon, without reloading the whole note.
        doneButton.setOnClickListener(v -> {
            note.setDone(!note.isDone());
            NoteDatabase dbHelper = new NoteDatabase(this);
            dbHelper.setNoteDone(note.getId(), note.isDone());
            dbHelper.close();
            doneButton.setImageResource(note.isDone() ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
        });

        starButton.setOnClickListener(v -> {
            note.setStarred(!note.isStarred());
            NoteDatabase dbHelper = new NoteDatabase(this);
            dbHelper.setNoteStarred(note.getId(), note.isStarred());
            dbHelper.close();
            starButton.setImageResource(note.isStarred() ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        });

        incTextSize.setOnClickListener(v -> {
            // getTextSize is in pixels, so steps are 4 px and are set in pixels. At 198 px one tap
            // gives 202; the next tap is refused because 202 > 200.
            if (noteView.getTextSize() > 200) return;

            float newSize = noteView.getTextSize();
            noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize + 4);
        });
        decTextSize.setOnClickListener(v -> {
            // At 10 px a tap still shrinks to 6 px, since only sizes below 10 are refused; further
            // taps then stop.
            if (noteView.getTextSize() < 10) return;

            float newSize = noteView.getTextSize();
            noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize - 4);
        });

        shareButton.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is built from the titles and body as shown on screen, followed by
            // the share_url string in braces.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.note_title_hint).concat(":").concat(" ").concat(titleView.getText().toString())
                    .concat("\n").concat(getString(R.string.note_note_hint)).concat(":").concat(" ").concat(noteView.getText().toString())
                    .concat("\n").concat("{").concat(getString(R.string.share_url)).concat("}"));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
        });

        // Printing is only offered from KitKat upwards.
        printButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
        printButton.setOnClickListener(v -> {
            String noteTitle, noteLabels, textContent, noteInfo; ArrayList<String> imagesPath = null;
            if (pictures != null && pictures.size() > 0) {
                imagesPath = new ArrayList<>();
                for (Attachment pic : pictures) {
                    // Create an image file name
                    File image;
                    try {
                        String imageFileName = "JPEG_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_";
                        image = File.createTempFile(
                                imageFileName,  /* prefix */
                                ".jpg",         /* suffix */
                                getBaseContext().getExternalFilesDir(null) /* directory */
                        );
                        try (FileOutputStream outStream = new FileOutputStream(image)) {
                            Bitmap bitmap = BitmapLoader.decodeForScreen(getBaseContext(), pic.getData(), 2);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                            outStream.flush();
                        }
                        imagesPath.add(image.getAbsolutePath());
                    } catch (Exception e) {
                        // Any failure on any picture shows an error and abandons the whole print,
                        // keeping the files already written.
                        AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
                        return;
                    }
                }
                noteTitle = TextUtils.htmlEncode(titleView.getText().toString());
                noteLabels = TextUtils.htmlEncode(labelsView.getText().toString());
                // The text is passed on as HTML, so its own markup characters are escaped and line
                // breaks become <br />. imagesPath stays null when the note has no pictures.
                textContent = TextUtils.htmlEncode(noteView.getText().toString()).replaceAll("(\r\n|\n)", "<br />");
                noteInfo = datetimeView.getText().toString();
            } else {
                noteTitle = TextUtils.htmlEncode(titleView.getText().toString());
                noteLabels = TextUtils.htmlEncode(labelsView.getText().toString());
                textContent = TextUtils.htmlEncode(noteView.getText().toString()).replaceAll("(\r\n|\n)", "<br />");
                noteInfo = datetimeView.getText().toString();
            }
            ShareHelper.show(this, noteTitle, noteLabels, textContent, noteInfo, imagesPath);
        });

        editButton.setOnClickListener(v -> openEditor());

        archiveButton.setOnClickListener(v -> {
            note.setArchived(!note.isArchived());
            // The archive call takes a list of ids, so the single id is wrapped in one.
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(note.getId());
            NoteDatabase dbHelper = new NoteDatabase(this);
            dbHelper.setNotesArchived(ids, note.isArchived());
            dbHelper.close();
            archiveButton.setImageResource(note.isArchived() ? R.drawable.ic_sec_unarchive : R.drawable.ic_sec_archive);
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(note.isArchived() ? R.string.msg_archived : R.string.msg_unarchived), Snackbar.LENGTH_LONG);
        });

        deleteButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_warning);
            // The confirmation text differs depending on whether the note is already in the trash.
            builder.setMessage(note.isTrashed() ? R.string.msg_trash_delete_confirm : R.string.msg_delete_confirm);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss());
            builder.setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
                ArrayList<Long> ids = new ArrayList<>();
                ids.add(note.getId());
                NoteDatabase dbHelper = new NoteDatabase(this);
                // With trash enabled, a note not yet trashed is moved to the trash; an already
                // trashed note, or any note when trash is off, is deleted through deleteNotes.
                // Either way the activity closes afterwards.
                if (MainActivity.trashEnabled && !note.isTrashed())
                    dbHelper.moveNotesToTrash(ids);
                else
                    dbHelper.deleteNotes(ids, true);
                dbHelper.close();
                dialog.dismiss();
                finish();
            });
            builder.create().show();
        });

        fullScreenButton.setOnClickListener(v -> {
            fullScreen = !fullScreen;
            setFullScreen(fullScreen);
        });

        copyTextButton.setOnClickListener(v -> copyToClipboard(noteView.getText().toString()));

        audioPlayButton.setOnClickListener(new NoteViewPlayClickListener(this));

        // A long press on the title copies it, matching the copy button for the body.
        titleView.setOnLongClickListener(v -> {
            copyToClipboard(titleView.getText().toString());
            return true;
        });

        labelButton.setOnClickListener(v -> showLabelDialog());

        // The strip starts hidden; loadNote shows it once pictures are known.
        picList.setVisibility(View.GONE);

        picList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Tapping a picture decodes it and stores it in BitmapCache under "notePic" before
        // starting IVActivity, which is given no extras. The other two callbacks do nothing on
        // this screen.
        picAdapter = new NotePictureAdapter(
                this, pictures, true,
                (position, pictureId, view) -> {
                    BitmapCache.put("notePic", BitmapLoader.decodeForScreen(getBaseContext(), pictures.get(position).getData(), 2));
                    Intent i = new Intent(getApplicationContext(), IVActivity.class);
                    startActivity(i);
                },
                (position, pictureId, view) -> {
                },
                (position, pictureId, view) -> {
                }
        );
        picList.setAdapter(picAdapter);

        labelsView.setOnClickListener(v -> showLabelDialog());

        // Loading comes last because it needs every view bound and picAdapter created above.
        loadNote(noteId);
    }

    @Override
    protected void onDestroy() {
        // The player is released and cleared so its native resources do not outlive the activity.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        // Keep-screen-on is cleared here and in onPause so it never stays set after the note is
        // left.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // Without a note onCreate wired no views, so there is nothing to restyle.
        if (noteId < 1) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Maps the "noteFontSize" choice to sp: 1 gives 14, 3 gives 22, and 2 or any other value
        // gives 18. This runs on every resume, replacing sizes set by buttons or pinching.
        int selectedSize = pref.getInt("noteFontSize", 2);

        int textSize;
        switch (selectedSize) {
            case 1:
                textSize = 14;
                break;
            case 3:
                textSize = 22;
                break;
            case 2:
            default:
                textSize = 18;
        }
        noteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // The text colour comes from the "noteTextColor" preference, falling back to the noteText
        // colour resource.
        noteView.setTextColor(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("noteTextColor", androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.noteText, null)));

        keepNoteLight = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keepNoteLight", false);
        // The screen flag and the light icon colour are set from the preference value, replacing
        // whatever the icon toggle chose before the pause.
        if (keepNoteLight) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            lightIcon.setColorFilter(Color.WHITE);
        } else {
            lightIcon.setColorFilter(Color.LTGRAY);
        }
    }
}
