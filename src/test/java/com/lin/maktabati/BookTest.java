/*
 * Checks Book's logic without Android: category filtering, where "الكل" matches any book; a search
 * over title and author that ignores case and accepts a blank query; and the Drive download, view
 * and cover URLs built from the file and cover ids.
 */
package com.lin.maktabati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BookTest {
  private final Book book = new Book("b1", "Clean Code", "Robert Martin", 431, "3 MB", "F1",
      new String[] { "برمجة", "كتب" }, 0xFF112233, true, "C1");

  @Test public void categories() {
    assertTrue(book.inCats("الكل"));
    assertTrue(book.inCats("برمجة"));
    assertFalse(book.inCats("تاريخ"));
  }

  @Test public void searchMatchesTitleOrAuthorInAnyCase() {
    assertTrue(book.matches("  "));
    assertTrue(book.matches("clean"));
    assertTrue(book.matches("MARTIN"));
    assertFalse(book.matches("python"));
  }

  @Test public void driveLinks() {
    assertEquals("https://drive.google.com/uc?export=download&id=F1", book.downloadUrl());
    assertEquals("https://drive.google.com/file/d/F1/view", book.viewUrl());
    assertEquals("https://drive.google.com/uc?export=download&id=C1", book.coverUrl());
    // A book built with the nine-argument constructor has no cover id, so coverUrl() gives null.
    assertNull(new Book("b2", "t", "a", 1, "1 MB", "F2", new String[0], 0, false).coverUrl());
  }
}
