/*
 * One category with its child categories, each constructor argument stored as given. The children
 * list is kept by reference, not copied, so edits made through the caller's list also show here.
 */
package com.bravano.vvportal.entity;

import java.util.ArrayList;

public class Category {
    public int id;
    public String name;
    public int bookCount;
    public ArrayList<CategoryChild> children;
    public int order;
    public int openBookCount;
    public String coverUrl;
    public int channelId;

    public Category(int id, String name, int bookCount, ArrayList<CategoryChild> children, int order,
                    int openBookCount, String coverUrl, int channelId) {
        this.id = id;
        this.name = name;
        this.bookCount = bookCount;
        this.children = children;
        this.order = order;
        this.openBookCount = openBookCount;
        this.coverUrl = coverUrl;
        this.channelId = channelId;
    }
}
