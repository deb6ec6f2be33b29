/*
 * Holds one media file of a book as an immutable value: its type, size, media and subtitle URLs
 * and file state, all set once by the constructor and read through getters.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * One media_list row.
 */
public class MediaInfo {
    private final int mediaId;
    private final int bookId;
    // 1 audio, 2 video, 3 other
    private final int mediaType;
    private final long fileSize;
    /**
     * Passed to FileStorage.getMediaFile, a URL whose last path segment is empty or missing makes
     * it throw DecryptException and gives no local file.
     */
    private final String mediaUrl;
    private final String subtitleUrl;
    private final int fileState;

    public MediaInfo(int mediaId, int bookId, int mediaType, long fileSize, String mediaUrl, String subtitleUrl,
                     int fileState) {
        this.mediaId = mediaId;
        this.bookId = bookId;
        this.mediaType = mediaType;
        this.fileSize = fileSize;
        this.mediaUrl = mediaUrl;
        this.subtitleUrl = subtitleUrl;
        this.fileState = fileState;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public int getFileState() {
        return fileState;
    }
}
