/*
 * Exercises the content provider at authority com.lin.maktabati.apkprovider through the app's
 * ContentResolver under Robolectric. Each test writes APK-like files with write(). The first bytes
 * of each file act as its signature, and the fill byte records which folder the file came from.
 * openMark() opens a content URI and reads that fill byte back. The provider is expected to look
 * in the public Downloads folder, then the app's external Downloads folder, then the update folder
 * under the cache, and to open the first file that is at least 10000 bytes and starts with "PK".
 * It must refuse, with FileNotFoundException, names that are not .apk, names that climb out with
 * "..", and files that are missing.
 */
package com.lin.maktabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = ctx.getContentResolver();
  private final File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  private final File appDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
  /**
   * This is the third and last folder searched. The file written one level up, in the bare cache
   * directory, must stay out of reach.
   */
  private final File cacheDir = new File(ctx.getCacheDir(), "update");

  private static Uri uri(String name) {
    return new Uri.Builder().scheme("content").authority("com.lin.maktabati.apkprovider").appendPath(name).build();
  }

  /** Writes size bytes starting with head, the rest filled with mark. */
  private static File write(File dir, String name, String head, int size, int mark) throws IOException {
    dir.mkdirs();
    File f = new File(dir, name);
    byte[] b = new byte[size];
    java.util.Arrays.fill(b, (byte) mark);
    // At most size bytes of head are copied, so a head longer than the file is cut off. For
    // example, head "PK", size 10000 and mark 1 give 'P', 'K', then 9998 bytes of 1.
    System.arraycopy(head.getBytes("US-ASCII"), 0, b, 0, Math.min(head.length(), size));
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
    return f;
  }

  /** The byte after "PK" tells which folder's file was opened. */
  private int openMark(String name) throws IOException {
    try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri(name), "r");
         FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
      // Skips the two signature bytes, so read() returns the third byte, which write() filled with
      // the mark.
      in.skip(2);
      return in.read();
    }
  }

  private void assertRefused(String name) {
    try {
      // Only FileNotFoundException counts as a refusal. Any other IOException fails the test, and
      // so does a successful open.
      resolver.openFileDescriptor(uri(name), "r").close();
      fail("opened " + name);
    } catch (FileNotFoundException expected) {
    } catch (IOException e) { throw new AssertionError(e); }
  }

  @Test public void opensTheFirstValidApkInFolderOrder() throws IOException {
    File pub = write(publicDir, "app.apk", "PK", 10000, 1);
    File app = write(appDir, "app.apk", "PK", 20000, 2);
    write(cacheDir, "app.apk", "PK", 30000, 3);
    assertEquals(1, openMark("app.apk"));
    // 9999 is one byte below the smallest size accepted; the 10000-byte file in the first write
    // was opened.
    write(publicDir, "app.apk", "PK", 9999, 1);           // too small: skipped
    assertEquals(2, openMark("app.apk"));
    write(appDir, "app.apk", "ZZ", 20000, 2);             // not a zip: skipped
    assertEquals(3, openMark("app.apk"));
    try (Cursor c = resolver.query(uri("app.apk"), null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("app.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The query reports the file that the open would pick, the 30000-byte cache copy, not the
      // first file found by name.
      assertEquals(30000, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri("app.apk")));
    // Only the public and app-folder copies are deleted here; the cache copy is left in place.
    pub.delete(); app.delete();
  }

  @Test public void refusesBadNamesAndInvalidOrMissingFiles() throws IOException {
    write(cacheDir, "small.apk", "PK", 9999, 0);
    write(cacheDir, "plain.apk", "MZ", 20000, 0);
    write(cacheDir, "app.txt", "PK", 20000, 0);
    write(ctx.getCacheDir(), "up.apk", "PK", 20000, 0);
    assertRefused("small.apk");
    assertRefused("plain.apk");
    assertRefused("app.txt");
    // A path that leaves the update folder is refused even though up.apk itself is a valid file.
    assertRefused("../up.apk");
    assertRefused("missing.apk");
    // A missing file still yields one row, with size 0, rather than an empty cursor.
    try (Cursor c = resolver.query(uri("missing.apk"), null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(0, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
  }
}
