/*
 * Shows the bitmap cached under "notePic" in a TouchImageView, and keeps the screen on while the
 * viewer is in front if the keepNoteLight preference is set.
 */
package com.dalverex.simnote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.dalverex.simnote.controls.TouchImageView;
import com.dalverex.simnote.utils.BitmapCache;

public class IVActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MainActivity.applyLanguage(getBaseContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_imageviewer);

    // When nothing is cached under that key, the image view keeps its layout default.
    Bitmap bitmap = BitmapCache.get("notePic");
    // Initialize the image view in the layout with the above bitmap
    if (bitmap != null) {
      TouchImageView imageView = findViewById(R.id.iv_NotePic);
      imageView.setImageBitmap(bitmap);
    }
  }

  @Override
  protected void onDestroy() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }


  @Override
  protected void onPause() {
    // The keep-screen-on flag is cleared on pause and on destroy, and onResume sets it again from
    // the current preference.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onPause();
  }


  @Override
  protected void onResume() {
    super.onResume();
    if (PreferenceManager
        .getDefaultSharedPreferences(this.getApplicationContext())
        .getBoolean("keepNoteLight", false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }
}
