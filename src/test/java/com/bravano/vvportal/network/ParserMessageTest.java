/*
 * Checks the message and app-setup parsers against the database and shared preferences. Message
 * tests parse lists holding a book gift, a series, a service and an item without content. They
 * check which messages are kept and which coded books are shelved. Paid codes are confirmed
 * against a local ServerStandIn. Other tests cover bookshelf services, the app config saved only
 * once complete, the config returned with a signed login, and two device key files.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.callback.ResponseCallback;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ShelfDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.ServiceRecord;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.helper.InitState;
import com.bravano.vvportal.storage.FileStorage;
import com.bravano.vvportal.stub.ServerStandIn;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.touchv.aIJ3D34.R;

public class ParserMessageTest extends AppTestBase {
    /**
     * The book carries one active plan, 11, for item 3, which the message code C1 refers to.
     */
    private static final String TAGGED_BOOK = "{'book_id':3,'book_name':'Book3','company_id':1,'company_identifier':'c1',"
            + "'period_e_book':[{'id':11,'item_id':3,'item_type':1,'is_active':1}]}";

    private void signIn() {
        app.member = new AccountEntity(5, 1, 1, 0, 0, "m5", "t", "", "", "", "", "", 1, 1, 0);
        app.setAppAndCompanyInfo(1, "c1", "a1", "coin", "", "");
    }

    private List<ShelfItem> shelf() throws Exception {
        return ShelfDao.getInstance().getShelfAndRecords(5).get("shelf");
    }

    @Test
    public void messagesAreSavedTheirCodedItemsShelvedAndPaidCodesBought() throws Exception {
        signIn();
        listen("purchase_changed", "channel_refresh");
        // Message 3 has no book or content, and only two messages are expected to be saved.
        String json = "{'status':1,'time':77,'message':["
                + "{'message_id':1,'message_title':'Gift','send_time':50,'accessory_type_id':1,'accessory_content':'3','has_bookshelf':0,"
                + "'code_str':'C1','item_period_id':11,'book':" + TAGGED_BOOK + "},"
                + "{'message_id':2,'send_time':40,'accessory_type_id':3,'has_bookshelf':0,'service':{'service_type':4,'accessory_url':'u'}},"
                + "{'message_id':3,'send_time':30,'accessory_type_id':1,'has_bookshelf':1}]}";
        ServerStandIn server = new ServerStandIn();
        // The previous address is put back in the finally block, so later tests do not keep the
        // stopped server.
        String address = NetUtil.serverAddress;
        NetUtil.serverAddress = server.start();
        try {
            // C1 is marked paid for member 5, item 3, type 1 and plan 11, which makes the gift's
            // book bought.
            server.markPaid("C1", 5, 3, 1, 11);
            ServerResponseParser.parseAndSaveMessages(json, true, 5, 1);
        } finally {
            server.stop();
            NetUtil.serverAddress = address;
        }

        ArrayList<Message> saved = ContentDao.getInstance().loadMessages(5, 1);
        assertEquals(2, saved.size());
        // Gift, sent at 50, is expected first.
        Message gift = saved.get(0);
        assertEquals("Gift", gift.title);
        assertEquals("Book3", gift.item.name);
        assertTrue(gift.item.hasPermission);
        assertEquals(2, gift.bookTag.buyState);
        assertEquals("4&qiuheti&u", saved.get(1).codeText);
        // The coded book is shelved even though its message has has_bookshelf 0.
        assertEquals(1, shelf().size());
        assertEquals(3, shelf().get(0).item.id);
        assertTrue(broadcasts().containsAll(List.of("purchase_changed", "channel_refresh")));
    }

    @Test
    public void unpaidCodesStayUnboughtAndARejectedMessageLeavesTheOneBefore() throws Exception {
        signIn();
        String series = "{'series_id':7,'series_identifier':'s7','company_id':1,'company_identifier':'c1','series_name':'S7'}";
        String json = "{'status':1,'message':["
                + "{'message_id':1,'accessory_type_id':8,'accessory_content':'3','has_bookshelf':0,'code_str':'C1','item_period_id':11,'book':" + TAGGED_BOOK + "},"
                + "{'message_id':2,'accessory_type_id':2,'accessory_content':'7','has_bookshelf':0,'series':" + series + "},"
                + "{'message_id':3,'accessory_type_id':1,'has_bookshelf':1,'code_str':'C2'}]}";
        // Message 3 has a code but no book and is dropped from the parsed list.
        ArrayList<Message> parsed = ServerResponseParser.parseMessages(json, true, 5, 1);
        assertEquals(2, parsed.size());
        // Accessory type 8 on the coded message comes back as 1.
        assertEquals(1, parsed.get(0).accessoryType);

        ArrayList<Message> saved = ContentDao.getInstance().loadMessages(5, 1);
        assertEquals(2, saved.size());
        // No server has C1 marked paid here, so the book stays without permission.
        assertFalse(saved.get(0).item.hasPermission);
        // Only the coded book is shelved; the series before the rejected message is not.
        assertEquals(1, shelf().size());
        // Only book 3 is on the shelf, as type 1; the series from message 2 is not shelved.
        assertEquals(1, shelf().get(0).type);
    }

    @Test
    public void bookshelfListAndServiceDetailSaveServices() throws Exception {
        signIn();
        assertEquals(1, ServerResponseParser.parseBookshelfList("{'status':1,'list':[{'service_id':31,'signed_time':500,"
                + "'cmn_title':'News','cmn_describe':'d','url':'u1','service_type':4}]}", 5));
        ServerResponseParser.parseServiceDetail("{'status':1,'service_type':4,'service_id':32,'info':{'signed':-1,"
                + "'signed_time':600,'cmn_title':'Offer','cmn_describe':'d2','url':'u2'}}", 5);
        // The type 6 service is expected in neither list, since both lists hold one entry.
        ServerResponseParser.parseServiceDetail("{'status':1,'service_type':6,'service_id':33,'info':{'signed':-1,'cmn_title':'Daily'}}", 5);

        ArrayList<ArrayList<ServiceRecord>> services = ContentDao.getInstance().loadServiceRecordsByMember(5);
        assertEquals(1, services.get(0).size());
        ServiceRecord unread = services.get(0).get(0);
        assertEquals("Offer", unread.title);
        assertEquals(600, unread.date);
        assertEquals(1, services.get(1).size());
        assertEquals("News", services.get(1).get(0).title);
        // Saving services marks the service list dirty and sets the API time for id 9.
        assertTrue(app.serviceListDirty);
        assertTrue(AppDataDao.getInstance().getApiLocalTime(9) > 0);
    }

    @Test
    public void appConfigIsSavedOnlyWhenComplete() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("init_state", Context.MODE_PRIVATE);
        // An app type 1 config without its other fields returns Integer.MIN_VALUE, yet the page
        // name is still stored.
        assertEquals(Integer.MIN_VALUE, ServerResponseParser.parseAppConfig(
                "{'status':1,'app_type_id':1,'app_scanning_status':1,'page':[{'page_id':1,'page_name':'Home'}]}"));
        assertEquals("Home", prefs.getString("page_name_1", null));
        // Without page_show_type and app_backcolor the config is incomplete, and nothing like
        // scanning_status is written.
        assertEquals(Integer.MIN_VALUE, ServerResponseParser.parseAppConfig(
                "{'status':1,'app_type_id':3,'app_scanning_status':1,'app_message_status':1}"));
        assertFalse(prefs.contains("scanning_status"));

        assertEquals(1, ServerResponseParser.parseAppConfig("{'status':1,'app_type_id':3,'page_show_type':0,"
                + "'app_scanning_status':1,'app_message_status':2,'app_backcolor':'#FF0000'}"));
        assertTrue(prefs.getBoolean("config_loaded", false));
        assertEquals(5, prefs.getInt("open_type", 0));
        assertEquals(2, prefs.getInt("message_status", 0));
        // The colour string '#FF0000' is stored as the int Color.RED.
        assertEquals(Color.RED, prefs.getInt("login_back_color", 0));
        assertEquals(app.getString(R.string.sts_19008), prefs.getString("search_tip", null));
        // The complete config has no page list, so page_name_1 is reset to an empty string.
        assertEquals("", prefs.getString("page_name_1", null));
        assertTrue(InitState.getLastAppInfoTime() > 0);
    }

    private static Object[] login(String base) {
        // The array is read as soon as login returns, so the test expects the callback to have
        // filled it by then.
        Object[] reply = new Object[2];
        NetUtil.login("ann", "7", base + "/user/login", new ResponseCallback() {
            public void onFailure() {
            }

            public void onSuccess(String response) {
            }

            public void onSuccessWithParams(String response, HashMap<String, String> headers) {
                reply[0] = response;
                reply[1] = headers;
            }
        });
        return reply;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void appConfigResponseFromTheSignedLoginNeedsAllSixFields() throws Exception {
        ServerStandIn server = new ServerStandIn();
        String base = server.start();
        try {
            server.setAppInfo(3, 0, 1, 1);
            server.addAccount("ann", "7");
            server.setCompany(9, "c9", "app9", "coin", "speed", "");
            Object[] reply = login(base);
            // With an empty last company field the response is rejected. No client setting is
            // loaded and no key file is made.
            assertEquals(Integer.MIN_VALUE, ServerResponseParser.parseAppConfigResponse((HashMap<String, String>) reply[1], (String) reply[0], "u", "p", "123"));
            AppDataDao.getInstance().loadClientSetting();
            assertNull(app.appInfo);
            assertFalse(FileStorage.getKeyFile().exists());

            server.setCompany(9, "c9", "app9", "coin", "speed", "share");
            reply = login(base);
            assertEquals(1, ServerResponseParser.parseAppConfigResponse((HashMap<String, String>) reply[1], (String) reply[0], "u", "p", "123"));
        } finally {
            server.stop();
        }
        // The app info is cleared first, so the values checked next come from what was saved.
        app.appInfo = null;
        AppDataDao.getInstance().loadClientSetting();
        assertEquals(9, app.appInfo.companyId);
        assertEquals("share", app.appInfo.shareUrl);
        assertEquals("coin", app.appInfo.coinName);
        // The three strings given to the parser (u, p, 123) are read back from storage.
        assertArrayEquals(new String[]{"u", "p", "123"}, DemoTool.socialELeBlanc(app, false));
        assertEquals(5, app.getSharedPreferences("init_state", Context.MODE_PRIVATE).getInt("open_type", 0));
        assertTrue(FileStorage.getBackupKeyFile().exists());
    }

    @Test
    public void deviceKeysAreTwoFilesMadeOnce() throws Exception {
        ServerResponseParser.ensureDeviceKeys();
        File key = FileStorage.getKeyFile();
        File backup = FileStorage.getBackupKeyFile();
        String first = Files.readString(key.toPath());
        // Each key file holds 32 characters.
        assertEquals(32, first.length());
        // The backup file holds a different value from the key.
        assertFalse(first.equals(Files.readString(backup.toPath())));
        ServerResponseParser.ensureDeviceKeys();
        // A second call leaves the existing key unchanged.
        assertEquals(first, Files.readString(key.toPath()));
    }
}
