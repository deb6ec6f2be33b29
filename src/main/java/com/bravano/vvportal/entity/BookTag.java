/*
 * Describes one period plan joined with the member's purchase of it. The constructor copies
 * eighteen values in order: the period_goods columns followed by the buy state and the buy times.
 * It is held by Book2.periodGoodsList, BuyRecord.bookTag and AlipayOrder.periodGoods, and
 * BuyRecord compares records by its periodGoodsId.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A period plan (period_goods) of an item, with the member's purchase of it. Times in epoch seconds.
 */
public class BookTag implements Serializable {
    public int periodGoodsId;
    public int itemId;
    public int itemType;
    // period_goods_status 0/1/2
    public int status;
    /**
     * The plan's length in days, copied unchanged from the constructor argument.
     */
    public int days;
    public long startTime;
    public long endTime;
    public int isActive;
    public long discountStartTime;
    public long discountEndTime;
    public double discountPrice;
    public double curPrice;
    public double oriPrice;
    // 1 unpaid, 2 paid
    public int buyState;
    public long buyTime;
    public long buyStartTime;
    public long buyExpirationTime;
    /**
     * A boolean here, while the matching period_goods_enable column is an INTEGER.
     */
    public boolean enable;

    public BookTag(int periodGoodsId, int itemId, int itemType, int status, int days, long startTime, long endTime,
                   int isActive, long discountStartTime, long discountEndTime, double discountPrice, double curPrice,
                   double oriPrice, int buyState, long buyTime, long buyStartTime, long buyExpirationTime,
                   boolean enable) {
        this.periodGoodsId = periodGoodsId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.status = status;
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isActive = isActive;
        this.discountStartTime = discountStartTime;
        this.discountEndTime = discountEndTime;
        this.discountPrice = discountPrice;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.buyState = buyState;
        this.buyTime = buyTime;
        this.buyStartTime = buyStartTime;
        this.buyExpirationTime = buyExpirationTime;
        this.enable = enable;
    }
}
