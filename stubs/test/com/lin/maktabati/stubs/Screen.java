// Part of the start's stand-in for the Android host (see ReaderStart): reads what the screen shows
// and runs the main looper while the app's background work finishes.
package com.lin.maktabati.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Screen {
  private Screen() {}

  /** The shown text views under root, in layout order. */
  public static List<TextView> texts(View root) {
    List<TextView> out = new ArrayList<>();
    if (root.getVisibility() != View.VISIBLE) return out;
    if (root instanceof TextView) out.add((TextView) root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  /** The first shown text view (a label or a button) whose text starts with prefix, or null. */
  public static TextView find(Activity activity, String prefix) {
    for (TextView t : texts(activity.getWindow().getDecorView()))
      if (t.getText().toString().startsWith(prefix)) return t;
    return null;
  }

  /** Runs the main looper until done says so, for at most ms milliseconds of real time. */
  public static boolean idleUntil(BooleanSupplier done, long ms) {
    long end = System.nanoTime() + ms * 1_000_000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() > end) return false;
      try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
    }
  }
}
