/*
 * Reads and writes the book_shelf table for a member, where type 1 rows join to the book table and
 * type 2 rows join to the series table, and builds the shelf and read-record lists from them.
 * getShelfAndRecords ties the reads together: it loads purchased ids, then shelf books, then shelf
 * series, and finally trims the member's read history to records whose book is on the shelf.
 * Series rows gain a book index map and a state and progress pair from computeSeriesProgress,
 * which resolveStatus and ShelfPolicy refine. Each query method calls closeDatabase on
 * DatabaseHelper after reading, including when no cursor came back. Many methods return early, or
 * return empty results, when MyApplication.instance.member is null.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.policy.ShelfPolicy;
import com.bravano.vvportal.util.DeviceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ShelfDao {
    private ShelfDao() {
    }

    /**
     * The JVM builds the single instance the first time getInstance touches Holder, and class
     * initialization runs only once, so no locking is needed.
     */
    private static class Holder {
        private static final ShelfDao instance = new ShelfDao();
    }

    public static ShelfDao getInstance() {
        return Holder.instance;
    }

    /**
     * Loads the member's type 2 shelf rows joined with their series, newest add_time first, and
     * wraps each one as a ShelfItem of type 2. The query filters on the memberId argument, while
     * the early return depends on the signed-in member. skuInShelf goes to ContentDao.readSeries
     * unchanged. A SQLException from reading is rethrown wrapped, and the cursor and the database
     * are closed in finally.
     */
    private ArrayList<ShelfItem> queryShelfSeries(ArrayList<String> skuInShelf, int memberId) throws SQLException {
        ArrayList<ShelfItem> shelfSeries = new ArrayList<>();

        if (MyApplication.instance.member == null) {
            return shelfSeries;
        }

        final String sqlStr = "SELECT bs.add_time,bs.order_no,bs.item_add_book_count,bs.id AS bs_id,s.* " +
                "FROM book_shelf AS bs INNER JOIN series AS s ON bs.id = s.series_id " +
                "WHERE bs.member_id =? AND bs.type =? " +
                "ORDER BY bs.add_time DESC ";
        String[] args = new String[]{String.valueOf(memberId), String.valueOf(2)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sqlStr, args);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                    int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                    int addBookCount = cursor.getInt(cursor.getColumnIndex("item_add_book_count"));
                    // The series is read from the same cursor row, then given its add count, a
                    // book index and a state and progress. updateSeriesProgress has to come after
                    // readSeries because it works from series.books.
                    Series series = ContentDao.getInstance().readSeries(cursor, true, false, skuInShelf, true, -1);
                    series.addBookCount = addBookCount;
                    series.bookIndexMap = indexBooksById(series);
                    updateSeriesProgress(series);
                    shelfSeries.add(new ShelfItem(2, addTime, orderNo, series, false));
                }
            } catch (SQLException e) {
                throw new SQLException("fail to get shelf series", e);
            } finally {
                cursor.close();
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return shelfSeries;
    }

    /**
     * Walks the read records newest first and keeps those whose book is on the shelf. A book
     * counts either through its own type 1 row, checked with one query per record, or by appearing
     * in the books of a type 2 shelf item. A null or empty shelf gives an empty list without any
     * query.
     */
    private ArrayList<Book> filterReadRecords(ArrayList<ShelfItem> shelfItems, ArrayList<String> skuInShelf) throws SQLException {
        ArrayList<Book> readRecords = new ArrayList<>();
        if (shelfItems == null || shelfItems.isEmpty()) return readRecords;

        int allowCount = DeviceUtils.isTablet() ? 6 : 4;

        ArrayList<Book> originReadRecords = queryReadRecords(skuInShelf);
        int originReadRecordsSize = originReadRecords.size();
        for (int i = 0; i < originReadRecordsSize; i++) {
            Book book = originReadRecords.get(i);

            boolean isExists = isBookOnShelf(book.id);

            // a record also counts when its book belongs to a series on the shelf
            for (int j = 0; j < shelfItems.size(); j++) {
                ShelfItem shelfItem = shelfItems.get(j);
                // The series scan is skipped once a match is found. The inner break leaves the
                // book loop and the check below leaves the shelf loop.
                if (shelfItem.type == 2 && !isExists) {
                    Series series = (Series) shelfItem.item;
                    for (Book b : series.books) {
                        if (b.id == book.id) {
                            isExists = true;
                            break;
                        }
                    }

                    if (isExists) break;
                }
            }

            if (isExists) {
                readRecords.add(book);
            }

            // The loop ends as soon as allowCount records are kept, so at most 6 on a tablet and 4
            // otherwise. For example, on a phone the fourth kept record ends the walk even if
            // older records remain unchecked.
            if (readRecords.size() == allowCount) {
                break;
            }
        }

        return readRecords;
    }

    /**
     * Loads the signed-in member's type 1 shelf rows joined with their books, newest first, and
     * passes purchased on to ContentDao.readBook. The cursor is closed after the loop inside try,
     * and closeDatabase runs in finally.
     */
    private ArrayList<ShelfItem> queryShelfBooks(ArrayList<String> purchased) throws SQLException {
        ArrayList<ShelfItem> shelfBooks = new ArrayList<>();

        if (MyApplication.instance.member == null) {
            return shelfBooks;
        }

        final String sqlStr = "SELECT bs.add_time,bs.order_no,b.* " +
                "FROM book_shelf AS bs INNER JOIN book AS b ON bs.id = b.book_id " +
                "WHERE bs.member_id =? AND bs.type =? " +
                "ORDER BY bs.add_time DESC ";
        String[] args = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(1)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sqlStr, args);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                    int orderNo = cursor.getInt(cursor.getColumnIndex("order_no"));
                    Book book = ContentDao.getInstance().readBook(cursor, true, false, purchased, true, true);
                    shelfBooks.add(new ShelfItem(1, addTime, orderNo, book, false));
                }
                cursor.close();
            } catch (SQLException e) {
                throw new SQLException("fail to get shelf book", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return shelfBooks;
    }

    /**
     * Returns the member's read records as books, most recently read first. The LEFT JOIN keeps a
     * record row even when no book row matches, and in that case the book columns are null when
     * readBook reads them.
     */
    private ArrayList<Book> queryReadRecords(ArrayList<String> skuInShelf) throws SQLException {
        ArrayList<Book> array = new ArrayList<>();

        if (MyApplication.instance.member == null) {
            return array;
        }

        String sqlStr = "SELECT b.* " +
                "FROM read_record AS r LEFT JOIN book AS b ON r.book_id = b.book_id " +
                "WHERE r.member_id =? " +
                "ORDER BY r.last_read_time DESC ";
        String[] args = new String[]{String.valueOf(MyApplication.instance.member.id)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sqlStr, args);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Book book = ContentDao.getInstance().readBook(cursor, true, false, skuInShelf, true, true);
                    array.add(book);
                }
                cursor.close();
            } catch (SQLException e) {
                throw new SQLException("fail query read record", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return array;
    }

    /**
     * True when the signed-in member has a type 1 shelf row with this id. Only the row count is
     * used, and any exception while reading is rethrown as SQLException.
     */
    private boolean isBookOnShelf(int bookId) throws SQLException {
        boolean isExists = false;

        if (MyApplication.instance.member == null) {
            return false;
        }

        String[] columns = new String[]{"id"};
        String conditions = "member_id =? AND id =? AND type =?";
        String[] values = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(bookId), String.valueOf(1)};

        Cursor cursor = DatabaseHelper.getInstance().query("book_shelf", columns, conditions, values, null, null, null);
        if (cursor != null) {
            try {
                isExists = cursor.getCount() != 0;
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail check bookshelf book by id", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return isExists;
    }

    private boolean isSeriesComplete(Series series) {
        return ShelfPolicy.getInstance().isComplete(series);
    }

    /**
     * Deletes the given member's row for this id and type without checking for a signed-in member,
     * and passes back whatever DatabaseHelper.delete returns.
     */
    public int deleteShelfItem(int mId, int originId, int itemType) throws SQLException {
        String where = "member_id =? AND id =? AND type =?";
        String[] args = new String[]{String.valueOf(mId), String.valueOf(originId), String.valueOf(itemType)};
        return DatabaseHelper.getInstance().delete("book_shelf", where, args);
    }

    /**
     * Returns the keys "shelf" and "record". The shelf list holds all book items first and then
     * all series items. Each group is newest first on its own, so the two are not merged by time.
     * The same purchased id list feeds the book, series and read-record reads, and the records are
     * filtered against this combined shelf.
     */
    public HashMap<String, ArrayList> getShelfAndRecords(int memberId) throws SQLException {
        ArrayList<ShelfItem> shelf = new ArrayList<>();
        HashMap<String, ArrayList> map = new HashMap<>();

        ArrayList<String> purchased = PurchaseDao.getInstance().getPayedSeriesBookIds();
        ArrayList<ShelfItem> shelfBook = queryShelfBooks(purchased);
        ArrayList<ShelfItem> shelfSeries = queryShelfSeries(purchased, memberId);

        if (!shelfBook.isEmpty()) {
            shelf.addAll(shelfBook);
        }

        if (!shelfSeries.isEmpty()) {
            shelf.addAll(shelfSeries);
        }

        ArrayList<Book> readRecordsFilter = filterReadRecords(shelf, purchased);

        map.put("shelf", shelf);
        map.put("record", readRecordsFilter);

        return map;
    }

    /**
     * Passes -1 as the default status, so resolveStatus always returns the inherited value here
     * and any state already on the series is replaced.
     */
    public void updateSeriesProgress(Series series) {
        int[] result = computeSeriesProgress(series, -1);
        series.state = result[0];
        series.progress = result[1];
    }

    /**
     * Issues one delete per item, each with that item's id and the signed-in member's id. Type 1
     * is fixed in the match.
     */
    public void deleteShelfItems(ArrayList<ShelfItem> shelfItems) throws SQLException {
        if (MyApplication.instance.member == null) {
            return;
        }

        for (ShelfItem shelfItem : shelfItems) {
            // book only
            String where = "member_id =? AND id =? AND type =?";
            String[] values = new String[]{String.valueOf(MyApplication.instance.member.id),
                    String.valueOf(shelfItem.item.id),
                    String.valueOf(1)};

            DatabaseHelper.getInstance().delete("book_shelf", where, values);
        }
    }

    /**
     * Reads series_book_id and series_identifier from the member's type 2 row for id; if several
     * rows match, the last one read wins. With no row or an empty identifier it returns false
     * without calling ContentDao. Otherwise updateSeriesBooksDiff decides the result from the new
     * bookIds, the stored ids and hasBookId.
     */
    boolean checkSeriesAddCount(int id, String bookIds, boolean hasBookId) throws SQLException {
        if (MyApplication.instance.member == null) {
            return false;
        }

        String oldBookIds = "";
        String seriesIdentifier = "";

        String querySeriesSql = "SELECT bs.item_add_book_count,s.series_book_id,s.series_identifier " +
                "FROM book_shelf AS bs INNER JOIN series AS s ON bs.id = s.series_id " +
                "WHERE bs.member_id =? AND bs.type =? AND bs.id =?";
        String[] args = new String[]{String.valueOf(MyApplication.instance.member.id),
                String.valueOf(2),
                String.valueOf(id)};

        Cursor cursor = DatabaseHelper.getInstance().rawQuery(querySeriesSql, args);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    oldBookIds = cursor.getString(cursor.getColumnIndex("series_book_id"));
                    seriesIdentifier = cursor.getString(cursor.getColumnIndex("series_identifier"));
                }
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to check bookshelf series add count", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        boolean needCheck = !TextUtils.isEmpty(seriesIdentifier);

        if (needCheck) {
            return ContentDao.getInstance().updateSeriesBooksDiff(id, bookIds, oldBookIds, hasBookId);
        }

        return false;
    }

    /**
     * Derives a {state, progress} pair from the states of series.books. All books in state 3 give
     * {3, 100}, and all in state 0 give {0, 0}. An empty list also passes the first test and gives
     * {3, 100}, and a null series gives {0, 0}. States other than 0, 1, 3 and 4 count only toward
     * amount.
     */
    public int[] computeSeriesProgress(Series series, int defaultStatus) {
        int progress;
        int state;

        if (series == null) {
            state = 0;
            progress = 0;
            return new int[]{state, progress};
        }

        ArrayList<Book> books = series.books;

        int amount = books.size();

        int inStock = 0;
        int outOfStock = 0;
        int downloading = 0;
        int raw = 0;

        for (int i = 0; i < amount; i++) {
            Book book = books.get(i);
            if (book.state == 3) {
                inStock++;
            } else if (book.state == 4) {
                outOfStock++;
            } else if (book.state == 0) {
                raw++;
            } else if (book.state == 1) {
                downloading++;
            }
        }

        if (inStock == amount) {
            state = 3;
            progress = 100;
        } else if (raw == amount) {
            state = 0;
            progress = 0;
        } else {
            // Example: 4 books in states 3, 3, 1, 0 give inStock 2 and progress (int)(0.5 * 100) =
            // 50, and because one book is in state 1, the state is 1. With 3 books in states 0, 0,
            // 4 the percentage is 0, which is raised to 1, and the state is resolved from 4.
            progress = (int) (inStock * 1.0 / amount * 100.0);
            if (progress == 0) {
                progress = 1;
            }

            if (downloading != 0) {
                state = 1;
            } else if (outOfStock != 0) {
                state = resolveStatus(series, defaultStatus, 4);
            } else {
                state = resolveStatus(series, defaultStatus, 2);
            }
        }

        return new int[]{state, progress};
    }

    /**
     * Returns origin only when it is not 2, 0 or -1 and ShelfPolicy reports the series complete.
     * Every other case returns inherit. For example, origin 3 with a complete series stays 3,
     * while origin 3 with an incomplete one becomes inherit.
     */
    private int resolveStatus(Series series, int origin, int inherit) {
        int calState;
        if (origin == 2 || origin == 0 || !isSeriesComplete(series)) {
            calState = inherit;
        } else if (origin == -1) {
            calState = inherit;
        } else {
            calState = origin;
        }
        return calState;
    }

    /**
     * Stamps the row with the current time in milliseconds, which the newest-first queries sort
     * on, and with order_no 0. It returns DatabaseHelper.insert's result unchanged.
     */
    long insertShelfItem(int mId, int originId, int itemType) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_id", mId);
        cv.put("id", originId);
        cv.put("type", itemType);
        cv.put("add_time", System.currentTimeMillis());
        cv.put("order_no", 0);

        return DatabaseHelper.getInstance().insert("book_shelf", "id", cv);
    }

    /**
     * Maps each book id to its position in series.books. A repeated id keeps its last position,
     * and a null or empty list gives an empty map.
     */
    HashMap<Integer, Integer> indexBooksById(Series series) {
        HashMap<Integer, Integer> indexMap = new HashMap<>();
        if (series.books != null && !series.books.isEmpty()) {
            int size = series.books.size();
            for (int i = 0; i < size; i++) {
                indexMap.put(series.books.get(i).id, i);
            }
        }
        return indexMap;
    }

    /**
     * Sets item_add_book_count to 0 on the signed-in member's type 2 row for serId. This is the
     * column queryShelfSeries copies into series.addBookCount.
     */
    public void resetAddCount(int serId) throws SQLException {
        if (MyApplication.instance.member == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("item_add_book_count", 0);
        String whereClause = "member_id =? AND type =? AND id =?";
        String[] whereArgs = new String[]{String.valueOf(MyApplication.instance.member.id),
                String.valueOf(2),
                String.valueOf(serId)};

        DatabaseHelper.getInstance().update("book_shelf", cv, whereClause, whereArgs);
    }

    /**
     * Returns 1 when the given member has a row with this id and type, and 0 otherwise. Unlike
     * isBookOnShelf, it needs no signed-in member and works for either type.
     */
    public int isItemInShelf(int itemId, int itemType, int memberId) throws SQLException {
        int result = 0;

        String[] columns = new String[]{"id"};
        String conditions = "member_id =? AND id =? AND type =?";
        String[] values = new String[]{String.valueOf(memberId), String.valueOf(itemId), String.valueOf(itemType)};

        Cursor cursor = DatabaseHelper.getInstance().query("book_shelf", columns, conditions, values, null, null, null);
        if (cursor != null) {
            try {
                result = cursor.getCount() != 0 ? 1 : 0;
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to check coll", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return result;
    }

    /**
     * The add time of the signed-in member's shelf row for the series, or null when nobody is
     * signed in or the series is not on the shelf.
     */
    Long getSeriesShelfInfo(Series series) throws SQLException {
        if (MyApplication.instance.member == null) {
            return null;
        }

        Long addTime = null;
        String[] values = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(series.id), String.valueOf(2)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_shelf", new String[]{"add_time"},
                "member_id =? AND id =? AND type =?", values, null, null, null);
        if (cursor != null) {
            try {
                // Only the first matching row is read.
                if (cursor.moveToNext()) {
                    addTime = cursor.getLong(cursor.getColumnIndex("add_time"));
                }
                cursor.close();
            } catch (Exception e) {
                throw new SQLException("fail to get series shelf info", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        } else {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return addTime;
    }
}
