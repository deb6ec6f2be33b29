/*
 * Describes one file that belongs to a book: its type, page, media id, size, URL, status, and an
 * order number and progress value.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

public class FileInfo {
    public int bookId;
    public int fileType;
    public int pageNo;
    public int mediaId;
    public long fileSize;
    // file_url
    public String filePath;
    public int fileStatus;
    public int orderNo;
    public int progress;

    /**
     * The short form delegates to the full constructor with orderNo and progress both 0, so
     * callers without those values get zeros, not unset fields.
     */
    public FileInfo(int bookId, int fileType, int pageNo, int mediaId, long fileSize, String filePath,
                    int fileStatus) {
        this(bookId, fileType, pageNo, mediaId, fileSize, filePath, fileStatus, 0, 0);
    }

    public FileInfo(int bookId, int fileType, int pageNo, int mediaId, long fileSize, String filePath,
                    int fileStatus, int orderNo, int progress) {
        this.bookId = bookId;
        this.fileType = fileType;
        this.pageNo = pageNo;
        this.mediaId = mediaId;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.fileStatus = fileStatus;
        this.orderNo = orderNo;
        this.progress = progress;
    }
}
