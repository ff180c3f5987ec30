/*
 * Base class for the reader tests. Before each test it starts a StandInServer and sets the
 * driveUrl and syncUrl system properties from its URL. It then opens the maktabati shared prefs
 * and resets SyncHelper's lastPutMs; after each test it closes the server. Subclasses open a book
 * with open(), act on views through find(), click(), press() and input(), and leave with close().
 * controller and reader always refer to the most recently opened activity, so each open() replaces
 * them.
 */
package com.lin.maktabati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lin.maktabati.stubs.Screen;
import com.lin.maktabati.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts ReaderActivity as Android does, against the stand-in server, and works its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderFixture {
  protected StandInServer server;
  protected SharedPreferences prefs;
  protected ActivityController<ReaderActivity> controller;
  protected ReaderActivity reader;

  @Before public void startServer() throws IOException {
    server = new StandInServer();
    // These properties are set before any activity is built, so a reader started in the test sees
    // the server's URL.
    System.setProperty("driveUrl", server.url());
    System.setProperty("syncUrl", server.url() + "/macros/s/test/exec");
    // The same prefs file the reader uses, so tests can seed and check keys such as pos_, zoom_
    // and done_.
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("maktabati", 0);
    // The 3 s window is kept per process; each test starts outside it.
    ReflectionHelpers.setStaticField(SyncHelper.class, "lastPutMs", 0L);
  }

  @After public void stopServer() {
    server.close();
  }

  /** A PDF of blank A4 pages, padded past the 1000 bytes under which a cached copy is ignored. */
  static byte[] pdf(int pages) throws IOException {
    try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 0; i < pages; i++) d.addPage(new PDPage(PDRectangle.A4));
      // A 1200-character subject saved with NO_COMPRESSION keeps even a one-page file well over
      // 1000 bytes.
      d.getDocumentInformation().setSubject("x".repeat(1200));
      d.save(out, CompressParameters.NO_COMPRESSION);
      return out.toByteArray();
    }
  }

  /** The Intent the library screen sends for book id (file "f-id"). */
  protected static Intent intent(String id, String title) {
    return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
        .putExtra("id", id).putExtra("title", title).putExtra("fileId", "f-" + id).putExtra("pages", 3);
  }

  /** Starts the reader on book id and waits for its download to end. */
  protected ReaderActivity open(String id, String title) {
    controller = Robolectric.buildActivity(ReaderActivity.class, intent(id, title)).setup();
    reader = controller.get();
    // Waits up to 20000 ms until no view text starts with the loading prefix. A failed download
    // also ends the wait, because the failure screen replaces that text.
    Screen.idleUntil(() -> find("جارٍ تحميل") == null, 20000);
    return reader;
  }

  /** Leaves the reader as the back button does. */
  protected void close() {
    // Runs the activity through the same callbacks as leaving it, which is when the reader sends
    // its last sync.
    controller.pause().stop().destroy();
  }

  protected TextView find(String prefix) { return Screen.find(reader, prefix); }

  protected void click(String prefix) {
    find(prefix).performClick();
    // Runs the work posted on the main looper, so the click's effects are visible to the next
    // assertion.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  protected String pageLabel() { return find("صفحة ").getText().toString(); }

  protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

  protected static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  protected static String dialogTitle() {
    // Gives null when no AlertDialog has been shown.
    return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
  }

  protected static void press(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  protected static EditText input(AlertDialog d) {
    // Returns the first EditText in the dialog's view tree, or null if there is none.
    for (TextView t : Screen.texts(d.getWindow().getDecorView())) if (t instanceof EditText) return (EditText) t;
    return null;
  }

  /**
   * Searches depth first with children in order, so the first matching view in layout order wins;
   * root itself is returned if it matches.
   */
  protected static View byClass(View root, Class<?> type) {
    if (type.isInstance(root)) return root;
    if (root instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
        View v = byClass(((android.view.ViewGroup) root).getChildAt(i), type);
        if (v != null) return v;
      }
    return null;
  }
}
