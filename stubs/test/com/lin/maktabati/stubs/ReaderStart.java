// The start: stands in for the Android host and the library screen that opens a book. It serves
// the PDF named by -Dbook from the Drive stand-in, points driveUrl at it, starts ReaderActivity
// with the Intent the library screen sends (id, title, fileId, pages), lets the download finish
// and prints what the screen shows. See README.md for the command.
package com.lin.maktabati.stubs;

import android.content.Intent;
import android.widget.TextView;

import com.lin.maktabati.ReaderActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderStart {
  @Test public void start() throws Exception {
    String book = System.getProperty("book");
    if (book == null) throw new IllegalArgumentException("name the PDF with -Dbook=FILE");
    String id = "book1";
    try (StandInServer server = new StandInServer()) {
      server.addFile("file-" + id, Files.readAllBytes(Paths.get(book)));
      System.setProperty("driveUrl", server.url());
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
          .putExtra("id", id)
          .putExtra("title", System.getProperty("title"))
          .putExtra("fileId", "file-" + id)
          .putExtra("pages", Integer.getInteger("pages", 0));
      ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
      ReaderActivity activity = reader.get();
      Screen.idleUntil(() -> Screen.find(activity, "صفحة ") != null || Screen.find(activity, "فشل") != null
          || Screen.find(activity, "تعذر") != null, 60000);
      System.out.println("---- screen ----");
      for (TextView t : Screen.texts(activity.getWindow().getDecorView())) System.out.println(t.getText());
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      reader.pause().stop().destroy();
    }
  }
}
