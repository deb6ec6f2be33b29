/*
 * Holds immutable drawing settings for one link type in one book: whether it is displayed, border
 * and fill colours with their opacities, and a blink value. The constructor sets each field once
 * and the getters return them as stored.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

/**
 * How links of one type are drawn in a book.
 */
public class LinkSetting {
    private final int bookId;
    private final int linkType;
    private final int display;
    /**
     * Colours are strings and opacities ints; neither format nor range is checked here, so a bad
     * value only shows up where the link is drawn.
     */
    private final String borderColor;
    private final String fillColor;
    private final int borderOpacity;
    private final int fillOpacity;
    private final int blink;

    public LinkSetting(int bookId, int linkType, int display, String borderColor, String fillColor,
                       int borderOpacity, int fillOpacity, int blink) {
        this.bookId = bookId;
        this.linkType = linkType;
        this.display = display;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderOpacity = borderOpacity;
        this.fillOpacity = fillOpacity;
        this.blink = blink;
    }

    public int getBookId() {
        return bookId;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getDisplay() {
        return display;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getBorderOpacity() {
        return borderOpacity;
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    public int getBlink() {
        return blink;
    }
}
