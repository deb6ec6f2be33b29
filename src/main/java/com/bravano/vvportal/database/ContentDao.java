/*
 * Stores and loads the app's catalog and user data in local SQLite tables through DatabaseHelper:
 * books, series, web links, services, messages, search words, categories, channels, shelf entries
 * and read records. Simple reads and writes call the helper's query, update, insert and delete
 * directly, and most of them call closeDatabase in a finally block. Batch writers open the
 * database once, reuse one ContentValues across the loop, and close it in a finally block. Book
 * and series saves keep a stored row when its update_time is newer than the incoming one. Reads
 * build nested entities: a channel loads its series, each series loads either its books or its web
 * links, and each book can load read progress, purchase state and a permission flag.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.shelf.ShelfTasks;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Book2;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.PurchaseInfo;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceRecord;
import com.bravano.vvportal.entity.WebUrl;
import com.bravano.vvportal.helper.ProductUtil;
import com.bravano.vvportal.helper.cache.CatalogCache;
import com.bravano.vvportal.helper.qr.QrDataSaver;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.permission.BookPermission;
import com.bravano.vvportal.statistic.StatisticsRecorder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public final class ContentDao {
    private ContentDao() {
    }

    /**
     * Holder idiom: the JVM builds INSTANCE the first time getInstance touches InstanceHolder, and
     * class initialization runs only once under the JVM's own locking, so no synchronization is
     * written here and the private constructor runs exactly once.
     */
    private static class InstanceHolder {
        private static final ContentDao INSTANCE = new ContentDao();
    }

    public static ContentDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Upserts one book. An existing row is rewritten only when its stored update_time is not newer
     * than book.updateTime, so equal times still rewrite. For example, stored 100 with incoming
     * 100 updates the row, and stored 120 with incoming 100 leaves it alone. The existence check
     * and the time lookup each run their own query and call closeDatabase before the write.
     */
    public void saveBook(Book book) throws SQLException {
        ContentValues cv = toBookValues(new ContentValues(), book);
        if (isItemExists(1, String.valueOf(book.id))) {
            String[] args = new String[]{String.valueOf(book.id)};
            // getUpdateTime returns 0 when no row matches, but the existence check just above
            // means a row is present here.
            long oldUpdTime = getUpdateTime(1, book.id);
            if (oldUpdTime <= book.updateTime) {
                DatabaseHelper.getInstance().update("book", cv, "book_id =?", args);
            }
        } else {
            DatabaseHelper.getInstance().insert("book", "book_id", cv);
        }
    }

    /**
     * Clears the passed ContentValues and fills the book columns, then returns the same instance
     * so batch callers can reuse one object for every book in a loop.
     */
    private ContentValues toBookValues(ContentValues cv, Book book) {
        cv.clear();
        cv.put("book_id", book.id);
        cv.put("book_identifier", book.identifier);
        cv.put("book_company_id", book.companyId);
        cv.put("book_company_identifier", book.companyIdentifier);
        cv.put("book_page", book.bookPage);
        cv.put("book_name", book.name);
        cv.put("book_author", book.author);
        cv.put("book_copyright", book.copyright);
        cv.put("book_charge", book.chargeType);
        cv.put("book_current_price", book.currentPrice);
        cv.put("book_original_price", book.originalPrice);
        cv.put("book_cover", book.cover);
        cv.put("update_time", book.updateTime);
        cv.put("book_view_type", book.viewType);
        // The intro is put only when non-empty, so an update carrying a blank intro keeps the one
        // already stored instead of wiping it. An insert without an intro leaves the column unset.
        if (!TextUtils.isEmpty(book.intro)) {
            cv.put("book_intro", book.intro);
        }
        cv.put("discount_start", book.discountStart);
        cv.put("discount_end", book.discountEnd);
        cv.put("discount_price", book.discountPrice);
        cv.put("book_trial_page", book.trialPage);
        cv.put("book_type", book.bookType);
        return cv;
    }

    /**
     * Only updates. Nothing happens for a null argument or for a serviceId and serviceType pair
     * with no web_url row. The rows themselves are created by saveWebUrls.
     */
    public void saveWebUrl(WebUrl webUrl) throws SQLException {
        if (webUrl != null) {
            boolean isExist = isWebUrlExists(webUrl.serviceId, webUrl.serviceType);
            String[] args = new String[]{String.valueOf(webUrl.serviceId), String.valueOf(webUrl.serviceType)};
            if (isExist) {
                ContentValues webUrlCV = toWebUrlValues(new ContentValues(), webUrl);
                DatabaseHelper.getInstance().update("web_url", webUrlCV, "service_id =? AND service_type =?", args);
            }
        }
    }

    /**
     * Clears cv first. A field holding the sentinel is simply left out of cv, so an update keeps
     * the stored value for that column and an insert leaves it unset. Every other column is always
     * written, nulls included.
     */
    private ContentValues toWebUrlValues(ContentValues cv, WebUrl webUrl) {
        cv.clear();
        // -10086 marks a value that was not delivered
        if (webUrl.id != -10086) {
            cv.put("id", webUrl.id);
        }
        if (webUrl.seriesId != -10086) {
            cv.put("series_id", webUrl.seriesId);
        }
        cv.put("title", webUrl.title);
        cv.put("summary", webUrl.summary);
        if (webUrl.order != -10086) {
            cv.put("web_order", webUrl.order);
        }
        cv.put("service_type", webUrl.serviceType);
        cv.put("service_id", webUrl.serviceId);
        cv.put("type", webUrl.type);
        if (webUrl.itemType != -10086) {
            cv.put("item_type", webUrl.itemType);
        }
        cv.put("url", webUrl.url);
        cv.put("image_url", webUrl.imageUrl);
        if (webUrl.extend != -10086) {
            cv.put("extend", webUrl.extend);
        }
        cv.put("up_count", webUrl.upCount);
        cv.put("web_from", webUrl.webFrom);
        cv.put("start_time", webUrl.startTime);
        cv.put("start_time_str", webUrl.startTimeStr);
        cv.put("end_time", webUrl.endTime);
        cv.put("end_time_str", webUrl.endTimeStr);
        cv.put("show_title", webUrl.showTitle);
        cv.put("show_praise", webUrl.showPraise);
        cv.put("show_comment", webUrl.showComment);
        cv.put("show_share", webUrl.showShare);
        cv.put("image_position", webUrl.imagePosition);
        cv.put("comment_count", webUrl.commentCount);
        cv.put("share_count", webUrl.shareCount);
        cv.put("journal_img_url", webUrl.journalImgUrl);
        return cv;
    }

    /**
     * Replaces the web links of one series. All rows with that series_id are deleted, then each
     * link is inserted, and its title, summary and type are copied onto the matching service rows.
     * An empty list returns before the delete, so the stored links stay. seriesId drives only the
     * delete. Inserted rows take series_id from each WebUrl unless that field holds the sentinel.
     */
    public void saveWebUrls(ArrayList<WebUrl> webUrlList, int seriesId) throws SQLException {
        if (!webUrlList.isEmpty()) {
            ContentValues webUrlCV = new ContentValues();
            int size = webUrlList.size();
            SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();
            String seriesStr = String.valueOf(seriesId);
            writableDatabase.delete("web_url", "series_id =?", new String[]{seriesStr});
            try {
                for (int i = 0; i < size; i++) {
                    WebUrl webUrl = webUrlList.get(i);
                    // toWebUrlValues clears and refills the shared cv, so no column from the
                    // previous link leaks into this insert.
                    webUrlCV = toWebUrlValues(webUrlCV, webUrl);
                    writableDatabase.insert("web_url", "id", webUrlCV);
                    // The same cv is reused: after the insert it is cleared and refilled with only
                    // service_title, service_content and service_type, so the service update below
                    // changes just those three columns.
                    fillServiceTitleContent(webUrlCV, webUrl.title, webUrl.summary, webUrl.serviceType);
                    // Runs on the handle already open for this batch. It matches on service_id and
                    // service_type for every member, and a pair with no service row simply updates
                    // zero rows.
                    updateService(writableDatabase, webUrlCV, webUrl.serviceId, webUrl.serviceType);
                }
            } catch (Exception e) {
                throw new SQLException("insert or update web url list error", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Maps the cursor's current row to a WebUrl. The praised flag is not a column; it is looked up
     * in news_praise for the logged-in member, which costs one extra query per link.
     */
    private WebUrl readWebUrl(Cursor cursor) throws SQLException {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int seriesId = cursor.getInt(cursor.getColumnIndex("series_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String summary = cursor.getString(cursor.getColumnIndex("summary"));
        int order = cursor.getInt(cursor.getColumnIndex("web_order"));
        int serviceType = cursor.getInt(cursor.getColumnIndex("service_type"));
        int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
        int extend = cursor.getInt(cursor.getColumnIndex("extend"));
        int upCount = cursor.getInt(cursor.getColumnIndex("up_count"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String webFrom = cursor.getString(cursor.getColumnIndex("web_from"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        // isNewsPraised gives false when no member is logged in, so links read while logged out
        // are never marked as praised.
        boolean isPraised = isNewsPraised(serviceId, serviceType);
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
        String startTimeStr = cursor.getString(cursor.getColumnIndex("start_time_str"));
        String endTimeStr = cursor.getString(cursor.getColumnIndex("end_time_str"));
        int showTitle = cursor.getInt(cursor.getColumnIndex("show_title"));
        int showPraise = cursor.getInt(cursor.getColumnIndex("show_praise"));
        int showComment = cursor.getInt(cursor.getColumnIndex("show_comment"));
        int showShare = cursor.getInt(cursor.getColumnIndex("show_share"));
        int imagePosition = cursor.getInt(cursor.getColumnIndex("image_position"));
        int commentCount = cursor.getInt(cursor.getColumnIndex("comment_count"));
        int shareCount = cursor.getInt(cursor.getColumnIndex("share_count"));
        String journalImgUrl = cursor.getString(cursor.getColumnIndex("journal_img_url"));
        return new WebUrl(id, seriesId, title, summary, order, serviceType, serviceId, type, itemType, extend, url,
                imageUrl, isPraised, webFrom, upCount, startTime, startTimeStr, endTime, endTimeStr, showTitle,
                showPraise, showComment, showShare, imagePosition, commentCount, shareCount, journalImgUrl);
    }

    /**
     * Returns an empty list without querying unless isReading is true. readSeries passes the
     * series' reading-type flag here and the opposite choice to loadBooksByIds, so a series
     * carries either web links or books, never both. Rows come back ordered by web_order.
     */
    private ArrayList<WebUrl> loadWebUrls(boolean isReading, int seriesId) throws SQLException {
        ArrayList<WebUrl> webUrlList = new ArrayList<>();
        if (isReading) {
            try {
                String[] args = new String[]{String.valueOf(seriesId)};
                Cursor cursor = DatabaseHelper.getInstance().query("web_url", null, "series_id =?", args, null, null, "web_order");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        webUrlList.add(readWebUrl(cursor));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get webUrlEntities", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return webUrlList;
    }

    /**
     * Shortcut with hasBookId false, which means toSeriesValues always writes series_book_id, even
     * when it is null or empty.
     */
    public boolean saveSeries(Series series, boolean isDequeue) throws SQLException {
        return saveSeriesWithSync(series, false, isDequeue);
    }

    /**
     * For each pending buy record, an item missing locally goes into the identifier maps for a
     * later sync. For a series this includes any series whose listed books are not all stored.
     * Otherwise the stored row's display fields are refreshed from the record: name, cover and
     * author for a book, and name plus a non-empty thumb for a series. The four maps are filled in
     * place, keyed by the record id as a string.
     */
    public void updatePendingSync(HashMap<String, String> bookIdentifiers, HashMap<String, String> bookCompanyIdentifiers,
                                  HashMap<String, String> seriesIdentifiers, HashMap<String, String> seriesCompanyIdentifiers,
                                  ArrayList<BuyRecord> pendSyncList) throws SQLException {
        ContentValues cv = new ContentValues();
        for (BuyRecord r : pendSyncList) {
            if (!checkItemAvailable(r.type, String.valueOf(r.id), true)) {
                putSyncEntry(bookIdentifiers, bookCompanyIdentifiers, seriesIdentifiers, seriesCompanyIdentifiers, r);
            } else {
                String table, where;
                cv.clear();
                // Type 1 is the book table, and any other type is treated as a series, matching
                // checkItemAvailable.
                if (r.type == 1) {
                    table = "book";
                    where = "book_id =?";
                    cv.put("book_id", r.id);
                    cv.put("book_name", r.name);
                    cv.put("book_cover", r.cover);
                    cv.put("book_author", r.author);
                } else {
                    table = "series";
                    cv.put("series_name", r.name);
                    // An empty cover keeps the thumb already stored rather than blanking it.
                    if (!TextUtils.isEmpty(r.cover)) {
                        cv.put("series_thumb", r.cover);
                    }
                    where = "series_id =?";
                }
                // Each record issues its own update through the helper. There is no shared open
                // handle across this loop.
                DatabaseHelper.getInstance().update(table, cv, where, new String[]{String.valueOf(r.id)});
            }
        }
    }

    /**
     * Type 1 fills the two book maps, and any other type fills the two series maps. A repeated id
     * overwrites the earlier entry, so each map ends with one entry per id.
     */
    private void putSyncEntry(HashMap<String, String> bookIdentifiers, HashMap<String, String> bookCompanyIdentifiers,
                              HashMap<String, String> seriesIdentifiers, HashMap<String, String> seriesCompanyIdentifiers,
                              BuyRecord r) {
        if (r.type == 1) {
            bookIdentifiers.put(String.valueOf(r.id), String.valueOf(r.identifier));
            bookCompanyIdentifiers.put(String.valueOf(r.id), String.valueOf(r.companyIdentifier));
        } else {
            seriesIdentifiers.put(String.valueOf(r.id), String.valueOf(r.identifier));
            seriesCompanyIdentifiers.put(String.valueOf(r.id), String.valueOf(r.companyIdentifier));
        }
    }

    /**
     * Returns 0 when no member is logged in or when no read_record row exists for this book and
     * member. If several rows matched, the last one the cursor returns would win, but
     * saveReadRecord deletes before inserting, so it keeps at most one.
     */
    private int getLastPageNo(int bookId) throws SQLException {
        int readPageNo = 0;
        if (MyApplication.instance.member != null) {
            String selection = "book_id =? AND member_id =?";
            String[] args = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
            Cursor cursor = DatabaseHelper.getInstance().query("read_record", new String[]{"last_page_no"}, selection, args, null, null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        readPageNo = cursor.getInt(cursor.getColumnIndex("last_page_no"));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get last page no");
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return readPageNo;
    }

    /**
     * itemType 1 reads book.update_time, and any other value reads series. It returns 0 when no
     * row matches, which makes any incoming time at or above 0 count as not older.
     */
    private long getUpdateTime(int itemType, int id) throws SQLException {
        long result = 0;
        String table = itemType == 1 ? "book" : "series";
        String selection = itemType == 1 ? "book_id =?" : "series_id =?";
        String[] args = new String[]{String.valueOf(id)};
        String[] columns = new String[]{"update_time"};
        Cursor cursor = DatabaseHelper.getInstance().query(table, columns, selection, args, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result = cursor.getLong(cursor.getColumnIndex("update_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get goods update time by id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Batch form of saveBook on one open handle. Local ids and their update times are read once up
     * front instead of querying per book. The newer-wins rule is the same: stored 200 with
     * incoming 250 rewrites the row, and stored 300 with incoming 250 skips it. An empty list
     * returns before opening the database.
     */
    public void saveBooks(ArrayList<Book> bookList) throws SQLException {
        if (!bookList.isEmpty()) {
            ContentValues cv = new ContentValues();
            int size = bookList.size();
            SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();

            ArrayList<Integer> bookIdLocal = queryIntColumn(writableDatabase, "book", "book_id");
            try {
                SparseArray<Long> sparseArray = getUpdateTimes(writableDatabase, 1);
                for (int i = 0; i < size; i++) {
                    Book book = bookList.get(i);
                    cv = toBookValues(cv, book);

                    // book.id is autoboxed, so contains compares Integer values with equals and
                    // finds a matching id.
                    if (bookIdLocal.contains(book.id)) {
                        String[] args = new String[]{String.valueOf(book.id)};
                        // SparseArray.get returns null for an id without an entry, and the null
                        // check turns that into a skipped update.
                        Long oldUpdTime = sparseArray.get(book.id);
                        if (oldUpdTime != null && oldUpdTime <= book.updateTime) {
                            writableDatabase.update("book", cv, "book_id =?", args);
                        }
                    } else {
                        writableDatabase.insert("book", "book_id", cv);
                    }
                }
            } catch (Exception e) {
                throw new SQLException("insert or update book list error", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Batch upsert of series on one open handle with the same newer-wins rule as saveBooks. For
     * each series already stored, ShelfDao.checkSeriesAddCount is asked with hasBookId true.
     * Series for which it returns true have their identifiers collected and passed to
     * QrDataSaver.saveSeriesIds once after the loop. New series are inserted without that check.
     */
    public void saveSeriesList(ArrayList<Series> seriesList) throws SQLException {
        if (!seriesList.isEmpty()) {
            ContentValues cv = new ContentValues();
            int size = seriesList.size();
            SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();

            ArrayList<Integer> seriesIdLocal = queryIntColumn(writableDatabase, "series", "series_id");
            try {
                SparseArray<Long> sparseArray = getUpdateTimes(writableDatabase, 2);
                HashMap<String, String> identifiers = new HashMap<>();
                HashMap<String, String> companyIdentifiers = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Series series = seriesList.get(i);
                    // hasBookId false, so series_book_id is always written here, even when the
                    // incoming list is empty.
                    cv = toSeriesValues(cv, series, false);

                    if (seriesIdLocal.contains(series.id)) {
                        // The shelf check runs for every stored series, whatever the time
                        // comparison below decides. It is called before the row is rewritten.
                        if (ShelfDao.getInstance().checkSeriesAddCount(series.id, series.bookIds, true)) {
                            identifiers.put(String.valueOf(series.id), String.valueOf(series.identifier));
                            companyIdentifiers.put(String.valueOf(series.id), String.valueOf(series.companyIdentifier));
                        }
                        String[] args = new String[]{String.valueOf(series.id)};
                        Long oldUpdTime = sparseArray.get(series.id);
                        if (oldUpdTime != null && oldUpdTime <= series.updateTime) {
                            writableDatabase.update("series", cv, "series_id =?", args);
                        }
                    } else {
                        writableDatabase.insert("series", "series_id", cv);
                    }
                }
                // Both maps are filled together, so this test only skips the call when no series
                // was collected.
                if (!identifiers.isEmpty() && !companyIdentifiers.isEmpty()) {
                    QrDataSaver.saveSeriesIds(identifiers, companyIdentifiers);
                }
            } catch (Exception e) {
                throw new SQLException("insert or update series list error", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Reads one integer column from every row of a table on the caller's handle. It neither opens
     * nor closes the database, and it returns an empty list for an empty table.
     */
    private ArrayList<Integer> queryIntColumn(SQLiteDatabase db, String tableName, String columnName) {
        ArrayList<Integer> intOfLocalList = new ArrayList<>();
        Cursor bookCursor = db.query(tableName, new String[]{columnName}, null, null, null, null, null);
        if (bookCursor != null) {
            while (bookCursor.moveToNext()) {
                intOfLocalList.add(bookCursor.getInt(bookCursor.getColumnIndex(columnName)));
            }
            bookCursor.close();
        }
        return intOfLocalList;
    }

    /**
     * Upserts one series. For a stored series it first asks the shelf whether the book list change
     * matters, then applies the newer-wins update. It returns true only when the shelf changed and
     * isDequeue is false, leaving the follow-up to the caller. With isDequeue true it calls
     * QrDataSaver.requestItemUpdate itself and returns false. A newly inserted series always
     * returns false.
     */
    public boolean saveSeriesWithSync(Series series, boolean hasBookId, boolean isDequeue) throws SQLException {
        ContentValues cv = toSeriesValues(new ContentValues(), series, hasBookId);
        if (isItemExists(2, String.valueOf(series.id))) {
            boolean shelfChange = ShelfDao.getInstance().checkSeriesAddCount(series.id, series.bookIds, hasBookId);
            String[] args = new String[]{String.valueOf(series.id)};
            long oldUpdTime = getUpdateTime(2, series.id);
            if (oldUpdTime <= series.updateTime) {
                DatabaseHelper.getInstance().update("series", cv, "series_id =?", args);
            }
            // The shelf result is acted on even when the update above was skipped because the
            // stored row was newer.
            if (shelfChange) {
                if (!isDequeue) {
                    return true;
                }
                QrDataSaver.requestItemUpdate(series.id, series.identifier, 2, null);
            }
        } else {
            DatabaseHelper.getInstance().insert("series", "series_id", cv);
        }
        return false;
    }

    /**
     * Clears cv and fills the series columns. Intro, url, thumb, cover and channel cover are
     * written only when non-empty, so an update keeps their stored values.
     */
    private ContentValues toSeriesValues(ContentValues cv, Series series, boolean hasBookId) {
        cv.clear();
        cv.put("series_id", series.id);
        cv.put("series_identifier", series.identifier);
        cv.put("series_company_id", series.companyId);
        cv.put("series_company_identifier", series.companyIdentifier);
        cv.put("series_name", series.name);
        cv.put("series_type", series.seriesType);
        cv.put("series_sell_status", series.sellStatus);
        cv.put("series_current_price", series.currentPrice);
        cv.put("series_original_price", series.originalPrice);
        cv.put("series_page_id", series.pageId);
        if (!TextUtils.isEmpty(series.intro)) {
            cv.put("series_intro", series.intro);
        }
        // With hasBookId false the book list is always written, even null or empty. With hasBookId
        // true it is written only when non-empty, so a save that carries no list cannot wipe the
        // stored one.
        if (!hasBookId || !TextUtils.isEmpty(series.bookIds)) {
            cv.put("series_book_id", series.bookIds);
        }
        if (!TextUtils.isEmpty(series.url)) {
            cv.put("series_url", series.url);
        }
        if (!TextUtils.isEmpty(series.thumb)) {
            cv.put("series_thumb", series.thumb);
        }
        if (!TextUtils.isEmpty(series.cover)) {
            cv.put("series_cover", series.cover);
        }
        if (!TextUtils.isEmpty(series.channelCover)) {
            cv.put("series_channel_cover", series.channelCover);
        }
        cv.put("update_time", series.updateTime);
        return cv;
    }

    /**
     * Builds an id to update_time map for the whole book table (type 1) or series table (any other
     * type) on the caller's handle. SparseArray keys on a plain int, and a repeated id keeps the
     * last row read.
     */
    private SparseArray<Long> getUpdateTimes(SQLiteDatabase db, int type) {
        SparseArray<Long> sparseArray = new SparseArray<>();
        String tableName = type == 1 ? "book" : "series";
        String idColumn = type == 1 ? "book_id" : "series_id";

        Cursor oldTimeCursor = db.query(tableName, new String[]{"update_time", idColumn}, null, null, null, null, null);

        if (oldTimeCursor != null) {
            while (oldTimeCursor.moveToNext()) {
                long oldTime = oldTimeCursor.getLong(oldTimeCursor.getColumnIndex("update_time"));
                int itemId = oldTimeCursor.getInt(oldTimeCursor.getColumnIndex(idColumn));
                sparseArray.put(itemId, oldTime);
            }
            oldTimeCursor.close();
        }
        return sparseArray;
    }

    /**
     * Writes the new book list, under the same hasBookId rule as toSeriesValues, and a non-empty
     * thumb. When books were added and a member is logged in, addedBookCount is stored as
     * item_add_book_count on that member's shelf entry for the series (type 2). Returns whether
     * any id in bookList has no row in the book table.
     */
    public boolean updateSeriesInfo(int id, String thumb, boolean hasBookId, String bookIds, int addedBookCount, ArrayList<String> bookList) throws SQLException {
        ContentValues cv = new ContentValues();
        if (!hasBookId || !TextUtils.isEmpty(bookIds)) {
            cv.put("series_book_id", bookIds);
        }
        if (!TextUtils.isEmpty(thumb)) {
            cv.put("series_thumb", thumb);
        }
        DatabaseHelper.getInstance().update("series", cv, "series_id =?",
                new String[]{String.valueOf(id)});
        if (MyApplication.instance.member != null) {
            if (addedBookCount > 0) {
                cv.clear();
                cv.put("item_add_book_count", addedBookCount);
                DatabaseHelper.getInstance().update("book_shelf", cv, "member_id =? AND type =? AND id =?",
                        new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(2), String.valueOf(id)});
            }
        }

        // Only the ids in bookList are checked. When called from updateSeriesBooksDiff these are
        // just the newly added ids, so books that were already in the series are not re-checked.
        return hasMissingBook(bookList);
    }

    /**
     * Returns true at the first id with no book row. Any exception, a null list included, is
     * logged and reported as false, that is, as nothing missing.
     */
    private static boolean hasMissingBook(ArrayList<String> bookList) {
        try {
            if (!bookList.isEmpty()) {
                for (String bookId : bookList) {
                    if (!getInstance().isItemExists(1, bookId)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * Counts the ids in newBooks that are not in oldBooks. Old [1,2,3] and new [2,3,4,5] give
     * addedBookCount 2 and added books [4,5]. An id repeated in newBooks is counted each time, and
     * removed books are not counted.
     */
    boolean updateSeriesBooksDiff(int id, String newBooks, String oldBooks, boolean hasBookId) throws SQLException {
        ArrayList<String> addedBooks = new ArrayList<>();
        ArrayList<String> bookListNew = PurchaseDao.getInstance().splitIds(newBooks);
        ArrayList<String> bookListOld = PurchaseDao.getInstance().splitIds(oldBooks);
        int addedBookCount = 0;

        if (!bookListNew.isEmpty()) {
            boolean isOldEmpty = bookListOld.isEmpty();
            for (String book : bookListNew) {
                // When there is no old list, contains is skipped and every new id counts as added.
                // For example, old empty and new 8,9 give a count of 2.
                if (isOldEmpty || !bookListOld.contains(book)) {
                    addedBookCount++;
                    addedBooks.add(book);
                }
            }
        }
        return updateSeriesInfo(id, null, hasBookId, newBooks, addedBookCount, addedBooks);
    }

    /**
     * Type 1 checks the book table, and any other type checks the series table. With includeBooks
     * set, a stored series counts as available only when every listed book also has a row. For
     * example, a series listing 4 and 5 with book 5 absent returns false. Without includeBooks
     * this is a plain existence test, which isItemExists relies on.
     */
    public boolean checkItemAvailable(int type, String id, boolean includeBooks) throws SQLException {
        String tableName, columnName;
        if (type == 1) {
            tableName = "book";
            columnName = "book_id";
        } else {
            tableName = "series";
            columnName = "series_id";
        }
        boolean isExist = existsInTable(tableName, columnName, id);
        if (type == 2 && isExist && includeBooks) {
            ArrayList<String> bookList = getSeriesBookIds(id);
            for (String s : bookList) {
                // Empty ids are skipped rather than looked up. Each lookup is its own query.
                if (!TextUtils.isEmpty(s) && !isItemExists(1, s)) {
                    return false;
                }
            }
        }

        return isExist;
    }

    private boolean isItemExists(int type, String id) throws SQLException {
        return checkItemAvailable(type, id, false);
    }

    /**
     * Returns true when the cursor holds at least one row. columnName is joined into the selection
     * text, so it must be a fixed column name; the id travels as a bound argument.
     */
    private boolean existsInTable(String tableName, String columnName, String id) throws SQLException {
        String selection = columnName + " =?";
        String[] args = new String[]{id};
        Cursor cursor = DatabaseHelper.getInstance().query(tableName, new String[]{columnName},
                selection, args, null, null, null);
        int count = 0;
        try {
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return count != 0;
    }

    /**
     * Index 0 must hold an Integer page number and index 1 a Float read percent, because readBook
     * casts them. bookType 1 and period types read member-specific info and need a logged-in member. Other
     * types get the last read page and a percent of 0.
     */
    private Object[] loadReadInfo(int id, int bookType) throws SQLException {
        Object[] readInfo = new Object[2];
        boolean isPeriod = ProductUtil.isPeriodType(bookType);

        if (bookType == 1) {
            readInfo = BookDao.getInstance().getEpubReadRecord(id, MyApplication.instance.member.id);
        } else if (isPeriod) {
            readInfo = BookDao.getInstance().getLastCourseReadProgress(id, MyApplication.instance.member.id);
        } else {
            // 0F makes the boxed value a Float, which the (Float) cast in readBook requires. A
            // Double or Integer here would fail that cast at runtime.
            readInfo[0] = getLastPageNo(id);
            readInfo[1] = 0F;
        }
        return readInfo;

    }

    /**
     * Level 1 writes to the child category table and level 2 to the top-level table. Any other
     * level builds no update and writes nothing.
     */
    public void updateCategoryOpenCount(int categoryId, int count, int level) throws SQLException {
        ContentValues cv = new ContentValues();
        if (level == 1) {
            cv.put("category_open_book_count", count);
            DatabaseHelper.getInstance().update("category_child_new", cv,
                    "category_child_id =?", new String[]{String.valueOf(categoryId)});
        } else if (level == 2) {
            cv.put("category_open_book_count", count);
            DatabaseHelper.getInstance().update("category_new", cv,
                    "category_id =?", new String[]{String.valueOf(categoryId)});
        }
    }

    /**
     * True when any service row exists for this id and type, for any member. isServiceRecordExists
     * narrows the same check to one member.
     */
    private boolean isServiceExists(int id, int serviceType) throws SQLException {
        boolean isExist = false;
        String[] columns = new String[]{"service_id"};
        String selection = "service_id =? AND service_type =?";
        String[] args = new String[]{String.valueOf(id), String.valueOf(serviceType)};
        Cursor cursor = DatabaseHelper.getInstance().query("service", columns, selection, args, null, null, null);
        try {
            if (cursor != null) {
                isExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return isExist;
    }

    /**
     * Uses the same service_id and service_type pair that links web_url rows to service rows.
     */
    private boolean isWebUrlExists(int id, int serviceType) throws SQLException {
        String[] columns = new String[]{"service_id"};
        String selection = "service_id =? AND service_type =?";
        String[] args = new String[]{String.valueOf(id), String.valueOf(serviceType)};
        Cursor cursor = DatabaseHelper.getInstance().query("web_url", columns, selection, args, null, null, null);
        int count = 0;
        try {
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail web url is exist by id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return count != 0;
    }

    /**
     * Clears cv so the update that follows changes only service_read_type and none of the content
     * filled earlier.
     */
    private void setServiceReadType(ContentValues cv, int readType) {
        cv.clear();
        cv.put("service_read_type", readType);
    }

    /**
     * The argument order must follow the selection: service id, member id, then type.
     */
    private void updateServiceRecord(ContentValues cv, int serviceId, int serviceType, int memberId) throws SQLException {
        String[] args = new String[]{String.valueOf(serviceId), String.valueOf(memberId), String.valueOf(serviceType)};
        String selection = "service_id =? AND service_member_id =? AND service_type =?";
        DatabaseHelper.getInstance().update("service", cv, selection, args);
    }

    /**
     * Does not clear cv. Both callers clear it first, so stale columns from a previous record
     * cannot slip in.
     */
    private void fillServiceRecordValues(ContentValues cv, int serviceId, String title, long date, String content, String url, int serviceType) {
        cv.put("service_id", serviceId);
        cv.put("service_title", title);
        cv.put("service_date", date);
        cv.put("service_content", content);
        cv.put("service_url", url);
        cv.put("service_type", serviceType);
    }

    /**
     * Adds the member id and read type on top of the shared service fields, building the full
     * per-member row for an insert.
     */
    private void fillServiceValuesWithMember(ContentValues cv, int serviceId, int memberId, String title, long date, String content, String url, int serviceType, int readType) {
        cv.clear();
        fillServiceRecordValues(cv, serviceId, title, date, content, url, serviceType);
        cv.put("service_member_id", memberId);
        cv.put("service_read_type", readType);

    }

    private void fillServiceValues(ContentValues cv, int serviceId, String title, long date, String content, String url, int serviceType) {
        cv.clear();
        fillServiceRecordValues(cv, serviceId, title, date, content, url, serviceType);
    }

    /**
     * Used by saveWebUrls to copy a link's title and summary onto service rows. Clearing first
     * keeps the link's own columns out of that update.
     */
    private void fillServiceTitleContent(ContentValues cv, String title, String content, int serviceType) {
        cv.clear();
        cv.put("service_title", title);
        cv.put("service_content", content);
        cv.put("service_type", serviceType);
    }

    /**
     * Runs on the caller's open handle rather than through DatabaseHelper.update. It updates every
     * service row with this id and type, across all members.
     */
    private void updateService(SQLiteDatabase db, ContentValues cv, int id, int serviceType) {
        db.update("service", cv, "service_id =? AND service_type =?",
                new String[]{String.valueOf(id), String.valueOf(serviceType)});

    }

    /**
     * Saves each record between one open and close of the database, then copies a non-empty title
     * and summary onto the matching web links. A null or empty list does nothing. Exceptions from
     * the inner calls propagate unwrapped, while the finally block still closes.
     */
    public void saveServiceRecords(ArrayList<ServiceRecord> recordList, int memberId) throws SQLException {
        if (recordList != null && !recordList.isEmpty()) {
            ContentValues serviceCV = new ContentValues();

            SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();
            try {
                for (ServiceRecord r : recordList) {
                    saveServiceRecord(memberId, serviceCV, writableDatabase, r);
                    updateWebUrlTitle(r.serviceId, r.serviceType, r.title, r.content);
                }
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }


    /**
     * Two steps on the service table. First the shared content (title, date, content, url) of
     * every row for this service is refreshed. Then the member's own row either gets only its read
     * type updated or, when missing, is inserted with all fields. The lookup uses the memberId
     * argument, while an inserted row stores r.memberId.
     */
    public void saveServiceRecord(int memberId, ContentValues serviceCV, SQLiteDatabase db, ServiceRecord r) throws SQLException {
        fillServiceValues(serviceCV, r.serviceId, r.title, r.date, r.content, r.url, r.serviceType);
        if (isServiceExists(r.serviceId, r.serviceType)) {
            updateService(db, serviceCV, r.serviceId, r.serviceType);
        }
        if (isServiceRecordExists(r.serviceId, r.serviceType, memberId)) {
            // setServiceReadType clears cv, discarding the content used just above, so the
            // existing member row changes only its read type.
            setServiceReadType(serviceCV, r.readType);
            updateServiceRecord(serviceCV, r.serviceId, r.serviceType,
                    memberId);
        } else {
            // cv is cleared and rebuilt from scratch, because the earlier step may have left only
            // the shared fields in it.
            fillServiceValuesWithMember(serviceCV, r.serviceId, r.memberId, r.title,
                    r.date, r.content, r.url, r.serviceType, r.readType);
            DatabaseHelper.getInstance().insert("service",
                    "service_id", serviceCV);
        }
    }

    /**
     * Checks for the one service row that belongs to this member, unlike isServiceExists, which
     * ignores the member.
     */
    private boolean isServiceRecordExists(int id, int serviceType,
                                          int memberId) throws SQLException {
        boolean isExist = false;
        String[] columns = new String[]{"service_id"};
        String selection = "service_id =? AND service_member_id =? AND service_type =?";
        String[] args = new String[]{String.valueOf(id), String.valueOf(memberId), String.valueOf(serviceType)};
        Cursor cursor = DatabaseHelper.getInstance().query("service", columns, selection, args, null, null, null);
        try {
            if (cursor != null) {
                isExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return isExist;
    }

    /**
     * Returns two lists, newest first by service_date. Index 0 holds unread rows (read type -1)
     * and index 1 holds read rows (read type 1). Rows with any other read type appear in neither.
     * Both lists are always present, possibly empty.
     */
    public ArrayList<ArrayList<ServiceRecord>> loadServiceRecordsByMember(int memberId) throws SQLException {
        ArrayList<ServiceRecord> noReadList = new ArrayList<>();
        ArrayList<ServiceRecord> readList = new ArrayList<>();
        String[] columns = new String[]{"service_id", "service_title", "service_date", "service_content",
                "service_url", "service_read_type", "service_type"};
        String selection = "service_member_id =?";
        String[] args = new String[]{String.valueOf(memberId)};
        String orderBy = "service_date DESC ";
        Cursor cursor = DatabaseHelper.getInstance().query("service", columns, selection, args, null, null, orderBy);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int serviceId = cursor.getInt(cursor.getColumnIndex("service_id"));
                    String title = cursor.getString(cursor.getColumnIndex("service_title"));
                    long date = cursor.getLong(cursor.getColumnIndex("service_date"));
                    String content = cursor.getString(cursor.getColumnIndex("service_content"));
                    String url = cursor.getString(cursor.getColumnIndex("service_url"));
                    int readType = cursor.getInt(cursor.getColumnIndex("service_read_type"));
                    int serviceType = cursor.getInt(cursor.getColumnIndex("service_type"));
                    ServiceRecord sr = new ServiceRecord(serviceId, memberId, title, date, content, url, readType, serviceType);
                    // Read type -1 goes to the unread list and 1 to the read list. Other values
                    // fall through and are dropped.
                    if (readType == -1) {
                        noReadList.add(sr);
                    } else if (readType == 1) {
                        readList.add(sr);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get service list", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        ArrayList<ArrayList<ServiceRecord>> totalList = new ArrayList<>();
        totalList.add(noReadList);
        totalList.add(readList);
        return totalList;
    }

    /**
     * Acts only when both title and summary are non-empty. It then updates every web link with
     * that service id and type. The existence query runs first, so no update is issued for an
     * unknown pair.
     */
    private void updateWebUrlTitle(int id, int serviceType, String title, String summary) throws SQLException {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(summary)) {
            ContentValues cv = new ContentValues();
            cv.put("title", title);
            cv.put("summary", summary);
            boolean isExist = isWebUrlExists(id, serviceType);
            String[] args = new String[]{String.valueOf(id), String.valueOf(serviceType)};
            if (isExist) {
                DatabaseHelper.getInstance().update("web_url", cv, "service_id =? AND service_type =?", args);
            }
        }
    }

    /**
     * Records that the logged-in member praised a service. Delete then insert keeps one praise row
     * per member and service. Without a logged-in member nothing is written.
     */
    public void savePraise(int serviceId, int serviceType, int upCount) throws SQLException {
        if (MyApplication.instance.member != null) {
            String id = String.valueOf(serviceId);
            String type = String.valueOf(serviceType);
            String memberId = String.valueOf(MyApplication.instance.member.id);
            String[] args = new String[]{id, type, memberId};
            DatabaseHelper.getInstance().delete("news_praise", "service_id =? AND service_type =? AND user_id =?", args);
            ContentValues cv = new ContentValues();
            cv.put("service_id", id);
            cv.put("service_type", type);
            cv.put("user_id", memberId);
            DatabaseHelper.getInstance().insert("news_praise", "service_id", cv);
            cv.clear();
            cv.put("up_count", upCount);
            // up_count is raised only when the stored value is lower, so a stale smaller count
            // never lowers it. For example, stored 7 with upCount 5 stays 7, and stored 4 becomes
            // 5.
            String[] upArgs = new String[]{id, type, String.valueOf(upCount)};
            DatabaseHelper.getInstance().update("web_url", cv, "service_id =? AND service_type =? AND up_count <?", upArgs);
        }
    }

    /**
     * Keeps one row per member and word. A new word is inserted, and a repeated word is updated
     * with the same member and word, so only search_time changes and the word moves to the top of
     * getRecentSearchWords. Nothing is written without a logged-in member.
     */
    public void putSearchWord(String word) throws SQLException {
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.instance.member.id);
            cv.put("search_word", word);
            cv.put("search_time", System.currentTimeMillis());
            String[] args = new String[]{String.valueOf(MyApplication.instance.member.id), word};
            Cursor cursor = DatabaseHelper.getInstance().query("search_record", new String[]{"member_id"},
                    "member_id =? AND search_word =?", args, null, null, null);
            int count = 0;
            try {
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
                // count holds the rows already stored for this member and word. Zero means the
                // word is new.
                if (count == 0) {
                    DatabaseHelper.getInstance().insert("search_record", "member_id", cv);
                } else {
                    DatabaseHelper.getInstance().update("search_record", cv, "member_id =? AND search_word =?", args);
                }
            } catch (Exception e) {
                throw new SQLException("fail to put search record", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Removes only the current member's search words. It does nothing when no member is logged in.
     */
    public void clearSearchRecords() throws SQLException {
        if (MyApplication.instance.member != null) {
            DatabaseHelper.getInstance().delete("search_record", "member_id =?",
                    new String[]{String.valueOf(MyApplication.instance.member.id)});
        }
    }

    /**
     * Returns null when no member is logged in, otherwise at most 20 words, newest first.
     */
    public ArrayList<String> getRecentSearchWords() throws SQLException {
        ArrayList<String> recentWords = null;
        if (MyApplication.instance.member != null) {
            String rawQuery = "SELECT search_word FROM search_record WHERE member_id =? ORDER BY search_time DESC  LIMIT 20";
            String[] args = new String[]{String.valueOf(MyApplication.instance.member.id)};
            Cursor cursor = DatabaseHelper.getInstance().rawQuery(rawQuery, args);
            try {
                if (cursor != null) {
                    recentWords = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        recentWords.add(cursor.getString(cursor
                                .getColumnIndex("search_word")));
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get search record", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return recentWords;
    }

    /**
     * Returns every stored keyword in table order. The result is null only when the query yields
     * no cursor.
     */
    public ArrayList<String> getKeywords() throws SQLException {
        ArrayList<String> keywords = null;
        Cursor cursor = DatabaseHelper.getInstance().query("search", null, null, null, null, null, null);
        try {
            if (cursor != null) {
                keywords = new ArrayList<>();
                while (cursor.moveToNext()) {
                    keywords.add(cursor.getString(cursor.getColumnIndex("search_keyword")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get keyword list", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return keywords;
    }

    /**
     * Replaces the whole keyword table and then inserts the list in order. An empty list leaves
     * the table empty.
     */
    public void saveKeywords(ArrayList<String> keywords) throws SQLException {
        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            // The always-true condition matches every row, so the delete clears the table.
            database.delete("search", " 1=1 ", null);
            for (int i = 0; i < keywords.size(); i++) {
                String keyword = keywords.get(i);
                cv.clear();
                cv.put("search_keyword", keyword);
                database.insert("search", "search_keyword", cv);
            }
        } catch (Exception e) {
            throw new SQLException("put keyword list error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * False when no member is logged in. Otherwise true when a praise row exists for this service,
     * type and member.
     */
    public boolean isNewsPraised(int id, int type) throws SQLException {
        boolean result = false;
        if (MyApplication.instance.member != null) {
            String selection = "service_id =? AND service_type =? AND user_id =?";
            String[] args = new String[]{String.valueOf(id),
                    String.valueOf(type), String.valueOf(MyApplication.instance.member.id)};
            Cursor cursor = DatabaseHelper.getInstance().query(
                    "news_praise", null, selection, args, null,
                    null, null);
            try {
                if (cursor != null) {
                    result = cursor.getCount() != 0;
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get is news praised", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return result;
    }

    /**
     * Sets status 2. getUnreadMessageCount counts status 1, so a marked message drops out of that
     * count.
     */
    public void markMessageRead(int mid, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("message_read_status", 2);
        DatabaseHelper.getInstance().update("message", cv,
                "member_id =? AND message_id =?", new String[]{
                        String.valueOf(memberId), String.valueOf(mid)});
    }

    /**
     * Inserts each message as a new row without an existence check; each row stores
     * message.memberId. Afterwards the list, even an empty one, is always passed to
     * PurchaseDao.savePurchaseMessages, which is the only use of the memberId argument.
     */
    public void saveMessages(ArrayList<Message> messageList, int memberId) throws SQLException {
        if (!messageList.isEmpty()) {
            ContentValues cv = new ContentValues();
            int size = messageList.size();
            SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();
            try {
                for (int i = 0; i < size; i++) {
                    Message message = messageList.get(i);
                    cv.clear();
                    cv.put("member_id", message.memberId);
                    cv.put("member_type", message.memberType);
                    cv.put("message_read_status", message.readStatus);
                    cv.put("message_content", message.content);
                    cv.put("message_title", message.title);
                    cv.put("message_id", message.id);
                    cv.put("message_time", message.time);
                    cv.put("accessory_type", message.accessoryType);
                    cv.put("accessory_content", message.accessoryContent);
                    cv.put("accessory_accessory", message.codeText);
                    // The period goods column is set only when a tag is present. Otherwise it
                    // stays unset for that row.
                    if (message.bookTag != null) {
                        cv.put("message_period_goods_id", message.bookTag.periodGoodsId);
                    }

                    writableDatabase.insert("message", "member_id", cv);
                }
            } catch (Exception e) {
                throw new SQLException("put msg list error", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        // Runs outside the empty-list check and after the finally block has closed the database.
        PurchaseDao.getInstance().savePurchaseMessages(messageList, memberId);
    }

    /**
     * Reads the member's messages newest first and resolves book or series accessories into loaded
     * entities with a permission check. memberType is not read from the table; every returned
     * message gets the argument.
     */
    public ArrayList<Message> loadMessages(int memberId, int memberType) throws SQLException {
        ArrayList<Message> messageList = new ArrayList<>();
        String[] args = new String[]{String.valueOf(memberId)};
        String orderBy = "message_time DESC ";

        // Fetched once before the loop and shared by every accessory lookup, instead of once per
        // message.
        ArrayList<String> container = PurchaseDao.getInstance().getPayedSeriesBookIds();

        Cursor messageCursor = DatabaseHelper.getInstance().query("message", null, "member_id =?", args, null, null, orderBy);
        try {
            if (messageCursor != null) {
                while (messageCursor.moveToNext()) {
                    int mid = messageCursor.getInt(messageCursor.getColumnIndex("message_id"));
                    int readStatus = messageCursor.getInt(messageCursor.getColumnIndex("message_read_status"));
                    long messageTime = messageCursor.getLong(messageCursor.getColumnIndex("message_time"));
                    String messageContent = messageCursor.getString(messageCursor.getColumnIndex("message_content"));
                    String messageTitle = messageCursor.getString(messageCursor.getColumnIndex("message_title"));
                    int accessoryType = messageCursor.getInt(messageCursor.getColumnIndex("accessory_type"));
                    String accessoryContent = messageCursor.getString(messageCursor.getColumnIndex("accessory_content"));
                    String codeText = messageCursor.getString(messageCursor.getColumnIndex("accessory_accessory"));
                    int productId = messageCursor.getInt(messageCursor.getColumnIndex("message_period_goods_id"));

                    // Accessory types other than 1 and 2 give null here, and they are still kept
                    // by the check below.
                    Book2 b = loadItemFromString(accessoryType, accessoryContent, container);
                    BookTag bookTag = BookPermission.createBookTag(b, productId);
                    // book and series accessories need the referenced item in the local database
                    boolean isLegal = accessoryType == 1 || accessoryType == 2 ? b != null : true;
                    if (isLegal) {
                        messageList.add(new Message(mid, messageContent, messageTitle, messageTime, accessoryType, accessoryContent,
                                codeText, b, readStatus, memberId, memberType, bookTag));

                    }
                }
                messageCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get message", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return messageList;
    }

    /**
     * Parses the accessory text as an id. Type 1 loads a book and type 2 a series, both with a
     * permission check but no purchase or read info. Empty text, non-numeric text or any other
     * type gives null. A series is loaded with showBooksCount -1, so all its books are read.
     */
    private Book2 loadItemFromString(int type, String bookString, ArrayList<String> allPaymentKey) throws SQLException {
        Book2 b = null;
        boolean isEmpty = TextUtils.isEmpty(bookString);
        try {
            if (!isEmpty) {
                int id = Integer.parseInt(bookString);
                b = type == 1 ? loadBookById(id, true, false, allPaymentKey, false, false) : type == 2 ? loadSeriesById(id, true, false, allPaymentKey, false, -1) : null;
            }
        } catch (NumberFormatException ignored) {
        }
        return b;
    }

    /**
     * Channel id -1 returns an empty list without a query. Categories come ordered by
     * category_order, and each parent triggers one query for its children.
     */
    public ArrayList<Category> loadCategories(int channelId) throws SQLException {
        ArrayList<Category> list = new ArrayList<>();
        if (channelId != -1) {

            String tableName = "category_new";
            String selection = "category_channel_id =?";
            String[] args = new String[]{String.valueOf(channelId)};
            String orderBy = "category_order";

            Cursor cursor = DatabaseHelper.getInstance().query(tableName, null, selection, args, null, null, orderBy);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int parentId = cursor.getInt(cursor.getColumnIndex("category_id"));
                        int parentBookCount = cursor.getInt(cursor.getColumnIndex("category_book_count"));
                        String parentTitle = cursor.getString(cursor.getColumnIndex("category_name"));
                        int parentOrder = cursor.getInt(cursor.getColumnIndex("category_order"));
                        int parentOpenCount = cursor.getInt(cursor.getColumnIndex("category_open_book_count"));
                        String coverUrl = cursor.getString(cursor.getColumnIndex("category_cover_url"));

                        ArrayList<CategoryChild> childList = loadChildCategories(parentId, channelId);
                        // A category is kept when it has books itself or at least one child. Count
                        // 0 with no children is dropped, while count 0 with two children is kept.
                        if (parentBookCount != 0 || !childList.isEmpty()) {
                            list.add(new Category(parentId, parentTitle, parentBookCount, childList, parentOrder, parentOpenCount, coverUrl, channelId));
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get categories", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }

        }
        return list;
    }

    /**
     * Replaces a channel's top-level categories. An empty list returns before the delete, so the
     * stored categories stay.
     */
    public void saveCategories(ArrayList<Category> list, int channelId) throws SQLException {
        if (!list.isEmpty()) {
            SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
            try {
                // The delete is scoped to this channel, so categories of other channels are
                // untouched.
                database.delete("category_new", "category_channel_id =?", new String[]{String.valueOf(channelId)});

                ContentValues cv = new ContentValues();
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    Category category = list.get(i);
                    cv.clear();
                    cv.put("category_id", category.id);
                    cv.put("category_channel_id", channelId);
                    cv.put("category_name", category.name);
                    cv.put("category_book_count", category.bookCount);
                    cv.put("category_order", category.order);
                    cv.put("category_open_book_count", category.openBookCount);
                    cv.put("category_cover_url", category.coverUrl);

                    database.insert("category_new", "category_id", cv);
                }

            } catch (Exception e) {
                throw new SQLException("fail to put index list", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Replaces the children of one parent within one channel. An empty list returns before the
     * delete and keeps the stored children.
     */
    public void saveChildCategories(ArrayList<CategoryChild> list, int parentId, int channelId) throws SQLException {
        if (!list.isEmpty()) {
            SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
            try {
                database.delete("category_child_new",
                        "category_parent_id =? AND category_channel_id =?",
                        new String[]{String.valueOf(parentId), String.valueOf(channelId)});

                ContentValues cv = new ContentValues();
                for (int i = 0; i < list.size(); i++) {
                    CategoryChild child = list.get(i);
                    cv.clear();
                    cv.put("category_child_id", child.id);
                    cv.put("category_name", child.name);
                    cv.put("category_book_count", child.bookCount);
                    cv.put("category_order", child.order);
                    cv.put("category_open_book_count", child.openBookCount);
                    cv.put("category_parent_id", parentId);
                    cv.put("category_channel_id", channelId);
                    database.insert("category_child_new", "category_child_id", cv);
                }
            } catch (Exception e) {
                throw new SQLException("put category children list error", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Children come ordered by category_order. The parent and channel ids are taken from the
     * arguments, not from the row.
     */
    private ArrayList<CategoryChild> loadChildCategories(int parentId, int channelId) throws SQLException {
        ArrayList<CategoryChild> childList = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().query("category_child_new",
                null, "category_parent_id =? AND category_channel_id =?",
                new String[]{String.valueOf(parentId), String.valueOf(channelId)}, null, null, "category_order");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("category_child_id"));
                    int order = cursor.getInt(cursor.getColumnIndex("category_order"));
                    String title = cursor.getString(cursor.getColumnIndex("category_name"));
                    int bookCount = cursor.getInt(cursor.getColumnIndex("category_book_count"));
                    int openBookCount = cursor.getInt(cursor.getColumnIndex("category_open_book_count"));
                    childList.add(new CategoryChild(id, parentId, title, bookCount, order, openBookCount, channelId));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get child list", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return childList;
    }

    /**
     * Channels at one location, highest channel_order first, with their series loaded without
     * permission checks or purchase info.
     */
    public ArrayList<Channel> loadChannelsByLocation(int location) throws SQLException {
        ArrayList<Channel> channelList = null;
        String tableName = "channel";
        String selection = "channel_location =?";
        String[] args = new String[]{String.valueOf(location)};
        String orderBy = "channel_order DESC ";

        Cursor channelCursor = DatabaseHelper.getInstance().query(tableName, null, selection, args, null, null, orderBy);
        try {
            if (channelCursor != null) {
                channelList = readChannels(channelCursor, false, PurchaseDao.getInstance().getPayedSeriesBookIds(), false);
                channelCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        // readChannels always returns a list, so this is reached only when the query gave no
        // cursor. Callers never receive null.
        if (channelList == null) {
            return new ArrayList<>();
        }
        return channelList;
    }

    /**
     * Same query as loadChannelsByLocation, but series and books are loaded with permission checks
     * and purchase info. It returns an empty list when the query gives no cursor.
     */
    public ArrayList<Channel> loadChannelsWithDetails(int location) throws SQLException {
        ArrayList<Channel> channelList = new ArrayList<>();
        Cursor channelCursor = DatabaseHelper.getInstance().query("channel", null, "channel_location =?", new String[]{String.valueOf(location)}, null, null, "channel_order DESC ");
        try {
            if (channelCursor != null) {
                channelList = readChannels(channelCursor, true, PurchaseDao.getInstance().getPayedSeriesBookIds(), true);
                channelCursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return channelList;
    }

    /**
     * Builds one Channel per row. Non-category channels with an empty series id list are skipped.
     * Null series, cover and category lists are replaced by empty ones, so every Channel gets all
     * three as lists.
     */
    private ArrayList<Channel> readChannels(Cursor channelCursor, boolean checkPermission, ArrayList<String> allPaymentKey, boolean needPurchaseInfo) throws SQLException {
        ArrayList<Channel> channelAllList = new ArrayList<>();
        while (channelCursor.moveToNext()) {
            int channelId = channelCursor.getInt(channelCursor.getColumnIndex("channel_id"));
            String channelTitle = channelCursor.getString(channelCursor.getColumnIndex("channel_name"));
            int channelType = channelCursor.getInt(channelCursor.getColumnIndex("channel_type"));
            int showBooksCount;
            // showBooksCount is passed on for every series in the channel. Types 1 to
            // 3 give 0, so no book rows are read. Type 4 gives 8, which caps each series at eight
            // books. Any other type gives -1, which means no cap.
            switch (channelType) {
                case 1:
                case 2:
                case 3:
                    showBooksCount = 0;
                    break;
                case 4:
                    showBooksCount = 8;
                    break;
                default:
                    showBooksCount = -1;
                    break;
            }

            int channelOrder = channelCursor.getInt(channelCursor.getColumnIndex("channel_order"));
            String seriesString = channelCursor.getString(channelCursor
                    .getColumnIndex("channel_series_id"));
            int location = channelCursor.getInt(channelCursor.getColumnIndex("channel_location"));
            int showType = channelCursor.getInt(channelCursor
                    .getColumnIndex("channel_show_type"));
            int showInClient = channelCursor.getInt(channelCursor.getColumnIndex("channel_show_in_client"));
            String identifier = channelCursor.getString(channelCursor.getColumnIndex("channel_identifier"));
            int pageLineCount = channelCursor.getInt(channelCursor.getColumnIndex("channel_page_line_count"));
            int topSplitPhone = channelCursor.getInt(channelCursor.getColumnIndex("channel_top_split_phone"));
            int topSplitPad = channelCursor.getInt(channelCursor.getColumnIndex("channel_top_split_pad"));
            int topSplitPadLand = channelCursor.getInt(channelCursor.getColumnIndex("channel_top_split_pad_land"));
            String secondTitle = channelCursor.getString(channelCursor.getColumnIndex("channel_second_name"));
            int insideSplitPhone = channelCursor.getInt(channelCursor.getColumnIndex("channel_inside_split_phone"));
            int insideSplitPad = channelCursor.getInt(channelCursor.getColumnIndex("channel_inside_split_pad"));
            int insideSplitPadLand = channelCursor.getInt(channelCursor.getColumnIndex("channel_inside_split_pad_land"));
            int viewCount = channelCursor.getInt(channelCursor.getColumnIndex("view_count"));
            int viewCountStatus = channelCursor.getInt(channelCursor.getColumnIndex("view_count_status"));
            int showStyle = channelCursor.getInt(channelCursor.getColumnIndex("channel_show_style"));
            boolean isEmpty = TextUtils.isEmpty(seriesString);
            // category channels (type 16) carry no series ids
            if (isEmpty && channelType != 16) {
                continue;
            }
            ArrayList<Series> seriesList = null;
            ArrayList<String> covers = null;
            ArrayList<Category> categories = null;
            // Category channels load only categories. Series and covers stay empty for them.
            if (channelType == 16) {
                categories = loadCategories(channelId);
            } else {
                seriesList = loadSeriesByIds(seriesString, checkPermission, allPaymentKey, needPurchaseInfo, showBooksCount);
                covers = loadChannelCovers(channelId);
            }
            if (covers == null) {
                covers = new ArrayList<>();
            }
            if (seriesList == null) {
                seriesList = new ArrayList<>();
            }
            if (categories == null) {
                categories = new ArrayList<>();
            }

            channelAllList.add(new Channel(channelId, channelType, pageLineCount, channelTitle, showType, channelOrder, showInClient,
                    identifier, seriesString, location, seriesList, covers, topSplitPhone, topSplitPad, topSplitPadLand,
                    insideSplitPhone, insideSplitPad, insideSplitPadLand, secondTitle, viewCount, viewCountStatus, showStyle, categories)
            );
        }
        return channelAllList;
    }

    /**
     * Fetches the series in the comma-separated id string with one OR clause from
     * ShelfTasks.buildOrClause. The query has no ORDER BY, so the list is then re-sorted into the
     * order of the id string. An empty string returns an empty list without a query.
     */
    private ArrayList<Series> loadSeriesByIds(String seriesIds, boolean checkPermission, ArrayList<String> allPaymentKey, boolean needPurchaseInfo, int showBooksCount) throws SQLException {
        ArrayList<Series> seriesList = new ArrayList<>();
        if (!TextUtils.isEmpty(seriesIds)) {
            StringBuilder builder = ShelfTasks.buildOrClause(seriesIds, "series_id");
            Cursor seriesCursor = DatabaseHelper.getInstance().query("series", null, builder.toString(), null, null, null, null);
            try {
                if (seriesCursor != null) {
                    while (seriesCursor.moveToNext()) {
                        Series series = readSeries(seriesCursor, checkPermission, false, allPaymentKey, needPurchaseInfo, showBooksCount);
                        seriesList.add(series);
                    }
                    seriesCursor.close();
                    // Sorting runs only when a cursor was returned. Only SQLException is caught
                    // and wrapped here.
                    seriesList = sortSeriesByIds(seriesList, seriesIds);
                }
            } catch (SQLException e) {
                throw new SQLException("fail get series", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return seriesList;
    }

    /**
     * Walks the id string and moves each matching series into a new list, so the result follows
     * the string's order. For example, ids 7,3,5 with rows 3,5,7 give 7,3,5. Ids with no row or
     * that are not numbers are skipped. Series whose id never appears in the string are not
     * returned. Lists of zero or one element come back unchanged.
     */
    private ArrayList<Series> sortSeriesByIds(ArrayList<Series> seriesList, String seriesIds) {
        ArrayList<Series> sortedList = null;
        if (!seriesList.isEmpty() && seriesList.size() > 1 && !TextUtils.isEmpty(seriesIds)) {
            sortedList = new ArrayList<>();
            for (String idStr : seriesIds.split(",")) {
                try {
                    if (!TextUtils.isEmpty(idStr)) {
                        int id = Integer.parseInt(idStr);
                        for (Series series : seriesList) {
                            if (series.id == id) {
                                // The element is removed from the list being iterated and the loop
                                // breaks at once, so the iterator is never advanced after the
                                // change.
                                seriesList.remove(series);
                                sortedList.add(series);
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return sortedList != null ? sortedList : seriesList;
    }

    /**
     * Reading-type series return an empty list, since their content is web links. showBooksCount 0
     * still runs the query but reads no rows. -1 keeps every book, and a positive value keeps at
     * most that many after ordering.
     */
    private ArrayList<Book> loadBooksByIds(String bookIds, boolean checkPermission, boolean hasPermission, ArrayList<String> allPaymentKey,
                                           boolean needPurchaseInfo, int showBooksCount, boolean isReading) throws SQLException {
        ArrayList<Book> bookList = new ArrayList<>();
        if (!isReading && !TextUtils.isEmpty(bookIds)) {
            StringBuilder builder = ShelfTasks.buildOrClause(bookIds, "book_id");
            Cursor bookCursor = DatabaseHelper.getInstance().query("book", null, builder.toString(), null, null, null, null);
            try {
                if (bookCursor != null) {
                    // With a cap of 0 the cursor is closed without reading a row, which is how
                    // types 1 to 3 in readChannels end up with no books.
                    if (showBooksCount != 0) {
                        while (bookCursor.moveToNext()) {
                            // needReadInfo is true for every listed book, so each one also loads
                            // its read progress.
                            bookList.add(readBook(bookCursor, checkPermission, hasPermission, allPaymentKey, needPurchaseInfo, true));
                        }
                    }
                    bookCursor.close();
                    bookList = sortBooksByIds(bookList, bookIds, showBooksCount);
                    trimBooks(showBooksCount, bookList);
                }
            } catch (Exception e) {
                throw new SQLException("fail to get books", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
        }
        return bookList;
    }

    /**
     * Same reordering as sortSeriesByIds, but it stops once showBooksCount books are placed. For
     * example, a cap of 8 with 12 ids stops after the eighth match. parseInt has no catch here, so
     * a non-numeric id throws NumberFormatException, which loadBooksByIds wraps in an
     * SQLException.
     */
    private ArrayList<Book> sortBooksByIds(ArrayList<Book> bookList, String bookIds, int showBooksCount) {
        int count = 0;
        ArrayList<Book> sortedList = null;
        if (!bookList.isEmpty() && bookList.size() > 1 && !TextUtils.isEmpty(bookIds)) {
            sortedList = new ArrayList<>();
            String[] ids = bookIds.split(",");
            for (String idStr : ids) {
                // Ids are parsed one at a time, so the order of the string is kept exactly.
                int id = Integer.parseInt(idStr);
                for (Book book : bookList) {
                    if (book.id == id) {
                        bookList.remove(book);
                        sortedList.add(book);
                        count++;
                        break;
                    }
                }
                // -1 means no cap. count grows only on a match, so ids without a row do not use up
                // the cap.
                if (showBooksCount != -1 && count >= showBooksCount) {
                    break;
                }
            }
        }
        return sortedList != null ? sortedList : bookList;
    }

    /**
     * Removes books from the end until at most showBooksCount remain. For example, 10 books with a
     * cap of 8 loses the last 2. -1 disables trimming.
     */
    private void trimBooks(int showBooksCount, ArrayList<Book> bookList) {
        if (showBooksCount != -1) {
            int size = bookList.size();
            if (size > 0 && size > showBooksCount) {
                int removeCount = size - showBooksCount;
                for (int i = 0; i < removeCount; i++) {
                    bookList.remove(bookList.size() - 1);
                }
            }
        }
    }

    /**
     * Returns null when no row has the id. Otherwise it returns the series with its shelf info
     * from ShelfDao.
     */
    public Series loadSeriesById(int id, boolean checkPermission, boolean hasPermission, ArrayList<String> allPaymentKey,
                                 boolean needPurchaseInfo, int showBooksCount) throws SQLException {
        Series s = null;
        Cursor cursor = DatabaseHelper.getInstance().query("series", null, "series_id =?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    s = readSeries(cursor, checkPermission, hasPermission, allPaymentKey, needPurchaseInfo, showBooksCount);
                    // Shelf info is attached only here, not in readSeries, so series loaded
                    // through channels carry none.
                    s.shelfInfo = ShelfDao.getInstance().getSeriesShelfInfo(s);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            throw new SQLException("fail get series by id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return s;
    }

    /**
     * Maps a series row and loads what hangs off it: period goods tags from PurchaseDao, then
     * books for non-reading types or web links for reading types. A ShelfDao caller within the
     * package also uses this.
     */
    Series readSeries(Cursor seriesCursor, boolean checkPermission, boolean hasPermission, ArrayList<String> allPaymentKey,
                      boolean needPurchaseInfo, int showBooksCount) throws SQLException {
        Series s;
        int seriesId = seriesCursor.getInt(seriesCursor
                .getColumnIndex("series_id"));
        String identifier = seriesCursor.getString(seriesCursor.getColumnIndex("series_identifier"));
        int companyId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_company_id"));
        String companyIdentifier = seriesCursor.getString(seriesCursor.getColumnIndex("series_company_identifier"));
        String seriesName = seriesCursor.getString(seriesCursor
                .getColumnIndex("series_name"));
        int seriesType = seriesCursor.getInt(seriesCursor
                .getColumnIndex("series_type"));
        String seriesCover = seriesCursor.getString(seriesCursor
                .getColumnIndex("series_cover"));
        String seriesBookId = seriesCursor.getString(seriesCursor
                .getColumnIndex("series_book_id"));
        int sellStatus = seriesCursor.getInt(seriesCursor.getColumnIndex("series_sell_status"));
        double currentPrice = seriesCursor.getDouble(seriesCursor.getColumnIndex("series_current_price"));
        double originalPrice = seriesCursor.getDouble(seriesCursor.getColumnIndex("series_original_price"));
        String url = seriesCursor.getString(seriesCursor.getColumnIndex("series_url"));
        String channelCover = seriesCursor.getString(seriesCursor.getColumnIndex("series_channel_cover"));
        String thumb = seriesCursor.getString(seriesCursor.getColumnIndex("series_thumb"));
        long updateTime = seriesCursor.getLong(seriesCursor.getColumnIndex("update_time"));
        String intro = seriesCursor.getString(seriesCursor.getColumnIndex("series_intro"));
        int pageId = seriesCursor.getInt(seriesCursor.getColumnIndex("series_page_id"));
        ArrayList<BookTag> bookTagList = PurchaseDao.getInstance().getPeriodGoodsList(seriesId, 2);

        // When checking is on and no permission was passed in, the series' own tags decide it.
        // That result is then passed to every book, so the books inherit a series-level grant.
        if (checkPermission && !hasPermission) {
            hasPermission = BookPermission.checkTagPermission(bookTagList);
        }
        // The same flag is given to both loaders, which makes exactly one of them query: books for
        // non-reading types, web links for reading types.
        boolean isReading = ProductUtil.isReadingType(seriesType);
        ArrayList<Book> bookList = loadBooksByIds(seriesBookId, checkPermission, hasPermission, allPaymentKey, needPurchaseInfo, showBooksCount, isReading);
        ArrayList<WebUrl> webUrlList = loadWebUrls(isReading, seriesId);

        s = new Series(seriesId, identifier, companyId, companyIdentifier, seriesName, seriesType,
                seriesCover, thumb, sellStatus, currentPrice, originalPrice, url, channelCover,
                seriesBookId, bookList, 0, null, 0, 0, updateTime, intro, pageId, webUrlList, bookTagList, hasPermission);
        // bookIdList is set only when the column is non-empty. Otherwise it stays as the
        // constructor leaves it.
        if (!TextUtils.isEmpty(seriesBookId)) {
            s.bookIdList = PurchaseDao.getInstance().splitIds(seriesBookId);
        }
        return s;
    }

    /**
     * Clears cv and fills every channel column. The same instance is returned so saveChannelList
     * can reuse one object.
     */
    private ContentValues toChannelValues(ContentValues cv, Channel channel) {
        cv.clear();

        cv.put("channel_id", channel.id);
        cv.put("channel_name", channel.name);
        cv.put("channel_show_type", channel.showType);
        cv.put("channel_show_in_client", channel.showInClient);
        cv.put("channel_type", channel.type);
        cv.put("channel_order", channel.order);
        cv.put("channel_series_id", channel.seriesIds);
        cv.put("channel_location", channel.location);
        cv.put("channel_identifier", channel.identifier);
        cv.put("channel_page_line_count", channel.pageLineCount);
        cv.put("channel_top_split_phone", channel.topSplitPhone);
        cv.put("channel_top_split_pad", channel.topSplitPad);
        cv.put("channel_top_split_pad_land", channel.topSplitPadLand);
        cv.put("channel_second_name", channel.secondName);
        cv.put("channel_inside_split_phone", channel.insideSplitPhone);
        cv.put("channel_inside_split_pad", channel.insideSplitPad);
        cv.put("channel_inside_split_pad_land", channel.insideSplitPadLand);
        cv.put("view_count", channel.viewCount);
        cv.put("view_count_status", channel.viewCountStatus);
        cv.put("channel_show_style", channel.showStyle);

        return cv;
    }

    /**
     * Replaces all channels at one location. Rows there are deleted even when the new list is
     * empty, then each channel and its cover list are written on one open handle.
     */
    public void saveChannelList(ArrayList<Channel> channelList, int location) throws SQLException {
        String tableName = "channel";
        String selection = "channel_location =?";

        SQLiteDatabase writableDatabase = DatabaseHelper.getInstance().openDatabase();
        try {
            // The delete runs before the empty check, so an empty list clears the location, unlike
            // saveCategories.
            writableDatabase.delete(tableName, selection, new String[]{String.valueOf(location)});

            if (!channelList.isEmpty()) {
                ContentValues cv = new ContentValues();
                int size = channelList.size();
                for (int i = 0; i < size; i++) {
                    Channel channel = channelList.get(i);
                    cv = toChannelValues(cv, channel);
                    writableDatabase.insert(tableName, "channel_id", cv);
                    // cv is cleared and refilled inside replaceChannelCovers. The next iteration
                    // clears it again in toChannelValues, so no cover column reaches a channel
                    // row.
                    replaceChannelCovers(writableDatabase, cv, channel.id, channel.covers);
                }
            }

        } catch (Exception e) {
            throw new SQLException("fail to put channel list", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes a channel's covers by channel id alone, then inserts the new ones. cover_order
     * stores the list index, so two covers get 0 and 1, and loadChannelCovers sorts on it to
     * restore the order.
     */
    private void replaceChannelCovers(SQLiteDatabase db, ContentValues cv, int channelId, ArrayList<String> covers) {
        db.delete("channel_cover", "channel_id =?", new String[]{String.valueOf(channelId)});
        for (int i = 0; i < covers.size(); i++) {
            String cover = covers.get(i);
            cv.clear();
            cv.put("channel_id", channelId);
            cv.put("series_channel_cover", cover);
            cv.put("cover_order", i);
            db.insert("channel_cover", "channel_id", cv);
        }
    }

    /**
     * Returns the channel's covers ordered by cover_order, or an empty list when none are stored.
     */
    private ArrayList<String> loadChannelCovers(int channelId) throws SQLException {
        ArrayList<String> covers = new ArrayList<>();
        Cursor c = DatabaseHelper.getInstance().query("channel_cover", new String[]{"series_channel_cover"},
                "channel_id =?", new String[]{String.valueOf(channelId)}, null, null, "cover_order");
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    covers.add(c.getString(c.getColumnIndex("series_channel_cover")));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel cover", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return covers;
    }

    /**
     * Issues one delete per id for the current member. It does nothing when no member is logged
     * in.
     */
    public void deleteReadRecords(ArrayList<Integer> bookIds) throws SQLException {
        if (MyApplication.instance.member != null) {
            for (Integer id : bookIds) {
                String[] args = new String[]{String.valueOf(id), String.valueOf(MyApplication.instance.member.id)};
                DatabaseHelper.getInstance().delete("read_record", "book_id =? AND member_id =?", args);
            }
        }
    }

    /**
     * Returns the new shelf row id, or -1 when the item is already on the shelf or any argument is
     * -1. Broadcasts and the statistics record happen only when a row was added.
     */
    public long addShelfRecord(int memberId, int itemId, int type) throws SQLException {
        long rowId = -1;
        // isItemInShelf is called before the -1 checks, so its query runs even when an argument is
        // -1.
        if (ShelfDao.getInstance().isItemInShelf(itemId, type, memberId) == 0
                && memberId != -1 && itemId != -1 && type != -1) {
            rowId = ShelfDao.getInstance().insertShelfItem(memberId, itemId, type);
        }
        if (rowId != -1) {
            if (type == 1) {
                BroadcastHelper.notifyBookAdded(itemId);
            } else {
                BroadcastHelper.notifySeriesAdded(itemId);
            }
            BroadcastHelper.notifyShelfChanged();
            // The statistics record uses the company id from the app info, not the item's own
            // company.
            StatisticsRecorder.recordAddShelf(itemId, MyApplication.instance.appInfo.companyId,
                    type);
        }
        return rowId;
    }

    /**
     * Like addShelfRecord for a book and the current member, but it sends no broadcast and records
     * no statistics. It returns -1 when no member is logged in or the book is already on the
     * shelf.
     */
    public long addBookToShelf(int bookId) throws SQLException {
        return MyApplication.instance.member != null
                && ShelfDao.getInstance().isItemInShelf(bookId, 1, MyApplication.instance.member.id) == 0
                ? ShelfDao.getInstance().insertShelfItem(MyApplication.instance.member.id, bookId, 1) : -1L;
    }

    /**
     * Stores the last page read by the current member and stamps last_read_time with the current
     * clock. It does nothing when no member is logged in.
     */
    public void saveReadRecord(int bookId, int lastPage) throws SQLException {
        if (MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.instance.member.id);
            cv.put("book_id", bookId);
            cv.put("last_page_no", lastPage);
            cv.put("last_read_time", System.currentTimeMillis());
            String[] args = new String[]{String.valueOf(bookId),
                    String.valueOf(MyApplication.instance.member.id)};
            // Delete then insert keeps a single row per book and member, which getLastPageNo
            // depends on.
            DatabaseHelper.getInstance().delete("read_record", "book_id =? AND member_id =?", args);
            DatabaseHelper.getInstance().insert("read_record", "book_id", cv);
        }

    }

    /**
     * A missing series leaves bookIds as the initial empty string, and that string is what reaches
     * splitIds. When several rows matched, the last one read would win.
     */
    public ArrayList<String> getSeriesBookIds(String seriesId) throws SQLException {
        String bookIds = "";
        Cursor c = DatabaseHelper.getInstance().query("series", new String[]{"series_book_id"}, "series_id =?", new String[]{seriesId}, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    bookIds = c.getString(c.getColumnIndex("series_book_id"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get series book id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return PurchaseDao.getInstance().splitIds(bookIds);
    }

    /**
     * Returns null when no book row has the id. The flags are passed unchanged to readBook.
     */
    Book loadBookById(int id, boolean checkPermission, boolean hasPermission, ArrayList<String> allPaymentKey,
                      boolean needPurchaseInfo, boolean needReadInfo) throws SQLException {
        Book b = null;
        Cursor cursor = DatabaseHelper.getInstance().query("book", null, "book_id =?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor != null) {
                // book_id identifies a single row, so this loop normally runs once.
                while (cursor.moveToNext()) {
                    b = readBook(cursor, checkPermission, hasPermission, allPaymentKey, needPurchaseInfo, needReadInfo);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book with payed by id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return b;
    }

    /**
     * Maps a book row. Purchase state comes from CatalogCache only when needPurchaseInfo is set;
     * otherwise both values stay 0.
     */
    Book readBook(Cursor bookCursor, boolean checkPermission, boolean hasPermission, ArrayList<String> allPaymentKey,
                  boolean needPurchaseInfo, boolean needReadInfo) throws SQLException {
        int bookId = bookCursor.getInt(bookCursor.getColumnIndex("book_id"));
        String identifier = bookCursor.getString(bookCursor.getColumnIndex("book_identifier"));
        int companyId = bookCursor.getInt(bookCursor.getColumnIndex("book_company_id"));
        String companyIdentifier = bookCursor.getString(bookCursor.getColumnIndex("book_company_identifier"));
        int bookPage = bookCursor.getInt(bookCursor.getColumnIndex("book_page"));
        String bookTitle = bookCursor.getString(bookCursor.getColumnIndex("book_name"));
        int charge = bookCursor.getInt(bookCursor.getColumnIndex("book_charge"));
        double currentPrice = bookCursor.getDouble(bookCursor.getColumnIndex("book_current_price"));
        double originalPrice = bookCursor.getDouble(bookCursor.getColumnIndex("book_original_price"));
        String bookCover = bookCursor.getString(bookCursor.getColumnIndex("book_cover"));
        String bookAuthor = bookCursor.getString(bookCursor.getColumnIndex("book_author"));
        String copyright = bookCursor.getString(bookCursor.getColumnIndex("book_copyright"));
        String introduction = bookCursor.getString(bookCursor.getColumnIndex("book_intro"));
        long updateTime = bookCursor.getLong(bookCursor.getColumnIndex("update_time"));
        long startTime = bookCursor.getLong(bookCursor.getColumnIndex("discount_start"));
        long endTime = bookCursor.getLong(bookCursor.getColumnIndex("discount_end"));
        double discountPrice = bookCursor.getDouble(bookCursor.getColumnIndex("discount_price"));
        int trialPageId = bookCursor.getInt(bookCursor.getColumnIndex("book_trial_page"));
        int type = bookCursor.getInt(bookCursor.getColumnIndex("book_type"));
        int viewType = bookCursor.getInt(bookCursor.getColumnIndex("book_view_type"));
        int lastPageNo = 1;
        float buyPrice = 1f;
        // Without read info the defaults are page 1 and 1f for buyPrice. With it, index 0 and
        // index 1 of loadReadInfo supply them, and the casts depend on that method storing an
        // Integer and a Float.
        if (needReadInfo) {
            Object[] infoObj = loadReadInfo(bookId, type);
            lastPageNo = (Integer) infoObj[0];
            buyPrice = (Float) infoObj[1];
        }

        int payedStatus = 0;
        int payedCount = 0;
        // getPurchaseInfo's result is read without a null check, so the cache must return an
        // object for every book id asked.
        if (needPurchaseInfo) {
            PurchaseInfo info = CatalogCache.getInstance().getPurchaseInfo(bookId);
            payedStatus = info.payedStatus;
            payedCount = info.payedCount;
        }
        ArrayList<BookTag> bookTagList = PurchaseDao.getInstance().getPeriodGoodsList(bookId, 1);
        // With checking on, BookPermission decides from the inherited flag, the paid key list and
        // the book's own tags. With checking off, hasPermission passes through unchanged.
        boolean permission = checkPermission ? BookPermission.checkBookPermission(bookId, hasPermission, allPaymentKey, bookTagList) : hasPermission;
        return new Book(bookId, identifier, companyId, companyIdentifier,
                bookTitle, bookAuthor, copyright, charge, bookCover,
                currentPrice, originalPrice, introduction, bookPage,
                lastPageNo, payedStatus, payedCount, updateTime,
                startTime, endTime, discountPrice, trialPageId, type,
                buyPrice, viewType, bookTagList, permission);
    }

    /**
     * Full load: permission checked against the paid series and book keys, plus purchase state and
     * read progress.
     */
    public Book getBookWithPayState(int id) throws SQLException {
        return loadBookById(id, true, false, PurchaseDao.getInstance().getPayedSeriesBookIds(), true, true);
    }

    /**
     * Plain load: no permission check, purchase state or read info. The permission flag is false
     * and the page defaults to 1.
     */
    public Book getBookById(int id) throws SQLException {
        return loadBookById(id, false, false, null, false, false);
    }

    /**
     * Deletes all read records of the current member. It does nothing when no member is logged in.
     */
    public void clearReadRecords() throws SQLException {
        if (MyApplication.instance.member != null) {
            DatabaseHelper.getInstance().delete("read_record", "member_id =?",
                    new String[]{String.valueOf(MyApplication.instance.member.id)});
        }
    }

    /**
     * Counts the member's messages with read status 1. markMessageRead sets status 2, which
     * removes a message from this count.
     */
    public int getUnreadMessageCount(int memberId) throws SQLException {
        Cursor cursor = DatabaseHelper.getInstance().query("message", new String[]{"message_id"},
                "member_id =? AND message_read_status =?",
                new String[]{String.valueOf(memberId), String.valueOf(1)}, null, null, null);
        int result = 0;
        try {
            if (cursor != null) {
                result = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get not read message count", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return result;
    }
}
