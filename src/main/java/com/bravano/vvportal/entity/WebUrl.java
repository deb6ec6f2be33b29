/*
 * One web article entry, such as those a reading series lists in Series.webUrlList; the
 * constructor stores all 27 arguments as given.
 */
package com.bravano.vvportal.entity;

/**
 * -10086 in id, seriesId, order, itemType and extend means "not delivered".
 */
public class WebUrl {
    public int id;
    /**
     * seriesId can be -10086 when not delivered, so test for that before using it to look up the
     * owning series.
     */
    public int seriesId;
    public String title;
    public String summary;
    /**
     * An undelivered order of -10086 is below any real order, so an ascending sort puts such
     * entries first unless they are filtered out.
     */
    public int order;
    public int serviceType;
    public int serviceId;
    public int type;
    public int itemType;
    public int extend;
    public String url;
    public String imageUrl;
    public boolean isPraised;
    public String webFrom;
    public int upCount;
    /**
     * startTime and startTimeStr are set separately, and nothing here derives one from the other,
     * so they can disagree.
     */
    public long startTime;
    public String startTimeStr;
    public long endTime;
    public String endTimeStr;
    public int showTitle;
    public int showPraise;
    public int showComment;
    public int showShare;
    public int imagePosition;
    public int commentCount;
    public int shareCount;
    public String journalImgUrl;

    /**
     * The arguments come in field order, and many neighbours are ints (showTitle through
     * shareCount), so a swapped pair compiles silently.
     */
    public WebUrl(int id, int seriesId, String title, String summary, int order, int serviceType, int serviceId,
                  int type, int itemType, int extend, String url, String imageUrl, boolean isPraised,
                  String webFrom, int upCount, long startTime, String startTimeStr, long endTime,
                  String endTimeStr, int showTitle, int showPraise, int showComment, int showShare,
                  int imagePosition, int commentCount, int shareCount, String journalImgUrl) {
        this.id = id;
        this.seriesId = seriesId;
        this.title = title;
        this.summary = summary;
        this.order = order;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.type = type;
        this.itemType = itemType;
        this.extend = extend;
        this.url = url;
        this.imageUrl = imageUrl;
        this.isPraised = isPraised;
        this.webFrom = webFrom;
        this.upCount = upCount;
        this.startTime = startTime;
        this.startTimeStr = startTimeStr;
        this.endTime = endTime;
        this.endTimeStr = endTimeStr;
        this.showTitle = showTitle;
        this.showPraise = showPraise;
        this.showComment = showComment;
        this.showShare = showShare;
        this.imagePosition = imagePosition;
        this.commentCount = commentCount;
        this.shareCount = shareCount;
        this.journalImgUrl = journalImgUrl;
    }
}
