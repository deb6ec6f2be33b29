/*
 * Checks that ContentDao.getBookWithPayState reports hasPermission only for books the signed-in
 * member bought through a plan still in force, or through a bought series. Books and purchases are
 * saved with QrCodeHelperTest's helpers, and each case has its own book id.
 */
package com.bravano.vvportal.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.helper.QrCodeHelperTest;
import com.bravano.vvportal.network.ServerResponseParser;

import org.junit.Test;

public class BookPermissionTest extends AppTestBase {

    /** Book with a plan of the given status, bought by the member for start..end (epoch s). */
    private void buy(int bookId, int planStatus, long start, long end) throws Exception {
        QrCodeHelperTest.saveBook(bookId, bookId, planStatus);
        QrCodeHelperTest.savePurchase(bookId, 1, bookId, planStatus, start, end);
    }

    /**
     * Reads the permission flag ContentDao computes for the book against the current app.member.
     */
    private boolean permitted(int bookId) throws Exception {
        return ContentDao.getInstance().getBookWithPayState(bookId).hasPermission;
    }

    @Test
    public void onlyABoughtPlanInsideItsPeriodPermitsABook() throws Exception {
        QrCodeHelperTest.signIn(app);
        // Epoch seconds, so the purchase periods compare with the stored times in the same unit.
        long now = System.currentTimeMillis() / 1000;
        QrCodeHelperTest.saveBook(20, 20, 1);
        // Plan status 1 is expected to permit until its end, so book 22, which ended a minute ago,
        // is denied.
        buy(21, 1, now - 60, now + 86400);
        buy(22, 1, now - 86400, now - 60);
        // Status 2 needs the current time inside start..end. Book 23 starts a minute from now,
        // book 24 started a minute ago.
        buy(23, 2, now + 60, now + 86400);
        buy(24, 2, now - 60, now + 86400);
        // Status 0 is expected to ignore the end, so book 25 is still permitted a day after its
        // end.
        buy(25, 0, now - 86400, now - 60);

        assertFalse("not bought", permitted(20));
        assertTrue("until expiry, running", permitted(21));
        assertFalse("expired", permitted(22));
        assertFalse("window not started", permitted(23));
        assertTrue("inside window", permitted(24));
        assertTrue("no end", permitted(25));

        // With no member, even book 21's running purchase grants nothing.
        app.member = null;
        assertFalse("signed out", permitted(21));
    }

    @Test
    public void aBoughtSeriesPermitsItsBooks() throws Exception {
        QrCodeHelperTest.signIn(app);
        // Series 50 lists book 26 in book_all and carries a period item of type 2.
        ServerResponseParser.parseSeriesList("{\"status\":1,\"list\":[{\"series\":{\"series_id\":50,\"book_all\":\"26\","
                + "\"period_e_book\":[{\"id\":50,\"item_id\":50,\"item_type\":2,\"use_period_status\":0,\"is_active\":1}]},"
                + "\"book\":[{\"book_id\":26,\"book_name\":\"B26\"}]}]}");
        assertFalse(permitted(26));

        // A purchase of item 50 with type 2 and zero times is expected to open book 26 through its
        // series.
        QrCodeHelperTest.savePurchase(50, 2, 50, 0, 0, 0);
        assertTrue(permitted(26));
    }
}
