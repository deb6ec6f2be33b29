/*
 * A bookmark in an EPUB book: its section number, a position value in 0..100000, the text shown
 * for it and when it was added.
 */
package com.bravano.vvportal.viewer.epub.model;

public class EpubBookmark {
    public int sectionNo;
    // 0..100000
    public int percent;
    public String text;
    public int addTime;

    public EpubBookmark(int sectionNo, int percent, String text, int addTime) {
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }
}
