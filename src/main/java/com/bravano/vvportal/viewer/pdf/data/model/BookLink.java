/*
 * Holds one link placed on a book page as an immutable value: its page, its rectangle given by
 * posX, posY, posW and posH, what it shows and in which font colour and size, the event it
 * triggers and its value, and an audio order. Every field is final and is set only by the
 * constructors, and each getter returns its field as stored. The short constructor serves rows
 * that need only a page and a media id, and the full one serves complete rows for saving.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * One book_link row.
 */
public class BookLink {
    /**
     * With every field final, a link cannot change after it is built; a different link means
     * building a new object.
     */
    private final int linkId;
    private final int bookId;
    private final int page;
    private final float posX;
    private final float posY;
    private final float posW;
    private final float posH;
    private final int showIcon;
    private final int showType;
    private final String showValue;
    private final int eventType;
    private final String eventValue;
    private final String showFontColor;
    private final int showFontSize;
    private final String eventFontColor;
    private final int eventFontSize;
    private final int audioOrder;

    // page and media id only, as collected for the linked-file rows
    public BookLink(int page, String showValue) {
        // The short form delegates to the full constructor with 0, 0f or null for every other
        // field, so such a link has linkId and bookId 0, an empty rectangle and no event; only its
        // page and showValue carry data.
        this(0, 0, page, 0f, 0f, 0f, 0f, 0, 0, showValue, 0, null, null, 0, null, 0, 0);
    }

    // a full row, for saveBookLinks
    public BookLink(int linkId, int bookId, int page, float posX, float posY, float posW, float posH, int showIcon,
                    int showType, String showValue, int eventType, String eventValue, String showFontColor,
                    int showFontSize, String eventFontColor, int eventFontSize, int audioOrder) {
        this.linkId = linkId;
        this.bookId = bookId;
        this.page = page;
        this.posX = posX;
        this.posY = posY;
        this.posW = posW;
        this.posH = posH;
        this.showIcon = showIcon;
        this.showType = showType;
        this.showValue = showValue;
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.showFontColor = showFontColor;
        this.showFontSize = showFontSize;
        this.eventFontColor = eventFontColor;
        this.eventFontSize = eventFontSize;
        this.audioOrder = audioOrder;
    }

    /**
     * The class has no setters, so this and the getters below it are the only way to read a link.
     */
    public int getLinkId() {
        return linkId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getPosW() {
        return posW;
    }

    public float getPosH() {
        return posH;
    }

    public int getShowIcon() {
        return showIcon;
    }

    public int getShowType() {
        return showType;
    }

    public String getShowValue() {
        return showValue;
    }

    public int getEventType() {
        return eventType;
    }

    public String getEventValue() {
        return eventValue;
    }

    public String getShowFontColor() {
        return showFontColor;
    }

    public int getShowFontSize() {
        return showFontSize;
    }

    public String getEventFontColor() {
        return eventFontColor;
    }

    public int getEventFontSize() {
        return eventFontSize;
    }

    public int getAudioOrder() {
        return audioOrder;
    }
}
