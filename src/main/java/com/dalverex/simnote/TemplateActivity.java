/*
 * Edits a template, a title and content pair kept in NoteDatabase. It creates one when started
 * without a positive "templateId" extra and updates the stored one otherwise. saveTemplate checks
 * the fields, builds a title from the content's first three words when the title is blank, and
 * writes; onBackPressed compares the fields with the stored template, or with empty fields for a
 * new one, and asks before discarding. A global layout listener works out keyboard visibility from
 * the window height and hides the action bar, the ad and, if set in the preferences, the buttons
 * while it shows. onResume applies the font size, text colour and keep-screen-on settings from
 * default shared preferences; onPause and onDestroy clear keep-screen-on again.
 */
package com.dalverex.simnote;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.controls.LinedEditText;
import com.dalverex.simnote.model.Contact;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TemplateActivity extends AppCompatActivity {

    /**
     * Positive for an existing template. It is 0 when the activity starts without extras, and then
     * saving inserts.
     */
    private long templateId;
    private boolean keepScreenOn;
    AdView adView;
    /**
     * setKeyboardVisible shows the banner only when this is true and the keyboard is hidden.
     */
    boolean adShown = false;
    private LinearLayout actionBar;
    private EditText titleEdit;
    LinedEditText contentEdit;
    private RelativeLayout toolbar;
    private ImageView lightButton;
    private LinearLayout buttonsLayout;
    private boolean hideButtons = true;    // Whether edit buttons must be hidden when keyboard visible


    /**
     * Returns "" for a null Editable, so callers can trim and compare without null checks.
     */
    private String textOf(LinedEditText control) {
        if (control.getText() == null)
            return "";
        else
            return control.getText().toString();
    }

    /**
     * Checks run in order: empty content stops with a snackbar; otherwise a blank title is
     * generated and the template is updated or inserted. On any failure, focus goes to the field
     * that needs changing.
     */
    private void saveTemplate() {
        View targetTextBox = null;

        if (textOf(contentEdit).trim().isEmpty()) {
            AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.template_no_content, Snackbar.LENGTH_LONG);
            targetTextBox = contentEdit;
        } else if (titleEdit.getText().toString().trim().isEmpty() && textOf(contentEdit).trim().isEmpty()) {
            AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_notitle, Snackbar.LENGTH_LONG);
            targetTextBox = titleEdit;
        } else {

            // Generate default title
            if (titleEdit.getText().toString().trim().isEmpty()) {
                // All three newline styles become spaces before splitting, so line breaks count as
                // word breaks. For example, "Buy milk\nand eggs today" splits into five words and
                // gives the title "Buy milk and".
                String[] words = textOf(contentEdit).replaceAll("\\r\\n|\\r|\\n", " ").split(" ");
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < words.length; ++i) {
                    if (i < 3)
                        out.append(words[i]).append(" ");
                    else
                        break;
                }
                titleEdit.setText(out.toString().trim());
                Toast.makeText(getApplicationContext(), R.string.msg_note_titlegenerated, Toast.LENGTH_LONG).show();
            }

            NoteDatabase database = new NoteDatabase(this);
            // An id above 0 updates in place; -1, or 0 when started without an id, inserts. An
            // update that changes zero rows is reported as a duplicate title, and the activity
            // stays open.
            if (templateId > 0) {
                // updateTemplate returns a row count, with null as its fourth argument. Only a
                // positive count counts as saved and closes the activity.
                boolean updated = database.updateTemplate(templateId,
                        titleEdit.getText().toString().trim(),
                        textOf(contentEdit).trim(),
                        null) > 0;
                database.close();
                if (updated) finish();
                else {
                    AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_duptitle, Snackbar.LENGTH_LONG);
                    targetTextBox = titleEdit;
                }
            } else {
                // The duplicate-title lookup runs only on insert; an id above 0 means the title is
                // taken, and nothing is written.
                boolean titleExists = database.findTemplateIdByTitle(titleEdit.getText().toString().trim()) > 0;
                if (!titleExists) {
                    database.addTemplate(titleEdit.getText().toString().trim(),
                            textOf(contentEdit).trim(),
                            null);
                    database.close();
                    finish();
                } else {
                    database.close();
                    AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_saveerror_duptitle, Snackbar.LENGTH_LONG);
                    targetTextBox = titleEdit;
                }
            }

        }
        if (targetTextBox != null) targetTextBox.requestFocus();
    }

    private void setKeyboardVisible(boolean visible) {
        // The action bar appears only for an existing template with the keyboard hidden. The
        // buttons follow the keyboard only when hideButtons is set. The ad needs both adShown and
        // a hidden keyboard.
        actionBar.setVisibility((visible || templateId <= 0) ? View.GONE : View.VISIBLE);
        if (hideButtons) buttonsLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        adView.setVisibility(visible || !adShown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The stored template is read again on each back press. A new template counts as modified
        // if either field is non-empty after trimming; for example, title "x" with empty content
        // brings up the dialog.
        boolean modified;
        if (templateId > 0) {
            NoteDatabase database = new NoteDatabase(this);
            Contact contact = database.getTemplate(templateId);
            database.close();
            modified = !(titleEdit.getText().toString().trim().equals(contact.getTitle()) &&
                    (textOf(contentEdit).trim().equals(contact.getContent()))) ;
        } else
            modified = !(titleEdit.getText().toString().trim().isEmpty() && (textOf(contentEdit).trim().isEmpty()));
        if (modified) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.msg_warning);
            dialogBuilder.setMessage(R.string.msg_note_unsaved);
            dialogBuilder.setCancelable(false);
            // "No" discards the edits and closes. "Yes" runs saveTemplate, which keeps the activity
            // open if validation fails.
            dialogBuilder.setNegativeButton(R.string.msg_import_no, (dialog, button) -> {
                dialog.dismiss();
                finish();
            });
            dialogBuilder.setPositiveButton(R.string.msg_import_yes, (dialog, button) -> {
                dialog.dismiss();
                saveTemplate();
            });
            dialogBuilder.create().show();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the layout is inflated after the
        // language has been applied.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Add banner advertisement
        adView = findViewById(R.id.av_Template);
        // The banner stays hidden at first, and an ad is requested only when MainActivity reports
        // Play services available.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new TemplateBannerListener(this));
        if (MainActivity.isPlayServicesAvailable(getApplicationContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        this.actionBar = findViewById(R.id.ll_template_ActionBar);
        TextView titleText = findViewById(R.id.tv_template_Title);
        lightButton = findViewById(R.id.iv_template_Light);
        TextView datetimeText = findViewById(R.id.tv_template_Datetime);
        titleEdit = findViewById(R.id.et_template_Title);
        toolbar = findViewById(R.id.rl_template_Toolbar);
        ImageButton insertTimeBtn = findViewById(R.id.ib_template_toolbar_InsertTime);
        ImageButton insertDateBtn = findViewById(R.id.ib_template_toolbar_InsertDate);
        ImageButton deleteTextBtn = findViewById(R.id.ib_template_toolbar_Delete);
        ImageButton pasteBtn = findViewById(R.id.ib_template_toolbar_Paste);
        ImageButton textSizeUpBtn = findViewById(R.id.ib_template_toolbar_TextSizeUp);
        ImageButton textSizeDownBtn = findViewById(R.id.ib_template_toolbar_TextSizeDown);
        contentEdit = findViewById(R.id.et_template_Content);
        buttonsLayout = findViewById(R.id.ll_template_Buttons);
        Button cancelBtn = findViewById(R.id.btn_template_Cancel);
        Button saveBtn = findViewById(R.id.btn_template_Save);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getLong gives 0 when the extras lack "templateId", which selects insert mode.
            templateId = bundle.getLong("templateId");
        } else templateId = 0;


        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect out = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(out);
            // The height lost from the visible frame is taken as keyboard height. With a 2000 px
            // root and a 1200 px visible frame, 800 exceeds the 300 px threshold, so the keyboard
            // counts as visible.
            double heightDiff = activityRootView.getRootView().getHeight() - (out.bottom - out.top);
            // Check if height of keyboard is at least 15% of screen size
            boolean visible = heightDiff > activityRootView.getRootView().getHeight() * 0.15;
            setKeyboardVisible(visible);
        });

        lightButton.setOnClickListener((View view) -> {
            // Toggles keep-screen-on for this window only. onResume sets it again from the
            // "keepNoteLight" preference.
            keepScreenOn = !keepScreenOn;
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ImageView iv = (ImageView) view;
                iv.setColorFilter(Color.WHITE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ImageView iv = (ImageView) view;
                iv.setColorFilter(Color.LTGRAY);
            }
        });

        // The editing toolbar stays hidden until the content field gains focus, and the focus
        // listener then slides it in.
        toolbar.setVisibility(View.GONE);

        insertTimeBtn.setOnClickListener((View t) -> {
            // Formatted with Locale.ENGLISH so the digits are Latin before localizeDigits converts
            // them. The text goes in at the cursor.
            String currentTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
            if (contentEdit.getText() != null)
                contentEdit.getText().insert(contentEdit.getSelectionStart(), FormatUtils.localizeDigits(currentTime, MainActivity.digitType));
        });
        insertDateBtn.setOnClickListener((View t) -> {
            // today may return null, and then an empty string is inserted.
            DateValue dateValue = FormatUtils.today(MainActivity.calType);
            String sDate;
            if (dateValue != null)
                sDate = FormatUtils.localizeDigits(AppUtils.formatDate(dateValue.getYear(),
                        dateValue.getMonth(),
                        dateValue.getDay(),
                        getString(R.string.sep_date)),
                        MainActivity.digitType);
            else sDate = "";
            if (contentEdit.getText() != null)
                contentEdit.getText().insert(contentEdit.getSelectionStart(), sDate);
        });
        deleteTextBtn.setOnClickListener((View t) -> contentEdit.setText(""));
        pasteBtn.setOnClickListener((View v) -> {
            boolean wrongClip = false;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.getPrimaryClip() != null) {
                // Only the first clip item's text is used. A missing, empty or non-text clip shows
                // the paste-empty snackbar.
                CharSequence clipboardText = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (clipboardText != null && !clipboardText.toString().isEmpty() && contentEdit.getText() != null)
                    contentEdit.getText().insert(contentEdit.getSelectionStart(), clipboardText);
                else wrongClip = true;
            } else wrongClip = true;
            if (wrongClip)
                AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
        });
        textSizeUpBtn.setOnClickListener((View t) -> {
            // Sizes are in pixels and change in 4 px steps. Growing stops once the size is above
            // 200 and shrinking once it is below 10; for example, 198 grows to 202, and the next
            // press does nothing.
            if (contentEdit.getTextSize() > 200) return;
            float size = contentEdit.getTextSize();
            contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 4);
        });
        textSizeDownBtn.setOnClickListener((View t) -> {
            if (contentEdit.getTextSize() < 10) return;
            float size = contentEdit.getTextSize();
            contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 4);
        });
        contentEdit.addTextChangedListener(new LineSpacingWatcher(this));
        contentEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) MainActivity.animateSlideY(toolbar, true, 1);
            else MainActivity.animateSlideY(toolbar, false, 1);
        });

        //noinspection UnnecessaryLambda
        cancelBtn.setOnClickListener(v -> finish());

        saveBtn.setOnClickListener(view -> saveTemplate());

        // The header with title and edit time is only for an existing template.
        this.actionBar.setVisibility((templateId > 0) ? View.VISIBLE : View.GONE);
        if (templateId > 0) {
            NoteDatabase database = new NoteDatabase(this);
            // The stored values fill both the header and the editable fields, so onBackPressed
            // sees no change until the user edits.
            Contact contact = database.getTemplate(templateId);
            database.close();

            titleText.setText(contact.getTitle());
            datetimeText.setText(String.format(getString(R.string.note_datetime_edit),
                    FormatUtils.formatDate(contact.getEditDateTime(), MainActivity.digitType) +
                            " " + FormatUtils.formatTime(contact.getEditDateTime(), MainActivity.digitType)));
            titleEdit.setText(new SpannableString(contact.getTitle()));
            contentEdit.setText(new SpannableString(contact.getContent()));
            contentEdit.requestFocus();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read once at creation, so a change to the preference applies the next time the activity
        // opens.
        hideButtons = pref.getBoolean("noteEditHideButtons", false);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        // Keep-screen-on is cleared here as well as in onPause, so it does not stay set on the
        // window after the activity is gone.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();

        int noteFont = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("noteFontSize", 2);
        int textSize = 18;
        // Maps noteFontSize 1, 2 and 3 to 14, 18 and 22 sp, and any other value keeps 18. It runs
        // on every resume, so sizes changed with the toolbar buttons reset.
        switch (noteFont) {
            case 1:
                textSize = 14;
                break;
            case 2:
                textSize = 18;
                break;
            case 3:
                textSize = 22;
                break;
        }
        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        int textColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("noteTextColor", ResourcesCompat.getColor(getResources(), R.color.noteText, null));
        contentEdit.setTextColor(textColor);

        // Reloaded each time because onPause clears the window flag. When the preference is false,
        // only the icon tint changes.
        keepScreenOn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("keepNoteLight", false);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            lightButton.setColorFilter(Color.WHITE);
        } else {
            lightButton.setColorFilter(Color.LTGRAY);
        }
    }

}
