/*
 * Drives ReaderActivity through ReaderFixture to check the bookmark button and bookmark syncing.
 * Sign-in is simulated in two ways. One writes google_email and google_id_token straight into the
 * shared prefs. The other answers the GOOGLE_SIGN_IN Intent the reader starts, through
 * receiveResult, whose extras the GoogleSignIn stub reads as the account. Sync traffic is read
 * back from server.syncRequests, and puts() keeps only the sync_put actions. SyncHelper.syncGet is
 * called directly to read the stored favourites, downloads and page marks back through its
 * four-argument callback.
 */
package com.lin.maktabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lin.maktabati.stubs.Screen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BookmarkSyncTest extends ReaderFixture {

  private void signIn(String token) {
    prefs.edit().putString("google_email", "reader@example.com").putString("google_id_token", token).apply();
  }

  private List<JSONObject> puts() {
    return server.syncRequests.stream().filter(r -> "sync_put".equals(r.optString("action"))).collect(Collectors.toList());
  }

  private Intent signInRequest() {
    // getNextStartedActivityForResult takes the next pending request off Robolectric's queue, so
    // each sign-in request is checked once. It gives null when the reader started nothing.
    ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
    assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
    return request.intent;
  }

  @Test public void bookmarkWhenSignedInSavesThePage() throws Exception {
    signIn("tok-a");
    server.addFile("f-s1", pdf(3));
    open("s1", "أ");
    click("التالية →");
    click("🔖 حفظ");
    assertEquals("تم حفظ الصفحة 2 ✓", toast());
    // Page 2 on screen is stored as 1 because pos_ keys hold zero-based page indexes.
    assertEquals(1, prefs.getInt("pos_s1", -1));
    assertNull(shadowOf(reader).getNextStartedActivityForResult());
  }

  @Test public void bookmarkWhenSignedOutSignsInFirst() throws Exception {
    prefs.edit().putBoolean("skipSignIn", true).apply();
    server.addFile("f-s2", pdf(3));
    open("s2", "ب");
    click("التالية →");
    click("🔖 حفظ");
    assertEquals("سجّل الدخول بحساب Google باش تحفظ الصفحة", toast());
    shadowOf(reader).receiveResult(signInRequest(), Activity.RESULT_OK, new Intent()
        .putExtra("email", "amal@example.com").putExtra("displayName", "Amal").putExtra("idToken", "tok-b"));
    // Waits up to 10000 ms until server.signIns has an entry before checking the prefs the sign-in
    // wrote.
    Screen.idleUntil(() -> !server.signIns.isEmpty(), 10000);

    assertEquals("amal@example.com", prefs.getString("google_email", null));
    assertEquals("Amal", prefs.getString("google_name", null));
    assertEquals("tok-b", prefs.getString("google_id_token", null));
    assertTrue(prefs.getLong("google_token_at", 0) > 0);
    // A successful sign-in is expected to remove the skipSignIn flag set at the start of this
    // test.
    assertFalse(prefs.contains("skipSignIn"));
    assertEquals(Arrays.asList("tok-b"), server.signIns);
    assertEquals("تم حفظ الصفحة 2 ✓", toast());
  }

  @Test public void cancelledSignInSavesNothing() throws Exception {
    server.addFile("f-s3", pdf(3));
    open("s3", "ج");
    click("🔖 حفظ");
    shadowOf(reader).receiveResult(signInRequest(), Activity.RESULT_CANCELED, null);
    assertEquals("فشل تسجيل الدخول — حاول مرة أخرى", toast());
    assertNull(prefs.getString("google_email", null));

    // The next bookmark asks again; a result with no account fails the same way.
    click("🔖 حفظ");
    // An OK result whose Intent carries no email is treated as a failed sign-in, just like a
    // cancel.
    shadowOf(reader).receiveResult(signInRequest(), Activity.RESULT_OK, new Intent());
    assertEquals("فشل تسجيل الدخول — حاول مرة أخرى", toast());
    assertNull(prefs.getString("google_email", null));
    assertTrue(server.signIns.isEmpty());
  }

  @Test public void savesAreSyncedAtMostEvery3sAndOnLeaving() throws Exception {
    signIn("tok-c");
    // Existing favourites, downloads and a mark for another book (pos_old) must be carried in each
    // put alongside the open book's mark.
    prefs.edit().putStringSet("favs", new HashSet<>(Arrays.asList("s4", "x9")))
        .putStringSet("dls", new HashSet<>(Arrays.asList("s4"))).putInt("pos_old", 7).apply();
    server.addFile("f-s4", pdf(3));
    open("s4", "د");                        // page 1 shown and synced
    Screen.idleUntil(() -> puts().size() == 1, 10000);
    // This page turn falls within the 3 s window after the first put, so no request is sent and
    // the count stays at 1 until close().
    click("التالية →");                     // within 3 s: not sent
    close();                                // leaving: sent anyway
    Screen.idleUntil(() -> puts().size() == 2, 10000);
    // Waits 300 ms to confirm that no third put follows the one sent on leaving.
    Thread.sleep(300);
    assertEquals(2, puts().size());
    JSONObject last = puts().get(1);
    assertEquals("tok-c", last.getString("token"));
    // s4 holds 1, the zero-based index of page 2. old holds 7, taken from pos_old with the pos_
    // prefix dropped.
    assertEquals(1, last.getJSONObject("marks").getInt("s4"));
    assertEquals(7, last.getJSONObject("marks").getInt("old"));

    final Object[] got = new Object[4];
    CountDownLatch done = new CountDownLatch(1);
    SyncHelper.syncGet(reader, "tok-c", (ok, favs, dls, marks) -> {
      got[0] = ok; got[1] = favs; got[2] = dls; got[3] = marks;
      done.countDown();
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(true, got[0]);
    assertEquals(new HashSet<>(Arrays.asList("s4", "x9")), got[1]);
    assertEquals(new HashSet<>(Arrays.asList("s4")), got[2]);
    assertEquals(Map.of("s4", 1, "old", 7), got[3]);
  }

  @Test public void failedSyncGetGivesNothing() throws Exception {
    // The non-null starting values prove that the callback overwrote each slot with null.
    final Object[] got = { null, "", "", "" };
    CountDownLatch done = new CountDownLatch(1);
    // An empty token is expected to fail: ok is false, and favs, dls and marks are all null.
    SyncHelper.syncGet(org.robolectric.RuntimeEnvironment.getApplication(), "", (ok, favs, dls, marks) -> {
      got[0] = ok; got[1] = favs; got[2] = dls; got[3] = marks;
      done.countDown();
    });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList(false, null, null, null), Arrays.asList(got));
  }
}
