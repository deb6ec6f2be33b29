/*
 * Runs QR scans and app-info requests against a local ServerStandIn. Before each test the server
 * starts, NetUtil points at it, and both sides use company 7 and signed-in member 42. A scan only
 * saves a purchase when the server has marked its code paid. Requests to a wrong path, to a closed
 * port or with no server address fail and broadcast the fail action.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.helper.AppInitHelper;
import com.bravano.vvportal.helper.QrCodeHelper;
import com.bravano.vvportal.stub.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class NetUtilTest extends AppTestBase {
    private final ServerStandIn server = new ServerStandIn();
    private String address;

    @Before
    public void startServer() throws Exception {
        address = server.start();
        NetUtil.serverAddress = address;
        server.setCompany(7, "com7", "app7", "coin", "http://s", "http://h");
        app.setAppAndCompanyInfo(7, "com7", "app7", "coin", "http://s", "http://h");
        app.member = new AccountEntity(42, 1, 1, 0, 0, "u42", "t42", "", "", "", "", "", 1, 1, 0);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the address keeps later tests from sending requests to the stopped server.
        NetUtil.serverAddress = null;
    }

    // opentype 3 opens the item even when it is not stored yet
    private BookContext scan(String code) {
        BookContext context = QrCodeHelper.parseQrCode(
                "vv://itemid=5?itemtype=1?compyid=7?compyidentifier=com7?opentype=3?code=" + code, 1);
        QrCodeHelper.openQrItem(context);
        return context;
    }

    @Test
    public void onlyPaidCodeSavesPurchase() throws Exception {
        // Only code PAID is marked paid, for member 42, item 5, item type 1 and plan 900.
        server.markPaid("PAID", 42, 5, 1, 900);
        listen("qr_worker_success", "qr_worker_fail");
        scan("FREE");
        // The free code leaves plan 900 at state 1.
        assertEquals(1, PurchaseDao.getInstance().getBuyRecordState(900));
        assertTrue(scan("PAID").bought);
        assertEquals(2, PurchaseDao.getInstance().getBuyRecordState(900));
        // The record takes the buying company from the app's company 7.
        assertEquals(7, PurchaseDao.getInstance().getBuyRecordLong(1, 5, 42, 900, "buy_company_id"));
        assertEquals(List.of("qr_worker_success", "qr_worker_success"), broadcasts());
    }

    @Test
    public void failedRequestsGoToOnFailure() throws Exception {
        ServerStandIn closed = new ServerStandIn();
        // A server that is started and then stopped leaves an address nothing listens on.
        String closedAddress = closed.start();
        closed.stop();
        listen("app_get_app_info_success_x", "app_get_app_info_fail_x", "qr_worker_fail");
        // The suffix "_x" is appended to the broadcast actions, so both failures arrive as
        // app_get_app_info_fail_x.
        AppInitHelper.checkAppInfo(address + "/none", "_x");
        AppInitHelper.checkAppInfo(closedAddress + "/app/info", "_x");
        // With no server address the scan's request cannot go out. The scan fails and plan 900
        // stays at state 1 even though PAID is registered.
        NetUtil.serverAddress = null;
        server.markPaid("PAID", 42, 5, 1, 900);
        scan("PAID");
        assertEquals(List.of("app_get_app_info_fail_x", "app_get_app_info_fail_x", "qr_worker_fail"), broadcasts());
        assertEquals(1, PurchaseDao.getInstance().getBuyRecordState(900));
    }
}
