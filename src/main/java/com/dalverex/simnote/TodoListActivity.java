/*
 * Edits a checklist note made of a title, a star, an archive flag, labels, a color and an ordered
 * list of Reminder rows, each holding a done flag, a title and a description. onCreate binds the
 * views and listeners, builds the adapter over the shared items list and, when a noteId extra
 * above zero is passed, fills every field from NoteDatabase through loadNote. Rows are added,
 * edited, reordered, checked and deleted only in memory. save, reached from the save button or the
 * back-press dialog, serializes the list into the note body and writes it together with the
 * labels. The static helpers write and read that body format, and summarize and joinTitles are
 * public.
 */
package com.dalverex.simnote;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.adapter.ToDoListAdapter;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.dialogs.LoginDialog;
import com.dalverex.simnote.dialogs.TodoRowEditorDialog;
import com.dalverex.simnote.dialogs.ColorPickerDialog;
import com.dalverex.simnote.dialogs.LabelSetDialog;
import com.dalverex.simnote.model.Note;
import com.dalverex.simnote.model.Reminder;
import com.dalverex.simnote.textfade.TextLoader;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.FormatUtils;
import com.dalverex.simnote.utils.ShareHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TodoListActivity extends AppCompatActivity {
    AdView adView;
    /**
     * Starts false, so the banner stays hidden until this flag is set; setToolbarHidden shows the
     * ad only when it is true and the toolbar is visible.
     */
    boolean showAds = false;

    private boolean fullScreen = false;
    private boolean keepLight;
    private boolean starred = false;
    private boolean archived = false;
    /**
     * True only when the list has at least one row and every row is checked. updateCounts
     * recomputes it, and save passes it to the database.
     */
    private boolean allChecked = false;
    private boolean hideButtons = false;

    /**
     * Zero means the note has not been stored yet; every database write, the delete button and
     * loadNote are gated on a value above zero.
     */
    private long noteId;
    /**
     * Taken from the "from" extra; onBackPressed compares it with "widget" to decide whether to
     * reopen MainActivity.
     */
    private String source;
    private int color;

    private RelativeLayout toolbar;
    private View toolbarShadow;
    private ImageView lightButton;
    private ImageButton archiveButton;

    private RelativeLayout titleLayout;
    private RelativeLayout inputsLayout;
    private LinearLayout buttonsLayout;

    private EditText titleInput;
    private ImageButton starButton;
    private TextView countsText;
    private ImageButton labelButton;
    private TextView labelsText;

    private EditText addTitleInput;
    private EditText addDescInput;
    private ImageButton addButton;
    private TextView emptyText;
    private ListView listView;

    private ImageButton colorButton;

    private List<Reminder> items;
    private ToDoListAdapter adapter;
    /**
     * Starts as an empty list so a new note can be compared and saved without a null check;
     * loadNote and the label dialog replace it.
     */
    private ArrayList<Long> labelIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the language is applied to the context before any
        // resources are inflated.
        MainActivity.applyLanguage(getBaseContext());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_todo_list);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        adView = findViewById(R.id.av_todo_List);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new TodoListBannerListener(this));
        if (MainActivity.isPlayServicesAvailable(getApplicationContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // A launch through the widget action with a password set hides the whole root view until
        // LoginDialog reports success. A failed login finishes the activity, so no note content is
        // shown.
        if (WidgetProvider.ACTION_WIDGET_NOTE.equals(getIntent().getAction())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (sp.getBoolean("passwordEnabled", false)) {
                String password = MainActivity.getPassword(getApplicationContext());
                Dialog login = new LoginDialog(this, password, isOk -> {
                    if (!isOk) {
                        finish();
                    } else {
                        findViewById(R.id.activity_todo_List).setVisibility(View.VISIBLE);
                    }
                });
                findViewById(R.id.activity_todo_List).setVisibility(View.GONE);
                login.show();
            }
        }

        // Without extras the screen opens as a new, empty note with noteId 0; source stays null in
        // that case.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            noteId = extras.getLong("noteId");
            source = extras.getString("from");
        } else {
            noteId = 0;
        }

        toolbar = findViewById(R.id.rl_todo_list_Toolbar);
        toolbarShadow = findViewById(R.id.v_todo_list_toolbar_Shadow);
        lightButton = findViewById(R.id.iv_todo_list_Light);
        ImageButton shareButton = findViewById(R.id.ib_todo_list_Share);
        ImageButton printButton = findViewById(R.id.ib_todo_list_Print);
        archiveButton = findViewById(R.id.ib_todo_list_Archive);
        ImageButton deleteButton = findViewById(R.id.ib_todo_list_Delete);
        ImageButton fullScreenButton = findViewById(R.id.ib_todo_list_FullScreen);
        titleLayout = findViewById(R.id.rl_todo_list_Title);
        titleInput = findViewById(R.id.et_todo_list_Title);
        inputsLayout = findViewById(R.id.rl_todo_list_Inputs);
        starButton = findViewById(R.id.ib_todo_list_Star);
        countsText = findViewById(R.id.tv_todo_list_Counts);
        addTitleInput = findViewById(R.id.et_todo_list_add_Title);
        labelButton = findViewById(R.id.ib_todo_list_Label);
        labelsText = findViewById(R.id.tv_todo_list_Labels);
        addDescInput = findViewById(R.id.et_todo_list_add_Desc);
        addButton = findViewById(R.id.ib_todo_list_Add);
        emptyText = findViewById(R.id.tv_todo_list_Empty);
        listView = findViewById(R.id.lv_todo_list_List);
        buttonsLayout = findViewById(R.id.ll_todo_list_Buttons);
        colorButton = findViewById(R.id.ib_todo_list_Color);
        Button cancelButton = findViewById(R.id.btn_todo_list_Cancel);
        Button saveButton = findViewById(R.id.btn_todo_list_Save);

        // Treats the screen as showing a keyboard when the visible frame is more than 15% shorter
        // than the root view. For example, a root height of 2000 and a visible frame 1100 tall
        // gives a keyboard height of 900, which is above 300, so the toolbar is hidden.
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            double screenHeight = activityRootView.getRootView().getHeight();
            double keyboardHeight = screenHeight - (r.bottom - r.top);
            setToolbarHidden(keyboardHeight > screenHeight * 0.15d);
        });

        // Switches the keep-screen-on window flag on and off, and tints the icon white when it is
        // on and light gray when it is off. onResume resets this from the preference, and onPause
        // clears the flag.
        lightButton.setOnClickListener(v -> {
            keepLight = !keepLight;
            lightButton.setColorFilter(keepLight ? Color.WHITE : Color.LTGRAY);
            if (keepLight) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        // Builds one plain-text message of the form "<title hint>: <title>", then "<note hint>:
        // <items>", then the app name in braces, and offers it through the system chooser.
        shareButton.setOnClickListener(v -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.note_title_hint).concat(":").concat(" ").concat(titleInput.getText().toString()).concat("\n") +
                getString(R.string.note_note_hint).concat(":").concat(" ").concat(describeItems(items)).concat("\n") +
                "{".concat(getString(R.string.app_name)).concat("}")
            );
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.app_name)));
        });

        // The texts are escaped and line breaks become "<br />" so the items stay on separate lines
        // when the body is treated as markup.
        printButton.setOnClickListener(v -> ShareHelper.show(
            this,
            TextUtils.htmlEncode(titleInput.getText().toString()),
            TextUtils.htmlEncode(labelsText.getText().toString()),
            TextUtils.htmlEncode(describeItems(items)).replaceAll("(\r\n|\n)", "<br />"),
            "",
            null
        ));

        // For a stored note the archive state is written at once. For a new note only the field
        // changes, and addNote stores it on save.
        archiveButton.setOnClickListener(v -> {
            archived = !archived;
            if (noteId > 0) {
                ArrayList<Long> ids = new ArrayList<Long>();
                ids.add(noteId);
                NoteDatabase db = new NoteDatabase(this);
                db.setNotesArchived(ids, archived);
                db.close();
            }

            archiveButton.setImageResource(archived ? R.drawable.ic_sec_unarchive : R.drawable.ic_sec_archive);
            AppUtils.showSnackbar(
                findViewById(android.R.id.content),
                getString(archived ? R.string.msg_archived : R.string.msg_unarchived),
                Snackbar.LENGTH_LONG
            );
        });

        // Deleting only applies to a stored note. After confirmation the note goes to the trash
        // when trash is enabled, otherwise it is deleted outright, and in both cases the screen
        // closes.
        deleteButton.setOnClickListener(v -> {
            if (noteId < 1) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_delete_confirm);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                ArrayList<Long> ids = new ArrayList<Long>();
                ids.add(noteId);
                NoteDatabase db = new NoteDatabase(this);
                if (MainActivity.trashEnabled) {
                    db.moveNotesToTrash(ids);
                } else {
                    db.deleteNotes(ids, true);
                }
                db.close();
                dialog.dismiss();
                finish();
            });
            builder.create().show();
        });

        fullScreenButton.setOnClickListener(v -> {
            fullScreen = !fullScreen;
            setFullScreen(fullScreen);
        });

        // While the title field has focus, the star, the counter and the label button are hidden;
        // they return when focus leaves.
        titleInput.setOnFocusChangeListener((v, hasFocus) -> {
            starButton.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            countsText.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            labelButton.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
        });

        starButton.setOnClickListener(v -> {
            starred = !starred;
            starButton.setImageResource(starred ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        });

        labelButton.setOnClickListener(v -> openLabelDialog());

        labelsText.setOnClickListener(v -> openLabelDialog());

        // Pressing Done, or an Enter key-down, on the description field acts like tapping the add
        // button. Returning true consumes the event, so no newline is inserted.
        addDescInput.setOnEditorActionListener((v, actId, event) -> {
            if (actId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                addButton.performClick();
                return true;
            }
            return false;
        });

        // Not silent: an empty or duplicate title shows a snackbar instead of being ignored.
        addButton.setOnClickListener(v ->
            addItem(
                addTitleInput.getText().toString().trim(),
                addDescInput.getText().toString().trim(),
                false
            )
        );

        // The adapter and this activity share this same list object, so every change made here
        // must be followed by notifyDataSetChanged.
        items = new ArrayList<Reminder>();
        adapter = new ToDoListAdapter(
            this,
            R.layout.rec_todo_list_row,
            items,
            (i, view) -> {},
            (i, view) -> {
                editItem(i);
                return false;
            },
            (i, checked, view) -> {
                items.get(i).setDone(checked);
                adapter.notifyDataSetChanged();
                updateCounts();
            },
            (i, view) -> {
                PopupMenu popup = new PopupMenu(this, view);
                popup.getMenuInflater().inflate(R.menu.menu_todo_list, popup.getMenu());

                // For the top row the menu's first entry is hidden, and for the bottom row its
                // second entry is hidden.
                if (i == 0) {
                    popup.getMenu().getItem(0).setVisible(false);
                }
                if (i == items.size() - 1) {
                    popup.getMenu().getItem(1).setVisible(false);
                }

                popup.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_todo_list_edit: {
                            editItem(i);
                            return true;
                        }
                        // Removing the row and reinserting it at i - 1 swaps it with the row
                        // above. At i = 0 the index would be -1, so this case must not be
                        // reachable for the top row.
                        case R.id.menu_todo_list_up: {
                            Reminder rem = items.get(i);
                            items.remove(i);
                            items.add(i - 1, rem);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        // The mirror of moving up: reinserting at i + 1 swaps the row with the one
                        // below. At the last index this would pass the end of the list.
                        case R.id.menu_todo_list_down: {
                            Reminder rem = items.get(i);
                            items.remove(i);
                            items.add(i + 1, rem);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        case R.id.menu_todo_list_delete: {
                            items.remove(i);
                            adapter.notifyDataSetChanged();
                            updateCounts();
                            return true;
                        }
                    }

                    return false;
                });

                popup.show();
            }
        );
        listView.setAdapter(adapter);
        // For a stored note, loadNote runs before the color filter and background below, because
        // it sets color. A new note instead starts white, with no labels shown and a gray label
        // icon.
        if (noteId > 0) {
            loadNote(noteId);
            addTitleInput.requestFocus();
        } else {
            labelsText.setVisibility(View.GONE);
            color = Color.WHITE;
            labelButton.setColorFilter(Color.GRAY);
        }

        colorButton.setOnClickListener(v -> {
            // A picked color updates the field and the button tint. It also tints the background,
            // but only when no custom background color preference is set, which is the same rule
            // as the one below.
            Dialog cp = new ColorPickerDialog(this, color, color -> {
                this.color = color;
                this.colorButton.setColorFilter(this.color);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (sp.getInt("backgroundColor", 0) == 0) {
                    findViewById(R.id.activity_todo_List).setBackgroundColor(ColorUtils.setAlphaComponent(this.color, 16));
                }
            });
            if (cp.getWindow() != null && cp.getWindow().getAttributes() != null) {
                cp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
            }
            cp.show();
        });

        colorButton.setColorFilter(color);

        // A backgroundColor preference of 0 means the note's own color is used at alpha 16 of 255,
        // a faint tint. Otherwise the preferred backgroundColorColor is used at alpha 192.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sp.getInt("backgroundColor", 0) == 0) {
            findViewById(R.id.activity_todo_List).setBackgroundColor(ColorUtils.setAlphaComponent(color, 16));
        } else {
            findViewById(R.id.activity_todo_List)
                .setBackgroundColor(ColorUtils.setAlphaComponent(
                    sp.getInt("backgroundColorColor", Color.WHITE),
                    192
                ));
        }

        cancelButton.setOnClickListener(v -> finish());

        // Text still typed in the add fields becomes a row silently before saving, so it is not
        // lost. An empty or duplicate title there is skipped without a message.
        saveButton.setOnClickListener(v -> {
            if (!addTitleInput.getText().toString().trim().isEmpty() ||
                    !addDescInput.getText().toString().trim().isEmpty()) {
                addItem(
                    addTitleInput.getText().toString().trim(),
                    addDescInput.getText().toString().trim(),
                    true
                );
            }
            save();
        });

        updateCounts();

        // Read last, and used only by setToolbarHidden to decide whether the bottom buttons hide
        // along with the toolbar.
        hideButtons = sp.getBoolean("noteEditHideButtons", false);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen mode and does nothing else.
        if (fullScreen) {
            fullScreen = false;
            setFullScreen(false);
            return;
        }

        // Pending input is added before the comparison, so a typed but unadded row counts as a
        // change.
        if (!addTitleInput.getText().toString().trim().isEmpty() || !addDescInput.getText().toString().trim().isEmpty()) {
            addItem(
                addTitleInput.getText().toString().trim(),
                addDescInput.getText().toString().trim(),
                true
            );
        }

        boolean changed = false;
        // A stored note counts as changed when its title, serialized body or label ids differ from
        // the database. For example, checking one row turns a stored "0<c>Milk<c><r>" into
        // "1<c>Milk<c><r>".
        if (noteId > 0) {
            NoteDatabase db = new NoteDatabase(this);
            Note note = db.getNote(noteId);
            ArrayList<Long> labelIds = db.getLabelIds(noteId);
            db.close();

            changed = !titleInput.getText().toString().trim().equals(note.getTitle()) ||
                !serialize(items).trim().equals(note.getBody()) ||
                !this.labelIds.equals(labelIds);
        } else {
            // A new note counts as changed if it has any title, any row or any label.
            changed = !titleInput.getText().toString().trim().isEmpty() ||
                !serialize(items).trim().isEmpty() ||
                (this.labelIds != null && labelIds.size() > 0);
        }

        // When there are changes, No discards them and closes, and Yes runs save, which closes the
        // screen only if the save succeeds.
        if (changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_warning);
            builder.setMessage(R.string.msg_note_unsaved);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                dialog.dismiss();
                save();
            });
            builder.create().show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // When the note was opened from the widget and widgetBackToApp is on, MainActivity is
            // started in a fresh task with the "logged" extra set to true before this screen
            // closes.
            if ("widget".equals(source) && sp.getBoolean("widgetBackToApp", false)) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("logged", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }

        // Clears keep-screen-on so the flag does not outlive this screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // Keep-screen-on applies only while the screen is in the foreground; onResume restores it
        // from the preference.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is reread on every resume, so a toggle made with the light button does
        // not survive a pause.
        keepLight = sp.getBoolean("keepNoteLight", false);
        lightButton.setColorFilter(keepLight ? Color.WHITE : Color.LTGRAY);
        if (keepLight) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns description of a remind item list <br>
     * Format of each item is like "title (desc)" seperated with a new line character
     */
    private static String describeItems(List<Reminder> items) {
        // For example, rows "Milk" with description "2L" and "Eggs" with a blank description give
        // "Milk (2L)\nEggs". The final trim removes the last newline, and an empty or null list
        // gives "".
        if (items == null || items.size() == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (Reminder it : items) {
            sb.append(it.getTitle());
            if (!it.getDescription().trim().isEmpty()) {
                sb.append(" ").append("(").append(it.getDescription()).append(")");
            }
            sb.append("\n");
        }

        return sb.toString().trim();
    }

    /**
     * Takes the second field of each stored row and joins the fields with ", ". For example,
     * "1<c>Milk<c>2L<r>0<c>Eggs<c><r>" gives "Milk, Eggs", because the trailing separator is
     * deleted at the end.
     */
    public static String joinTitles(String remindersString) {
        if (remindersString == null || remindersString.trim().isEmpty()) return "";
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(remindersString.split("<r>")));
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // The limit of -1 keeps trailing empty fields, so a row with an empty description
            // still has three parts.
            ArrayList<String> itemParts = new ArrayList<String>(Arrays.asList(item.split("<c>", -1)));
            sb.append(itemParts.get(1)).append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * Creates readable summary string based of remind items
     */
    public static String summarize(String remindersString) {
        if (remindersString == null || remindersString.trim().isEmpty()) return "";

        // Convert stored string to a list of reminder items
        ArrayList<Reminder> items = new ArrayList<Reminder>();
        // The same parsing as parseItems. split drops the empty string after the final "<r>", so
        // the number of rows equals the number of separators.
        ArrayList<String> itemStrings = new ArrayList<String>(Arrays.asList(remindersString.split("<r>")));
        long newId = 1;
        for (String itemstr : itemStrings) {
            ArrayList<String> itemParts = new ArrayList<String>(Arrays.asList(itemstr.split("<c>", -1)));
            Reminder rem = new Reminder(newId++, itemParts.get(0).equals("1"), itemParts.get(1), itemParts.get(2), false);
            items.add(rem);
        }

        // For example, one checked row out of three gives "1/3", with the digits converted to the
        // selected digit type.
        int done = 0, total = 0;
        for (Reminder item : items) {
            if (item.isDone()) done++;
            total++;
        }

        return FormatUtils.localizeDigits(String.valueOf(done).concat("/").concat(String.valueOf(total)), MainActivity.digitType);
    }

    /**
     * Converts a list of Reminder items to string <br>
     * Format of each item: is_completed<c>title<c>description where c is a delimiter <br>
     * Each item end with r delimiter<br><br>
     * Returns:<br>
     * concatenation of all items
     */
    private static String serialize(List<Reminder> list) {
        // The row id is not written, so ids are renumbered from 1 each time the body is parsed. A
        // title or description that contains "<c>" or "<r>" would split into extra fields when
        // read back.
        StringBuilder result = new StringBuilder();
        for (Reminder r : list) {
            result.append(r.isDone() ? "1" : "0").append("<c>").
                append(r.getTitle()).append("<c>").
                append(r.getDescription()).append("<r>");
        }
        return result.toString().trim();
    }

    /**
     * Add a reminder item to List<br>
     * Item fields are title and description
     */
    private void addItem(String title, String desc, boolean silent) {
        // In silent mode an empty or duplicate title returns at once, without touching focus. In
        // normal mode a snackbar is shown and the method falls through to focus the title field.
        if (title.isEmpty()) {
            if (!silent) {
                AppUtils.showSnackbarResId(
                    findViewById(android.R.id.content),
                    R.string.msg_note_notitle,
                    Snackbar.LENGTH_LONG
                );
            } else {
                return;
            }
        } else if (adapter.containsTitle(title)) {
            if (!silent) {
                AppUtils.showSnackbarResId(
                    findViewById(android.R.id.content),
                    R.string.msg_note_saveerror_duptitle,
                    Snackbar.LENGTH_LONG
                );
            } else {
                return;
            }
        } else {
            // New rows go to the top of the list and start unchecked. Their id comes from the
            // adapter so it does not clash with existing rows.
            Reminder newItem = new Reminder(adapter.nextId(), false, title, desc, false);
            items.add(0, newItem);
            adapter.notifyDataSetChanged();
            updateCounts();
            addTitleInput.setText("");
            addDescInput.setText("");
        }

        addTitleInput.requestFocus();
    }

    /**
     * Saves note into db with reminders list
     */
    private void save() {
        // A note without a title is never written; the user gets a snackbar and the title field
        // gets focus.
        if (!titleInput.getText().toString().trim().isEmpty()) {
            NoteDatabase db = new NoteDatabase(this);
            String result = serialize(items);
            // For a stored note, an update result below 1 row is reported as a duplicate title and
            // the screen stays open. Otherwise the labels are written, and a note in the trash may
            // be restored before the screen closes.
            if (noteId > 0) {
                long updatedRows = db.updateNote(
                    noteId,
                    2,
                    color,
                    titleInput.getText().toString().trim(),
                    result.trim(),
                    0,
                    null,
                    starred,
                    allChecked,
                    MainActivity.formatDate(getApplicationContext(), ""),
                    "",
                    "",
                    -1
                );

                if (updatedRows < 1) {
                    AppUtils.showSnackbarResId(
                        findViewById(android.R.id.content),
                        R.string.msg_note_saveerror_duptitle,
                        Snackbar.LENGTH_LONG
                    );
                    titleInput.requestFocus();
                } else {
                    db.setNoteLabels(noteId, this.labelIds);

                    if (db.isNoteInTrash(noteId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.msg_save_trash_restore);
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.msg_import_no, (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        });
                        builder.setPositiveButton(R.string.msg_import_yes, (dialog, which) -> {
                            ArrayList<Long> ids = new ArrayList<Long>();
                            ids.add(noteId);
                            db.restoreNotes(ids);
                            dialog.dismiss();
                            finish();
                        });
                        builder.create().show();
                    } else {
                        finish();
                    }
                }
                db.close();
            } else if (db.findNoteIdByTitle(titleInput.getText().toString().trim()) > 0) {
                AppUtils.showSnackbarResId(
                    findViewById(android.R.id.content),
                    R.string.msg_note_saveerror_duptitle,
                    Snackbar.LENGTH_LONG
                );
                titleInput.requestFocus();
                db.close();
            } else {
                // The returned id replaces noteId. Labels are written only for an id above zero,
                // but the screen closes in either case.
                noteId = db.addNote(
                    2,
                    color,
                    titleInput.getText().toString().trim(),
                    result.trim(),
                    0,
                    null,
                    starred,
                    allChecked,
                    archived,
                    MainActivity.formatDate(getApplicationContext(), ""),
                    "",
                    "",
                    -1
                );
                if (noteId > 0) {
                    db.setNoteLabels(noteId, this.labelIds);
                }
                db.close();
                finish();
            }

        } else {
            AppUtils.showSnackbarResId(
                findViewById(android.R.id.content),
                R.string.msg_note_notitle,
                Snackbar.LENGTH_LONG
            );
            titleInput.requestFocus();
        }
    }

    /**
     * Fills the star, archive, title, labels and rows from the database. The rows are appended to
     * the existing list object rather than replacing it, so the adapter keeps the same reference.
     */
    private void loadNote(long rowId) {
        NoteDatabase db = new NoteDatabase(this);
        Note note = db.getNote(rowId);
        labelIds = db.getLabelIds(rowId);
        db.close();

        starred = note.isStarred();
        starButton.setImageResource(starred ? R.drawable.ic_star_on : R.drawable.ic_star_off);

        archived = note.isArchived();
        archiveButton.setImageResource(archived ? R.drawable.ic_sec_unarchive : R.drawable.ic_sec_archive);

        String title = note.getTitle();
        SpannableString spanTitle = new SpannableString(title);
        // Highlights the first place where the current search query appears in the lowercased
        // title. For example, the title "Weekly Shop" with the query "shop" gives an index of 7,
        // and the span covers characters 7 to 11.
        if (!MainActivity.searchQuery.isEmpty()) {
            int indexStart = title.toLowerCase().indexOf(MainActivity.searchQuery);
            if (indexStart > -1) {
                spanTitle.setSpan(
                    new BackgroundColorSpan(Color.YELLOW),
                    indexStart,
                    indexStart + MainActivity.searchQuery.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        titleInput.setText(spanTitle);
        TextLoader.loadLabels(labelIds, "...", labelsText, null);
        labelButton.setColorFilter(note.hasLabels() ? Color.BLACK : Color.GRAY);

        ArrayList<Reminder> items = parseItems(note.getBody());
        // parseItems returns null for an empty body, so a note without rows adds nothing.
        if (items != null) {
            this.items.addAll(items);
            adapter.notifyDataSetChanged();
        }
        listView.scrollTo(0, 0);

        updateCounts();
        // The color is set last; onCreate applies it to the color button and the background after
        // this method returns.
        this.color = note.getColor();
    }

    private void openLabelDialog() {
        // The dialog receives the note id and the current label ids. Its callback replaces the
        // field, tints the icon black when at least one label is selected and gray otherwise, and
        // redraws the label text.
        Dialog editDialog = new LabelSetDialog(
            TodoListActivity.this,
            noteId,
            labelIds,
            newLabelIds -> {
                this.labelIds = newLabelIds;
                labelButton.setColorFilter(labelIds != null && labelIds.size() > 0 ? Color.BLACK : Color.GRAY);
                TextLoader.loadLabels(labelIds, "...", labelsText, null);
            }
        );
        editDialog.show();
    }

    /**
     * Launches edit dialog of a reminder item
     */
    private void editItem(int pos) {
        // The dialog's callback edits the same Reminder object in place; the set call puts it back
        // at the same position before the list is refreshed.
        final Reminder item = items.get(pos);
        Dialog editDialog = new TodoRowEditorDialog(
            this,
            getString(R.string.action_todo_list_edit),
            item.getTitle(),
            item.getDescription(),
            (title, desc) -> {
                item.setTitle(title);
                item.setDescription(desc);
                items.set(pos, item);
                adapter.notifyDataSetChanged();
            }
        );
        if (editDialog.getWindow() != null && editDialog.getWindow().getAttributes() != null) {
            editDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_UpDown;
        }
        editDialog.show();
    }

    /**
     * Transforms string of saved reminders in db to a List
     */
    private static ArrayList<Reminder> parseItems(String remindersString) {
        // Returns null, not an empty list, for a null or blank body; callers must check for it.
        if (remindersString == null || remindersString.trim().isEmpty()) return null;
        ArrayList<Reminder> items = new ArrayList<Reminder>();
        ArrayList<String> itemStrings = new ArrayList<String>(Arrays.asList(remindersString.split("<r>")));
        long newId = 1;
        for (String itemstr : itemStrings) {
            ArrayList<String> itemParts = new ArrayList<String>(Arrays.asList(itemstr.split("<c>", -1)));
            // A field equal to "1" marks the row done, and any other value leaves it unchecked.
            // The ids are numbered 1, 2, 3 and so on in stored order.
            Reminder rem = new Reminder(newId++, itemParts.get(0).equals("1"), itemParts.get(1), itemParts.get(2), false);
            items.add(rem);
        }

        return items;
    }

    private void updateCounts() {
        // Shows "checked/total", for example "2/5". The empty-list text is visible only when there
        // are no rows, and allChecked stays false for an empty list because 0/0 does not count.
        String label = adapter.getCheckedCount() + "/" + adapter.getCount();
        String localized = FormatUtils.localizeDigits(label, MainActivity.digitType);
        countsText.setText(localized);
        emptyText.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        allChecked = adapter.getCheckedCount() == adapter.getCount() && adapter.getCount() > 0;
    }

    private void setFullScreen(boolean value) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Sets or clears only the full-screen bit and leaves the other window flags as they are.
        if (value) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(attrs);

        // Full screen also hides the title row, the add inputs and the bottom buttons, leaving the
        // list.
        titleLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        inputsLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        buttonsLayout.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Called from the layout listener each time the keyboard is judged to open or close.
     */
    private void setToolbarHidden(boolean value) {
        toolbar.setVisibility(value ? View.GONE : View.VISIBLE);
        toolbarShadow.setVisibility(value ? View.GONE : View.VISIBLE);
        // The bottom buttons follow the toolbar only when the noteEditHideButtons preference is
        // on.
        if (hideButtons) buttonsLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        adView.setVisibility(!value && showAds ? View.VISIBLE : View.GONE);
    }
}
