/*
 * Holds one book's reading settings as loaded for the viewer: page counts, file size and page
 * size, background music with its range and loop values, display and menu options, URLs for the
 * font, the file and its larger parts, layout modes, the music play state and a timestamp.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

public class BookInfo {
    /**
     * Fields are public and not final, so any code holding a BookInfo can change a setting after
     * construction.
     */
    public int bookId;
    public int bookPage;
    public int freePage;
    public long bookSize;
    public int bookWidth;
    public int bookHeight;
    // media id of the book bgm, 0 = none
    public int bookBgm;
    /**
     * bgmStart and bgmEnd stay strings, as PageBgm keeps its start and end; nothing here parses or
     * orders them.
     */
    public String bgmStart;
    public String bgmEnd;
    public int bgmLoop;
    public int pageBgmLoop;
    public int bookDisplay;
    public int menuVisible;
    public String fontUrl;
    public String fileUrl;
    public int bookType;
    public long updateTime;
    /**
     * Each URL is stored as given; nothing here checks that it is set or well formed.
     */
    public String bigZipUrl;
    public String bigPdfUrl;
    public String firstPdfUrl;
    public String bigPdfMapUrl;
    public String bigAuthUrl;
    public String bigAuthMapUrl;
    public int orientation;
    public int typeSetting;
    public int pageShowType;
    public int pptPageShowType;
    public int bgmPlayState;
    public long readAuthTs;

    /**
     * Takes all 29 fields positionally and stores them unchecked; many adjacent parameters share a
     * type (int or String), so a swapped pair still compiles and only shows up as wrong settings.
     */
    public BookInfo(int bookId, int bookPage, int freePage, long bookSize, int bookWidth, int bookHeight,
                    int bookBgm, String bgmStart, String bgmEnd, int bgmLoop, int pageBgmLoop, int bookDisplay,
                    int menuVisible, String fontUrl, String fileUrl, int bookType, long updateTime,
                    String bigZipUrl, String bigPdfUrl, String firstPdfUrl, String bigPdfMapUrl,
                    String bigAuthUrl, String bigAuthMapUrl, int orientation, int typeSetting, int pageShowType,
                    int pptPageShowType, int bgmPlayState, long readAuthTs) {
        this.bookId = bookId;
        this.bookPage = bookPage;
        this.freePage = freePage;
        this.bookSize = bookSize;
        this.bookWidth = bookWidth;
        this.bookHeight = bookHeight;
        this.bookBgm = bookBgm;
        this.bgmStart = bgmStart;
        this.bgmEnd = bgmEnd;
        this.bgmLoop = bgmLoop;
        this.pageBgmLoop = pageBgmLoop;
        this.bookDisplay = bookDisplay;
        this.menuVisible = menuVisible;
        this.fontUrl = fontUrl;
        this.fileUrl = fileUrl;
        this.bookType = bookType;
        this.updateTime = updateTime;
        this.bigZipUrl = bigZipUrl;
        this.bigPdfUrl = bigPdfUrl;
        this.firstPdfUrl = firstPdfUrl;
        this.bigPdfMapUrl = bigPdfMapUrl;
        this.bigAuthUrl = bigAuthUrl;
        this.bigAuthMapUrl = bigAuthMapUrl;
        this.orientation = orientation;
        this.typeSetting = typeSetting;
        this.pageShowType = pageShowType;
        this.pptPageShowType = pptPageShowType;
        this.bgmPlayState = bgmPlayState;
        this.readAuthTs = readAuthTs;
    }
}
