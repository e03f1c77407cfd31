/*
 * A settings screen for the notes widget. On creation it reads each widget preference into its
 * control, and it writes any change straight back to the default SharedPreferences. Several keys,
 * such as widgetFontSize, widgetShowLabels and widgetTextColor, are also read by WidgetService
 * with the same defaults, so the two must stay in step. Going back returns RESULT_OK with the
 * widget id. onStop calls NoteDatabase.refreshWidgets so new settings reach the widgets.
 */
package com.dalverex.simnote;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.ColorPickerDialog;

public class WidgetSettingsActivity extends AppCompatActivity {

    /**
     * Bound in onCreate; each control mirrors one preference key.
     */
    private RadioGroup fontSizeGroup;
    private RadioGroup openModeGroup;
    private CheckBox showDescCheck;
    private CheckBox showNotesCheck;
    private CheckBox showTodoCheck;
    private CheckBox starredOnlyCheck;
    private CheckBox showLabelsCheck;
    private CheckBox showDateCheck;
    private CheckBox dateLongCheck;
    private ImageButton textColorButton;
    private CheckBox backToAppCheck;


    @Override
    public void onBackPressed() {
        // Any exception while building the result falls back to the default back handling instead
        // of finishing with RESULT_OK.
        try {
            Intent intentS = getIntent();
            Bundle extras = intentS.getExtras();
            // Without extras the result still carries INVALID_APPWIDGET_ID.
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // A widget host keeps a widget placed through a configuration activity only on
            // RESULT_OK with EXTRA_APPWIDGET_ID.
            setResult(RESULT_OK, resultValue);
            // Only an intent with no action triggers the direct date view update.
            if (intentS.getAction() == null) {
                WidgetProvider.updateDateView(this);
            }
            finish();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyLanguage runs on the base context before super.onCreate, and before the layout
        // below is inflated.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_widget);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        fontSizeGroup = findViewById(R.id.rg_sett_wid_font_Size);
        openModeGroup = findViewById(R.id.rg_sett_wid_open_Mode);

        showDescCheck = findViewById(R.id.cb_sett_wid_show_NoteDesc);
        showNotesCheck = findViewById(R.id.cb_sett_wid_show_Notes);
        showTodoCheck = findViewById(R.id.cb_sett_wid_show_TodoLists);
        starredOnlyCheck = findViewById(R.id.cb_sett_wid_show_StarredOnly);
        showLabelsCheck = findViewById(R.id.cb_sett_wid_show_Labels);
        showDateCheck = findViewById(R.id.cb_sett_wid_show_Date);
        dateLongCheck = findViewById(R.id.cb_sett_wid_show_date_Long);
        textColorButton = findViewById(R.id.ib_sett_wid_text_Color);
        backToAppCheck = findViewById(R.id.cb_sett_wid_BackToApp);

        // Settings are loaded before any listener is attached, so the initial check and setChecked
        // calls write nothing back to the preferences.
        loadSettings();

        fontSizeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences prefs;
            int fontSize;
            // Maps the checked button to the level stored under widgetFontSize: Small 1, Medium 2,
            // Large 3. Any other id, such as -1 when the group is cleared, returns without saving.
            switch (checkedId) {
                case R.id.rb_sett_wid_font_size_Small:
                    fontSize = 1;
                    break;
                case R.id.rb_sett_wid_font_size_Medium:
                    fontSize = 2;
                    break;
                case R.id.rb_sett_wid_font_size_Large:
                    fontSize = 3;
                    break;
                default:
                    return;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putInt("widgetFontSize", fontSize).apply();
        });

        openModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences prefs;
            int openMode;
            // View is stored as 0 and Edit as 1 under widgetOpenMode; any other id saves nothing.
            switch (checkedId) {
                case R.id.rb_sett_wid_open_mode_View:
                    openMode = 0;
                    break;
                case R.id.rb_sett_wid_open_mode_Edit:
                    openMode = 1;
                    break;
                default:
                    return;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putInt("widgetOpenMode", openMode).apply();
        });

