// Stand-in for Android's PDF renderer, whose native code Robolectric does not run: a Robolectric
// shadow that reads the PDF with Apache PDFBox for its page count and page sizes. Drawing is left
// out: a rendered page stays as the caller filled it.
package com.lin.maktabati.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Unlike Android's PdfRenderer, which takes ownership of the descriptor and closes it on close,
 * this shadow only reads the bytes and never closes input.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    if (document == null) throw new IllegalStateException("Already closed");
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Android's openPage also throws IllegalStateException while another page is still open; this
    // shadow has no such check, so pages may be opened while others stay open.
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    PDRectangle box = document.getPage(index).getMediaBox();
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPdfRendererPage shadow = Shadow.extract(page);
    shadow.index = index;
    shadow.width = Math.round(box.getWidth());
    shadow.height = Math.round(box.getHeight());
    return page;
  }

  @Implementation
  protected void close() {
    try {
      if (document != null) document.close();
    } catch (IOException ignored) {
    }
    document = null;
  }
}
