/*
 * A child category with the same counts and order as Category, but no children or cover. parentId
 * is stored exactly as passed and is never checked against any Category.
 */
package com.bravano.vvportal.entity;

public class CategoryChild {
    public int id;
    public int parentId;
    public String name;
    public int bookCount;
    public int order;
    public int openBookCount;
    public int channelId;

    public CategoryChild(int id, int parentId, String name, int bookCount, int order, int openBookCount,
                         int channelId) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.bookCount = bookCount;
        this.order = order;
        this.openBookCount = openBookCount;
        this.channelId = channelId;
    }
}
