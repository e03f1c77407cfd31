/*
 * Robolectric tests that drive DrawingActivity through its buttons and dialogs with native
 * graphics, so the drawn pixels are real. open lays the screen out at a fixed size. touch and
 * stroke feed synthetic single-pointer events, and pixel decodes the PNG the canvas exports. yes
 * confirms the latest dialog. waitFor and the polling loops cover work done on a background
 * thread, whose result is posted back to the main looper. The tests cover the pen, eraser, colour,
 * width, text labels, background picture and clearing. They also cover a closed stroke, the folder
 * picker, and saving, sharing and returning a drawing to the note editor.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.simnote.controls.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/** The drawing screen's jobs (J52, J53), opened from the main screen and from the note editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {
    /**
     * Its shadow grants permissions and serves the registered content stream for the background
     * picture.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The field is static, so it is set before every test and no earlier test's value carries
        // over.
        MainActivity.digitType = 2;
        // Granted up front so no runtime permission request interrupts the camera, storage or save
        // flows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * setup() takes the activity to resumed. The decor view is then measured and laid out at 480
     * by 800 so the canvas has a nonzero size before strokes are drawn, and idle(100) runs
     * whatever the layout posted.
     */
    private static DrawingActivity open(Intent intent) {
        DrawingActivity a = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle(100);
        return a;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every message due in that time,
        // such as delayed posts and animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static DrawingView canvas(Activity a) {
        // The canvas is the first child of rl_Paint; text labels are added after it, which the
        // child counts below rely on.
        return (DrawingView) ((RelativeLayout) a.findViewById(R.id.rl_Paint)).getChildAt(0);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and event times of 0 and meta state 0; the event has one pointer at (x, y).
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A single straight segment: down, one move to the end point, up.
     */
    private static void stroke(View v, float x1, float y1, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, x1, y1);
        touch(v, MotionEvent.ACTION_MOVE, x2, y2);
        touch(v, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The colour at (x, y) of the drawing as it is saved and returned. */
    private static int pixel(DrawingView v, int x, int y) {
        // Reads back through the exported PNG, so the checks see what is saved and returned rather
        // than the screen.
        byte[] png = v.toPngBytes();
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any handling the click posted run before the test goes on.
        idle(10);
    }

    /** Waits for the background save, which posts its result back to the screen. */
    private static void waitFor(File f) throws InterruptedException {
        // Polls up to 60 times at 50 ms, about 3 seconds. The extra 100 ms sleep and idle cover
        // the gap between the file appearing and the save's result being posted and handled on the
        // main looper.
        for (int i = 0; i < 60 && !f.exists(); i++)
            Thread.sleep(50);
        Thread.sleep(100);
        idle(10);
    }

    @Test
    public void drawWithPenEraserTextColoursStrokeBackgroundAndClear() throws Exception {
        // The intent the main screen's drawing button starts, checked to carry "MENU" as its
        // origin.
        Intent intent = TodoListActivityTest.fromMain(app, R.id.ll_fabs_Drawing);
        assertEquals("MENU", intent.getStringExtra("from"));
        DrawingActivity a = open(intent);
        DrawingView v = canvas(a);
        RelativeLayout paper = a.findViewById(R.id.rl_Paint);

        stroke(v, 10, 10, 100, 100);
        assertTrue(v.isChanged());
        // (55, 55) lies on the diagonal from (10, 10) to (100, 100). The pen stroke makes it
        // black, and the eraser stroke from (20, 20) to (90, 90) crosses it again and makes it
        // white.
        assertEquals(Color.BLACK, pixel(v, 55, 55));
        a.findViewById(R.id.ib_Paint_Eraser).performClick();
        stroke(v, 20, 20, 90, 90);
        assertEquals(Color.WHITE, pixel(v, 55, 55));

        a.findViewById(R.id.ib_Paint_Color).performClick();
        TodoListActivityTest.pickColour(2);
        // pickColour(2) picks the third entry of picker_colors, which becomes the pen colour.
        assertEquals(app.getResources().getIntArray(R.array.picker_colors)[2], v.getPenColor());

        a.findViewById(R.id.ib_Paint_Width).performClick();
        Dialog width = ShadowDialog.getLatestDialog();
        ((RadioGroup) width.findViewById(R.id.rg_sd_PathType)).check(R.id.rb_sd_Dash);
        SeekBar bar = width.findViewById(R.id.sb_sb_SeekBar);
        // Progress 100, sent straight to the listener, gives a pen width of 50, as asserted after
        // OK.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        width.findViewById(R.id.btn_sd_Ok).performClick();
        assertEquals(50f, v.getPenWidth(), 0.01f);
        assertTrue(v.getPathType() instanceof DashPathEffect);

        a.findViewById(R.id.ib_Paint_Text).performClick();
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.ed_ti_Text)).setText("Hello");
        text.findViewById(R.id.btn_ti_Ok).performClick();
        // Confirming the text dialog adds a TextView as the second child of rl_Paint.
        assertEquals(2, paper.getChildCount());
        TextView hello = (TextView) paper.getChildAt(1);
        assertEquals("Hello", hello.getText().toString());
        float x0 = hello.getX();
        // Moving (10, 40) from the down point moves the label by the same amount; the y check of
        // 40 assumes the label starts at y 0.
        touch(hello, MotionEvent.ACTION_DOWN, 0, 0);
        touch(hello, MotionEvent.ACTION_MOVE, 10, 40);
        idle(50);
        assertEquals(x0 + 10, hello.getX(), 0.5f);
        assertEquals(40f, hello.getY(), 0.5f);
        a.findViewById(R.id.ib_Paint_Eraser).performClick();
        // With the eraser on, touching a label removes it, leaving only the canvas.
        touch(hello, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(1, paper.getChildCount());

        a.findViewById(R.id.ib_Paint_BackgroundPicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200 by 100 PNG is served at the URI and returned as the gallery's result. The
        // background bitmap comes out 1024 wide, so the activity rescales the picked picture.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1024, ((BitmapDrawable) paper.getBackground()).getBitmap().getWidth());

        // Delete asks for confirmation; after yes() the canvas is marked unchanged and is white
        // again.
        a.findViewById(R.id.ib_Paint_Delete).performClick();
        yes();
        assertFalse(v.isChanged());
        assertEquals(Color.WHITE, pixel(v, 10, 10));
    }

    @Test
    public void strokeEndingNearItsStartIsKept() {
        DrawingView v = canvas(open(new Intent(app, DrawingActivity.class).putExtra("from", "MENU")));
        // Traces a square from (100, 100) through (200, 200) and ends at (101, 101), one pixel
        // from its start.
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 200, 100);
        touch(v, MotionEvent.ACTION_MOVE, 200, 200);
        touch(v, MotionEvent.ACTION_MOVE, 100, 200);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100);
        touch(v, MotionEvent.ACTION_UP, 101, 101);
        stroke(v, 300, 300, 300, 300); // the next stroke replaces the live path
        // Points on the top edge and on the right edge stay black, so the stroke that closed near
        // its start was kept.
        assertEquals(Color.BLACK, pixel(v, 125, 100));
        assertEquals(Color.BLACK, pixel(v, 200, 150));
    }

    /**
     * Position of the first folder row named name; folder rows are Category objects.
     */
    private static int row(ListView list, String name) {
        int i = 0;
        while (!name.equals(((com.dalverex.simnote.model.Category) list.getAdapter().getItem(i)).getName())) i++;
        return i;
    }

    @Test
    public void folderThatCannotBeListedLeavesThePickerWhereItWas() {
        // mkdirs returns false when a folder already exists, hence the isDirectory fallback.
        File root = Environment.getExternalStorageDirectory(), pics = new File(root, "Pictures"), gone = new File(root, "Gone");
        assertTrue((pics.mkdirs() || pics.isDirectory()) && (gone.mkdirs() || gone.isDirectory()));
        DrawingActivity a = open(new Intent(app, DrawingActivity.class).putExtra("from", "MENU"));
        a.findViewById(R.id.ib_Paint_Save).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView folders = picker.findViewById(R.id.lv_pp_FilesFolders);
        int pictures = row(folders, "Pictures");
        assertTrue(gone.delete()); // removed after it was listed, so it cannot be listed now
        // A click on the unlistable folder, then on the position of Pictures recorded before it.
        // The path ending in Pictures shows the failed click left the list unchanged.
        folders.performItemClick(null, row(folders, "Gone"), 0);
        folders.performItemClick(null, pictures, 0);
        assertTrue(((TextView) picker.findViewById(R.id.tv_pp_Path)).getText().toString().endsWith(pics.getPath()));
    }

    @Test
    public void drawingIsSavedToAPickedFolderSharedAndReturnedToTheNoteEditor() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertTrue(pictures.mkdirs() || pictures.isDirectory());

        // The note editor starts the drawing for a new picture and takes the drawing back.
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent(app, NoteEditActivity.class).putExtra("noteId", -1L)).setup().get();
        editor.findViewById(R.id.ib_note_edit_Camera).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult draw = shadowOf(editor).getNextStartedActivityForResult();
        DrawingActivity a = open(draw.intent);
        stroke(canvas(a), 10, 10, 100, 100);

        a.findViewById(R.id.ib_Paint_Save).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView folders = picker.findViewById(R.id.lv_pp_FilesFolders);
        int i = 0;
        while (!"Pictures".equals(((com.dalverex.simnote.model.Category) folders.getAdapter().getItem(i)).getName())) i++;
        folders.performItemClick(null, i, i);
        picker.findViewById(R.id.btn_pp_Select).performClick();
        File[] saved;
        // The save runs in the background, so the folder is polled up to 60 times at 50 ms for the
        // file.
        for (int n = 0; n < 60 && (saved = pictures.listFiles()).length == 0; n++) Thread.sleep(50);
        saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("SimNote_Drawing_"));
        waitFor(saved[0]);

        a.findViewById(R.id.ib_Paint_Share).performClick();
        // Share writes SimNote_Drawing.jpg at the storage root. It then starts a chooser whose
        // EXTRA_INTENT holds the ACTION_SEND intent, with a content URI from the app's provider
        // authority.
        waitFor(new File(Environment.getExternalStorageDirectory(), "SimNote_Drawing.jpg"));
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.simnote.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Back finishes with RESULT_OK and the drawing's PNG under "bytes"; its first four bytes
        // are the start of the PNG signature.
        a.findViewById(R.id.ib_Paint_Back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        byte[] bytes = result.getByteArrayExtra("bytes");
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(bytes, 4));
        // Handing that result to the editor adds one picture to its list.
        shadowOf(editor).receiveResult(draw.intent, Activity.RESULT_OK, result);
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rv_note_edit_Pics)).getAdapter().getItemCount());
    }
}
