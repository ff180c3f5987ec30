/*
 * Syncs favourites, downloaded ids and reading positions with a remote script endpoint. Each call
 * builds a JSON object carrying the sign-in token and usually an action name, and sends it on a
 * new background thread through postJson, which returns the reply text or null. syncGet parses the
 * reply into sets and a map for its callback. syncPut reads the same data from the "maktabati"
 * preferences and uploads it. A static timestamp shared by all syncPut calls throttles unforced
 * uploads.
 */
package com.lin.maktabati;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * التزامن بين الأجهزة عبر Google Apps Script Web App.
 * الرابط العام للنشر: /exec. جميع العمليات تتم في الخلفية.
 */
public class SyncHelper {
  /**
   * postJson uses the "syncUrl" system property instead when it is set.
   */
  public static final String SYNC_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";

  public interface GetCallback {
    /**
     * On any failure all three collections are null. ok is true only when the reply parses and its
     * "ok" field is true.
     */
    void onResult(boolean ok, Set<String> favs, Set<String> dls, Map<String, Integer> marks);
  }

  /** قراءة البيانات المخزنة على الخادم في خيط منفصل. */
  public static void syncGet(final Context ctx, final String token, final GetCallback cb) {
    // The callback is invoked on this worker thread, not on the main thread.
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject req = new JSONObject();
          req.put("token", token);
          req.put("action", "sync_get");
          String resp = postJson(req.toString());
          if (resp == null) { cb.onResult(false, null, null, null); return; }
          JSONObject root = new JSONObject(resp);
          if (!root.optBoolean("ok", false)) { cb.onResult(false, null, null, null); return; }

          Set<String> favs = new HashSet<String>();
          JSONArray fa = root.optJSONArray("favs");
          // Duplicate ids in the reply collapse into one set entry.
          if (fa != null) for (int i = 0; i < fa.length(); i++) favs.add(fa.optString(i));

          Set<String> dls = new HashSet<String>();
          JSONArray da = root.optJSONArray("dls");
          if (da != null) for (int i = 0; i < da.length(); i++) dls.add(da.optString(i));

          Map<String, Integer> marks = new HashMap<String, Integer>();
          JSONObject mo = root.optJSONObject("marks");
          if (mo != null) {
            Iterator<String> it = mo.keys();
            // A mark that cannot be read as an integer is stored as 0.
            while (it.hasNext()) { String k = it.next(); marks.put(k, mo.optInt(k, 0)); }
          }
          cb.onResult(true, favs, dls, marks);
        } catch (Throwable e) {
          cb.onResult(false, null, null, null);
        }
      }
    }).start();
  }

  /** إرسال رمز الدخول إلى الخادم لتسجيل الدخول. */
  public static void recordSignIn(final String token) {
    if (token == null || token.isEmpty()) return;
    new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject req = new JSONObject();
          req.put("token", token);
          // This request carries only the token, with no action field, and its reply is ignored.
          postJson(req.toString());
        } catch (Throwable ignored) {}
      }
    }).start();
  }

  private static long lastPutMs = 0;

  /**
   * يحفظ البيانات في الخادم (sync_put) إن وُجد حساب. مُقيَّد بعدم التكرار خلال 3 ثوانٍ
   * عند الاستدعاء المتتابع. يقرأ الحالة من SharedPreferences مباشرة.
   */
  public static void syncPutNow(final Context ctx) { syncPut(ctx, false); }

  /** حفظ فوري بلا تقييد للتكرار. */
  public static void syncPutForced(final Context ctx) { syncPut(ctx, true); }

  private static void syncPut(final Context ctx, boolean force) {
    try {
      long now = System.currentTimeMillis();
      // Example: an unforced call at 1000 ms after one at 0 ms is dropped, since 1000 < 3000. A
      // forced call is never dropped but still restarts the window.
      if (!force && now - lastPutMs < 3000) return;
      lastPutMs = now;
      SharedPreferences p = ctx.getSharedPreferences("maktabati", Context.MODE_PRIVATE);
      final String token = p.getString("google_id_token", null);
      // The window was already restarted above, so a call made before sign-in still blocks
      // unforced calls for 3 seconds.
      if (token == null || token.isEmpty()) return; // لا يُخزَّن على الخادم إلا بعد الدخول
      final Set<String> favs = p.getStringSet("favs", null);
      final Set<String> dls = p.getStringSet("dls", null);
      final Map<String, Integer> marks = new HashMap<String, Integer>();
      try {
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
          String k = e.getKey();
          // Only Integer values under keys starting with "pos_" count. For example, "pos_12"
          // holding 40 becomes mark "12" = 40, and negative values are skipped.
          if (k.startsWith("pos_") && e.getValue() instanceof Integer) {
            int v = (Integer) e.getValue();
            if (v >= 0) marks.put(k.substring("pos_".length()), v);
          }
        }
      } catch (Throwable ignored) {}

      new Thread(new Runnable() {
        public void run() {
          try {
            JSONObject req = new JSONObject();
            req.put("token", token);
            req.put("action", "sync_put");
            // Missing sets are sent as empty arrays rather than left out.
            req.put("favs", new JSONArray(favs == null ? new ArrayList<String>() : new ArrayList<String>(favs)));
            req.put("dls", new JSONArray(dls == null ? new ArrayList<String>() : new ArrayList<String>(dls)));
            JSONObject m = new JSONObject();
            for (Map.Entry<String, Integer> en : marks.entrySet()) m.put(en.getKey(), en.getValue());
            req.put("marks", m);
            postJson(req.toString());
          } catch (Throwable ignored) {}
        }
      }).start();
    } catch (Throwable ignored) {}
  }

  private static String postJson(String payload) {
    HttpURLConnection c = null;
    try {
      URL url = new URL(System.getProperty("syncUrl", SYNC_URL));
      c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(20000);
      c.setReadTimeout(30000);
      c.setInstanceFollowRedirects(true);
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "text/plain");
      c.setRequestProperty("User-Agent", "Maktabati/2.6.8");
      byte[] body = payload.getBytes("UTF-8");
      // The exact body length is fixed before writing, so the request goes out with a known length
      // instead of in chunks.
      c.setFixedLengthStreamingMode(body.length);
      OutputStream os = c.getOutputStream();
      os.write(body);
      os.close();

      int code = c.getResponseCode();
      // Error replies are read from the error stream, so a 4xx or 5xx body is still returned as
      // text. Null comes only when no stream exists or an exception occurs.
      InputStream is = (code >= 200 && code < 400) ? c.getInputStream() : c.getErrorStream();
      if (is == null) return null;
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
      br.close();
      return sb.toString();
    } catch (Throwable e) {
      return null;
    } finally {
      // The connection is released on every path, including the early null return.
      if (c != null) c.disconnect();
    }
  }
}
