/*
 * One message for a member, stored as given by the constructor. accessoryType says whether
 * accessoryContent names a book, series or service, and item, typed Book2, can also hold a Series.
 * Its readStatus codes (1 unread, 2 read) differ from ServiceRecord.readType (-1 unread, 1 read),
 * so values cannot be copied across.
 */
package com.bravano.vvportal.entity;

public class Message {
    public int id;
    public String content;
    public String title;
    public long time;
    // 1 book, 2 series, 3 service
    public int accessoryType;
    // item id as text
    public String accessoryContent;
    public String codeText;
    public Book2 item;
    // 1 unread, 2 read
    public int readStatus;
    public int memberId;
    public int memberType;
    public BookTag bookTag;

    public Message(int id, String content, String title, long time, int accessoryType, String accessoryContent,
                   String codeText, Book2 item, int readStatus, int memberId, int memberType, BookTag bookTag) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.time = time;
        this.accessoryType = accessoryType;
        this.accessoryContent = accessoryContent;
        this.codeText = codeText;
        this.item = item;
        this.readStatus = readStatus;
        this.memberId = memberId;
        this.memberType = memberType;
        this.bookTag = bookTag;
    }
}
