/*
 * Holds one book's catalogue data and builds its Google Drive download, view and cover links from
 * the stored file ids. inCats filters by category, and matches does a text search over title and
 * author.
 */
package com.lin.maktabati;

public class Book {
  public String id;
  public String title;
  public String author;
  public int pages;
  public String size;
  public String fileId;
  public String[] cats;
  public int coverColor;
  public int coverTextColor;

  /** هل يوجد غلاف حقيقي للكتاب؟ */
  public boolean hasRealCover;

  /** هل الكتاب جديد؟ */
  public boolean isNew;

  /** معرّف ملف صورة الغلاف. */
  public String coverFileId;

  /**
   * Delegates with a null coverFileId, so coverUrl returns null for books built this way.
   */
  public Book(String id, String title, String author, int pages, String size, String fileId, String[] cats, int coverColor, boolean hasRealCover) {
    this(id, title, author, pages, size, fileId, cats, coverColor, hasRealCover, null);
  }

  public Book(String id, String title, String author, int pages, String size, String fileId, String[] cats, int coverColor, boolean hasRealCover, String coverFileId) {
    this.id = id;
    this.title = title;
    this.author = author;
    this.pages = pages;
    this.size = size;
    this.fileId = fileId;
    this.cats = cats;
    this.coverColor = coverColor;
    // Cover text colour is always set to opaque white here, and neither constructor takes it as an
    // argument.
    this.coverTextColor = 0xFFFFFFFF;
    this.hasRealCover = hasRealCover;
    this.isNew = false;
    this.coverFileId = coverFileId;
  }

  public String downloadUrl() {
    return "https://drive.google.com/uc?export=download&id=" + fileId;
  }

  public String viewUrl() {
    return "https://drive.google.com/file/d/" + fileId + "/view";
  }

  /** رابط الغلاف (null إذا لم يكن للكتاب غلاف). */
  public String coverUrl() {
    return coverFileId == null ? null : ("https://drive.google.com/uc?export=download&id=" + coverFileId);
  }

  public boolean inCats(String cat) {
    // The all-categories label matches every book without looking at cats.
    if ("الكل".equals(cat)) return true;
    for (String c : cats) if (c.equals(cat)) return true;
    return false;
  }

  public boolean matches(String q) {
    if (q == null || q.trim().isEmpty()) return true;
    String s = q.trim();
    // The plain contains checks catch exact-case hits and the lowercase ones catch the rest. For
    // example, the query "  Ali " is trimmed to "Ali" and matches the title "ali baba" through the
    // lowercase branch.
    return title.contains(s) || author.contains(s)
        || title.toLowerCase().contains(s.toLowerCase())
        || author.toLowerCase().contains(s.toLowerCase());
  }
}
