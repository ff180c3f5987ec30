/*
 * Drives ReaderActivity end to end against the server set up by ReaderFixture. It covers the first
 * download of a book into cache/books/<id>.pdf and later opens from that copy, failed downloads
 * with retry and a Drive link, and page turning by buttons, swipes and a jump dialog. It also
 * covers zoom steps saved per book and the offer to resume or restart a book. Views are found by
 * text prefix or by class, and each check reads the page label, the latest toast, the latest
 * dialog or the shared prefs.
 */
package com.lin.maktabati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lin.maktabati.stubs.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReaderActivityTest extends ReaderFixture {

  /**
   * This is where the reader keeps a downloaded book. The tests write into it directly to fake a
   * small or broken cached copy.
   */
  private File cached(String id) { return new File(new File(reader.getCacheDir(), "books"), id + ".pdf"); }

  private void swipe(float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    // A 100 ms gesture at nearly constant height, so only the horizontal distance from fromX to
    // toX decides whether the page turns.
    reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
    reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 210, 0));
  }

  /**
   * Reads the layout width of the first ImageView, which the zoom buttons are expected to change.
   */
  private int pageWidth() { return byClass(reader.getWindow().getDecorView(), ImageView.class).getLayoutParams().width; }

  @Test public void firstOpenDownloadsThenOpensFromCache() throws Exception {
    byte[] book = pdf(3);
    server.addFile("f-b1", book);
    // The activity is built by hand rather than with open(), so the loading text and the
    // ProgressBar can be checked after create() and before the activity resumes.
    controller = Robolectric.buildActivity(ReaderActivity.class, intent("b1", "رحلة")).create();
    reader = controller.get();
    assertNotNull(find("جارٍ تحميل الكتاب لأول مرة... 0%"));
    assertEquals(View.VISIBLE, byClass(reader.getWindow().getDecorView(), ProgressBar.class).getVisibility());
    controller.start().postCreate(null).resume().visible();
    Screen.idleUntil(() -> find("صفحة ") != null, 20000);
    assertEquals("تحميل تم ✓", toast());
    assertEquals("صفحة 1 من 3", pageLabel());
    assertNotNull(find("رحلة"));
    assertNotNull(byClass(reader.getWindow().getDecorView(), WaveView.class));
    assertArrayEquals(book, Files.readAllBytes(cached("b1").toPath()));
    close();

    // The Drive copy is gone: the cached file opens without it.
    server.addFile("f-b1", new byte[0]);
    open("b1", null);
    assertEquals("صفحة 1 من 3", pageLabel());
    // With a null title, the header is expected to show a default title.
    assertNotNull(find("الكتاب"));
    close();

    // A cached file of 1000 bytes or less is downloaded again.
    try (FileOutputStream out = new FileOutputStream(cached("b2"))) { out.write(new byte[1000]); }
    server.addFile("f-b2", pdf(2));
    open("b2", "ب");
    assertEquals("صفحة 1 من 2", pageLabel());
    assertEquals("تحميل تم ✓", toast());
    close();

    // A larger cached file that is no PDF is dropped, and the next open downloads the book again.
    Files.write(cached("b2").toPath(), new byte[2000]);
    open("b2", "ب");
    assertNotNull(find("تعذر فتح ملف PDF"));
    assertFalse(cached("b2").exists());
    close();
    open("b2", "ب");
    assertEquals("صفحة 1 من 2", pageLabel());
  }

  @Test public void failedDownloadOffersRetryAndDrive() throws Exception {
    // Nothing has been added to the server for f-b3, so this download fails.
    open("b3", "ج");
    assertTrue(find("فشل تحميل الكتاب: ").getText().toString().contains("تحقق من الإنترنت"));
    assertEquals("فشل التحميل — حاول مرة أخرى", toast());
    assertFalse(cached("b3").exists());
    assertNull(find("صفحة "));

    click("افتح في Drive");
    Intent view = shadowOf(reader).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://drive.google.com/file/d/f-b3/view", view.getDataString());

    // A warning page served in place of the book is a failed download, not a cached book.
    server.addFile("f-b3", "<html><body>Virus scan warning</body></html>".getBytes("UTF-8"), "text/html; charset=utf-8");
    click("إعادة المحاولة");
    Screen.idleUntil(() -> find("جارٍ تحميل") == null, 20000);
    assertNotNull(find("فشل تحميل الكتاب: "));
    assertFalse(cached("b3").exists());

    server.addFile("f-b3", pdf(4));
    click("إعادة المحاولة");
    Screen.idleUntil(() -> find("صفحة ") != null, 20000);
    assertEquals("صفحة 1 من 4", pageLabel());
  }

  @Test public void turnPagesWithButtonsSwipesAndJump() throws Exception {
    server.addFile("f-b4", pdf(3));
    open("b4", "د");
    // Buttons that cannot be used are disabled and dimmed to alpha 0.45.
    View prev = find("← السابقة"), next = find("التالية →");
    assertFalse(prev.isEnabled());
    assertEquals(0.45f, prev.getAlpha(), 0.001);
    click("التالية →");
    assertEquals("صفحة 2 من 3", pageLabel());
    assertTrue(prev.isEnabled());
    swipe(300, 50);                       // leftward: next
    assertEquals("صفحة 3 من 3", pageLabel());
    assertFalse(next.isEnabled());
    assertEquals(0.45f, next.getAlpha(), 0.001);
    swipe(20, 300);                       // rightward: previous
    assertEquals("صفحة 2 من 3", pageLabel());
    // A 40-pixel move is below the swipe threshold, while the 250-pixel and 280-pixel moves above
    // both turned a page.
    swipe(300, 260);                      // too short: nothing
    assertEquals("صفحة 2 من 3", pageLabel());
    click("← السابقة");
    assertEquals("صفحة 1 من 3", pageLabel());

    click("صفحة ");
    AlertDialog jump = dialog();
    assertEquals("اذهب إلى صفحة", dialogTitle());
    // 99 is past the last page, so the jump is clamped to page 3.
    input(jump).setText("99");
    press(jump, AlertDialog.BUTTON_POSITIVE);
    assertEquals("صفحة 3 من 3", pageLabel());
    click("صفحة ");
    // An empty entry only shows a toast and leaves the page unchanged.
    input(dialog()).setText("");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("اكتب رقم صفحة صحيح", toast());
    assertEquals("صفحة 3 من 3", pageLabel());

    // Above 100% zoom, a horizontal swipe no longer turns the page.
    click("+");                           // zoomed in, a swipe scrolls instead
    swipe(20, 300);
    assertEquals("صفحة 3 من 3", pageLabel());
  }

  @Test public void zoomStepsLimitsAndIsKeptPerBook() throws Exception {
    server.addFile("f-b5", pdf(2));
    open("b5", "ه");
    assertNotNull(find("100%"));
    int width = pageWidth();
    click("+");
    assertNotNull(find("125%"));
    assertTrue(pageWidth() > width);
    // zoom_<id> stores the percentage, which is read back on the next open of the same book.
    assertEquals(125, prefs.getInt("zoom_b5", 0));
    // Zoom moves in steps of 25. Two minus presses from 125 give 75, the minimum, so minus is
    // disabled.
    click("−"); click("−");
    assertNotNull(find("75%"));
    assertFalse(find("−").isEnabled());
    assertEquals(0.45f, find("−").getAlpha(), 0.001);
    // Twelve plus presses from 75 would reach 375, but zoom stops at 300 and plus is disabled.
    for (int i = 0; i < 12; i++) click("+");
    assertNotNull(find("300%"));
    assertFalse(find("+").isEnabled());
    assertTrue(find("−").isEnabled());
    click("إعادة الضبط");
    assertNotNull(find("100%"));
    // Two steps up from 100 give 150, which the reopen below must restore.
    click("+"); click("+");
    close();
    open("b5", "ه");
    assertNotNull(find("150%"));
  }

  @Test public void readingPositionIsOfferedAndFinishingIsMarked() throws Exception {
    server.addFile("f-b6", pdf(3));
    open("b6", "و");
    click("التالية →");
    assertEquals(1, prefs.getInt("pos_b6", -1));
    close();

    open("b6", "و");
    // A stored pos_b6 of 1 makes the reader offer to resume. Positive goes to page 2, and
    // negative, on the next open, starts at page 1.
    assertEquals("المتابعة من حيث توقفت", dialogTitle());
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("صفحة 2 من 3", pageLabel());
    close();
    open("b6", "و");
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals("صفحة 1 من 3", pageLabel());

    // Reaching the last page shows a toast and sets done_b6.
    click("التالية →"); click("التالية →");
    assertEquals("أتممت الكتاب ✓", toast());
    assertTrue(prefs.getBoolean("done_b6", false));
    close();

    open("b6", "و");
    // A finished book offers to start over. Negative stays on the last page and keeps done_b6.
    // Positive goes to page 1 and stores done_b6 as false.
    assertEquals("أتممت هذا الكتاب ✓", dialogTitle());
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals("صفحة 3 من 3", pageLabel());
    close();
    open("b6", "و");
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("صفحة 1 من 3", pageLabel());
    assertFalse(prefs.getBoolean("done_b6", true));
  }
}
