/*
 * Tests PurchaseDao's local purchase data: Alipay orders and the failed-payment check, periodic
 * plans (BookTag) and their bought state, buy records joined to stored books, and series book ids
 * unlocked by purchases. Each test starts signed in as member 1, and several checks set app.member
 * to null to show that queries then report not bought or return nothing. The builders share the
 * same company and price values, so orders, records and plans line up. The last test seeds raw
 * rows and runs UpgradeManager to check how data changes per starting version.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.helper.UpgradeManager;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PurchaseDaoTest extends AppTestBase {
    /**
     * Expiration carried by order(); the bought plan must report exactly this value as
     * buyExpirationTime.
     */
    private static final long FUTURE = 4_000_000_000L;
    private final PurchaseDao dao = PurchaseDao.getInstance();

    @Before
    public void signIn() {
        // The 7 and "co" given here are the values the builders also pass, so saved rows match the
        // signed-in app.
        app.member = AppDataDaoTest.account(1, 1, "one");
        app.setAppAndCompanyInfo(7, "co", "app", "coin", "speed", "share");
    }

    /**
     * Plan with the given status; all other values are fixed, so the default curPrice is 9.5 and
     * enable starts true, which the plan-list test relies on.
     */
    static BookTag tag(int periodGoodsId, int itemId, int itemType, int status) {
        return new BookTag(periodGoodsId, itemId, itemType, status, 30, 0, 0, 1, 0, 0, 0, 9.5, 19.5, 1, -1, -1, -1, true);
    }

    /**
     * Order for itemId, stored as a string, with order number "no" plus the id; its embedded plan
     * is tag(periodGoodsId, itemId, 1, 0).
     */
    static AlipayOrder order(int itemId, int periodGoodsId, int payStatus) {
        return new AlipayOrder(1, String.valueOf(itemId), periodGoodsId, 0, "name", 7, tag(periodGoodsId, itemId, 1, 0),
                "cover", "author", "cat", "co", 0, payStatus, 9.5, "no" + itemId, 1000L, 1000L, FUTURE, 1,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Buy record bought under plan periodGoodsId with purchase window start..end; the 5L before
     * start is what getBuyRecordLong later reads as "time".
     */
    static BuyRecord record(int id, int type, int memberId, int periodGoodsId, long start, long end) {
        return new BuyRecord(id, "i" + id, 3, "co", 7, type, memberId, 0, "n" + id, 1.0, "c", "a", "cat", 0, null,
                5L, start, end, tag(periodGoodsId, id, type, 0), false);
    }

    /**
     * Reads arguments as column/value pairs and stores each value through String.valueOf; an
     * odd-length list throws on the missing value.
     */
    private static void row(String table, Object... columnsAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            cv.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        DatabaseHelper.getInstance().insert(table, null, cv);
    }

    @Test
    public void alipayOrdersTrackFailedPayments() throws Exception {
        AlipayOrder a = order(5, 7, 0);
        // The same order is saved twice, yet one removeAlipayRecord is enough to clear the failed
        // flag.
        dao.saveAlipay(a);
        dao.saveAlipay(a);
        // payStatus 0 counts as failed; below, status 2 does not and status 3 does.
        assertTrue(dao.hasFailedAlipay(1));
        dao.removeAlipayRecord(a);
        assertFalse(dao.hasFailedAlipay(1));

        dao.saveAlipay(a);
        // removeAlipay, called with the order's 1, 5 and 7 values, clears it as well.
        dao.updateAlipayStatus(a, 2);
        assertFalse(dao.hasFailedAlipay(1));
        dao.updateAlipayStatus(a, 3);
        assertTrue(dao.hasFailedAlipay(1));
        dao.removeAlipay(1, 5, 7, 1);
        assertFalse(dao.hasFailedAlipay(1));

        // a pending (status 1) order of any member is dropped by the check
        AlipayOrder b = order(6, 8, 1);
        b.memberId = 2;
        dao.saveAlipay(b);
        // The result is ignored. The call is there so that member 2's pending order is dropped,
        // and the later change to status 3 then leaves member 2 with no failure.
        dao.hasFailedAlipay(1);
        dao.updateAlipayStatus(b, 3);
        assertFalse(dao.hasFailedAlipay(2));

        // With payStatus 0, b would count as failed; deleteAlipayByMember(2) must remove it while
        // member 1's order a remains.
        b.payStatus = 0;
        dao.saveAlipay(a);
        dao.saveAlipay(b);
        dao.deleteAlipayByMember(2);
        assertFalse(dao.hasFailedAlipay(2));
        assertTrue(dao.hasFailedAlipay(1));
    }

    @Test
    public void purchaseRecordsGrantOnlyWhatWasBought() throws Exception {
        for (int id = 10; id <= 12; id++) {
            // Books 10 to 12 are stored so that each loaded buy record can carry its book, whose
            // id must equal the record's.
            ContentDao.getInstance().saveBook(ShelfTest.book(id));
        }
        // A stored plan nobody bought reads as state 1; after a paid (status 2) order it reads 2
        // and takes the order's FUTURE expiration.
        dao.savePeriodGoods(new ContentValues(), tag(7, 10, 1, 0));
        assertEquals(1, dao.getBuyRecordState(7));
        assertEquals(1, dao.getPeriodGoodsList(10, 1).get(0).buyState);
        assertTrue(dao.loadBuyRecords().isEmpty());

        dao.savePurchaseRecord(order(10, 7, 2));
        dao.savePurchaseRecord(order(10, 7, 2));
        assertEquals(2, dao.getBuyRecordState(7));
        BookTag bought = dao.getPeriodGoodsList(10, 1).get(0);
        assertEquals(2, bought.buyState);
        assertEquals(FUTURE, bought.buyExpirationTime);

        BookContext context = new BookContext(0);
        context.itemId = 11;
        context.itemType = 1;
        // The first call has no plan on the context; the second adds plan 8, which then reads as
        // bought although no plan row 8 was saved.
        dao.saveBookPurchase(context, 0, "author", "cover", "name", "cat");
        context.periodGoods = tag(8, 11, 1, 0);
        dao.saveBookPurchase(context, 0, "author", "cover", "name", "cat");
        // Item 12 is recorded for member 1 and for guest member 100; the guest copy is what
        // deleteGuestPurchase removes below.
        dao.saveBuyRecords(new ArrayList<>(Arrays.asList(record(12, 1, 1, 9, 0, 0), record(12, 1, 100, 9, 0, 0))));

        ArrayList<BuyRecord> records = dao.loadBuyRecords();
        assertEquals(3, records.size());
        for (BuyRecord r : records) {
            assertEquals(r.id, r.book.id);
            // only plan 7 is stored and bought; a record without its plan grants nothing
            assertEquals(r.id == 10, r.hasPermission);
        }
        assertEquals(2, dao.getBuyRecordState(8));

        // Signed out, the same plan reads as not bought and no records load.
        app.member = null;
        assertEquals(1, dao.getBuyRecordState(7));
        assertTrue(dao.loadBuyRecords().isEmpty());

        AppDataDao.getInstance().insertMember(AppDataDaoTest.account(100, 2, "guest"));
        AlipayOrder guestOrder = order(12, 9, 0);
        guestOrder.memberId = 100;
        dao.saveAlipay(guestOrder);
        // The arguments mirror record(12, 1, 100, 9, ...): the guest's "time" is 5 before deletion
        // and 0 after, while member 1's copy still reads 5.
        assertEquals(5L, dao.getBuyRecordLong(1, 12, 100, 9, "time"));
        dao.deleteGuestPurchase(100);
        assertEquals(0L, dao.getBuyRecordLong(1, 12, 100, 9, "time"));
        // deleteGuestPurchase also drops the guest's unpaid order.
        assertFalse(dao.hasFailedAlipay(100));
        assertEquals(5L, dao.getBuyRecordLong(1, 12, 1, 9, "time"));

        // After clearBuyRecords, a member signing in again sees plan 7 as not bought.
        dao.clearBuyRecords();
        app.member = AppDataDaoTest.account(1, 1, "one");
        assertEquals(1, dao.getBuyRecordState(7));
        assertTrue(dao.loadBuyRecords().isEmpty());
    }

    @Test
    public void periodGoodsListReplacesEnabledPlans() throws Exception {
        // Plan 7 is saved twice, and the second save's price 5 replaces 9.5; plans 8 (type 1) and
        // 9 (type 2) follow with status 1.
        dao.savePeriodGoods(new ContentValues(), tag(7, 10, 1, 0));
        BookTag cheaper = tag(7, 10, 1, 0);
        cheaper.curPrice = 5;
        dao.savePeriodGoods(new ContentValues(), cheaper);
        dao.savePeriodGoods(new ContentValues(), tag(8, 10, 1, 1));
        dao.savePeriodGoods(new ContentValues(), tag(9, 10, 2, 1));

        BookTag disabled = tag(6, 10, 1, 2);
        disabled.enable = false;
        // Afterwards, type 1 has plans 6, 7 and 8. Only 8 is enabled; 6 and 8 carry the list's
        // status 2 and price 9.5. Plan 7, absent from the list, keeps status 0 and price 5 but is
        // no longer enabled. Plan 9 of type 2 stays enabled.
        dao.savePeriodGoodsList(new ArrayList<>(Arrays.asList(tag(8, 10, 1, 2), disabled)));
        ArrayList<BookTag> plans = dao.getPeriodGoodsList(10, 1);
        assertEquals(3, plans.size());
        for (BookTag plan : plans) {
            assertEquals(plan.periodGoodsId == 8, plan.enable);
            assertEquals(plan.periodGoodsId == 7 ? 0 : 2, plan.status);
            assertEquals(plan.periodGoodsId == 7 ? 5 : 9.5, plan.curPrice, 0);
        }
        assertTrue(dao.getPeriodGoodsList(10, 2).get(0).enable);
    }

    @Test
    public void payedSeriesBookIdsComeFromValidSeriesPurchases() throws Exception {
        ContentDao content = ContentDao.getInstance();
        // Series 20 holds books 10 and 11, the only ids the purchase check is expected to return.
        content.saveSeries(ShelfTest.series(20, "10,11"), false);
        content.saveSeries(ShelfTest.series(21, "12"), false);
        content.saveSeries(ShelfTest.series(22, "13"), false);
        content.saveSeries(ShelfTest.series(23, "14"), false);
        dao.savePeriodGoods(new ContentValues(), tag(1, 20, 2, 0));
        dao.savePeriodGoods(new ContentValues(), tag(2, 21, 2, 1));
        dao.savePeriodGoods(new ContentValues(), tag(3, 22, 2, 2));
        dao.savePeriodGoods(new ContentValues(), tag(4, 23, 2, 1));
        // The records differ in member (23 belongs to member 2), purchase window and plan status
        // (plan 1 has 0, the others 1 or 2). Only series 20 with a 0..0 window yields ids.
        dao.saveBuyRecords(new ArrayList<>(Arrays.asList(
                record(20, 2, 1, 1, 0, 0),
                record(21, 2, 1, 2, 0, 1000),
                record(22, 2, 1, 3, FUTURE - 1, FUTURE),
                record(23, 2, 2, 4, 0, FUTURE))));
        assertEquals(Arrays.asList("10", "11"), dao.getPayedSeriesBookIds());

        app.member = null;
        assertTrue(dao.getPayedSeriesBookIds().isEmpty());
    }

    @Test
    public void upgradeFrom2160RemovesOldBooksAndResetsPurchases() throws Exception {
        BookDao books = BookDao.getInstance();
        // Raw rows: book 1 of type 1 with a downloaded type-21 file, and book 2 of type 0 with
        // update time 55 and a downloaded type-13 file.
        row("book_info", "book_id", 1, "book_type", 1);
        row("file_info", "file_book_id", 1, "file_type", 21, "file_page_no", 1, "file_download_status", 1);
        row("book_info", "book_id", 2, "book_type", 0, "book_update_time", 55);
        row("file_info", "file_book_id", 2, "file_type", 13, "file_page_no", 1, "file_download_status", 1);
        dao.saveBuyRecords(new ArrayList<>(Collections.singletonList(record(12, 1, 1, 9, 0, 0))));

        // Starting from 2.19.0 leaves books, files and the bought record as they were and stores
        // no upgrade_state.
        UpgradeManager.getInstance().checkVersionUpgrade("2.19.0");
        assertEquals(Collections.singletonList(1), books.getBookIdsByType(1));
        assertEquals(1, books.getFilesByPage(1, 1).size());
        assertEquals(55, books.getBookUpdateTime(2));
        assertTrue(books.isPageFilesDownloaded(2));
        assertEquals(2, dao.getBuyRecordState(9));
        assertFalse(app.getSharedPreferences("init_state", Context.MODE_PRIVATE).contains("upgrade_state"));

        // From 2.16.0, the type-1 book and its file are removed. Book 2 stays, but its update time
        // and download flag reset, plan 9 reads as not bought again, and upgrade_state becomes 1.
        UpgradeManager.getInstance().checkVersionUpgrade("2.16.0");
        assertTrue(books.getBookIdsByType(1).isEmpty());
        assertTrue(books.getFilesByPage(1, 1).isEmpty());
        assertEquals(Collections.singletonList(2), books.getBookIdsByType(0));
        assertEquals(0, books.getBookUpdateTime(2));
        assertFalse(books.isPageFilesDownloaded(2));
        assertEquals(1, dao.getBuyRecordState(9));
        assertEquals(1, app.getSharedPreferences("init_state", Context.MODE_PRIVATE).getInt("upgrade_state", 0));
    }
}
