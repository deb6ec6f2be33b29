/*
 * Checks QR-code handling from a scanned string through to the saved purchase. The static helpers
 * set up a signed-in member of company 3, store a book with one period plan through the server
 * parser, and build the plan and purchase a paid scan leaves. The tests use them to parse a code,
 * run the load and check the broadcast, the buy record and the book's permission. Further tests
 * cover missing or offline items, scanner sizes on a phone and a pad, and purchase reset on
 * upgrade.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.network.ServerResponseParser;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

public class QrCodeHelperTest extends AppTestBase {

    /** Company 3 from the stored client setting, member 9 signed in. */
    public static void signIn(MyApplication app) throws Exception {
        // The setting is saved and then loaded back, so the app takes company 3 from storage. The
        // lookups later in these tests use that company and member 9.
        AppDataDao.getInstance().saveClientSetting(1, "app", 3, "co3", "coin", "", "");
        AppDataDao.getInstance().loadClientSetting();
        app.member = new AccountEntity(9, 1, 1, 0, 0, "m9", "t", "n", "a", "", "", "", 1, 1, 0);
    }

    /** A book as the server sends it, with one period plan (server item type 7 = book). */
    public static void saveBook(int bookId, int planId, int planStatus) throws Exception {
        // The update JSON is built by concatenation, so saveBook(12, 5, 1) stores book 12, named
        // B12, with a single active plan 5 whose use_period_status is 1.
        ServerResponseParser.parseBookUpdate("{\"status\":1,\"book\":[{\"book_id\":" + bookId
                + ",\"book_name\":\"B" + bookId + "\",\"company_id\":3,\"book_type\":0,\"period_e_book\":[{\"id\":"
                + planId + ",\"item_id\":" + bookId + ",\"item_type\":7,\"use_period_status\":" + planStatus
                + ",\"is_active\":1}]}]}");
    }

    /** The plan as a paid buy-status answer leaves it on the scan context: bought at start, running to end. */
    public static BookTag paidPlan(int planId, int planStatus, long start, long end) {
        return new BookTag(planId, 0, 0, planStatus, 30, 0, 0, 1, -1, -1, -1, -1, -1, 2, start, start, end, false);
    }

    /** The purchase a paid scan of the item saves for the member. */
    public static void savePurchase(int itemId, int itemType, int planId, int planStatus, long start, long end) throws Exception {
        // The code holds only itemid and itemtype. The plan is set on the parsed context before
        // the purchase is saved.
        BookContext context = QrCodeHelper.parseQrCode("vv://host?itemid=" + itemId + "?itemtype=" + itemType, 1);
        context.periodGoods = paidPlan(planId, planStatus, start, end);
        PurchaseDao.getInstance().saveBookPurchase(context, 0, "", "", "B", "");
    }

    @Test
    public void scanLoadsTheItemAndSavesThePurchaseForTheMember() throws Exception {
        signIn(app);
        saveBook(12, 5, 1);
        listen("qr_worker_success", "qr_worker_fail");

        BookContext entity = QrCodeHelper.parseQrCode("vv://host?itemid=12?itemtype=7?compyid=3?code=AB", 1);
        assertEquals(12, entity.itemId);
        assertEquals(1, entity.itemType);
        assertEquals(3, entity.companyId);
        assertEquals("AB", entity.code);
        assertNull(QrCodeHelper.parseQrCode("itemid=12?itemtype=1", 1));
        assertFalse(ContentDao.getInstance().getBookWithPayState(12).hasPermission);

        long now = System.currentTimeMillis() / 1000;
        // The plan runs from a minute ago to a day ahead. Its end, now + 86400, is what the buy
        // record must keep as expiration_time.
        entity.periodGoods = paidPlan(5, 1, now - 60, now + 86400);
        QrCodeHelper.loadQrEntityAsync(entity, true);

        // One success broadcast is expected, carrying the scanned context and book B12 as extras.
        assertEquals(Collections.singletonList("qr_worker_success"), broadcasts());
        Intent intent = received.get(0);
        assertEquals(12, ((BookContext) intent.getSerializableExtra("bundle_key_qr_entity")).itemId);
        assertEquals("B12", ((Book) intent.getSerializableExtra("bundle_key_qr_data")).name);
        assertEquals(2, PurchaseDao.getInstance().getBuyRecordState(5));
        assertEquals(now + 86400, PurchaseDao.getInstance().getBuyRecordLong(1, 12, 9, 5, "expiration_time"));
        assertTrue(ContentDao.getInstance().getBookWithPayState(12).hasPermission);
    }

    @Test
    public void scanOfAMissingItemOpensEmptyOrFailsOffline() throws Exception {
        signIn(app);
        listen("qr_worker_success", "qr_worker_fail");
        // Open types 3 and 4 resolve a missing item anyway: success without a book.
        BookContext shown = QrCodeHelper.parseQrCode("vv://host?itemid=40?itemtype=1?opentype=3", 1);
        QrCodeHelper.loadQrEntityAsync(shown, true);
        assertEquals(Collections.singletonList("qr_worker_success"), broadcasts());
        // Item 40 was never saved, yet open type 3 gives success with no book extra.
        assertNull(received.get(0).getSerializableExtra("bundle_key_qr_data"));

        // With no active network, the next load fails; its code has no open type to resolve
        // missing item 41.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        QrCodeHelper.loadQrEntityAsync(QrCodeHelper.parseQrCode("vv://host?itemid=41?itemtype=1", 1), false);
        assertEquals(Arrays.asList("qr_worker_success", "qr_worker_fail"), broadcasts());
        // The fail broadcast puts Integer.MIN_VALUE under the same data key, in place of a book.
        assertEquals(Integer.MIN_VALUE, received.get(1).getIntExtra("bundle_key_qr_data", 0));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void scannerLayoutOnAPhone() {
        // At xhdpi one dp is 2 px, so the 360 x 640 dp screen measures 720 x 1280 px.
        assertEquals(new Point(720, 1280), QrCodeHelper.getScreenSize(app));
        // 240dp frame; it fits when the screen holds 48 + 240 + 80 + 3 * 16 dp = 832 px
        assertEquals(480, QrCodeHelper.getScanFrameHeight(832));
        // One pixel short of 832, the frame shrinks from 480 to 315 px.
        assertEquals(315, QrCodeHelper.getScanFrameHeight(831));
        // The frame is centred across the width: (720 - 480) / 2 = 120.
        assertEquals(120, QrCodeHelper.getCenterOffset(720, 480));
        // Centring in the height alone would give (1280 - 480) / 2 = 400. The margins 100 and 60
        // bring it to 380.
        assertEquals(380, QrCodeHelper.getCenterOffsetWithMargin(1280, 480, 100, 60));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void scannerFrameOnAPadTakesHalfASmallScreen() {
        // Here the 416 dp total is reached at 416 px and the frame is 240 px, so one dp is one
        // pixel. At 415 px the frame drops to 207.
        assertEquals(240, QrCodeHelper.getScanFrameHeight(416));
        assertEquals(207, QrCodeHelper.getScanFrameHeight(415));
    }

    @Test
    public void upgradeFromBelow2190ClearsPurchasesComparingVersionsAsNumbers() throws Exception {
        signIn(app);
        saveBook(12, 5, 0);
        savePurchase(12, 1, 5, 0, 0, 0);
        // Both 2.100.0 and 2.19.0 leave the purchase at state 2. As text 2.100.0 would sort below
        // 2.19.0, so the versions are compared as numbers.
        UpgradeManager.getInstance().checkVersionUpgrade("2.100.0");
        UpgradeManager.getInstance().checkVersionUpgrade("2.19.0");
        assertEquals(2, PurchaseDao.getInstance().getBuyRecordState(5));
        // 2.9.0 is numerically below 2.19.0, and upgrading from it resets the purchase to state 1.
        UpgradeManager.getInstance().checkVersionUpgrade("2.9.0");
        assertEquals(1, PurchaseDao.getInstance().getBuyRecordState(5));
    }
}
