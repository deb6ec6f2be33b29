/*
 * Describes one purchase, with fields matching the buy_record columns plus the owning Book2 and
 * its BookTag. equals and hashCode read the same four values, so records can serve as HashSet or
 * HashMap keys, and records that share id, type, member and plan count as one.
 */
package com.bravano.vvportal.entity;

public class BuyRecord {
    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public int buyCompanyId;
    public int type;
    public int memberId;
    public int goodsType;
    public String name;
    public double price;
    public String cover;
    public String author;
    public String categoryName;
    public int goodsTypeItemId;
    /**
     * Holds any Book2, so it can be a Book or a series; it is stored by reference.
     */
    public Book2 book;
    public long time;
    public long startTime;
    public long expirationTime;
    public BookTag bookTag;
    public boolean hasPermission;

    public BuyRecord(int id, String identifier, int companyId, String companyIdentifier, int buyCompanyId, int type,
                     int memberId, int goodsType, String name, double price, String cover, String author,
                     String categoryName, int goodsTypeItemId, Book2 book, long time, long startTime,
                     long expirationTime, BookTag bookTag, boolean hasPermission) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.buyCompanyId = buyCompanyId;
        this.type = type;
        this.memberId = memberId;
        this.goodsType = goodsType;
        this.name = name;
        this.price = price;
        this.cover = cover;
        this.author = author;
        this.categoryName = categoryName;
        this.goodsTypeItemId = goodsTypeItemId;
        this.book = book;
        this.time = time;
        this.startTime = startTime;
        this.expirationTime = expirationTime;
        this.bookTag = bookTag;
        this.hasPermission = hasPermission;
    }

    // bookTag is null for a record read back without a matching period_goods row.
    private int periodGoodsId() {
        return bookTag == null ? 0 : bookTag.periodGoodsId;
    }

    // Same buy_record key: id, type, member and period plan.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BuyRecord)) return false;
        BuyRecord r = (BuyRecord) o;
        // Price, times and names are ignored, so two records that differ only in price are equal.
        // A null bookTag and a plan id of 0 also match each other.
        return id == r.id && type == r.type && memberId == r.memberId && periodGoodsId() == r.periodGoodsId();
    }

    @Override
    public int hashCode() {
        // The multiplier 31 spreads the four values. Example: id 7, type 1, member 3 and plan 0
        // give ((7*31+1)*31+3)*31 = 209591. Large ids overflow int silently, but equal records
        // still get equal hashes.
        return ((id * 31 + type) * 31 + memberId) * 31 + periodGoodsId();
    }
}
