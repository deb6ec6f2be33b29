/*
 * Describes a single book. It adds page, discount-window, purchase and reading fields to the
 * common Book2 fields, and its one constructor fills both levels, with type fixed to the book
 * kind.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;

public class Book extends Book2 {
    public String copyright;
    public int bookPage;
    public int lastPageNo;
    public int purchaseState;
    public int purchaseTime;
    public long discountStart;
    public long discountEnd;
    public double discountPrice;
    public int trialPage;
    // book_type, 1 = EPUB
    public int bookType;
    /**
     * Unlike the double prices, this is a float, so it keeps only about seven significant digits.
     */
    public float buyPrice;
    public int viewType;
    /**
     * The constructor sets neither URL, so both stay null until someone assigns them.
     */
    public String pdfUrl;
    public String zipUrl;

    public Book(int id, String identifier, int companyId, String companyIdentifier, String name, String author,
                String copyright, int chargeType, String cover, double currentPrice, double originalPrice,
                String intro, int bookPage, int lastPageNo, int purchaseState, int purchaseTime, long updateTime,
                long discountStart, long discountEnd, double discountPrice, int trialPage, int bookType,
                float buyPrice, int viewType, ArrayList<BookTag> periodGoodsList, boolean hasPermission) {
        // Always 1 whatever the arguments, so any code that branches on type treats every Book as
        // a book.
        this.type = 1;
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.author = author;
        this.copyright = copyright;
        this.chargeType = chargeType;
        this.cover = cover;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
        this.intro = intro;
        this.bookPage = bookPage;
        this.lastPageNo = lastPageNo;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.updateTime = updateTime;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;
        this.trialPage = trialPage;
        this.bookType = bookType;
        this.buyPrice = buyPrice;
        this.viewType = viewType;
        // The list is stored by reference, not copied, so changes made through the caller's
        // reference show up here.
        this.periodGoodsList = periodGoodsList;
        this.hasPermission = hasPermission;
    }
}
