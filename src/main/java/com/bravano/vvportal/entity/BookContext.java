package com.bravano.vvportal.entity;

import com.bravano.vvportal.MyApplication;

import java.io.Serializable;

/**
 * What to open after a QR scan: the item, how to open it and its purchase state.
 */
public class BookContext implements Serializable {
    public int itemId;
    public int itemType;
    public String itemIdentifier;
    public int companyId;
    public String companyIdentifier;
    public int openType;
    public String code;
    public int lessonId;
    public boolean needOpen;
    public Object source;
    public int memberId;
    public BookTag periodGoods;
    public int chargeType;
    public boolean bought;

    public BookContext(int openType) {
        this.openType = openType;
        AccountEntity member = MyApplication.instance.member;
        this.memberId = member == null ? 0 : member.id;
    }
}
