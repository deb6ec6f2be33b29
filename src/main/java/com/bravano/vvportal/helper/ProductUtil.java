package com.bravano.vvportal.helper;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.permission.BookPermission;

/**
 * Type rules for books, series and period plans.
 */
public class ProductUtil {

    // Course book types: 2 audio, 3 video, 4 mixed (0 is a PDF book, 1 an EPUB book).
    public static boolean isPeriodType(int bookType) {
        return bookType == 2 || bookType == 3 || bookType == 4;
    }

    // A reading series lists web articles instead of books.
    public static boolean isReadingType(int seriesType) {
        return seriesType == 2;
    }

    public static boolean isCourse(Book book) {
        return isPeriodType(book.bookType);
    }

    // Server item types 6, 7 and 8 are kinds of book; 1 book, 2 series, 3 service stay as they are.
    public static int toItemType(int type) {
        if (type == 6 || type == 7 || type == 8) {
            return 1;
        }
        return type;
    }

    // The same rule as BookPermission.isBought: paid and inside its period.
    public static boolean isBought(BookTag tag) {
        return BookPermission.isBought(tag);
    }

    // Active and inside its on-shelf window (an end time of 0 or less means no end).
    public static boolean isOpen(BookTag tag) {
        long now = System.currentTimeMillis() / 1000;
        return tag.isActive == 1 && tag.startTime <= now && (tag.endTime <= 0 || now < tag.endTime);
    }
}
