/*
 * Binds a settings screen to the default SharedPreferences. onCreate looks up every widget, then
 * loadPreferences copies the stored values into checkboxes, radio groups, buttons and fields, and
 * only after that are the listeners attached, so restoring the UI writes nothing back. Most
 * listeners write their key at once with apply(), and several also copy the value into static
 * fields on MainActivity. The two day-count fields are checked and saved only when Back is
 * pressed, and Back is refused while a lock option is on with no password. Changing the app
 * language relaunches the activity, onDestroy clears the password flag when no password was set,
 * and onStop refreshes the widgets.
 */
package com.dalverex.simnote;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.SetPasswordDialog;
import com.dalverex.simnote.dialogs.ColorPickerDialog;
import com.dalverex.simnote.utils.FingerprintAuthHelper;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.FormatUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Widget references are held as fields so that loadPreferences, the listeners and the lifecycle
 * methods can all reach them. Every field is assigned in onCreate before loadPreferences runs, so
 * any code that touches them earlier would see null.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Each group offers several exclusive values. loadPreferences maps every stored value to one
     * button id, and the group's listener maps the id back to the value. Adding an option
     * therefore means editing both switch statements as well as the layout.
     */
    private RadioGroup appLangGroup, calendarTypeGroup, digitTypeGroup, dateFormatGroup, drawerTypeGroup,
            sortTypeGroup, sortOrderGroup, listFontSizeGroup, noteFontSizeGroup,
            backgroundColorGroup, newNoteTypeGroup, cursorPosGroup, doubleTapActionGroup,
            speechLangGroup, alarmRepeatGroup;
    /**
     * Most boxes mirror one boolean key. Some also gate others: password gates the set-password
     * button and the fingerprint box, trash auto-empty gates its days field and report box,
     * auto-delete gates its four dependents, current-tab date gates the long-date box, alarm sound
     * gates the picker, and alarm light gates its color button.
     */
    private CheckBox showSecondDateCheck, showThirdDateCheck, showAlarmsCheck, alarmClickCloseCheck, openTodayCheck,
            showNoteDescCheck, showNoteDateCheck, showNoteThumbCheck, showNoteLabelsCheck,
            uniqueTitlesCheck, showTextLinesCheck, passwordCheck, fingerPrintCheck,
            noteViewSwipeCheck, keepLightCheck,
            hidePicCheck, hideButtonsCheck, useCropperCheck, doubleTapEditCheck, useTrashCheck,
            trashAutoEmptyCheck, trashEmptyReportCheck,
            autoDeleteCheck, autoDeleteArchiveCheck, autoDeleteNotDoneCheck, autoDeleteReportCheck,
            currentTabDateCheck, currentTabDateLongCheck,
            alarmSoundCheck, alarmLightCheck, alarmBackToAppCheck, restoreLastTabCheck;
    /**
     * The alarm buttons show times as two-digit hour, colon, two-digit minute in localized digits.
     * Their text is parsed back when a time picker opens, so that exact layout must be kept.
     */
    private Button setPasswordButton, alarmStartButton, alarmEndButton;
    /**
     * Each image button shows its current color through setColorFilter and opens a
     * ColorPickerDialog seeded with the stored color.
     */
    private ImageButton noteTextColorButton, alarmLightColorButton, backgroundColorButton;
    /**
     * Shows the title of the chosen alarm sound and opens a list of notification and alarm sounds
     * to choose from.
     */
    private Button alarmSoundPickerButton;
    /**
     * The day counts are held only as text here. They are parsed and stored in onBackPressed, and
     * only when their option is checked.
     */
    private EditText trashAutoEmptyDaysField, autoDeleteDaysField;
    /**
     * Decoded password kept in memory. An empty string means none has been set, and onBackPressed,
     * the password listener and onDestroy all test for that case. The value changes only when the
     * set-password dialog returns a new password.
     */
    private String passwordText = "";

    /**
     * Relaunches this screen after a language change. It sets the static
     * MainActivity.recreateOnResume flag, reapplies the language to the base context, then
     * finishes and restarts with the same intent. The new instance runs onCreate again, so it
     * reinflates the layout and reloads every stored value.
     */
    private void restartActivity() {
        MainActivity.recreateOnResume = true;
        MainActivity.applyLanguage(getBaseContext());

        Intent intent = getIntent();
        // NO_ANIMATION together with the overridePendingTransition calls after both finish and
        // startActivity makes the old and new instances fade instead of sliding with the default
        // transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Turns "HH:mm" text into minutes since midnight by parsing characters 0–1 as hours and 3–4 as
     * minutes. For example, "07:30" gives 7*60+30 = 450. The separator at index 2 is not checked.
     * Text shorter than five characters throws StringIndexOutOfBoundsException, and non-digit
     * characters throw NumberFormatException.
     */
    public static int timeToMinutes(String time) {

        return (Integer.parseInt(time.substring(0, 2)) * 60) + Integer.parseInt(time.substring(3, 5));
    }

    /**
     * Copies each stored setting into its widget, using a default for any key never written. A
     * switch with no default case leaves its group with no button checked when the stored value is
     * unknown. This must run after the fields are bound and before the listeners are attached,
     * otherwise every check() and setChecked() here would write back and the language and calendar
     * listeners would open dialogs.
     */
    private void loadPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int defCalType, defDigitType;
        // The language picks the defaults for calendar type and digit type, and those defaults
        // apply only when the keys were never stored. "fa" gives 1 and 1, "en" gives 2 and 2, and
        // "ar" gives 3 and 3. Any other value checks no language button and falls back to 1 and 1.
        // The comparison is done in lower case, so "EN" still selects English.
        String appLang = sharedPreferences.getString("appLang", "fa");
        if (appLang == null)
            appLang = "fa";
        switch (appLang.toLowerCase(Locale.ENGLISH)) {
            case "fa":
                appLangGroup.check(R.id.rb_sett_app_lang_Persian);
                defCalType = 1;
                defDigitType = 1;
                break;
            case "en":
                appLangGroup.check(R.id.rb_sett_app_lang_English);
                defCalType = 2;
                defDigitType = 2;
                break;
            case "ar":
                appLangGroup.check(R.id.rb_sett_app_lang_Arabic);
                defCalType = 3;
                defDigitType = 3;
                break;
            default:
                defCalType = 1;
                defDigitType = 1;
                break;
        }

        // Calendar and digit types use the codes 1, 2 and 3, in the same order as the Persian,
        // English and Arabic buttons. A stored number outside 1..3 leaves the group unchecked.
        int calType = sharedPreferences.getInt("calType", defCalType);
        switch (calType) {
            case 1:
                calendarTypeGroup.check(R.id.rb_sett_calendar_type_Persian);
                break;
            case 2:
                calendarTypeGroup.check(R.id.rb_sett_calendar_type_English);
                break;
            case 3:
                calendarTypeGroup.check(R.id.rb_sett_calendar_type_Arabic);
                break;
        }

        int digitType = sharedPreferences.getInt("digitType", defDigitType);
        switch (digitType) {
            case 1:
                digitTypeGroup.check(R.id.rb_sett_digit_type_Persian);
                break;
            case 2:
                digitTypeGroup.check(R.id.rb_sett_digit_type_English);
                break;
            case 3:
                digitTypeGroup.check(R.id.rb_sett_digit_type_Arabic);
                break;
        }

        // The date-format codes give the order of year, month and day, for example "DMY" for day,
        // month, year. The listener writes the same three strings to preferences and to
        // MainActivity.dateFormat.
        String dateFormat = sharedPreferences.getString("dateFormat", "YMD");
        if (dateFormat == null)
            dateFormat = "YMD";
        switch (dateFormat) {
            case "YMD":
                dateFormatGroup.check(R.id.rb_sett_date_format_YYYYMMDD);
                break;
            case "DMY":
                dateFormatGroup.check(R.id.rb_sett_date_format_DDMMYYYY);
                break;
            case "MDY":
                dateFormatGroup.check(R.id.rb_sett_date_format_MMDDYYYY);
                break;
        }

        // The drawer type is stored as one of two constant strings, and the drawer listener writes
        // exactly these strings.
        String drawerViewType = sharedPreferences.getString("drawerViewType", "NAV_VIEW_TYPE_CALENDAR");
        if (drawerViewType == null)
            drawerViewType = "NAV_VIEW_TYPE_CALENDAR";
        switch (drawerViewType) {
            case "NAV_VIEW_TYPE_MENU":
                drawerTypeGroup.check(R.id.rb_sett_drawer_type_Menu);
                break;
            case "NAV_VIEW_TYPE_CALENDAR":
                drawerTypeGroup.check(R.id.rb_sett_drawer_type_Calendar);
                break;
        }

        // The calendar-drawer toggles all default to on when never stored.
        showSecondDateCheck.setChecked(sharedPreferences.getBoolean("calendarShowSecondDate", true));
        showThirdDateCheck.setChecked(sharedPreferences.getBoolean("calendarShowThirdDate", true));
        showAlarmsCheck.setChecked(sharedPreferences.getBoolean("calendarAlarmsShow", true));
        alarmClickCloseCheck.setChecked(sharedPreferences.getBoolean("calendarAlarmsClickClose", true));
        openTodayCheck.setChecked(sharedPreferences.getBoolean("calendarOpenToday", true));

        // The stored sort keys are lower-case words. The Labels button uses "label" and the Pic
        // button uses "pic", and the sort listener must keep writing the same strings for these
        // cases to match.
        String sortType = sharedPreferences.getString("sortTypeMain", "creation");
        if (sortType == null)
            sortType = "creation";
        switch (sortType) {
            case "creation":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Creation);
                break;
            case "modification":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Modification);
                break;
            case "title":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Title);
                break;
            case "color":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Color);
                break;
            case "alarm":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Alarm);
                break;
            case "template":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Template);
                break;
            case "label":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Labels);
                break;
            case "pic":
                sortTypeGroup.check(R.id.rb_sett_sort_type_Pic);
                break;
        }

        String sortOrder = sharedPreferences.getString("sortOrder", "DESC");
        if (sortOrder == null)
            sortOrder = "DESC";
        switch (sortOrder) {
            case "DESC":
                sortOrderGroup.check(R.id.rb_sett_sort_order_Descending);
                break;
            case "ASC":
                sortOrderGroup.check(R.id.rb_sett_sort_order_Ascending);
                break;
        }

        // Font-size codes are 1 for small, 2 for medium and 3 for large, with medium as the
        // default. The same scheme is used for list cards and for note text.
        int cardFontSize = sharedPreferences.getInt("cardFontSize", 2);
        switch (cardFontSize) {
            case 1:
                listFontSizeGroup.check(R.id.rb_sett_font_list_Small);
                break;
            case 2:
                listFontSizeGroup.check(R.id.rb_sett_font_list_Medium);
                break;
            case 3:
                listFontSizeGroup.check(R.id.rb_sett_font_list_Large);
                break;
        }

        int noteFontSize = sharedPreferences.getInt("noteFontSize", 2);
        switch (noteFontSize) {
            case 1:
                noteFontSizeGroup.check(R.id.rb_sett_font_note_Small);
                break;
            case 2:
                noteFontSizeGroup.check(R.id.rb_sett_font_note_Medium);
                break;
            case 3:
                noteFontSizeGroup.check(R.id.rb_sett_font_note_Large);
                break;
        }

        showNoteDescCheck.setChecked(sharedPreferences.getBoolean("showNoteDesc", true));
        showNoteDateCheck.setChecked(sharedPreferences.getBoolean("showNoteDate", true));
        showNoteThumbCheck.setChecked(sharedPreferences.getBoolean("showNoteThumb", true));
        showNoteLabelsCheck.setChecked(sharedPreferences.getBoolean("showNoteLabels", true));
        uniqueTitlesCheck.setChecked(sharedPreferences.getBoolean("uniqueTitles", true));
        showTextLinesCheck.setChecked(sharedPreferences.getBoolean("showTextLines", true));
        passwordCheck.setChecked(sharedPreferences.getBoolean("passwordEnabled", false));
        // The password is stored as Base64 of its UTF-8 bytes. Decoding here reverses what the
        // set-password callback writes. An empty stored value decodes to an empty string, which
        // means no password.
        String encodedPassword = sharedPreferences.getString("passwordText", "");
        if (encodedPassword == null)
            encodedPassword = "";
        try {
            passwordText = new String(Base64.decode(encodedPassword.getBytes(), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is reached only
            // if the platform lacks it.
            passwordText = "";
        }
        // The set-password button works only while the password option is checked.
        setPasswordButton.setEnabled(passwordCheck.isChecked());
        fingerPrintCheck.setChecked(sharedPreferences.getBoolean("fingerPrintEnabled", false));
        // The fingerprint box is enabled only on API 23 (M) or later, when
        // FingerprintAuthHelper.isAvailable reports true, and while the password box is checked.
        // The version test comes first, so the helper is never called on older systems. The box's
        // checked state is restored above regardless, so a stored true can appear in a disabled
        // box.
        fingerPrintCheck.setEnabled((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FingerprintAuthHelper.isAvailable(getApplicationContext()) : false) && passwordCheck.isChecked());
        noteViewSwipeCheck.setChecked(sharedPreferences.getBoolean("noteViewSwipe", true));

        // When no note text color was ever chosen, the default comes from the R.color.noteText
        // resource.
        noteTextColorButton.setColorFilter(sharedPreferences.getInt("noteTextColor",
                ResourcesCompat.getColor(getResources(), R.color.noteText, null)));

        // backgroundColor 0 means relative and 1 means a custom color read from
        // "backgroundColorColor", which defaults to white. The picker button is enabled only for
        // custom. Its tint is set whatever the mode, so switching to custom already shows the
        // stored color.
        int backgroundColor = sharedPreferences.getInt("backgroundColor", 0);
        switch (backgroundColor) {
            case 0:
                backgroundColorButton.setEnabled(false);
                backgroundColorGroup.check(R.id.rb_sett_background_color_Relative);
                break;
            case 1:
                backgroundColorButton.setEnabled(true);
                backgroundColorGroup.check(R.id.rb_sett_background_color_Custom);
                break;
        }
        backgroundColorButton.setColorFilter(sharedPreferences.getInt("backgroundColorColor", Color.WHITE));
        keepLightCheck.setChecked(sharedPreferences.getBoolean("keepNoteLight", false));

        // viewDoubleTapAction 1 opens full screen, which is the default, and 2 opens the editor.
        int doubleTapAction = sharedPreferences.getInt("viewDoubleTapAction", 1);
        switch (doubleTapAction) {
            case 1:
                doubleTapActionGroup.check(R.id.rb_sett_view_doubletap_action_FullScreen);
                break;
            case 2:
                doubleTapActionGroup.check(R.id.rb_sett_view_doubletap_action_Edit);
                break;
        }

        int newNoteType = sharedPreferences.getInt("noteNewType", 0);
        switch (newNoteType) {
            case 0:
                newNoteTypeGroup.check(R.id.rb_sett_new_note_type_Tab);
                break;
            case 1:
                newNoteTypeGroup.check(R.id.rb_sett_new_note_type_Todo);
                break;
            case 2:
                newNoteTypeGroup.check(R.id.rb_sett_new_note_type_Note);
                break;
        }

        int cursorPos = sharedPreferences.getInt("noteEditCursorPos", 1);
        switch (cursorPos) {
            case 0:
                cursorPosGroup.check(R.id.rb_sett_note_edit_CursorPosStart);
                break;
            case 1:
                cursorPosGroup.check(R.id.rb_sett_note_edit_CursorPosEnd);
                break;
        }

        hidePicCheck.setChecked(sharedPreferences.getBoolean("noteEditHidePic", true));
        hideButtonsCheck.setChecked(sharedPreferences.getBoolean("noteEditHideButtons", false));
        useCropperCheck.setChecked(sharedPreferences.getBoolean("cropEnabled", true));
        doubleTapEditCheck.setChecked(sharedPreferences.getBoolean("doubleTapEdit", false));
        useTrashCheck.setChecked(sharedPreferences.getBoolean("trashEnabled", true));
        trashAutoEmptyCheck.setChecked(sharedPreferences.getBoolean("trashAutoEmpty", false));
        // The days field shows the stored count even while disabled. Auto-empty defaults to 90
        // days and auto-delete to 30. Typing in the field writes nothing until Back passes
        // validation.
        trashAutoEmptyDaysField.setText(String.valueOf(sharedPreferences.getInt("trashAutoEmptyDays", 90)));
        trashAutoEmptyDaysField.setEnabled(trashAutoEmptyCheck.isChecked());
        trashEmptyReportCheck.setChecked(sharedPreferences.getBoolean("trashEmptyReport", false));
        trashEmptyReportCheck.setEnabled(trashAutoEmptyCheck.isChecked());
        autoDeleteCheck.setChecked(sharedPreferences.getBoolean("autoDelete", false));
        autoDeleteDaysField.setText(String.valueOf(sharedPreferences.getInt("autoDeleteDays", 30)));
        autoDeleteDaysField.setEnabled(autoDeleteCheck.isChecked());
        autoDeleteArchiveCheck.setChecked(sharedPreferences.getBoolean("autoDeleteArchive", false));
        autoDeleteArchiveCheck.setEnabled(autoDeleteCheck.isChecked());
        autoDeleteNotDoneCheck.setChecked(sharedPreferences.getBoolean("autoDeleteNotDone", false));
        autoDeleteNotDoneCheck.setEnabled(autoDeleteCheck.isChecked());
        autoDeleteReportCheck.setChecked(sharedPreferences.getBoolean("autoDeleteReport", false));
        autoDeleteReportCheck.setEnabled(autoDeleteCheck.isChecked());
        // The long-date option is usable only while the current-tab date option is checked.
        currentTabDateCheck.setChecked(sharedPreferences.getBoolean("currentTabDate", true));
        currentTabDateLongCheck.setChecked(sharedPreferences.getBoolean("currentTabDateLong", true));
        currentTabDateLongCheck.setEnabled(currentTabDateCheck.isChecked());

        // Only "fa" selects Persian. Any other stored value, including "def" written by the speech
        // listener, selects Default.
        String speechLang = sharedPreferences.getString("speechLang", "fa");
        if (speechLang == null)
            speechLang = "fa";
        if ("fa".equals(speechLang))
            speechLangGroup.check(R.id.rb_sett_speech_lang_Persian);
        else
            speechLangGroup.check(R.id.rb_sett_speech_lang_Default);

        // The alarm window is stored as minutes since midnight. The defaults 420 and 1080 display
        // as 07:00 and 18:00 through minutesToTime.
        alarmStartButton.setText(minutesToTime(sharedPreferences.getInt("alarmStart", 420)));
        alarmEndButton.setText(minutesToTime(sharedPreferences.getInt("alarmEnd", 1080)));
        alarmSoundCheck.setChecked(sharedPreferences.getBoolean("alarmSound", false));
        // The sound URI defaults to AppUtils.defaultRingtoneUri. RingtoneManager.getRingtone can
        // return null when the URI cannot be resolved, and the button then shows empty text.
        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                Uri.parse(sharedPreferences.getString("alarmSoundUri", AppUtils.defaultRingtoneUri(this))));
        alarmSoundPickerButton.setText(ringtone != null ? ringtone.getTitle(getApplicationContext()) : "");
        alarmSoundPickerButton.setEnabled(alarmSoundCheck.isChecked());
        alarmLightCheck.setChecked(sharedPreferences.getBoolean("alarmLight", true));
        // The alarm light color defaults to the colorPrimary resource, and its button is enabled
        // only while the light option is checked.
        alarmLightColorButton.setColorFilter(sharedPreferences.getInt("alarmLightColor",
                ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)));
        alarmLightColorButton.setEnabled(alarmLightCheck.isChecked());
        alarmBackToAppCheck.setChecked(sharedPreferences.getBoolean("alarmBackToApp", false));
        restoreLastTabCheck.setChecked(sharedPreferences.getBoolean("restoreLastTab", true));

        // The repeat interval is stored as a long in milliseconds and compared with the
        // AlarmManager constants for one hour, half an hour and fifteen minutes. Any other stored
        // value leaves no repeat button checked.
        long repeat = sharedPreferences.getLong("alarmInterval", AlarmManager.INTERVAL_HOUR);
        if (repeat == AlarmManager.INTERVAL_HOUR)
            alarmRepeatGroup.check(R.id.rb_sett_alarm_repeat_Hour);
        else if (repeat == AlarmManager.INTERVAL_HALF_HOUR)
            alarmRepeatGroup.check(R.id.rb_sett_alarm_repeat_HalfHour);
        else if (repeat == AlarmManager.INTERVAL_FIFTEEN_MINUTES)
            alarmRepeatGroup.check(R.id.rb_sett_alarm_repeat_QuarterHour);

    }

    /**
     * Shown when the password option is switched on while a password already exists. The dialog
     * cannot be cancelled, so one of its buttons must be used. Neutral just closes it. Positive
     * clicks the set-password button, which opens the password dialog with the current password as
     * if the user had tapped it.
     */
    private void showPasswordWarning() {

        AlertDialog.Builder abuilder = new AlertDialog.Builder(SettingsActivity.this);
        abuilder.setTitle(R.string.msg_warning);
        abuilder.setMessage(R.string.msg_password_exists);
        abuilder.setIcon(android.R.drawable.stat_sys_warning);
        abuilder.setCancelable(false);
        abuilder.setNeutralButton(R.string.msg_understood, (dialog, which) -> dialog.dismiss());
        abuilder.setPositiveButton(R.string.sett_password, (dialog, which) -> {
            setPasswordButton.performClick();
            dialog.dismiss();
        });
        abuilder.create().show();
    }

    /**
     * Returns whether str parses as a base-10 int through Integer.parseInt. "30" and "-5" give
     * true; "", "3.5" and "3000000000" give false, the last because it overflows int.
     * onBackPressed uses it so that its later parseInt calls cannot throw.
     */
    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Formats minutes since midnight as zero-padded "HH:mm" using ASCII digits under
     * Locale.ENGLISH, then converts the digits with localizeDigits for the current
     * MainActivity.digitType. For example, 450 becomes "07:30" before conversion. The hour is not
     * wrapped, so 1500 would give "25:00". Values produced by the time pickers stay within
     * 0..1439.
     */
    public static String minutesToTime(int minutes) {

        return FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60),
                MainActivity.digitType);
    }

    /**
     * Back checks the screen before leaving. Three checks run in order, and each one that fails
     * shows a Snackbar and returns, keeping the screen open: a lock with no password, bad
     * auto-delete days, then bad trash days. Day counts are written only for options that are
     * checked, so text in a disabled field is dropped.
     */
    @Override
    public void onBackPressed() {

        // A checked fingerprint box alone also needs a password, so either box triggers this
        // check.
        if ((passwordCheck.isChecked() || fingerPrintCheck.isChecked()) && passwordText.isEmpty()) {
            AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.sett_password_empty, Snackbar.LENGTH_LONG);
            return;
        }

        if (autoDeleteCheck.isChecked()) {
            // On bad text the field gets focus and its whole content is selected, so the user can
            // type over it straight away.
            if (autoDeleteDaysField.getText().toString().isEmpty() ||
                    !isInteger(autoDeleteDaysField.getText().toString())) {
                autoDeleteDaysField.requestFocus();
                autoDeleteDaysField.selectAll();
                AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.sett_days_error, Snackbar.LENGTH_LONG);
                return;
            }

            // Any parseable int is stored as typed, so "0" and negative counts pass and are saved.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("autoDeleteDays", Integer.parseInt(autoDeleteDaysField.getText().toString())).apply();
        }

        if (trashAutoEmptyCheck.isChecked()) {
            if (trashAutoEmptyDaysField.getText().toString().isEmpty() ||
                    !isInteger(trashAutoEmptyDaysField.getText().toString())) {
                trashAutoEmptyDaysField.requestFocus();
                trashAutoEmptyDaysField.selectAll();
                AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.sett_days_error, Snackbar.LENGTH_LONG);
                return;
            }

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("trashAutoEmptyDays", Integer.parseInt(trashAutoEmptyDaysField.getText().toString())).apply();
        }

        // Reached only after every check passes, and this is what finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated, so the views below are
        // created after the language call.
        MainActivity.applyLanguage(getBaseContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The screen runs without an action bar and hides it whenever one is supplied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Every widget field is bound here. This block must stay before loadPreferences, which
        // uses all of these fields.
        appLangGroup = findViewById(R.id.rg_sett_app_Lang);
        calendarTypeGroup = findViewById(R.id.rg_sett_calendar_Type);
        digitTypeGroup = findViewById(R.id.rg_sett_digit_Type);
        dateFormatGroup = findViewById(R.id.rg_sett_date_Format);
        drawerTypeGroup = findViewById(R.id.rg_sett_drawer_type);
        showSecondDateCheck = findViewById(R.id.cb_sett_calendar_grid_ShowSecondCalendar);
        showThirdDateCheck = findViewById(R.id.cb_sett_calendar_grid_ShowThirdCalendar);
        showAlarmsCheck = findViewById(R.id.cb_sett_calendar_grid_ShowAlarms);
        alarmClickCloseCheck = findViewById(R.id.cb_sett_calendar_grid_AlarmClickClose);
        openTodayCheck = findViewById(R.id.cb_sett_calendar_grid_OpenToday);
        sortTypeGroup = findViewById(R.id.rg_sett_sort_Type);
        sortOrderGroup = findViewById(R.id.rg_sett_sort_Order);
        listFontSizeGroup = findViewById(R.id.rg_sett_font_List);
        noteFontSizeGroup = findViewById(R.id.rg_sett_font_Note);
        showNoteDescCheck = findViewById(R.id.cb_sett_show_NoteDesc);
        showNoteDateCheck = findViewById(R.id.cb_sett_show_NoteDate);
        showNoteThumbCheck = findViewById(R.id.cb_sett_show_NoteThumb);
        showNoteLabelsCheck = findViewById(R.id.cb_sett_show_Labels);
        uniqueTitlesCheck = findViewById(R.id.cb_sett_UniqueTitles);
        showTextLinesCheck = findViewById(R.id.cb_sett_ShowTextLines);
        passwordCheck = findViewById(R.id.cb_sett_Password);
        setPasswordButton = findViewById(R.id.btn_sett_SetPassword);
        fingerPrintCheck = findViewById(R.id.cb_sett_FingerPrint);
        noteViewSwipeCheck = findViewById(R.id.cb_sett_Swipe);
        noteTextColorButton = findViewById(R.id.ib_sett_note_text_Color);
        backgroundColorGroup = findViewById(R.id.rg_sett_background_Color);
        backgroundColorButton = findViewById(R.id.ib_sett_background_color_Color);
        keepLightCheck = findViewById(R.id.cb_sett_Light);
        doubleTapActionGroup = findViewById(R.id.rg_sett_view_doubletap_Action);
        newNoteTypeGroup = findViewById(R.id.rg_sett_new_note_Type);
        cursorPosGroup = findViewById(R.id.rg_sett_note_edit_CursorPos);
        hidePicCheck = findViewById(R.id.cb_sett_EditHidePic);
        hideButtonsCheck = findViewById(R.id.cb_sett_EditHideButtons);
        useCropperCheck = findViewById(R.id.cb_sett_EditUseCropper);
        doubleTapEditCheck = findViewById(R.id.cb_sett_DoubleTap);
        useTrashCheck = findViewById(R.id.cb_sett_UseTrash);
        trashAutoEmptyCheck = findViewById(R.id.cb_sett_TrashAutoEmpty);
        trashAutoEmptyDaysField = findViewById(R.id.et_sett_trashautoempty_Days);
        trashEmptyReportCheck = findViewById(R.id.cb_sett_trashempty_Report);
        autoDeleteCheck = findViewById(R.id.cb_sett_AutoDelete);
        autoDeleteDaysField = findViewById(R.id.et_sett_autodelete_Days);
        autoDeleteArchiveCheck = findViewById(R.id.cb_sett_autodelete_Archive);
        autoDeleteNotDoneCheck = findViewById(R.id.cb_sett_autodelete_NotDone);
        autoDeleteReportCheck = findViewById(R.id.cb_sett_autodelete_Report);
        currentTabDateCheck = findViewById(R.id.cb_sett_current_tab_Date);
        currentTabDateLongCheck = findViewById(R.id.cb_sett_current_tab_date_Long);
        speechLangGroup = findViewById(R.id.rg_sett_speech_Lang);
        alarmStartButton = findViewById(R.id.btn_sett_alarm_time_From);
        alarmEndButton = findViewById(R.id.btn_sett_alarm_time_To);
        alarmSoundCheck = findViewById(R.id.cb_sett_alarm_Sound);
        alarmSoundPickerButton = findViewById(R.id.btn_sett_alarm_sound_Picker);
        alarmLightCheck = findViewById(R.id.cb_sett_alarm_Light);
        alarmLightColorButton = findViewById(R.id.ib_sett_alarm_light_Color);
        alarmRepeatGroup = findViewById(R.id.rg_sett_alarm_Repeat);
        alarmBackToAppCheck = findViewById(R.id.cb_sett_alarm_BackToApp);
        restoreLastTabCheck = findViewById(R.id.cb_sett_restore_LastTab);

        // Loads the stored values while no listeners are attached, so filling the UI triggers no
        // writes and no dialogs.
        loadPreferences();

        // Stores the chosen language code, then opens a dialog that cannot be cancelled and asks
        // whether the digit type should follow the language. Both of its buttons end in
        // restartActivity, so any language change relaunches the screen.
        appLangGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_app_lang_Persian:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("appLang", "fa").apply();
                    break;
                case R.id.rb_sett_app_lang_English:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("appLang", "en").apply();
                    break;
                case R.id.rb_sett_app_lang_Arabic:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("appLang", "ar").apply();
                    break;
            }

            AlertDialog.Builder abuilder = new AlertDialog.Builder(SettingsActivity.this);
            abuilder.setMessage(R.string.sett_auto_digit_type);
            abuilder.setCancelable(false);
            abuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
                restartActivity();
                dialog.dismiss();
            });
            // Checking the matching digit button fires the digit-type listener, which stores
            // digitType and updates MainActivity.digitType before the restart. For example,
            // choosing Arabic and answering yes stores appLang "ar" and digitType 3.
            abuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                switch (checkedId) {
                    case R.id.rb_sett_app_lang_Persian:
                        digitTypeGroup.check(R.id.rb_sett_digit_type_Persian);
                        break;
                    case R.id.rb_sett_app_lang_English:
                        digitTypeGroup.check(R.id.rb_sett_digit_type_English);
                        break;
                    case R.id.rb_sett_app_lang_Arabic:
                        digitTypeGroup.check(R.id.rb_sett_digit_type_Arabic);
                        break;
                }
                restartActivity();

                dialog.dismiss();
            });
            abuilder.create().show();
        });

        // Reads the previously stored calendar type (default 1), then stores the new one and
        // updates MainActivity.calType right away. A confirmation appears only when the value
        // actually changed. Yes keeps the new type; No writes the old value back and re-checks its
        // button.
        calendarTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final int beforeCalType = sharedPreferences.getInt("calType", 1);
            int calType = 1;
            switch (checkedId) {
                case R.id.rb_sett_calendar_type_Persian:
                    MainActivity.calType = 1;
                    calType = 1;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("calType", calType).apply();
                    break;
                case R.id.rb_sett_calendar_type_English:
                    MainActivity.calType = 2;
                    calType = 2;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("calType", calType).apply();
                    break;
                case R.id.rb_sett_calendar_type_Arabic:
                    MainActivity.calType = 3;
                    calType = 3;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("calType", calType).apply();
                    break;
            }
            if (calType != beforeCalType) {
                AlertDialog.Builder abuilder = new AlertDialog.Builder(SettingsActivity.this);
                abuilder.setTitle(R.string.msg_warning);
                abuilder.setMessage(R.string.msg_cal_type_confirm);
                abuilder.setCancelable(false);
                abuilder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("calType", beforeCalType).apply();
                    // Re-checking the old button runs this listener again. That second run finds
                    // the stored value already equal to the old type, writes it and
                    // MainActivity.calType once more, and shows no dialog because calType equals
                    // beforeCalType. For example, after 1 becomes 2 and No is pressed, preferences
                    // hold 1 and only one dialog is ever shown.
                    switch (beforeCalType) {
                        case 1:
                            ((RadioButton) findViewById(R.id.rb_sett_calendar_type_Persian)).setChecked(true);
                            break;
                        case 2:
                            ((RadioButton) findViewById(R.id.rb_sett_calendar_type_English)).setChecked(true);
                            break;
                        case 3:
                            ((RadioButton) findViewById(R.id.rb_sett_calendar_type_Arabic)).setChecked(true);
                            break;
                    }
                    dialog.dismiss();
                });

                abuilder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> dialog.dismiss());
                abuilder.create().show();
            }
        });

        ((RadioButton) findViewById(R.id.rb_sett_digit_type_Persian)).setText(FormatUtils.localizeDigits(getString(R.string.sett_digit_type_persian), (byte) 1));
        ((RadioButton) findViewById(R.id.rb_sett_digit_type_English)).setText(FormatUtils.localizeDigits(getString(R.string.sett_digit_type_english), (byte) 2));
        ((RadioButton) findViewById(R.id.rb_sett_digit_type_Arabic)).setText(FormatUtils.localizeDigits(getString(R.string.sett_digit_type_arabic), (byte) 3));

        // The three digit-type labels just above are each run through localizeDigits with their
        // own code (1, 2 or 3), so each option shows the digits it selects. This listener stores
        // the code and copies it, as a byte, into MainActivity.digitType, which minutesToTime and
        // the time-picker callbacks read.
        digitTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int digitType;
            switch (checkedId) {
                case R.id.rb_sett_digit_type_Persian:
                    digitType = 1;
                    MainActivity.digitType = (byte) digitType;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("digitType", digitType).apply();
                    break;
                case R.id.rb_sett_digit_type_English:
                    digitType = 2;
                    MainActivity.digitType = (byte) digitType;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("digitType", digitType).apply();
                    break;
                case R.id.rb_sett_digit_type_Arabic:
                    digitType = 3;
                    MainActivity.digitType = (byte) digitType;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("digitType", digitType).apply();
                    break;
            }
        });

        // Writes the same code string to MainActivity.dateFormat and to preferences, so the
        // in-memory value matches the stored one.
        dateFormatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String dateFormat;
            switch (checkedId) {
                case R.id.rb_sett_date_format_YYYYMMDD:
                    MainActivity.dateFormat = dateFormat = "YMD";
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("dateFormat", dateFormat).apply();
                    break;
                case R.id.rb_sett_date_format_DDMMYYYY:
                    MainActivity.dateFormat = dateFormat = "DMY";
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("dateFormat", dateFormat).apply();
                    break;
                case R.id.rb_sett_date_format_MMDDYYYY:
                    MainActivity.dateFormat = dateFormat = "MDY";
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("dateFormat", dateFormat).apply();
                    break;
            }
        });

        // Writes the two constant strings that loadPreferences matches when restoring the drawer
        // type.
        drawerTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_drawer_type_Menu:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("drawerViewType", "NAV_VIEW_TYPE_MENU").apply();
                    break;
                case R.id.rb_sett_drawer_type_Calendar:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("drawerViewType", "NAV_VIEW_TYPE_CALENDAR").apply();
                    break;
            }
        });

        // The five calendar-drawer boxes each write only their own boolean key and touch no other
        // widget.
        showSecondDateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("calendarShowSecondDate", isChecked).apply());
        showThirdDateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("calendarShowThirdDate", isChecked).apply());
        showAlarmsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("calendarAlarmsShow", isChecked).apply());
        alarmClickCloseCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("calendarAlarmsClickClose", isChecked).apply());
        openTodayCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("calendarOpenToday", isChecked).apply());

        // Each button writes the string that loadPreferences matches for that button, so the two
        // switches must stay in step.
        sortTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_sort_type_Creation:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "creation").apply();
                    break;
                case R.id.rb_sett_sort_type_Modification:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "modification").apply();
                    break;
                case R.id.rb_sett_sort_type_Title:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "title").apply();
                    break;
                case R.id.rb_sett_sort_type_Color:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "color").apply();
                    break;
                case R.id.rb_sett_sort_type_Alarm:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "alarm").apply();
                    break;
                case R.id.rb_sett_sort_type_Template:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "template").apply();
                    break;
                case R.id.rb_sett_sort_type_Labels:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "label").apply();
                    break;
                case R.id.rb_sett_sort_type_Pic:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortTypeMain", "pic").apply();
                    break;
            }
        });

        sortOrderGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_sort_order_Ascending:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortOrder", "ASC").apply();
                    break;
                case R.id.rb_sett_sort_order_Descending:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("sortOrder", "DESC").apply();
                    break;
            }
        });

        // The list font size is also copied into MainActivity.cardFontSize. The note font size
        // below is written only to preferences.
        listFontSizeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int sizeType;
            switch (checkedId) {
                case R.id.rb_sett_font_list_Small:
                    MainActivity.cardFontSize = sizeType = 1;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("cardFontSize", sizeType).apply();
                    break;
                case R.id.rb_sett_font_list_Medium:
                    MainActivity.cardFontSize = sizeType = 2;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("cardFontSize", sizeType).apply();
                    break;
                case R.id.rb_sett_font_list_Large:
                    MainActivity.cardFontSize = sizeType = 3;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("cardFontSize", sizeType).apply();
                    break;
            }
        });

        noteFontSizeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_font_note_Small:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteFontSize", 1).apply();
                    break;
                case R.id.rb_sett_font_note_Medium:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteFontSize", 2).apply();
                    break;
                case R.id.rb_sett_font_note_Large:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteFontSize", 3).apply();
                    break;
            }
        });

        // These display options also update MainActivity fields. The Labels box sets
        // MainActivity.showNoteSubtitle, while its stored key is "showNoteLabels".
        showNoteDescCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.showNoteDesc = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("showNoteDesc", isChecked).apply();
        });
        showNoteDateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.showNoteDate = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("showNoteDate", isChecked).apply();
        });
        showNoteThumbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.showNoteThumb = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("showNoteThumb", isChecked).apply();
        });
        showNoteLabelsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.showNoteSubtitle = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("showNoteLabels", isChecked).apply();
        });
        uniqueTitlesCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("uniqueTitles", isChecked).apply());
        showTextLinesCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.showTextLines = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("showTextLines", isChecked).apply();
        });

        // Enables the set-password button and the fingerprint box by the same rule loadPreferences
        // uses. Switching the option off forces the fingerprint box unchecked, which fires its
        // listener and stores fingerPrintEnabled as false. Switching it on with no password opens
        // the set-password dialog; switching it on with a stored password shows the warning
        // instead.
        passwordCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setPasswordButton.setEnabled(isChecked);
            fingerPrintCheck.setEnabled((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FingerprintAuthHelper.isAvailable(getApplicationContext()) : false) && isChecked);
            fingerPrintCheck.setChecked(isChecked && fingerPrintCheck.isChecked());
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("passwordEnabled", isChecked).apply();

            if (isChecked && "".equals(passwordText))
                setPasswordButton.performClick();
            else if (isChecked) showPasswordWarning();
        });
        // Opens SetPasswordDialog seeded with the current password. The callback treats the string
        // "!CANCELED!" as a cancel and unchecks the password box, which runs the password listener
        // with false. Any other value is stored as Base64 of its UTF-8 bytes, the form
        // loadPreferences decodes, and then becomes passwordText.
        setPasswordButton.setOnClickListener(v -> new SetPasswordDialog(SettingsActivity.this, passwordText, newPassword -> {
            if ("!CANCELED!".equals(newPassword)) {
                passwordCheck.setChecked(false);
            } else {
                String encodedPassword = null;
                try {
                    encodedPassword = Base64.encodeToString(newPassword.getBytes("UTF-8"), Base64.DEFAULT);
                } catch (UnsupportedEncodingException ignored) {
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("passwordText", encodedPassword).apply();
                passwordText = newPassword;
            }
        }).show());
        // The fingerprint listener only stores the key. Whether the box can be used is decided by
        // the password listener and loadPreferences.
        fingerPrintCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("fingerPrintEnabled", isChecked).apply());

        noteViewSwipeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("noteViewSwipe", isChecked).apply());
        // Seeds the picker with the stored note text color, or with the noteText resource when
        // none was stored. A chosen color tints the button and is stored at once. The up-down
        // window animation is applied only when the dialog has a window with attributes.
        noteTextColorButton.setOnClickListener(v -> {
            ColorPickerDialog noteColorPicker = new ColorPickerDialog(SettingsActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("noteTextColor",
                            ResourcesCompat.getColor(getResources(), R.color.noteText, null)), color -> {
                noteTextColorButton.setColorFilter(color);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("noteTextColor", color).apply();
            });

            if (noteColorPicker.getWindow() != null && noteColorPicker.getWindow().getAttributes() != null)
                noteColorPicker.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
            noteColorPicker.show();
        });
        // Relative stores 0 and disables the color button; Custom stores 1 and enables it. Any
        // other id returns without writing anything.
        backgroundColorGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int backgroundColor;
            switch (checkedId) {
                case R.id.rb_sett_background_color_Relative:
                    backgroundColor = 0;
                    backgroundColorButton.setEnabled(false);
                    break;
                case R.id.rb_sett_background_color_Custom:
                    backgroundColor = 1;
                    backgroundColorButton.setEnabled(true);
                    break;
                default:
                    return;
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("backgroundColor", backgroundColor).apply();
        });
        // The chosen background color is stored even while the mode is relative, so it is already
        // in place if Custom is selected later.
        backgroundColorButton.setOnClickListener(v -> {
            ColorPickerDialog backgroundColorPicker = new ColorPickerDialog(SettingsActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("backgroundColorColor", Color.WHITE), color -> {
                backgroundColorButton.setColorFilter(color);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("backgroundColorColor", color).apply();
            });

            if (backgroundColorPicker.getWindow() != null && backgroundColorPicker.getWindow().getAttributes() != null)
                backgroundColorPicker.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
            backgroundColorPicker.show();
        });
        keepLightCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("keepNoteLight", isChecked).apply());

        // The double-tap, new-note-type and cursor-position listeners store the same int codes
        // that loadPreferences maps back to buttons.
        doubleTapActionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int action;
            switch (checkedId) {
                case R.id.rb_sett_view_doubletap_action_FullScreen:
                    action = 1;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("viewDoubleTapAction", action).apply();
                    break;
                case R.id.rb_sett_view_doubletap_action_Edit:
                    action = 2;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("viewDoubleTapAction", action).apply();
                    break;
            }
        });
        newNoteTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_new_note_type_Tab:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteNewType", 0).apply();
                    break;
                case R.id.rb_sett_new_note_type_Todo:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteNewType", 1).apply();
                    break;
                case R.id.rb_sett_new_note_type_Note:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteNewType", 2).apply();
                    break;
            }
        });
        cursorPosGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_note_edit_CursorPosStart:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteEditCursorPos", 0).apply();
                    break;
                case R.id.rb_sett_note_edit_CursorPosEnd:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putInt("noteEditCursorPos", 1).apply();
                    break;
            }
        });
        // The editor options each write only their own boolean key.
        hidePicCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("noteEditHidePic", isChecked).apply());
        hideButtonsCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("noteEditHideButtons", isChecked).apply());
        useCropperCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("cropEnabled", isChecked).apply());
        doubleTapEditCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("doubleTapEdit", isChecked).apply());
        // Also updates MainActivity.trashEnabled, so the in-memory flag matches the stored key.
        useTrashCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            MainActivity.trashEnabled = isChecked;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("trashEnabled", isChecked).apply();
        });

        // Enables or disables the days field and the report box along with the option. The day
        // count itself is written only by onBackPressed.
        trashAutoEmptyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            trashAutoEmptyDaysField.setEnabled(isChecked);
            trashEmptyReportCheck.setEnabled(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("trashAutoEmpty", isChecked).apply();
        });

        trashEmptyReportCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("trashEmptyReport", isChecked).apply());

        // Enables or disables the days field and the archive, not-done and report boxes together
        // with the option.
        autoDeleteCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            autoDeleteDaysField.setEnabled(isChecked);
            autoDeleteArchiveCheck.setEnabled(isChecked);
            autoDeleteNotDoneCheck.setEnabled(isChecked);
            autoDeleteReportCheck.setEnabled(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("autoDelete", isChecked).apply();
        });

        autoDeleteArchiveCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("autoDeleteArchive", isChecked).apply());
        autoDeleteNotDoneCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("autoDeleteNotDone", isChecked).apply());
        autoDeleteReportCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("autoDeleteReport", isChecked).apply());
        // The long-date box keeps its checked state while disabled and is only greyed out.
        currentTabDateCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            currentTabDateLongCheck.setEnabled(isChecked);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("currentTabDate", isChecked).apply();
        });
        currentTabDateLongCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("currentTabDateLong", isChecked).apply());

        // Persian stores "fa" and Default stores "def". loadPreferences treats any value other
        // than "fa" as Default.
        speechLangGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_sett_speech_lang_Persian:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("speechLang", "fa").apply();
                    break;
                case R.id.rb_sett_speech_lang_Default:
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString("speechLang", "def").apply();
                    break;
            }
        });

        // Parses the button's own text to seed the picker, which runs in 24-hour mode (the final
        // true). The result is formatted as "HH:mm", localized, shown on the button, and stored
        // through timeToMinutes applied to the localized text. For example, 18:45 is stored as
        // 1125.
        alarmStartButton.setOnClickListener(v -> {
            String alarmTimeText = alarmStartButton.getText().toString();
            int h = Integer.parseInt(alarmTimeText.substring(0, 2));
            int m = Integer.parseInt(alarmTimeText.substring(3, 5));

            TimePickerDialog timePickerDialog = new TimePickerDialog(SettingsActivity.this, (view, hourOfDay, minute) -> {
                String time = String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute);
                String stringTime = FormatUtils.localizeDigits(time, MainActivity.digitType);
                alarmStartButton.setText(stringTime);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("alarmStart", timeToMinutes(stringTime)).apply();
            }, h, m, true);
            timePickerDialog.setTitle(R.string.sett_alarm_time_pick);
            // Both buttons get localized labels. Passing the dialog itself as the listener keeps
            // TimePickerDialog's own click handling, so OK still delivers the chosen time and
            // Cancel does not.
            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.msg_btn_ok), timePickerDialog);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.msg_btn_cancel), timePickerDialog);

            timePickerDialog.show();
        });
        // Works like the start-time button but reads and writes alarmEnd.
        alarmEndButton.setOnClickListener(v -> {
            String alarmTimeText = alarmEndButton.getText().toString();
            int h = Integer.parseInt(alarmTimeText.substring(0, 2));
            int m = Integer.parseInt(alarmTimeText.substring(3, 5));

            TimePickerDialog timePickerDialog = new TimePickerDialog(SettingsActivity.this, (view, hourOfDay, minute) -> {
                String time = String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute);
                String stringTime = FormatUtils.localizeDigits(time, MainActivity.digitType);
                alarmEndButton.setText(stringTime);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("alarmEnd", SettingsActivity.timeToMinutes(stringTime)).apply();
            }, h, m, true);
            timePickerDialog.setTitle(R.string.sett_alarm_time_pick);
            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.msg_btn_ok), timePickerDialog);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.msg_btn_cancel), timePickerDialog);

            timePickerDialog.show();
        });
        // Besides storing the key, enables or disables both the picker's label view and the picker
        // button.
        alarmSoundCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("alarmSound", isChecked).apply();

            findViewById(R.id.tv_sett_alarm_sound_Picker).setEnabled(isChecked);
            alarmSoundPickerButton.setEnabled(isChecked);
        });
        // Reads the stored sound URI, with the default ringtone URI as fallback, and lists
        // notification and alarm sounds. The row for the stored sound is preselected.
        // getRingtonePosition returns -1 when the URI is not in the list, and an empty URI also
        // gives -1, which preselects no row.
        alarmSoundPickerButton.setOnClickListener(v -> {
            final String defaultSound = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("alarmSoundUri", AppUtils.defaultRingtoneUri(SettingsActivity.this));

            RingtoneManager manager = new RingtoneManager(this);
            manager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
            int selected = ((defaultSound == null || defaultSound.isEmpty()) ? -1 : manager.getRingtonePosition(Uri.parse(defaultSound)));

            AlertDialog.Builder abuilder = new AlertDialog.Builder(SettingsActivity.this);
            // The rows come from the manager's cursor and show its title column. Tapping a row
            // waits 100 ms through a Handler on the current thread, then stores the row's URI
            // under the temporary key, shows its title and plays it as a preview. A tap alone
            // never changes alarmSoundUri.
            abuilder.setSingleChoiceItems(manager.getCursor(), selected, manager.getCursor().getColumnName(RingtoneManager.TITLE_COLUMN_INDEX),
                    (dialog, which) -> new Handler().postDelayed(() -> {
                        Ringtone ringtone = manager.getRingtone(which);
                        if (ringtone != null) {
                            String tempPath = manager.getRingtoneUri(which).toString();

                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                    .putString("alarmSoundUriTemp", tempPath).apply();

                            alarmSoundPickerButton.setText(ringtone.getTitle(getApplicationContext()));
                            if (ringtone.isPlaying())
                                ringtone.stop();
                            ringtone.play();
                        }
                    }, 100));
            abuilder.setTitle(getString(R.string.msg_alarm_sound));
            // Copies the temporary choice into alarmSoundUri. If no row was tapped, it falls back
            // to the URI that was stored when the dialog opened.
            abuilder.setPositiveButton(R.string.msg_btn_ok, (dialog, which) -> {
                String currentPath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("alarmSoundUriTemp", defaultSound);

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("alarmSoundUri", currentPath).apply();

                dialog.dismiss();
            });
            abuilder.setNegativeButton(R.string.msg_btn_cancel, (dialog, which) -> {
                // Dropping the temporary key leaves alarmSoundUri exactly as it was before the
                // dialog opened.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .remove("alarmSoundUriTemp").apply();
                // Show the stored sound again instead of the one previewed
                Ringtone stored = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(defaultSound));
                alarmSoundPickerButton.setText(stored != null ? stored.getTitle(getApplicationContext()) : "");

                dialog.dismiss();
            });
            // Every way of closing the dialog stops any preview still playing.
            abuilder.setOnDismissListener(dialog -> manager.stopPreviousRingtone());
            abuilder.create().show();
        });
        // Stores the light option and enables or disables the color button to match.
        alarmLightCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("alarmLight", isChecked).apply();
            alarmLightColorButton.setEnabled(isChecked);
        });
        // Stores the chosen interval as a long in milliseconds, the same AlarmManager constants
        // loadPreferences compares against.
        alarmRepeatGroup.setOnCheckedChangeListener((group, checkedId) -> {
            long repeat;
            switch (checkedId) {
                case R.id.rb_sett_alarm_repeat_Hour:
                    repeat = AlarmManager.INTERVAL_HOUR;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putLong("alarmInterval", repeat).apply();
                    break;
                case R.id.rb_sett_alarm_repeat_HalfHour:
                    repeat = AlarmManager.INTERVAL_HALF_HOUR;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putLong("alarmInterval", repeat).apply();
                    break;
                case R.id.rb_sett_alarm_repeat_QuarterHour:
                    repeat = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putLong("alarmInterval", repeat).apply();
                    break;
            }
        });
        // Same pattern as the note-color picker, seeded with the stored alarm light color or
        // colorPrimary.
        alarmLightColorButton.setOnClickListener(v -> {
            ColorPickerDialog lightColorPicker = new ColorPickerDialog(SettingsActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("alarmLightColor",
                            ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null)), color -> {
                alarmLightColorButton.setColorFilter(color);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putInt("alarmLightColor", color).apply();
            });

            if (lightColorPicker.getWindow() != null && lightColorPicker.getWindow().getAttributes() != null)
                lightColorPicker.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
            lightColorPicker.show();
        });
        // These two boxes write only their own boolean keys.
        alarmBackToAppCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("alarmBackToApp", isChecked).apply());
        restoreLastTabCheck.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("restoreLastTab", isChecked).apply());

        // The widget-settings and About buttons open their activities on top of this one, and
        // onStop runs as each one opens.
        findViewById(R.id.btn_sett_widget_Settings).setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), WidgetSettingsActivity.class)));
        findViewById(R.id.btn_sett_About).setOnClickListener(v ->
                startActivity(new Intent(getApplicationContext(), AboutActivity.class)));
    }

    /**
     * When no password was ever set, passwordEnabled is forced to false as the screen is
     * destroyed, so a stored lock flag never outlives an empty password.
     */
    @Override
    protected void onDestroy() {
        if ("".equals(passwordText))
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("passwordEnabled", false).apply();
        super.onDestroy();
    }

    /**
     * Each time this screen stops, NoteDatabase.refreshWidgets is called with the application
     * context, including when the About or widget-settings screen opens on top.
     */
    @Override
    protected void onStop() {
        NoteDatabase.refreshWidgets(getApplicationContext());

        super.onStop();
    }
}
