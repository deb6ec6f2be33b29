/*
 * Decides whether a series counts as complete, comparing the book ids the series lists with the
 * books actually loaded into it, through one shared instance that getInstance returns.
 */
package com.bravano.vvportal.policy;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

import java.util.HashSet;

public final class ShelfPolicy {
    private ShelfPolicy() {
    }

    /**
     * The nested holder class is only loaded on the first getInstance call, so the instance is
     * built lazily and once, with the JVM's class initialization guarding it.
     */
    private static class Holder {
        private static final ShelfPolicy INSTANCE = new ShelfPolicy();
    }

    public static ShelfPolicy getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Complete = the series lists its books (series_book_id) and every listed book is loaded in
     * series.books.
     */
    public boolean isComplete(Series series) {
        // A series that lists no book ids is never complete, even if it has loaded books.
        if (series.bookIdList == null || series.bookIdList.isEmpty()) {
            return false;
        }
        // Ids are turned into strings so they compare by equals with the listed ids; duplicate
        // books, and loaded books the series does not list, change nothing.
        HashSet<String> loaded = new HashSet<>();
        for (Book book : series.books) {
            loaded.add(String.valueOf(book.id));
        }
        return loaded.containsAll(series.bookIdList);
    }
}
