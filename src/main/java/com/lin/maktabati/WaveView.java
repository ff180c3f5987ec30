/*
 * Paints a solid background and two sine-wave strokes across the full width of the view: a
 * translucent white one above and a coral one below in opposite phase. Each wave is traced as a
 * polyline sampled every 4 pixels.
 */
package com.lin.maktabati;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
  private final Paint bg = new Paint();
  private final Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint coral = new Paint(Paint.ANTI_ALIAS_FLAG);

  public WaveView(Context c) { super(c); init(); }
  public WaveView(Context c, AttributeSet a) { super(c, a); init(); }

  private void init() {
    bg.setColor(0xFF0B4F6C);
    white.setStyle(Paint.Style.STROKE); white.setStrokeWidth(3); white.setColor(Color.WHITE); white.setAlpha(150);
    coral.setStyle(Paint.Style.STROKE); coral.setStrokeWidth(3); coral.setColor(0xFFFF6B4A); coral.setAlpha(220);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawRect(0, 0, getWidth(), getHeight(), bg);
    float d = getResources().getDisplayMetrics().density;
    // For a 200-pixel-tall view, the waves centre at 70 and 130 with amplitude 32, so they span y
    // 38 to 102 and 98 to 162 and overlap slightly.
    float mid1 = getHeight() * 0.35f;
    float mid2 = getHeight() * 0.65f;
    float amp = getHeight() * 0.16f;
    drawWave(canvas, mid1, amp, 0f, white, d);
    // A phase of pi makes the coral wave peak where the white one dips.
    drawWave(canvas, mid2, amp, (float) Math.PI, coral, d);
  }

  private void drawWave(Canvas canvas, float baseY, float amp, float phase, Paint p, float d) {
    Path path = new Path();
    float w = getWidth();
    // The wavelength is 56 density-independent pixels, which is 112 pixels at density 2.
    float wl = 56f * d;
    // If the width is not a multiple of 4, the last point falls short of the right edge by less
    // than 4 pixels.
    for (float x = 0; x <= w; x += 4f) {
      float y = baseY + (float) (amp * Math.sin(2 * Math.PI * x / wl + phase));
      if (x == 0) path.moveTo(x, y); else path.lineTo(x, y);
    }
    canvas.drawPath(path, p);
  }
}
