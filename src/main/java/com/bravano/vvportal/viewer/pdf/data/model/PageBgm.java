/*
 * Holds an immutable page background-music entry: which media plays on which page of which book,
 * with its start and end. The constructor sets each field once and the getters return them as
 * stored.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * One book_page_bgm row: the media played on a page, from start to end.
 */
public class PageBgm {
    private final int bgmId;
    private final int bookId;
    private final int page;
    private final int mediaId;
    /**
     * start and end are kept as given; nothing here parses them or checks that start comes before
     * end.
     */
    private final String start;
    private final String end;

    public PageBgm(int bgmId, int bookId, int page, int mediaId, String start, String end) {
        this.bgmId = bgmId;
        this.bookId = bookId;
        this.page = page;
        this.mediaId = mediaId;
        this.start = start;
        this.end = end;
    }

    public int getBgmId() {
        return bgmId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