        // Each checkbox writes its state to its own key at once; apply commits the write
        // asynchronously.
        showDescCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetShowNoteDesc", isChecked).apply());

        showNotesCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetShowNotes", isChecked).apply());

        showTodoCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetShowTodoLists", isChecked).apply());

        starredOnlyCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetStarredOnly", isChecked).apply());

        showLabelsCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetShowLabels", isChecked).apply());

        showDateCheck.setOnCheckedChangeListener((button, isChecked) -> {
            // The long-date option is enabled and disabled together with the show-date checkbox,
            // and its own stored value is left unchanged.
            dateLongCheck.setEnabled(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetShowDate", isChecked).apply();
        });

        dateLongCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetDateLong", isChecked).apply());

        textColorButton.setOnClickListener(view -> {
            // The picker opens at the saved color, or at the widgetText resource if none is saved.
            // A pick tints the button and stores the new color.
            Dialog dialog = new ColorPickerDialog(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("widgetTextColor", ResourcesCompat.getColor(getResources(), R.color.widgetText, null)), color -> {
                textColorButton.setColorFilter(color);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("widgetTextColor", color).apply();
            });
            // The custom window animation is set only when the dialog has a window with
            // attributes.
            if (dialog.getWindow() != null && dialog.getWindow().getAttributes() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
            }
            dialog.show();
        });

        backToAppCheck.setOnCheckedChangeListener((button, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("widgetBackToApp", isChecked).apply());

        findViewById(R.id.btn_sett_wid_About).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), AboutActivity.class)));
    }

    @Override
    protected void onStop() {
        // The refresh runs on every stop, so changes reach the widgets even when the screen is
        // left without pressing back.
        NoteDatabase.refreshWidgets(getApplicationContext());
        super.onStop();
    }


    private void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A stored level other than 1, 2 or 3 leaves every radio button unchecked; the same holds
        // for open modes other than 0 and 1 below.
        int fontSize = prefs.getInt("widgetFontSize", 2);
        switch (fontSize) {
            case 1: // small
                fontSizeGroup.check(R.id.rb_sett_wid_font_size_Small);
                break;
            case 2: // medium
                fontSizeGroup.check(R.id.rb_sett_wid_font_size_Medium);
                break;
            case 3: // large
                fontSizeGroup.check(R.id.rb_sett_wid_font_size_Large);
                break;
        }

        int openMode = prefs.getInt("widgetOpenMode", 0);
        switch (openMode) {
            case 0: //view
                openModeGroup.check(R.id.rb_sett_wid_open_mode_View);
                break;
            case 1: // edit
                openModeGroup.check(R.id.rb_sett_wid_open_mode_Edit);
                break;
        }

        showDescCheck.setChecked(prefs.getBoolean("widgetShowNoteDesc", true));
        showNotesCheck.setChecked(prefs.getBoolean("widgetShowNotes", false));
        showTodoCheck.setChecked(prefs.getBoolean("widgetShowTodoLists", true));
        starredOnlyCheck.setChecked(prefs.getBoolean("widgetStarredOnly", false));
        showLabelsCheck.setChecked(prefs.getBoolean("widgetShowLabels", true));
        // widgetShowDate and widgetDateLong both default to true.
        showDateCheck.setChecked(prefs.getBoolean("widgetShowDate", true));
        dateLongCheck.setChecked(prefs.getBoolean("widgetDateLong", true));
        // Applies the same enabling rule as the show-date listener, which is not attached yet at
        // this point.
        dateLongCheck.setEnabled(showDateCheck.isChecked());
        // Tints the color button with the stored color, or with the widgetText resource if none is
        // stored.
        textColorButton.setColorFilter(prefs.getInt("widgetTextColor", ResourcesCompat.getColor(getResources(), R.color.widgetText, null)));
        backToAppCheck.setChecked(prefs.getBoolean("widgetBackToApp", false));
    }
}
