package com.bravano.vvportal.helper.cache;

import android.database.Cursor;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PurchaseInfo;

import java.sql.SQLException;

/**
 * Book data and the signed-in member's purchase state of a book, read from the database on each
 * call.
 */
public class CatalogCache {
    private static final CatalogCache INSTANCE = new CatalogCache();

    private CatalogCache() {
    }

    public static CatalogCache getInstance() {
        return INSTANCE;
    }

    /**
     * payedCount is the number of the member's buy records of the book (with their plan); payedStatus is 1 when one
     * of them is valid now (same period rules as PurchaseDao's buy_record queries), otherwise 0.
     */
    public PurchaseInfo getPurchaseInfo(int bookId) throws SQLException {
        PurchaseInfo info = new PurchaseInfo();
        if (MyApplication.instance.member == null) {
            return info;
        }
        long now = System.currentTimeMillis() / 1000;
        Cursor cursor = DatabaseHelper.getInstance().rawQuery("SELECT br.start_time, br.expiration_time, "
                        + "pg.period_goods_status FROM buy_record AS br INNER JOIN period_goods AS pg "
                        + "ON br.buy_record_period_goods_id = pg.period_goods_id "
                        + "AND pg.period_goods_item_id = br.id AND pg.period_goods_item_type = br.type "
                        + "WHERE br.id =? AND br.type =? AND br.member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(1), String.valueOf(MyApplication.instance.member.id)});
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    info.payedCount++;
                    long start = cursor.getLong(0);
                    long end = cursor.getLong(1);
                    int status = cursor.getInt(2);
                    if (status == 0 || status == 1 && end > now || status == 2 && start < now && end > now) {
                        info.payedStatus = 1;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get purchase info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return info;
    }

    /**
     * A book that is not stored here (a buy record can come before its book) gives a Book with only
     * its id set, so goodsTypeItemId is 0.
     */
    public Book getBookInfo(int bookId) throws SQLException {
        Book book = ContentDao.getInstance().getBookById(bookId);
        if (book == null) {
            book = new Book(bookId, null, 0, null, null, null, null, 0, null, 0, 0, null, 0, 0, 0, 0, 0L,
                    0L, 0L, 0, 0, 0, 0f, 0, null, false);
        }
        return book;
    }
}
