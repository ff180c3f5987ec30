// Stand-in for a page of Android's PDF renderer (see ShadowPdfRenderer): its index and its size in
// points, as read from the PDF. render leaves the bitmap as it is.
package com.lin.maktabati.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  int index, width, height;

  @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}
  @Implementation protected int getIndex() { return index; }
  @Implementation protected int getWidth() { return width; }
  @Implementation protected int getHeight() { return height; }
  /**
   * No check is made on destination here; Android's render throws unless the bitmap config is
   * ARGB_8888.
   */
  @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}
  @Implementation protected void close() {}
}
