/*
 * Tests the AppDataDao singleton against the app object that AppTestBase supplies. They cover
 * client settings, which the load copies into app.appInfo and which also change the init_state
 * preferences. They cover the member table's login rows, read and written both directly and
 * through ShelfTasks, and the request times kept per API id and per series-channel page. Results
 * show up on the app object, so each assertion reads it after the matching load.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.shelf.ShelfTasks;

import org.junit.Test;

public class AppDataDaoTest extends AppTestBase {
    private final AppDataDao dao = AppDataDao.getInstance();

    /**
     * Every string field ends with the id, so a read-back value shows which row it came from: id
     * 100 gives phone "phone100" and token "tok100". The second argument is the type, 2 for the
     * guest and 1 for members here.
     */
    static AccountEntity account(int id, int type, String nickname) {
        return new AccountEntity(id, type, 1, 100L, 5.5, "id" + id, "tok" + id, nickname, "acc" + id,
                "phone" + id, "mail" + id, "logo" + id, 3, 2, 9L);
    }

    @Test
    public void clientSettingSetsAppInfoOnlyWhenStored() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("init_state", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("token_valid", true).putInt("scanning_status", 1).commit();
        dao.loadClientSetting();
        // With no stored setting, the load is expected to leave appInfo null and the preference
        // flags untouched.
        assertNull(app.appInfo);
        assertTrue(prefs.contains("token_valid"));

        dao.saveClientSetting(1, "old", 1, "oldCo", "c", "s", "sh");
        // Both calls use the same first argument, and the load is expected to report the second
        // call's values.
        dao.saveClientSetting(1, "app", 42, "co", "coin", "speed", "share");
        dao.loadClientSetting();
        assertEquals(42, app.appInfo.companyId);
        assertEquals("co", app.appInfo.companyIdentifier);
        assertEquals("app", app.appInfo.appIdentifier);
        assertEquals("coin", app.appInfo.coinName);
        assertEquals("speed", app.appInfo.speedUrl);
        assertEquals("share", app.appInfo.shareUrl);
        // Once a stored setting is loaded, token_valid is expected to be removed and config_loaded
        // set.
        assertFalse(prefs.contains("token_valid"));
        assertTrue(prefs.getBoolean("config_loaded", false));
    }

    @Test
    public void memberSessionKeepsOneNonGuestSignedIn() throws Exception {
        AccountEntity guest = account(100, 2, "guest");
        guest.loginStatus = 1;
        dao.insertMember(guest);
        // Slot 0 of the result is the signed-in non-guest member and slot 1 the guest, so a guest
        // row alone leaves slot 0 null even with loginStatus 1.
        assertNull(dao.getLoginMembers()[0]);

        dao.saveMemberInfo(account(1, 1, "one"));
        ShelfTasks.saveMemberInfo(account(2, 1, "two"));
        AccountEntity[] members = dao.getLoginMembers();
        // Member 2 was saved after member 1, so it is expected to be the only signed-in member.
        assertEquals(2, members[0].id);
        assertEquals("two", members[0].nickname);
        assertEquals(100, members[1].id);
        assertEquals(1, members[1].loginStatus);

        dao.saveMemberInfo(account(1, 1, "again"));
        assertEquals("again", dao.getLoginMembers()[0].nickname);

        ShelfTasks.logoutNonGuestMembers();
        members = dao.getLoginMembers();
        assertNull(members[0]);
        assertEquals(1, members[1].loginStatus);

        AccountEntity edit = account(100, 1, "nick");
        edit.sex = 0;
        edit.phone = "p2";
        edit.loginToken = "t2";
        edit.account = "acc2";
        // The profile update is expected to change only nickname and sex. Phone and token keep the
        // values that account(100, ...) gave.
        ShelfTasks.updateMemberProfile(edit);
        AccountEntity stored = dao.queryGuestMember();
        assertEquals("nick", stored.nickname);
        assertEquals(0, stored.sex);
        assertEquals("phone100", stored.phone);
        assertEquals("tok100", stored.loginToken);

        // The details update takes phone and token from the edit but keeps account, type 2 and
        // loginStatus 1, so the edit's type 1 does not turn the guest into a member.
        ShelfTasks.updateMemberDetails(edit);
        stored = dao.queryGuestMember();
        assertEquals("p2", stored.phone);
        assertEquals("t2", stored.loginToken);
        assertEquals("acc100", stored.account);
        assertEquals(2, stored.type);
        assertEquals(1, stored.loginStatus);
    }

    @Test
    public void requestTimesAreKeptPerApiAndPage() throws Exception {
        assertEquals(0, dao.getApiLocalTime(5));
        assertEquals(0, dao.getSeriesChannelApiTime(7));
        long before = System.currentTimeMillis();
        dao.updateApiRequestTime(5);
        dao.saveSeriesChannelApiTime(7);
        dao.saveSeriesChannelApiTime(7);
        long after = System.currentTimeMillis();
        assertTrue(dao.getApiLocalTime(5) >= before && dao.getApiLocalTime(5) <= after);
        assertTrue(dao.getSeriesChannelApiTime(7) >= before && dao.getSeriesChannelApiTime(7) <= after);
        // Ids 3 and 8 were never written, so they still read 0, which shows each API id and each
        // page has its own time. Writing page 7 twice is expected to succeed.
        assertEquals(0, dao.getApiLocalTime(3));
        assertEquals(0, dao.getSeriesChannelApiTime(8));
        // every api id the app updates has its row
        for (int apiId : new int[]{3, 6, 7, 9}) {
            dao.updateApiRequestTime(apiId);
            assertTrue(dao.getApiLocalTime(apiId) >= before);
        }
    }
}
