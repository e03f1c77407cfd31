/*
 * Runs the Google Drive backup screen end to end under Robolectric. Before each test, setUp
 * creates a DriveServer that keeps uploads in a fresh temporary folder. It points the app's Drive
 * root URL and its internet check at that server through the default shared preferences, and it
 * adds one Google account to the shadow AccountManager. The helpers open the screen and wait until
 * it asks for sign-in, then run the sign-in activity and hand its result back. After each action
 * they wait for the progress bar to go GONE before the log text and the buttons are checked. Tests
 * that need a different server or a closed port overwrite the preferences after setUp.
 */
package com.dalverex.simnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.drive.DriveServer;
import com.dalverex.simnote.utils.AppUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInHubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Google Drive backup (J62) through GoogleActivity, against the Drive stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private DriveServer server;
  private File serverFolder;

  @Before
  public void setUp() throws Exception {
    // Each test gets its own empty folder, so driveFiles starts from zero files.
    serverFolder = Files.createTempDirectory("drive").toFile();
    // The server is built with port 0, and its real address is read back through getRootUrl; both
    // the Drive root and the internet-check port below come from it.
    server = new DriveServer(0, serverFolder);
    // These preferences answer the first-run questions and set the "6.0" flag, so no start-up
    // dialog comes before the screen. They also send the internet check to the same local server.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("appLang", "en").putInt("calType", 2).putInt("digitType", 2).putBoolean("6.0", true)
        .putString("driveRootUrl", server.getRootUrl())
        .putString("internetCheckHost", "127.0.0.1").putInt("internetCheckPort", URI.create(server.getRootUrl()).getPort())
        .apply();
    // MainActivity's static calendar and digit types are set to the same values as the preferences
    // above.
    MainActivity.calType = 2;
    MainActivity.digitType = 2;
    // The sign-in activity finds this account. signInCancelledWithoutGoogleAccount removes it to
    // reach the cancelled path.
    shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
  }

  @After
  public void tearDown() {
    // Only the server is stopped here; the temporary folder is left on disk.
    server.stop();
  }

  /**
   * Polls up to 300 times. Each round first runs the pending main-looper tasks, so results posted
   * back from background threads are applied, then tests the condition, then sleeps 20 ms. That
   * gives about 6 s of real time before the "timed out" error.
   */
  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  private static String log(Activity activity) {
    return ((TextView) activity.findViewById(R.id.tv_google_Log)).getText().toString();
  }

  /**
   * The progress bar going GONE is taken as the end of the screen's current job.
   */
  private static void waitIdle(Activity activity) throws InterruptedException {
    waitFor(() -> activity.findViewById(R.id.pb_Google).getVisibility() == View.GONE);
  }

  /** Opens the screen and waits for the internet check to ask for sign-in. */
  private static GoogleActivity open() throws InterruptedException {
    // setup runs create, start and resume. The internet check finishes later, so the wait ends
    // only once a startActivityForResult for sign-in has been recorded.
    GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return activity;
  }

  /** Runs the sign-in activity the screen asked for and hands its result back. */
  private static GoogleActivity signIn(GoogleActivity activity) throws InterruptedException {
    // getNext removes the recorded request, so a later peek returns null.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // Only create is run. The hub works out its result code and intent from the request and the
    // shadow AccountManager.
    Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
    // Delivers the hub's recorded result to the screen as its activity result.
    shadowOf(activity).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    waitIdle(activity);
    return activity;
  }

  private static void click(GoogleActivity activity, int buttonId) throws InterruptedException {
    activity.findViewById(buttonId).performClick();
    waitIdle(activity);
  }

  /**
   * Only names without a dot count as stored backups; anything with a dot in its name is left out
   * of the count.
   */
  private File[] driveFiles() {
    return serverFolder.listFiles((dir, name) -> !name.contains("."));
  }

  /**
   * Depth-first walk that appends each TextView's text and a newline. The loop condition checks
   * for ViewGroup on every round, so leaf views never enter the loop.
   */
  private static void collectTexts(View view, StringBuilder out) {
    if (view instanceof TextView) {
      out.append(((TextView) view).getText()).append('\n');
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
  }

  @Test
  public void signInThenFindsNoBackup() throws Exception {
    // With nothing on the server, the log shows the account and the no-file message, Send is
    // shown, and Receive stays disabled.
    GoogleActivity activity = signIn(open());
    assertTrue(log(activity).contains("Email: user@example.com"));
    assertTrue(log(activity).contains(app.getString(R.string.google_file_not_exist)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_google_Send).getVisibility());
    assertFalse(activity.findViewById(R.id.btn_google_Receive).isEnabled());
  }

  @Test
  public void reopeningAfterSignInGoesStraightToTheFileCheck() throws Exception {
    GoogleActivity first = signIn(open());
    // Uploads a backup so that the second screen finds a file.
    click(first, R.id.btn_google_Send);
    first.finish();
    // The second screen is already signed in, so it goes straight to the file check without asking
    // for sign-in again.
    GoogleActivity again = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    waitFor(() -> log(again).contains(app.getString(R.string.google_file_exists)));
    assertNull(shadowOf(again).peekNextStartedActivityForResult());
    assertTrue(again.findViewById(R.id.btn_google_Receive).isEnabled());
  }

  @Test
  public void signInCancelledWithoutGoogleAccount() throws Exception {
    // With no account the hub returns a cancel. The screen reports it, shows Sign in again, and
    // keeps no signed-in account.
    shadowOf(AccountManager.get(app)).removeAllAccounts();
    GoogleActivity activity = signIn(open());
    assertTrue(log(activity).contains(app.getString(R.string.google_not_sign_in_canceled)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_google_SignIn).getVisibility());
    assertNull(GoogleSignIn.getLastSignedInAccount(app));
  }

  @Test
  public void sendCreatesTheBackupThenUpdatesIt() throws Exception {
    GoogleActivity activity = signIn(open());
    click(activity, R.id.btn_google_Send);
    assertTrue(log(activity).contains(app.getString(R.string.google_file_send_successful)));
    assertEquals(1, driveFiles().length);
    assertTrue(activity.findViewById(R.id.btn_google_Receive).isEnabled());

    // The note added after the first upload makes the second upload's content differ. Finding its
    // text in the single stored file shows the backup was replaced, not added.
    new NoteDatabase(app).addNote(0, Color.WHITE, "Later note", "sent by the update", 0, null, false, false, false, "", "", "", -1);
    click(activity, R.id.btn_google_Send);
    File[] files = driveFiles();
    assertEquals(1, files.length);
    // ISO-8859-1 maps every byte to one char, so the binary database bytes become a searchable
    // string without decoding errors.
    assertTrue(new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").contains("sent by the update"));
  }

  @Test
  public void checkShowsTheBackupDatesAndSize() throws Exception {
    GoogleActivity activity = signIn(open());
    click(activity, R.id.btn_google_Send);
    click(activity, R.id.btn_google_Check);
    String log = log(activity);
    assertTrue(log.contains(app.getString(R.string.google_file_exists)));
    // Only the current year, taken from the local clock, is checked, so the exact times of the
    // upload do not matter.
    assertTrue(log.contains("Created: " + Calendar.getInstance().get(Calendar.YEAR)));
    assertTrue(log.contains("Modified: " + Calendar.getInstance().get(Calendar.YEAR)));
    // The expected size text is built with the same AppUtils formatter from the stored file's
    // length.
    assertTrue(log.contains("Size: " + AppUtils.humanReadableSize(driveFiles()[0].length(), false)));
  }

  @Test
  public void receiveBringsBackTheSentNotes() throws Exception {
    NoteDatabase db = new NoteDatabase(app);
    // The note is written and the database closed before the screen opens, so the upload includes
    // it.
    long id = db.addNote(1, Color.WHITE, "Drive round trip", "kept on Drive", 0, null, false, false, false, "", "", "", -1);
    db.close();
    GoogleActivity activity = signIn(open());
    click(activity, R.id.btn_google_Send);
    // After the upload the note is deleted locally, so the Drive copy is its only source; the
    // assertNull confirms it is gone.
    new NoteDatabase(app).deleteNotes(new ArrayList<>(Collections.singletonList(id)), false);
    assertNull(new NoteDatabase(app).getNote(id));

    // Receive opens a confirmation dialog, and the download starts only from its positive button.
    // That is why the click helper, which waits straight away, is not used here.
    activity.findViewById(R.id.btn_google_Receive).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitIdle(activity);
    assertTrue(log(activity).contains(app.getString(R.string.google_file_download_successful)));

    // The restore is confirmed on the main screen: its view tree is polled until the restored
    // title appears.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    StringBuilder texts = new StringBuilder();
    waitFor(() -> {
      // The builder is cleared on every poll so texts from earlier rounds do not pile up.
      texts.setLength(0);
      collectTexts(main.getWindow().getDecorView(), texts);
      return texts.indexOf("Drive round trip") >= 0;
    });
  }

  @Test
  public void backupRemovedFromDriveIsNoLongerOffered() throws Exception {
    GoogleActivity activity = signIn(open());
    click(activity, R.id.btn_google_Send);
    // Deletes every file in the folder, with or without a dot, so the server holds no backup at
    // all.
    for (File file : serverFolder.listFiles()) {
      assertTrue(file.delete());
    }
    click(activity, R.id.btn_google_Check);
    // The log must now start with the no-file message, not just contain it.
    assertTrue(log(activity).startsWith(app.getString(R.string.google_file_not_exist)));
    assertFalse(activity.findViewById(R.id.btn_google_Receive).isEnabled());
  }

  @Test
  public void downloadCutShortKeepsTheLocalNotes() throws Exception {
    NoteDatabase db = new NoteDatabase(app);
    long id = db.addNote(0, Color.WHITE, "Kept", "not lost to a broken download", 0, null, false, false, false, "", "", "", -1);
    db.close();
    // A Drive server that lists a backup, then breaks off its download after the first kilobyte
    HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Requests whose query holds alt=media get the download; all others get the file listing.
    cut.createContext("/", ex -> {
      // String.valueOf turns a missing query into "null", so a request with no query falls to the
      // listing branch.
      boolean media = String.valueOf(ex.getRequestURI().getQuery()).contains("alt=media");
      byte[] list = ("{\"files\":[{\"id\":\"cut\",\"name\":\"simNote.data\",\"size\":\"100000\","
          + "\"createdTime\":\"2026-01-01T00:00:00.000Z\",\"modifiedTime\":\"2026-01-01T00:00:00.000Z\"}]}").getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", media ? "application/octet-stream" : "application/json");
      // The download announces 100000 bytes, matching the listed size, but only 1024 are written
      // before the exchange closes, so the client's stream ends early.
      ex.sendResponseHeaders(200, media ? 100000 : list.length);
      ex.getResponseBody().write(media ? new byte[1024] : list);
      ex.close();
    });
    cut.start();
    // Only the Drive root is moved to the broken server; the internet check still connects to the
    // DriveServer from setUp.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("driveRootUrl", "http://127.0.0.1:" + cut.getAddress().getPort() + "/").apply();
    // The finally block stops the broken server even when an assertion fails.
    try {
      GoogleActivity activity = signIn(open());
      activity.findViewById(R.id.btn_google_Receive).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitIdle(activity);
      assertTrue(log(activity).startsWith(app.getString(R.string.google_file_download_failed)));
    } finally {
      cut.stop(0);
    }
    // The note saved before the failed download is still in the local database with its title.
    assertEquals("Kept", new NoteDatabase(app).getNote(id).getTitle());
  }

  @Test
  public void signOutForgetsTheAccount() throws Exception {
    GoogleActivity activity = signIn(open());
    // After sign-out, Sign in is shown again, Check is hidden, and no signed-in account is left.
    click(activity, R.id.btn_google_SignOut);
    assertTrue(log(activity).contains(app.getString(R.string.google_not_sign_out_successful)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_google_SignIn).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.btn_google_Check).getVisibility());
    assertNull(GoogleSignIn.getLastSignedInAccount(app));
  }

  @Test
  public void backIsHeldWhileBusy() throws Exception {
    // While the screen waits for sign-in, back is ignored. Once sign-in has been handled and the
    // progress bar is gone, back finishes the activity.
    GoogleActivity activity = open();
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    signIn(activity).onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void failedInternetCheckIsReported() throws Exception {
    int closedPort;
    // Binding port 0 and then closing the socket gives a port with no listener, so the internet
    // check's connection fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("internetCheckPort", closedPort).apply();
    GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    waitFor(() -> log(activity).contains(app.getString(R.string.msg_internet_not_available)));
    // After a failed check, no sign-in is requested.
    assertNull(shadowOf(activity).peekNextStartedActivityForResult());
  }
}
