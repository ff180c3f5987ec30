/*
 * Serves downloaded APK files read-only through content URIs so the system package installer can
 * open them. openFile and query both take the last URI segment as a file name and pass it to
 * resolveApk, which tries three download folders in order and keeps the first file that
 * isValidApkFile accepts. openFile checks the name and the resolved file again before opening,
 * while query only reports the name and size. Insert, delete and update do nothing.
 */
package com.lin.maktabati;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * يشارك ملف الـ APK الذي تم تحميله عبر content:// حتى يتمكن مُثبّت الأندرويد من قراءته.
 */
public class ApkProvider extends ContentProvider {

  @Override public boolean onCreate() { return true; }

  /**
   * Every URI reports the APK MIME type, whatever its path.
   */
  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  /** ZIP/APK الصحيح يبدأ بالحرفين PK، وحجمه لا يقل عن 10000 بايت. */
  private boolean isValidApkFile(File f) {
    if (f == null) return false;
    try {
      // Files under 10000 bytes are rejected before any read, so a 9999-byte file fails even if it
      // starts with PK.
      if (!f.exists() || f.length() < 10000) return false;
      FileInputStream in = new FileInputStream(f);
      int b1 = in.read();
      int b2 = in.read();
      in.close();
      return b1 == 'P' && b2 == 'K';
    } catch (Exception ignored) {
      return false;
    }
  }

  /** يبحث عن الملف في مجلد التنزيلات العام ثم مجلد التطبيق ثم ذاكرة التخزين المؤقت. */
  private File resolveApk(String name) {
    File publicDir = null;
    // A failure here leaves publicDir null, and the loop below skips it.
    try { publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); }
    catch (Exception ignored) {}
    File[] dirs = new File[] {
      publicDir,
      getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
      new File(getContext().getCacheDir(), "update")
    };
    for (File d : dirs) {
      if (d == null) continue;
      File f = new File(d, name);
      if (isValidApkFile(f)) return f;
    }
    // When no candidate is valid, the path under the cache update folder is returned anyway, and
    // openFile then rejects it with its own validity check.
    return new File(new File(getContext().getCacheDir(), "update"), name);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Rejecting ".." and "/" keeps the name a single file inside the searched folders.
    if (name == null || name.contains("..") || name.contains("/") || !name.endsWith(".apk"))
      throw new FileNotFoundException("Invalid APK uri: " + uri);
    File file = resolveApk(name);
    if (!isValidApkFile(file)) throw new FileNotFoundException("APK not found or invalid: " + file.getAbsolutePath());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE });
    try {
      String name = uri.getLastPathSegment();
      File f = resolveApk(name);
      // A missing file is reported with size 0, and any exception leaves the cursor with no rows.
      c.addRow(new Object[] { name, f.exists() ? f.length() : 0 });
    } catch (Exception ignored) {}
    return c;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
