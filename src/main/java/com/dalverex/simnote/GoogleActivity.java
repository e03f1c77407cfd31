/*
 * Backs up and restores the app's note database through a Google Drive file named simNote.data in
 * the Drive root. onCreate builds a sign-in client that asks for the DRIVE_FILE scope. When Play
 * services and the internet check succeed, it either starts the sign-in activity or reuses the
 * last account, and handleSignInResult turns that account into a Drive client and runs checkFile.
 * The buttons then call checkFile, sendFile and downloadFile; each sets busy, submits Drive work
 * to the single-thread executor and clears busy in its task listeners. fileId is shared by all of
 * them: it holds the found or created file's id and decides whether the receive button is enabled.
 */
package com.dalverex.simnote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.AppUtils;
import com.dalverex.simnote.utils.DateValue;
import com.dalverex.simnote.utils.FormatUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleActivity extends AppCompatActivity {

  //<editor-fold desc="Variables">

  private Drive drive;
  /**
   * Built once in onCreate; isSignedIn and the sign-out button treat null as not signed in.
   */
  private GoogleSignInClient signInClient;
  private Button signInButton;
  private Button signOutButton;
  private Button checkButton;
  private Button sendButton;
  private Button receiveButton;
  private ProgressBar progressBar;
  private LinearLayout googleLayout;
  private TextView logView;
  /**
   * Mirrors the last setBusy call; onBackPressed refuses to leave the screen while it is true.
   */
  private boolean busy = false;
  /**
   * A single background thread, so the Drive calls from createFile, uploadFile, downloadFileTo and
   * listFiles run one at a time, in the order they were submitted. It is shut down with the screen.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Drive id of the backup file, or empty when checkFile found none; sendFile creates a file when
   * it is empty, and setBusy enables receive only when it is non-empty.
   */
  private String fileId = "";
  //</editor-fold>

  //<editor-fold desc="Private Functions">

  private String formatDate(DateTime dt) {
    // An empty text form returns an empty string without touching the calendar.
    if (dt.toString().isEmpty()) {
      return "";
    }
    // The instant is loaded into a Calendar in the default time zone, so the hour and minute below
    // are local.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(dt.getValue());
    String retVal = "";
    // Calendar.MONTH counts from zero, so one is added before FormatUtils.convertDate turns the
    // date into MainActivity.calType.
    DateValue calDate = FormatUtils.convertDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), (byte) 2, MainActivity.calType);
    // When the conversion returns null, retVal stays empty and only the digit localization below
    // runs on it.
    if (calDate != null) {
      retVal = AppUtils.formatDate(calDate.getYear(), calDate.getMonth(), calDate.getDay(), getString(R.string.sep_date)) + getString(R.string.sep_datetime);
      // The ENGLISH locale keeps ASCII digits for padding, so 9:05 gives "09" and "05";
      // localizeDigits then converts all digits to MainActivity.digitType.
      retVal += String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.HOUR_OF_DAY));
      retVal += getString(R.string.sep_time);
      retVal += String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MINUTE));
    }
    retVal = FormatUtils.localizeDigits(retVal, MainActivity.digitType);

    return retVal;
  }

  /**
   * Newest entries go on top, because the new line is placed before the existing log text.
   */
  private void appendLogResource(int res_id) {
    logView.setText(this.getString(res_id).concat("\n").concat(logView.getText().toString()));
  }

  /**
   * Handles the account returned by the sign-in activity, or the one signed in before. On success
   * it builds a Drive client limited to the DRIVE_FILE scope, logs the account fields that are
   * non-null, shows the file buttons and looks for the backup file. On failure it shows the sign-in button again and clears
   * busy.
   */
  private void handleSignInResult(Task<GoogleSignInAccount> task) {
    // Both listeners hang on the same task, so exactly one of them runs, whether the task comes
    // from the sign-in intent or is already complete from Tasks.forResult.
    task.addOnSuccessListener(googleAccount -> {
      // Use the authenticated account to sign in to the Drive service.
      GoogleAccountCredential credential =
          GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
      credential.setSelectedAccount(googleAccount.getAccount());
      drive =
          new Drive.Builder(
              new NetHttpTransport(), new AndroidJsonFactory(), credential)
              .setApplicationName(this.getString(R.string.app_name))
              // Setting "driveRootUrl" can point the client at another Drive server.
              .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this)
                  .getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
              .build();

      // Display name and email may be null, so each is logged only when present.
      if (googleAccount.getDisplayName() != null) {
        appendLog(getString(R.string.google_signed_in_account).concat(" ").concat(googleAccount.getDisplayName()));
      }
      if (googleAccount.getEmail() != null) {
        appendLog(getString(R.string.google_signed_in_email).concat(" ").concat(googleAccount.getEmail()));
      }
      signInButton.setVisibility(View.GONE);
      signOutButton.setVisibility(View.VISIBLE);
      checkButton.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      receiveButton.setVisibility(View.VISIBLE);

      // checkFile sets busy itself and clears it when the listing ends, which also ends the busy
      // state that startSignIn set.
      checkFile();
    });
    task.addOnFailureListener(exception -> {
      signInButton.setVisibility(View.VISIBLE);
      appendLog("Unable to sign in.\n" + exception.getMessage());
      setBusy(false);
    });
  }

  /**
   * Walks the view tree depth first, so every nested child gets the same enabled state and not
   * just the layout itself.
   */
  private static void setEnabledRecursive(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int idx = 0; idx < group.getChildCount(); idx++) {
        setEnabledRecursive(group.getChildAt(idx), enabled);
      }
    }
  }

  private void setBusy(boolean busy) {
    signInButton.setTextColor(busy ? Color.GRAY : Color.BLACK);
    signOutButton.setTextColor(busy ? Color.GRAY : Color.BLACK);
    checkButton.setTextColor(busy ? Color.GRAY : Color.BLACK);
    sendButton.setTextColor(busy ? Color.GRAY : Color.BLACK);
    receiveButton.setTextColor(busy ? Color.GRAY : Color.BLACK);

    setEnabledRecursive(googleLayout, !busy);
    progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    // The recursive pass above also touched the receive button; it is decided again below from
    // busy and fileId.
    receiveButton.setEnabled(false);

    this.busy = busy;

    // Enabled only when idle and a backup id is known: busy=false with fileId="" leaves it
    // disabled and grey.
    receiveButton.setEnabled(!busy && !fileId.isEmpty());
    // change receiveButton text color
    receiveButton.setTextColor(receiveButton.isEnabled() ? Color.BLACK : Color.GRAY);
  }

  private void appendLog(String text) {
    logView.setText(text.concat("\n").concat(logView.getText().toString()));
  }

  private void checkFile() {
    // Does nothing until handleSignInResult has built a Drive client.
    if (drive != null) {
      setBusy(true);
      Task<FileList> task = listFiles();
      task.addOnSuccessListener(fileList -> {
        // Cleared before the scan, so a file that no longer appears no longer enables the receive
        // button.
        fileId = "";
        for (File file : fileList.getFiles()) {
          // Only the first entry named simNote.data is used; the break stops the scan there.
          if (!"simNote.data".equals(file.getName())) {
            continue;
          }
          fileId = file.getId();
          appendLogResource(R.string.google_file_exists);
          appendLog(getString(R.string.google_file_time_create).concat(" ").concat(formatDate(file.getCreatedTime())));
          appendLog(getString(R.string.google_file_time_modified).concat(" ").concat(formatDate(file.getModifiedTime())));
          appendLog(getString(R.string.google_file_size).concat(" ").concat(
              FormatUtils.localizeDigits(
                  AppUtils.humanReadableSize(file.getSize(), false),
                  MainActivity.digitType)));
          break;
        }
        if (fileId.isEmpty()) {
          appendLogResource(R.string.google_file_not_exist);
        }
        setBusy(false);
      });
      task.addOnFailureListener(exception -> {
        // String.valueOf turns a null message into "null", so concat does not throw.
        appendLog(getString(R.string.google_query_failed).concat("\n").concat(String.valueOf(exception.getMessage())));
        setBusy(false);
      });
    }
  }

  /**
   * Writes the backup over the local database file at getDatabaseFilePath; widgets are refreshed
   * afterwards so they read the restored notes.
   */
  private void downloadFile() {
    if (drive != null) {
      setBusy(true);
      Task<String> task = downloadFileTo(fileId, getDatabaseFilePath());
      task.addOnSuccessListener(s -> {
        appendLog(getString(R.string.google_file_download_successful)
            .concat("\n(").concat(s).concat(")"));

        NoteDatabase.refreshWidgets(this.getApplicationContext());

        setBusy(false);
        AppUtils.showSnackbarResId(
            findViewById(android.R.id.content), R.string.msg_import_done,
            Snackbar.LENGTH_LONG);
      });
      task.addOnFailureListener(e -> {
        appendLog(getString(R.string.google_file_download_failed).concat("\n").concat(String.valueOf(e.getMessage())));
        setBusy(false);
      });
    }
  }

  /**
   * The same database path is used by uploadFile as the content to send and by downloadFile as the
   * target to overwrite.
   */
  private java.io.File getDatabaseFile() {
    return this.getDatabasePath("simNote");
  }

  private String getDatabaseFilePath() {
    return this.getDatabasePath("simNote").getPath();
  }

  /**
   * The dialog cannot be dismissed by back or an outside tap, so an import runs only when the user
   * chooses yes.
   */
  private void showImportDialog() {
    AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
    myDialog.setTitle(R.string.msg_warning);
    myDialog.setMessage(R.string.msg_import_confirm);
    myDialog.setCancelable(false);
    myDialog.setNegativeButton(R.string.msg_import_no, (dialog, id) -> dialog.dismiss());
    myDialog.setPositiveButton(R.string.msg_import_yes, (dialog, id) -> {
      downloadFile();
      dialog.dismiss();
    }
    );
    myDialog.create().show();
  }

  private void startSignIn() {
    // Busy stays set until onActivityResult or handleSignInResult clears it; request code 0 is the
    // one onActivityResult matches.
    setBusy(true);
    startActivityForResult(this.signInClient.getSignInIntent(), 0);
  }

  private void sendFile() {
    if (drive != null) {
      setBusy(true);
      // Raw Task, so that the create branch and the update branch can share the single failure
      // hookup at the end.
      Task task;
      OnFailureListener onFailure;
      // With no known id, an empty file is created first and its new id is uploaded into; fileId
      // is set only after that upload succeeds.
      if (fileId.isEmpty()) {
        task = createFile();
        task.addOnSuccessListener((OnSuccessListener<String>) s -> {
          appendLogResource(R.string.google_file_sending);
          Task<Boolean> uploadTask = uploadFile(s);
          uploadTask.addOnSuccessListener(ok -> {
            if (ok) {
              fileId = s;
              appendLogResource(R.string.google_file_send_successful);
              setBusy(false);
            }
          });
          uploadTask.addOnFailureListener(e -> {
            appendLog(getString(R.string.google_file_send_failed).concat("\n").concat(String.valueOf(e.getMessage())));
            setBusy(false);
          });
        });
        onFailure = e -> {
          appendLog(getString(R.string.google_file_create_failed).concat("\n").concat(String.valueOf(e.getMessage())));
          setBusy(false);
        };
      } else {// updatefile
        appendLogResource(R.string.google_file_sending);
        Task<Boolean> uploadTask = uploadFile(fileId);
        uploadTask.addOnSuccessListener(ok -> {
          if (ok) {
            appendLogResource(R.string.google_file_send_successful);
            setBusy(false);
          }
        });
        onFailure = e -> {
          appendLog(getString(R.string.google_file_send_failed).concat("\n").concat(String.valueOf(e.getMessage())));
          setBusy(false);
        };
        task = uploadTask;
      }
      // In the create branch this listener covers only createFile; upload failures there have
      // their own listener above.
      task.addOnFailureListener(onFailure);
    }
  }


  //</editor-fold>

  //<editor-fold desc="Overrided Functions">

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 0:
        // A result of OK with no data falls through to neither branch.
        if (resultCode == Activity.RESULT_OK && data != null) {
          handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (resultCode == Activity.RESULT_CANCELED) {
          signInButton.setVisibility(View.VISIBLE);
          appendLogResource(R.string.google_not_sign_in_canceled);
          setBusy(false);
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // Queued Drive work still finishes, but the executor accepts no new tasks.
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (busy) {
      AppUtils.showSnackbarResId(
          findViewById(android.R.id.content), R.string.msg_busy,
          Snackbar.LENGTH_LONG);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MainActivity.applyLanguage(getBaseContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_google);
    ActionBar actionbar = this.getSupportActionBar();
    if (actionbar != null) {
      actionbar.hide();
    }

    googleLayout = findViewById(R.id.ll_Google);
    progressBar = findViewById(R.id.pb_Google);
    progressBar.setVisibility(View.GONE);
    // Tinted white only when the bar has an indeterminate drawable to tint.
    if (progressBar.getIndeterminateDrawable() != null) {
      progressBar.getIndeterminateDrawable().setColorFilter(
          Color.WHITE,
          PorterDuff.Mode.SRC_IN);
    }
    signInButton = findViewById(R.id.btn_google_SignIn);
    // Every action button starts hidden; handleSignInResult, a cancelled sign-in and a completed
    // sign-out decide which ones appear.
    signInButton.setVisibility(View.GONE);
    signInButton.setOnClickListener(v -> startSignIn());

    signOutButton = findViewById(R.id.btn_google_SignOut);
    signOutButton.setVisibility(View.GONE);
    signOutButton.setOnClickListener(v -> {
      // With no client there is nothing to sign out of, so this only logs.
      if (signInClient == null) {
        appendLogResource(R.string.google_not_signed_in);
        return;
      }
      setBusy(true);
      Task<Void> task = signInClient.signOut();
      task.addOnSuccessListener(this, aVoid -> {
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        receiveButton.setVisibility(View.GONE);
        logView.setText("");
        appendLogResource(R.string.google_not_sign_out_successful);
        setBusy(false);
      });
    });

    checkButton = findViewById(R.id.btn_google_Check);
    checkButton.setVisibility(View.GONE);
    checkButton.setOnClickListener(v -> checkFile());

    sendButton = findViewById(R.id.btn_google_Send);
    sendButton.setVisibility(View.GONE);
    sendButton.setOnClickListener(v -> sendFile());

    receiveButton = findViewById(R.id.btn_google_Receive);
    receiveButton.setVisibility(View.GONE);
    receiveButton.setOnClickListener(v -> showImportDialog());

    logView = findViewById(R.id.tv_google_Log);

    // Requests email and the DRIVE_FILE scope, which matches the scope the credential uses in
    // handleSignInResult and the one isSignedIn looks for.
    GoogleSignInOptions signInOptions =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
            .build();
    this.signInClient = GoogleSignIn.getClient(this, signInOptions);

    // Without Play services this only logs and returns, so no account button is shown.
    if (!checkPlayServices()) {
      appendLogResource(R.string.msg_play_services_not_available);
      return;
    }
    // Sign-in, or for a signed-in account the Drive client and the file check, happens only when
    // the internet check succeeds.
    new AppUtils.InternetCheckTask(this, success -> {
      if (success) {
        if (!isSignedIn()) {
          startSignIn();
        } else {
          // The last account is wrapped in a completed task so that it goes through the same
          // handler as a fresh sign-in.
          handleSignInResult(Tasks.forResult(GoogleSignIn.getLastSignedInAccount(this)));
        }
      } else {
        appendLogResource(R.string.msg_internet_not_available);
      }
    });

  }
  //</editor-fold>

  //<editor-fold desc="Public Functions">

  public boolean checkPlayServices() {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    // Any status other than SUCCESS returns false; a dialog is shown only when the library marks
    // the error as user-resolvable.
    int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
    if (status != ConnectionResult.SUCCESS) {
      if (googleApiAvailability.isUserResolvableError(status)) {
        googleApiAvailability.getErrorDialog(this, status, 9000).show();
      }
      return false;
    }
    return true;
  }

  /**
   * True only with a sign-in client and a last signed-in account whose getGrantedScopes() text contains the
   * DRIVE_FILE scope string.
   */
  public boolean isSignedIn() {
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
    return this.signInClient != null && account != null && account.getGrantedScopes().toString().contains(DriveScopes.DRIVE_FILE);
  }

  /**
   * Runs on the executor and creates a content-free file named simNote.data in the Drive root,
   * returning its id so that sendFile can upload into it.
   */
  public Task<String> createFile() {
    return Tasks.call(executor, () -> {
      // Retrieve the metadata as a File object.
      File metadata = new File()
          .setParents(Collections.singletonList("root"))
          .setName("simNote.data");
      File googleFile = drive.files().create(metadata).execute();
      if (googleFile == null) {
        // A null result is turned into an IOException, so the task fails instead of returning a
        // missing id.
        throw new IOException(this.getString(R.string.google_create_exception));
      }
      return googleFile.getId();
    });

  }

  /**
   * Streams the Drive file's media into a side file in 1024-byte chunks, then renames it over the
   * given local path and returns the path. Any error fails the task and leaves that file as it was.
   */
  public Task<String> downloadFileTo(final String fileId, String customLocalPath) {

    return Tasks.call(executor, () -> {

      try {
        InputStream inputStream = drive.files().get(fileId).executeMediaAsInputStream();
        try {
          java.io.File outputFile = new java.io.File(customLocalPath);
          // The content goes to a side file first, so a transfer that fails partway leaves the
          // local file as it was.
          java.io.File partFile = new java.io.File(customLocalPath + ".part");
          try (FileOutputStream fs = new FileOutputStream(partFile)) {
            int read = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written, so a 2500-byte file is copied as 1024, 1024 and 452.
            while ((read = inputStream.read(buffer)) != -1) {
              fs.write(buffer, 0, read);
            }
            fs.flush();
          }
          // A failed rename throws with the target path, so the task fails and the old database
          // file stays in place.
          if (!partFile.renameTo(outputFile)) {
            throw new IOException(outputFile.getPath());
          }
          return outputFile.getPath();
        } finally {
          // The Drive stream is closed whether the copy succeeds or throws.
          if (inputStream != null) {
            inputStream.close();
          }
        }
      } catch (Throwable th) {
        // Rethrowing lets Tasks.call fail the task, so the failure listener in downloadFile runs.
        throw th;
      }
    });
  }

  public Task<Boolean> uploadFile(final String fileId) {
    return Tasks.call(executor, () -> {
      // The database is vacuumed and this connection is closed before its file is read for upload.
      NoteDatabase dh = new NoteDatabase(this);
      dh.vacuum();
      dh.close();
      File metadata = new File()
          .setName("simNote.data");
      // No content type is given; the file is sent as its raw bytes.
      FileContent mediaContent = new FileContent(null, getDatabaseFile());
      // Replaces the content of the existing Drive file with this id and sets its name again.
      drive.files()
          .update(fileId, metadata, mediaContent).execute();

      // Returns true whenever execute returns; Drive errors reach the caller as a task failure
      // instead.
      return true;
    });

  }

  public Task<FileList> listFiles() {
    // Limited to non-trashed files directly in the Drive root, and fetches only the fields that
    // checkFile reads.
    return Tasks.call(executor, () -> drive.files().list()
        .setSpaces("drive")
        .setQ("'root' in parents and trashed=false")
        .setFields("files(id, name, size, modifiedTime, createdTime)")
        .execute());
  }
  //</editor-fold>
}
