/*
 * Feeds ServerResponseParser's user and company parsers single-quoted JSON answers and checks what
 * they return. It also checks the member that AppDataDao then stores, the shared app.member, and
 * the broadcasts that listen records from AppTestBase. Within each test the calls run in order,
 * and later assertions depend on the stored member that earlier calls left behind. signedIn reads
 * that stored member back as the first login member.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.stub.ServerStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;

public class ParserUserTest extends AppTestBase {
    /**
     * The nickname is percent-encoded and the birthday is given as 100. The login test expects
     * them back as "Ann Lee" and 100000 (100 × 1000).
     */
    private static final String ANN = "{'user_id':7,'user_type':1,'user_sex':2,'user_birthday':100,'user_nickname':'Ann%20Lee',"
            + "'user_account':'ann','user_pn':'139','user_login_token':'tok'}";

    /**
     * Reads slot 0 of getLoginMembers. The logout test expects this slot to hold null once the
     * signed-in member is logged out.
     */
    private static AccountEntity signedIn() throws Exception {
        return AppDataDao.getInstance().getLoginMembers()[0];
    }

    @Test
    public void loginRefreshAndInfoSaveTheMember() throws Exception {
        // A status of 1 with a user object returns 1 and stores the user.
        assertEquals(1, ServerResponseParser.parseUserLogin("{'status':1,'user':" + ANN + "}"));
        AccountEntity ann = signedIn();
        assertEquals(7, ann.id);
        assertEquals("Ann Lee", ann.nickname);
        assertEquals(100000L, ann.birthday);
        assertEquals("ann", ann.account);
        // Status 1 with no user object is expected to give 1110; any other status, as in the next
        // line, comes back unchanged.
        assertEquals(1110, ServerResponseParser.parseUserLogin("{'status':1}"));
        assertEquals(1216, ServerResponseParser.parseUserLogin("{'status':1216}"));

        // A refreshed user signs in in place of the last one, with the phone as account.
        assertEquals(1216, ServerResponseParser.parseUserRefresh("{'status':1216,'user':{'user_id':8,'user_type':1,'user_pn':'137','user_account':'bob'}}"));
        // The parser is expected to store the user even though the status returned is 1216, not 1.
        assertEquals(8, signedIn().id);
        assertEquals("137", signedIn().account);

        // the guest's signup time is the server time the same answer carries
        AccountEntity guest = ServerResponseParser.parseUserInfo("{'status':1,'time':1800,'user':{'user_id':9,'user_type':2}}");
        // The guest is returned directly, and it is also expected to be saved where
        // queryGuestMember finds it.
        assertEquals(9, guest.id);
        assertEquals(1800L, guest.loginTime);
        assertEquals(9, AppDataDao.getInstance().queryGuestMember().id);
        // Status 2 is expected to give null and not the guest, even though a user object is
        // present.
        assertNull(ServerResponseParser.parseUserInfo("{'status':2,'user':{'user_id':10,'user_type':2}}"));
    }

    @Test
    public void syncCopiesTheWholeMemberAndUpdateOnlyTheProfile() throws Exception {
        ServerResponseParser.parseUserLogin("{'status':1,'user':" + ANN + "}");
        // The sync and update assertions read app.member, so it is set to the stored member first.
        app.member = signedIn();
        listen("member_changed");

        // Balance 3.5 is expected in yue. The account stays "ann" while user_pn 138 becomes the
        // phone.
        ServerResponseParser.parseUserSync("{'status':1,'user':{'user_id':7,'user_nickname':'Sam','user_pn':'138','user_login_token':'tok2','balance':3.5}}");
        assertEquals("tok2", app.member.loginToken);
        assertEquals(3.5, app.member.yue, 0);
        assertEquals("138", signedIn().phone);
        assertEquals("tok2", signedIn().loginToken);
        assertEquals("ann", signedIn().account);
        // Sync is expected to record a positive local time under index 3.
        assertTrue(AppDataDao.getInstance().getApiLocalTime(3) > 0);

        // Update is expected to take only the nickname: the token stays tok2 and the phone stays
        // 138, despite the new values sent.
        assertEquals(1, ServerResponseParser.parseUserUpdate("{'status':1,'user':{'user_id':7,'user_nickname':'Kim','user_pn':'000','user_login_token':'tok3'}}"));
        assertEquals("Kim", app.member.nickname);
        assertEquals("tok2", app.member.loginToken);
        assertEquals("Kim", signedIn().nickname);
        assertEquals("138", signedIn().phone);
        // Exactly one member_changed broadcast is expected across sync and update together.
        assertEquals(Arrays.asList("member_changed"), broadcasts());
    }

    @Test
    public void signedAnswersAreReadWithTheChallengeOfTheirHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-UID", "7");
        headers.put("X-TS", "100");
        headers.put("X-APPID", "app");
        headers.put("X-NO", "n1");
        // The challenge is built from the four header values in the order UID, TS, APPID, NO; the
        // parser has to rebuild it from the headers to read the body.
        String challenge = RequestSigner.sign("7", "100", "app", "n1");

        assertEquals(1, ServerResponseParser.parseSignedUserResponse(headers, ServerStandIn.encode(challenge, "{'status':1,'user':" + ANN + "}")));
        assertEquals("Ann Lee", signedIn().nickname);

        // parseTokenUser gives {member, status}. Under 1216 the member is still filled in, with
        // user_pn as its account.
        Object[] token = ServerResponseParser.parseTokenUser(headers, ServerStandIn.encode(challenge, "{'status':1216,'user':{'user_id':8,'user_pn':'137'}}"));
        assertEquals(1216, token[1]);
        assertEquals("137", ((AccountEntity) token[0]).account);
        Object[] refused = ServerResponseParser.parseTokenUser(headers, ServerStandIn.encode(challenge, "{'status':1215}"));
        assertArrayEquals(new Object[]{null, 1215}, refused);
        // A refused token answer must leave app.member as it was, null here.
        assertNull(app.member);
    }

    @Test
    public void logoutExpiredSessionInvalidBookAndFailureStatus() throws Exception {
        listen("member_changed", "login_expired", "book_invalid");
        // 1215 with no stored guest installs the default guest.
        assertEquals(1215, ServerResponseParser.parseLogout("{'status':1215}"));
        // With no guest stored, the default guest installed has id 0 and type 2.
        assertEquals(0, app.member.id);
        assertEquals(2, app.member.type);

        // Storing guest 9 before Ann lets a status-1 logout fall back to that guest and clear the
        // signed-in member.
        ServerResponseParser.parseUserInfo("{'status':1,'user':{'user_id':9,'user_type':2}}");
        ServerResponseParser.parseUserLogin("{'status':1,'user':" + ANN + "}");
        app.member = signedIn();
        assertEquals(1, ServerResponseParser.parseLogout("{'status':1}"));
        assertEquals(9, app.member.id);
        assertNull(signedIn());

        // Without session handling 1215 changes nothing.
        app.member = null;
        // Company info handles no session codes, so 1215 only gives null here.
        assertNull(ServerResponseParser.parseCompanyInfo("{'status':1215}"));
        assertNull(app.member);

        ServerResponseParser.parseBookUpdate("{'status':4012}");
        // With status 0, the code inside errorMessage is expected to be returned (1203 here).
        assertEquals(1203, ServerResponseParser.parseLogout("{'status':0,'errorMessage':{'phone':1203}}"));
        assertEquals(1204, ServerResponseParser.parseUserUpdate("{'status':0,'errorMessage':{'nick':1204}}"));
        // Status 0 with no errorMessage gives -1.
        assertEquals(-1, ServerResponseParser.parseUserLogin("{'status':0}"));
        // The list holds every listened broadcast of the whole test, in the order sent.
        assertEquals(Arrays.asList("member_changed", "login_expired", "member_changed", "book_invalid"), broadcasts());
    }

    @Test
    public void companyInfoIsReadAndTimed() throws Exception {
        String[] info = ServerResponseParser.parseCompanyInfo("{'status':1,'time':1700,'info':{'company_name':'Co',"
                + "'company_logo_url':'l','helpdesk_tel':'1','helpdesk_mail':'m'}}");
        // The array is expected in the order name, logo url, helpdesk tel, helpdesk mail.
        assertArrayEquals(new String[]{"Co", "l", "1", "m"}, info);
        assertEquals(1700L, app.serverTime);
        // The answer's time goes both to app.serverTime and to the init_state preferences.
        assertEquals(1700L, app.getSharedPreferences("init_state", Context.MODE_PRIVATE).getLong("company_info_time", 0));
    }
}
