package com.lin.maktabati;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * مساعد نظام الملاحظات.
 *
 *  1) يُرسل الملاحظة إلى نموذج Google Forms عبر رابط النموذج ومعرّفات الحقول
 *     المحفوظة في التفضيلات.
 *  2) يمكن حفظ الملاحظات محليّاً في تفضيلات الجهاز وقراءتها وحذفها لاحقاً.
 */
public class FeedbackHelper {

  private static final String PREFS = "maktabati";
  private static final String KEY_PENDING = "feedbackPending";
  // فاصل الحقول (تاريخ/كتاب/نص) وفاصل الملاحظات — رموز لا تظهر في نص عادي.
  private static final String FS = "\u0001";
  private static final String ES = "\u0002";

  public static String nowStamp() {
    try {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    } catch (Throwable e) { return ""; }
  }

  public static String todayStamp() {
    try {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    } catch (Throwable e) { return ""; }
  }

  public static void saveLocal(Context ctx, String book, String msg) {
    try {
      SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String entry = nowStamp() + FS + (book == null ? "" : book) + FS + (msg == null ? "" : msg);
      String prev = p.getString(KEY_PENDING, "");
      String cur = (prev == null || prev.isEmpty()) ? entry : (entry + ES + prev);
      p.edit().putString(KEY_PENDING, cur).apply();
    } catch (Throwable ignored) {}
  }

  public static ArrayList<String[]> loadLocal(Context ctx) {
    ArrayList<String[]> out = new ArrayList<>();
    try {
      SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String prev = p.getString(KEY_PENDING, "");
      if (prev == null || prev.isEmpty()) return out;
      String[] entries = prev.split(ES, -1);
      for (String e : entries) {
        if (e == null || e.isEmpty()) continue;
        String[] f = e.split(FS, -1);
        if (f.length >= 3) out.add(new String[] { f[0], f[1], f[2] });
      }
    } catch (Throwable ignored) {}
    return out;
  }

  public static void removeLocal(Context ctx, int index) {
    try {
      ArrayList<String[]> list = loadLocal(ctx);
      if (index < 0 || index >= list.size()) return;
      list.remove(index);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) sb.append(ES);
        sb.append(list.get(i)[0]).append(FS).append(list.get(i)[1]).append(FS).append(list.get(i)[2]);
      }
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PENDING, sb.toString()).apply();
    } catch (Throwable ignored) {}
  }

  public interface Result { void onDone(boolean ok); }

  /** إرسال صامت في الخلفية. النتيجة تعود للواجهة عبر Handler. */
  public static void submitFeedback(final Context ctx, final String book, final String msg, final Result cb) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    final String formUrl = p.getString("feedbackFormUrl", null);   // رابط النموذج
    final String entryMsg = p.getString("feedbackEntryId", null);   // حقل "الملاحظة"
    if (formUrl == null || formUrl.isEmpty() || entryMsg == null || entryMsg.isEmpty()) {
      if (cb != null) cb.onDone(false); // لم يُهيَّأ بعد
      return;
    }
    // معرّفات الحقول الإضافية (كتاب/توقيت/نسخة) — تُستعمل إن وُجدت فقط.
    final String entryBook = p.getString("feedbackEntryBook", null);
    final String entryDate = p.getString("feedbackEntryDate", null);
    final String entryVer = p.getString("feedbackEntryVersion", null);
    String v = "";
    try { v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Throwable ignored) {}
    final String appVer = v == null ? "" : v;

    new Thread(new Runnable() {
      @Override public void run() {
        boolean ok = false;
        HttpURLConnection c = null;
        try {
          StringBuilder body = new StringBuilder();
          body.append(URLEncoder.encode(entryMsg, "UTF-8")).append("=").append(URLEncoder.encode(msg == null ? "" : msg, "UTF-8"));
          if (entryBook != null && !entryBook.isEmpty())
            body.append("&").append(URLEncoder.encode(entryBook, "UTF-8")).append("=").append(URLEncoder.encode(book == null ? "" : book, "UTF-8"));
          if (entryDate != null && !entryDate.isEmpty())
            body.append("&").append(URLEncoder.encode(entryDate, "UTF-8")).append("=").append(URLEncoder.encode(nowStamp(), "UTF-8"));
          if (entryVer != null && !entryVer.isEmpty())
            body.append("&").append(URLEncoder.encode(entryVer, "UTF-8")).append("=").append(URLEncoder.encode(appVer, "UTF-8"));

          c = (HttpURLConnection) new URL(formUrl).openConnection();
          c.setConnectTimeout(15000);
          c.setReadTimeout(20000);
          c.setInstanceFollowRedirects(true);
          c.setRequestMethod("POST");
          c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          c.setRequestProperty("User-Agent", "Maktabati/2.6.8");
          OutputStream os = c.getOutputStream();
          os.write(body.toString().getBytes("UTF-8"));
          os.flush(); os.close();
          int code = c.getResponseCode();
          ok = code >= 200 && code < 400; // رموز 2xx/3xx تُعدّ نجاحاً
          c.disconnect();
        } catch (Throwable ignored) { ok = false; if (c != null) c.disconnect(); }
        final boolean success = ok;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override public void run() { if (cb != null) cb.onDone(success); }
        });
      }
    }).start();
  }
}
