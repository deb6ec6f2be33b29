/*
 * Where reading stands in an EPUB book: the section, and the current page within its page count.
 */
package com.bravano.vvportal.viewer.epub.model;

public class ReadProgress {
    public int sectionNo;
    public int currentPage;
    public int pageCount;
}
