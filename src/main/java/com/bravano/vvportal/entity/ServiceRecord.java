/*
 * One service notice for a member, with each constructor argument stored as given. readType marks
 * unread as -1, unlike Message.readStatus, where 1 is unread and 2 read, so code handling both
 * must map each scheme.
 */
package com.bravano.vvportal.entity;

public class ServiceRecord {
    public int serviceId;
    public int memberId;
    public String title;
    public long date;
    public String content;
    public String url;
    // -1 unread, 1 read
    public int readType;
    public int serviceType;

    public ServiceRecord(int serviceId, int memberId, String title, long date, String content, String url,
                         int readType, int serviceType) {
        this.serviceId = serviceId;
        this.memberId = memberId;
        this.title = title;
        this.date = date;
        this.content = content;
        this.url = url;
        this.readType = readType;
        this.serviceType = serviceType;
    }
}
