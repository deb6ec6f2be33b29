/*
 * Carries one item's download state for a member: separate progress and status for its media and
 * for its PDF, offline and audio flags, the PDF and zip URLs, and the book type.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

public class DownloadInfo {
    public int bookId;
    public int itemType;
    public int memberId;
    /**
     * Media and PDF have their own progress and status fields, so the two can stand at different
     * values for the same item.
     */
    public int mediaProgress;
    public int pdfProgress;
    public int mediaStatus;
    public int pdfStatus;
    public boolean isOffline;
    public boolean isAudio;
    public String pdfUrl;
    public String zipUrl;
    // 1 = EPUB file set
    public int bookType;

    /**
     * Takes the twelve fields positionally and stores them unchecked; the progress and status ints
     * sit side by side, so a swapped pair still compiles.
     */
    public DownloadInfo(int bookId, int itemType, int memberId, int mediaProgress, int pdfProgress,
                        int mediaStatus, int pdfStatus, boolean isOffline, boolean isAudio, String pdfUrl,
                        String zipUrl, int bookType) {
        this.bookId = bookId;
        this.itemType = itemType;
        this.memberId = memberId;
        this.mediaProgress = mediaProgress;
        this.pdfProgress = pdfProgress;
        this.mediaStatus = mediaStatus;
        this.pdfStatus = pdfStatus;
        this.isOffline = isOffline;
        this.isAudio = isAudio;
        this.pdfUrl = pdfUrl;
        this.zipUrl = zipUrl;
        this.bookType = bookType;
    }
}
