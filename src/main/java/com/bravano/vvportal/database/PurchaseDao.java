/*
 * Stores and reads purchase data for the signed-in member in local SQLite tables: buy records,
 * period goods (time-limited offers tied to a book or series) and pending alipay orders. Writes
 * use a shared upsert pattern: a fill method loads a reused ContentValues, an existence query
 * keyed on the row's identifying columns picks update or insert, and -1 or empty arguments leave a
 * column unwritten. Reads build BookTag and BuyRecord objects; each period goods row is enriched
 * from buy_record, and each buy record is enriched from ContentDao, CatalogCache and
 * BookPermission. Each query here is followed by closeDatabase in a finally block, and the batch
 * writers call openDatabase before their loops.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.helper.cache.CatalogCache;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Book2;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.permission.BookPermission;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Stateless singleton: it holds no fields, so every call reads the current member and app info
 * from MyApplication at the time of the call.
 */
public class PurchaseDao {
    private PurchaseDao() {
    }

    public static PurchaseDao getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
     * so creation is lazy without any locking in this code.
     */
    private static class InstanceHolder {
        private static final PurchaseDao instance = new PurchaseDao();
    }

    /**
     * Reads one long column, whose name is given by key, from the buy record matched by item id,
     * type, member and period goods. Returns 0 when no row matches or the read throws, so a caller
     * cannot tell a stored 0 from a missing row.
     */
    public long getBuyRecordLong(int type, int buyId, int memberId, int periodGoodsId, String key) {
        Cursor cursor = DatabaseHelper.getInstance().query("buy_record",
                new String[]{key},
                "id =? AND type =? AND member_id =? AND buy_record_period_goods_id =?",
                new String[]{String.valueOf(buyId), String.valueOf(type), String.valueOf(memberId), String.valueOf(periodGoodsId)},
                null, null, null);
        long v = 0;
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // key serves as both the single projected column and the lookup name, so the
                    // column index always resolves to this one column.
                    v = cursor.getLong(cursor.getColumnIndex(key));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return v;
    }


