/*
 * One table-of-contents entry of a book: its nesting level, the page it points to, its sort order
 * and its text.
 */
package com.bravano.vvportal.viewer.pdf.data;

public class BookMenuItem {
    public int bookId;
    public int level;
    public int page;
    public int order;
    public String value;

    public BookMenuItem(int bookId, int level, int page, int order, String value) {
        this.bookId = bookId;
        this.level = level;
        this.page = page;
        this.order = order;
        this.value = value;
    }
}
