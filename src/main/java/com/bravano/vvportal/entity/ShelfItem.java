package com.bravano.vvportal.entity;

public class ShelfItem {
    // 1 book, 2 series
    public int type;
    public long addTime;
    public int orderNo;
    // a Series when type is 2
    public Book2 item;
    // both callers pass false
    public boolean selected;

    public ShelfItem(int type, long addTime, int orderNo, Book2 item, boolean selected) {
        this.type = type;
        this.addTime = addTime;
        this.orderNo = orderNo;
        this.item = item;
        this.selected = selected;
    }
}
