/*
 * Bundles a Book with the extras of its detail page: isbn, category, sales and visit counts,
 * related books and course info. The single constructor copies its fourteen arguments unchanged
 * into public fields.
 */
package com.bravano.vvportal.entity;

import com.bravano.vvportal.viewer.course.model.CourseInfo;

import java.util.ArrayList;

public class BookDetailResult {
    public Book book;
    public String isbn;
    public String label;
    public long openTime;
    public String size;
    public int categoryId;
    public String categoryText;
    public int saled;
    public int visited;
    /**
     * Stored by reference, not copied, so the caller's list and this field are the same object.
     */
    public ArrayList<Book> relevant;
    // both callers pass 0
    public int flag;
    public int status;
    public int wordCount;
    public CourseInfo courseInfo;

    public BookDetailResult(Book book, String isbn, String label, long openTime, String size, int categoryId,
                            String categoryText, int saled, int visited, ArrayList<Book> relevant, int flag,
                            int status, int wordCount, CourseInfo courseInfo) {
        this.book = book;
        this.isbn = isbn;
        this.label = label;
        this.openTime = openTime;
        this.size = size;
        this.categoryId = categoryId;
        this.categoryText = categoryText;
        this.saled = saled;
        this.visited = visited;
        this.relevant = relevant;
        this.flag = flag;
        this.status = status;
        this.wordCount = wordCount;
        this.courseInfo = courseInfo;
    }
}
