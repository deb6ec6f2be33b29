/*
 * Holds one member, and MyApplication.member points at the current one. The constructor takes its
 * fifteen values in the same order as the member table's columns, so a cursor row can be passed
 * straight through by position.
 */
package com.bravano.vvportal.entity;

public class AccountEntity {
    public int id;
    // 2 = guest
    public int type;
    public int sex;
    // ms
    public long birthday;
    /**
     * Stored in the REAL column member_yue, so it is kept as a double.
     */
    public double yue;
    public String identifier;
    public String loginToken;
    public String nickname;
    public String account;
    public String phone;
    public String mail;
    public String logoUrl;
    public int provinceId;
    // 1 signed in, 2 signed out
    public int loginStatus;
    public long loginTime;

    public AccountEntity(int id, int type, int sex, long birthday, double yue, String identifier,
                         String loginToken, String nickname, String account, String phone, String mail,
                         String logoUrl, int provinceId, int loginStatus, long loginTime) {
        this.id = id;
        this.type = type;
        this.sex = sex;
        this.birthday = birthday;
        this.yue = yue;
        this.identifier = identifier;
        this.loginToken = loginToken;
        this.nickname = nickname;
        this.account = account;
        this.phone = phone;
        this.mail = mail;
        this.logoUrl = logoUrl;
        this.provinceId = provinceId;
        this.loginStatus = loginStatus;
        this.loginTime = loginTime;
    }
}