    /**
     * Lists every period goods row for one item; each row passes through readPeriodGoods, which
     * also fills in the current member's purchase times. Any failure is rethrown as SQLException
     * and no partial list is returned.
     */
    ArrayList<BookTag> getPeriodGoodsList(int itemId, int itemType) throws SQLException {
        ArrayList<BookTag> periodGoodsArr = new ArrayList<>();
        try {
            Cursor cursor = DatabaseHelper.getInstance().query("period_goods",
                    null,
                    "period_goods_item_id =? AND period_goods_item_type =?",
                    new String[]{String.valueOf(itemId), String.valueOf(itemType)},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookTag bookTag = readPeriodGoods(cursor);
                    periodGoodsArr.add(bookTag);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get periodGoods", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return periodGoodsArr;
    }

    /**
     * Inverse of the comma joining in getSeriesBookIds. A null or empty string gives an empty
     * list, and "3,5" gives ["3", "5"]. Because String.split drops trailing empty strings, "3,5,"
     * also gives two entries.
     */
    public ArrayList<String> splitIds(String seriesIds) {
        ArrayList<String> arr = new ArrayList<>();
        if (!TextUtils.isEmpty(seriesIds)) {
            Collections.addAll(arr, seriesIds.split(","));
        }
        return arr;
    }

    /**
     * The where clause keys on the same four columns that saveAlipay and updateAlipayStatus use,
     * so these methods all address the same single order row.
     */
    public void removeAlipay(int memberId, int payOrderId, int payOrderPeriodGoodsId, int type) throws SQLException {
        DatabaseHelper.getInstance().delete("alipay",
                "member_id =? AND id =? AND pay_order_period_goods_id =? AND type =?",
                new String[]{String.valueOf(memberId), String.valueOf(payOrderId), String.valueOf(payOrderPeriodGoodsId), String.valueOf(type)});
    }

    /**
     * Upsert keyed on (period_goods_id, item id, item type). values is overwritten by
     * fillPeriodGoodsValues, so a caller's earlier contents are discarded, and one ContentValues
     * can be reused across a loop.
     */
    public void savePeriodGoods(ContentValues values, BookTag bookTag) throws SQLException {
        fillPeriodGoodsValues(values, bookTag);

        // The same period goods id may exist under different items, so the existence check and the
        // update both need all three key columns.
        if (hasPeriodGoods(bookTag.periodGoodsId, bookTag.itemId, bookTag.itemType)) {
            DatabaseHelper.getInstance().update("period_goods", values,
                    "period_goods_id =? AND period_goods_item_id =? AND period_goods_item_type =?",
                    new String[]{String.valueOf(bookTag.periodGoodsId), String.valueOf(bookTag.itemId), String.valueOf(bookTag.itemType)});
        } else {
            DatabaseHelper.getInstance().insert("period_goods", null, values);
        }
    }

    /**
     * Replace semantics: any row with the same four-column key is deleted first, so saving an
     * order twice leaves a single row carrying the latest fields. periodGoods must be non-null, or
     * building the delete arguments throws.
     */
    public void saveAlipay(AlipayOrder order) throws SQLException {
        DatabaseHelper.getInstance().delete("alipay",
                "id =? AND type =? AND pay_order_period_goods_id =? AND member_id =?",
                new String[]{String.valueOf(order.id), String.valueOf(order.type), String.valueOf(order.periodGoods.periodGoodsId), String.valueOf(order.memberId)});
        ContentValues values = new ContentValues();
        values.put("id", order.id);
        values.put("identifier", order.identifier);
        values.put("type", order.type);
        values.put("company_id", order.companyId);
        values.put("company_identifier", order.companyIdentifier);
        values.put("member_id", order.memberId);
        values.put("pay_status", order.payStatus);
        values.put("order_no", order.orderNo);
        values.put("time", order.time);
        values.put("name", order.name);
        values.put("price", order.price);
        values.put("pay_method", order.payMethod);
        values.put("pay_order_period_goods_id", order.periodGoods.periodGoodsId);
        // "id" is passed as the nullColumnHack argument of insert; it is only used when values is
        // empty, which cannot happen here.
        DatabaseHelper.getInstance().insert("alipay", "id", values);
    }

    /**
     * Changes only pay_status. If no row matches the order's four-column key, nothing is written
     * and no error is raised.
     */
    public void updateAlipayStatus(AlipayOrder order, int status) throws SQLException {
        ContentValues v = new ContentValues();
        v.put("pay_status", status);
        DatabaseHelper.getInstance().update("alipay", v,
                "member_id =? AND id =? AND pay_order_period_goods_id =? AND type =?",
                new String[]{String.valueOf(order.memberId), String.valueOf(order.id), String.valueOf(order.periodGoods.periodGoodsId), String.valueOf(order.type)});
    }

    /**
     * Records a purchase for the app's current member and company. An item without periodGoods
     * returns early, because every buy record is keyed by a period goods id.
     */
    public void saveBookPurchase(BookContext bookContext, int greatGrade, String author, String coverPath, String bookName, String categoryName)
            throws SQLException {
        if (bookContext.periodGoods == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The -1 passed for price makes fillBuyRecordValues skip the price column, so an update
        // keeps any stored price.
        fillBuyRecordValues(values, bookContext.itemId, bookContext.itemIdentifier, bookContext.companyId, bookContext.companyIdentifier,
                MyApplication.instance.appInfo.companyId, bookContext.itemType, MyApplication.instance.member.id, greatGrade,
                bookContext.periodGoods.buyTime, bookContext.periodGoods.buyStartTime, bookContext.periodGoods.buyExpirationTime,
                bookName, -1, author, coverPath, categoryName, bookContext.periodGoods.periodGoodsId);
        // The existence check uses bookContext.memberId, while the stored member_id column comes
        // from MyApplication's current member; the two must match for the upsert to find this row
        // on a later save.
        saveBuyRecord(values, bookContext.itemId, bookContext.itemType, bookContext.memberId, bookContext.periodGoods.periodGoodsId);
    }

    /**
     * Syncs the full set of period goods for one item. The item is taken from the first element,
     * so the list is expected to belong to a single item.
     */
    public void savePeriodGoodsList(ArrayList<BookTag> periodGoodsList) {
        if (periodGoodsList.isEmpty()) {
            return;
        }
        BookTag bookTag = periodGoodsList.get(0);
        DatabaseHelper.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            // Step one sets enable to 0 on every row of the item. Step two rewrites each incoming
            // row with its own enable flag, so rows missing from the new list stay disabled
            // instead of being deleted.
            values.put("period_goods_enable", 0);
            DatabaseHelper.getInstance().update("period_goods", values,
                    "period_goods_item_id =? AND period_goods_item_type =?",
                    new String[]{String.valueOf(bookTag.itemId), String.valueOf(bookTag.itemType)});
            for (BookTag periodGoods : periodGoodsList) {
                // The same values object is passed on each iteration; savePeriodGoods clears and
                // refills it, so no column from the previous entry carries over.
                savePeriodGoods(values, periodGoods);
            }
        } catch (Exception e) {
            // Errors are only printed: a failure partway leaves some rows disabled and others
            // rewritten, and the caller is not told.
            e.printStackTrace();
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Turns purchase messages into local buy records. A period goods entry is written only when
     * the message reports buyState 2 and the local table has no record for it yet
     * (getBuyRecordState returns 1). This skips duplicates when the same message is processed
     * again.
     */
    void savePurchaseMessages(ArrayList<Message> messages, int memberId) throws SQLException {
        boolean remoteUp = false;
        ContentValues values = new ContentValues();
        DatabaseHelper.getInstance().openDatabase();
        try {
            for (Message m : messages) {
                if (m.item != null) {

                    // Item type 1 is read as Book; any other type is cast to Series for the cover.
                    // For non-books, author is empty and greatGrade is -1.
                    boolean isThisBook = m.item.type == 1;
                    String author = isThisBook ? ((Book) m.item).author : "";
                    String coverPath = isThisBook ? ((Book) m.item).cover : ((Series) m.item).cover;
                    int greatGrade = isThisBook ? ((Book) m.item).bookType : -1;
                    for (BookTag p : m.item.periodGoodsList) {
                        if (p.buyState == 2 && getBuyRecordState(p.periodGoodsId) == 1) {
                            saveItemPurchase(values, m.memberId, m, author, "", coverPath, greatGrade, p);
                            // A single flag collects the result for the whole batch, so
                            // permissions are refreshed at most once, however many records were
                            // inserted.
                            remoteUp = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new SQLException("insert or update purchase by msg list error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        // The refresh runs after the finally block has closed the database, and it is skipped when
        // the loop throws.
        if (remoteUp) {
            BookPermission.refreshPermissions(memberId);
        }
    }

    /**
     * Reports whether the member has alipay orders with pay_status 3 or 0. It first deletes all
     * rows with pay_status 1; that delete has no member filter, so it affects every member's
     * orders.
     */
    public boolean hasFailedAlipay(int memberId) throws SQLException {
        DatabaseHelper.getInstance().delete("alipay",
                "pay_status =?",
                new String[]{String.valueOf(1)});

        boolean result = false;

        Cursor cursor = DatabaseHelper.getInstance().query("alipay",
                new String[]{"id"},
                "member_id =? AND (pay_status =? OR pay_status =?)",
                new String[]{String.valueOf(memberId), String.valueOf(3), String.valueOf(0)},
                null, null, null);
        try {
            if (cursor != null) {
                // Only the row count is used. For example, two matching rows give getCount() == 2,
                // so the method returns true.
                result = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to delete fail alipay", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return result;
    }

    public void clearBuyRecords() throws SQLException {
        // "1=1" matches every row, so all members' buy records are removed.
        DatabaseHelper.getInstance().delete("buy_record", "1=1", null);
    }

    public void deleteAlipayByMember(int memberId) throws SQLException {
        DatabaseHelper.getInstance().delete("alipay", "member_id =?", new String[]{String.valueOf(memberId)});
    }

    public void removeAlipayRecord(AlipayOrder order) throws SQLException {
        removeAlipay(order.memberId, order.id, order.periodGoods.periodGoodsId, order.type);
    }

    /**
     * Writes each record through the shared upsert. The single values object is cleared by
     * fillBuyRecordValues on each pass, so fields from one record never leak into the next. Each
     * record needs a non-null bookTag.
     */
    public void saveBuyRecords(ArrayList<BuyRecord> records) throws SQLException {
        ContentValues values = new ContentValues();
        for (BuyRecord record : records) {
            fillBuyRecordValues(values, record.id, record.identifier, record.companyId, record.companyIdentifier, record.buyCompanyId,
                    record.type, record.memberId, record.goodsType, record.time, record.startTime, record.expirationTime, record.name,
                    record.price, record.author, record.cover, record.categoryName, record.bookTag.periodGoodsId);
            saveBuyRecord(values, record.id, record.type, record.memberId, record.bookTag.periodGoodsId);
        }
    }

    // 2 when the current member has a buy record for the period goods, otherwise 1
    public int getBuyRecordState(int periodGoodsId) {
        // Defaults to 1, so both a missing cursor and a logged query failure report "no record".
        Cursor cursor = null;
        int remote_state = 1;
        try {
            cursor = DatabaseHelper.getInstance().query("buy_record",
                    new String[]{"buy_record_period_goods_id"},
                    "buy_record_period_goods_id =? AND member_id =?",
                    new String[]{String.valueOf(periodGoodsId), String.valueOf(MyApplication.instance.member.id)},
                    null, null, null);
            if (cursor != null) {
                remote_state = cursor.getCount() != 0 ? 2 : 1;
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return remote_state;
    }

    /**
     * Loads the current member's buy records for this app's company, newest first by time. Without
     * a signed-in member it returns an empty list and runs no query.
     */
    public ArrayList<BuyRecord> loadBuyRecords() throws SQLException {
        ArrayList<BuyRecord> records = new ArrayList<>();
        if (MyApplication.instance.member == null) {
            return records;
        }
        Cursor cursor = null;
        String[] args = new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(MyApplication.instance.appInfo.companyId)};
        cursor = DatabaseHelper.getInstance().query("buy_record",
                null,
                "member_id =? AND buy_company_id =?",
                args,
                null, null, "time DESC ");

        // The set of book ids in paid series is computed once and handed to every readBuyRecord
        // call, instead of being requeried for each row.
        final ArrayList<String> payedSeriesIdArr = getPayedSeriesBookIds();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BuyRecord r = readBuyRecord(cursor, payedSeriesIdArr);
                    records.add(r);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get purchase", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return records;
    }

    /**
     * Upsert of a completed order into buy_record. hasPurchase checks four key columns, but the
     * update also filters on buy_company_id. A row that exists with another company is therefore
     * found, but not updated.
     */
    public void savePurchaseRecord(AlipayOrder order) throws SQLException {
        ContentValues values = new ContentValues();
        fillPurchaseValues(values, order);

        if (hasPurchase(order)) {
            DatabaseHelper.getInstance().update("buy_record", values,
                    "id =? AND type =? AND member_id =? AND buy_record_period_goods_id =? AND buy_company_id =?",
                    new String[]{String.valueOf(order.id), String.valueOf(order.type), String.valueOf(order.memberId),
                            String.valueOf(order.periodGoods.periodGoodsId), String.valueOf(order.companyId)});
        } else {
            DatabaseHelper.getInstance().insert("buy_record", "id", values);
        }
    }

    /**
     * Builds a BookTag from the current cursor row and then overlays the current member's purchase
     * state from buy_record. Every call therefore also queries the database. The cursor must be
     * positioned on a row that contains all the period_goods columns read here.
     */
    private BookTag readPeriodGoods(Cursor cursor) {
        int goodsId = cursor.getInt(cursor.getColumnIndex("period_goods_id"));
        int goodsItemId = cursor.getInt(cursor.getColumnIndex("period_goods_item_id"));
        int goodsItemType = cursor.getInt(cursor.getColumnIndex("period_goods_item_type"));
        int status = cursor.getInt(cursor.getColumnIndex("period_goods_status"));
        int goodsDay = cursor.getInt(cursor.getColumnIndex("period_goods_days"));
        long startTime = cursor.getLong(cursor.getColumnIndex("period_goods_start"));
        long endTime = cursor.getLong(cursor.getColumnIndex("period_goods_end"));
        int isActive = cursor.getInt(cursor.getColumnIndex("period_goods_is_active"));
        long discountStartTime = cursor.getLong(cursor.getColumnIndex("period_goods_discount_start"));
        long discountEndTime = cursor.getLong(cursor.getColumnIndex("period_goods_discount_end"));
        double discountPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_discount_price"));
        double curPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_cur_price"));
        double oriPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_ori_price"));
        // The enable flag is stored as an integer, and only the value 1 counts as enabled.
        boolean enable = cursor.getInt(cursor.getColumnIndex("period_goods_enable")) == 1;

        BookTag p = new BookTag(goodsId,
                goodsItemId,
                goodsItemType,
                status,
                goodsDay,
                startTime,
                endTime,
                isActive,
                discountStartTime,
                discountEndTime,
                discountPrice,
                curPrice,
                oriPrice, 1, -1, -1, -1, enable);

        loadRecordTimes(p);

        return p;
    }

    /**
     * Assembles a BuyRecord from one buy_record row. It also loads the related book or series, its
     * goods type item id, the matching period goods and the permission derived from that period
     * goods, so each row causes several extra queries.
     */
    private BuyRecord readBuyRecord(Cursor cursor, ArrayList<String> seriesIds) throws SQLException {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
        String companyIdentifier = cursor.getString(cursor.getColumnIndex("company_identifier"));
        int buyCompanyId = cursor.getInt(cursor.getColumnIndex("buy_company_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int memberId = cursor.getInt(cursor.getColumnIndex("member_id"));
        int goodsType = cursor.getInt(cursor.getColumnIndex("goods_type"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        double money = cursor.getDouble(cursor.getColumnIndex("price"));
        String author = cursor.getString(cursor.getColumnIndex("author"));
        String coverPath = cursor.getString(cursor.getColumnIndex("cover"));
        String category = cursor.getString(cursor.getColumnIndex("category_name"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long endTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));
        int periodGoodsId = cursor.getInt(cursor.getColumnIndex("buy_record_period_goods_id"));

        Book2 book = loadBook(id, type, seriesIds);
        int goodsTypeItemId = resolveGoodsType(id, type);

        // loadBook returns null for types other than 1 and 2, so the goods type id is attached
        // only when a book object exists.
        if (book != null) {
            book.goodsTypeItemId = goodsTypeItemId;
        }

        // This can be null when no period_goods row has this id. The result is passed to
        // BookPermission.hasPermission as it is.
        BookTag period = findPeriodGoods(periodGoodsId);

        boolean hasPermission = BookPermission.hasPermission(period);

        BuyRecord r = new BuyRecord(
                id,
                identifier,
                companyId,
                companyIdentifier,
                buyCompanyId,
                type,
                memberId,
                goodsType,
                name,
                money,
                coverPath,
                author,
                category,
                goodsTypeItemId,
                book,
                time,
                startTime,
                endTime,
                period,
                hasPermission);

        return r;
    }

    /**
     * Existence check on the three-column period goods key; errors are printed and reported as
     * "not found", which makes savePeriodGoods fall back to insert.
     */
    private boolean hasPeriodGoods(int id, int goodsId, int type) {
        Cursor cursor = DatabaseHelper.getInstance().query("period_goods",
                new String[]{"period_goods_id"},
                "period_goods_id =? AND period_goods_item_id =? AND period_goods_item_type =?",
                new String[]{String.valueOf(id), String.valueOf(goodsId), String.valueOf(type)},
                null, null, null);
        boolean isExist = false;
        try {
            if (cursor != null) {
                isExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return isExist;
    }

    /**
     * Type 1 loads a book and type 2 loads a series, both through ContentDao with the paid-series
     * id list. Any other type yields null.
     */
    private Book2 loadBook(int id, int type, ArrayList<String> seriesIds) throws SQLException {
        Book2 book = null;
        if (type == 1) {
            book = ContentDao.getInstance().loadBookById(id, true, false, seriesIds, true, false);
        } else if (type == 2) {
            book = ContentDao.getInstance().loadSeriesById(id, true, false, seriesIds, true, -1);
        }
        return book;
    }

    /**
     * Type 1 reads the value from the cached book info. Every other type is treated as a series
     * and uses element 0 of the array returned by ShelfDao.computeSeriesProgress.
     */
    private int resolveGoodsType(int id, int type) throws SQLException {
        int goodsTypeItemId;
        if (type == 1) {
            goodsTypeItemId = CatalogCache.getInstance().getBookInfo(id).goodsTypeItemId;
        } else {
            Series series = ContentDao.getInstance().loadSeriesById(id, false, false, null, true, -1);
            goodsTypeItemId = ShelfDao.getInstance().computeSeriesProgress(series, -1)[0];
        }
        return goodsTypeItemId;
    }

    /**
     * Looks up period goods by id alone. If several items share the id, the loop overwrites
     * bookTag, so the last row returned wins. When there is no row, the result is null.
     */
    private BookTag findPeriodGoods(int periodGoodsId) {
        BookTag bookTag = null;
        Cursor cursor = DatabaseHelper.getInstance().query("period_goods", null,
                "period_goods_id =?", new String[]{String.valueOf(periodGoodsId)},
                null, null, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookTag = readPeriodGoods(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bookTag;
    }

    /**
     * Clears v first, so the result always has exactly these fourteen columns and any reused
     * ContentValues starts clean.
     */
    private void fillPeriodGoodsValues(ContentValues v, BookTag p) {
        v.clear();
        v.put("period_goods_id", p.periodGoodsId);
        v.put("period_goods_item_id", p.itemId);
        v.put("period_goods_item_type", p.itemType);
        v.put("period_goods_status", p.status);
        v.put("period_goods_start", p.startTime);
        v.put("period_goods_end", p.endTime);
        v.put("period_goods_is_active", p.isActive);
        v.put("period_goods_enable", p.enable);
        v.put("period_goods_days", p.days);
        v.put("period_goods_cur_price", p.curPrice);
        v.put("period_goods_ori_price", p.oriPrice);
        v.put("period_goods_discount_start", p.discountStartTime);
        v.put("period_goods_discount_end", p.discountEndTime);
        v.put("period_goods_discount_price", p.discountPrice);
    }

    /**
     * Marks p as bought (buyState 2) and copies the first matching buy record's time, start and
     * expiration. Without a signed-in member, or with no matching record, p keeps the values given
     * by its constructor.
     */
    private void loadRecordTimes(BookTag p) {
        if (MyApplication.instance.member == null) {
            return;
        }
        Cursor recordCursor = null;
        try {
            recordCursor = DatabaseHelper.getInstance().query("buy_record",
                    new String[]{"time", "start_time", "expiration_time"},
                    "buy_record_period_goods_id =? AND member_id =?",
                    new String[]{String.valueOf(p.periodGoodsId), String.valueOf(MyApplication.instance.member.id)}, null, null, null);

            if (recordCursor != null) {
                if (recordCursor.moveToNext()) {
                    p.buyState = 2;

                    p.buyTime = recordCursor.getLong(recordCursor.getColumnIndex("time"));
                    p.buyStartTime = recordCursor.getLong(recordCursor.getColumnIndex("start_time"));
                    p.buyExpirationTime = recordCursor.getLong(recordCursor.getColumnIndex("expiration_time"));
                }
                recordCursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Existence check on the four-column buy record key shared by saveBuyRecord and hasPurchase.
     * Unlike the period goods check, a failure here is rethrown as SQLException rather than read
     * as "not found".
     */
    private boolean hasBuyRecord(int buyId, int bookType, int memberId, int periodGoodsId) throws SQLException {
        boolean isExist = false;
        Cursor cursor = DatabaseHelper.getInstance().query("buy_record",
                new String[]{"id"},
                "id =? AND type =? AND member_id =? AND buy_record_period_goods_id =?",
                new String[]{String.valueOf(buyId), String.valueOf(bookType), String.valueOf(memberId), String.valueOf(periodGoodsId)},
                null, null, null);
        try {
            if (cursor != null) {
                isExist = cursor.getCount() != 0;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail purchase is exist", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return isExist;
    }

    private boolean hasPurchase(AlipayOrder order) throws SQLException {
        return hasBuyRecord(order.id, order.type, order.memberId, order.periodGoods.periodGoodsId);
    }

    /**
     * Gathers the book ids of the given series into one comma-joined string without duplicates.
     * For example, series rows with book ids "3", "5" and "3" produce "3,5". Empty book ids are
     * skipped.
     */
    private String getSeriesBookIds(ArrayList<Integer> ids) throws SQLException {

        StringBuilder sb = new StringBuilder();
        final ArrayList<String> idArr = new ArrayList<>();
        // The database handle is opened once and reused for every series query in the loop, then
        // closed a single time in finally.
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase();
        try {
            for (Integer id : ids) {
                Cursor cursor = db.query("series",
                        new String[]{"series_book_id"},
                        "series_id =?",
                        new String[]{String.valueOf(id)},
                        null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String bookId = cursor.getString(cursor.getColumnIndex("series_book_id"));
                        // idArr only tracks what was already appended. The contains check is
                        // linear, which is fine for small id lists.
                        if (!TextUtils.isEmpty(bookId) && !idArr.contains(bookId)) {
                            idArr.add(bookId);
                            sb.append(bookId).append(",");
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            throw new SQLException("fail to get payed series book id str", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        // Removes the trailing comma left by the loop; with no ids the string stays empty, and
        // splitIds turns that into an empty list.
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Type 2 selects the member's series purchases. Their series ids become a deduplicated list of
     * book ids. Duplicate series ids from queryPurchasedIds do no harm here, because book ids are
     * deduplicated downstream.
     */
    public ArrayList<String> getPayedSeriesBookIds() throws SQLException {
        ArrayList<Integer> ids = queryPurchasedIds(2);
        return splitIds(getSeriesBookIds(ids));
    }

    /**
     * Builds buy record values from a message item and one of its period goods, then upserts them.
     * buy_company_id is passed as -1, so that column is not written. The purchase times come from
     * the period goods.
     */
    private void saveItemPurchase(ContentValues v, int memberId, Message m, String author, String categoryName, String coverPath, int greatGrade, BookTag periodGoods) throws SQLException {
        fillBuyRecordValues(v,
                m.item.id,
                m.item.identifier,
                m.item.companyId,
                m.item.companyIdentifier,
                -1,
                m.item.type,
                m.memberId,
                greatGrade,
                periodGoods.buyTime,
                periodGoods.buyStartTime,
                periodGoods.buyExpirationTime,
                m.item.name,
                m.item.currentPrice,
                author,
                coverPath,
                categoryName,
                periodGoods.periodGoodsId);

        saveBuyRecord(v, m.item.id, m.item.type, memberId, periodGoods.periodGoodsId);
    }

    /**
     * Upsert keyed on (id, type, period goods id, member id). v must already hold the full row,
     * because the same values are used for both the update and the insert.
     */
    private void saveBuyRecord(ContentValues v, int buyId, int bookType, int memberId, int periodGoodsId) throws SQLException {
        if (hasBuyRecord(buyId, bookType, memberId, periodGoodsId)) {
            DatabaseHelper.getInstance().update("buy_record", v,
                    "id =? AND type =? AND buy_record_period_goods_id =? AND member_id =?",
                    new String[]{String.valueOf(buyId), String.valueOf(bookType), String.valueOf(periodGoodsId), String.valueOf(memberId)});
        } else {
            DatabaseHelper.getInstance().insert("buy_record", "id", v);
        }
    }

    /**
     * The order's companyId fills both company_id and buy_company_id, so a purchase saved from an
     * order always counts as bought under its own company.
     */
    private void fillPurchaseValues(ContentValues v, AlipayOrder order) {
        fillBuyRecordValues(v,
                order.id,
                order.identifier,
                order.companyId,
                order.companyIdentifier,
                order.companyId,
                order.type,
                order.memberId,
                order.goodsType,
                order.time,
                order.startTime,
                order.expirationTime,
                order.name,
                order.price,
                order.author,
                order.cover,
                order.categoryName,
                order.periodGoods.periodGoodsId);
    }

    /**
     * Shared row builder for buy_record. Clearing first lets callers reuse one ContentValues
     * across a loop. A -1 number or an empty string means "not provided" and is left out; an
     * update then keeps the stored column, while an insert leaves it to the table default. The
     * identifying columns (id, type, member, goods type and period goods id) are always written.
     */
    private void fillBuyRecordValues(ContentValues v,
                                     int buy_id,
                                     String identifier,
                                     int company_id,
                                     String company_identifier,
                                     int buy_company_id,
                                     int type,
                                     int member_id,
                                     int goods_type,
                                     long buy_time,
                                     long startTime,
                                     long endTime,
                                     String name,
                                     double price,
                                     String author,
                                     String coverPath,
                                     String categoryName,
                                     int periodGoodsId) {
        v.clear();

        v.put("id", buy_id);
        v.put("identifier", identifier);
        v.put("company_id", company_id);
        v.put("company_identifier", company_identifier);
        // A stored buy_company_id is required for loadBuyRecords to list the row, because that
        // query filters on it. Callers passing -1 rely on a value already stored by another path.
        if (buy_company_id != -1) {
            v.put("buy_company_id", buy_company_id);
        }

        v.put("type", type);
        v.put("member_id", member_id);
        v.put("goods_type", goods_type);

        if (!TextUtils.isEmpty(name))
            v.put("name", name);

        if (price != -1)
            v.put("price", price);

        if (!TextUtils.isEmpty(author)) {
            v.put("author", author);
        }

        if (!TextUtils.isEmpty(coverPath)) {
            v.put("cover", coverPath);
        }

        if (!TextUtils.isEmpty(categoryName)) {
            v.put("category_name", categoryName);
        }

        if (buy_time != -1) {
            v.put("time", buy_time);
        }
        if (startTime != -1) {
            v.put("start_time", startTime);
        }
        if (endTime != -1) {
            v.put("expiration_time", endTime);
        }
        v.put("buy_record_period_goods_id", periodGoodsId);
    }

    /**
     * Collects the ids of the member's buy records of the given type whose period goods are
     * currently valid. Valid means: status 2 within the record's start and expiration window,
     * status 1 before expiration, or status 0 with no time limit. An id can appear more than once
     * when it matches several period goods rows.
     */
    private ArrayList<Integer> queryPurchasedIds(int type) {
        ArrayList<Integer> idArr = new ArrayList<>();
        // Timestamps are compared in seconds. For example, 5,000,123 ms becomes ts 5000, and
        // status 2 rows then need start_time < 5000 < expiration_time.
        long ts = System.currentTimeMillis() / 1000;
        // All three queries run on this one handle, and it is closed once in finally. The member
        // must be signed in, because member.id is read without a null check.
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT br.id FROM buy_record AS br INNER JOIN period_goods AS pg "
                            + "ON br.buy_record_period_goods_id = pg.period_goods_id "
                            + "WHERE br.member_id =? AND br.type =? AND "
                            + "pg.period_goods_status =?" + " AND "
                            + "br.start_time <?" + " AND "
                            + "br.expiration_time >?",
                    new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(type), String.valueOf(2), String.valueOf(ts), String.valueOf(ts)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                    idArr.add(bookId);
                }
                cursor.close();
            }

            cursor = db.rawQuery("SELECT br.id FROM buy_record AS br INNER JOIN period_goods AS pg "
                            + "ON br.buy_record_period_goods_id = pg.period_goods_id "
                            + "WHERE br.member_id =? AND br.type =? AND "
                            + "pg.period_goods_status =?" + " AND "
                            + "br.expiration_time >?",
                    new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(type), String.valueOf(1), String.valueOf(ts)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                    idArr.add(bookId);
                }
                cursor.close();
            }

            cursor = db.rawQuery("SELECT br.id FROM buy_record AS br INNER JOIN period_goods AS pg "
                            + "ON br.buy_record_period_goods_id = pg.period_goods_id "
                            + "WHERE br.member_id =? AND br.type =? AND "
                            + "pg.period_goods_status =?",
                    new String[]{String.valueOf(MyApplication.instance.member.id), String.valueOf(type), String.valueOf(0)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                    idArr.add(bookId);
                }
                cursor.close();
            }


        } catch (Exception e) {
            // Any failure is logged, and the ids collected so far are returned, so callers may get
            // a partial list instead of an exception.
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        return idArr;

    }

    /**
     * Removes the buy records and alipay orders of the member whose member_type is 2. Only the
     * first such member found is used. The id comes from the member table, and -1 means no match,
     * in which case nothing is deleted.
     */
    public void deleteGuestPurchase(int memberId) throws SQLException {
        int id = -1;
        Cursor cursor = DatabaseHelper.getInstance().query("member", new String[]{"member_id"},
                "member_type =?", new String[]{String.valueOf(2)},
                null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex("member_id"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            // The lookup error is logged before this new SQLException is thrown, because the
            // exception does not carry the original cause.
            throw new SQLException("delete guest purchase error");
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        if (id != -1) {
            DatabaseHelper.getInstance().delete("buy_record", "member_id =?", new String[]{String.valueOf(id)});
            deleteAlipayByMember(id);
        }
    }

    /**
     * Once the server's buy records are saved, the member's local alipay orders that a buy record
     * now covers (same item, type and period goods) are settled, so their rows are dropped.
     */
    public void markBuyRecordsSynced(int memberId) throws SQLException {
        // The correlated subquery compares each alipay row with buy_record on member, item id,
        // type and period goods. The order's pay_order_period_goods_id must equal the record's
        // buy_record_period_goods_id.
        DatabaseHelper.getInstance().delete("alipay",
                "member_id =? AND EXISTS (SELECT 1 FROM buy_record AS br WHERE br.member_id = alipay.member_id"
                        + " AND br.id = alipay.id AND br.type = alipay.type"
                        + " AND br.buy_record_period_goods_id = alipay.pay_order_period_goods_id)",
                new String[]{String.valueOf(memberId)});
    }
}
