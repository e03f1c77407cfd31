/*
 * Hosts a full-screen drawing editor: onCreate adds a DrawingView to the canvas layout, the
 * toolbar buttons change its pen, eraser, text, colour and stroke settings, and the layout itself
 * holds the background colour or picture. PNG bytes passed in the launching intent are drawn into
 * the view shortly after creation. A picture picked from the gallery is copied to a temp file by
 * onActivityResult, decoded by loadScaledBitmap and set as the layout background. Save and share
 * both go through saveBitmapAsync, and the back button either returns the drawing's PNG bytes to
 * the caller or asks before discarding changes.
 */
package com.dalverex.simnote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.controls.DrawingView;
import com.dalverex.simnote.dialogs.ColorPickerDialog;
import com.dalverex.simnote.dialogs.PathEffectDialog;
import com.dalverex.simnote.dialogs.PathPickerDialog;
import com.dalverex.simnote.dialogs.TextInputDialog;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.FormatUtils;
import com.dalverex.simnote.utils.PermissionHelper;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrawingActivity extends AppCompatActivity {
    private DrawingView drawingView;
    private RelativeLayout canvasLayout;
    private ImageButton backButton;
    private ImageButton penButton;
    private ImageButton squarePenButton;
    private ImageButton eraserButton;
    /**
     * Launch source read from the intent extras. "MENU" and "WIDGET" make back ask before
     * discarding and make a successful save clear the changed flag; any other value returns the
     * drawing as a result.
     */
    private String from = "";
    /**
     * Copied unchanged, together with startMode, into the result intent. Both keep these initial
     * values only when the intent had no extras at all.
     */
    private int position = -1;
    private int startMode = 1;
    /**
     * Set by createImageFile to the temp copy of a picked picture, and reset to null once
     * onActivityResult has loaded and deleted that copy.
     */
    private String imagePath;
    AdView adView;

    /**
     * Decodes an image file for the canvas background: it subsamples on decode, rescales to 1024
     * pixels wide keeping the aspect ratio, then applies the EXIF rotation. It returns null and
     * shows a snackbar when the path is empty or the file can't be decoded.
     */
    private Bitmap loadScaledBitmap(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) {

            View rootView = findViewById(android.R.id.content);
            AppUtils.showSnackbarResId(rootView, R.string.msg_note_fileerror_pic, Snackbar.LENGTH_LONG);
            return null;
        }

        final int REQUIRED_WIDTH = 1280;
        final int REQUIRED_HEIGHT = 720;

        // A failed EXIF read leaves exif null, which only skips the rotation step below; decoding
        // still goes ahead.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fullPath);
        } catch (IOException e) { /* Handled below */ }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fullPath, options);

        // Taking the smaller integer ratio keeps both sides at or above the target. A 4000x3000
        // photo gives min(3, 4) = 3, which the decoder rounds down to the power of two 2. Images
        // smaller than 1280x720 give 0, which BitmapFactory treats as no subsampling.
        final int sampleSize = Math.min(options.outWidth / REQUIRED_WIDTH,
                options.outHeight / REQUIRED_HEIGHT);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap original = BitmapFactory.decodeFile(fullPath, options);

        Matrix rotationMatrix = new Matrix();
        // 0 means no EXIF data was available
        int orientation = 0;

        // Only the 90, 180 and 270 values set a rotation, and 270 is applied as -90. Every other
        // value, including flips, leaves the matrix as the identity.
        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationMatrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationMatrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationMatrix.setRotate(-90);
                    break;
            }
        }

        if (original != null) {

            int newWidth = 1024;
            // The height keeps the decoded aspect ratio: a 2000x1500 decode becomes 1024x768.
            int newHeight = newWidth * original.getHeight() / original.getWidth();
            original = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);

            // orientation is 0 only when no EXIF reader was created. Whenever one was, the bitmap
            // is redrawn through the matrix, which is the identity for normal or unhandled
            // orientations.
            return orientation != 0
                    ? Bitmap.createBitmap(original, 0, 0,
                    original.getWidth(), original.getHeight(), rotationMatrix, true)
                    : original;
        }

        // Reached when the full decode returned null, for example when the file is not a readable
        // image.
        View rootView = findViewById(android.R.id.content);
        AppUtils.showSnackbarResId(rootView, R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
        return null;
    }



    /**
     * Creates an empty, uniquely named .jpg in the app's external files directory and stores its
     * path in imagePath, which onActivityResult then reads. It throws an IOException with no
     * message when space is low or PermissionHelper reports missing permissions; the caller turns
     * that into a snackbar.
     */
    private File createImageFile() throws IOException {

        if (!hasFreeSpace() ||
                !PermissionHelper.checkPermissions(this))
            throw new IOException();

        // Locale.ENGLISH keeps the timestamp in ASCII digits whatever the device language.
        // createTempFile adds random characters after the prefix, so two calls in the same second
        // still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getBaseContext().getExternalFilesDir(null);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        imagePath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onBackPressed() {
        // The system back key runs the on-screen back button's handler, so both paths save or
        // confirm in the same way.
        backButton.performClick();
    }

    /**
     * Marks the active tool by clearing the background of all three tool buttons and then giving
     * the chosen one the circle highlight.
     */
    private void selectPenButton(ImageButton btn) {
        penButton.setBackgroundResource(0);
        squarePenButton.setBackgroundResource(0);
        eraserButton.setBackgroundResource(0);
        btn.setBackgroundResource(R.drawable.fg_btn_circle);
    }

    /**
     * Returns true when the external storage root has at least 5 MB free, counted in whole
     * megabytes by integer division. Otherwise it shows a non-cancelable warning with the free and
     * required sizes in localized digits and returns false. Any exception while checking also
     * yields false.
     */
    private boolean hasFreeSpace() {
        try {
            long thres = 5;
            long freeSpace = Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024;
            if (freeSpace >= thres) return true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.msg_warning)
                    .setMessage(String.format(getString(R.string.msg_file_space),
                            FormatUtils.localizeDigits(String.valueOf(freeSpace), MainActivity.digitType),
                            FormatUtils.localizeDigits(String.valueOf(thres), MainActivity.digitType)))
                    .setCancelable(false)
                    .setNeutralButton(R.string.msg_file_close, null)
            .create().show();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Callback for saveBitmapAsync. On success, error is null and res holds the boolean from
     * saveToFile under "res". On an exception, success is false and res is null.
     */
    interface ResultListener {
        void onResult(boolean success, Exception error, Bundle res);
    }

    /**
     * Shows a non-cancelable progress dialog and then runs saveToFile on a new thread. Results are
     * posted through a Handler built here, so the call needs a Looper thread; both callers in this
     * class run on the main thread. success only means no exception was thrown, so callers check
     * res to learn whether the file was written.
     */
    public void saveBitmapAsync(Context ctx, String path, @Nullable ResultListener resultListener) {
        Bundle bundle = new Bundle();
        // Created on the calling thread, so the worker's posts run the listener back on that
        // thread.
        Handler handler = new Handler();

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        new Thread(() -> {
            try {
                File savePath = new File(path);
                boolean res = drawingView.saveToFile(savePath);
                bundle.putBoolean("res", res);
            } catch (Exception e) {
                dialog.dismiss();
                if (resultListener != null) {
                    handler.post(() -> resultListener.onResult(false, e, null));
                }
                return;
            }

            if (resultListener != null) {
                handler.post(() -> resultListener.onResult(true, null, bundle));
            }
            dialog.dismiss();
        }) .start();
    }

    /**
     * Handles the gallery pick started with request code 1 by the background picture button;
     * canceled picks are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 1:

                // The picked content is copied to a real file because loadScaledBitmap and
                // ExifInterface work from a file path.
                Uri originalUri = data.getData();
                // A null URI shows the same error snackbar as a failed copy.
                if (originalUri != null) {
                    try {
                        File tempFile = createImageFile();
                        try (FileOutputStream fos = new FileOutputStream(tempFile);
                             InputStream is = getContentResolver().openInputStream(originalUri)) {
                            // Copies the stream in 1 KB chunks until read returns -1 at end of
                            // stream. A null stream leaves the temp file empty, which
                            // loadScaledBitmap then reports as undecodable.
                            byte[] buf = new byte[1024];

                            int val;
                            if (is != null)
                                while ((val = is.read(buf)) > 0) {
                                    fos.write(buf, 0, val);
                                }
                        }
                    } catch (Exception e) {
                        // Covers both the space or permission failure thrown by createImageFile
                        // and I/O errors during the copy.
                        AppUtils.showSnackbarResId(findViewById(android.R.id.content),
                                R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
                        return;
                    }

                    Bitmap tempBitmap = loadScaledBitmap(imagePath);

                    if (tempBitmap != null) {
                        // The picture sits on the layout behind the DrawingView rather than inside
                        // it; the clear button replaces it with white.
                        BitmapDrawable bDrawable = new BitmapDrawable(tempBitmap);
                        canvasLayout.setBackgroundDrawable(bDrawable);
                    }

                    // The temp copy is deleted whether or not decoding worked, since any result is
                    // already in memory.
                    new File(imagePath).delete();
                    imagePath = null;
                } else
                    AppUtils.showSnackbarResId(findViewById(android.R.id.content),
                            R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyLanguage runs before super.onCreate and setContentView, so whatever it sets on the
        // base context is in place before the layout is inflated.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        adView = findViewById(R.id.av_View);
        // The ad view starts invisible and reports its events to DrawingAdListener. An ad is
        // requested only when MainActivity reports that Play Services are available.
        adView.setVisibility(View.INVISIBLE);
        adView.setAdListener(new DrawingAdListener(this));

        if (MainActivity.isPlayServicesAvailable(getApplicationContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        backButton = findViewById(R.id.ib_Paint_Back);
        backButton.setOnClickListener(view -> {
            // An unchanged drawing closes with RESULT_CANCELED. A changed one either asks for
            // confirmation on menu or widget launches, or returns startMode, position and the PNG
            // bytes with RESULT_OK.
            if (!drawingView.isChanged()) {
                setResult(RESULT_CANCELED);
            } else {
                if ("MENU".equals(from) ||
                        "WIDGET".equals(from)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                            .setTitle(R.string.msg_drawing_changed_title)
                            .setMessage(R.string.msg_drawing_changed_desc)
                            .setPositiveButton(R.string.msg_import_yes, (dialog, which) -> finish())
                            .setNegativeButton(R.string.msg_import_no, null)
                            .show();
                    // Returning here keeps the activity open; only the dialog's yes button
                    // finishes it, without saving.
                    return;
                }
                else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("startMode", startMode);
                    resultIntent.putExtra("position", position);
                    resultIntent.putExtra("bytes", drawingView.toPngBytes());
                    setResult(RESULT_OK, resultIntent);
                }
            }
            finish();
        });

        // Round pen button
        penButton = findViewById(R.id.ib_Paint_RndPen);
        penButton.setOnClickListener(view -> {
            drawingView.setEraser(false);
            drawingView.setCapStyle(Paint.Cap.ROUND);
            selectPenButton(penButton);
        });

        // Square pen button
        squarePenButton = findViewById(R.id.ib_Paint_SqPen);
        squarePenButton.setOnClickListener(view -> {
            drawingView.setEraser(false);
            drawingView.setCapStyle(Paint.Cap.SQUARE);
            selectPenButton(squarePenButton);
        });
        // The square-cap tool is wired up but hidden, so only the round pen and the eraser can be
        // selected.
        squarePenButton.setVisibility(View.GONE);

        // Eraser button
        eraserButton = findViewById(R.id.ib_Paint_Eraser);
        eraserButton.setOnClickListener(view -> {
            drawingView.setEraser(true);
            // The eraser sets a round cap, so leaving the square pen also changes the stroke ends.
            drawingView.setCapStyle(Paint.Cap.ROUND);
            selectPenButton(eraserButton);
        });

        // Text button
        ImageButton textButton = findViewById(R.id.ib_Paint_Text);
        // Inserting text switches to the round pen first, so text is never placed in eraser mode.
        // The dialog opens on the last used size within a 5 to 50 range.
        textButton.setOnClickListener(view -> new TextInputDialog(DrawingActivity.this,
                (txt, textSize) -> {
                    drawingView.setEraser(false);
                    drawingView.setCapStyle(Paint.Cap.ROUND);
                    selectPenButton(penButton);
                    drawingView.addText(txt, textSize);
                },
                "",
                drawingView.getLastTextSize(),
                5.0F,
                50.0F,
                1.0F,
                0,
                getString(R.string.msg_drawing_insert_text),
                getString(R.string.msg_btn_ok),
                getString(R.string.msg_btn_cancel))
                .show());

        // Color button
        ImageButton colorButton = findViewById(R.id.ib_Paint_Color);
        colorButton.setOnClickListener(view ->
                new ColorPickerDialog(DrawingActivity.this,
                        drawingView.getPenColor(), color -> drawingView.setPenColor(color))
                        .show());

        // Stroke button
        ImageButton widthButton = findViewById(R.id.ib_Paint_Width);
        widthButton.setOnClickListener(view -> {

            // The current width and path effect are passed in so the dialog opens on them, and its
            // callback applies both together.
            float prevWidth = drawingView.getPenWidth();
            PathEffect prevEffect = drawingView.getPathType();

            new PathEffectDialog(DrawingActivity.this,
                    (width, effect) -> {
                        drawingView.setPenWidth(width);
                        drawingView.setPathType(effect);
                    },
                    prevWidth,
                    prevEffect,
                    5.0F,
                    50.0F,
                    1.0F,
                    0,
                    getString(R.string.msg_drawing_pen_width),
                    getString(R.string.msg_btn_ok),
                    getString(R.string.msg_btn_cancel))
                    .show();
        });

        // Save button
        ImageButton saveButton = findViewById(R.id.ib_Paint_Save);
        saveButton.setOnClickListener(view -> {

            // File names are SimNote_Drawing_ plus the yyyyMMdd_HHmmss time of the button press
            // plus .jpg, inside the chosen folder.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());

            PathPickerDialog browseDialog = new PathPickerDialog(DrawingActivity.this,
                    (selectPath) -> saveBitmapAsync(DrawingActivity.this,
                            selectPath + "/SimNote_Drawing_" + timeStamp + ".jpg", (success, error, res) -> {
                        // Only a true saveToFile result counts as success; exceptions arrive with
                        // res null and show nothing. On menu or widget launches, a saved drawing
                        // is marked unchanged so back no longer asks.
                        if (res != null && res.containsKey("res"))
                            if (res.getBoolean("res")) {
                                AppUtils.showSnackbar(findViewById(android.R.id.content),
                                        getString(R.string.msg_notif_done), Snackbar.LENGTH_LONG);
                                if ("MENU".equals(from) ||
                                        "WIDGET".equals(from))
                                    drawingView.setChanged(false);
                            }
                    }),
                    "",
                    Environment.getExternalStorageDirectory().toString(),
                    getString(R.string.msg_path_picker_title),
                    getString(R.string.msg_btn_select),
                    getString(R.string.msg_btn_cancel),
                    getString(R.string.msg_path_caption));

            browseDialog.show();
        });

        // Clear button
        ImageButton clearButton = findViewById(R.id.ib_Paint_Delete);
        clearButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.msg_drawing_clear_title)
                    .setMessage(R.string.msg_drawing_clear_desc)
                    .setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                        // Clearing resets both layers: the layout background, whether colour or
                        // picture, and the strokes in the DrawingView.
                        canvasLayout.setBackgroundColor(Color.WHITE);
                        drawingView.clearAll();
                    })
                    .setNegativeButton(R.string.msg_import_no, null)
                    .show();
        });

        // Share button
        ImageButton shareButton = findViewById(R.id.ib_Paint_Share);
        shareButton.setOnClickListener(view -> {
            // Every share overwrites the same fixed file at the storage root. That file is then
            // sent to the chooser as a FileProvider content URI with read permission granted.
            String temp = Environment.getExternalStorageDirectory() + File.separator + "SimNote_Drawing.jpg";
            saveBitmapAsync(this, temp, (success, error, res) -> {
                if (res != null && res.containsKey("res"))
                    if (res.getBoolean("res")) {
                        File file = new File(temp);
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.example.simnote.provider", file);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.app_name)));
                    }
            });
        });

        // BG button
        ImageButton bgColorButton = findViewById(R.id.ib_Paint_BackgroundColor);
        bgColorButton.setOnClickListener(view ->
                new ColorPickerDialog(DrawingActivity.this,
                Color.WHITE, color -> canvasLayout.setBackgroundColor(color))
                .show());

        // BG picture button
        ImageButton bgPicButton = findViewById(R.id.ib_Paint_BackgroundPicture);
        bgPicButton.setOnClickListener(view -> {
            Intent pictureIntent =
                    new Intent(Intent.ACTION_PICK);
            pictureIntent.setType("image/*");
            // Request code 1 matches the only case handled in onActivityResult.
            startActivityForResult(pictureIntent, 1);
        });

        // The DrawingView is created here, after the listeners above. Those listeners read
        // drawingView only when clicked, after onCreate has finished.
        canvasLayout = findViewById(R.id.rl_Paint);
        drawingView = new DrawingView(DrawingActivity.this);
        drawingView.setEnabled(true);
        canvasLayout.addView(drawingView);

        // A missing key falls back to the Bundle default, null for from and 0 for startMode and
        // position, overwriting the field initial values.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getString("from");
            startMode = bundle.getInt("startMode");
            position = bundle.getInt("position");
        }

        // The passed PNG bytes are drawn 50 ms later through the view's message queue, after it
        // has been added to the layout, rather than during onCreate.
        drawingView.postDelayed(() -> {
            if (bundle != null) {
                byte[] image = bundle.getByteArray("notePic");
                if (image != null)
                    drawingView.drawImage(image);
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        // The listener is detached before destroy so no ad callback reaches this activity
        // afterwards.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }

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

        // Keep-screen-on is cleared in onPause and onDestroy and set again here only while the
        // keepNoteLight preference is on, so it holds just while the editor is in the foreground.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("keepNoteLight", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
