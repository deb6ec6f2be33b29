/*
 * Creates and serves the app's single SQLite database. getInstance lazily builds one helper over
 * MyApplication.instance, and onCreate runs every table statement and then seeds api_request.
 * Every wrapper goes through the counted openDatabase/closeDatabase pair, so one shared connection
 * lives from the first open to the last balanced close. Because onUpgrade is empty, raising
 * DB_VERSION changes no table.
 */
package com.bravano.vvportal.database.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravano.vvportal.MyApplication;

/**
 * The app's one database. openDatabase/closeDatabase are reference-counted: the handle is closed
 * only when the last open is balanced, so a nested open/close pair leaves the outer caller's
 * handle usable. query and rawQuery count as an open; the caller balances them with
 * closeDatabase() once it is done with the cursor. insert/update/delete open and release by
 * themselves.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The file name inside the app's databases directory; a different name opens a new, empty
     * database and leaves the old file where it is.
     */
    private static final String DB_NAME = "vvportal.db";
    /**
     * SQLiteOpenHelper stores this number in the file: onCreate runs only when no file exists, and
     * onUpgrade runs when the stored number is lower.
     */
    private static final int DB_VERSION = 1;

    // No keys: the DAOs upsert by hand on their logical keys.
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE client_setting (app_type INTEGER, app_identifier TEXT, company_id INTEGER, "
                    + "company_identifier TEXT, coin_name TEXT, share_url TEXT, speed_url TEXT)",
            "CREATE TABLE member (member_id INTEGER, member_type INTEGER, member_gender INTEGER, "
                    + "member_birthday INTEGER, member_yue REAL, member_identifier TEXT, member_login_token TEXT, "
                    + "member_nickname TEXT, member_account TEXT, member_mobile TEXT, member_mail TEXT, "
                    + "member_logo_url TEXT, member_province INTEGER, member_login_status INTEGER, "
                    + "member_login_time INTEGER)",
            "CREATE TABLE api_request (api_id INTEGER, local_time INTEGER)",
            "CREATE TABLE series_channel_api_time (page_id INTEGER, time INTEGER)",
            "CREATE TABLE book_shelf (member_id INTEGER, id INTEGER, type INTEGER, add_time INTEGER, "
                    + "order_no INTEGER, item_add_book_count INTEGER)",
            "CREATE TABLE buy_record (id INTEGER, identifier TEXT, company_id INTEGER, "
                    + "company_identifier TEXT, buy_company_id INTEGER, type INTEGER, member_id INTEGER, "
                    + "goods_type INTEGER, name TEXT, price REAL, author TEXT, cover TEXT, category_name TEXT, "
                    + "time INTEGER, start_time INTEGER, expiration_time INTEGER, buy_record_period_goods_id INTEGER)",
            "CREATE TABLE period_goods (period_goods_id INTEGER, period_goods_item_id INTEGER, "
                    + "period_goods_item_type INTEGER, period_goods_status INTEGER, period_goods_start INTEGER, "
                    + "period_goods_end INTEGER, period_goods_is_active INTEGER, period_goods_enable INTEGER, "
                    + "period_goods_days INTEGER, period_goods_cur_price REAL, period_goods_ori_price REAL, "
                    + "period_goods_discount_start INTEGER, period_goods_discount_end INTEGER, "
                    + "period_goods_discount_price REAL)",
            "CREATE TABLE alipay (id INTEGER, identifier TEXT, type INTEGER, company_id INTEGER, "
                    + "company_identifier TEXT, member_id INTEGER, pay_status INTEGER, order_no TEXT, time INTEGER, "
                    + "name TEXT, price REAL, pay_method INTEGER, pay_order_period_goods_id INTEGER)",
            "CREATE TABLE book (book_id INTEGER, book_identifier TEXT, book_company_id INTEGER, "
                    + "book_company_identifier TEXT, book_page INTEGER, book_name TEXT, book_author TEXT, "
                    + "book_copyright TEXT, book_charge INTEGER, book_current_price REAL, book_original_price REAL, "
                    + "book_cover TEXT, update_time INTEGER, book_view_type INTEGER, book_intro TEXT, "
                    + "discount_start INTEGER, discount_end INTEGER, discount_price REAL, book_trial_page INTEGER, "
                    + "book_type INTEGER)",
            "CREATE TABLE series (series_id INTEGER, series_identifier TEXT, series_company_id INTEGER, "
                    + "series_company_identifier TEXT, series_name TEXT, series_type INTEGER, "
                    + "series_sell_status INTEGER, series_current_price REAL, series_original_price REAL, "
                    + "series_page_id INTEGER, series_intro TEXT, series_book_id TEXT, series_url TEXT, "
                    + "series_thumb TEXT, series_cover TEXT, series_channel_cover TEXT, update_time INTEGER)",
            "CREATE TABLE web_url (id INTEGER, series_id INTEGER, title TEXT, summary TEXT, "
                    + "web_order INTEGER, service_type INTEGER, service_id INTEGER, type INTEGER, item_type INTEGER, "
                    + "url TEXT, image_url TEXT, extend INTEGER, up_count INTEGER, web_from TEXT, start_time INTEGER, "
                    + "start_time_str TEXT, end_time INTEGER, end_time_str TEXT, show_title INTEGER, "
                    + "show_praise INTEGER, show_comment INTEGER, show_share INTEGER, image_position INTEGER, "
                    + "comment_count INTEGER, share_count INTEGER, journal_img_url TEXT)",
            "CREATE TABLE service (service_id INTEGER, service_title TEXT, service_date INTEGER, "
                    + "service_content TEXT, service_url TEXT, service_type INTEGER, service_member_id INTEGER, "
                    + "service_read_type INTEGER)",
            "CREATE TABLE news_praise (service_id TEXT, service_type TEXT, user_id TEXT)",
            "CREATE TABLE read_record (member_id INTEGER, book_id INTEGER, last_page_no INTEGER, "
                    + "last_read_time INTEGER)",
            "CREATE TABLE category_new (category_id INTEGER, category_channel_id INTEGER, "
                    + "category_name TEXT, category_book_count INTEGER, category_order INTEGER, "
                    + "category_open_book_count INTEGER, category_cover_url TEXT)",
            "CREATE TABLE category_child_new (category_child_id INTEGER, category_name TEXT, "
                    + "category_book_count INTEGER, category_order INTEGER, category_open_book_count INTEGER, "
                    + "category_parent_id INTEGER, category_channel_id INTEGER)",
            "CREATE TABLE channel (channel_id INTEGER, channel_name TEXT, channel_show_type INTEGER, "
                    + "channel_show_in_client INTEGER, channel_type INTEGER, channel_order INTEGER, "
                    + "channel_series_id TEXT, channel_location INTEGER, channel_identifier TEXT, "
                    + "channel_page_line_count INTEGER, channel_top_split_phone INTEGER, "
                    + "channel_top_split_pad INTEGER, channel_top_split_pad_land INTEGER, channel_second_name TEXT, "
                    + "channel_inside_split_phone INTEGER, channel_inside_split_pad INTEGER, "
                    + "channel_inside_split_pad_land INTEGER, view_count INTEGER, view_count_status INTEGER, "
                    + "channel_show_style INTEGER)",
            "CREATE TABLE channel_cover (channel_id INTEGER, series_channel_cover TEXT, cover_order INTEGER)",
            "CREATE TABLE search_record (member_id INTEGER, search_word TEXT, search_time INTEGER)",
            "CREATE TABLE search (search_keyword TEXT)",
            "CREATE TABLE message (member_id INTEGER, member_type INTEGER, message_read_status INTEGER, "
                    + "message_content TEXT, message_title TEXT, message_id INTEGER, message_time INTEGER, "
                    + "accessory_type INTEGER, accessory_content TEXT, accessory_accessory TEXT, "
                    + "message_period_goods_id INTEGER)",
            "CREATE TABLE file_info (file_book_id INTEGER, file_type INTEGER, file_page_no INTEGER, "
                    + "file_order_no INTEGER, file_media_id INTEGER, file_size INTEGER, file_url TEXT, "
                    + "file_download_status INTEGER)",
            "CREATE TABLE media_list (media_id INTEGER, media_book_id INTEGER, media_type INTEGER, "
                    + "media_file_size INTEGER, media_url TEXT, media_subtitle_url TEXT, media_file_state INTEGER)",
            "CREATE TABLE book_link (link_id INTEGER, link_book_id INTEGER, link_page INTEGER, "
                    + "link_pos_x REAL, link_pos_y REAL, link_pos_w REAL, link_pos_h REAL, "
                    + "link_image_show_icon INTEGER, link_show_type INTEGER, link_show_value TEXT, "
                    + "link_event_type INTEGER, link_event_value TEXT, link_show_font_color TEXT, "
                    + "link_show_font_size INTEGER, link_event_font_color TEXT, link_event_font_size INTEGER, "
                    + "link_audio_order INTEGER)",
            "CREATE TABLE book_link_setting (link_book_id INTEGER, link_type INTEGER, link_display INTEGER, "
                    + "link_border_color TEXT, link_fill_color TEXT, link_border_opacity INTEGER, "
                    + "link_fill_opacity INTEGER, link_blink INTEGER)",
            "CREATE TABLE book_menu (menu_book_id INTEGER, menu_level INTEGER, menu_page INTEGER, "
                    + "menu_order INTEGER, menu_value TEXT)",
            "CREATE TABLE book_page_bgm (bgm_id INTEGER, bgm_book_id INTEGER, bgm_book_page INTEGER, "
                    + "bgm_media_id INTEGER, bgm_start TEXT, bgm_end TEXT)",
            "CREATE TABLE book_info (book_id INTEGER, book_page INTEGER, book_free_page INTEGER, "
                    + "book_size INTEGER, book_width INTEGER, book_height INTEGER, book_bgm INTEGER, "
                    + "book_bgm_start TEXT, book_bgm_end TEXT, book_bgm_loop INTEGER, book_page_bgm_loop INTEGER, "
                    + "book_display INTEGER, book_menu_visible INTEGER, book_file_url TEXT, book_font_url TEXT, "
                    + "book_type INTEGER, book_update_time INTEGER, book_big_zip_url TEXT, book_big_pdf_url TEXT, "
                    + "book_first_pdf_url TEXT, book_big_pdf_map_url TEXT, book_big_auth_url TEXT, "
                    + "book_big_auth_map_url TEXT, book_orientation INTEGER, book_type_setting INTEGER, "
                    + "book_page_show_type INTEGER, ppt_page_show_type INTEGER, bgm_play_state INTEGER, "
                    + "read_auth_ts INTEGER)",
            "CREATE TABLE parser_encrypt_info (parser_book_id INTEGER, parser_page_no INTEGER, "
                    + "parser_value INTEGER)",
            "CREATE TABLE download_info (download_book_id INTEGER, download_member_id INTEGER, "
                    + "download_media_progress INTEGER, download_pdf_progress INTEGER, download_media_status INTEGER, "
                    + "download_pdf_status INTEGER, download_is_offline INTEGER)",
            "CREATE TABLE bookmark (bookmark_book_id INTEGER, bookmark_member_id INTEGER, "
                    + "bookmark_book_page INTEGER)",
            "CREATE TABLE epub_bookmark (bookmark_book_id INTEGER, bookmark_member_id INTEGER, "
                    + "bookmark_section_no INTEGER, bookmark_percent INTEGER, bookmark_text TEXT, "
                    + "bookmark_add_time INTEGER)",
            "CREATE TABLE epub_read_record (read_record_book_id INTEGER, read_record_member_id INTEGER, "
                    + "read_record_section_no INTEGER, read_record_percent REAL, read_record_last_read_time INTEGER)",
            "CREATE TABLE course_info (course_id INTEGER, course_type INTEGER, course_name TEXT, "
                    + "course_author TEXT, course_cover_url TEXT, course_media_url TEXT, course_size INTEGER, "
                    + "course_trial INTEGER, course_lesson_count INTEGER, course_update_time INTEGER)",
            "CREATE TABLE lesson_info (lesson_id INTEGER, lesson_course_id INTEGER, "
                    + "lesson_course_type INTEGER, lesson_no INTEGER, lesson_name TEXT, lesson_file_url TEXT, "
                    + "lesson_subtitle_url TEXT, lesson_has_subtitle INTEGER, lesson_duration INTEGER, "
                    + "lesson_size INTEGER, lesson_file_download_progress INTEGER, lesson_file_status INTEGER, "
                    + "lesson_width INTEGER, lesson_height INTEGER)",
            "CREATE TABLE course_menu (course_id INTEGER, parent_node_id INTEGER, node_id INTEGER, "
                    + "menu_node_name TEXT, node_level INTEGER, node_order INTEGER, node_type INTEGER, "
                    + "lesson_id INTEGER, lesson_no INTEGER)",
            "CREATE TABLE course_read_record (course_id INTEGER, member_id INTEGER, lesson_no INTEGER, "
                    + "position INTEGER, last_read_time INTEGER)",
    };

    // api ids that AppDataDao.updateApiRequestTime only updates
    private static final int[] API_IDS = {3, 5, 6, 7, 9};

    /**
     * Set once by getInstance under the class lock. There is one helper per process, so every
     * caller shares openCount and the connection.
     */
    private static DatabaseHelper instance;

    /**
     * Opens not yet balanced. Example: an outer query makes it 1, a nested insert raises it to 2
     * and its close brings it back to 1, so the connection stays open; the outer closeDatabase
     * brings it to 0 and closes it.
     */
    private int openCount;

    /**
     * Takes the application context from MyApplication.instance, so MyApplication.onCreate must
     * have run before the first getInstance.
     */
    private DatabaseHelper() {
        super(MyApplication.instance, DB_NAME, null, DB_VERSION);
    }

    /**
     * Being synchronized means two threads making the first call together still get the same
     * helper; later calls only return the field.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if any statement fails none of
        // the tables remain and the next open tries again from the start.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
        // One ContentValues object is reused: each put overwrites the same two keys, so each
        // insert writes exactly one row. The five ids give five api_request rows, all with
        // local_time 0.
        ContentValues cv = new ContentValues();
        for (int apiId : API_IDS) {
            cv.put("api_id", apiId);
            cv.put("local_time", 0L);
            // The db argument is used directly. The counted wrappers call getWritableDatabase, and
            // SQLiteOpenHelper refuses that call while it is still inside onCreate.
            db.insert("api_request", null, cv);
        }
    }

    /**
     * With DB_VERSION at 1 no older file can exist, so this never runs; if the version were raised
     * it would run and leave every table as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Counts first, so a caller that balances in finally stays balanced even if opening fails.
     */
    public synchronized SQLiteDatabase openDatabase() {
        openCount++;
        // After the first call this returns the connection already open, so nested opens share one
        // handle; only after close() does the next call open the file again.
        return getWritableDatabase();
    }

    /**
     * Lowers the count and closes the shared connection when it reaches zero.
     */
    public synchronized void closeDatabase() {
        // A close without its open (getBuyRecordState with nobody signed in fails before its
        // query) must not push the count below zero, or later nested pairs close an outer handle.
        if (openCount > 0) {
            openCount--;
        }
        // This also runs when the count was already zero, so an unmatched close calls close()
        // again; SQLiteOpenHelper does nothing when it is already closed.
        if (openCount == 0) {
            // Closing the connection makes its cursors unusable, which is why query callers close
            // only after they have finished with the cursor.
            close();
        }
    }

    /**
     * Raises the count and never lowers it. The caller calls closeDatabase after it is done with
     * the cursor; three queries with no close leave the count at 3, and then the connection never
     * closes.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return openDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Follows the same ownership rule as query. selectionArgs are bound to the ? placeholders in
     * order.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return openDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * Gives the new row id, or -1 if SQLiteDatabase.insert fails. The finally block releases even
     * when openDatabase throws, because the count was raised before the open.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return openDatabase().insert(table, nullColumnHack, values);
        } finally {
            closeDatabase();
        }
    }

    /**
     * Gives the number of rows changed. A null whereClause updates every row, and a clause that
     * matches nothing gives 0.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return openDatabase().update(table, values, whereClause, whereArgs);
        } finally {
            closeDatabase();
        }
    }

    /**
     * Gives the number of rows removed. A null whereClause empties the whole table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return openDatabase().delete(table, whereClause, whereArgs);
        } finally {
            closeDatabase();
        }
    }
}
