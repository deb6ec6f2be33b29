/*
 * Carries one payment order. The constructor copies the caller's purchase arguments into fields
 * under other names: itemId becomes the numeric id, payment becomes time, buyPeriod becomes
 * expirationTime and publishCompany becomes companyIdentifier. It then stamps the id of the member
 * signed in at that moment. Most fields line up with the alipay table's columns.
 */
package com.bravano.vvportal.entity;

import com.bravano.vvportal.MyApplication;

public class AlipayOrder {
    public int id;
    /**
     * The constructor never sets this field, so it stays null until someone assigns it.
     */
    public String identifier;
    public int type;
    public int companyId;
    public String companyIdentifier;
    public int memberId;
    public int payStatus;
    public String orderNo;
    public long time;
    public String name;
    public double price;
    public int payMethod;
    public BookTag periodGoods;
    public int goodsType;
    public long startTime;
    // epoch seconds
    public long expirationTime;
    public String author;
    public String cover;
    public String categoryName;

    // currentPeriodId, buyOper and the payment strings (partnerId .. paramStr) have no reader; not kept.
    public AlipayOrder(int type, String itemId, int currentPeriodId, int buyOper, String title, int companyId,
                       BookTag bookTag, String cover, String author, String category, String publishCompany,
                       int currentType, int payStatus, Double price, String orderNo, long payment,
                       long startTime, long buyPeriod, int payMethod, String partnerId, String signStr,
                       String subject, String body, String service, String charset, String signType,
                       String notifyUrl, String paymentType, String sellerId, String itBPay, String noncestr,
                       String prepayId, String packageStr, String paramStr) {
        this.type = type;
        // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
        // out-of-range text; for example "12" gives 12.
        this.id = Integer.parseInt(itemId);
        this.name = title;
        this.companyId = companyId;
        this.periodGoods = bookTag;
        this.cover = cover;
        this.author = author;
        this.categoryName = category;
        this.companyIdentifier = publishCompany;
        this.goodsType = currentType;
        this.payStatus = payStatus;
        // The Double is unboxed here, so a null price throws NullPointerException.
        this.price = price;
        this.orderNo = orderNo;
        this.time = payment;
        this.startTime = startTime;
        // buyPeriod is copied without conversion, so the caller must already pass epoch seconds.
        this.expirationTime = buyPeriod;
        this.payMethod = payMethod;
        // an order is always made by the signed-in member
        AccountEntity member = MyApplication.instance.member;
        // With nobody signed in, memberId becomes 0.
        this.memberId = member == null ? 0 : member.id;
    }
}
