// Stand-in for the outside servers the app talks to, on 127.0.0.1 at a free port:
// - Google Drive's download link: GET /uc?export=download&id=X answers the file added under id X
//   (as a PDF, or with the type it was added with), or 404.
// - The sync web app (Apps Script): POST /macros/s/<deployment>/exec with SyncHelper's JSON body.
//   "sync_put" keeps that token's favs, dls and marks; "sync_get" answers them ({"ok":true,...},
//   empty when it holds nothing); a token with no action records a sign-in. A missing or empty
//   token, bad JSON or an unknown action answers {"ok":false}. Kept in memory.
// - The feedback form: a POST of a form-encoded body to a path under /forms/ records its fields.
// Point the app at it with the system properties driveUrl and syncUrl, and the feedbackFormUrl
// pref.
package com.lin.maktabati.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer implements AutoCloseable {
  private final HttpServer http;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Map<String, String> types = new ConcurrentHashMap<>();
  private final Map<String, JSONObject> syncData = new ConcurrentHashMap<>();
  /** Every JSON body the sync web app received, in order. */
  public final List<JSONObject> syncRequests = new CopyOnWriteArrayList<>();
  /** The token of every sign-in record, in order. */
  public final List<String> signIns = new CopyOnWriteArrayList<>();
  /** The fields of every form post, in order. */
  public final List<Map<String, String>> formPosts = new CopyOnWriteArrayList<>();

  public StandInServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/uc", this::download);
    http.createContext("/macros/s/", this::sync);
    http.createContext("/forms/", this::form);
    http.start();
  }

  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void addFile(String id, byte[] data) { addFile(id, data, "application/pdf"); }

  /** Serves data under id with the given Content-Type, e.g. a page of HTML. */
  public void addFile(String id, byte[] data, String type) { files.put(id, data); types.put(id, type); }

  @Override public void close() { http.stop(0); }

  private static Map<String, String> decodeForm(String s) {
    Map<String, String> out = new HashMap<>();
    if (s == null || s.isEmpty()) return out;
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  private static void answer(HttpExchange ex, int code, byte[] body, String type) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }

  private void download(HttpExchange ex) throws IOException {
    Map<String, String> q = decodeForm(ex.getRequestURI().getRawQuery());
    byte[] data = "GET".equals(ex.getRequestMethod()) && "download".equals(q.get("export")) && q.get("id") != null
        ? files.get(q.get("id")) : null;
    if (data == null) answer(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
    else answer(ex, 200, data, types.get(q.get("id")));
  }

  private void sync(HttpExchange ex) throws IOException {
    String out;
    try {
      JSONObject reply = new JSONObject();
      if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().matches("/macros/s/[^/]+/exec"))
        throw new IllegalArgumentException();
      JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      syncRequests.add(req);
      String token = req.optString("token", "");
      String action = req.optString("action", "");
      if (token.isEmpty()) throw new IllegalArgumentException();
      if (action.equals("sync_put")) {
        JSONObject kept = new JSONObject();
        kept.put("favs", req.optJSONArray("favs") == null ? new JSONArray() : req.getJSONArray("favs"));
        kept.put("dls", req.optJSONArray("dls") == null ? new JSONArray() : req.getJSONArray("dls"));
        kept.put("marks", req.optJSONObject("marks") == null ? new JSONObject() : req.getJSONObject("marks"));
        syncData.put(token, kept);
      } else if (action.equals("sync_get")) {
        JSONObject kept = syncData.get(token);
        reply.put("favs", kept == null ? new JSONArray() : kept.get("favs"));
        reply.put("dls", kept == null ? new JSONArray() : kept.get("dls"));
        reply.put("marks", kept == null ? new JSONObject() : kept.get("marks"));
      } else if (action.isEmpty()) {
        signIns.add(token);
      } else {
        throw new IllegalArgumentException();
      }
      out = reply.put("ok", true).toString();
    } catch (Exception e) {
      out = "{\"ok\":false}";
    }
    // Always answers directly with status 200, whereas a deployed Apps Script web app serves its
    // ContentService output through a redirect to a googleusercontent host.
    answer(ex, 200, out.getBytes(StandardCharsets.UTF_8), "application/json");
  }

  private void form(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, new byte[0], "text/plain"); return; }
    formPosts.add(decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    answer(ex, 200, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
  }
}
