/*
 * Data-access singleton over the app's local SQLite store, reached through DatabaseHelper. It
 * keeps a single client-setting row and, when loading it, pushes the values into MyApplication and
 * re-runs configuration loading. It stores member rows with a login status, where type 2 is the
 * guest and status 1 or 2 marks logged in or out. It also records per-API and per-page request
 * timestamps. The read methods and saveMemberInfo close the database in a finally block, while the
 * plain update and insert helpers leave that to DatabaseHelper.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.helper.ConfigLoader;
import com.bravano.vvportal.helper.InitState;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;

public final class AppDataDao {
    private AppDataDao() {

    }

    /**
     * Initialization-on-demand holder: INSTANCE is built when InstanceHolder is first touched, and
     * JVM class initialization makes that creation thread-safe without locking.
     */
    public static AppDataDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final AppDataDao INSTANCE = new AppDataDao();
    }

    /**
     * Replaces the whole client_setting table with one row, so loadClientSetting, which reads only
     * the first row, always sees the latest values.
     */
    public void saveClientSetting(int appType, String appIdentifier, int comId, String comIdentifier, String coinName, String speedUrl, String shareUrl) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("app_type", appType);
        cv.put("app_identifier", appIdentifier);
        cv.put("company_id", comId);
        cv.put("company_identifier", comIdentifier);
        cv.put("coin_name", coinName);
        cv.put("share_url", shareUrl);
        cv.put("speed_url", speedUrl);
        // The where clause " 1=1 " matches every row. Without this delete, repeated saves would
        // stack rows and the loader's first row could be an old one.
        DatabaseHelper.getInstance().delete("client_setting", " 1=1 ", null);
        DatabaseHelper.getInstance().insert("client_setting", "app_type", cv);
    }

    /**
     * Reads the first client_setting row, if any, into MyApplication, then resets InitState and
     * reloads config. An empty table changes nothing. Any failure is rethrown as SQLException, and
     * the cursor and database are closed either way.
     */
    public void loadClientSetting() throws SQLException {
        Cursor cursor = DatabaseHelper.getInstance().query("client_setting", new String[]{"app_identifier", "company_id", "company_identifier", "coin_name", "speed_url", "share_url"},
                null, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String appIdentifier = cursor.getString(cursor.getColumnIndex("app_identifier"));
                    int comId = cursor.getInt(cursor.getColumnIndex("company_id"));
                    String comIdentifier = cursor.getString(cursor.getColumnIndex("company_identifier"));
                    String coinName = cursor.getString(cursor.getColumnIndex("coin_name"));
                    String speedUrl = cursor.getString(cursor.getColumnIndex("speed_url"));
                    String shareUrl = cursor.getString(cursor.getColumnIndex("share_url"));

                    // app_type is not among the queried columns, so only these six values reach
                    // the application object.
                    MyApplication.instance.setAppAndCompanyInfo(comId, comIdentifier, appIdentifier, coinName, speedUrl, shareUrl);

                    // Both calls run only after the application object holds the loaded values,
                    // and the reset comes before the load.
                    InitState.reset();
                    ConfigLoader.load();
                }
            }
        } catch (Exception e) {
            throw new SQLException("fail to get client setting", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the guest row (member_type 2), or null when there is none. The loop keeps
     * overwriting, so with several guest rows the last one the cursor returns wins.
     */
    public AccountEntity queryGuestMember() throws SQLException {
        AccountEntity accountEntity = null;
        // member_type 2 marks the guest member
        Cursor cursor = DatabaseHelper.getInstance().query("member", memberColumns(), "member_type =?", new String[]{String.valueOf(2)}, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    accountEntity = readMember(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get guest member", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return accountEntity;
    }

    /**
     * Returns a two-element array: index 0 is the logged-in non-guest member and index 1 is the
     * guest. Either can be null. Each lookup opens and closes the database on its own.
     */
    public AccountEntity[] getLoginMembers() throws SQLException {
        AccountEntity loggedInMember = queryLastMember();
        AccountEntity guestMember = queryGuestMember();
        return new AccountEntity[]{loggedInMember, guestMember};
    }

    /**
     * Picks the first row that is not a guest and has login status 1, or null. The query has no
     * ORDER BY, so with several such rows the pick depends on SQLite's row order.
     */
    private AccountEntity queryLastMember() throws SQLException {
        AccountEntity accountEntity = null;
        Cursor cursor = DatabaseHelper.getInstance().query(
                "member", memberColumns(),
                "member_type <>? AND member_login_status =?", new String[]{String.valueOf(2), String.valueOf(1)},
                null, null, null
        );
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    accountEntity = readMember(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last member", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return accountEntity;
    }

    /**
     * Must list every column readMember reads. getColumnIndex returns -1 for a column missing from
     * the projection, and reading index -1 fails.
     */
    private String[] memberColumns() {
        return new String[]{
                "member_id", "member_type", "member_gender", "member_birthday"
                , "member_yue", "member_identifier", "member_login_token", "member_nickname"
                , "member_account", "member_mobile", "member_mail", "member_logo_url"
                , "member_province", "member_login_status", "member_login_time"
        };
    }

    /**
     * Maps the cursor's current row to an AccountEntity by column name. The caller must already
     * have moved the cursor onto a row.
     */
    private AccountEntity readMember(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("member_id"));
        int type = cursor.getInt(cursor.getColumnIndex("member_type"));
        int gender = cursor.getInt(cursor.getColumnIndex("member_gender"));
        long birthday = cursor.getLong(cursor.getColumnIndex("member_birthday"));
        double yue = cursor.getDouble(cursor.getColumnIndex("member_yue"));
        String identifier = cursor.getString(cursor.getColumnIndex("member_identifier"));
        String loginToken = cursor.getString(cursor.getColumnIndex("member_login_token"));
        String nickname = cursor.getString(cursor.getColumnIndex("member_nickname"));
        String account = cursor.getString(cursor.getColumnIndex("member_account"));
        String mobile = cursor.getString(cursor.getColumnIndex("member_mobile"));
        String mail = cursor.getString(cursor.getColumnIndex("member_mail"));
        String logoUrl = cursor.getString(cursor.getColumnIndex("member_logo_url"));
        int province = cursor.getInt(cursor.getColumnIndex("member_province"));
        int loginStatus = cursor.getInt(cursor.getColumnIndex("member_login_status"));
        long loginTime = cursor.getLong(cursor.getColumnIndex("member_login_time"));

        return new AccountEntity(id, type, gender, birthday, yue, identifier, loginToken, nickname, account,
                mobile, mail, logoUrl, province, loginStatus, loginTime);
    }

    /**
     * Updates only the five editable profile columns of the row with this id. Type, account,
     * token, balance and login state are left as stored.
     */
    public void updateMemberProfile(AccountEntity accountEntity) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_nickname", accountEntity.nickname);
        cv.put("member_province", accountEntity.provinceId);
        cv.put("member_birthday", accountEntity.birthday);
        cv.put("member_gender", accountEntity.sex);
        cv.put("member_logo_url", accountEntity.logoUrl);

        DatabaseHelper.getInstance().update("member", cv, "member_id =?", new String[]{String.valueOf(accountEntity.id)});
    }

    /**
     * Logs out every other non-guest member, then upserts this one as logged in. The row count for
     * the id chooses between insert and update, and the full row is written either way.
     */
    public void saveMemberInfo(AccountEntity accountEntity) throws SQLException {
        logoutOtherMembers(accountEntity);

        Cursor cursor = DatabaseHelper.getInstance().query("member", new String[]{"member_id"},
                "member_id =?", new String[]{String.valueOf(accountEntity.id)},
                null, null, null);
        try {
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            // Sets the status on the caller's own object, so the caller sees loginStatus 1 after
            // the call, and toContentValues writes it.
            accountEntity.loginStatus = 1;

            ContentValues cv = toContentValues(accountEntity);

            if (count == 0) {
                DatabaseHelper.getInstance().insert("member", "member_id", cv);
            } else {
                DatabaseHelper.getInstance().update("member", cv, "member_id =?", new String[]{String.valueOf(accountEntity.id)});
            }
        } catch (Exception e) {
            throw new SQLException("fail to put member", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Writes profile columns plus contact, identifier, token and balance. It leaves member_type,
     * member_account and the login status and time unchanged.
     */
    public void updateMemberDetails(AccountEntity accountEntity) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_nickname", accountEntity.nickname);
        cv.put("member_province", accountEntity.provinceId);
        cv.put("member_birthday", accountEntity.birthday);
        cv.put("member_gender", accountEntity.sex);
        cv.put("member_logo_url", accountEntity.logoUrl);
        cv.put("member_mobile", accountEntity.phone);
        cv.put("member_mail", accountEntity.mail);
        cv.put("member_identifier", accountEntity.identifier);
        cv.put("member_login_token", accountEntity.loginToken);
        cv.put("member_yue", accountEntity.yue);
        DatabaseHelper.getInstance().update("member", cv, "member_id =?", new String[]{String.valueOf(accountEntity.id)});
    }

    /**
     * Sets status 2 on every non-guest row. Guest rows keep whatever status they had.
     */
    public void logoutNonGuestMembers() throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_login_status", 2);

        DatabaseHelper.getInstance().update("member", cv, "member_type <>?", new String[]{String.valueOf(2)});
    }

    /**
     * Same as logoutNonGuestMembers but spares the given id. With id 7, all non-guest rows except
     * member 7 get status 2.
     */
    private void logoutOtherMembers(AccountEntity accountEntity) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("member_login_status", 2);

        DatabaseHelper.getInstance().update("member", cv, "member_id <>? AND member_type <>?",
                new String[]{String.valueOf(accountEntity.id), String.valueOf(2)});
    }

    /**
     * Inserts the entity as-is, keeping its own loginStatus. It does not log out other members or
     * check whether the id already exists.
     */
    public void insertMember(AccountEntity accountEntity) throws SQLException {
        ContentValues cv = toContentValues(accountEntity);
        DatabaseHelper.getInstance().insert("member", "member_id", cv);
    }

    /**
     * Full-row mapping. Its keys match memberColumns, so a row written here reads back through
     * readMember.
     */
    private ContentValues toContentValues(AccountEntity accountEntity) {
        ContentValues cv = new ContentValues();
        cv.put("member_id", accountEntity.id);
        cv.put("member_type", accountEntity.type);
        cv.put("member_gender", accountEntity.sex);
        cv.put("member_birthday", accountEntity.birthday);
        cv.put("member_yue", accountEntity.yue);
        cv.put("member_identifier", accountEntity.identifier);
        cv.put("member_login_token", accountEntity.loginToken);
        cv.put("member_nickname", accountEntity.nickname);
        cv.put("member_account", accountEntity.account);
        cv.put("member_mobile", accountEntity.phone);
        cv.put("member_mail", accountEntity.mail);
        cv.put("member_logo_url", accountEntity.logoUrl);
        cv.put("member_province", accountEntity.provinceId);
        cv.put("member_login_status", accountEntity.loginStatus);
        cv.put("member_login_time", accountEntity.loginTime);
        return cv;
    }

     /**
      * Returns the stored local_time for apiId, or 0 when no row exists or the read fails.
      * Failures are logged, not thrown, and with duplicate rows the last one wins.
      */
     public long getApiLocalTime(int apiId) {
        long localTime = 0;
        Cursor cursor = DatabaseHelper.getInstance().query("api_request", new String[]{"local_time"}, "api_id =?", new String[]{String.valueOf(apiId)}, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localTime = cursor.getLong(cursor.getColumnIndex("local_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return localTime;
    }

    /**
     * Upserts the current time for pageId. It checks whether a row exists, then updates it or
     * inserts a new one. It uses the SQLiteDatabase from openDatabase directly instead of the
     * helper's wrappers.
     */
    public void saveSeriesChannelApiTime(int pageId) {

        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        Cursor cursor = database.query("series_channel_api_time", new String[]{"time"}, "page_id =?", new String[]{String.valueOf(pageId)}, null, null, null);
        boolean existed = false;
        if (cursor != null) {
            existed = cursor.getCount() != 0;
            cursor.close();
        }
        try {
            ContentValues cv = new ContentValues();
            // Stored as epoch milliseconds from System.currentTimeMillis, the unit
            // getSeriesChannelApiTime returns.
            cv.put("time", System.currentTimeMillis());
            cv.put("page_id", pageId);
            if (existed)
                database.update("series_channel_api_time", cv, "page_id =?", new String[]{String.valueOf(pageId)});
            else
                database.insert("series_channel_api_time", "page_id", cv);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }


    /**
     * Returns the stored time for pageId in epoch milliseconds, or 0 when there is no row or on a
     * logged failure, so callers can treat 0 as never fetched.
     */
    public long getSeriesChannelApiTime(int pageId) {
        long localTime = 0;
        Cursor cursor = DatabaseHelper.getInstance().query("series_channel_api_time", new String[]{"time"}, "page_id =?", new String[]{String.valueOf(pageId)}, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    localTime = cursor.getLong(cursor.getColumnIndex("time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return localTime;
    }

    /**
     * Only updates an existing api_request row. If apiId has no row, nothing is written and
     * getApiLocalTime keeps returning 0.
     */
    public void updateApiRequestTime(int apiId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("local_time", System.currentTimeMillis());
        DatabaseHelper.getInstance().update("api_request", cv, "api_id =?", new String[]{String.valueOf(apiId)});
    }
}
