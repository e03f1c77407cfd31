/*
 * Main screen of the notes app, which runs one of two startup paths. If a password is enabled and
 * the launch intent lacks the "logged" extra, it shows a password and fingerprint lock screen.
 * Otherwise it builds a five-tab pager of note fragments, a drawer holding either a menu or a
 * month calendar, a labels list, a floating add menu and a banner ad. Public static fields carry
 * display settings, the search query, the starred flag and the label filter id, and the visible
 * fragment reads these when it reloads. Most actions change one of these fields or the database
 * and then call refreshCurrentFragment so the current page reloads its notes.
 */
package com.dalverex.simnote;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalverex.simnote.adapter.CalendarAdapter;
import com.dalverex.simnote.adapter.LabelAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.LabelNewDialog;
import com.dalverex.simnote.dialogs.PathPickerDialog;
import com.dalverex.simnote.dialogs.TemplatesDialog;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.Schedule;
import com.dalverex.simnote.textfade.AutoDeleteTask;
import com.dalverex.simnote.textfade.DummyDataTask;
import com.dalverex.simnote.textfade.EmptyTrashTask;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.BulletTransformation;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FingerprintAuthHelper;
import com.dalverex.simnote.utils.FormatUtils;
import com.dalverex.simnote.utils.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;


public class MainActivity extends AppCompatActivity {
    /**
     * The only request code that onRequestPermissionsResult handles itself; results for any other
     * code go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;
    /**
     * Request code that links the speech intent started in startVoiceSearch to its result in
     * onActivityResult.
     */
    private static final int RECOGNIZER_RESULT = 4;
    /**
     * Checked in onResume: when true, the flag is cleared first and then the activity is
     * recreated, so the new instance does not recreate again.
     */
    public static boolean recreateOnResume;

    /**
     * Stays false while the lock screen is up. It becomes true when no password is required or
     * when the intent carries the "logged" extra, and onBackPressed and onNewIntent both branch on
     * it.
     */
    private boolean loggedIn = false;

    Toolbar toolbar;
    private Menu optionsMenu;
    private TabLayout tabLayout;
    private SearchView searchView;

    LinearLayout fabsLayout;
    FloatingActionButton addFab;
    private FloatingActionButton fabNoteTodo, fabTodoList, fabTemplate, fabDrawing;
    private SectionsPagerAdapter sectionsAdapter;
    private boolean fabMenuOpen = false;
    AdView adView;
    // Lock screen's fingerprint listening, stopped when the screen is destroyed
    private FingerprintAuthHelper mFingerprintAuthHelper;
    /**
     * Tab position written to the "lastTab" preference in onStop and read back in onCreate when
     * "restoreLastTab" is on; the default 0 selects the first tab.
     */
    int lastTabIndex = 0;
    /**
     * Set to the tab strip in onCreate, so it refers to the same view as tabLayout.
     */
    View headerView;

    private GridView calendarGrid;
    private TextView yearMonthText;
    private ListView labelsList;
    private LabelAdapter labelAdapter;

    /**
     * Calendar type 1, 2 or 3. It picks the month-name and weekday-name arrays and is the source
     * or target of date conversion in formatDate and formatDateFromDb. onCreate and applyLanguage
     * load it from the "calType" preference, and the default comes from the app language.
     */
    public static byte calType = 1;   // Calendar type
    /**
     * Digit style passed to FormatUtils.localizeDigits for every number shown (years, badge
     * counts, note counts). It is loaded the same way as calType.
     */
    public static byte digitType = 1; // Numbers String format
    /**
     * Loaded from the "dateFormat" preference in onCreate with "YMD" as the default.
     */
    public static String dateFormat = "YMD";
    /**
     * Card display settings loaded from preferences in onCreate. They are public static, so code
     * outside this activity can read them without a reference to the activity.
     */
    public static int cardFontSize = 2;
    public static boolean showNoteDesc = true;
    public static boolean showNoteDate = true;
    public static boolean showNoteThumb = true;
    public static boolean showNoteSubtitle = true;
    public static boolean trashEnabled = true;
    public static boolean showTextLines = true;

    /**
     * When non-empty, showLoading shows its message as a toast rather than as a snackbar.
     */
    public static String searchQuery = "";
    /**
     * When true, the current fragment is filtered to starred notes. The action_star item toggles
     * it, and updateStarIcon resets it to false every time a tab is styled.
     */
    public static boolean starred = false;
    /**
     * Id of the label chosen in the drawer list, or -1 for no filter. A value above 0 counts as an
     * active filter in setupLabels and onBackPressed.
     */
    public static long labelFilterId = -1;
    public static boolean adsEnabled = true;

    /**
     * Takes a string resource id and shows it as a short snackbar on the content view. Resources
     * that are empty or whitespace-only show nothing.
     */
    public static void showMessage(AppCompatActivity context, int message) {
        String msg = context.getString(message);
        if (msg.trim().isEmpty())
            return;
        AppUtils.showSnackbar(context.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT);
    }

    /**
     * Shows an optional message and fades the full-screen spinner in or out. Empty or null
     * messages are skipped, so callers pass "" when they only want the spinner.
     */
    public static void showLoading(AppCompatActivity context, boolean show, String msg) {
        // Show message
        if (msg != null && !msg.trim().isEmpty())
            if (searchQuery != null && !searchQuery.isEmpty())
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            else AppUtils.showSnackbar(context.getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT);

        // Show loading spinner
        ProgressBar pBar = context.findViewById(R.id.loading);
        // Layouts without a view with id "loading" (the lock screen, for example) get only the
        // message.
        if (pBar == null)
            return;

        // Forces the spinner's drawable to white, whatever tint the theme gives it.
        if (pBar.getIndeterminateDrawable() != null)
            pBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        // Cancels any fade still running, so a quick show followed by a hide starts from a clean
        // state. show=true fades alpha 0→1 with acceleration; show=false fades 1→0 with
        // deceleration, over one second.
        pBar.clearAnimation();
        Animation anim = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        anim.setInterpolator(show ? new AccelerateInterpolator() : new DecelerateInterpolator());
        anim.setDuration(1000);
        // The listener receives the target state, so the final visibility is applied when the fade
        // ends.
        anim.setAnimationListener(new ProgressVisibilityListener(pBar, show));
        pBar.startAnimation(anim);
    }

    /**
     * Builds the drawer calendar: navigation buttons, weekday header, grid click handling, and the
     * first month shown.
     */
    final void setupCalendar() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Check date
        if (prefs.getBoolean("calendarOpenToday", true)) {
            // With "calendarOpenToday" on, setup is skipped only when currentDate matches what
            // FormatUtils.today returns for calType. With it off, any earlier setup is kept, so
            // the grid stays on the month the user last viewed. The first call always passes
            // because currentDate starts as null.
            if (currentDate != null && currentDate == FormatUtils.today(calType))
                return;
        } else if (currentDate != null)
            return;

        // Initialize Month/Year display
        yearMonthText = findViewById(R.id.tv_cl_YearMonth);

        // Initialize buttons to control calendar navigation.
        ImageButton prevButton = findViewById(R.id.ib_cl_PrevMonth);
        ImageButton nextButton = findViewById(R.id.ib_cl_NextMonth);

        // Initialize Day name TextView
        TextView txtDayName1 = findViewById(R.id.tv_cl_DayName1);
        TextView txtDayName2 = findViewById(R.id.tv_cl_DayName2);
        TextView txtDayName3 = findViewById(R.id.tv_cl_DayName3);
        TextView txtDayName4 = findViewById(R.id.tv_cl_DayName4);
        TextView txtDayName5 = findViewById(R.id.tv_cl_DayName5);
        TextView txtDayName6 = findViewById(R.id.tv_cl_DayName6);
        TextView txtDayName7 = findViewById(R.id.tv_cl_DayName7);

        // Initialize the grid view
        calendarGrid = findViewById(R.id.gv_cl_Grid);

