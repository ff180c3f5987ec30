/*
 * Checks the reader's feedback prompt. After a minute of reading while the activity is resumed, it
 * shows an AlertDialog titled ASK, at most once a day, and never again once the dialog's CheckBox
 * has been ticked. Time is advanced by idling Robolectric's main looper, which the instrumented
 * reader also sees as wall-clock time. The note is either posted to a form whose URL and entry ids
 * come from prefs or, with no form set, kept on the device through FeedbackHelper's saveLocal,
 * loadLocal and removeLocal.
 */
package com.lin.maktabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import com.lin.maktabati.stubs.Screen;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// Instrumented, the reader reads Robolectric's clock from System.currentTimeMillis, as it reads the
// device's on a phone.
@Config(instrumentedPackages = "com.lin.maktabati.ReaderActivity")
public class FeedbackTest extends ReaderFixture {
  private static final String ASK = "اكتب ملاحظة عن التطبيق من فضلك";

  private static void read(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * Counts every shown AlertDialog whose title is ASK, so a second prompt within one test would
   * push the count past 1.
   */
  private static int asked() {
    int n = 0;
    for (android.app.Dialog d : ShadowDialog.getShownDialogs())
      if (d instanceof AlertDialog && ASK.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
    return n;
  }

  @Test public void askedAfterAMinuteOfVisibleReadingOncePerDay() throws Exception {
    server.addFile("f-n1", pdf(2));
    open("n1", "أ");
    read(45);
    controller.pause();
    read(600);                               // away: not counted
    controller.resume();
    read(14);
    // 45 s before the pause plus 14 s after it make 59 s, so there is no prompt yet; the next
    // second reaches 60.
    assertEquals(0, asked());
    read(1);
    assertEquals(1, asked());
    // feedbackLastDay holds todayStamp() for the day the prompt was shown, and that stamp blocks
    // the next open on the same day.
    assertEquals(FeedbackHelper.todayStamp(), prefs.getString("feedbackLastDay", null));
    close();

    open("n1", "أ");                         // the same day: not again
    read(120);
    assertEquals(1, asked());
    close();

    // An old day lifts the daily limit, so only feedbackNever keeps the prompt away.
    prefs.edit().putString("feedbackLastDay", "2000-01-01").putBoolean("feedbackNever", true).apply();
    open("n1", "أ");                         // "never" chosen: not again
    read(120);
    assertEquals(1, asked());
  }

  @Test public void noteIsSentToTheForm() throws Exception {
    prefs.edit().putString("feedbackFormUrl", server.url() + "/forms/d/e/form1/formResponse")
        .putString("feedbackEntryId", "entry.1").putString("feedbackEntryBook", "entry.2")
        .putString("feedbackEntryDate", "entry.3").putString("feedbackEntryVersion", "entry.4").apply();
    server.addFile("f-n2", pdf(2));
    open("n2", "كتاب الملاحظات");
    read(60);
    AlertDialog ask = dialog();
    assertEquals(ASK, dialogTitle());
    // Sending an empty note only shows a toast, and the dialog stays open.
    press(ask, AlertDialog.BUTTON_POSITIVE);
    assertEquals("اكتب ملاحظتك أولا", toast());
    assertTrue(ask.isShowing());

    // The surrounding spaces are expected to be trimmed before posting, as the value of entry.1
    // shows.
    input(ask).setText("  تطبيق جميل  ");
    ((CheckBox) byClass(ask.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
    press(ask, AlertDialog.BUTTON_POSITIVE);
    Screen.idleUntil(() -> "شكرا على ملاحظتك ✓".equals(toast()), 10000);
    assertFalse(ask.isShowing());
    assertTrue(prefs.getBoolean("feedbackNever", false));
    assertEquals(1, server.formPosts.size());
    Map<String, String> post = server.formPosts.get(0);
    assertEquals("تطبيق جميل", post.get("entry.1"));
    assertEquals("كتاب الملاحظات", post.get("entry.2"));
    // entry.3 carries the send time as digits in the form yyyy-MM-dd HH:mm.
    assertTrue(post.get("entry.3").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    assertEquals("2.6.8", post.get("entry.4"));
    // A note that reached the form leaves nothing in local storage.
    assertTrue(FeedbackHelper.loadLocal(reader).isEmpty());
  }

  @Test public void noteIsKeptOnTheDeviceWithoutAForm() throws Exception {
    server.addFile("f-n3", pdf(2));
    open("n3", "ج");
    read(60);
    AlertDialog ask = dialog();
    input(ask).setText("ملاحظة أولى");
    press(ask, AlertDialog.BUTTON_POSITIVE);
    Screen.idleUntil(() -> "تم حفظ ملاحظتك، وسيتم إرسالها لاحقا".equals(toast()), 10000);
    assertFalse(ask.isShowing());

    FeedbackHelper.saveLocal(reader, null, "ملاحظة ثانية");
    List<String[]> kept = FeedbackHelper.loadLocal(reader);
    assertEquals(2, kept.size());
    // loadLocal returns the newest note first. In each array, index 1 is the book title, stored as
    // an empty string when the title is null, and index 2 is the note.
    assertEquals("ملاحظة ثانية", kept.get(0)[2]);
    assertEquals("", kept.get(0)[1]);
    assertEquals("ج", kept.get(1)[1]);
    assertEquals("ملاحظة أولى", kept.get(1)[2]);
    // removeLocal takes an index into the loadLocal list, so 0 removes the newest note.
    FeedbackHelper.removeLocal(reader, 0);
    kept = FeedbackHelper.loadLocal(reader);
    assertEquals(1, kept.size());
    assertEquals("ملاحظة أولى", kept.get(0)[2]);
  }
}
