/*
 * Runs the screen that creates, edits or shows one note, keeping its title, body, type, color,
 * star, to-do flag, alarm range, labels, pictures and audio clip in fields. onCreate picks the
 * source from the launching intent: a stored note when noteId is positive, otherwise a blank note,
 * a template body or shared plain text. Camera, gallery, drawing, cropper and speech results
 * return to onActivityResult under request codes 1 to 5 and land in pics or the body. saveAndExit
 * validates and writes through NoteDatabase, and onBackPressed compares fields with storage before
 * asking. Temporary photo and audio files are deleted after reading or in onDestroy.
 */
package com.dalverex.simnote;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.adapter.NotePictureAdapter;
import com.dalverex.simnote.controls.LinedEditText;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.ColorPickerDialog;
import com.dalverex.simnote.dialogs.DateTimeRangeDialog;
import com.dalverex.simnote.dialogs.LabelSetDialog;
import com.dalverex.simnote.dialogs.LoginDialog;
import com.dalverex.simnote.model.Attachment;
import com.dalverex.simnote.model.Contact;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.textfade.TextLoader;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.BitmapCache;
import com.dalverex.simnote.utils.BitmapLoader;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;
import com.dalverex.simnote.utils.PermissionHelper;
import com.dalverex.simnote.utils.ShareHelper;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoteEditActivity extends AppCompatActivity {

	/**
	 * Positive for a note already in the database; -1 for shared text and 0 when started without
	 * extras, both meaning a new note. saveNote overwrites it with the id returned by addNote, so
	 * the same field then identifies the inserted row.
	 */
	private long noteId;
	/**
	 * Tab the caller came from, read from the extras. For new notes it picks the default type when
	 * the noteNewType setting is 0, and the value 3 makes saveAndExit offer to store the note in
	 * the archive.
	 */
	private int tabPosition;
	/**
	 * Id of the template a new note was started from; values above 0 load the template body into
	 * the editor. For stored notes it is replaced by the note's own template id, and it is written
	 * back with the note.
	 */
	private long templateId;
	/**
	 * When true, the editing listeners are not attached, the input views are disabled and the
	 * bottom buttons hidden; the picture adapter also receives it.
	 */
	private boolean readOnly;
	private RelativeLayout titleLayout;
	private TextView labelsText;
	TextView timerText;
	private EditText titleEdit;
	LinedEditText noteEdit;
	private LinearLayout buttonsLayout, actionBarLayout;
	/**
	 * ARGB color chosen for the note. New notes start as white; when the backgroundColor setting
	 * is 0 the screen background shows this color with alpha 16 of 255.
	 */
	private int noteColor;
	private ImageView lightIcon;
	private RadioGroup typeGroup;
	private ImageButton doneButton, alarmButton, labelButton, audioButton, starButton, sttButton;
	/**
	 * Whether FLAG_KEEP_SCREEN_ON is currently set on the window; toggled by the light icon and
	 * reset from the keepNoteLight setting in onResume.
	 */
	private boolean lightOn;
	private RecyclerView picList;
	private NotePictureAdapter picAdapter;
	private MediaRecorder recorder;
	private CountDownTimer recordTimer;
	/**
	 * Recording cap of 60,000 ms, that is 60 seconds. The same value goes to
	 * MediaRecorder.setMaxDuration and to the countdown timer, so the timer and the recorder's
	 * max-duration event end together.
	 */
	private final int recordLimitMs = 60000;
	private RelativeLayout audioLayout, toolbarLayout;
	MediaPlayer player;
	AdView adView;
	/**
	 * adShown is read by updateViews to decide whether the ad may be visible; playing blocks a new
	 * recording and makes audio deletion move the player to its end first.
	 */
	boolean adShown = false, playing = false;
	private boolean recording = false, todoChecked = false;
	/**
	 * Alarm date and hour range of a to-do; an empty alarmDate turns the alarm icon off. They are
	 * filled from the stored note or the date-range dialog and saved as they are, except that the
	 * date goes through MainActivity.formatDate.
	 */
	private String alarmDate = "", alarmFrom = "", alarmTo = "";
	private boolean starred = false;
	/**
	 * Attachments of the note in display order. The same list instance is handed to
	 * NotePictureAdapter, so adding, replacing or removing items here followed by
	 * notifyDataSetChanged updates the picture strip.
	 */
	private ArrayList<Attachment> pics = new ArrayList<>();
	/**
	 * Absolute path of the current temporary JPEG. createImageFile sets it, loadPicBitmap and
	 * startCrop read it, and each finished result path deletes the file and clears it to null;
	 * onDestroy deletes any file still left.
	 */
	private static String tempPicPath;
	/**
	 * Source recorded in each new Attachment: 1 camera, 2 gallery, 3 drawing. It is set before the
	 * cropper is launched, so the crop result under request code 4 keeps the source of the
	 * original picture.
	 */
	private int picMode = -1;
	/**
	 * Path of the temporary recording; prepareAudioFile replaces it and stopAudioRecording reads,
	 * deletes and clears it.
	 */
	static String tempAudioPath;
	/**
	 * Raw bytes of the recorded or stored audio clip; null means the note has no audio, which
	 * onBackPressed also uses to detect changes on new notes.
	 */
	byte[] audioData = null;
	/**
	 * Settings read at the end of onCreate. While the keyboard is shown, updateViews hides the
	 * picture strip when hidePics is set and hides the bottom buttons when hideButtons is set.
	 */
	private boolean hidePics = true, hideButtons = false;
	/**
	 * Ids of the labels attached to the note, replaced as a whole by the label dialog and written
	 * with setNoteLabels on save.
	 */
	private ArrayList<Long> labelIds = new ArrayList<>();

	/**
	 * Returns the body text, using an empty string when the editable is null so callers can trim
	 * and compare without null checks.
	 */
	private String textOf(LinedEditText editText) {
		return editText.getText() == null ? "" : editText.getText().toString();
	}

	/**
	 * Inserts a new note with the current fields. The picture count is stored with the row, but
	 * attachments and labels are written only when addNote returns a positive id. noteId receives
	 * that id, and the database helper is opened and closed within this call.
	 */
	private void saveNote(int noteType, boolean toArchive) {
		NoteDatabase mydb = new NoteDatabase(this);
		noteId = mydb.addNote(noteType, noteColor, titleEdit.getText().toString().trim(), textOf(noteEdit).trim(),
				pics != null ? pics.size() : 0,
				audioData, starred, todoChecked, toArchive, MainActivity.formatDate(getApplicationContext(), alarmDate),
				alarmFrom, alarmTo, templateId);
		if (noteId > 0) {
			mydb.setNoteAttachments(noteId, pics);
			mydb.setNoteLabels(noteId, labelIds);
		}
		mydb.close();
	}

	/**
	 * Decodes a picture file into a bitmap of width 1024 with its EXIF rotation applied, or
	 * returns null after showing a snackbar. Bounds are read first without decoding pixels, then
	 * an integer sampling factor shrinks the decode before the final scale.
	 */
	private Bitmap loadPicBitmap(String path) {
		// Checking picture
		Bitmap bitmap = null;
		if (path == null || path.isEmpty()) {
			AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_fileerror_pic, Snackbar.LENGTH_LONG);
		} else {
			// Read the EXIF data of the image
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(path);
			} catch (IOException ignored) {
			}

			// Determine the WIDTH and HEIGHT
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			final int width = options.outWidth;
			final int height = options.outHeight;

			// Determine how much to scale down the image
			final int screenMaxWidth = 1280;  // px
			final int screenMaxHeight = 720;  // px
			// Integer division gives whole-number factors and the smaller is used, so neither side
			// falls below the 1280x720 limit. A 4000x3000 photo gives 4000/1280 = 3 and 3000/720 =
			// 4, so scale is 3, which BitmapFactory rounds down to 2. Images smaller than the
			// limit give 0, treated like 1.
			final int widthScale = width / screenMaxWidth;
			final int heightScale = height / screenMaxHeight;
			int scale = Math.min(widthScale, heightScale);

			// Load image from storage and resize
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(path, options);

			// Rotate image (EXIF orientation: 3 = 180, 6 = 90, 8 = 270 degrees)
			Matrix matrix = new Matrix();
			// orientation stays 0 when EXIF could not be read. When it was read, the default is
			// ORIENTATION_NORMAL, which is nonzero, so the rotation step below runs with the
			// identity matrix for unrotated images.
			int orientation = 0;
			if (exif != null) {
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
					case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
					// Rotating by -90 degrees gives the same result as 270.
					case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
				}
			}
			if (bitmap != null) {
				// Width becomes 1024 and height keeps the aspect ratio in integer math: a
				// 2000x1500 decode becomes 1024 x 1024*1500/2000 = 768. Rotation comes after
				// resizing, so a 90-degree image ends up 768 wide and 1024 tall.
				final int bitmapLimit = 1024;
				// Resize
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmapLimit, bitmapLimit * bitmap.getHeight() / bitmap.getWidth(), true);
				// Rotate
				if (orientation != 0)
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else {
				// A null decode means the file is not a readable image.
				AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
			}
		}
		return bitmap;
	}

	/**
	 * Switches the layout between editing mode, when the keyboard is up, and overview mode. The
	 * action bar appears only for stored notes outside editing; title and labels stay on screen
	 * while the title has focus; pictures follow hidePics while editing and otherwise show
	 * whenever any exist; the ad appears only outside editing once adShown is set.
	 */
	private void updateViews(boolean showEditing) {
		actionBarLayout.setVisibility(showEditing || noteId <= 0 ? View.GONE : View.VISIBLE);
		titleLayout.setVisibility(!showEditing || titleEdit.hasFocus() ? View.VISIBLE : View.GONE);
		titleEdit.setVisibility(!showEditing || titleEdit.hasFocus() ? View.VISIBLE : View.GONE);
		typeGroup.setVisibility(showEditing ? View.GONE : View.VISIBLE);
		boolean theLabelExists = (labelIds != null && labelIds.size() > 0);
		labelsText.setVisibility(showEditing ? (titleEdit.hasFocus() && theLabelExists ? View.VISIBLE : View.GONE) : (theLabelExists ? View.VISIBLE : View.GONE));
		picList.setVisibility(showEditing ? (hidePics ? View.GONE : View.VISIBLE) : (pics != null && pics.size() > 0 ? View.VISIBLE : View.GONE));
		// When hideButtons is set, the bottom buttons are hidden while editing and in read-only
		// mode.
		if (hideButtons)
			buttonsLayout.setVisibility(showEditing || readOnly ? View.GONE : View.VISIBLE);
		else buttonsLayout.setVisibility(View.VISIBLE);
		adView.setVisibility(showEditing || !adShown ? View.GONE : View.VISIBLE);
	}

	/**
	 * Replaces the temporary recording file with a fresh, empty one and stores its path in
	 * tempAudioPath. Returns false without creating a file when storage is low, permissions are
	 * missing or the old file cannot be accessed; an IOException from file creation reaches
	 * startAudioRecording.
	 */
	private boolean prepareAudioFile() throws IOException {
		if (!hasStorageSpace() || !PermissionHelper.checkPermissions(this))
			return false;
		// Delete old file
		try {
			if (tempAudioPath != null && !tempAudioPath.isEmpty()) {
				File audio = new File(tempAudioPath);
				// A missing file counts as deleted; a failed delete is passed over and a new file
				// is still created.
				if (!audio.exists() || audio.delete())
					Log.v(getClass().getName(), "temp audio file deleted");
			}
		} catch (SecurityException ignored) {
			return false;
		}
		// Create new file
		File audio = File.createTempFile(
				"MP_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_",
				".aac",
				getBaseContext().getExternalFilesDir(null)
		);
		tempAudioPath = audio.getAbsolutePath();
		return true;
	}

	/**
	 * Creates an empty, uniquely named JPEG in the app's external files directory and records it
	 * in tempPicPath. Low storage or missing permissions are reported as an IOException without a
	 * message, which callers turn into the picture save-error snackbar.
	 */
	private File createImageFile() throws IOException {
		if (hasStorageSpace() && PermissionHelper.checkPermissions(this)) {
			// Create an image file name
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
			String imageFileName = "JPEG_" + timestamp + "_";
			File storageDir = getBaseContext().getExternalFilesDir(null);
			File image = File.createTempFile(
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);
			tempPicPath = image.getAbsolutePath();
			return image;
		}
		throw new IOException();
	}

	/**
	 * Launches the camera with request code 1, telling it to write the full-size photo into a new
	 * temporary file. Nothing happens when storage or permissions fail or no camera app resolves
	 * the intent.
	 */
	private void takePhoto() {
		if (hasStorageSpace() && PermissionHelper.checkPermissions(this)) {
			// 1. Instantiate an intent
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// From Android N a file URI in an intent raises FileUriExposedException, so
					// the file is shared through the FileProvider authority with read permission;
					// older versions accept the plain file URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri photoURI = FileProvider.getUriForFile(
								this,
								"com.example.simnote.provider",
								photoFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					}
					startActivityForResult(takePictureIntent, 1);
				}
			}
		}
	}

	/**
	 * Opens UCrop with request code 4 on the temporary picture. Source and destination are the
	 * same file, so the crop overwrites it in place; case 4 of onActivityResult reads the result
	 * through UCrop.getOutput.
	 */
	private void startCrop() {
		UCrop.Options options = new UCrop.Options();
		options.setFreeStyleCropEnabled(true);
		options.setToolbarTitle(getString(R.string.msg_pic_crop));
		options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
		// JPEG quality 80 matches the compression used for attachments elsewhere in this class.
		options.setCompressionQuality(80);
		options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
		options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
		UCrop.of(Uri.fromFile(new File(tempPicPath)), Uri.fromFile(new File(tempPicPath)))
				.withOptions(options)
				.start(this, 4);
	}

	/**
	 * Returns true when at least 5 MB are free on external storage, otherwise shows a blocking
	 * warning and returns false. Free bytes are divided twice by 1024 with truncation, so
	 * 5,000,000 bytes gives 4 MB and fails. Any exception returns false without a dialog.
	 */
	@SuppressWarnings("deprecation")
	private boolean hasStorageSpace() {
		try {
			long bytesAvailable = Environment.getExternalStorageDirectory().getFreeSpace();
			long megAvailable = bytesAvailable / 1024 / 1024; // in mb
			if (megAvailable >= 5) { // At least 5 MB
				return true;
			} else {
				AlertDialog.Builder closeBuilder = new AlertDialog.Builder(this);
				closeBuilder.setTitle(R.string.msg_warning);
				closeBuilder.setMessage(String.format(getString(R.string.msg_file_space),
						FormatUtils.localizeDigits(String.valueOf(megAvailable), MainActivity.digitType),
						FormatUtils.localizeDigits(String.valueOf(5), MainActivity.digitType)));
				closeBuilder.setCancelable(false);
				closeBuilder.setNeutralButton(R.string.msg_file_close, null);
				closeBuilder.create().show();
				return false;
			}
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Starts the system recognizer with request code 5. The three 3000 ms extras ask for at least
	 * three seconds of input and three seconds of silence before stopping. If no recognizer
	 * exists, the button color set by its click listener is reset and the error is shown.
	 */
	private void startSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Kept recording with some silence
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
		// Settings stores "fa" or "def" (the device language) under "speechLang"
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa".equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("speechLang", "fa")) ? "fa" : Locale.getDefault().toString());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.app_name) + "\n" + getString(R.string.note_note_hint));
		// Start the activity, the intent will be populated with the speech text
		try {
			startActivityForResult(intent, 5);
		} catch (ActivityNotFoundException e) {
			sttButton.setColorFilter(Color.BLACK);
			AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_speech_error) + "\n" + e.getMessage(), Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Handles results of request codes 1 camera, 2 gallery, 3 drawing, 4 crop and 5 speech.
	 * Cancelled or failed results return right after the speech button reset, leaving any
	 * temporary picture for onDestroy to delete. With cropping enabled, codes 1 and 2 hand over to
	 * the cropper and the attachment is added later under code 4.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sttButton.setColorFilter(Color.BLACK); // reset speech button
		if (resultCode != RESULT_OK) return;
		// cropEnabled defaults to true, so pictures go through the cropper unless the setting was
		// turned off.
		final boolean cropEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("cropEnabled", true);

		switch (requestCode) {
			// FROM CAMERA
			case 1: // Main Image: TAKE (photo)
				// The camera has already written the full photo to tempPicPath; decoding here also
				// checks that the file is a usable image before cropping.
				Bitmap rawImage = loadPicBitmap(tempPicPath);
				picMode = 1;
				if (rawImage != null) {
					// Returning keeps the temporary file, because the cropper reads and rewrites
					// it.
					if (cropEnabled) {
						startCrop();
						return;
					} else {
						// Write bitmap to a stream and convert to array
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Re-encodes the downscaled, rotated bitmap as JPEG quality 80, so the
						// stored bytes are this version rather than the camera's original file.
						byte[] imageInByte = rawImage.compress(Bitmap.CompressFormat.JPEG, 80, stream) ? stream.toByteArray() : null;
						// Save to list
						pics.add(new Attachment(-1, noteId, picMode, imageInByte));
						refreshPicList();
					}
				}
				// Reached when cropping is off or decoding failed; either way the temporary photo
				// is no longer needed.
				File file = new File(tempPicPath);
				file.delete();
				tempPicPath = null;
				break;
			case 2: // Main Image: PICK (picture)
				// The gallery returns a content URI, which is copied in 1024-byte chunks into a
				// new temporary file so loadPicBitmap and the cropper can work on a plain path.
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					try {
						File tempImageFile = createImageFile();
						try (FileOutputStream os = new FileOutputStream(tempImageFile);
								InputStream is = getContentResolver().openInputStream(selectedImage)) {
							byte[] buffer = new byte[1024];
							int read;
							if (is != null) {
								while ((read = is.read(buffer)) > 0) {
									os.write(buffer, 0, read);
								}
							}
						}
					} catch (Exception e) {
						// Any exception while creating or copying the file shows the save error
						// and adds nothing.
						AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
						return;
					}
					// Processing
					Bitmap rawPhoto = loadPicBitmap(tempPicPath);
					picMode = 2;
					if (rawPhoto != null) {
						if (cropEnabled) {
							startCrop();
							return;
						} else {
							// Write bitmap to a stream and convert to array
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							byte[] imageInByte = rawPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream) ? stream.toByteArray() : null;
							// Save to list
							pics.add(new Attachment(-1, noteId, picMode, imageInByte));
							refreshPicList();
						}
					}
					file = new File(tempPicPath);
					file.delete();
					tempPicPath = null;
				} else AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
				break;
			// FROM DRAWING
			case 3: // Picture: ADD | EDIT (drawing)
				// The drawing screen returns the image as a byte array extra; results without it
				// are ignored.
				if (data != null) {
					if (data.hasExtra("bytes")) {
						if (data.getByteArrayExtra("bytes") != null) {
							// Start mode 1 adds a picture, otherwise the picture at the position is replaced
							int drawStartMode = data.getIntExtra("startMode", 1);
							// position is read for the replace case, where it is the index sent
							// with startMode 2 from the adapter's edit callback.
							int position = data.getIntExtra("position", -1);
							byte[] photo = data.getByteArrayExtra("bytes");
							picMode = 3;
							if (drawStartMode == 1)
								pics.add(new Attachment(-1, noteId, picMode, photo));
							else pics.set(position, new Attachment(-1, noteId, picMode, photo));
							refreshPicList();
						}
					}
				}
				break;
			// FROM SPEECH TO TEXT
			case 5: // Speech to Text
				// The first entry of EXTRA_RESULTS is the recognizer's best match; it is inserted
				// at the cursor rather than replacing the body.
				if (data != null) {
					ArrayList<String> textResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (noteEdit.getText() != null)
						noteEdit.getText().insert(noteEdit.getSelectionStart(), textResult.get(0));
				}
				break;
			// FROM CROPPER
			case 4:
				// UCrop.getOutput gives the URI of the cropped file, which is copied into another
				// new temporary file before decoding, the same way as gallery pictures.
				final Uri resultUri = UCrop.getOutput(data);
				if (resultUri != null) {
					try {
						File tempResultFile = createImageFile(); // tempPicPath is updated
						try (FileOutputStream os = new FileOutputStream(tempResultFile);
								InputStream is = getContentResolver().openInputStream(resultUri)) {
							byte[] buffer = new byte[1024];
							int read;
							if (is != null) {
								while ((read = is.read(buffer)) > 0) {
									os.write(buffer, 0, read);
								}
							}
						}
					} catch (Exception e) {
						AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
						return;
					}
					// Processing
					Bitmap rawPhoto = loadPicBitmap(tempPicPath);
					// picMode still holds the source set before cropping, 1 for camera or 2 for
					// gallery.
					if (rawPhoto != null) {
						// Write bitmap to a stream and convert to array
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						byte[] imageInByte = rawPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream) ? stream.toByteArray() : null;
						// Save to list
						pics.add(new Attachment(-1, noteId, picMode, imageInByte));
						refreshPicList();
					}
					file = new File(tempPicPath);
					file.delete();
					tempPicPath = null;
				} else AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
				break;
		}
	}

	/**
	 * Decides whether leaving would lose edits and asks before discarding. Stored notes are
	 * compared with the database copy, template notes with an untouched template, and other new
	 * notes with an empty form; when nothing differs the normal back behavior runs.
	 */
	@Override public void onBackPressed() {
		// Check for unsaved changes
		boolean changed = true;
		if (noteId > 0) {
			NoteDatabase mydb = new NoteDatabase(this);
			Note note = mydb.getNote(noteId);
			ArrayList<Attachment> pictures = mydb.getNoteAttachments(noteId);
			ArrayList<Long> labels = mydb.getLabelIds(noteId);
			mydb.close();
			// Title and body are compared trimmed, matching how saveNote and saveAndExit store
			// them.
			changed = !(titleEdit.getText().toString().trim().equals(note.getTitle().trim()) &&
					textOf(noteEdit).trim().equals(note.getBody().trim()));
			// Covers alarms, pictures and labels and is ORed with the first result, so a
			// difference in either group counts. Stored alarm fields go through nullToEmpty so a
			// null in the database equals an empty field. The lists use List.equals, comparing
			// element by element through Attachment.equals and Long.equals.
			changed = !(AppUtils.nullToEmpty(note.getAlarmDate()).equals(alarmDate) &&
					AppUtils.nullToEmpty(note.getAlarmFrom()).equals(alarmFrom) &&
					AppUtils.nullToEmpty(note.getAlarmTo()).equals(alarmTo) &&
					pics.equals(pictures) &&
					labelIds.equals(labels)) || changed;
		} else {
			// A new note from a template counts as unchanged only while the title is empty, the
			// body still equals the template text, and no pictures, labels or audio were added. A
			// template id that finds no template leaves it unchanged.
			if (templateId > 0) {
				NoteDatabase mydb = new NoteDatabase(this);
				Contact template = mydb.getTemplate(templateId);
				mydb.close();
				if (template != null)
					changed = !(titleEdit.getText().toString().trim().isEmpty()
							&& textOf(noteEdit).trim().equals(template.getContent().trim())
							&& !(pics != null && pics.size() > 0)
							&& !(labelIds != null && labelIds.size() > 0)
							&& audioData == null);
				else changed = false;

			} else {
				// A plain new note is unchanged only while title, body, pictures, labels and audio
				// are all still empty.
				changed = !(titleEdit.getText().toString().trim().isEmpty()
						&& textOf(noteEdit).trim().isEmpty()
						&& !(pics != null && pics.size() > 0)
						&& !(labelIds != null && labelIds.size() > 0)
						&& audioData == null);
			}
		}
		// Ask before leaving with unsaved changes
		if (changed) {
			AlertDialog.Builder verifyBuilder = new AlertDialog.Builder(this);
			verifyBuilder.setTitle(R.string.msg_warning);
			verifyBuilder.setMessage(R.string.msg_note_unsaved);
			verifyBuilder.setCancelable(false);
			// No discards the edits and closes; Yes runs saveAndExit, which keeps the screen open
			// when validation fails.
			verifyBuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
				dialog.dismiss();
				finish();
			});
			verifyBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
				dialog.dismiss();
				saveAndExit();
			});
			verifyBuilder.create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * For request code 101 a snackbar warns when the result array is empty, as it is when the
	 * request was interrupted, or when any permission was denied; other codes go to the default
	 * handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 101: {
				boolean allPermissionsGranted = true;
				// The && keeps the flag false once any result is a denial.
				for (int n : grantResults)
					allPermissionsGranted = allPermissionsGranted && (n == PackageManager.PERMISSION_GRANTED);
				// Warn when not all permissions were granted
				if (grantResults.length == 0 || !allPermissionsGranted) {
					AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_permission, Snackbar.LENGTH_LONG);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Builds the screen, works out where the note comes from, wires the controls and then loads
	 * either the stored note or new-note defaults. The source handling comes first because it sets
	 * noteId, templateId, tabPosition and readOnly, which the rest of the method reads.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		MainActivity.applyLanguage(getBaseContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_edit);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.hide();

		// Ads
		adView = findViewById(R.id.av_Edit);
		// The ad starts hidden; updateViews keeps it hidden until adShown is true. A request is
		// made only when play services are available.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new NoteEditAdListener(this));
		if (MainActivity.isPlayServicesAvailable(getApplicationContext())) {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		}

		// Panels
		actionBarLayout = findViewById(R.id.ll_note_edit_ActionBar);
		titleLayout = findViewById(R.id.rl_note_edit_Title);
		TextView titleText = findViewById(R.id.tv_note_edit_Title);
		lightIcon = findViewById(R.id.iv_note_edit_Light);
		TextView datetimeText = findViewById(R.id.tv_note_edit_Datetime);
		typeGroup = findViewById(R.id.rg_note_edit_Type);
		ImageButton pictureButton = findViewById(R.id.ib_note_edit_Camera);
		audioButton = findViewById(R.id.ib_note_edit_Audio);
		timerText = findViewById(R.id.tv_note_edit_Timer);
		ImageButton printButton = findViewById(R.id.ib_note_edit_Print);
		ImageButton shareButton = findViewById(R.id.ib_note_edit_Share);
		doneButton = findViewById(R.id.ib_note_edit_Done);
		alarmButton = findViewById(R.id.ib_note_edit_Alarm);
		titleEdit = findViewById(R.id.et_note_edit_Title);
		labelButton = findViewById(R.id.ib_note_edit_Label);
		starButton = findViewById(R.id.ib_note_edit_Star);
		labelsText = findViewById(R.id.tv_note_edit_Labels);
		picList = findViewById(R.id.rv_note_edit_Pics);
		audioLayout = findViewById(R.id.rl_note_edit_Audio);
		ImageButton deleteAudioButton = findViewById(R.id.ib_note_edit_audio_Delete);
		ProgressBar seekBar = findViewById(R.id.pb_note_edit_Audio);
		ImageButton volDownButton = findViewById(R.id.ib_note_edit_audio_VolDown);
		ImageButton volUpButton = findViewById(R.id.ib_note_edit_audio_VolUp);
		ImageButton playButton = findViewById(R.id.ib_note_edit_audio_Play);
		toolbarLayout = findViewById(R.id.rl_note_edit_NoteToolbar);
		ImageButton insertTimeButton = findViewById(R.id.ib_note_edit_toolbar_InsertTime);
		ImageButton insertDateButton = findViewById(R.id.ib_note_edit_toolbar_InsertDate);
		ImageButton deleteButton = findViewById(R.id.ib_note_edit_toolbar_Delete);
		ImageButton pasteButton = findViewById(R.id.ib_note_edit_toolbar_Paste);
		ImageButton textSizeUpButton = findViewById(R.id.ib_note_edit_toolbar_TextSizeUp);
		ImageButton textSizeDownButton = findViewById(R.id.ib_note_edit_toolbar_TextSizeDown);
		sttButton = findViewById(R.id.ib_note_edit_toolbar_STT);
		noteEdit = findViewById(R.id.et_note_edit_Note);
		buttonsLayout = findViewById(R.id.ll_note_edit_Buttons);
		ImageButton colorButton = findViewById(R.id.ib_note_edit_Color);
		Button cancelButton = findViewById(R.id.btn_note_edit_Cancel);
		Button saveButton = findViewById(R.id.btn_note_edit_Save);

		//// FROM OTHER APPS
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final String type = intent.getType();
		final String appWidgetAction = "com.example.simnote.widget.action.note";

		// Plain text shared from another app starts a new, editable note with that text as the
		// body. Other shared MIME types set nothing here, so the ids keep their Java defaults of
		// 0.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				boolean passwordEnabled= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("passwordEnabled", false);
				// With password protection on, the whole layout is hidden until the login dialog
				// reports success; a negative outcome finishes the activity.
				if (passwordEnabled) {
					final String result = MainActivity.getPassword(getApplicationContext());
					Dialog loginDialog = new LoginDialog(NoteEditActivity.this, result, outcome -> {
						if (!outcome)
							finish();
						else {
							findViewById(R.id.activity_note_Edit).setVisibility(View.VISIBLE);
							noteId = -1;
							tabPosition = -1;
							templateId = -1;
							readOnly = false;
							noteEdit.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
						}
					});
					// Hide the interface while password is requested
					findViewById(R.id.activity_note_Edit).setVisibility(View.GONE);
					loginDialog.show();
				} else {
					noteId = -1;
					tabPosition = -1;
					templateId = -1;
					readOnly = false;
					noteEdit.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
				}
			}
		} else {
			// Launches with this action get the same password gate but then read their ids from
			// the extras like launches from inside the app.
			if (appWidgetAction.equals(action)) {
				boolean passwordEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("passwordEnabled", false);
				if (passwordEnabled) {
					final String result = MainActivity.getPassword(getApplicationContext());
					Dialog loginDialog = new LoginDialog(NoteEditActivity.this, result, outcome -> {
						if (!outcome)
							finish();
						else {
							findViewById(R.id.activity_note_Edit).setVisibility(View.VISIBLE);
						}
					});
					// Hide the interface while password is requested
					findViewById(R.id.activity_note_Edit).setVisibility(View.GONE);
					loginDialog.show();
				}
			}

			//// FROM INSIDE APPLICATION
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// Missing keys read as 0 or false, so extras without noteId open a new note.
				noteId = extras.getLong("noteId");
				tabPosition = extras.getInt("tabPosition");
				templateId = extras.getLong("templateId");
				readOnly = extras.getBoolean("readOnly");
			} else {
				// Without extras the note is new, and templateId -1 means no template.
				noteId = 0;
				templateId = -1;
			}
		}

		// Check whether the keyboard is shown
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Runs after every layout pass. When the visible frame is more than 15% shorter than the
		// root view, the keyboard is taken as open: a 2000 px root with a 1400 px visible frame
		// gives a 600 px difference, above 300, so editing mode is chosen.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			activityRootView.getWindowVisibleDisplayFrame(r);
			double heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
			updateViews(heightDiff > 0.15 * activityRootView.getRootView().getHeight());
		});
		// Hardware volume keys then change the media stream used for playback. The volume buttons
		// below inject key events through Instrumentation on a new thread, since sendKeyDownUpSync
		// cannot run on the main thread.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Light
		lightIcon.setOnClickListener(v -> {
			// The toggle applies to this window while the screen is shown; onPause clears the flag
			// and onResume restores it from the keepNoteLight setting, not from this toggle.
			lightOn = !lightOn;
			if (lightOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				lightIcon.setColorFilter(Color.WHITE);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				lightIcon.setColorFilter(Color.LTGRAY);
			}
		});

		// Type change
		typeGroup.setOnCheckedChangeListener((group, checkedId) -> {
			// The done checkbox and alarm button belong to to-do notes, so they are shown when the
			// To-Do button is checked, with icons refreshed from the current state.
			doneButton.setImageResource(todoChecked ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
			doneButton.setVisibility(checkedId == R.id.rb_note_edit_Type_ToDo ? View.VISIBLE : View.GONE);
			alarmButton.setImageResource(this.alarmDate != null && !this.alarmDate.isEmpty() ? R.drawable.ic_alarm_on : R.drawable.ic_alarm_off);
			alarmButton.setVisibility(checkedId == R.id.rb_note_edit_Type_ToDo ? View.VISIBLE : View.GONE);
		});

		// Add Photo
		pictureButton.setOnClickListener(v -> {
			AlertDialog.Builder pictureBuilder = new AlertDialog.Builder(NoteEditActivity.this);
			// Items map to request codes: camera 1 through takePhoto, gallery 2, drawing 3 with
			// startMode 1 and position -1 so the result is appended.
			pictureBuilder.setItems(new CharSequence[]{getString(R.string.msg_pic_picker_camera), getString(R.string.msg_pic_picker_gallery), getString(R.string.msg_pic_picker_drawing)}, (dialog, which) -> {
				switch (which) {
					case 0: // Take a photo
						if (PermissionHelper.checkPermissions(NoteEditActivity.this))
							takePhoto();
						break;
					case 1: // Pick a photo
						Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK);
						choosePhotoIntent.setType("image/*");
						startActivityForResult(choosePhotoIntent, 2);
						break;
					case 2: // Open drawing
						if (PermissionHelper.checkPermissions(NoteEditActivity.this)) {
							Intent drawingIntent = new Intent(NoteEditActivity.this, DrawingActivity.class);
							drawingIntent.putExtra("startMode", 1); // add
							drawingIntent.putExtra("position", -1);
							drawingIntent.putExtra("noteId", noteId);
							drawingIntent.putExtra("readOnly", false);
							startActivityForResult(drawingIntent, 3);
						}
						break;
				}
				dialog.dismiss();
			});
			pictureBuilder.setTitle(R.string.msg_pic_picker_title);
			pictureBuilder.show();
		});

		// Record Audio
		audioButton.setOnClickListener(v -> {
			// One button toggles recording; the recording flag decides which call runs.
			if (recording) {
				stopAudioRecording();
			} else {
				startAudioRecording();
			}
		});

		// Star
		starButton.setImageResource(starred ? R.drawable.ic_star_on : R.drawable.ic_star_off);

		// Editable note only:
		if (!readOnly) {
			// Checkbox | ToDo
			doneButton.setOnClickListener(v -> {
				// These listeners are attached only for editable notes, and each checks readOnly
				// again before changing state.
				if (!readOnly) {
					todoChecked = !todoChecked;
					doneButton.setImageResource(todoChecked ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
				}
			});

			// Hide buttons while the title is being edited
			titleEdit.setOnFocusChangeListener((v, hasFocus) -> {
				// While the title has focus the done, alarm, label and star buttons are hidden;
				// they return when focus leaves.
				doneButton.setVisibility(!hasFocus || readOnly ? View.VISIBLE : View.GONE);
				alarmButton.setVisibility(!hasFocus || readOnly ? View.VISIBLE : View.GONE);
				labelButton.setVisibility(!hasFocus || readOnly ? View.VISIBLE : View.GONE);
				starButton.setVisibility(!hasFocus || readOnly ? View.VISIBLE : View.GONE);
			});

			// Labeling
			labelButton.setOnClickListener(v -> showLabels());

			// Alarm
			alarmButton.setOnClickListener(v -> {
				// Prefills the date-range dialog with the current alarm, or with today and the
				// alarmStart and alarmEnd settings, kept as minutes after midnight with defaults
				// 420 and 1080. The chosen times are stored with normalized digits.
				String originalDate = alarmDate != null && !alarmDate.isEmpty() ? alarmDate : FormatUtils.todayDate(MainActivity.calType, false, MainActivity.digitType);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String originalStart = alarmFrom != null && !alarmFrom.isEmpty() ?
						alarmFrom : SettingsActivity.minutesToTime(settings.getInt("alarmStart", 7 * 60));
				String originalEnd = alarmTo != null && !alarmTo.isEmpty() ?
						alarmTo : SettingsActivity.minutesToTime(settings.getInt("alarmEnd", 18 * 60));
				Dialog dateDialog = new DateTimeRangeDialog(this, getString(R.string.msg_select_date),
						originalDate, originalStart, originalEnd, (date, start, end) -> {
					if (!readOnly) {
						alarmDate = date;
						alarmFrom = FormatUtils.normalizeDigits(start);
						alarmTo = FormatUtils.normalizeDigits(end);
						alarmButton.setImageResource(!alarmDate.isEmpty() ? R.drawable.ic_alarm_on : R.drawable.ic_alarm_off);
					}
				});
				// The slide animation is set on the dialog window attributes before show so it
				// applies to the opening.
				if (dateDialog.getWindow() != null && dateDialog.getWindow().getAttributes() != null)
					dateDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
				dateDialog.show();
			});

			// Star
			starButton.setOnClickListener(v -> {
				if (!readOnly) {
					starred = !starred;
					starButton.setImageResource(starred ? R.drawable.ic_star_on : R.drawable.ic_star_off);
				}
			});

			// Label Panel
			labelsText.setOnClickListener(v -> showLabels());

		}

		// Pictures
		picList.setVisibility(View.GONE);
		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(NoteEditActivity.this, LinearLayoutManager.HORIZONTAL, false);
		picList.setLayoutManager(horizontalLayoutManager);
		// Creates the adapter over pics with show, edit and delete callbacks. Show and edit decode
		// the stored bytes with decodeForScreen using factor 2, and the viewer receives its bitmap
		// through BitmapCache under the key notePic rather than through the intent.
		picAdapter = new NotePictureAdapter(this, pics, readOnly, (position, id, view) -> {
			// Show
			BitmapCache.put("notePic", BitmapLoader.decodeForScreen(getBaseContext(), pics.get(position).getData(), 2));
			startActivity(new Intent(getApplicationContext(), IVActivity.class));
		}, (position, id, view) -> {
			// Edit
			if (readOnly) return;
			// The picture is re-encoded as lossless PNG for the drawing screen and sent with
			// startMode 2 and its position, so the returned drawing replaces that entry in case 3
			// of onActivityResult.
			if (PermissionHelper.checkPermissions(NoteEditActivity.this)) {
				byte[] newMapImage = null;
				if (pics.get(position) != null) {
					// Launch Drawing View
					Bitmap currentImage = BitmapLoader.decodeForScreen(getBaseContext(), pics.get(position).getData(), 2);
					// Write bitmap to a stream and convert to array
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					if (currentImage.compress(Bitmap.CompressFormat.PNG, 100, stream))
						newMapImage = stream.toByteArray();
				}
				Intent drawingIntent = new Intent(NoteEditActivity.this, DrawingActivity.class);
				drawingIntent.putExtra("startMode", 2); // edit
				drawingIntent.putExtra("position", position);
				drawingIntent.putExtra("noteId", noteId);
				drawingIntent.putExtra("readOnly", false);
				drawingIntent.putExtra("notePic", newMapImage);
				startActivityForResult(drawingIntent, 3);
			}
		}, (position, id, view) -> {
			if (readOnly) return;
			// Delete
			AlertDialog.Builder deletePicBuilder = new AlertDialog.Builder(NoteEditActivity.this);
			deletePicBuilder.setTitle(R.string.msg_warning);
			deletePicBuilder.setMessage(R.string.msg_delete_confirm);
			deletePicBuilder.setCancelable(false);
			deletePicBuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
				dialog.dismiss();
			});
			deletePicBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
				pics.remove(position);
				picAdapter.notifyDataSetChanged();
				dialog.dismiss();
			});
			deletePicBuilder.create().show();
		});
		picList.setAdapter(picAdapter);

		// Audio
		audioLayout.setVisibility(View.GONE);
		// Volume down
		volDownButton.setOnClickListener(v -> new Thread(() -> new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_DOWN)).start());
		// Volume up
		volUpButton.setOnClickListener(v -> new Thread(() -> new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_VOLUME_UP)).start());
		// Play | Pause
		final Handler audioHandler = new Handler();
		ProgressUpdater seekBarRunnable = new ProgressUpdater(this, seekBar, audioHandler, playButton);
		playButton.setOnClickListener(new NoteEditPlayClickListener(this, seekBar, playButton, audioHandler, seekBarRunnable));
		// Delete audio
		deleteAudioButton.setOnClickListener(v -> {
			AlertDialog.Builder quitBuilder = new AlertDialog.Builder(this);
			quitBuilder.setTitle(R.string.msg_warning);
			quitBuilder.setMessage(R.string.msg_delete_confirm);
			quitBuilder.setCancelable(false);
			quitBuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
				dialog.dismiss();
			});
			quitBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
				// A playing clip is moved to its end before the audio bytes are dropped and the
				// panel hidden.
				if (playing) {
					player.seekTo(player.getDuration());
				}
				audioData = null;
				audioLayout.setVisibility(View.GONE);
				dialog.dismiss();
			});
			quitBuilder.create().show();
		});

		// Note Toolbar
		toolbarLayout.setVisibility(View.GONE);
		// Insert Time
		insertTimeButton.setOnClickListener(v -> {
			// Current time as 24-hour HH:mm, formatted with Locale.ENGLISH so the digits are ASCII
			// before localizeDigits converts them to the chosen digit type; inserted at the
			// cursor.
			String dateFormat = "HH:mm";
			SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
			String nowTime = df.format(new Date());
			nowTime = FormatUtils.localizeDigits(nowTime, MainActivity.digitType);
			if (noteEdit.getText() != null)
				noteEdit.getText().insert(noteEdit.getSelectionStart(), nowTime);
		});
		// Insert Date
		insertDateButton.setOnClickListener(v -> {
			// Stays empty when FormatUtils.today returns null, so nothing visible is inserted.
			String todayDate = "";
			DateValue date = FormatUtils.today(MainActivity.calType);
			if (date != null) {
				todayDate = FormatUtils.localizeDigits(AppUtils.formatDate(date.getYear(), date.getMonth(), date.getDay(), getString(R.string.sep_date)), MainActivity.digitType);
			}
			if (noteEdit.getText() != null)
				noteEdit.getText().insert(noteEdit.getSelectionStart(), todayDate);
		});
		// Clear
		deleteButton.setOnClickListener(v -> {
			noteEdit.setText("");
		});
		// Paste
		pasteButton.setOnClickListener(v -> {
			// Only the first clip item is pasted, as text at the cursor; an empty or missing clip
			// shows a snackbar instead.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.getPrimaryClip() != null) {
				CharSequence pasteString = clipboard.getPrimaryClip().getItemAt(0).getText();
				if (pasteString != null && !pasteString.toString().isEmpty() && noteEdit.getText() != null) {
					noteEdit.getText().insert(noteEdit.getSelectionStart(), pasteString);
					return;
				}
			}
			AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
		});
		// Text Size Up
		textSizeUpButton.setOnClickListener(v -> {
			// Sizes change in pixels, 4 px per tap, and stop above 200 px or below 10 px; onResume
			// resets the size from settings in sp units.
			if (noteEdit.getTextSize() > 200) return;
			float textSize = noteEdit.getTextSize();
			noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 4);
		});
		// Text Size Down
		textSizeDownButton.setOnClickListener(v -> {
			if (noteEdit.getTextSize() < 10) return;
			float textSize = noteEdit.getTextSize();
			noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 4);
		});
		// Speech to Text
		sttButton.setOnClickListener(v -> {
			// Red marks listening; onActivityResult and the launch-failure path set it back to
			// black.
			sttButton.setColorFilter(Color.RED);
			startSpeechInput();
		});

		// Note
		noteEdit.addTextChangedListener(new NoteEditTextWatcher(this));
		// The formatting toolbar slides in only while the body has focus on an editable note.
		noteEdit.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus && !readOnly) {
				MainActivity.animateSlideY(toolbarLayout, true, 1);
			} else {
				MainActivity.animateSlideY(toolbarLayout, false, 1);
			}
		});

		// Bottom Buttons ...
		// Permanent buttons
		printButton.setOnClickListener(v -> {
			String title, labels, note, datetime;
			ArrayList<String> photos;
			if (pics != null && pics.size() > 0) {
				photos = new ArrayList<>();
				for (Attachment pic : pics) {
					try {
						File out = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_", ".jpg",
								getBaseContext().getExternalFilesDir(null));
						try (FileOutputStream outStream = new FileOutputStream(out)) {
							BitmapLoader.decodeForScreen(getBaseContext(), pic.getData(), 2).compress(Bitmap.CompressFormat.JPEG, 80, outStream);
							outStream.flush();
						}
						photos.add(out.getAbsolutePath());
					} catch (Exception e) {
						AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_pic, Snackbar.LENGTH_LONG);
						return;
					}
				}
				title = TextUtils.htmlEncode(titleEdit.getText().toString());
				labels = TextUtils.htmlEncode(labelsText.getText().toString());
				// Escaping happens before newlines become br tags, so the inserted tags are not
				// escaped themselves.
				note = TextUtils.htmlEncode(textOf(noteEdit)).replaceAll("(\r\n|\n)", "<br />");
				datetime = datetimeText.getText().toString();
			} else {
				photos = null;
				title = TextUtils.htmlEncode(titleEdit.getText().toString());
				labels = TextUtils.htmlEncode(labelsText.getText().toString());
				note = TextUtils.htmlEncode(textOf(noteEdit)).replaceAll("(\r\n|\n)", "<br />");
				datetime = datetimeText.getText().toString();
			}
			ShareHelper.show(NoteEditActivity.this, title, labels, note, datetime, photos);
		});
		// Sends the title and body as plain text, each on a line labelled with its localized hint,
		// followed by the app name in braces, through the system chooser.
		shareButton.setOnClickListener(v -> {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.note_title_hint).concat(":").concat(" ").concat(titleEdit.getText().toString()).concat("\n") // title
					.concat(getString(R.string.note_note_hint)).concat(":").concat(" ").concat(textOf(noteEdit)).concat("\n") // note
					.concat("{").concat(getString(R.string.app_name)).concat("}")); // caption
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
		});

		// Color picker
		// Launch ColorPicker Dialog
		colorButton.setOnClickListener(v -> {
			// Alpha 16 out of 255 gives a faint tint of the chosen color; a custom background from
			// settings is left as it is.
			Dialog colorDialog = new ColorPickerDialog(NoteEditActivity.this, noteColor, selectedColor -> {
				noteColor = selectedColor;
				colorButton.setColorFilter(noteColor);
				// Set background color
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundColor", 0) == 0)
					findViewById(R.id.activity_note_Edit).setBackgroundColor(androidx.core.graphics.ColorUtils.setAlphaComponent(noteColor, 16));
			});
			if (colorDialog.getWindow() != null && colorDialog.getWindow().getAttributes() != null)
				colorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
			colorDialog.show();
		});

		// Cancel button
		cancelButton.setOnClickListener(v -> finish());

		// Save button
		saveButton.setOnClickListener(v -> saveAndExit());

		// Action bar
		actionBarLayout.setVisibility(noteId > 0 ? View.VISIBLE : View.GONE);
		printButton.setVisibility(noteId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
		shareButton.setVisibility(noteId > 0 ? View.VISIBLE : View.GONE);

		// Existing note:
		if (noteId > 0) {
			// Loads the stored note and fills the controls from it. Type 1 is to-do and shows the
			// done and alarm buttons; the edit date line is appended only when one exists.
			NoteDatabase mydb = new NoteDatabase(this);
			Note note = mydb.getNote(noteId);
			picAdapter.replacePictures(mydb.getNoteAttachments(noteId));
			labelIds = mydb.getLabelIds(noteId);
			mydb.close();
			titleText.setText(note.getTitle());
			todoChecked = note.isDone();
			// Note type: 0 = note, 1 = to-do
			doneButton.setVisibility(note.getType() == 1 ? View.VISIBLE : View.GONE);
			doneButton.setImageResource(todoChecked ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
			alarmDate = note.getAlarmDate();
			alarmFrom = note.getAlarmFrom();
			alarmTo = note.getAlarmTo();
			alarmButton.setVisibility(note.getType() == 1 ? View.VISIBLE : View.GONE);
			alarmButton.setImageResource(alarmDate == null || alarmDate.isEmpty() ? R.drawable.ic_alarm_off : R.drawable.ic_alarm_on);
			starred = note.isStarred();
			starButton.setImageResource(starred ? R.drawable.ic_star_on : R.drawable.ic_star_off);
			datetimeText.setText(String.format(getString(R.string.note_datetime_add), FormatUtils.formatDate(note.getAddDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(note.getAddDate(), MainActivity.digitType)));
			if (!note.getEditDate().isEmpty()) {
				String formattedDate = datetimeText.getText().toString() + "\n" + String.format(getString(R.string.note_datetime_edit), FormatUtils.formatDate(note.getEditDate(), MainActivity.digitType) + " " + FormatUtils.formatTime(note.getEditDate(), MainActivity.digitType));
				datetimeText.setText(formattedDate);
			}
			typeGroup.check(note.getType() == 0 ? R.id.rb_note_edit_Type_Note : R.id.rb_note_edit_Type_ToDo);
			String strSource = note.getTitle();
			Spannable spannable = new SpannableString(strSource);
			titleEdit.setText(spannable);
			TextLoader.loadLabels(labelIds, "...", labelsText, null);
			labelButton.setColorFilter(note.hasLabels() ? Color.BLACK : Color.GRAY);
			refreshPicList();
			if (note.getAudio() != null) {
				audioLayout.setVisibility(View.VISIBLE);
				this.audioData = note.getAudio();
			} else {
				audioLayout.setVisibility(View.GONE);
			}
			strSource = note.getBody();
			spannable = new SpannableString(strSource);
			noteEdit.setText(spannable);
			// Place cursor
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("noteEditCursorPos", 1) == 0)
				noteEdit.post(() -> {
					// Posting defers the selection until after the pending layout; a
					// noteEditCursorPos setting of 0 places the cursor at the start.
					noteEdit.setSelection(0);
				});
			noteColor = note.getColor();
			colorButton.setColorFilter(noteColor);
			// The stored template id replaces the one from the extras, so updateNote writes back
			// the stored value.
			templateId = note.getTemplateId();
			noteEdit.requestFocus();
		} else { // New note
			// noteNewType 0 derives the type from the template or tab; 1 forces to-do, 2 forces
			// note. Tabs 0 and 1 give to-do, tab 2 note, and other tabs, including -1, leave no
			// type checked, which saveAndExit rejects until one is chosen.
			int noteEditDefaultType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("noteNewType", 0);
			switch (noteEditDefaultType) {
				case 0:
					if (templateId > 0)
						typeGroup.check(R.id.rb_note_edit_Type_Note);
					else {
						switch (tabPosition) {
							case -1:
								typeGroup.check(View.NO_ID);
								break;
							case 0:
							case 1:
								typeGroup.check(R.id.rb_note_edit_Type_ToDo);
								break;
							case 2:
								typeGroup.check(R.id.rb_note_edit_Type_Note);
								break;
							default:
								typeGroup.check(View.NO_ID);
								break;
						}
					}
					break;
				case 1:
					typeGroup.check(R.id.rb_note_edit_Type_ToDo);
					break;
				case 2:
					typeGroup.check(R.id.rb_note_edit_Type_Note);
					break;
			}
			// New notes start white and with the label line hidden.
			noteColor = Color.WHITE;
			colorButton.setColorFilter(noteColor);
			labelsText.setVisibility(View.GONE);
			if (templateId > 0) {
				NoteDatabase mydb = new NoteDatabase(this);
				Contact template = mydb.getTemplate(templateId);
				mydb.close();
				// Only the body comes from the template; onBackPressed compares against this same
				// text.
				noteEdit.setText(template.getContent());
			}
		}

		// Read Only
		// Permanent
		pictureButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		// Read-only mode hides the picture, recording and audio deletion controls and disables the
		// input views below.
		audioButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		deleteAudioButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
		// Edit Mode
		findViewById(R.id.rb_note_edit_Type_Note).setEnabled(!readOnly);
		findViewById(R.id.rb_note_edit_Type_ToDo).setEnabled(!readOnly);
		doneButton.setEnabled(!readOnly);
		alarmButton.setEnabled(!readOnly);
		starButton.setEnabled(!readOnly);
		titleEdit.setFocusable(!readOnly);
		titleEdit.setClickable(!readOnly);
		labelsText.setFocusable(!readOnly);
		labelsText.setClickable(!readOnly);
		labelsText.setEnabled(!readOnly);
		noteEdit.setFocusable(!readOnly);
		noteEdit.setClickable(!readOnly);
		buttonsLayout.setVisibility(!readOnly ? View.VISIBLE : View.GONE);

		// Background
		SharedPreferences noteEditSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Setting 0 tints with the note color at alpha 16; any other value uses the custom
		// backgroundColorColor at alpha 192, about 75% opacity.
		if (noteEditSettings.getInt("backgroundColor", 0) == 0)
			findViewById(R.id.activity_note_Edit).setBackgroundColor(
					androidx.core.graphics.ColorUtils.setAlphaComponent(noteColor, 16)
			);
		else findViewById(R.id.activity_note_Edit).setBackgroundColor(
				androidx.core.graphics.ColorUtils.setAlphaComponent(noteEditSettings.getInt("backgroundColorColor", Color.WHITE), 192)
		);

		// Display pictures, buttons
		hidePics = noteEditSettings.getBoolean("noteEditHidePic", true);
		// hidePics and hideButtons are read only by updateViews, which the layout listener calls
		// once layout runs after this method.
		hideButtons = noteEditSettings.getBoolean("noteEditHideButtons", false);
	}

	/**
	 * Validates the form, stores the note and closes the screen. A type must be chosen and either
	 * title or body must be non-empty; an empty title is generated from the body. Stored notes are
	 * updated, new notes inserted after a duplicate-title check.
	 */
	private void saveAndExit() {
		if (typeGroup.getCheckedRadioButtonId() == View.NO_ID) {
			AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_notype, Snackbar.LENGTH_LONG);
			return;
		}
		int noteType = typeGroup.getCheckedRadioButtonId() == R.id.rb_note_edit_Type_Note ? 0 : 1;
		if (titleEdit.getText().toString().trim().isEmpty() && textOf(noteEdit).trim().isEmpty()) {
			AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_notitle, Snackbar.LENGTH_LONG);
			titleEdit.requestFocus();
			return;
		} else {
			if (titleEdit.getText().toString().trim().isEmpty()) {
				// The title becomes the first three space-separated words of the body with line
				// breaks turned into spaces: a body of "Buy milk and eggs" gives "Buy milk and".
				String[] words = textOf(noteEdit).replaceAll("\\r\\n|\\r|\\n", " ").split(" ");
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < words.length; ++x) {
					if (x < 3) {
						sb.append(words[x]).append(" ");
					}
				}
				titleEdit.setText(sb.toString().trim());
				Toast.makeText(getApplicationContext(), R.string.msg_note_titlegenerated, Toast.LENGTH_LONG).show();
			}
		}
		NoteDatabase mydb = new NoteDatabase(this);
		if (noteId > 0) { // -1, or 0 when started without extras, for new note
			long result = mydb.updateNote(noteId, noteType, noteColor, titleEdit.getText().toString().trim(),
					textOf(noteEdit).trim(), pics != null ? pics.size() : 0, audioData, starred, todoChecked,
					MainActivity.formatDate(getApplicationContext(), alarmDate), alarmFrom, alarmTo, templateId);
			// A result below 1 is reported as a duplicate title and the screen stays open.
			if (result < 1) {
				AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_duptitle, Snackbar.LENGTH_LONG);
				titleEdit.requestFocus();
			} else {
				// Save pic, labels
				mydb.setNoteAttachments(noteId, pics);
				mydb.setNoteLabels(noteId, labelIds);
				// Cached bitmaps for this note id are evicted after its attachments are rewritten.
				BitmapCache.evict(noteId);
				// Exit. Offer to restore a note from the trash
				if (mydb.isNoteInTrash(noteId)) {
					// Both answers finish the screen; Yes also restores the note with
					// restoreNotes.
					AlertDialog.Builder saveTrashBuilder = new AlertDialog.Builder(NoteEditActivity.this);
					saveTrashBuilder.setMessage(R.string.msg_save_trash_restore);
					saveTrashBuilder.setCancelable(false);
					saveTrashBuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
						dialog.dismiss();
						finish();
					});
					saveTrashBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
						ArrayList<Long> restoreIds = new ArrayList<>();
						restoreIds.add(noteId);
						mydb.restoreNotes(restoreIds);
						dialog.dismiss();
						finish();
					});
					saveTrashBuilder.create().show();
				} else finish();
			}
		} else {
			// New notes reject a title already used by a stored note, with the same message as the
			// update path.
			if (mydb.findNoteIdByTitle(titleEdit.getText().toString().trim()) > 0) { // Duplicate title
				AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_duptitle, Snackbar.LENGTH_LONG);
				titleEdit.requestFocus();
				mydb.close();
				return;
			}
			// From tab 3 the user chooses whether the new note goes to the archive; both answers
			// save and finish.
			if (tabPosition == 3) { // Save in archive
				AlertDialog.Builder saveBuilder = new AlertDialog.Builder(NoteEditActivity.this);
				saveBuilder.setMessage(R.string.msg_save_archive);
				saveBuilder.setCancelable(false);
				saveBuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
					saveNote(noteType, false);
					dialog.dismiss();
					finish();
				});
				saveBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
					saveNote(noteType, true);
					dialog.dismiss();
					finish();
				});
				saveBuilder.create().show();
			} else {
				saveNote(noteType, false);
				finish();
			}
		}
		mydb.close();
	}

	/**
	 * Opens the label dialog with the current selection; its callback replaces labelIds, colors
	 * the label button black when any label is chosen or gray otherwise, and reloads the label
	 * text.
	 */
	private void showLabels() {
		Dialog labelDialog = new LabelSetDialog(this, noteId, labelIds, chosenLabels -> {
			labelIds = chosenLabels;
			labelButton.setColorFilter(labelIds != null && labelIds.size() > 0 ? Color.BLACK : Color.GRAY);
			TextLoader.loadLabels(labelIds, "...", labelsText, null);
		});
		labelDialog.show();
	}

	/**
	 * Starts a mono AMR-NB recording in a 3GPP container into a new temporary file, limited to
	 * recordLimitMs. Does nothing while audio plays or without permissions. The recorder calls
	 * keep the required order: source, output format before encoder, output file, prepare, then
	 * start.
	 */
	private void startAudioRecording() {
		if (!PermissionHelper.checkPermissions(NoteEditActivity.this)) return;
		if (playing) return;
		audioButton.setColorFilter(Color.RED);
		try {
			if (prepareAudioFile()) {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setMaxDuration(recordLimitMs);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioChannels(1);
				recorder.setOutputFile(tempAudioPath);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOnInfoListener((mr, what, extra) -> {
					// Reaching the 60-second cap stops the recording through the same path as the
					// button.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopAudioRecording();
					}
				});
				recorder.prepare();
				timerText.setVisibility(View.VISIBLE);
				// A 60-second countdown with one-second ticks runs alongside the recorder.
				recordTimer = new HideCountdownTimer(this, recordLimitMs, 1000);
				recordTimer.start();
				recorder.start();
				recording = true;
			} else {
				AppUtils.showSnackbarResId(findViewById(android.R.id.content),
						R.string.msg_file_creation_error, Snackbar.LENGTH_LONG);
			}
		} catch (IOException e) {
			// On failure the recorder is released and the red recording color reset.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			audioButton.setColorFilter(Color.BLACK);
			AppUtils.showSnackbarResId(findViewById(android.R.id.content),
					R.string.msg_file_creation_error, Snackbar.LENGTH_LONG);
		}
	}

	/**
	 * Stops the recorder and countdown, reads the whole temporary file into audioData, deletes the
	 * file and shows the audio panel. onFinish is called directly because CountDownTimer.cancel
	 * does not run it.
	 */
	private void stopAudioRecording() {
		recorder.stop();
		recordTimer.cancel();
		recordTimer.onFinish();
		recordTimer = null;
		// Any exception while reading leaves audioData unchanged, and the cleanup below still
		// runs.
		try {
			recorder.reset();
			recorder.release();
			File file = new File(tempAudioPath);
			byte[] b = new byte[(int) file.length()];
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.read(b);
			audioData = b;
			fileInputStream.close();
		} catch (Exception ignored) {
		}
		recorder.release();
		recorder = null;
		File file = new File(tempAudioPath);
		file.delete();
		tempAudioPath = null;
		recording = false;
		audioButton.setImageResource(R.drawable.ic_audio_record);
		audioButton.setColorFilter(Color.BLACK);
		audioLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes the adapter and shows the strip only when at least one picture exists.
	 */
	private void refreshPicList() {
		picAdapter.notifyDataSetChanged();
		picList.setVisibility(pics != null && pics.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reapplies settings each time the screen returns. Font size setting 1, 2 or 3 maps to 14, 18
	 * or 22 sp, with 18 for any other value, replacing any size set by the toolbar buttons; then
	 * text color and keep-screen-on.
	 */
	@Override protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
		// Font
		int noteFontSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("noteFontSize", 2);
		int finalSize;
		switch (noteFontSize) {
			case 1:
				finalSize = 14;
				break;
			case 2:
			default:
				finalSize = 18;
				break;
			case 3:
				finalSize = 22;
				break;
		}
		noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalSize);
		noteEdit.setTextColor(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(
				"noteTextColor",
				ResourcesCompat.getColor(getResources(), R.color.noteText, null)
		));
		// Screen
		lightOn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keepNoteLight", false);
		// The flag follows the keepNoteLight setting on every resume, since onPause clears it each
		// time.
		if (lightOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			lightIcon.setColorFilter(Color.WHITE);
		} else {
			lightIcon.setColorFilter(Color.LTGRAY);
		}
	}

	/**
	 * Releases the recorder and player, deletes any temporary picture or audio file a cancelled
	 * flow left behind, then tears down the ad and clears keep-screen-on.
	 */
	@Override protected void onDestroy() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (tempPicPath != null) {
			File file = new File(tempPicPath);
			if (file.exists()) {
				file.delete();
			}
		}
		if (tempAudioPath != null) {
			File file = new File(tempAudioPath);
			if (file.exists()) {
				file.delete();
			}
		}
		if (adView != null) {
			adView.setAdListener(null);
			adView.destroy();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override protected void onPause() {
		if (adView != null) adView.pause();
		// Keep-screen-on is cleared whenever the screen leaves the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}
}
