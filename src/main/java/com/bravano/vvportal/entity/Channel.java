/*
 * One channel, with its series and categories nested as lists. The constructor stores every
 * argument as given and keeps list references rather than copies, so a caller that later edits a
 * passed list also changes this channel.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;

public class Channel {
    public int id;
    public int type;
    public int pageLineCount;
    public String name;
    public int showType;
    public int order;
    public int showInClient;
    public String identifier;
    /**
     * A text form of series ids, kept beside seriesList; nothing here keeps the two in step.
     */
    public String seriesIds;
    public int location;
    /**
     * Series extends Book2, so each entry also carries the book fields that the Series constructor
     * fills, with type set to 2.
     */
    public ArrayList<Series> seriesList;
    public ArrayList<String> covers;
    public int topSplitPhone;
    public int topSplitPad;
    public int topSplitPadLand;
    public int insideSplitPhone;
    public int insideSplitPad;
    public int insideSplitPadLand;
    public String secondName;
    public int viewCount;
    public int viewCountStatus;
    public int showStyle;
    /**
     * Each Category in turn nests its own CategoryChild list.
     */
    public ArrayList<Category> categories;

    /**
     * The 23 arguments come in field order, and many neighbours share a type (the six split ints,
     * viewCount through showStyle). A swapped pair therefore compiles silently, so match calls by
     * position with care.
     */
    public Channel(int id, int type, int pageLineCount, String name, int showType, int order, int showInClient,
                   String identifier, String seriesIds, int location, ArrayList<Series> seriesList,
                   ArrayList<String> covers, int topSplitPhone, int topSplitPad, int topSplitPadLand,
                   int insideSplitPhone, int insideSplitPad, int insideSplitPadLand, String secondName,
                   int viewCount, int viewCountStatus, int showStyle, ArrayList<Category> categories) {
        this.id = id;
        this.type = type;
        this.pageLineCount = pageLineCount;
        this.name = name;
        this.showType = showType;
        this.order = order;
        this.showInClient = showInClient;
        this.identifier = identifier;
        this.seriesIds = seriesIds;
        this.location = location;
        this.seriesList = seriesList;
        this.covers = covers;
        this.topSplitPhone = topSplitPhone;
        this.topSplitPad = topSplitPad;
        this.topSplitPadLand = topSplitPadLand;
        this.insideSplitPhone = insideSplitPhone;
        this.insideSplitPad = insideSplitPad;
        this.insideSplitPadLand = insideSplitPadLand;
        this.secondName = secondName;
        this.viewCount = viewCount;
        this.viewCountStatus = viewCountStatus;
        this.showStyle = showStyle;
        this.categories = categories;
    }
}
