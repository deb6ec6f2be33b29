package com.bravano.vvportal.permission;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.entity.Book2;
import com.bravano.vvportal.entity.BookTag;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reading permission from period plans and purchases. Permission is computed when items are
 * loaded; nothing here stores it.
 */
public class BookPermission {

    public static BookTag createBookTag(Book2 item, int periodGoodsId) {
        return findBookTag(item, periodGoodsId);
    }

    public static boolean checkTagPermission(ArrayList<BookTag> tags) {
        return isBought(tags);
    }

    /**
     * Permitted when it was passed down (from the series), when the book belongs to a series the
     * member holds, or when one of its own plans is bought and valid now.
     */
    public static boolean checkBookPermission(int bookId, boolean hasPermission, ArrayList<String> payedSeriesBookIds,
                                              ArrayList<BookTag> tags) {
        if (hasPermission) {
            return true;
        }
        if (payedSeriesBookIds != null && payedSeriesBookIds.contains(String.valueOf(bookId))) {
            return true;
        }
        return isBought(tags);
    }

    // Loaded items recompute their permission, so only the signed-in member's screens are told.
    public static void refreshPermissions(int memberId) {
        if (MyApplication.instance.member != null && MyApplication.instance.member.id == memberId) {
            BroadcastHelper.sendPurchaseChanged();
        }
    }

    public static boolean hasPermission(BookTag tag) {
        return tag != null && isBought(tag);
    }

    /**
     * Reloads a book or series source after a purchase and takes over its plans and permission.
     */
    public static void update(Object source) throws SQLException {
        if (!(source instanceof Book2)) {
            return;
        }
        Book2 item = (Book2) source;
        Book2 fresh;
        if (item.type == 1) {
            fresh = ContentDao.getInstance().getBookWithPayState(item.id);
        } else {
            fresh = ContentDao.getInstance().loadSeriesById(item.id, true, false,
                    PurchaseDao.getInstance().getPayedSeriesBookIds(), false, -1);
        }
        if (fresh != null) {
            item.periodGoodsList = fresh.periodGoodsList;
            item.hasPermission = fresh.hasPermission;
        }
    }

    public static boolean isBought(ArrayList<BookTag> tags) {
        for (BookTag tag : tags) {
            if (isBought(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paid and inside its period, as PurchaseDao's buy_record queries count it: status 0 never
     * ends, status 1 runs until the expiration time, status 2 runs from start to expiration.
     */
    public static boolean isBought(BookTag tag) {
        if (tag.buyState != 2) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        switch (tag.status) {
            case 0:
                return true;
            case 1:
                return tag.buyExpirationTime > now;
            case 2:
                return tag.buyStartTime < now && tag.buyExpirationTime > now;
            default:
                return false;
        }
    }

    public static void applyPurchase(Book2 item, BookTag tag) {
        tag.buyState = 2;
        if (isBought(tag)) {
            item.hasPermission = true;
        }
    }

    public static long calcBuyPeriod(long startTime, int days) {
        return startTime + days * 86400L;
    }

    public static BookTag findBookTag(Book2 item, int periodGoodsId) {
        if (item == null) {
            return null;
        }
        for (BookTag tag : item.periodGoodsList) {
            if (tag.periodGoodsId == periodGoodsId) {
                return tag;
            }
        }
        return null;
    }
}
