/*
 * Drives SettingsActivity and AboutActivity under Robolectric by clicking their controls. It then
 * reads back what was stored, both in the default SharedPreferences and in the static MainActivity
 * fields that the main screen reads. Those static fields outlive a single test, so
 * resetMainScreenValues sets them back after each one. Dialogs the screens open are taken from
 * ShadowDialog.getLatestDialog and confirmed through their buttons. The main looper is idled where
 * a result is posted rather than applied during the click. Back presses check that the screen
 * stays open while the lock has no password or the trash days entry is not a number.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.dialogs.SetPasswordDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (J56 to J61) and About (J68). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences shared with the screen, which the asserts read directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Static MainActivity fields keep their values across tests in the same process. Without
     * resetting them to fixed values, a calType or recreateOnResume changed here would carry into
     * later tests.
     */
    @After
    public void resetMainScreenValues() {
        MainActivity.calType = 1;
        MainActivity.digitType = 1;
        MainActivity.dateFormat = "YMD";
        MainActivity.cardFontSize = 2;
        MainActivity.showNoteSubtitle = MainActivity.showTextLines = MainActivity.trashEnabled = true;
        MainActivity.recreateOnResume = false;
    }

    private SettingsActivity open() {
        // setup() runs create, start and resume, so the views and their listeners exist before any
        // click.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * performClick runs each listener synchronously, so a result can be asserted right after the
     * call.
     */
    private static void click(SettingsActivity screen, int... ids) {
        for (int id : ids)
            screen.findViewById(id).performClick();
    }

    @Test
    public void languageCalendarAndDigitsAreStoredForTheMainScreen() {
        SettingsActivity screen = open();
        click(screen, R.id.rb_sett_calendar_type_English, R.id.rb_sett_digit_type_Arabic,
                R.id.rb_sett_date_format_DDMMYYYY, R.id.rb_sett_drawer_type_Menu, R.id.cb_sett_calendar_grid_OpenToday);
        // English calendar stores calType 2 both in the field and in preferences. Arabic digits
        // set digitType 3, and the DD/MM/YYYY button sets the format "DMY".
        assertEquals(2, MainActivity.calType);
        assertEquals(2, prefs.getInt("calType", 0));
        assertEquals(3, MainActivity.digitType);
        assertEquals("DMY", MainActivity.dateFormat);
        assertEquals("NAV_VIEW_TYPE_MENU", prefs.getString("drawerViewType", ""));
        // The checkbox starts checked, so one click stores false. The default of true makes a
        // missing key fail the assert.
        assertFalse(prefs.getBoolean("calendarOpenToday", true));

        // Changing the language asks for confirmation first. OK is only handled once the main
        // looper is idled.
        click(screen, R.id.rb_sett_app_lang_English);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", prefs.getString("appLang", ""));
        // Choosing English also stores digit type 2 in preferences, separately from the field set
        // by the digit buttons above.
        assertEquals(2, prefs.getInt("digitType", 0));
        assertTrue(MainActivity.recreateOnResume);
        // The screen restarts itself: it finishes and starts a new SettingsActivity, and it flags
        // the main screen to recreate when it resumes.
        assertTrue(screen.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listOptionsAreStoredForTheCards() {
        SettingsActivity screen = open();
        click(screen, R.id.rb_sett_sort_type_Title, R.id.rb_sett_sort_order_Ascending, R.id.rb_sett_font_list_Large,
                R.id.cb_sett_show_Labels, R.id.cb_sett_ShowTextLines, R.id.cb_sett_restore_LastTab);
        // Each getter default differs from the expected value, so a key the click failed to store
        // makes the assert fail.
        assertEquals("title", prefs.getString("sortTypeMain", ""));
        assertEquals("ASC", prefs.getString("sortOrder", ""));
        assertEquals(3, MainActivity.cardFontSize);
        // The Labels checkbox turns off showNoteSubtitle on the main screen as well as storing
        // showNoteLabels as false.
        assertFalse(MainActivity.showNoteSubtitle);
        assertFalse(prefs.getBoolean("showNoteLabels", true));
        assertFalse(MainActivity.showTextLines);
        assertFalse(prefs.getBoolean("restoreLastTab", true));
    }

    @Test
    public void editorOptionsAreStored() {
        SettingsActivity screen = open();
        click(screen, R.id.rb_sett_font_note_Large, R.id.rb_sett_view_doubletap_action_Edit, R.id.rb_sett_new_note_type_Todo,
                R.id.rb_sett_note_edit_CursorPosStart, R.id.rb_sett_speech_lang_Default, R.id.rb_sett_background_color_Custom);
        assertEquals(3, prefs.getInt("noteFontSize", 0));
        assertEquals(2, prefs.getInt("viewDoubleTapAction", 0));
        assertEquals(1, prefs.getInt("noteNewType", 0));
        assertEquals(0, prefs.getInt("noteEditCursorPos", 1));
        assertEquals("def", prefs.getString("speechLang", ""));
        assertEquals(1, prefs.getInt("backgroundColor", 0));
        // Choosing the custom background enables the button that picks its colour.
        assertTrue(screen.findViewById(R.id.ib_sett_background_color_Color).isEnabled());
    }

    @Test
    public void lockNeedsAPasswordTypedTwiceAlike() {
        // The lock is on but no password is stored, so back must not close the screen.
        prefs.edit().putBoolean("passwordEnabled", true).apply();
        SettingsActivity screen = open();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        click(screen, R.id.btn_sett_SetPassword);
        SetPasswordDialog dialog = (SetPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dsp_Password1)).setText("1234");
        ((EditText) dialog.findViewById(R.id.et_dsp_Password2)).setText("1243");
        dialog.findViewById(R.id.btn_dsp_Ok).performClick();
        // The two entries differ, so OK leaves the dialog open and stores nothing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_dsp_Password2)).setText("1234");
        dialog.findViewById(R.id.btn_dsp_Ok).performClick();
        // Once both entries match, the password is stored and a second back press closes the
        // screen.
        assertEquals("1234", MainActivity.getPassword(app));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundPickerOkWithoutAChoiceKeepsTheSound() {
        // An enabled sound with a stored URI. Pressing OK in the picker without choosing a tone
        // must leave that URI in place.
        prefs.edit().putBoolean("alarmSound", true).putString("alarmSoundUri", "content://media/internal/audio/media/7").apply();
        SettingsActivity screen = open();
        click(screen, R.id.btn_sett_alarm_sound_Picker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://media/internal/audio/media/7", prefs.getString("alarmSoundUri", ""));
    }

    @Test
    public void cancelStoresNoTypedPassword() {
        SettingsActivity screen = open();
        CheckBox lock = screen.findViewById(R.id.cb_sett_Password);
        lock.performClick(); // no password yet, so the password dialog opens
        SetPasswordDialog dialog = (SetPasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dsp_Password1)).setText("5678");
        ((EditText) dialog.findViewById(R.id.et_dsp_Password2)).setText("5678");
        // Cancel stores nothing even though both entries match: the checkbox stays unchecked and
        // the password stays empty.
        dialog.findViewById(R.id.btn_dsp_Cancel).performClick();
        assertFalse(lock.isChecked());
        assertEquals("", MainActivity.getPassword(app));
    }

    @Test
    public void trashOptionsAreStoredAndBadDaysKeepTheScreen() {
        SettingsActivity screen = open();
        // Turning trash off is written both to the static field and to preferences.
        click(screen, R.id.cb_sett_UseTrash, R.id.cb_sett_TrashAutoEmpty);
        assertFalse(MainActivity.trashEnabled);
        assertFalse(prefs.getBoolean("trashEnabled", true));
        EditText days = screen.findViewById(R.id.et_sett_trashautoempty_Days);
        // A day count that is not a number keeps the screen open on back. After "10" is typed,
        // back closes it and 10 is stored as an int.
        days.setText("ten");
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        days.setText("10");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(10, prefs.getInt("trashAutoEmptyDays", 0));
    }

    @Test
    public void reminderOptionsAreStored() {
        SettingsActivity screen = open();
        // Quarter-hour repeat stores INTERVAL_FIFTEEN_MINUTES. The From button opens a
        // TimePickerDialog, which the next line takes as the latest dialog.
        click(screen, R.id.rb_sett_alarm_repeat_QuarterHour, R.id.cb_sett_alarm_Sound, R.id.cb_sett_alarm_BackToApp,
                R.id.btn_sett_alarm_time_From);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start time is stored as minutes from midnight: 7:30 gives 7*60+30 = 450.
        assertEquals(7 * 60 + 30, prefs.getInt("alarmStart", 0));
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, prefs.getLong("alarmInterval", 0));
        assertTrue(prefs.getBoolean("alarmSound", false));
        // Turning the alarm sound on enables the sound picker button.
        assertTrue(screen.findViewById(R.id.btn_sett_alarm_sound_Picker).isEnabled());
        assertTrue(prefs.getBoolean("alarmBackToApp", false));

        // The widget settings and About buttons each start their own activity, checked through the
        // screen's shadow.
        click(screen, R.id.btn_sett_widget_Settings);
        assertEquals(WidgetSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen, R.id.btn_sett_About);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensItsLinkMailAndWhatsNewInEveryLanguage() {
        // The graphic credit must open a view intent for a web address. The email button must
        // start a chooser whose wrapped intent has type message/rfc822 and exactly one recipient.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_about_Graphic).performClick();
        assertEquals("http://www.artwork-studio.example", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btn_about_Email).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@notes-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The language preference changes between clicks on the same About screen. The what's-new
        // text must be non-empty for each of the three languages, and the language code is the
        // assert message so a failure names it.
        for (String lang : new String[]{"fa", "en", "ar"}) {
            prefs.edit().putString("appLang", lang).apply();
            about.findViewById(R.id.btn_about_News).performClick();
            Dialog news = ShadowDialog.getLatestDialog();
            assertFalse(lang, ((TextView) news.findViewById(R.id.tv_dn_News)).getText().toString().trim().isEmpty());
        }
    }
}