        // Set click listener.
        calendarGrid.setOnItemClickListener((AdapterView<?> parent, View view, int itemPos, long itemId) -> {
            // The adapter maps a grid cell to the id of a note with an alarm on that day; a value
            // of 0 or less means the cell has no such note.
            CalendarAdapter adapter = (CalendarAdapter) parent.getAdapter();
            long noteId = adapter.getNoteId(itemPos);
            // The "calendarAlarmsClickClose" preference (on by default) decides whether the drawer
            // closes. The note opens 300 ms later either way, so the drawer animation can start
            // first.
            if (noteId > 0) {
                // Close drawer?
                if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).getBoolean("calendarAlarmsClickClose", true))
                    drawerLayout.closeDrawers();
                // Open selected note
                drawerLayout.postDelayed(() -> {
                    // NoteViewActivity receives the note id and "Calendar" as its origin.
                    Intent intent = new Intent(MainActivity.this, NoteViewActivity.class);
                    intent.putExtra("noteId", noteId);
                    intent.putExtra("from", "Calendar");
                    startActivity(intent);
                }, 300);
            } else {
                // Cells without a note show that cell's date text as a long toast.
                String day = adapter.getDateText(itemPos);
                Toast.makeText(MainActivity.this.getApplicationContext(), day, Toast.LENGTH_LONG).show();
            }
        });
        // Set event handlers for the next and previous buttons.
        prevButton.setOnClickListener((View view) -> slideCalendar(-1));
        nextButton.setOnClickListener((View view) -> slideCalendar(1));

        // Types 1 and 3 put the array's last entry (index 6) in the first column and indices 0–5
        // after it. Type 2 uses the array in order 0–6. If calType holds any other value, the
        // header keeps its layout text.
        if (calType == 1) {
            txtDayName1.setText(FormatUtils.weekdayNames1[6]);
            txtDayName2.setText(FormatUtils.weekdayNames1[0]);
            txtDayName3.setText(FormatUtils.weekdayNames1[1]);
            txtDayName4.setText(FormatUtils.weekdayNames1[2]);
            txtDayName5.setText(FormatUtils.weekdayNames1[3]);
            txtDayName6.setText(FormatUtils.weekdayNames1[4]);
            txtDayName7.setText(FormatUtils.weekdayNames1[5]);
        }
        if (calType == 2) {
            txtDayName1.setText(FormatUtils.weekdayNames2[0]);
            txtDayName2.setText(FormatUtils.weekdayNames2[1]);
            txtDayName3.setText(FormatUtils.weekdayNames2[2]);
            txtDayName4.setText(FormatUtils.weekdayNames2[3]);
            txtDayName5.setText(FormatUtils.weekdayNames2[4]);
            txtDayName6.setText(FormatUtils.weekdayNames2[5]);
            txtDayName7.setText(FormatUtils.weekdayNames2[6]);
        }
        if (calType == 3) {
            txtDayName1.setText(FormatUtils.weekdayNames3[6]);
            txtDayName2.setText(FormatUtils.weekdayNames3[0]);
            txtDayName3.setText(FormatUtils.weekdayNames3[1]);
            txtDayName4.setText(FormatUtils.weekdayNames3[2]);
            txtDayName5.setText(FormatUtils.weekdayNames3[3]);
            txtDayName6.setText(FormatUtils.weekdayNames3[4]);
            txtDayName7.setText(FormatUtils.weekdayNames3[5]);
        }

        // Initialize current Month/Year
        currentDate = FormatUtils.today(calType);
        // If FormatUtils.today returns null, currentYear and currentMonth keep their old values
        // and no month is drawn.
        if (currentDate != null) {
            currentYear = currentDate.getYear();
            currentMonth = currentDate.getMonth();
            showMonth(currentYear, currentMonth);
        }
    }

    /**
     * Year and month on screen, in calType's calendar. The slide animation listener moves them
     * through showMonthFor.
     */
    int currentYear, currentMonth;
    DateValue currentDate;

    // Show month calendar
    private void showMonth(int year, int month) {
        // Both strings stay empty if calType is not 1, 2 or 3, and the header then shows a single
        // space.
        String monthName = "", yearText = "";
        // Show month name
        if (calType == 1) {
            // month is 1-based: month 1 reads index 0 and month 12 reads index 11 of the twelve
            // names. The year is drawn in the digits chosen by digitType.
            monthName = FormatUtils.firstCalendarMonths[month - 1];    // Month
            yearText = FormatUtils.localizeDigits(Integer.toString(year), digitType);
        }
        else if (calType == 2) {
            monthName = FormatUtils.secondCalendarMonths[month - 1];    // Month
            yearText = FormatUtils.localizeDigits(Integer.toString(year), digitType);
        }
        else if (calType == 3) {
            monthName = FormatUtils.thirdCalendarMonths[month - 1];    // Month
            yearText = FormatUtils.localizeDigits(Integer.toString(year), digitType);
        }
        // Display month-year text
        yearMonthText.setText(monthName.concat(" ").concat(yearText));

        // Get notes with alarms
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Three calendar preferences, all on by default: mark days that have note alarms, and show
        // the secondary and tertiary calendar dates in each cell.
        boolean alarms = prefs.getBoolean("calendarAlarmsShow", true);
        boolean showSecond = prefs.getBoolean("calendarShowSecondDate", true);
        boolean showThird = prefs.getBoolean("calendarShowThirdDate", true);
        ArrayList<Note> notes = null;
        // Alarm notes for the shown month come from a short-lived database connection that is
        // closed right after the query. When alarms are off, the adapter receives null instead of
        // a list.
        if (alarms) {
            NoteDatabase db = new NoteDatabase(this);
            notes = db.notesWithAlarmsInRange(year, month);
            db.close();
        }
        // Fill the gridview
        CalendarAdapter cldAdapter = new CalendarAdapter(this, calType, year, month, showSecond, showThird, notes);
        // A new adapter is built for every month, so the grid always matches the year and month
        // passed in.
        calendarGrid.setAdapter(cldAdapter);
    }

    // Lets the month slide animation listener show a month
    static void showMonthFor(MainActivity activity, int year, int month) {
        activity.showMonth(year, month);
    }

    // Lets the tab selection listener style a tab
    static void styleTabFor(MainActivity activity, TabLayout.Tab tab, int mode) {
        activity.styleTab(tab, mode);
    }

    /**
     * Slides the calendar grid out to the right for direction 1 or to the left for -1. Any other
     * value does nothing. The listener then changes the month.
     */
    private void slideCalendar(int direction) {
        // Check limit
        if (direction > 1 || direction < -1)
            return;
        // Stops any slide still running, so rapid taps do not stack translations.
        calendarGrid.clearAnimation();
        // Animate
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, direction > 0 ? 1.5f : -1.5f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        // The grid moves 1.5 parent widths horizontally over 300 ms, accelerating until it is off
        // screen.
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator());
        // The listener holds this activity and the direction so it can show the previous or next
        // month when the slide ends.
        anim.setAnimationListener(new MonthChangeAnimationListener(this, direction));
        // Add animation to the grid
        calendarGrid.startAnimation(anim);
    }

    /**
     * Wires the drawer's label controls and loads labels with note counts. It is called again
     * after a new label is added, to refresh the list.
     */
    final void setupLabels() {
        // Add label button
        TextView btn = findViewById(R.id.tv_ll_LabelAdd);
        // The dialog returns a title and colour. The label is stored, and setupLabels runs again
        // so the list shows the new label and its count.
        btn.setOnClickListener(v -> new LabelNewDialog(MainActivity.this, (title, color) -> {
            NoteDatabase db = new NoteDatabase(MainActivity.this);
            db.addLabel(title, color);
            db.close();
            setupLabels();
        }).show());
        // Manange labels button
        btn = findViewById(R.id.tv_ll_LabelManage);
        // Managing labels clears any label filter first, because the chosen label might be edited
        // or deleted there.
        btn.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, LabelManageActivity.class);

            // Run the manage activity after closing the drawer
            Handler h = new Handler();
            // The 300 ms delay lets the drawer start closing before the label screen opens on top.
            h.postDelayed(() -> {
                labelFilterId = -1;
                findViewById(R.id.tv_ll_LabelCancel).setVisibility(View.GONE);
                drawerLayout.closeDrawers();
                refreshCurrentFragment(false);
                startActivity(intent);
            }, 300);
        });
        // Cancel filter button
        TextView cancelBtn = findViewById(R.id.tv_ll_LabelCancel);
        // The cancel button is visible only while a label filter is active, so it survives a
        // rebuild of the list.
        cancelBtn.setVisibility(labelFilterId > 0 ? View.VISIBLE : View.GONE);
        cancelBtn.setOnClickListener((View v) -> {
            // Cancel selection
            labelAdapter.setSelectedPosition(-1);
            // Refresh notes
            labelFilterId = -1;
            drawerLayout.closeDrawers();
            drawerLayout.postDelayed(() -> refreshCurrentFragment(false), 300);
            // Hide filter cancel button
            cancelBtn.setVisibility(View.GONE);
        });
        // Label list
        NoteDatabase db = new NoteDatabase(this);
        // Labels are read through a short-lived database connection and handed to the adapter as a
        // list.
        ArrayList<Schedule> labels = db.getLabelsWithCounts();
        db.close();
        // The first call creates the adapter. Later calls swap its data and notify, so the
        // ListView keeps its scroll position.
        if (labelsList.getAdapter() == null) {
            labelAdapter = new LabelAdapter(this, R.layout.rec_template_row, labels);
            labelsList.setAdapter(labelAdapter);
        } else {
            labelAdapter.replaceLabels(labels);
            labelAdapter.notifyDataSetChanged();
        }
        // The adapter row id becomes the filter id, and the current page reloads 300 ms later.
        labelsList.setOnItemClickListener((AdapterView<?> parent, View view, int itemPos, long itemId) -> {
            labelAdapter.setSelectedPosition(itemPos);
            // The drawer closes only if the hint was already confirmed. On the first use, the hint
            // dialog appears over the open drawer instead.
            labelFilterId = itemId;
            drawerLayout.postDelayed(() -> refreshCurrentFragment(false), 300);
            // Show filter cancel button
            cancelBtn.setVisibility(View.VISIBLE);
            // Show hint about label filtering
            if (showLabelFilterHint())
                drawerLayout.closeDrawers();
        });

        // Highlights the row for the active filter, so reopening the drawer shows which label is
        // applied.
        labelAdapter.selectById(labelFilterId);
    }

    private DrawerLayout drawerLayout;

    /**
     * Gives each of the five tabs the same custom view in grey, with its own caption and icon. It
     * expects setupWithViewPager to have created at least five tabs.
     */
    private void setupTabs() {
        // Setup the tabs
        tabLayout.getTabAt(0).setCustomView(R.layout.custom_tab);
        View tabView = tabLayout.getTabAt(0).getCustomView();
        TextView tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(Color.LTGRAY);
        tabText.setText(R.string.sec_current);
        ImageView tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(Color.LTGRAY);
        tabIcon.setImageResource(R.drawable.ic_sec_current);

        tabLayout.getTabAt(1).setCustomView(R.layout.custom_tab);
        tabView = tabLayout.getTabAt(1).getCustomView();
        tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(Color.LTGRAY);
        tabText.setText(R.string.sec_done);
        tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(Color.LTGRAY);
        tabIcon.setImageResource(R.drawable.ic_sec_done);

        tabLayout.getTabAt(2).setCustomView(R.layout.custom_tab);
        tabView = tabLayout.getTabAt(2).getCustomView();
        tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(Color.LTGRAY);
        tabText.setText(R.string.sec_note);
        tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(Color.LTGRAY);
        tabIcon.setImageResource(R.drawable.ic_sec_note);

        tabLayout.getTabAt(3).setCustomView(R.layout.custom_tab);
        tabView = tabLayout.getTabAt(3).getCustomView();
        tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(Color.LTGRAY);
        tabText.setText(R.string.sec_archive);
        tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(Color.LTGRAY);
        tabIcon.setImageResource(R.drawable.ic_sec_archive);

        tabLayout.getTabAt(4).setCustomView(R.layout.custom_tab);
        tabView = tabLayout.getTabAt(4).getCustomView();
        tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(Color.LTGRAY);
        // The last tab has no caption and shows only its icon.
        tabText.setText("");
        tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(Color.LTGRAY);
        tabIcon.setImageResource(R.drawable.ic_sec_trash);
    }

    /**
     * Does nothing when the menu is already closed or the layout is not built (the lock screen
     * path).
     */
    private void closeFabMenu(boolean anim) {
        if (!fabMenuOpen || fabsLayout == null)
            return;
        fabMenuOpen = false;
        // anim=true hides the menu at once with no animation and snaps the button's rotation. It
        // is used just before another screen or dialog opens. anim=false fades the menu out over
        // 300 ms and rotates the button back by 180°.
        if (anim) {
            fabsLayout.setVisibility(View.GONE);
            fabsLayout.setAlpha(0f);
            addFab.setRotation(180.0f);
        } else {
            fabsLayout.setAlpha(1f);
            fabsLayout.setVisibility(View.VISIBLE);
            fabsLayout.animate().alpha(0f).setDuration(300).setListener(new HideViewAnimatorListener(MainActivity.this));
            addFab.animate().rotationBy(180).setDuration(300).setListener(new ExpandArrowAnimatorListener(MainActivity.this));
        }
    }

    /**
     * Returns true when the label-filter hint was confirmed before. Otherwise it shows the hint
     * and returns false.
     */
    private boolean showLabelFilterHint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Check if hintLabelFilter already showed
        if (prefs.getBoolean("hintLabelFilter", false))
            return true;

        // Show the hint
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(R.string.label_filter_hint);
        // Only the positive button stores "hintLabelFilter". Closing with the negative button
        // leaves it unset, so the hint appears again on the next label pick.
        builder.setCancelable(false).setNegativeButton(R.string.msg_file_close, (dialog, id) -> dialog.dismiss())
                .setPositiveButton(R.string.msg_understood, (dialog, id) -> {
                    PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("hintLabelFilter", true).apply();
                    dialog.dismiss();
                });
        builder.create().show();
        return false;
    }

    // Export selected notes to a text file
    // noteIds  - The note Ids to export
    // callback - A callback function to handle export result
    public void exportNotes(ArrayList<Long> noteIds, ResultCallback callback) {
        // Check for permissions
        if (!PermissionHelper.checkPermissions(this)) {
            // The callback receives "PERMISSION_DENIED" when storage permission is missing. After
            // a write attempt it receives "FINISHED:true" or "FINISHED:false".
            if (callback != null)
                callback.onResult("PERMISSION_DENIED");
            return;
        }
        // Show path selection dialog
        PathPickerDialog pathDlg = new PathPickerDialog(this, path -> {
            // Loading starts once a folder is picked. The database read and the file write then
            // run on a background thread, off the UI thread.
            showLoading(MainActivity.this, true, "");
            new Thread(() -> {
                final boolean success;
                // Get notes text by IDs
                NoteDatabase db = new NoteDatabase(MainActivity.this);
                // Each export to the same folder overwrites the SimNote.txt file there, through
                // writeFile.
                final String text = db.exportSelectedNotesText(noteIds);
                db.close();
                // Write to file
                success = writeFile(path + "/SimNote.txt", text);

                // Update UI on the main thread
                runOnUiThread(() -> {
                    // The snackbar, the end of the spinner and the callback are posted to the UI
                    // thread, because views may only be touched there.
                    if (!success)
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_export_error), Snackbar.LENGTH_LONG);
                    else
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_export_done) + "\n" + path + "/SimNote.txt", Snackbar.LENGTH_LONG);
                    MainActivity.showLoading(MainActivity.this, false, "");
                    // Callback
                    if (callback != null)
                        callback.onResult("FINISHED:" + success);
                });
            }).start();
        }, "", Environment.getExternalStorageDirectory().toString(), getString(R.string.msg_path_picker_title), getString(R.string.msg_btn_select), getString(R.string.msg_btn_cancel), getString(R.string.msg_path_caption));
        // Show the dialog
        pathDlg.show();
    }

    /**
     * Single-method callback for asynchronous results, used by exportNotes with the string codes
     * described there.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    // Try to write a new file, overwrite if exists
    // Returns false if couldn't write the file
    private boolean writeFile(String path, String text) {
        // The old file is deleted and a new one created before writing. If any step fails, or any
        // exception is thrown, the result is false.
        try {
            File file = new File(path);
            // Delete the file if it exists
            if (file.exists())
                if (!file.delete())
                    return false;
            // Create a new file
            if (!file.createNewFile()) return false;
            // Write the data; the file is released on success and on error
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(text);
                fileWriter.flush();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Slides a view in from 100 px to the right while fading it in, or slides it out to the right
     * while fading it out. The overshoot interpolator makes it bounce past its end position.
     */
    public static void animateSlideX(View view, boolean show, int startIndex) {
        // Each index adds 50 ms of delay, so index 1 starts at 50 ms and index 4 at 200 ms. This
        // staggers a row of views.
        int delay = startIndex * 50;
        view.animate().cancel();
        view.setTranslationX(show ? 100f : 0f);
        view.setAlpha(show ? 0f : 1f);
        view.animate().alpha(show ? 1f : 0f).translationX(show ? 0f : 100f).setDuration(300).setInterpolator(new AnticipateOvershootInterpolator()).setStartDelay(delay);
        // The view becomes visible at once when shown. When hidden, it is set to GONE 300 ms
        // later, once the fade has run.
        if (show)
            view.setVisibility(View.VISIBLE);
        else view.postDelayed(() -> view.setVisibility(View.GONE), 300);
    }

    /**
     * Same as animateSlideX but moves vertically, entering from 100 px below. updateTabBadges uses
     * it to animate badge changes.
     */
    public static void animateSlideY(View view, boolean show, int startIndex) {
        int delay = startIndex * 50;
        view.animate().cancel();
        view.setTranslationY(show ? 100f : 0f);
        view.setAlpha(show ? 0f : 1f);
        view.animate().alpha(show ? 1f : 0f).translationY(show ? 0f : 100f).setDuration(300).setInterpolator(new AnticipateOvershootInterpolator()).setStartDelay(delay);
        if (show)
            view.setVisibility(View.VISIBLE);
        else view.postDelayed(() -> view.setVisibility(View.GONE), 300);
    }

    /**
     * Reads "passwordText" from preferences, Base64-decodes it and reads the bytes as UTF-8. A
     * missing value falls back to "" before decoding.
     */
    public static String getPassword(Context context) {
        // Get saved password
        String password = PreferenceManager.getDefaultSharedPreferences(context).getString("passwordText", "");
        // getString can return null when the stored value is null, so null is replaced with ""
        // before decoding.
        if (password == null)
            password = "";
        // Decode
        try {byte[] data = Base64.decode(password.getBytes(), Base64.DEFAULT); password = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) { }
        // Result
        return password;
    }

    /**
     * Joins the app_name string, "@" and the number 19938 into one string, which is passed with
     * the saved password to the text watcher on the lock screen.
     */
    public static String getAppSignature(Context context) {
        return context.getString(R.string.app_name)
                .concat("@")
                .concat(String.valueOf(19938));
    }

    // Show the unlock animation
    final void unlockAnimation() {
        // Fades the lock icon out over 400 ms while the unlock icon fades in over 600 ms. The
        // longer fade ends last, and its listener then runs the finishing step.
        final ImageView lockIcon = findViewById(R.id.iv_login_Lock);
        final ImageView unlockIcon = findViewById(R.id.iv_login_Unlock);

        // Hide lock animation
        Animation hideLock = new AlphaAnimation(1, 0);
        hideLock.setInterpolator(new AccelerateInterpolator());
        hideLock.setDuration(400);
        // The listener hides the lock icon once its fade ends, so it does not come back at full
        // opacity.
        hideLock.setAnimationListener(new HideViewAnimationListener(MainActivity.this, lockIcon));
        lockIcon.startAnimation(hideLock);

        // Show unlock animation
        Animation showUnlock = new AlphaAnimation(0, 1);
        showUnlock.setInterpolator(new AccelerateInterpolator());
        showUnlock.setDuration(600);
        // The unlock icon is made visible before its fade starts, otherwise the fade would run on
        // a hidden view.
        showUnlock.setAnimationListener(new FinishAnimationListener(MainActivity.this));
        unlockIcon.setVisibility(View.VISIBLE);
        unlockIcon.startAnimation(showUnlock);
    }

    /**
     * Calls show or hide only when the button is not already in the requested state. Before the
     * main layout exists, addFab is null and nothing happens.
     */
    public void setFabVisible(boolean visible) {
        if (addFab == null)
            return;
        if (visible) {
            if (addFab.getVisibility() != View.VISIBLE)
                addFab.show();
        } else {
            if (addFab.getVisibility() != View.GONE)
                addFab.hide();
        }
    }

    // Only the list tabs (current, done, notes) offer the add button
    void setListTabSelected(boolean listTab) {
        setFabVisible(listTab);
    }

    /**
     * True only when Play services reports ConnectionResult.SUCCESS. Ad setup is skipped whenever
     * it is false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        if (!checkPlayServices(context)) {
            return false;
        }
        return true;
    }

    private static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    // Update tab badge for each tab
    public void updateTabBadges() {
        // Reads one count per status from the database and shows each count on the badge of the
        // tab at the same index. counts must have at least as many entries as there are tabs.
        int counts[];
        NoteDatabase db;
        db = new NoteDatabase(MainActivity.this);
        counts = db.countNotesByStatus();
        db.close();

        // Tabs without a custom view are skipped, so this is safe to call before setupTabs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null)
                continue;
            View tabView = tab.getCustomView();
            if (tabView == null)
                continue;
            // Update tab badge
            TextView tabBadge = tabView.findViewById(R.id.tv_ct_Badge);
            // New badge
            String numberText = FormatUtils.localizeDigits(String.valueOf(counts[i]), MainActivity.digitType);
            // A badge is visible only when its count is above zero. A count of 0 hides it.
            tabBadge.setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
            // The slide animation runs only when the badge already showed a number and that number
            // changed. The first fill, and unchanged counts, set the text without animating.
            if (!tabBadge.getText().toString().trim().isEmpty()) {
                if (counts[i] == Integer.parseInt(tabBadge.getText().toString()))
                    tabBadge.setText(numberText);
                else { // Count changed, Animate it
                    animateSlideY(tabBadge, counts[i] > 0, 1);
                    tabBadge.setText(numberText);
                }
            }
            else tabBadge.setText(numberText);
        }
    }

    /**
     * Reloads whichever fragment is on screen. With unselect=true, its multi-selection is cleared
     * first. Each fragment type exposes its own reload method, which is why there is one branch
     * per type.
     */
    public void refreshCurrentFragment(boolean unselect) {
        Fragment currentFragment = sectionsAdapter.getCurrentFragment();
        if (currentFragment instanceof CurrentNotesFragment) {
            if (unselect)
                ((CurrentNotesFragment) currentFragment).cardAdapter.setAllChecked(false);
            ((CurrentNotesFragment) currentFragment).reloadNotes();
        }
        if (currentFragment instanceof DoneFragment) {
            if (unselect)
                ((DoneFragment) currentFragment).adapter.setAllChecked(false);
            ((DoneFragment) currentFragment).reloadNotes();
        }
        if (currentFragment instanceof NoteListFragment) {
            if (unselect)
                ((NoteListFragment) currentFragment).adapter.setAllChecked(false);
            ((NoteListFragment) currentFragment).loadNotes();
        }
        if (currentFragment instanceof ArchiveFragment) {
            if (unselect)
                ((ArchiveFragment) currentFragment).adapter.setAllChecked(false);
            ((ArchiveFragment) currentFragment).reloadNotes();
        }
        if (currentFragment instanceof TrashFragment) {
            if (unselect)
                ((TrashFragment) currentFragment).adapter.setAllChecked(false);
            ((TrashFragment) currentFragment).loadNotes();
        }
    }

    /**
     * Takes a stored date-time whose first ten characters hold year, month and day at positions
     * 0–3, 5–6 and 8–9. It converts the date from the calendar in calType to calendar type 2 and
     * returns it as zero-padded year, month and day joined by sep_date. An empty input returns "".
     */
    public static String formatDate(Context context, String dateTimeDb) {
        if (dateTimeDb.isEmpty())
            return "";

        // Convert to western digits
        dateTimeDb = FormatUtils.normalizeDigits(dateTimeDb);
        // Separate date / time
        String date = dateTimeDb.substring(0, 10);
        // The time is kept only when the input is longer than ten characters, and it is taken from
        // index 13 onward.
        String time = "";
        if (dateTimeDb.length() > 10)
            time = dateTimeDb.substring(13);

        // Get defined calendar value
        DateValue calValue = FormatUtils.convertDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)), Integer.parseInt(date.substring(8, 10)), MainActivity.calType, (byte) 2);
        // If the conversion fails, the result is an empty string, so a bad date shows as blank.
        if (calValue == null)
            return "";

        // Initialize result string
        String result = "";
        // Add year part
        result += String.format(Locale.ENGLISH, "%04d", calValue.getYear()).concat(context.getString(R.string.sep_date));
        // Add month part
        result += String.format(Locale.ENGLISH, "%02d", calValue.getMonth()).concat(context.getString(R.string.sep_date));
        // Add day part
        result += String.format(Locale.ENGLISH, "%02d", calValue.getDay());
        // Add time part
        if (!time.isEmpty())
            result += context.getString(R.string.sep_datetime).concat(time);
        // Return value
        return result;
    }

    /**
     * The reverse of formatDate: it reads a date stored in calendar type 2 and converts it to the
     * calendar in calType for display. It does not normalise digits first, so the input must
     * already use Western digits for parseInt.
     */
    public static String formatDateFromDb(Context context, String dateTimeDb) {
        if (dateTimeDb.isEmpty())
            return "";

        // Separate date / time
        String date = dateTimeDb.substring(0, 10);
        String time = "";
        if (dateTimeDb.length() > 10)
            time = dateTimeDb.substring(13);

        // Get defined calendar value
        DateValue calValue = FormatUtils.convertDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)), Integer.parseInt(date.substring(8, 10)), (byte) 2, MainActivity.calType);
        if (calValue == null)
            return "";

        // Initialize result string
        String result = "";
        // Add year part
        result += String.format(Locale.ENGLISH, "%04d", calValue.getYear()).concat(context.getString(R.string.sep_date));
        // Add month part
        result += String.format(Locale.ENGLISH, "%02d", calValue.getMonth()).concat(context.getString(R.string.sep_date));
        // Add day part
        result += String.format(Locale.ENGLISH, "%02d", calValue.getDay());
        // Add time part
        if (!time.isEmpty())
            result += context.getString(R.string.sep_datetime).concat(time);

        // Return value
        return result;
    }

    // Apply the saved app language
    public static void applyLanguage(Context context) {
        // Reads "appLang" (default "fa"), lower-cases it, and sets it as the JVM default locale
        // and in the resource configuration. Strings loaded through this context then use that
        // language.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString("appLang", "fa");
        if (language == null)
            language = "fa".toLowerCase(Locale.ENGLISH);
        language = language.toLowerCase(Locale.ENGLISH);
        // An empty stored value is treated as "fa", the same as a missing one.
        if (language.isEmpty())
            language = "fa";

        final Locale locale = new Locale(language);
        Locale.setDefault(locale);
        final Resources res = context.getResources();
        final Configuration config = res.getConfiguration();
        // API 17 and above use setLocale. Older versions write the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(locale);
        else config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        // Screens started without MainActivity (widget, notification, share) need these too
        byte byLanguage = (byte) (language.equals("en") ? 2 : language.equals("ar") ? 3 : 1);
        // The language gives default calendar and digit types: "en" gives 2, "ar" gives 3, and
        // anything else gives 1. Stored "calType" and "digitType" values take precedence.
        calType = (byte) prefs.getInt("calType", byLanguage);
        digitType = (byte) prefs.getInt("digitType", byLanguage);
        trashEnabled = prefs.getBoolean("trashEnabled", true);
    }

    /**
     * The startup order matters. Ads and alarms are initialised first; then the language is
     * checked or picked, then static settings are loaded, and only then does the activity choose
     * between the lock screen and the main screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Google Mobile Ads SDK
        if (isPlayServicesAvailable(getApplicationContext()))
            MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_app_id));

        // Start reminder notification alarms
        AlarmReceiver.scheduleAlarm(getApplicationContext());

        // An empty "appLang" means first run. A picker is shown that cannot be dismissed, and
        // noLanguage keeps the main content hidden until a choice is made.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String language = prefs.getString("appLang", "");
        boolean noLanguage = false;
        if (language != null && language.equals("")) {
            noLanguage = true;
            // Show language picker
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CharSequence[] langs = new CharSequence[] {getString(R.string.sett_app_lang_persian), getString(R.string.sett_app_lang_english)};
            int defaultLang;
            // The device language preselects the picker: "en" selects item 1, "ar" item 2, and
            // anything else item 0.
            switch (Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH)) {
                case "en": defaultLang = 1; break;
                case "ar": defaultLang = 2; break;
                default:   defaultLang = 0;
            }
            // Each choice stores the language with its matching calendar and digit type (1, 2 or
            // 3). recreate then runs onCreate again, where appLang is no longer empty.
            builder.setSingleChoiceItems(langs, defaultLang, (dialog, item) -> {
                // Set selected language
                switch (item) {
                    case 0: prefs.edit().putString("appLang", "fa").apply(); prefs.edit().putInt("calType", 1).apply(); prefs.edit().putInt("digitType", 1).apply(); break;
                    case 1: prefs.edit().putString("appLang", "en").apply(); prefs.edit().putInt("calType", 2).apply(); prefs.edit().putInt("digitType", 2).apply(); break;
                    case 2: prefs.edit().putString("appLang", "ar").apply(); prefs.edit().putInt("calType", 3).apply(); prefs.edit().putInt("digitType", 3).apply(); break;
                }
                // Recreate the activity
                recreate();
                dialog.dismiss();
            }).setCancelable(false).setTitle(getString(R.string.sett_app_lang)).show();
        }

        // From here on the language read is never empty, because onCreate runs again once a choice
        // is made.
        language = prefs.getString("appLang", "fa");
        if (language == null)
            language = "fa".toLowerCase(Locale.ENGLISH);
        // These locals hide the static fields of the same name. They only serve as language-based
        // defaults for the preference reads below.
        byte calType = 1;    // Calendar type
        byte digitType = 1;  // Numbers String format
        switch (language.toLowerCase(Locale.ENGLISH)) {
            case "fa": calType = 1; digitType = 1; break;
            case "en": calType = 2; digitType = 2; break;
            case "ar": calType = 3; digitType = 3; break;
        }

        // On the first run the language is not applied, because the activity is recreated as soon
        // as one is picked.
        if (!noLanguage)
            applyLanguage(getBaseContext());

        // Static settings are loaded before either layout is built, so the fragments and the
        // calendar read current values when they are created.
        MainActivity.calType    = (byte)prefs.getInt("calType", calType);
        MainActivity.digitType  = (byte)prefs.getInt("digitType", digitType);
        MainActivity.dateFormat = prefs.getString("dateFormat", "YMD");
        MainActivity.cardFontSize = prefs.getInt("cardFontSize", 2);
        MainActivity.showNoteDesc = prefs.getBoolean("showNoteDesc", true);
        MainActivity.showNoteDate = prefs.getBoolean("showNoteDate", true);
        MainActivity.showNoteThumb = prefs.getBoolean("showNoteThumb", true);
        MainActivity.showNoteSubtitle = prefs.getBoolean("showNoteLabels", true);
        MainActivity.showTextLines = prefs.getBoolean("showTextLines", true);
        MainActivity.trashEnabled = prefs.getBoolean("trashEnabled", true);
        // The lock screen is shown only when a password is enabled and the launching intent does
        // not mark the user as logged in.
        boolean passEnabled = prefs.getBoolean("passwordEnabled", false);
        boolean fingerprintEnabled = prefs.getBoolean("fingerPrintEnabled", false);
        loggedIn = getIntent().getBooleanExtra("logged", false);
        // The lock screen goes full screen, hides the action bar and opens the keyboard so the
        // password can be typed at once.
        if (passEnabled && !loggedIn) {
            final String savedPass = getPassword(getApplicationContext());
            final String appSignature = getAppSignature(getApplicationContext());

            // Set full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Hide the toolbar
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            // Set output layout
            setContentView(R.layout.activity_login);
            // Show the keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // BulletTransformation controls how the typed characters are shown. TextMatchWatcher
            // compares the input against the decoded password and the app signature as the user
            // types.
            final EditText field = findViewById(R.id.et_login_Password);
            field.setTransformationMethod(new BulletTransformation());

            // Watch the typed password
            field.addTextChangedListener(new TextMatchWatcher(this, savedPass, appSignature, field));

            // The fingerprint path needs API 23 or later. The icon is shown only when
            // FingerprintAuthHelper reports the hardware as available.
            if (fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final ImageView iv = findViewById(R.id.iv_login_FingerPrint);
                iv.setVisibility(FingerprintAuthHelper.isAvailable(getApplicationContext()) ? View.VISIBLE : View.GONE);
                mFingerprintAuthHelper = new FingerprintAuthHelper(this, result -> {
                    // On success the password field is disabled and the unlock animation runs. Any
                    // other result slides the fingerprint icon in again.
                    if ("Authentication succeeded.".equals(result)) {
                        field.setEnabled(false);
                        // Launch main activity
                        unlockAnimation();
                    } else {
                        // Show fingerprint icon
                        animateSlideX(iv, true, 1);
                    }
                });
                // Start listening
                mFingerprintAuthHelper.startListening();
            }
        } else {
            // No lock applies, so the session counts as logged in and the main layout is built.
            loggedIn = true;
            // Set main view
            setContentView(R.layout.activity_main);

            // Show content if has language
            if (noLanguage)
                findViewById(R.id.rl_main_content).setVisibility(View.GONE);
            else findViewById(R.id.rl_main_content).setVisibility(View.VISIBLE);
            // Black background while the language picker is shown
            if (noLanguage)
                getWindow().getDecorView().setBackgroundColor(Color.BLACK);

            // Load banner ad
            getWindow().getDecorView().postDelayed(() -> {
                // The ad loads 2 s after start, so it does not compete with the first layout and
                // the fragment loads.
                loadAd();
                Log.v(MainActivity.class.getName(), "Calling setupAdView()");
            }, 2000);

            // Set action bar
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(" ".concat(getString(R.string.app_name)));
                actionbar.setIcon(R.mipmap.ic_launcher);
                actionbar.setDisplayShowHomeEnabled(true);
            }

            // Create the adapter that will return a fragment for each section of the activity.
            sectionsAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            ViewPager viewPager = findViewById(R.id.container);
            // Keeps up to three pages on each side of the current one alive, so switching between
            // tabs does not recreate their fragments.
            viewPager.setAdapter(sectionsAdapter);
            viewPager.setOffscreenPageLimit(3);
            // Set TabLayout with the ViewPager
            tabLayout = findViewById(R.id.tabs);
            // TabSelectionListener handles selection changes. The first tab is styled as selected
            // by hand because it is selected before the listener is added.
            headerView = tabLayout;
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabSelectionListener(MainActivity.this));

            // Setup the tabs
            setupTabs();
            // Select current tab
            styleTab(tabLayout.getTabAt(0), 1);

            // The empty view appears in place of the labels list when it has no labels.
            labelsList = findViewById(R.id.lv_ll_Labels);
            labelsList.setEmptyView(findViewById(R.id.tv_ll_labels_Empty));

            // Drawer toggle
            drawerLayout = findViewById(R.id.dl_Drawer);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // MainDrawerToggle ties the drawer to the toolbar's home button. syncState makes the
            // button match the drawer's current open state.
            ActionBarDrawerToggle toggle = new MainDrawerToggle(this, this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
            drawerLayout.addDrawerListener(toggle);
            toggle.syncState();

            // Navigation view
            NavigationView navigationView = findViewById(R.id.navigationView);
            // Drawer menu items reuse the options-menu handler, so both menus perform the same
            // actions.
            navigationView.setNavigationItemSelectedListener(menuItem -> {
                onOptionsItemSelected(menuItem);
                drawerLayout.closeDrawers();
                return true;
            });

            // Set style
            navigationView.setVisibility("NAV_VIEW_TYPE_MENU".equals(prefs.getString("drawerViewType", "NAV_VIEW_TYPE_CALENDAR")) ? View.VISIBLE : View.GONE);
            // "drawerViewType" decides what the drawer holds: the menu or the calendar (the
            // default). The calendar is built only when it is shown.
            boolean showCalendar = "NAV_VIEW_TYPE_CALENDAR".equals(prefs.getString("drawerViewType", "NAV_VIEW_TYPE_CALENDAR"));
            findViewById(R.id.inc_calendar).setVisibility(showCalendar ? View.VISIBLE : View.GONE);

            // Calendar
            if (showCalendar)
                setupCalendar();

            // Labels
            setupLabels();

            // FAB menu items
            fabsLayout = findViewById(R.id.ll_Fabs);
            // The add menu starts hidden. Tapping the dimmed area around it closes it with the
            // fade animation.
            fabsLayout.setVisibility(View.GONE);
            // Close the menu when surface clicked
            fabsLayout.setOnClickListener(v -> closeFabMenu(false));

            // Main Fab
            addFab = findViewById(R.id.fab_add_Main);
            // The main button toggles the menu. fabMenuOpen is the only record of whether the menu
            // is open.
            addFab.setOnClickListener(view -> {
                if (!fabMenuOpen)
                    // Open the menu
                    openFabMenu();
                else // Close the menu
                    closeFabMenu(false);
            });
            // Fab Add Note/Todo
            fabNoteTodo = findViewById(R.id.fab_add_NoteTodo);
            // Each action can be started from its small button or from the row around it.
            fabNoteTodo.setOnClickListener(view -> openNoteEdit());
            LinearLayout linearLayout = findViewById(R.id.ll_fabs_NoteTodo);
            linearLayout.setOnClickListener(v -> openNoteEdit());
            // Fab Add Todo List
            fabTodoList = findViewById(R.id.fab_add_TodoList);
            fabTodoList.setOnClickListener(view -> openTodoList());
            linearLayout = findViewById(R.id.ll_fabs_TodoList);
            linearLayout.setOnClickListener(v -> openTodoList());
            // Fab Add Template
            fabTemplate = findViewById(R.id.fab_add_Template);
            fabTemplate.setOnClickListener(view -> showTemplateDialog());
            linearLayout = findViewById(R.id.ll_fabs_Template);
            linearLayout.setOnClickListener(v -> showTemplateDialog());
            // Fab Add Drawing
            fabDrawing = findViewById(R.id.fab_add_Drawing);
            fabDrawing.setOnClickListener(view -> openDrawing());
            linearLayout = findViewById(R.id.ll_fabs_Drawing);
            linearLayout.setOnClickListener(v -> openDrawing());

            // Auto empty trash on start up
            if (prefs.getBoolean("trashAutoEmpty", false)) {
                // Old trash is first only counted (the second argument is true). The purge itself
                // runs in EmptyTrashTask once the user confirms, receiving the day limit and the
                // report flag as 1 or 0.
                int days = prefs.getInt("trashAutoEmptyDays", 90);
                boolean showReport = prefs.getBoolean("trashEmptyReport", false);
                // Count old trashed notes
                NoteDatabase db = new NoteDatabase(this.getApplicationContext());
                // A count of 0 skips the dialog, so nothing appears when no trashed note is older
                // than the limit.
                int count = db.purgeOldTrash(days, true);
                db.close();
                // Check count
                if (count > 0) {
                    // Show confirmation dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sett_trash_auto_empty_cap);
                    builder.setMessage(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(count), MainActivity.digitType))
                            .concat("\n").concat(getString(R.string.msg_delete_confirm)));
                    // Declining deletes nothing, and the prompt comes back on the next start while
                    // old items remain.
                    builder.setCancelable(false).setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss())
                            .setPositiveButton(R.string.msg_import_yes, (dialog, id) -> new EmptyTrashTask(MainActivity.this).execute(days, (showReport ? 1 : 0)));
                    builder.create().show();
                }
            }
            // Auto delete old notes on start up
            if (prefs.getBoolean("autoDelete", false)) {
                // Auto-delete works like the trash purge: a counting pass first, then a
                // confirmation. AutoDeleteTask receives the day limit and the three flags encoded
                // as 1 or 0.
                int days = prefs.getInt("autoDeleteDays", 30);
                boolean deleteArchived = prefs.getBoolean("autoDeleteArchive", false);
                boolean deleteNotDone = prefs.getBoolean("autoDeleteNotDone", false);
                boolean showReport = prefs.getBoolean("autoDeleteReport", false);
                // Count notes
                NoteDatabase db = new NoteDatabase(this.getApplicationContext());
                // The final true argument makes this a counting call, matching the comment above.
                // Nothing is deleted until the user confirms.
                int count = db.deleteFilteredNotes(days, deleteArchived, deleteNotDone, true);
                db.close();
                // Check count
                if (count > 0) {
                    // Show confirmation dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sett_auto_delete_cap);
                    builder.setMessage(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(count), MainActivity.digitType))
                                           .concat("\n").concat(getString(R.string.msg_delete_confirm)));
                    // Both dialogs can show at the same start when both features are on and both
                    // counts are above zero.
                    builder.setCancelable(false).setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss())
                                 .setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
                                     new AutoDeleteTask(MainActivity.this).execute(days, (deleteArchived ? 1 : 0), (deleteNotDone ? 1 : 0), (showReport ? 1 : 0));
                                 });
                    builder.create().show();
                }
            }

            // Restore last tab selection
            if (prefs.getBoolean("restoreLastTab", true)) {
                // The saved index defaults to 0. An index with no tab yields null, and then
                // nothing is selected.
                lastTabIndex = prefs.getInt("lastTab", 0);
                TabLayout.Tab tab = tabLayout.getTabAt(MainActivity.this.lastTabIndex);
                // Posting the selection defers it until onCreate has returned and the pager has
                // its pages.
                new Handler().postDelayed(() -> {
                    if (tab != null)
                        tab.select();
                }, 50);
            }

            // Show news
            if (!noLanguage && !prefs.getBoolean("6.0", false) && !getString(R.string.ver_news).isEmpty())
                getWindow().getDecorView().postDelayed(() -> showGoogleDriveDialog("6.0"), 300);
        }

    }

    /**
     * Shows the ver_news message once. The preference key named by mVersion is set only on the
     * positive button, so choosing later shows it again on the next start.
     */
    private void showGoogleDriveDialog(final String mVersion) {
        // App Version Alert Dialog
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setIcon(R.drawable.ic_google_drive);
        mDialog.setTitle(R.string.action_google);
        mDialog.setMessage(R.string.ver_news);
        mDialog.setCancelable(true);
        mDialog.setNegativeButton(R.string.msg_later, (dialog, i) -> dialog.dismiss());
        // Accepting opens the options menu, then starts GoogleActivity after 300 ms and marks this
        // version's news as seen.
        mDialog.setPositiveButton(R.string.msg_import_yes, (dialog, i) -> {
            openOptionsMenu();
            MainActivity.this.getWindow().getDecorView().postDelayed(() -> startActivity(new Intent(MainActivity.this, GoogleActivity.class)), 300);
            // Save displayed version news
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(mVersion, true).apply();
            dialog.dismiss();
        });
        mDialog.create().show();
    }

    private void showTemplateDialog() {
        // Collapse menu
        closeFabMenu(true);
        // Show dialog
        final Dialog dialog = new TemplatesDialog(this, () -> {
            // Open template editing with no ID
            Intent intent = new Intent(MainActivity.this.getApplicationContext(), TemplateActivity.class);
            // An id of -1 asks TemplateActivity for a new template. The current tab position goes
            // along with it.
            intent.putExtra("templateId", (long)-1);
            intent.putExtra("tabPosition", sectionsAdapter.getCurrentPosition());
            startActivity(intent);
        }, templateId -> {
            // Open template in editing
            Intent intent = new Intent(MainActivity.this.getApplicationContext(), TemplateActivity.class);
            // Edits an existing template, chosen by the id the dialog returns.
            intent.putExtra("templateId", templateId);
            intent.putExtra("tabPosition", sectionsAdapter.getCurrentPosition());
            startActivity(intent);
        }, templateId -> {
            // Open note with selected template
            Intent intent = new Intent(MainActivity.this.getApplicationContext(), NoteEditActivity.class);
            // A note id of -1 with a template id creates a new note prefilled from that template.
            intent.putExtra("noteId", (long)-1);
            intent.putExtra("templateId", templateId);
            intent.putExtra("tabPosition", sectionsAdapter.getCurrentPosition());
            startActivity(intent);
        });
        // Whichever way the dialog closes, the current page reloads to show any new notes.
        dialog.setOnDismissListener(dlg -> refreshCurrentFragment(false));
        dialog.show();
    }

    private void openDrawing() {
        // Collapse menu
        closeFabMenu(true);
        // Start drawing activity
        if (!PermissionHelper.checkPermissions(this))
            return;
        // The menu is closed before the permission check, so it closes even when permission is
        // missing and no drawing screen opens.
        Intent intent = new Intent(this, DrawingActivity.class);
        intent.putExtra("from", "MENU");
        startActivity(intent);
    }

    /**
     * Opens the editor for a new note (id -1) and passes the current tab position.
     */
    private void openNoteEdit() {
        closeFabMenu(true);
        // Start note activity
        Intent intent = new Intent(MainActivity.this.getApplicationContext(), NoteEditActivity.class);
        intent.putExtra("noteId", (long)-1);
        intent.putExtra("tabPosition", sectionsAdapter.getCurrentPosition());
        startActivity(intent);
    }

    private void openTodoList() {
        closeFabMenu(true);
        // Create a new list
        Intent intent = new Intent(MainActivity.this.getApplicationContext(), TodoListActivity.class);
        intent.putExtra("noteId", (long)-1);
        intent.putExtra("tabPosition", sectionsAdapter.getCurrentPosition());
        intent.putExtra("from", "MainActivity");
        startActivity(intent);
    }

    /**
     * Fades the dimmed menu in over 300 ms and turns the main button by -180°. It then slides the
     * four action buttons in with delays of 50, 100, 150 and 200 ms.
     */
    private void openFabMenu() {
        fabMenuOpen = true;
        // Change visibility
        fabsLayout.setAlpha(0f);
        fabsLayout.setVisibility(View.VISIBLE);
        fabsLayout.animate().alpha(1f).setDuration(300).setListener(new ShowViewAnimatorListener(MainActivity.this));
        addFab.animate().rotationBy(-180).setDuration(300).setListener(new CollapseArrowAnimatorListener(MainActivity.this));
        // Animate children
        MainActivity.animateSlideX(fabNoteTodo, true, 1);
        MainActivity.animateSlideX(fabTodoList, true, 2);
        MainActivity.animateSlideX(fabTemplate, true, 3);
        MainActivity.animateSlideX(fabDrawing, true, 4);
    }

    // mode 0 styles the tab as not selected, any other value as selected
    private void styleTab(TabLayout.Tab tab, int mode) {
        // A null tab or a tab without a custom view is ignored.
        if (tab == null) return;

        // Styling a tab also closes the add menu and resets the star filter, so every tab switch
        // starts unfiltered and with the menu closed.
        closeFabMenu(false);
        updateStarIcon();
        // Tab view
        View tabView = tab.getCustomView();
        if (tabView == null) return;
        // Tab caption
        TextView tabText = tabView.findViewById(R.id.tv_ct_Caption);
        tabText.setTextColor(mode == 0 ? Color.LTGRAY : Color.WHITE);
        tabText.setTypeface(null, mode != 0 ? Typeface.BOLD : Typeface.NORMAL);
        // Tab icon
        ImageView tabIcon = tabView.findViewById(R.id.iv_ct_Icon);
        tabIcon.setColorFilter(mode != 0 ? Color.WHITE : Color.LTGRAY);
    }

    /**
     * Starts free-form speech recognition. The language comes from the "speechLang" preference,
     * and the result arrives in onActivityResult.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Language
        String appLang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("speechLang", "fa");
        // "fa" is sent as a language tag. Any other setting uses the device default locale.
        if (appLang == null)
            appLang = "fa";
        // Check language
        if (appLang.equals("fa"))
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa");
        else intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.app_name) + "\n" + getString(R.string.action_search));
        try {
            // On devices with no recognizer, the launch fails with ActivityNotFoundException, and
            // the error text is shown in a snackbar.
            startActivityForResult(intent, RECOGNIZER_RESULT);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_speech_error) + "\n" + ex.getMessage(), Snackbar.LENGTH_LONG);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The first recognized phrase is submitted to the search view as if typed. Cancelled or
        // empty results do nothing.
        if (requestCode == RECOGNIZER_RESULT) {
            if (resultCode == RESULT_OK && null != intent) {
                // Get the recognized words
                ArrayList<String> voiceWords = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Get the text, Search
                searchView.setQuery(voiceWords.get(0), true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in optionsMenu so updateStarIcon can reach the star item later. That
        // method does nothing before this runs.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Keep menu
        this.optionsMenu = menu;

        // Style the starred button
        MenuItem starItem = menu.findItem(R.id.action_star);
        // mutate gives the drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable icon = starItem.getIcon();
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon);
            icon.mutate();
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(getApplicationContext(), R.color.iconTint));
            starItem.setIcon(icon);
        }

        // Style the search button
        MenuItem searchItem = menu.findItem(R.id.action_search);
        Drawable searchIcon = searchItem.getIcon();
        if (searchIcon != null) {
            Drawable wrapped = DrawableCompat.wrap(searchIcon);
            searchIcon.mutate();
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(getApplicationContext(), R.color.iconTint));
            searchItem.setIcon(searchIcon);
        }

        // Setup search
        searchView = (SearchView) searchItem.getActionView();
        // SearchQueryListener receives query changes and submissions. The system searchable info
        // links this activity's search intent, which onNewIntent handles.
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchQueryListener(MainActivity.this));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Setup voice search
        View voiceBtn = searchView.findViewById(R.id.search_voice_btn);
        // The voice button is looked up inside the SearchView and wired only if it exists.
        if (voiceBtn != null)
            voiceBtn.setOnClickListener(v -> startVoiceSearch());

        // Other event handlers
        searchItem.setOnActionExpandListener(new SearchExpandListener(MainActivity.this));

        // return true so that the menu pop up is opened
        return true;
    }

    /**
     * Puts the star icon back to "off" and clears the starred flag. Without the menu it does
     * nothing, and the flag stays as it is.
     */
    private void updateStarIcon() {
        if (optionsMenu == null)
            return;
        MenuItem menuItem = optionsMenu.findItem(R.id.action_star);
        // Set the top drawable and color
        Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_off, null);
        if (icon != null) {
            Drawable wrapped = DrawableCompat.wrap(icon);
            icon.mutate();
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(getApplicationContext(), R.color.iconTint));
            menuItem.setIcon(icon);
        }
        starred = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item clicked
        switch (item.getItemId()) {

            // Each case returns true to mark the item as handled. Unknown ids go to the
            // superclass.
            case R.id.action_settings: {
                startActivity(new Intent(this.getApplicationContext(), SettingsActivity.class));
                return true;
            }

            case R.id.action_google: {
                startActivity(new Intent(this, GoogleActivity.class));
                return true;
            }

            case R.id.action_paint: {
                openDrawing();
                return true;
            }

            // Set Favorite
            case R.id.action_star: {
                // Set the top drawable and color
                Drawable icon = ResourcesCompat.getDrawable(getResources(), starred ? R.drawable.ic_star_off : R.drawable.ic_star_on, null);
                // The icon is picked before the flag flips: when starred is true the "off" icon is
                // shown, and then starred becomes false.
                if (icon != null) {
                    Drawable wrapped = DrawableCompat.wrap(icon);
                    icon.mutate();
                    DrawableCompat.setTint(wrapped, ContextCompat.getColor(getApplicationContext(), R.color.iconTint));
                    item.setIcon(icon);
                }
                // Set query
                starred = !starred;
                // The current page reloads with the new starred filter.
                refreshCurrentFragment(false);
                return true;
            }

            case R.id.action_about: {
                startActivity(new Intent(this.getApplicationContext(), AboutActivity.class));
                return true;
            }

            case R.id.action_exit: {
                Handler h = new Handler();
                // finish runs 300 ms later, after the drawer or menu has closed.
                h.postDelayed(MainActivity.this::finish, 300);
                return true;
            }

            // Copies the app database file "simNote" to "simNote.sqlite" in the external storage
            // root, replacing any earlier copy.
            case R.id.action_export: {
                // Check for permissions
                if (!PermissionHelper.checkPermissions(this))
                    return true;
                // msg stays empty when storage cannot be written, and the snackbar below then
                // shows the export error.
                String msg = "";
                // Export SimNote database
                try {
                    File sd = Environment.getExternalStorageDirectory();
                    if (sd.canWrite()) {
                        File currentDB = getDatabasePath("simNote");
                        File backupDB = new File(sd, "simNote".concat(".sqlite"));
                        if (currentDB.exists()) {
                            // try-with-resources closes both streams even when the transfer
                            // throws. Any exception reports the error and stops.
                            try (FileInputStream fis = new FileInputStream(currentDB);
                                 FileOutputStream fos = new FileOutputStream(backupDB)) {
                                FileChannel src = fis.getChannel();
                                FileChannel dst = fos.getChannel();
                                dst.transferFrom(src, 0, src.size());
                            }
                        }
                        msg = backupDB.getPath();
                    }
                } catch (Exception e) {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_export_error) + "\n" + e.getMessage(), Snackbar.LENGTH_LONG);
                    return true;
                }
                // No path means the storage could not be written
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(msg.isEmpty() ? R.string.msg_export_error : R.string.msg_export_done) + "\n" + msg, Snackbar.LENGTH_LONG);
                return true;
            }

            // Restores the database from "simNote.sqlite" in the external storage root, after a
            // confirmation that cannot be dismissed.
            case R.id.action_import: {
                try {
                    // Check for permissions
                    if (!PermissionHelper.checkPermissions(this))
                        return true;
                    // If external storage path is available
                    File sd = Environment.getExternalStorageDirectory();
                    if (sd.canRead()) {
                        // Get path file names
                        final File currentDB = getDatabasePath("simNote");
                        // These paths match the export case, so a file written by action_export is
                        // what this restores.
                        final File backupDB = new File(sd, "simNote".concat(".sqlite"));
                        // Check if backup file exists
                        if (backupDB.exists()) {
                            // Show confirmation dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.msg_warning);
                            builder.setMessage(R.string.msg_import_confirm);
                            builder.setCancelable(false).setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss())
                                    .setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
                                        // The backup is opened first, so one that can't be read leaves the database whole
                                        try (FileInputStream fis = new FileInputStream(backupDB);
                                             FileOutputStream fos = new FileOutputStream(currentDB)) {
                                            FileChannel dst = fos.getChannel();
                                            FileChannel src = fis.getChannel();
                                            dst.transferFrom(src, 0, src.size());
                                        } catch (Exception e) {
                                            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_import_error) + "\n" + e.getMessage(), Snackbar.LENGTH_LONG);
                                            dialog.dismiss();
                                            return;
                                        }
                                        dialog.dismiss();
                                        // Refresh visible fragment
                                        refreshCurrentFragment(false);
                                        // Refresh the widgets
                                        NoteDatabase.refreshWidgets(getApplicationContext());
                                        // Show message to user
                                        AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_import_done, Snackbar.LENGTH_LONG);
                                    });
                            // A missing backup shows the file-not-found message. When storage
                            // cannot be read, nothing is shown.
                            builder.create().show();
                        } else AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_import_filenotfound, Snackbar.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_import_error) + "\n" + e.getMessage(), Snackbar.LENGTH_LONG);
                }
                return true;
            }

            // Exports notes of chosen types to a timestamped text file. Counts per type label the
            // choices, and the action stops early when there are no notes.
            case R.id.action_export_text: {
                // Check for permissions
                if (!PermissionHelper.checkPermissions(this))
                    return true;
                // Get number of notes in each category
                int statusCount[], typeCount[];
                NoteDatabase db = new NoteDatabase(MainActivity.this);
                statusCount = db.countNotesByStatus();
                typeCount = db.countNotesByCategory();
                db.close();
                // Check if we have notes
                if ((statusCount[0] + statusCount[1] + statusCount[2] + statusCount[3]) == 0) {
                    // Only the first four status counts are summed. A total of 0 shows the empty
                    // message instead of the dialog.
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.sec_empty), Snackbar.LENGTH_LONG);
                    return true;
                }
                // Group categories
                String[] list = {
                        getString(R.string.note_type_note).concat(" ").concat(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(typeCount[0]), MainActivity.digitType))),
                        getString(R.string.note_type_todo).concat(" ").concat(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(typeCount[1]), MainActivity.digitType))),
                        getString(R.string.note_type_todo_list).concat(" ").concat(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(typeCount[2]), MainActivity.digitType))),
                        getString(R.string.sec_archive).concat(" ").concat(String.format(getString(R.string.msg_auto_delete_count), FormatUtils.localizeDigits(String.valueOf(typeCount[3]), MainActivity.digitType)))
                };
                // The first three entries are note types and start checked. The last entry adds
                // archived notes and starts unchecked.
                boolean[] selCat = {true, true, true, false};

                // Show category selection dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.msg_select_items);
                builder.setCancelable(false);
                // The shared array holds the selections, so the OK handler sees the boxes the user
                // left checked.
                builder.setMultiChoiceItems(list, selCat, (dialog, which, isChecked) -> selCat[which] = isChecked);
                // Add action buttons
                builder.setPositiveButton(R.string.msg_btn_ok, (dialog, id) -> {
                    StringBuilder typesList = new StringBuilder();
                    // The loop stops before the last entry and collects type indices joined by
                    // commas. For example, checks true, false, true give "0,2", with the trailing
                    // comma removed.
                    for (int i = 0; i < selCat.length - 1; i++)
                        if (selCat[i])
                            typesList.append(String.valueOf(i).concat(","));
                    String selTypes = typesList.toString();
                    selTypes = selTypes.isEmpty() ? "" : selTypes.substring(0, selTypes.length() - 1);
                    // Include archived notes?
                    boolean includeArchived = selCat[selCat.length - 1];
                    // If no type and no archive was chosen, the dialog closes without exporting.
                    if (selTypes.trim().isEmpty() && !includeArchived)
                        return; // User have selected nothing!
                    // Show path selection dialog
                    final String finalTypes = selTypes;
                    PathPickerDialog pathDlg = new PathPickerDialog(MainActivity.this, path -> {
                        showLoading(MainActivity.this, true, "");
                        new Thread(() -> {
                            final boolean success;
                            // Get notes text
                            NoteDatabase exportDb = new NoteDatabase(MainActivity.this);
                            final String text = exportDb.exportNotesText(finalTypes, includeArchived);
                            exportDb.close();
                            // Write to file
                            final String now = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                            // The file name uses the current time in yyyyMMdd_HHmmss form, so each
                            // export creates a new file.
                            success = writeFile(path + "/SimNote_" + now + ".txt", text);

                            // Update UI on the main thread
                            runOnUiThread(() -> {
                                if (!success)
                                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_export_error), Snackbar.LENGTH_LONG);
                                else
                                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.msg_export_done) + "\n" + path + "/SimNote_" + now + ".txt", Snackbar.LENGTH_LONG);
                                MainActivity.showLoading(MainActivity.this, false, "");
                            });
                        }).start();
                    }, "", Environment.getExternalStorageDirectory().toString(), getString(R.string.msg_path_picker_title), getString(R.string.msg_btn_select), getString(R.string.msg_btn_cancel), getString(R.string.msg_path_caption));
                    // Show the dialog
                    pathDlg.show();
                });
                builder.setNegativeButton(R.string.msg_btn_cancel, (dialog, id) -> dialog.dismiss());
                builder.create().show();
                return true;
            }

            // Fills the database with 500 generated notes through DummyDataTask.
            case R.id.action_add_random: {
                // Add random notes
                new DummyDataTask(MainActivity.this).execute(500);
                return true;
            }

            // Shares the invitation text and link as plain text through the system chooser.
            case R.id.action_invite: {
                // Share note string
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_invite).concat("\n").concat(getString(R.string.invitation_url)));
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.action_invite)));
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: lock screen, open drawer, open add menu, selection mode
        // in the current fragment, label filter, and finally the default. Each step that handles
        // it returns early.
        try {
            // User visit login page
            if (!loggedIn) {
                super.onBackPressed();
                return;
            }

            // Exit the Drawer if opened
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return;
            }
            // Collapse fabs menu
            if (fabMenuOpen) {
                closeFabMenu(false);
                return;
            }

            // Default handling if there is no current fragment
            if (sectionsAdapter == null || sectionsAdapter.getCurrentFragment() == null) {
                super.onBackPressed();
                return;
            }

            // A false result from the fragment's method means it used the press to leave selection
            // mode, so handling stops there.
            Fragment currentFragment = sectionsAdapter.getCurrentFragment();
            // Examine if in multiple selection mode
            // On press back button in multiple selection mode, cancel action
            if (currentFragment instanceof CurrentNotesFragment)
                if (!((CurrentNotesFragment)currentFragment).exitSelectionMode())
                    return;
            if (currentFragment instanceof DoneFragment)
                if (!((DoneFragment)currentFragment).handleBack())
                    return;
            if (currentFragment instanceof NoteListFragment)
                if (!((NoteListFragment)currentFragment).cancelSelection())
                    return;
            if (currentFragment instanceof ArchiveFragment)
                if (!((ArchiveFragment)currentFragment).exitSelection())
                    return;
            if (currentFragment instanceof TrashFragment)
                if (!((TrashFragment)currentFragment).exitSelectionMode())
                    return;

            // Examine if in label filtering mode
            if (labelFilterId > 0) {
                // With a filter active, back clears it and reloads the page instead of leaving the
                // activity.
                labelFilterId = -1;
                refreshCurrentFragment(false);
                AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_label_filter_cancel, Snackbar.LENGTH_LONG);
                return;
            }
        } catch (Exception e) {
            // Any exception above falls back to the default back behaviour.
            super.onBackPressed();
            return;
        }
        // Call default function
        super.onBackPressed();
    }

    // Setup home banner ad
    private void loadAd() {
        // Skipped when the activity is finishing, because this runs 2 s after start.
        if (isFinishing())
            return;
        adView = findViewById(R.id.av_Main);
        if (adView == null)
            return;
        // The ad view stays hidden and MainAdListener gets the activity. The request is sent only
        // when Play services are available.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new MainAdListener(this));
        if (!isPlayServicesAvailable(getApplicationContext()))
            return;
        // Ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Pause the ad view
    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    // Resume the ad view
    @Override
    public void onResume() {
        super.onResume();
        // The recreate request is acted on when the activity resumes.
        if (recreateOnResume) {
            recreateOnResume = false;
            recreate();
        }
        if (adView != null) adView.resume();
    }

    @Override
    protected void onStop() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The tab index is saved whenever the activity stops, so the next start can restore it.
        prefs.edit().putInt("lastTab", lastTabIndex).apply();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The listener is detached before the ad is destroyed. The fingerprint listener is
            // then stopped, so it does not outlive the screen.
            adView.setAdListener(null);
            adView.destroy(); // Destroy banner ad view
        }
        if (mFingerprintAuthHelper != null)
            mFingerprintAuthHelper.stopListening();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // allGranted becomes false at the first denied permission and stays false. An
                // empty result array also counts as denied.
                boolean allGranted = true;
                for (int grant : grantResults)
                    allGranted = (allGranted && (grant == PackageManager.PERMISSION_GRANTED));
                if (grantResults.length == 0 || !allGranted)
                    AppUtils.showSnackbarResId(this.findViewById(android.R.id.content), R.string.msg_note_permission, Snackbar.LENGTH_LONG);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Behind the lock screen the request waits for the unlock path
        if (!loggedIn) {
            setIntent(intent);
            return;
        }
        // A search intent fills and submits the search view.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, true);
        }
        // Mark note as done action
        if ("com.dalverex.simnote.action.todo_done".equals(intent.getAction())) {
            long noteId = intent.getLongExtra("noteId", -1);
            if (noteId > 0) {
                NoteDatabase db = new NoteDatabase(MainActivity.this);
                db.setNoteDone(noteId, true);
                db.close();
                refreshCurrentFragment(false);
            }
        }
    }
}
