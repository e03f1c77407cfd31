/*
 * Seeds a fresh database with one label and four notes, and starts MainActivity from the
 * manifest's launcher intent. After settle, it lays out the decor view, renders it into a PNG and
 * prints the visible texts. Native graphics mode makes the drawing produce real pixels, and the
 * qualifiers fix the screen size.
 */
package com.dalverex.simnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverex.simnote.b.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Start command (not part of the test run): saves a few notes through the app's NoteDatabase,
 * starts MainActivity from the manifest's launcher intent, writes target/main-screen.png and
 * prints the texts shown on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A previous run chose English on the first-run language question
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("appLang", "en").putInt("calType", 2).putInt("digitType", 2)
                .putBoolean("6.0", true).apply();

        NoteDatabase db = new NoteDatabase(app);
        long labelId = db.addLabel("Home", 0xFF43A047);
        // n1 is kept so it can receive the Home label below.
        long n1 = db.addNote(1, 0xFFFFF9C4, "Buy milk", "Two bottles, low fat", 0, null, true, false, false, "", "", "", -1);
        db.addNote(1, 0xFFBBDEFB, "Call the dentist", "Ask about Tuesday", 0, null, false, false, false, "", "", "", -1);
        db.addNote(1, 0xFFC8E6C9, "Pay the rent", "", 0, null, false, true, false, "", "", "", -1);
        db.addNote(0, 0xFFFFFFFF, "Book list", "The Hobbit\nDune", 0, null, false, false, false, "", "", "", -1);
        db.addLabelsToNotes(new ArrayList<>(Collections.singletonList(n1)), new ArrayList<>(Collections.singletonList(labelId)));
        db.close();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Without settling, the lists would still be empty when the screen is drawn.
        settle();

        View root = activity.getWindow().getDecorView();
        // When the window has no size yet, 800 by 1520 is used; otherwise its current size is
        // measured again exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1520, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/main-screen.png");
        // mkdirs creates the target folder when it does not exist yet, so the FileOutputStream can
        // open.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        System.out.println("Texts on the screen:");
        printTexts(root);
    }

    // Lets the load tasks (background threads) finish and their results reach the screen
    static void settle() throws InterruptedException {
        // Thirty rounds of a 50 ms real sleep followed by a main-looper idle: about 1.5 s for
        // background tasks to post their results.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View v) {
        // Views that are not shown or are fully clipped are skipped along with their children, so
        // only what is on screen is printed.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return;
        if (v instanceof TextView) {
            // Texts are trimmed, empty ones skipped, and line breaks flattened so each text prints
            // on one line.
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty())
                System.out.println("  " + t.replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
