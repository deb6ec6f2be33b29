/*
 * Holds the fields that books and series share. Because it is Serializable, a whole item can go
 * into an Intent extra or a Bundle.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Common part of Book and Series.
 */
public class Book2 implements Serializable {
    public int id;
    // item kind: 1 book, 2 series
    public int type;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public String name;
    public String author;
    public String cover;
    public double currentPrice;
    public double originalPrice;
    public String intro;
    public long updateTime;
    // download state
    public int state;
    public int chargeType;
    public boolean boughtBySeries;
    public int goodsTypeItemId;
    /**
     * BookTag is Serializable as well, so the list is serialized together with its owner.
     */
    public ArrayList<BookTag> periodGoodsList;
    public boolean hasPermission;
}
