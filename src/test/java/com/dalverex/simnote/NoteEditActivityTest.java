/*
 * Robolectric tests drive NoteEditActivity through intents like those other screens and apps send,
 * then check its views, the intents it starts, its dialogs, its toasts and what NoteDatabase holds
 * after Save. Each test builds an activity with open() or Robolectric.buildActivity and acts
 * through click, answer and pictureMenu, which idle the main looper so posted work finishes before
 * the asserts. Results from the camera, gallery, crop screen, drawing screen and speech recognizer
 * are fed back with receiveResult, using the intent the editor started, so the editor handles them
 * as if those screens had returned. Shared preferences written before or during a test change the
 * editor's behaviour: crop, unique titles, password, reminder hours and speech language.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.DateTimeRangeDialog;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.model.Note;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** The note editor's jobs (J29-J40), started as MainActivity, the gallery and other apps start it. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditActivityTest {
    /**
     * Application context shared by the preferences, the database and the shadowed package
     * manager, content resolver and clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh database handle per test, used to seed notes, labels and templates and to read back
     * what Save wrote.
     */
    private NoteDatabase db;

    @Before
    public void setUp() {
        // Fixes the interface language so the strings compared in the asserts, such as the date
        // toasts, resolve in English.
        prefs().edit().putString("appLang", "en").apply();
        // Built after the language preference is written, so every test starts with it in place.
        db = new NoteDatabase(app);
        // Granted up front so the camera, gallery and recording paths run straight through instead
        // of stopping at a runtime permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Default shared preferences, the store the editor reads its settings from.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** As MainActivity's "new note" and the list fragments open the editor. */
    private NoteEditActivity open(long noteId, int tabPosition, long templateId) {
        // A noteId of -1 means a new note; tabPosition picks the note kind, where 2 gives a plain
        // note and 0 a to-do; templateId 0 means no template.
        Intent intent = new Intent(app, NoteEditActivity.class).putExtra("noteId", noteId)
                .putExtra("tabPosition", tabPosition).putExtra("templateId", templateId);
        // setup() runs create, start and resume, so the editor's views exist and its listeners are
        // wired before the test touches them.
        return Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work from clicks and dialogs ends
        // before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        // Fires the view's click listener directly, then idles so any dialog or started activity
        // is already recorded by the shadows.
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets text without idling; the value is read only when the next click runs.
     */
    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the most recently shown dialog as an AlertDialog, so it must be called right after the
     * action that opened one.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Picks camera (0), gallery (1) or drawing (2) in the picture menu. */
    private static void pictureMenu(Activity a, int which) {
        // Opens the picture menu first, so the latest dialog is the menu's list and the item click
        // below reaches it.
        click(a, R.id.ib_note_edit_Camera);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // which is passed as both position and id, since the menu's handler is given both.
        idle();
    }

    /**
     * Counts pictures through the strip's adapter, which holds them before Save writes them as
     * attachments.
     */
    private static int pictures(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.rv_note_edit_Pics)).getAdapter().getItemCount();
    }

    /**
     * A blank 64 by 48 bitmap, wider than tall, so a saved picture that comes out taller than wide
     * proves it was rotated.
     */
    private static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private long addNote(String title, String text) {
        // Inserts a plain white note directly through the database, bypassing the editor, with
        // every other field zero, false or empty.
        return db.addNote(0, Color.WHITE, title, text, 0, null, false, false, false, "", "", "", 0);
    }

    @Test
    public void newNoteTakesItsTitleFromTheText() {
        NoteEditActivity a = open(-1, 2, 0);
        setText(a, R.id.et_note_edit_Note, "buy milk and bread");
        click(a, R.id.btn_note_edit_Save);
        // The expected title, "buy milk and", is a leading part of the body, because the title
        // field was left empty.
        long id = db.findNoteIdByTitle("buy milk and");
        assertTrue(id > 0);
        // Type 0 is what tab 2 produces; the to-do test below expects 1 from tab 0.
        assertEquals(0, db.getNoteType(id));
        // A save that passes every check closes the editor, so isFinishing is the signal that the
        // save was accepted.
        assertTrue(a.isFinishing());
    }

    // Another app may start the exported editor with no extras at all
    @Test
    public void editorStartedWithoutExtrasSavesANewNote() {
        // A bare intent with no extras, so noteId, tabPosition and templateId all take the
        // editor's own defaults.
        NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, new Intent(app, NoteEditActivity.class)).setup().get();
        setText(a, R.id.et_note_edit_Title, "Plain start");
        click(a, R.id.btn_note_edit_Save);
        assertTrue(db.findNoteIdByTitle("Plain start") > 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyAndDuplicateTitlesAreRefusedUnlessAllowed() {
        // Seeds the title "Shop" so the second save below collides with an existing note.
        addNote("Shop", "");
        NoteEditActivity a = open(-1, 2, 0);
        // First save has an empty title and an empty body and must be refused, leaving the editor
        // open.
        click(a, R.id.btn_note_edit_Save);
        assertFalse(a.isFinishing());
        setText(a, R.id.et_note_edit_Title, "Shop");
        setText(a, R.id.et_note_edit_Note, "eggs");
        click(a, R.id.btn_note_edit_Save);
        assertFalse(a.isFinishing());
        // commit() writes synchronously, so the next click already sees uniqueTitles off and lets
        // the duplicate title through.
        prefs().edit().putBoolean("uniqueTitles", false).commit();
        click(a, R.id.btn_note_edit_Save);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backAsksToSaveUnsavedChanges() {
        long id = addNote("Plan", "old");
        NoteEditActivity a = open(id, 2, 0);
        setText(a, R.id.et_note_edit_Note, "new");
        // The body differs from the stored "old", so back shows a save prompt instead of closing.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // The positive answer saves the edited body under the same id and then finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("new", db.getNote(id).getBody());
        assertTrue(a.isFinishing());
    }

    @Test
    public void todoReminderIsCheckedAndSaved() {
        NoteEditActivity a = open(-1, 0, 0); // the Current tab makes a to-do
        click(a, R.id.ib_note_edit_Alarm);
        Dialog d = ShadowDialog.getLatestDialog();
        // The date is typed into three separate fields, and the hour fields are text views filled
        // directly rather than through their time pickers.
        EditText year = d.findViewById(R.id.et_dp_Year), month = d.findViewById(R.id.et_dp_Month), day = d.findViewById(R.id.et_dp_Day);
        TextView fromHour = d.findViewById(R.id.tv_dp_hour_From), toHour = d.findViewById(R.id.tv_dp_hour_To);
        year.setText("2031");
        // Month 13 is out of range, and the dialog answers with the invalid-month toast.
        month.setText("13");
        day.setText("01");
        d.findViewById(R.id.btn_dp_Ok).performClick();
        assertEquals(app.getString(R.string.msg_date_invalid_month), ShadowToast.getTextOfLatestToast());
        month.setText("02");
        // February 30 passes the month check but fails the day check.
        day.setText("30");
        d.findViewById(R.id.btn_dp_Ok).performClick();
        assertEquals(app.getString(R.string.msg_date_invalid_day), ShadowToast.getTextOfLatestToast());
        day.setText("10");
        // A from-hour of 18 after a to-hour of 07 is an inverted interval; the dialog shows the
        // toast and stays open.
        fromHour.setText("18");
        toHour.setText("07");
        d.findViewById(R.id.btn_dp_Ok).performClick();
        assertEquals(app.getString(R.string.msg_time_invalid_interval), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        fromHour.setText("07");
        toHour.setText("18");
        // With a valid date and 07 before 18, OK closes the dialog and hands the values back to
        // the editor.
        d.findViewById(R.id.btn_dp_Ok).performClick();
        assertFalse(d.isShowing());
        // Marks the to-do done before saving, which isDone confirms below.
        click(a, R.id.ib_note_edit_Done);
        setText(a, R.id.et_note_edit_Title, "Call mum");
        click(a, R.id.btn_note_edit_Save);
        long id = db.findNoteIdByTitle("Call mum");
        Note note = db.getNote(id);
        assertEquals(1, db.getNoteType(id));
        // The date is stored as year/month/day with two-digit month and day, and the hour-only
        // entries are stored with ":00" minutes.
        assertEquals("2031/02/10", note.getAlarmDate());
        assertEquals("07:00", note.getAlarmFrom());
        assertEquals("18:00", note.getAlarmTo());
        assertTrue(note.isDone());
    }

    @Test
    public void reminderTimesLeftEmptyStartThePickersFromTheSettings() {
        // Hours are stored as minutes since midnight: 480 is 08:00 and 1050 is 17:30.
        prefs().edit().putInt("alarmStart", 8 * 60).putInt("alarmEnd", 17 * 60 + 30).commit();
        // Empty date and times make the dialog fall back to those settings; the callback does
        // nothing because only the pickers are checked.
        Dialog d = new DateTimeRangeDialog(open(-1, 0, 0), "", "", "", "", (date, from, to) -> { });
        d.show();
        d.findViewById(R.id.ll_dp_time_From).performClick();
        // The time picker opened for the start hour is expected to begin at 8.
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, shadowOf(from).getHourOfDay());
        d.findViewById(R.id.ll_dp_time_To).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(17, shadowOf(to).getHourOfDay());
        // The end picker begins at 17:30, split from the 1050 minutes.
        assertEquals(30, shadowOf(to).getMinute());
    }

    @Test
    public void colourStarAndLabelsAreSaved() {
        long label = db.addLabel("Work", Color.BLUE);
        NoteEditActivity a = open(-1, 2, 0);
        click(a, R.id.ib_note_edit_Color);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_cp_Colors);
        // Clicking grid position 3 picks the fourth colour of picker_colors, which is compared
        // with the saved colour below.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        click(a, R.id.ib_note_edit_Star);
        click(a, R.id.ib_note_edit_Label);
        Dialog labels = ShadowDialog.getLatestDialog();
        ((ListView) labels.findViewById(R.id.lv_dls_Labels)).performItemClick(null, 0, 0);
        labels.findViewById(R.id.btn_dls_Ok).performClick();
        setText(a, R.id.et_note_edit_Title, "Colours");
        click(a, R.id.btn_note_edit_Save);
        long id = db.findNoteIdByTitle("Colours");
        Note note = db.getNote(id);
        assertEquals(app.getResources().getIntArray(R.array.picker_colors)[3], note.getColor());
        assertTrue(note.isStarred());
        // Exactly that one label id must be linked to the saved note.
        assertEquals(Collections.singletonList(label), db.getLabelIds(id));
    }

    @Test
    public void picturesFromCameraWithAndWithoutCropAndFromGallery() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Take";
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so the editor finds a camera to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        prefs().edit().putBoolean("cropEnabled", false).commit();
        NoteEditActivity a = open(-1, 2, 0);

        // The camera writes its photo to the FileProvider Uri it was given
        pictureMenu(a, 0);
        ShadowActivity.IntentForResult photo = shadowOf(a).getNextStartedActivityForResult();
        // The editor supplies the output Uri; the test writes the JPEG to the matching file under
        // the external files directory, which the provider Uri maps to.
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.simnote.provider", output.getAuthority());
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), output.getLastPathSegment()))) {
            out.write(image(Bitmap.CompressFormat.JPEG));
        }
        // receiveResult matches the result to the request through the started intent; without
        // crop, the photo goes straight into the strip.
        shadowOf(a).receiveResult(photo.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, pictures(a));

        // With crop: a portrait photo (EXIF orientation 6) goes through the crop screen, which nobody gives a frame
        prefs().edit().putBoolean("cropEnabled", true).commit();
        pictureMenu(a, 0);
        photo = shadowOf(a).getNextStartedActivityForResult();
        output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File portrait = new File(app.getExternalFilesDir(null), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(portrait)) {
            out.write(image(Bitmap.CompressFormat.JPEG));
        }
        ExifInterface exif = new ExifInterface(portrait.getPath());
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise to stand upright,
        // making the 64 by 48 frame taller than wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        shadowOf(a).receiveResult(photo.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // With crop enabled, the photo result starts the crop screen under request code 4 instead
        // of being added at once.
        assertEquals(4, crop.requestCode);
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // Presses OK without drawing a frame, so the crop screen returns the whole image.
        screen.getChildAt(2).performClick(); // OK
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The crop screen's own result intent is passed back, carrying the output Uri the editor
        // reads the cropped picture from.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertEquals(2, pictures(a));

        // Gallery, without crop
        prefs().edit().putBoolean("cropEnabled", false).commit();
        pictureMenu(a, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The gallery option starts a pick request rather than the camera.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Gives the content resolver bytes for the picked Uri, since the editor reads the picture
        // through it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image(Bitmap.CompressFormat.JPEG)));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(3, pictures(a));

        setText(a, R.id.et_note_edit_Title, "Pictures");
        click(a, R.id.btn_note_edit_Save);
        ArrayList<Attachment> saved = db.getNoteAttachments(db.findNoteIdByTitle("Pictures"));
        // All three pictures, two from the camera and one from the gallery, are saved as
        // attachments of the new note, in the order they were added.
        assertEquals(3, saved.size());
        // The second attachment is the EXIF-rotated photo; being taller than wide shows the
        // rotation was applied before saving.
        Bitmap upright = BitmapFactory.decodeByteArray(saved.get(1).getData(), 0, saved.get(1).getData().length);
        assertTrue(upright.getWidth() < upright.getHeight());
    }

    @Test
    public void drawingIsAddedAndReEdited() {
        NoteEditActivity a = open(-1, 2, 0);
        pictureMenu(a, 2);
        ShadowActivity.IntentForResult draw = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DrawingActivity.class.getName(), draw.intent.getComponent().getClassName());
        // startMode 1 opens the drawing screen for a new drawing.
        assertEquals(1, draw.intent.getIntExtra("startMode", 0));
        // Position -1 in the result means append, so the drawing becomes the first picture.
        shadowOf(a).receiveResult(draw.intent, Activity.RESULT_OK, new Intent().putExtra("startMode", 1)
                .putExtra("position", -1).putExtra("bytes", image(Bitmap.CompressFormat.PNG)));
        assertEquals(1, pictures(a));

        RecyclerView list = a.findViewById(R.id.rv_note_edit_Pics);
        // The RecyclerView only creates view holders once measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 200);
        View paint = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_rnpr_Paint);
        // The paint button is shown on this row, which holds a drawing.
        assertEquals(View.VISIBLE, paint.getVisibility());
        paint.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        // Re-editing uses startMode 2 and sends the current picture's bytes under notePic.
        assertEquals(2, edit.intent.getIntExtra("startMode", 0));
        assertNotNull(edit.intent.getByteArrayExtra("notePic"));
        byte[] redrawn = image(Bitmap.CompressFormat.PNG);
        // Position 0 makes the returned drawing replace the first picture, so the count stays at
        // 1.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("startMode", 2)
                .putExtra("position", 0).putExtra("bytes", redrawn));
        assertEquals(1, pictures(a));

        setText(a, R.id.et_note_edit_Title, "Sketch");
        click(a, R.id.btn_note_edit_Save);
        // The saved drawing attachment is expected to carry type 3.
        assertEquals(3, db.getNoteAttachments(db.findNoteIdByTitle("Sketch")).get(0).getType());
    }

    @Test
    public void voiceMemoIsRecordedPlayedAndDeleted() {
        // Every media source reports a 3000 ms length, which the editor turns into a progress bar
        // max of 3.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        NoteEditActivity a = open(-1, 2, 0);
        // The first press starts recording and shows the timer.
        click(a, R.id.ib_note_edit_Audio);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_note_edit_Timer).getVisibility());
        // The second press stops recording; the bytes land in audioData and the player bar
        // appears.
        click(a, R.id.ib_note_edit_Audio);
        assertNotNull(a.audioData);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_note_edit_Audio).getVisibility());
        click(a, R.id.ib_note_edit_audio_Play);
        assertNotNull(a.player);
        assertEquals(3, ((ProgressBar) a.findViewById(R.id.pb_note_edit_Audio)).getMax());
        click(a, R.id.ib_note_edit_audio_Delete);
        // Deleting asks for confirmation first; the positive answer clears audioData and hides the
        // player bar.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(a.audioData);
        assertEquals(View.GONE, a.findViewById(R.id.rl_note_edit_Audio).getVisibility());
    }

    @Test
    public void dictationUsesTheSpeechLanguageAndInsertsTheText() {
        prefs().edit().putString("appLang", "en").commit();
        NoteEditActivity a = open(-1, 2, 0);
        click(a, R.id.ib_note_edit_toolbar_STT);
        // With no speechLang stored, the recognizer request is expected to carry "fa", independent
        // of the interface language set above.
        assertEquals("fa", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The value "def" switches the request to the device's default locale.
        prefs().edit().putString("speechLang", "def").commit();
        click(a, R.id.ib_note_edit_toolbar_STT);
        ShadowActivity.IntentForResult speech = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(Locale.getDefault().toString(), speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        EditText note = a.findViewById(R.id.et_note_edit_Note);
        note.setText("Say: ");
        // The cursor sits after "Say: ", where the recognized text is inserted.
        note.setSelection(5);
        ArrayList<String> heard = new ArrayList<>(Collections.singletonList("hello"));
        // Only the first entry of EXTRA_RESULTS is given, and it is inserted at the cursor.
        shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Say: hello", note.getText().toString());
    }

    @Test
    public void editingToolbarInsertsClearsPastesAndSizes() {
        NoteEditActivity a = open(-1, 2, 0);
        EditText note = a.findViewById(R.id.et_note_edit_Note);
        click(a, R.id.ib_note_edit_toolbar_InsertTime);
        // Insert time puts the current time as two-digit hours and minutes, the only text in the
        // field.
        assertTrue(note.getText().toString().matches("\\d\\d:\\d\\d"));
        // Delete empties the field, so each later check sees only the newest insertion.
        click(a, R.id.ib_note_edit_toolbar_Delete);
        click(a, R.id.ib_note_edit_toolbar_InsertDate);
        // Insert date puts the current date as a four-digit year and two-digit month and day,
        // separated by slashes.
        assertTrue(note.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d"));
        click(a, R.id.ib_note_edit_toolbar_Delete);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        // Paste takes the primary clip's text from the clipboard.
        click(a, R.id.ib_note_edit_toolbar_Paste);
        assertEquals("pasted", note.getText().toString());
        float size = note.getTextSize();
        click(a, R.id.ib_note_edit_toolbar_TextSizeUp);
        // One size-up press adds 4 to the size that getTextSize reports.
        assertEquals(size + 4, note.getTextSize(), 0.01);
        click(a, R.id.iv_note_edit_Light);
        // The light button sets FLAG_KEEP_SCREEN_ON on the window.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void savedNoteIsSharedAndPrinted() {
        long id = addNote("Trip", "pack bags");
        NoteEditActivity a = open(id, 2, 0);
        click(a, R.id.ib_note_edit_Share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Share goes through a chooser whose wrapped send intent carries both the title and the
        // body as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Trip") && text.contains("pack bags"));
        click(a, R.id.ib_note_edit_Print);
        // getLatestDialog stays null, so no dialog of any kind opened while sharing or printing.
        assertNull(ShadowDialog.getLatestDialog()); // no error dialog
    }

    @Test
    @Config(shadows = NoteViewActivityTest.PrintedPage.class)
    public void printedNoteShowsMarkupCharactersAsText() {
        long id = addNote("Tom & Jerry", "a <b> c\nnext");
        click(open(id, 2, 0), R.id.ib_note_edit_Print);
        // The ampersand in the title is escaped as an entity, so it prints as text and not as
        // markup.
        assertTrue(NoteViewActivityTest.PrintedPage.html.contains(">Tom &amp; Jerry<"));
        // Angle brackets in the body are escaped, and the newline becomes a line break tag.
        assertTrue(NoteViewActivityTest.PrintedPage.html.contains(">a &lt;b&gt; c<br />next<"));
    }

    @Test
    public void textSharedByAnotherAppWaitsForThePassword() {
        prefs().edit().putBoolean("passwordEnabled", true)
                .putString("passwordText", Base64.encodeToString("1234".getBytes(), Base64.DEFAULT)).commit();
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, NoteEditActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "from another app");
        NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, send).setup().get();
        // The editor's layout stays hidden while the login dialog is shown.
        assertEquals(View.GONE, a.findViewById(R.id.activity_note_Edit).getVisibility());
        Dialog login = ShadowDialog.getLatestDialog();
        EditText password = login.findViewById(R.id.et_login_Password);
        // A wrong entry leaves the password field enabled for more typing.
        password.setText("123");
        assertTrue(password.isEnabled());
        password.setText("1234");
        // The correct entry disables the field as soon as the text matches, with no button press.
        assertFalse(password.isEnabled());
        // Advances the clock one second so the login dialog's delayed dismissal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_note_Edit).getVisibility());
        // The shared text is placed into the note body only after unlocking.
        assertEquals("from another app", ((TextView) a.findViewById(R.id.et_note_edit_Note)).getText().toString());
    }

    @Test
    public void noteFromTemplateIsPrefilledAndKeepsTheTemplate() {
        // The template body "Mon: Tue:" is what a new note from it should start with.
        long template = db.addTemplate("Weekly", "Mon: Tue:", null);
        // Tab 0 would give a to-do, but a template makes the editor check the plain-note type
        // instead.
        NoteEditActivity a = open(-1, 0, template);
        assertEquals(R.id.rb_note_edit_Type_Note, ((RadioGroup) a.findViewById(R.id.rg_note_edit_Type)).getCheckedRadioButtonId());
        assertEquals("Mon: Tue:", ((TextView) a.findViewById(R.id.et_note_edit_Note)).getText().toString());
        click(a, R.id.btn_note_edit_Save);
        // With the title left empty, it is taken from the template text, and the saved note keeps
        // the template's id.
        assertEquals(template, db.getNote(db.findNoteIdByTitle("Mon: Tue:")).getTemplateId());
    }
}
