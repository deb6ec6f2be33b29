/*
 * A series modelled as a Book2 of type 2, so it can sit wherever a book item goes (ShelfItem.item,
 * Message.item) and be told apart by type. The constructor fills both the inherited Book2 fields
 * and the series-only fields below, storing every reference as given.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class Series extends Book2 {
    // series_type
    public int seriesType;
    public String thumb;
    public int sellStatus;
    public String url;
    public String channelCover;
    // comma-joined book ids (series_book_id)
    public String bookIds;
    public ArrayList<Book> books;
    public int addBookCount;
    public HashMap<Integer, Integer> bookIndexMap;
    public int progress;
    public int pageId;
    /**
     * For a reading series (ProductUtil.isReadingType is true for seriesType 2), this list carries
     * the web articles in place of books.
     */
    public ArrayList<WebUrl> webUrlList;
    /**
     * The constructor leaves bookIdList, shelfInfo and extraInfo unset, so they stay null until
     * assigned elsewhere.
     */
    public ArrayList<String> bookIdList;
    public Object shelfInfo;
    public Object extraInfo;

    public Series(int id, String identifier, int companyId, String companyIdentifier, String name, int seriesType,
                  String cover, String thumb, int sellStatus, double currentPrice, double originalPrice, String url,
                  String channelCover, String bookIds, ArrayList<Book> books, int addBookCount,
                  HashMap<Integer, Integer> bookIndexMap, int state, int progress, long updateTime, String intro,
                  int pageId, ArrayList<WebUrl> webUrlList, ArrayList<BookTag> periodGoodsList,
                  boolean hasPermission) {
        // Set first and never from an argument: 2 is the series code that ShelfItem and Message
        // use.
        this.type = 2;
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.seriesType = seriesType;
        this.cover = cover;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
        this.url = url;
        this.channelCover = channelCover;
        this.bookIds = bookIds;
        this.books = books;
        this.addBookCount = addBookCount;
        this.bookIndexMap = bookIndexMap;
        this.state = state;
        this.progress = progress;
        this.updateTime = updateTime;
        this.intro = intro;
        this.pageId = pageId;
        this.webUrlList = webUrlList;
        this.periodGoodsList = periodGoodsList;
        this.hasPermission = hasPermission;
    }
}
