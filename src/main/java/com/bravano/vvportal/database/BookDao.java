/*
 * Stores and reads the local SQLite data for books and courses: book rows, page links and their
 * settings, media, menus, background music, lessons, bookmarks, read records, per-page parser
 * values and per-member download state. Each read runs one DatabaseHelper query or rawQuery, maps
 * cursor rows into model objects and calls closeDatabase in a finally block. Batch writes get one
 * SQLiteDatabase from openDatabase and close it the same way. The file_info table is the download
 * list: saveBookFiles and saveCourseFiles rebuild it from book_info, book_link, book_page_bgm,
 * media_list and lesson_info, so those must be saved first. The getters then filter it by
 * file_type, page and status.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.DecryptException;
import com.bravano.vvportal.storage.FileStorage;
import com.bravano.vvportal.util.CourseMenuHelper;
import com.bravano.vvportal.viewer.course.model.CourseInfo;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.viewer.course.model.LessonInfo;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.ReadProgress;
import com.bravano.vvportal.viewer.pdf.data.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.data.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.data.model.BookLink;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.FileInfo;
import com.bravano.vvportal.viewer.pdf.data.model.MediaInfo;
import com.bravano.vvportal.viewer.pdf.data.model.PageBgm;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.LinkSetting;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no fields: every method works on the shared database through DatabaseHelper, so the one
 * instance handed out by getInstance can serve all callers.
 */
public class BookDao {

    /**
     * Private so the only instance is the one InstanceHolder creates.
     */
    private BookDao() {
    }

    /**
     * Returns file_download_status of the book's file_type 1 row, or 0 when there is no such row.
     * That row is the font entry insertFullDownloadFiles writes. saveBookFiles calls this before
     * deleteFileInfo wipes the old rows, so the font's status carries over into the rebuilt list
     * instead of restarting at 0.
     */
    private int getFontLoadStatus(int bookId) throws SQLException {
        String[] columns = new String[]{"file_download_status"};
        String selection = "file_book_id =? AND file_type = 1";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        // The cursor is fetched before the try, so only failures while reading it are wrapped in
        // SQLException.
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        int fontLoadStatus = 0;
        try {
            if (cursor != null) {
                // Each row overwrites the value, so with duplicate font rows the last one read
                // wins.
                while (cursor.moveToNext()) {
                    fontLoadStatus = cursor.getInt(cursor.getColumnIndex("file_download_status"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get pdf font load status", e);
        } finally {
            // Runs on success and on failure alike; the same pattern ends each cursor read in this
            // class.
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fontLoadStatus;
    }

    /**
     * Counts all file_info rows of the book, whatever their type or status.
     * hasCompletedBookDownload and isBookFilesDownloaded treat 0 as no download list yet and
     * report not completed, rather than counting an empty list as finished.
     */
    private int countBookFiles(int bookId) throws SQLException {
        String[] columns = new String[]{"file_book_id"};
        String selection = "file_book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            if (cursor != null) {
                // getCount is enough because only the number of rows matters; the selected column
                // is never read.
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download file info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * Builds the media lookup used by readBookLink. The key is media_id as text, so it can be
     * compared directly with link_show_value and link_event_value. The value is a four-element
     * list in a fixed order. The fill methods check size() == 4 and read by index, so the order
     * and length set here must stay in step with them.
     */
    private HashMap<String, ArrayList<Object>> getMediaInfoMap(int bookId) throws SQLException {
        HashMap<String, ArrayList<Object>> mediaPathAndIdHashMap = new HashMap<>();
        String[] columns = new String[]{"media_id", "media_url", "media_subtitle_url", "media_file_state"};
        String selection = "media_book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("media_list", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ArrayList<Object> filePathAndState = new ArrayList<>();
                    String mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                    int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                    String mediaSubtitleUrl = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                    int fileState = cursor.getInt(cursor.getColumnIndex("media_file_state"));
                    // FileStorage resolves the local file for this book and url; any exception it
                    // throws ends the whole build with SQLException through the catch below.
                    String mediaPath = FileStorage.getMediaFile(bookId, mediaUrl).getAbsolutePath();

                    // The same constant array is decoded in getBookBgmMedia and getPageBgm, and
                    // here it is decoded again for every row. The result goes into the second slot
                    // and is read back as KEY_MEDIA_PWD or mediaPwd.
                    String aes = DemoTool.decode(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                            12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});

                    // 顺序: 文件路径, 密码, 字幕url, 文件状态
                    filePathAndState.add(mediaPath);
                    filePathAndState.add(aes);
                    filePathAndState.add(mediaSubtitleUrl);
                    // fileState is boxed as Integer, and fillMediaByType and fillMediaForShow cast
                    // the fourth slot back to Integer, so it must stay an int here.
                    filePathAndState.add(fileState);

                    // A repeated media_id replaces the earlier list, so the last row read wins.
                    mediaPathAndIdHashMap.put(String.valueOf(mediaId), filePathAndState);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media path and id by book id", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return mediaPathAndIdHashMap;
    }

    /**
     * Returns the course's lessons sorted by lesson_no, each carrying the current member's saved
     * playback position. Positions come from getCourseReadPositions, keyed by lesson_no. With no
     * signed-in member that lookup is skipped and every position is 0.
     */
    private ArrayList<LessonInfo> getLessonList(int courseId) throws SQLException {
        // Runs to completion, its own cursor work and closeDatabase included, before the lesson
        // query below starts.
        SparseArray<Integer> readPositions = MyApplication.instance.member != null
                ? getCourseReadPositions(courseId, MyApplication.instance.member.id) : new SparseArray<Integer>();

        ArrayList<LessonInfo> lessonList = new ArrayList<>();
        String[] columns = new String[]{"lesson_id", "lesson_course_type", "lesson_no", "lesson_name", "lesson_file_url",
                "lesson_subtitle_url", "lesson_has_subtitle", "lesson_duration", "lesson_size", "lesson_width", "lesson_height",
                "lesson_file_download_progress", "lesson_file_status"};
        String selection = "lesson_course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        // Ordering by lesson_no here is what gives the list its order: callers get lessons
        // ascending by number, not by lesson_id.
        Cursor cursor = DatabaseHelper.getInstance().query("lesson_info", columns, selection, selectionArgs, null, null, "lesson_no");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int lessonId = cursor.getInt(cursor.getColumnIndex("lesson_id"));
                    int lessonCourseType = cursor.getInt(cursor.getColumnIndex("lesson_course_type"));
                    int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                    String lessonName = cursor.getString(cursor.getColumnIndex("lesson_name"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("lesson_file_url"));
                    String subtitleUrl = cursor.getString(cursor.getColumnIndex("lesson_subtitle_url"));
                    int hasSubtitle = cursor.getInt(cursor.getColumnIndex("lesson_has_subtitle"));
                    int duration = cursor.getInt(cursor.getColumnIndex("lesson_duration"));
                    long size = cursor.getLong(cursor.getColumnIndex("lesson_size"));
                    int fileProgress = cursor.getInt(cursor.getColumnIndex("lesson_file_download_progress"));
                    int lessonStatus = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                    int width = cursor.getInt(cursor.getColumnIndex("lesson_width"));
                    int height = cursor.getInt(cursor.getColumnIndex("lesson_height"));

                    // 没有阅读记录的课时位置为0
                    Integer position = readPositions.get(lessonNo);
                    int readPosition = position == null ? 0 : position;
                    // The argument order must match the LessonInfo constructor: readPosition
                    // follows lessonStatus, and width and height come last.
                    lessonList.add(new LessonInfo(lessonId, courseId, lessonCourseType, lessonNo, lessonName, fileUrl,
                            subtitleUrl, hasSubtitle, duration, size, fileProgress, lessonStatus, readPosition, 0, width, height));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get lesson list info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return lessonList;
    }

    /**
     * Loads the course's menu nodes in node_order as a flat list. That list goes to
     * CourseMenuHelper.arrangeMenu once the cursor and database are closed. The same list object
     * is returned, so only changes arrangeMenu makes to it in place reach the caller.
     */
    private ArrayList<CourseMenuItem> getCourseMenuList(int courseId) throws SQLException {
        ArrayList<CourseMenuItem> menuList = new ArrayList<>();
        String[] columns = new String[]{"course_id", "parent_node_id", "node_id", "menu_node_name",
                "node_level", "node_order", "node_type", "lesson_id", "lesson_no"};
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_menu", columns, selection, selectionArgs, null, null, "node_order");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int parentNodeId = cursor.getInt(cursor.getColumnIndex("parent_node_id"));
                    int nodeId = cursor.getInt(cursor.getColumnIndex("node_id"));
                    String name = cursor.getString(cursor.getColumnIndex("menu_node_name"));
                    int nodeLevel = cursor.getInt(cursor.getColumnIndex("node_level"));
                    int nodeOrder = cursor.getInt(cursor.getColumnIndex("node_order"));
                    int nodeType = cursor.getInt(cursor.getColumnIndex("node_type"));
                    int lessonId = cursor.getInt(cursor.getColumnIndex("lesson_id"));
                    int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));

                    CourseMenuItem item = new CourseMenuItem(courseId, parentNodeId, nodeId, name, nodeLevel, nodeOrder, nodeType, lessonId, lessonNo);
                    menuList.add(item);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get courseMenu list info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        // Runs outside the try, so an exception from arrangeMenu is not wrapped in SQLException.
        CourseMenuHelper.arrangeMenu(menuList);
        return menuList;
    }

    /**
     * Builds the map from media id to the single page its file row is stored under: the lowest
     * page the media is used on across the show, event and page bgm collectors (putMinPage).
     * Example: media 7 shown on pages 9 and 4 and used as page bgm on page 6 ends at 4. If it is
     * also the book bgm, it ends at 0.
     */
    private SparseArray<Integer> buildLinkPageMap(SQLiteDatabase db, int bookId, int bookBgmId) {
        // 媒体id -> 页码
        SparseArray<Integer> allMediaIds = new SparseArray<>();
        // The three collectors write into one map through putMinPage, so the order they run in
        // does not change the result.
        collectShowPages(db, bookId, allMediaIds);
        collectEventPages(db, bookId, allMediaIds);
        collectBgmPages(db, bookId, allMediaIds);
        // 书籍背景音乐放在第0页
        if (bookBgmId > 0) {
            // A plain put, not putMinPage, so this entry replaces whatever page the links gave. A
            // bookBgmId of 0 or less means the book has no background music and is skipped.
            allMediaIds.put(bookBgmId, 0);
        }
        return allMediaIds;
    }

    /**
     * Returns the single instance. InstanceHolder is initialised, and the instance created, the
     * first time this runs. That happens once, under the JVM's class initialisation.
     */
    public static BookDao getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Writes a fresh download_info row for the signed-in member, with all progress and status
     * columns at 0, and returns the matching DownloadInfo. Only the columns put below are stored.
     * itemType, isAudio, the urls and bookType exist only in the returned object, which is why
     * readDownloadInfo takes them as arguments.
     */
    private DownloadInfo insertDownloadInfo(int bookId, int itemType, boolean isOffline, boolean isAudio, String pdfUrl,
                                            String zipUrl, int bookType) throws SQLException {
        // Reads MyApplication.instance.member.id with no null check, so a member must be signed
        // in; both getBookDownloadInfo and bindCourseToUser reach this.
        DownloadInfo downloadInfo = new DownloadInfo(bookId, itemType, MyApplication.instance.member.id, 0, 0, 0, 0,
                isOffline, isAudio, pdfUrl, zipUrl, bookType);

        ContentValues contentValues = new ContentValues();
        contentValues.put("download_book_id", downloadInfo.bookId);
        contentValues.put("download_member_id", downloadInfo.memberId);
        contentValues.put("download_media_progress", downloadInfo.mediaProgress);
        contentValues.put("download_pdf_progress", downloadInfo.pdfProgress);
        contentValues.put("download_media_status", downloadInfo.mediaStatus);
        contentValues.put("download_pdf_status", downloadInfo.pdfStatus);
        // isOffline is stored as 1 for true and 2 for false. readDownloadInfo reads only 1 as
        // offline, and clearOfflineFlag writes 2.
        contentValues.put("download_is_offline", downloadInfo.isOffline ? 1 : 2);

        // The second argument is SQLite's null-column hack, used only when the values are empty,
        // which they never are here.
        DatabaseHelper.getInstance().insert("download_info", "download_book_id", contentValues);
        return downloadInfo;
    }

    /**
     * Maps the current download_info row without moving the cursor. The urls, bookType and
     * itemType are the caller's, since the table has no such columns, and isAudio always starts
     * false for the caller to set. download_is_offline counts as offline only when it equals 1, so
     * 2 or any other stored value reads as online.
     */
    private DownloadInfo readDownloadInfo(Cursor cursor, String pdfUrl, String zipUrl, int bookType, int itemType) {
        return new DownloadInfo(
                cursor.getInt(cursor.getColumnIndex("download_book_id")),
                itemType,
                cursor.getInt(cursor.getColumnIndex("download_member_id")),
                cursor.getInt(cursor.getColumnIndex("download_media_progress")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_progress")),
                cursor.getInt(cursor.getColumnIndex("download_media_status")),
                cursor.getInt(cursor.getColumnIndex("download_pdf_status")),
                cursor.getInt(cursor.getColumnIndex("download_is_offline")) == 1,
                false, pdfUrl, zipUrl, bookType);
    }

    /**
     * Same as readFileInfo, but for cursors that carry no file_media_id column, such as the join
     * in getCourseLessonFiles; the media id is always 0.
     */
    private FileInfo readFileInfoWithoutMedia(Cursor cursor, int itemId, int fileStatus) {
        int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        int pageNo = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String filePath = cursor.getString(cursor.getColumnIndex("file_url"));
        return new FileInfo(itemId, fileType, pageNo, 0, fileSize, filePath, fileStatus);
    }

    /**
     * Turns the current book_link row into a LinkItem and fills in media details from the map
     * built by getMediaInfoMap. Show types 3, 4 and 5 resolve link_show_value. Event types 2 and 3
     * build an audio list, and 4, 5 and 6 resolve one media, from link_event_value. One link can
     * have both a show and an event. The event step runs second, so where both set mediaPwd,
     * subtitleUrl or fileState, the event's values are kept.
     */
    private LinkItem readBookLink(int pageNo, HashMap<String, ArrayList<Object>> map, Cursor cursor) {
        LinkItem linkItem = new LinkItem();
        linkItem.linkId = cursor.getInt(cursor.getColumnIndex("link_id"));
        // The page is the caller's, not read from the row; getBookLinks filters link_page to that
        // same value, so the two agree.
        linkItem.page = pageNo;
        linkItem.posX = cursor.getFloat(cursor.getColumnIndex("link_pos_x"));
        linkItem.posY = cursor.getFloat(cursor.getColumnIndex("link_pos_y"));
        linkItem.posW = cursor.getFloat(cursor.getColumnIndex("link_pos_w"));
        linkItem.posH = cursor.getFloat(cursor.getColumnIndex("link_pos_h"));
        linkItem.showIcon = cursor.getInt(cursor.getColumnIndex("link_image_show_icon"));
        linkItem.showType = cursor.getInt(cursor.getColumnIndex("link_show_type"));
        linkItem.showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
        linkItem.eventType = cursor.getInt(cursor.getColumnIndex("link_event_type"));
        linkItem.eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
        // Font color and size are read for every row but applied only for show type 5 and event
        // type 6.
        String showColor = cursor.getString(cursor.getColumnIndex("link_show_font_color"));
        int showFontSize = cursor.getInt(cursor.getColumnIndex("link_show_font_size"));
        String eventColor = cursor.getString(cursor.getColumnIndex("link_event_font_color"));
        int eventFontSize = cursor.getInt(cursor.getColumnIndex("link_event_font_size"));

        // An id missing from the map leaves the show fields unset rather than failing the read.
        if (3 == linkItem.showType || 4 == linkItem.showType || 5 == linkItem.showType) {
            fillMediaForShow(map, linkItem, showColor, showFontSize);
        }

        if (2 == linkItem.eventType || 3 == linkItem.eventType) {
            // 含"_"时为多段媒体: id_开始_结束|id_开始_结束
            if (linkItem.eventValue.contains("_")) {
                fillMediaListMulti(map, linkItem);
            } else {
                fillMediaListOne(map, linkItem);
            }
        } else if (4 == linkItem.eventType || 5 == linkItem.eventType || 6 == linkItem.eventType) {
            // Types 4, 5 and 6 each get a single file path. Only type 4 also gets subtitle and
            // state, and only type 6 the event font.
            fillMediaByType(map, linkItem, eventColor, eventFontSize);
        }
        return linkItem;
    }

    /**
     * Builds a WHERE clause that matches key against any of the ids, writing the ids into the SQL
     * text instead of binding them. Example: ids [3, 5, 9] with key book_id give (book_id = 3 OR
     * book_id = 5 OR book_id = 9). One id gives book_id = 3 with no brackets. With two ids, [3,
     * 5], the first opens and the last closes the bracket. An empty list gives an empty string.
     */
    private String buildOrCondition(ArrayList<Integer> itemIds, String key) {
        StringBuilder otherCondition = new StringBuilder();
        int length = itemIds.size();
        if (length == 1) {
            String id = String.valueOf(itemIds.get(0));
            otherCondition.append(key).append(" = ").append(id);
        } else {
            for (int i = 0; i < length; i++) {
                String id = String.valueOf(itemIds.get(i));
                if (i == 0) {
                    otherCondition.append("(").append(key).append(" = ").append(id);
                } else if (i == length - 1) {
                    otherCondition.append(" OR ").append(key).append(" = ").append(id).append(")");
                } else {
                    otherCondition.append(" OR ").append(key).append(" = ").append(id);
                }
            }
        }
        return otherCondition.toString();
    }

    /**
     * Decides whether one file_info row joins the result of getPdfFileInfos. Rows of any type
     * outside the fixed group -1, 11, 15, 12 and the video pair 8/23 are listed only while their
     * status is 0. Videos and their subtitles ignore status: all of them are listed when isAll,
     * otherwise only those whose media id is in mediaIds. The fixed types are listed with their
     * real status, except that type 11 is dropped for a single-PDF book and type -1 for any other
     * book.
     */
    private void addFileIfNeeded(int bookId, boolean isAll,
                                 ArrayList<Integer> mediaIds,
                                 ArrayList<FileInfo> fileInfoList, Cursor cursor,
                                 int fileProgress, int fileType, boolean hasSinglePDF) {
        if (fileType != -1 && fileType != 11 && fileType != 15 && fileType != 12) {
            if (fileType != 8 && fileType != 23) {
                // fileProgress is the row's file_download_status; any non-zero value keeps the row
                // out.
                if (fileProgress == 0) {
                    fileInfoList.add(readFileInfo(cursor, bookId, 0));
                }
            } else {
                boolean needDownload = true;
                // Without isAll, a video is listed only when its file_media_id is one of mediaIds.
                // getPdfFileInfos fills that list with the book's videos in media_file_state 4.
                // Example: mediaIds [12, 15] keeps the rows of media 12 and 15 and drops those of
                // media 20.
                if (!isAll) {
                    int videoId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
                    needDownload = false;
                    for (Integer id : mediaIds) {
                        if (videoId == id.intValue()) {
                            needDownload = true;
                            break;
                        }
                    }
                }
                if (needDownload) {
                    fileInfoList.add(readFileInfo(cursor, bookId, 0));
                }
            }
        } else if (hasSinglePDF && fileType != 11 || !hasSinglePDF && fileType != -1) {
            // These fixed rows keep their stored status instead of 0, so the caller can tell which
            // of them are already downloaded.
            fileInfoList.add(readFileInfo(cursor, bookId, fileProgress));
        }
    }

    /**
     * Removes the whole download list of one id before it is rebuilt. file_book_id holds a course
     * id for course rows too, so saveCourseFiles uses this as well.
     */
    private void deleteFileInfo(SQLiteDatabase database, int bookId) {
        database.delete("file_info", "file_book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Records the page of each show type 3 link under the media id in its link_show_value. Rows
     * come highest page first, but putMinPage keeps the lowest page whatever the order, so a media
     * shown on pages 9 and 4 ends at 4.
     */
    private void collectShowPages(SQLiteDatabase db, int bookId, SparseArray<Integer> allMediaIds) {
        Cursor showCursor = db.query("book_link", new String[]{"link_page", "link_show_value"},
                "link_show_type =? AND link_book_id =?", new String[]{String.valueOf(3), String.valueOf(bookId)},
                null, null, "link_page DESC ");
        if (showCursor != null) {
            while (showCursor.moveToNext()) {
                int page = showCursor.getInt(showCursor.getColumnIndex("link_page"));
                String showValue = showCursor.getString(showCursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    int mediaId;
                    try {
                        mediaId = Integer.parseInt(showValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A non-numeric show value is logged and recorded under media id 0 rather
                        // than skipped, unlike in the event and bgm collectors.
                        mediaId = 0;
                    }
                    putMinPage(allMediaIds, mediaId, page);
                }
            }
            showCursor.close();
        }
    }

    /**
     * Adds one file_info row for each media of the given media_type that the page map places on a
     * page. Media used by no show, event, page bgm or book bgm entry get no row. All these rows
     * share orderNo, which insertBookFiles sets past the last page, so they sort after every link
     * row, whose order is its page.
     */
    private void insertMediaFiles(SQLiteDatabase db, int bookId, SparseArray<Integer> allMediaIds, int orderNo, int mediaType, int fileType) {
        Cursor mediaCursor = db.query("media_list",
                new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"},
                "media_book_id =? AND media_type =?", new String[]{String.valueOf(bookId), String.valueOf(mediaType)},
                null, null, null);
        if (mediaCursor != null) {
            // One ContentValues is reused for every insert; insertFileInfo clears it each time, so
            // no column carries over.
            ContentValues cv = new ContentValues();
            while (mediaCursor.moveToNext()) {
                int mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex("media_id"));
                long fileSize = mediaCursor.getLong(mediaCursor.getColumnIndex("media_file_size"));
                String fileUrl = mediaCursor.getString(mediaCursor.getColumnIndex("media_url"));
                String subtitleUrl = mediaCursor.getString(mediaCursor.getColumnIndex("media_subtitle_url"));

                Integer pageNo = allMediaIds.get(mediaId);
                // A null page means buildLinkPageMap did not place the media, so it is left out of
                // the list.
                if (pageNo != null) {
                    int page = pageNo;
                    insertFileInfo(db, cv, bookId, fileType, page, mediaId, fileSize, fileUrl, 0, orderNo);
                    // 字幕
                    if (fileType == 8 && !TextUtils.isEmpty(subtitleUrl)) {
                        // The subtitle row gets file_type 23 with the same page and media id. Its
                        // order is the page rather than orderNo, so it sorts among that page's
                        // link files.
                        insertFileInfo(db, cv, bookId, 23, page, mediaId, fileSize, subtitleUrl, 0, page);
                    }
                }
            }
            mediaCursor.close();
        }
    }

    /**
     * Adds the per-media rows after saveBookFiles has written the fixed ones. Link media rows
     * (file types 4, 5 and 6) come first. Then come media_type 1 rows as file_type 7 and
     * media_type 2 video rows as file_type 8, placed by the page map. Example: a 50-page book
     * gives order 51 to the type 7 rows and 52 to the type 8 rows, while insertPageFiles used 53.
     */
    private void insertBookFiles(SQLiteDatabase db, int bookId, BookInfo bookInfo) {
        insertLinkedFiles(db, bookId, collectLinkedMedia(db, bookId));
        SparseArray<Integer> allMediaIds = buildLinkPageMap(db, bookId, bookInfo.bookBgm);
        insertMediaFiles(db, bookId, allMediaIds, bookInfo.bookPage + 1, 1, 7);
        insertMediaFiles(db, bookId, allMediaIds, bookInfo.bookPage + 2, 2, 8);
    }

    /**
     * Adds one type 13 row for each page from 1 through bookPage, all with bigPdfUrl and order
     * bookPage + 3, which is past both media orders. A bookPage of 0 writes nothing. Example: 3
     * pages give rows for pages 1, 2 and 3, each with order 6.
     */
    private void insertPageFiles(SQLiteDatabase db, int bookId, BookInfo bookInfo, ContentValues cv) {
        for (int i = 1; i <= bookInfo.bookPage; i++) {
            insertFileInfo(db, cv, bookId, 13, i, 0, 0L, bookInfo.bigPdfUrl, 0, bookInfo.bookPage + 3);
        }
    }

    /**
     * Collects the page and media id of each link whose show type is 3, 4 or 5 and whose
     * link_image_show_icon is 0, skipping empty show values. insertLinkedFiles turns each pair
     * into a file row.
     */
    private void collectShowLinks(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) {
        Cursor cursor = db.query("book_link", new String[]{"link_page", "link_show_value"},
                "(link_show_type =? OR link_show_type =? OR link_show_type =?) AND link_image_show_icon =? AND link_book_id =?",
                new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(0),
                        String.valueOf(bookId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String showValue = cursor.getString(cursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    links.add(new BookLink(page, showValue));
                }
            }
            cursor.close();
        }
    }

    /**
     * Single writer for file_info rows. It clears the shared ContentValues first, which is what
     * lets callers reuse one instance across a loop. file_page_no ties a file to a page or lesson
     * number. file_order_no sets the order in which getPdfFileInfos and getCourseLessonFiles list
     * rows. file_download_status starts at the given status.
     */
    private void insertFileInfo(SQLiteDatabase db, ContentValues cv, int bookId,
                                int fileType, int pageNo, int mediaId, long size, String url,
                                int status, int orderNo) {
        cv.clear();
        cv.put("file_book_id", bookId);
        cv.put("file_type", fileType);
        cv.put("file_page_no", pageNo);
        cv.put("file_order_no", orderNo);
        cv.put("file_media_id", mediaId);
        cv.put("file_size", size);
        cv.put("file_url", url);
        cv.put("file_download_status", status);

        db.insert("file_info", "file_book_id", cv);
    }

    /**
     * Shortcut for rows with no media id and status 0 whose order equals their page;
     * insertLessonFiles uses it, so lesson files sort by lesson_no.
     */
    private void insertFileInfoShort(SQLiteDatabase db, ContentValues cv, int bookId, int fileType, int pageNo, long size, String url) {
        insertFileInfo(db, cv, bookId, fileType, pageNo, 0, size, url, 0, pageNo);
    }

    /**
     * Writes the course cover as file_type 18 on page 0 with order -1, so it sorts ahead of lesson
     * rows, whose order is a lesson number of 0 or more.
     */
    private void insertCourseFile(SQLiteDatabase database, CourseInfo courseInfo) {
        insertFileInfo(database, new ContentValues(), courseInfo.courseId, 18, 0, 0, 0L, courseInfo.coverUrl, 0, -1);
    }

    /**
     * Fixed rows for a book of bookType 1: file types 24, 16 and 17 with orders -3, -2 and -1, so
     * they sort first and in that order. getEpubFiles later keeps either the type 24 row or the
     * type 16 and 17 rows, depending on isEpubBig.
     */
    private void insertDownloadFiles(SQLiteDatabase database, DownloadInfo downloadQuest, BookInfo bookInfo) {
        ContentValues cv = new ContentValues();
        insertFileInfo(database, cv, downloadQuest.bookId, 24, 0, 0, 0L, bookInfo.firstPdfUrl, 0, -3);
        insertFileInfo(database, cv, downloadQuest.bookId, 16, 0, 0, 0L, bookInfo.bigAuthUrl, 0, -2);
        insertFileInfo(database, cv, downloadQuest.bookId, 17, 0, 0, 0L, bookInfo.bigPdfUrl, 0, -1);
    }

    /**
     * Fixed rows for every other bookType: types -1, 11, 15, 1 and 12 with orders -8 to -5 and
     * then -1, followed by the page rows. Only the type 1 row, which holds fontUrl, starts with
     * the carried-over fontStatus. addFileIfNeeded lists it only while that status is 0, so a font
     * already recorded as done stays out of getPdfFileInfos.
     */
    private void insertFullDownloadFiles(SQLiteDatabase database, DownloadInfo downloadQuest, BookInfo bookInfo, int fontStatus) {
        ContentValues cv = new ContentValues();
        insertFileInfo(database, cv, downloadQuest.bookId, -1, 0, 0, 0L, bookInfo.firstPdfUrl, 0, -8);
        insertFileInfo(database, cv, downloadQuest.bookId, 11, 0, 0, 0L, bookInfo.bigAuthUrl, 0, -7);
        insertFileInfo(database, cv, downloadQuest.bookId, 15, 0, 0, 0L, bookInfo.bigZipUrl, 0, -6);
        insertFileInfo(database, cv, downloadQuest.bookId, 1, 0, 0, 0L, bookInfo.fontUrl, fontStatus, -5);
        insertFileInfo(database, cv, downloadQuest.bookId, 12, 0, 0, 0L, bookInfo.bigPdfUrl, 0, -1);
        insertPageFiles(database, downloadQuest.bookId, bookInfo, cv);
    }

    /**
     * Deletes the id's rows from tables[i], keyed on columnNames[i]. The two arrays are paired by
     * index, so they must have the same length and order; otherwise the wrong column is used or
     * the loop throws.
     */
    private void deleteRowsByIds(SQLiteDatabase database, String[] tables, String[] columnNames, int bookId) {
        for (int i = 0; i < tables.length; i++) {
            database.delete(tables[i], columnNames[i] + " =?", new String[]{String.valueOf(bookId)});
        }
    }

    /**
     * Keeps the lowest page seen for an id: the page is put only when the id is absent or the
     * page is lower than the one stored.
     */
    private void putMinPage(SparseArray<Integer> allMediaIds, int mediaId, int page) {
        Integer minPage = allMediaIds.get(mediaId);
        // An equal page leaves the stored entry as it is.
        if (minPage != null && page < minPage) {
            allMediaIds.put(mediaId, page);
        } else if (minPage == null) {
            allMediaIds.put(mediaId, page);
        }
    }

    /**
     * Handles an event value that holds one media id. It builds a single entry with start and end
     * "0", plus the path and decoded string from the map. mediaList is created even when the id is
     * unknown, so readers get an empty list rather than null.
     */
    private void fillMediaListOne(HashMap<String, ArrayList<Object>> map, LinkItem linkItem) {
        linkItem.mediaList = new ArrayList<>();
        ArrayList<Object> mediaInfo = map.get(linkItem.eventValue);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            HashMap<String, String> audioHashMap = new HashMap<>();
            audioHashMap.put("KEY_MEDIA_ID", linkItem.eventValue);
            audioHashMap.put("KEY_START_TIME", "0");
            audioHashMap.put("KEY_END_TIME", "0");
            audioHashMap.put("KEY_FILE_NAME", String.valueOf(mediaInfo.get(0)));
            audioHashMap.put("KEY_MEDIA_PWD", String.valueOf(mediaInfo.get(1)));
            linkItem.mediaList.add(audioHashMap);
        }
    }

    /**
     * Resolves the single media of event types 4, 5 and 6 into eventFilePath and mediaPwd. Type 4
     * also takes the subtitle url and file state, and type 6 the event font. An id missing from
     * the map changes nothing.
     */
    private void fillMediaByType(HashMap<String, ArrayList<Object>> map, LinkItem linkItem, String fontColor, int fontSize) {
        ArrayList<Object> mediaInfo = map.get(linkItem.eventValue);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            linkItem.eventFilePath = String.valueOf(mediaInfo.get(0));
            linkItem.mediaPwd = String.valueOf(mediaInfo.get(1));
            if (4 == linkItem.eventType) {
                // These casts depend on the order set in getMediaInfoMap: the third slot holds a
                // String or null, the fourth a boxed Integer.
                linkItem.subtitleUrl = (String) mediaInfo.get(2);
                linkItem.fileState = (Integer) mediaInfo.get(3);
            }
            if (6 == linkItem.eventType) {
                linkItem.eventFontColor = fontColor;
                linkItem.eventFontSize = fontSize;
            }
        }
    }

    /**
     * Empties every listed table with the always-true condition 1=1, for all books, courses and
     * members. Tables are cleared one by one on the same opened database. If one delete throws,
     * the tables before it stay empty and the rest are untouched.
     */
    private void deleteTables(String[] tables) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            for (String table : tables) {
                database.delete(table, "1=1", null);
            }
        } catch (Exception e) {
            throw new SQLException("delete table from array error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Maps the current file_info row; the cursor must hold file_type, file_page_no, file_media_id,
     * file_size and file_url. The status is the caller's, not the row's file_download_status. Most
     * callers pass 0, and addFileIfNeeded passes the stored status for the fixed rows.
     */
    private FileInfo readFileInfo(Cursor cursor, int itemId, int fileStatus) {
        int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        int pageNo = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        int mediaId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String filePath = cursor.getString(cursor.getColumnIndex("file_url"));
        return new FileInfo(itemId, fileType, pageNo, mediaId, fileSize, filePath, fileStatus);
    }

    /**
     * Like buildOrCondition but with a leading AND, so the result can be appended to an existing
     * selection. Example: pages [2, 7] with key file_page_no give " AND (file_page_no = 2 OR
     * file_page_no = 7)". Page [4] alone gives " AND file_page_no = 4".
     */
    private String buildAndCondition(ArrayList<Integer> ids, String key) {
        StringBuilder otherCondition = new StringBuilder();
        int length = ids.size();
        if (length == 1) {
            String id = String.valueOf(ids.get(0));
            otherCondition.append(" AND ").append(key).append(" = ").append(id);
        } else {
            for (int i = 0; i < length; i++) {
                String id = String.valueOf(ids.get(i));
                if (i == 0) {
                    otherCondition.append(" AND ").append("(").append(key).append(" = ").append(id);
                } else if (i == length - 1) {
                    otherCondition.append(" OR ").append(key).append(" = ").append(id).append(")");
                } else {
                    otherCondition.append(" OR ").append(key).append(" = ").append(id);
                }
            }
        }
        return otherCondition.toString();
    }

    /**
     * Gathers the link media that insertLinkedFiles writes, as page and value pairs: shown media
     * first, then event types 5 and 6.
     */
    private ArrayList<BookLink> collectLinkedMedia(SQLiteDatabase db, int bookId) {
        ArrayList<BookLink> links = new ArrayList<>();
        collectShowLinks(db, bookId, links);
        collectEventLinks(db, bookId, links);
        return links;
    }

    /**
     * Records the pages of event types 2, 3 and 4 under their media ids. A value containing "_"
     * lists several media as id_start_end segments separated by '|', and each id is recorded on
     * the link's page. Example: "12_0_30|15_30_60" on page 8 records media 12 and 15, each keeping
     * the lower of 8 and any page already stored for it.
     */
    private void collectEventPages(SQLiteDatabase db, int bookId, SparseArray<Integer> allMediaIds) {
        Cursor eventCursor = db.query("book_link", new String[]{"link_page", "link_event_value", "link_event_type"},
                "(link_event_type =? OR link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(bookId)},
                null, null, "link_page DESC ");
        if (eventCursor != null) {
            while (eventCursor.moveToNext()) {
                int page = eventCursor.getInt(eventCursor.getColumnIndex("link_page"));
                String mediaIds = eventCursor.getString(eventCursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(mediaIds)) {
                    if (mediaIds.contains("_")) {
                        String[] media = mediaIds.split("\\u007c");
                        for (String s : media) {
                            String[] split = s.split("_");
                            // Segments that do not split into exactly three parts are skipped, and
                            // so are non-numeric ids.
                            if (split.length == 3) {
                                String mediaId = split[0];
                                try {
                                    putMinPage(allMediaIds, Integer.parseInt(mediaId), page);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // continue skips the single-id parse below, which would fail on the joined
                        // value.
                        continue;
                    }
                    try {
                        putMinPage(allMediaIds, Integer.parseInt(mediaIds), page);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            eventCursor.close();
        }
    }

    /**
     * Collects the page and event value of each event type 5 or 6 link, skipping empty values.
     */
    private void collectEventLinks(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) {
        Cursor cursor = db.query("book_link", new String[]{"link_page", "link_event_value"},
                "(link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(5), String.valueOf(6), String.valueOf(bookId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int page = cursor.getInt(cursor.getColumnIndex("link_page"));
                String eventValue = cursor.getString(cursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(eventValue)) {
                    links.add(new BookLink(page, eventValue));
                }
            }
            cursor.close();
        }
    }

    /**
     * Handles a multi-segment event value: each id_start_end segment becomes one entry, with its
     * start and end times kept as the given text. Example: "12_0_30|15_30_60" yields two entries,
     * media 12 from 0 to 30 and media 15 from 30 to 60, provided both ids are in the map. Segments
     * that lack exactly three parts or have an unknown id are dropped, so the list can be shorter
     * than the segment count, or empty.
     */
    private void fillMediaListMulti(HashMap<String, ArrayList<Object>> map, LinkItem linkItem) {
        linkItem.mediaList = new ArrayList<>();
        String[] segments = linkItem.eventValue.split("\\u007c");
        for (String segment : segments) {
            HashMap<String, String> audioHashMap = new HashMap<>();
            String[] parts = segment.split("_");
            if (parts.length == 3) {
                String keyMediaId = parts[0];
                ArrayList<Object> mediaInfo = map.get(keyMediaId);
                if (mediaInfo != null && mediaInfo.size() == 4) {
                    audioHashMap.put("KEY_MEDIA_ID", keyMediaId);
                    audioHashMap.put("KEY_START_TIME", parts[1]);
                    audioHashMap.put("KEY_END_TIME", parts[2]);
                    audioHashMap.put("KEY_FILE_NAME", String.valueOf(mediaInfo.get(0)));
                    audioHashMap.put("KEY_MEDIA_PWD", String.valueOf(mediaInfo.get(1)));
                    linkItem.mediaList.add(audioHashMap);
                }
            }
        }
    }

    /**
     * Resolves link_show_value for show types 3, 4 and 5 into showFilePath and mediaPwd. Type 3
     * also takes the subtitle url and file state, and type 5 the show font. An id missing from the
     * map changes nothing.
     */
    private void fillMediaForShow(HashMap<String, ArrayList<Object>> map, LinkItem linkItem, String fontColor, int fontSize) {
        ArrayList<Object> mediaInfo = map.get(linkItem.showValue);
        if (mediaInfo != null && mediaInfo.size() == 4) {
            linkItem.showFilePath = (String) mediaInfo.get(0);
            linkItem.mediaPwd = (String) mediaInfo.get(1);
            if (3 == linkItem.showType) {
                linkItem.subtitleUrl = (String) mediaInfo.get(2);
                linkItem.fileState = (Integer) mediaInfo.get(3);
            }
            if (5 == linkItem.showType) {
                linkItem.showFontColor = fontColor;
                linkItem.showFontSize = fontSize;
            }
        }
    }

    /**
     * Values for updateBookInfo: free page, background music, display, menu, orientation and
     * layout settings, plus the first-PDF and auth urls. Page count, size, the other urls, update
     * time, play state and read_auth_ts are left out and keep their stored values.
     */
    private ContentValues buildBookUpdateValues(BookInfo bookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_free_page", bookInfo.freePage);
        cv.put("book_bgm", bookInfo.bookBgm);
        cv.put("book_bgm_start", bookInfo.bgmStart);
        cv.put("book_bgm_end", bookInfo.bgmEnd);
        cv.put("book_bgm_loop", bookInfo.bgmLoop);
        cv.put("book_page_bgm_loop", bookInfo.pageBgmLoop);
        cv.put("book_display", bookInfo.bookDisplay);
        cv.put("book_menu_visible", bookInfo.menuVisible);
        cv.put("book_orientation", bookInfo.orientation);
        cv.put("book_type_setting", bookInfo.typeSetting);
        cv.put("book_page_show_type", bookInfo.pageShowType);
        cv.put("ppt_page_show_type", bookInfo.pptPageShowType);
        cv.put("book_first_pdf_url", bookInfo.firstPdfUrl);
        cv.put("book_big_auth_url", bookInfo.bigAuthUrl);
        return cv;
    }

    /**
     * Writes the download rows for every lesson of the course, reading them from lesson_info, so
     * saveLessonInfos must run first. Lessons without a file url get no rows. Course type 2
     * lessons get their media as type 21 plus a type 20 subtitle. Course type 3 lessons get a type
     * 19 cover, their media as type 22 and a type 25 subtitle. Lessons of other course types get
     * nothing. Each row's order is its lesson_no.
     */
    private void insertLessonFiles(SQLiteDatabase database, int courseId) {
        Cursor cursor = database.query("lesson_info",
                new String[]{"lesson_no", "lesson_size", "lesson_file_url", "lesson_subtitle_url",
                        "lesson_has_subtitle", "lesson_course_type"}, "lesson_course_id =?", new String[]{String.valueOf(courseId)},
                null, null, null);
        if (cursor != null) {
            ContentValues cv = new ContentValues();
            while (cursor.moveToNext()) {
                int lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                int hasSubtitle = cursor.getInt(cursor.getColumnIndex("lesson_has_subtitle"));
                int courseType = cursor.getInt(cursor.getColumnIndex("lesson_course_type"));
                long lessonSize = cursor.getLong(cursor.getColumnIndex("lesson_size"));
                String lessonUrl = cursor.getString(cursor.getColumnIndex("lesson_file_url"));
                String lessonSubtitleUrl = cursor.getString(cursor.getColumnIndex("lesson_subtitle_url"));
                String lessonCoverUrl = "";
                // The cover url is the media url with its last extension replaced by .jpg.
                // Example: "v/l1.mp4" gives "v/l1.jpg". A url with no dot, or only a leading one,
                // gives "" and so no cover row.
                int lastDotIndex = lessonUrl == null ? -1 : lessonUrl.lastIndexOf(".");
                if (lastDotIndex > 0) {
                    lessonCoverUrl = lessonUrl.substring(0, lastDotIndex) + ".jpg";
                }

                if (!TextUtils.isEmpty(lessonUrl)) {
                    int mediaFileType = -1;
                    if (courseType == 2) {
                        mediaFileType = 21;
                        // 有字幕存字幕路径
                        if (hasSubtitle == 1 && !TextUtils.isEmpty(lessonSubtitleUrl)) {
                            insertFileInfoShort(database, cv, courseId, 20, lessonNo, 0L, lessonSubtitleUrl);
                        }
                    } else if (courseType == 3) {
                        // 有封面存封面文件
                        if (!TextUtils.isEmpty(lessonCoverUrl)) {
                            insertFileInfoShort(database, cv, courseId, 19, lessonNo, 0L, lessonCoverUrl);
                        }
                        mediaFileType = 22;
                        // 有字幕存字幕路径
                        if (hasSubtitle == 1 && !TextUtils.isEmpty(lessonSubtitleUrl)) {
                            insertFileInfoShort(database, cv, courseId, 25, lessonNo, 0L, lessonSubtitleUrl);
                        }
                    }
                    // mediaFileType stays -1 for other course types, which is what keeps their
                    // lessons out.
                    if (mediaFileType != -1) {
                        insertFileInfoShort(database, cv, courseId, mediaFileType, lessonNo, lessonSize, lessonUrl);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Page bgm rows go through putMinPage like the links, so a media id used on several pages or
     * also in links keeps its lowest page. A non-numeric bgm_media_id is logged and
     * skipped.
     */
    private void collectBgmPages(SQLiteDatabase db, int bookId, SparseArray<Integer> allMediaIds) {
        Cursor bgmCursor = db.query("book_page_bgm", new String[]{"bgm_book_page", "bgm_media_id"}, "bgm_book_id =?",
                new String[]{String.valueOf(bookId)}, null, null, "bgm_book_page DESC ");
        if (bgmCursor != null) {
            while (bgmCursor.moveToNext()) {
                int page = bgmCursor.getInt(bgmCursor.getColumnIndex("bgm_book_page"));
                String mediaId = bgmCursor.getString(bgmCursor.getColumnIndex("bgm_media_id"));
                try {
                    // Integer.parseInt(null) also throws NumberFormatException, so a null
                    // bgm_media_id is skipped the same way.
                    putMinPage(allMediaIds, Integer.parseInt(mediaId), page);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            bgmCursor.close();
        }
    }

    /**
     * Looks up each collected link's media in media_list by id and book and writes one file row
     * for it. media_type 3 becomes file_type 4. media_type 2 becomes file_type 5, the cover image
     * beside the video file, with size 0. Any other type becomes file_type 6. Media missing from
     * media_list get no row.
     */
    private void insertLinkedFiles(SQLiteDatabase db, int bookId, ArrayList<BookLink> links) {
        String[] columns = new String[]{"media_type", "media_file_size", "media_url"};
        // One selectionArgs array is reused: slot 0 is replaced with each link's value, and slot 1
        // keeps the book id.
        String[] selectionArgs = new String[]{"0", String.valueOf(bookId)};
        for (BookLink link : links) {
            String mediaIdValue = link.getShowValue();
            selectionArgs[0] = mediaIdValue;
            // One query per link, each cursor closed before the next one opens.
            Cursor cursor = db.query("media_list", columns, "media_id =? AND media_book_id =?", selectionArgs, null, null, null);
            if (cursor != null) {
                ContentValues cv = new ContentValues();
                // Only the first matching media row is used.
                if (cursor.moveToNext()) {
                    int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("media_file_size"));
                    String fileUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                    int fileType;
                    if (mediaType == 3) {
                        fileType = 4;
                    } else if (mediaType == 2) {
                        // 视频只取同名封面图
                        fileType = 5;
                        fileSize = 0L;
                        // Example: "m/v3.mp4" becomes "m/v3.jpg".
                        fileUrl = fileUrl.substring(0, fileUrl.lastIndexOf(".")) + ".jpg";
                    } else {
                        fileType = 6;
                    }
                    int mediaId = 0;
                    try {
                        // A non-numeric value is logged and the row is written with media id 0.
                        mediaId = TextUtils.isEmpty(mediaIdValue) ? 0 : Integer.parseInt(mediaIdValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    int page = link.getPage();
                    // Links on page 1 get fixed negative orders: -3 for media_type 3, -2 for
                    // media_type 2 and -4 otherwise, so they sort ahead of page-ordered rows. On
                    // any other page the order is the page. Example: a media_type 3 file gets
                    // order -3 on page 1 and order 5 on page 5.
                    insertFileInfo(db, cv, bookId, fileType, page, mediaId, fileSize, fileUrl, 0,
                            page == 1 ? mediaType == 3 ? -3 : mediaType == 2 ? -2 : -4 : page);
                }
                cursor.close();
            }
        }
    }

    /**
     * Full row for saveBookInfo. book_update_time and read_auth_ts are left out. After
     * saveBookInfo's delete and insert they hold whatever the table gives an absent column, until
     * updateBookUpdateTime and updateReadAuthTs set them.
     */
    private ContentValues buildBookInsertValues(BookInfo bookInfo) {
        ContentValues cv = new ContentValues();
        cv.put("book_id", bookInfo.bookId);
        cv.put("book_page", bookInfo.bookPage);
        cv.put("book_free_page", bookInfo.freePage);
        cv.put("book_size", bookInfo.bookSize);
        cv.put("book_width", bookInfo.bookWidth);
        cv.put("book_height", bookInfo.bookHeight);
        cv.put("book_bgm", bookInfo.bookBgm);
        cv.put("book_bgm_start", bookInfo.bgmStart);
        cv.put("book_bgm_end", bookInfo.bgmEnd);
        cv.put("book_bgm_loop", bookInfo.bgmLoop);
        cv.put("book_page_bgm_loop", bookInfo.pageBgmLoop);
        cv.put("book_display", bookInfo.bookDisplay);
        cv.put("book_menu_visible", bookInfo.menuVisible);
        cv.put("book_file_url", bookInfo.fileUrl);
        cv.put("book_font_url", bookInfo.fontUrl);
        cv.put("book_type", bookInfo.bookType);
        cv.put("book_big_zip_url", bookInfo.bigZipUrl);
        cv.put("book_big_pdf_url", bookInfo.bigPdfUrl);
        cv.put("book_first_pdf_url", bookInfo.firstPdfUrl);
        cv.put("book_big_pdf_map_url", bookInfo.bigPdfMapUrl);
        cv.put("book_big_auth_url", bookInfo.bigAuthUrl);
        cv.put("book_big_auth_map_url", bookInfo.bigAuthMapUrl);
        cv.put("book_orientation", bookInfo.orientation);
        cv.put("book_type_setting", bookInfo.typeSetting);
        cv.put("book_page_show_type", bookInfo.pageShowType);
        cv.put("ppt_page_show_type", bookInfo.pptPageShowType);
        cv.put("bgm_play_state", bookInfo.bgmPlayState);
        return cv;
    }

    /**
     * Shared by getBookDownloadInfo and getDownloadInfo, so the cursor always has every column
     * readDownloadInfo reads.
     */
    private String[] getDownloadColumns() {
        return new String[]{"download_book_id", "download_member_id", "download_media_progress",
                "download_pdf_progress", "download_media_status", "download_pdf_status", "download_is_offline"};
    }

    /**
     * Returns the local path of a media file, or "" when the media has no row or an empty url. A
     * DecryptException from FileStorage is logged and also yields "". getMediaUrl has already
     * called closeDatabase before FileStorage runs.
     */
    private String getMediaFilePath(int bookId, int mediaId) throws SQLException {
        String filePath = "";
        String mediaUrl = getMediaUrl(bookId, mediaId);
        try {
            if (!TextUtils.isEmpty(mediaUrl)) {
                filePath = FileStorage.getMediaFile(bookId, mediaUrl).getAbsolutePath();
            }
        } catch (DecryptException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Returns the lesson_no of the member's newest read record for the course, by last_read_time,
     * or 1 when there is none.
     */
    private int getLastReadLessonNo(int courseId, int memberId) throws SQLException {
        String[] columns = new String[]{"lesson_no"};
        String selection = "course_id =? AND member_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_read_record", columns, selection, selectionArgs, null, null, "last_read_time DESC ");
        int lessonNo = 1;
        try {
            if (cursor != null) {
                lessonNo = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("lesson_no")) : 1;
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last course read record", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return lessonNo;
    }

    /**
     * Maps lesson_no to the saved position for one member. Rows are read oldest first and later
     * puts overwrite, so for a lesson with several records the newest one read is the one kept.
     */
    private SparseArray<Integer> getCourseReadPositions(int courseId, int memberId) throws SQLException {
        SparseArray<Integer> result = new SparseArray<>();
        String[] columns = new String[]{"lesson_no", "position"};
        String selection = "course_id =? AND member_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_read_record", columns, selection, selectionArgs, null, null, "last_read_time ASC ");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.put(cursor.getInt(cursor.getColumnIndex("lesson_no")),
                            cursor.getInt(cursor.getColumnIndex("position")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course read record", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Wraps the book's background music as a LinkItem: eventType 8, linkId set to the book id, and
     * one audio entry using book_bgm_start and book_bgm_end. Returns null when the book has no row
     * or book_bgm is 0. The file path is "" when the media or its url is missing.
     */
    public LinkItem getBookBgmMedia(int bookId) throws SQLException {
        BookInfo bookInfo = getBookInfo(bookId);
        LinkItem linkItem;
        if (bookInfo != null && bookInfo.bookBgm != 0) {
            String mediaPath = getMediaFilePath(bookId, bookInfo.bookBgm);
            linkItem = new LinkItem();
            linkItem.linkId = bookId;
            linkItem.mediaList = new ArrayList<>();
            HashMap<String, String> audioHashMap = new HashMap<>();

            // Same constant as in getMediaInfoMap; the decoded string goes under KEY_MEDIA_PWD.
            String keyAES = DemoTool.decode(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                    12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});

            audioHashMap.put("KEY_MEDIA_ID", String.valueOf(bookInfo.bookBgm));
            audioHashMap.put("KEY_FILE_NAME", mediaPath);
            audioHashMap.put("KEY_MEDIA_PWD", keyAES);
            audioHashMap.put("KEY_START_TIME", bookInfo.bgmStart);
            audioHashMap.put("KEY_END_TIME", bookInfo.bgmEnd);
            linkItem.mediaList.add(audioHashMap);

            // eventValue holds the media id as text, the same form that link event values use.
            linkItem.eventType = 8;
            linkItem.eventValue = String.valueOf(bookInfo.bookBgm);
        } else {
            linkItem = null;
        }
        return linkItem;
    }

    /**
     * Returns the book's link settings keyed by link type; when two rows share a type, the one
     * read last replaces the other.
     */
    public HashMap<Integer, LinkSetting> getLinkSettings(int bookId) throws SQLException {
        HashMap<Integer, LinkSetting> result = new HashMap<>();
        String[] columns = new String[]{"link_blink", "link_type", "link_display",
                "link_border_color", "link_fill_color", "link_border_opacity",
                "link_fill_opacity"};
        String selection = "link_book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_link_setting", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int linkType = cursor.getInt(cursor.getColumnIndex("link_type"));
                    int linkDisplay = cursor.getInt(cursor.getColumnIndex("link_display"));
                    String linkBorderColor = cursor.getString(cursor.getColumnIndex("link_border_color"));
                    String linkFillColor = cursor.getString(cursor.getColumnIndex("link_fill_color"));
                    int linkBorderOpacity = cursor.getInt(cursor.getColumnIndex("link_border_opacity"));
                    int linkFillOpacity = cursor.getInt(cursor.getColumnIndex("link_fill_opacity"));
                    int linkBlink = cursor.getInt(cursor.getColumnIndex("link_blink"));

                    LinkSetting linkSetting = new LinkSetting(bookId, linkType, linkDisplay, linkBorderColor,
                            linkFillColor, linkBorderOpacity, linkFillOpacity, linkBlink);
                    result.put(linkSetting.getLinkType(), linkSetting);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get link setting error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Returns a two-entry SparseArray. Key 0 holds the menu items in menu_order, and key 1 maps
     * each page to the index of its last item in that list. Example: items on pages 3, 3 and 7
     * give {3: 1, 7: 2}.
     */
    public SparseArray<Object> getBookMenu(int bookId) throws SQLException {
        ArrayList<BookMenuItem> bookMenuItems = new ArrayList<>();
        HashMap<Integer, Integer> bookMenuIds = new HashMap<>();
        String[] columns = new String[]{"menu_order", "menu_level", "menu_page", "menu_value"};
        String selection = "menu_book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_menu", columns, selection, selectionArgs, null, null, "menu_order");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int menuOrder = cursor.getInt(cursor.getColumnIndex("menu_order"));
                    int menuLevel = cursor.getInt(cursor.getColumnIndex("menu_level"));
                    int menuPage = cursor.getInt(cursor.getColumnIndex("menu_page"));
                    String menuValue = cursor.getString(cursor.getColumnIndex("menu_value"));

                    bookMenuItems.add(new BookMenuItem(bookId, menuLevel, menuPage, menuOrder, menuValue));
                    // size() - 1 is the index of the item just added; a later item on the same
                    // page overwrites it.
                    bookMenuIds.put(menuPage, bookMenuItems.size() - 1);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book menu", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        SparseArray<Object> sparseArray = new SparseArray<>();
        sparseArray.put(0, bookMenuItems);
        sparseArray.put(1, bookMenuIds);
        return sparseArray;
    }

    /**
     * Lists the id of every book_info row of the given type, in the order the database returns
     * them; an empty list when there are none.
     */
    public ArrayList<Integer> getBookIdsByType(int bookType) throws SQLException {
        ArrayList<Integer> bookIds = new ArrayList<>();
        String[] columns = new String[]{"book_id"};
        String selection = "book_type =?";
        String[] selectionArgs = new String[]{String.valueOf(bookType)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookIds.add(cursor.getInt(cursor.getColumnIndex("book_id")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get All BookId By Type error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bookIds;
    }

    /**
     * Returns book_big_pdf_url from the first matching row, or "" when the book has no row.
     */
    public String getBookBigPdfUrl(int bookId) throws SQLException {
        String[] columns = new String[]{"book_big_pdf_url"};
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        String url = "";
        try {
            if (cursor != null) {
                url = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("book_big_pdf_url")) : "";
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return url;
    }

    /**
     * Returns the course's cover url, or null when the course has no row.
     */
    public String getCourseCoverUrl(int courseId) throws SQLException {
        String coverUrl = null;
        String[] columns = new String[]{"course_cover_url"};
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    coverUrl = cursor.getString(cursor.getColumnIndex("course_cover_url"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course coverUrl error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return coverUrl;
    }

    /**
     * Returns {lesson count, trial} for the course; both are 0 when there is no row.
     */
    public int[] getCourseLessonCountAndTrial(int courseId) throws SQLException {
        int lessonCount = 0;
        int trial = 0;
        String[] columns = new String[]{"course_lesson_count", "course_trial"};
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    lessonCount = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
                    trial = cursor.getInt(cursor.getColumnIndex("course_trial"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course LessonCount error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return new int[]{lessonCount, trial};
    }

    /**
     * Assembles a course from four reads in turn, each closing its own database use: lessons with
     * positions, the arranged menu, the last read lesson and the course_info row. readProgress is
     * the newest read lesson number (1 if there is none) for a signed-in member, and 0 without
     * one. Returns null when there is no course_info row, even though the lesson and menu reads
     * have already run.
     */
    public CourseInfo getCourseInfo(int courseId) throws SQLException {
        ArrayList<LessonInfo> lessonList = getLessonList(courseId);
        ArrayList<CourseMenuItem> menuList = getCourseMenuList(courseId);
        int readProgress = MyApplication.instance.member != null
                ? getLastReadLessonNo(courseId, MyApplication.instance.member.id) : 0;
        String[] columns = new String[]{
                "course_type", "course_name", "course_author", "course_cover_url",
                "course_media_url", "course_size", "course_trial",
                "course_lesson_count", "course_update_time"
        };
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        CourseInfo courseInfo = null;
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int courseType = cursor.getInt(cursor.getColumnIndex("course_type"));
                    String courseName = cursor.getString(cursor.getColumnIndex("course_name"));
                    String courseAuthor = cursor.getString(cursor.getColumnIndex("course_author"));
                    String courseCoverUrl = cursor.getString(cursor.getColumnIndex("course_cover_url"));
                    String courseMediaUrl = cursor.getString(cursor.getColumnIndex("course_media_url"));
                    long courseSize = cursor.getLong(cursor.getColumnIndex("course_size"));
                    int courseTrial = cursor.getInt(cursor.getColumnIndex("course_trial"));
                    int courseLessonCount = cursor.getInt(cursor.getColumnIndex("course_lesson_count"));
                    long updateTime = cursor.getLong(cursor.getColumnIndex("course_update_time"));

                    courseInfo = new CourseInfo(courseId, courseType, courseName, courseAuthor,
                            courseCoverUrl, courseMediaUrl, courseSize, courseTrial, courseLessonCount, updateTime, lessonList, menuList, readProgress);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return courseInfo;
    }

    /**
     * Deletes every row tied to one id from sixteen tables, the course tables included, so the id
     * is removed both as a book and as a course. Each table is paired by index with its key
     * column, for example epub_bookmark with bookmark_book_id and lesson_info with
     * lesson_course_id.
     */
    public void removeBookData(int bookId) throws SQLException {
        String[] tableArray = new String[]{
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "lesson_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info"
        };
        String[] colArray = new String[]{
                "download_book_id",
                "file_book_id",
                "link_book_id",
                "link_book_id",
                "menu_book_id",
                "bgm_book_id",
                "book_id",
                "media_book_id",
                "bookmark_book_id",
                "bookmark_book_id",
                "read_record_book_id",
                "course_id",
                "lesson_course_id",
                "course_id",
                "course_id",
                "parser_book_id"
        };
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            deleteRowsByIds(database, tableArray, colArray, bookId);
        } catch (Exception e) {
            throw new SQLException("remove book data by id error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes the member's epub bookmarks that fall on the current page of one section. The page
     * is mapped to a percent range scaled by 100000. Example: page 3 of 10 gives start 0.2 and end
     * 0.3, so bookmark_percent values from 20000 up to but not including 30000 are removed. A null
     * readProgress gives section 0 and the empty range [0, 0), which removes nothing.
     */
    public int deleteEpubBookmarks(int bookId, ReadProgress readProgress, int memberId) throws SQLException {
        int sectionNo;
        float start;
        float end;
        if (readProgress != null) {
            sectionNo = readProgress.sectionNo;
            start = (float) (readProgress.currentPage - 1) / readProgress.pageCount;
            end = (float) readProgress.currentPage / readProgress.pageCount;
        } else {
            end = 0.0F;
            start = 0.0F;
            sectionNo = 0;
        }
        // The int cast truncates, so both bounds are whole numbers on the same scale as the int
        // bookmark_percent that getEpubBookmarks reads.
        int startPercent = (int) (start * 100000.0F);
        int endPercent = (int) (end * 100000.0F);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId), String.valueOf(sectionNo),
                String.valueOf(startPercent), String.valueOf(endPercent)};
        return DatabaseHelper.getInstance().delete("epub_bookmark",
                "bookmark_book_id =? AND bookmark_member_id =? AND bookmark_section_no =? AND bookmark_percent >=? AND bookmark_percent <?",
                whereArgs);
    }

    /**
     * Adds a new epub_read_record row on every call; earlier rows for the book and member stay
     * until deleteEpubReadRecord removes them.
     */
    public long saveReadRecord(int bookId, int memberId, int sectionNo, float percent, long time) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_record_book_id", bookId);
        contentValues.put("read_record_member_id", memberId);
        contentValues.put("read_record_section_no", sectionNo);
        contentValues.put("read_record_percent", percent);
        contentValues.put("read_record_last_read_time", time);
        return DatabaseHelper.getInstance().insert("epub_read_record", "read_record_book_id", contentValues);
    }

    /**
     * Adds a course_read_record row on every call; the readers choose among a member's rows by
     * last_read_time.
     */
    public long saveCourseReadRecord(int courseId, int memberId, int lessonNo, int position, long time) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("course_id", courseId);
        contentValues.put("member_id", memberId);
        contentValues.put("lesson_no", lessonNo);
        contentValues.put("position", position);
        contentValues.put("last_read_time", time);
        return DatabaseHelper.getInstance().insert("course_read_record", "course_id", contentValues);
    }

    /**
     * Adds one epub bookmark row. deleteEpubBookmarks compares bookmark_percent against bounds
     * scaled by 100000, so the value is expected on that scale.
     */
    public long saveEpubBookmark(int bookId, EpubBookmark bookmark, int memberId) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookmark_book_id", bookId);
        contentValues.put("bookmark_member_id", memberId);
        contentValues.put("bookmark_section_no", bookmark.sectionNo);
        contentValues.put("bookmark_percent", bookmark.percent);
        contentValues.put("bookmark_text", bookmark.text);
        contentValues.put("bookmark_add_time", bookmark.addTime);
        return DatabaseHelper.getInstance().insert("epub_bookmark", "bookmark_book_id", contentValues);
    }

    /**
     * Returns the signed-in member's download state for a book, creating the row when none exists.
     * The book's pdfUrl, zipUrl and bookType come from ContentDao, which must find the book. For
     * an existing row, isOffline stays true once stored as true and otherwise takes the argument,
     * while isAudio always takes the argument. Neither change is written back here.
     */
    public DownloadInfo getBookDownloadInfo(int bookId, int itemType, boolean isOffline, boolean isAudio) throws SQLException {
        DownloadInfo downloadInfo = null;
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
        String[] columns = getDownloadColumns();
        Book book = ContentDao.getInstance().getBookById(bookId);
        Cursor cursor = DatabaseHelper.getInstance().query("download_info", columns,
                "download_book_id =? AND download_member_id =?", selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                // With several rows for the same book and member, the last one read is used.
                while (cursor.moveToNext()) {
                    downloadInfo = readDownloadInfo(cursor, book.pdfUrl, book.zipUrl, book.bookType, itemType);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info with default check", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }

        // The insert runs after the read's closeDatabase, as a call of its own.
        if (downloadInfo == null) {
            downloadInfo = insertDownloadInfo(bookId, itemType, isOffline, isAudio, book.pdfUrl, book.zipUrl, book.bookType);
        } else {
            if (!downloadInfo.isOffline) {
                downloadInfo.isOffline = isOffline;
            }
            downloadInfo.isAudio = isAudio;
        }
        return downloadInfo;
    }

    /**
     * Lists every file row of one media in the book, such as a video and its subtitle, sorted by
     * page and then type. Each FileInfo's status is set to 0, not to the stored value.
     */
    public ArrayList<FileInfo> getFilesByMedia(int bookId, int mediaId) throws SQLException {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        String selection = "file_book_id =? AND file_media_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(mediaId)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, "file_page_no,file_type");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    fileInfoList.add(readFileInfo(cursor, bookId, 0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get media jump file error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfoList;
    }

    /**
     * Returns the link files (types 4, 5 and 6) still at status 0 on any of the given pages,
     * sorted by page and then type. An empty page list returns at once, before buildAndCondition
     * would produce an empty clause. Example: pages [2, 7] select file_book_id =? AND
     * (file_page_no = 2 OR file_page_no = 7), plus status 0 and one of the three types.
     */
    public ArrayList<FileInfo> getPdfJumpFiles(int bookId, ArrayList<Integer> pages) throws SQLException {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        if (pages.size() <= 0) return fileInfos;

        String otherCondition = buildAndCondition(pages, "file_page_no");
        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        String selection = "file_book_id =?" + otherCondition
                + " AND file_download_status = 0 AND (file_type = 4 OR file_type = 5 OR file_type = 6)";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, "file_page_no,file_type");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    fileInfos.add(readFileInfo(cursor, bookId, 0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get pdf jump file error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfos;
    }

    /**
     * Lists all the book's file rows whatever their status, dropping types 16 and 17 when
     * isEpubBig and type 24 otherwise. Only one of the two variants written by insertDownloadFiles
     * is returned. Rows come in database order, each with status 0.
     */
    public ArrayList<FileInfo> getEpubFiles(int bookId, boolean isEpubBig) throws SQLException {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        String[] columns = new String[]{
                "file_type", "file_page_no", "file_media_id", "file_size", "file_download_status", "file_url"};
        String selection = "file_book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                    if (isEpubBig ? fileType == 16 || fileType == 17 : fileType == 24) {
                        continue;
                    }
                    fileInfos.add(readFileInfo(cursor, bookId, 0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub file info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfos;
    }

    /**
     * Lists a course's download rows, joined to their lessons by course id and lesson_no, in
     * file_order_no and then file_type order. The cover (type 18, page 0) is always kept. While
     * downloading, every row of a lesson not in status 3 is kept. Otherwise only rows of lessons
     * in status 4 with lesson_no at most progress are kept. Example: progress 5 keeps lesson 3 in
     * status 4 and drops lesson 6 in status 4.
     */
    public ArrayList<FileInfo> getCourseLessonFiles(int courseId, boolean isDownloading, int progress) throws SQLException {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        String sql = "SELECT file_type,file_page_no,file_size,file_url,lesson_file_status FROM file_info LEFT JOIN lesson_info ON lesson_info.lesson_course_id = file_info.file_book_id AND lesson_info.lesson_no = file_info.file_page_no WHERE file_book_id =? ORDER BY file_order_no,file_type";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, selectionArgs);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The LEFT JOIN gives the cover row no lesson, which is why type 18 is checked
                    // before this status is used.
                    int lessonStatus = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                    FileInfo fileInfo = readFileInfoWithoutMedia(cursor, courseId, 0);
                    // 封面直接加进去
                    if (fileInfo.fileType == 18) {
                        fileInfos.add(fileInfo);
                        continue;
                    }
                    // && binds tighter than ||: (downloading and status not 3) or (not
                    // downloading, status 4 and page at most progress). A lesson's subtitle and
                    // cover rows share its status, so they are kept or dropped together with it.
                    if (isDownloading && lessonStatus != 3 || !isDownloading && lessonStatus == 4 && fileInfo.pageNo <= progress) {
                        fileInfos.add(fileInfo);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course lesson file info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfos;
    }

    /**
     * Removes the book's download rows for every member, not only the signed-in one.
     */
    public void deleteDownloadInfo(int bookId) throws SQLException {
        DatabaseHelper.getInstance().delete("download_info", "download_book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Sets download_pdf_status for one book and member; markPdfDownloadPaused later moves statuses
     * 1 and 4 to 2 across all rows.
     */
    public void updateDownloadPdfStatus(int bookId, int memberId, int status) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_pdf_status", status);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        DatabaseHelper.getInstance().update("download_info", contentValues, "download_book_id =? AND download_member_id =?", whereArgs);
    }

    /**
     * Writes only book_update_time. getBookUpdateTime reads it back, and clearBookListUpdateTime
     * resets it to 0.
     */
    public void updateBookUpdateTime(int bookId, long bookUpdateTime) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            String[] whereArgs = new String[]{String.valueOf(bookId)};
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_update_time", bookUpdateTime);
            database.update("book_info", contentValues, "book_id =?", whereArgs);
        } catch (Exception e) {
            throw new SQLException("update book update time error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Rebuilds a course's download list. It clears the list, adds the cover for course types 2 and
     * 4 when a cover url is set, then adds the lesson rows from lesson_info. The clear uses
     * courseId and the inserts use info.courseId, so both must name the same course.
     */
    public void saveCourseFiles(int courseId, CourseInfo info) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            deleteFileInfo(database, courseId);
            // 课程封面放进file_info表
            if ((info.courseType == 2 || info.courseType == 4) && !TextUtils.isEmpty(info.coverUrl)) {
                insertCourseFile(database, info);
            }
            // 把课文件放进file_info表
            insertLessonFiles(database, info.courseId);
        } catch (Exception e) {
            throw new SQLException("error insert download quest", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces the course row by deleting and then inserting it; null is ignored.
     * course_update_time is not written, so updateCourseUpdateTime sets it separately.
     */
    public void saveCourseInfo(CourseInfo courseInfo) throws SQLException {
        if (courseInfo == null) return;

        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            database.delete("course_info", "course_id =?", new String[]{String.valueOf(courseInfo.courseId)});
            ContentValues contentValues = new ContentValues();
            contentValues.put("course_id", courseInfo.courseId);
            contentValues.put("course_type", courseInfo.courseType);
            contentValues.put("course_name", courseInfo.courseName);
            contentValues.put("course_author", courseInfo.courseAuthor);
            contentValues.put("course_cover_url", courseInfo.coverUrl);
            contentValues.put("course_media_url", courseInfo.mediaUrl);
            contentValues.put("course_size", courseInfo.courseSize);
            contentValues.put("course_trial", courseInfo.trial);
            contentValues.put("course_lesson_count", courseInfo.lessonCount);
            database.insert("course_info", "course_id", contentValues);
        } catch (Exception e) {
            throw new SQLException("add course info data error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Updates the settings columns chosen by buildBookUpdateValues; null is ignored, and a missing
     * row stays missing because this is an update, not an insert.
     */
    public void updateBookInfo(BookInfo bookInfo) throws SQLException {
        if (bookInfo == null) return;

        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            String[] whereArgs = new String[]{String.valueOf(bookInfo.bookId)};
            database.update("book_info", buildBookUpdateValues(bookInfo), "book_id =?", whereArgs);
        } catch (Exception e) {
            throw new SQLException("update book info data error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Rebuilds a book's download list. The font status is read first because deleteFileInfo
     * removes the row it comes from; only bookType 0 carries it over, and every other type starts
     * at 0. bookType 1 gets the short fixed set and every other type the full set with page rows.
     * Both then get their media rows from insertBookFiles.
     */
    public void saveBookFiles(DownloadInfo downloadQuest, BookInfo bookInfo) throws SQLException {
        int fontStatus = 0;
        if (downloadQuest.bookType == 0) {
            fontStatus = getFontLoadStatus(downloadQuest.bookId);
        }
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            deleteFileInfo(database, downloadQuest.bookId);
            if (downloadQuest.bookType == 1) {
                insertDownloadFiles(database, downloadQuest, bookInfo);
            } else {
                insertFullDownloadFiles(database, downloadQuest, bookInfo, fontStatus);
            }
            insertBookFiles(database, downloadQuest.bookId, bookInfo);
        } catch (Exception e) {
            throw new SQLException("error insert download quest", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Marks as downloaded (status 1) every row that matches all five fields. Rows that differ only
     * in url are marked together, while a video and its subtitle, which differ in type, are marked
     * separately. getMediaFinishedSize counts only rows in status 1.
     */
    public void markFileDownloaded(FileInfo fileInfo) throws SQLException {
        ContentValues fileContentValues = new ContentValues();
        fileContentValues.put("file_download_status", 1);
        String[] whereArgs = new String[]{
                String.valueOf(fileInfo.bookId),
                String.valueOf(fileInfo.fileType),
                String.valueOf(fileInfo.pageNo),
                String.valueOf(fileInfo.fileSize),
                String.valueOf(fileInfo.mediaId)};
        DatabaseHelper.getInstance().update("file_info", fileContentValues,
                "file_book_id =? AND file_type =? AND file_page_no =? AND file_size =? AND file_media_id =?", whereArgs);
    }

    /**
     * Sets book_update_time to 0 for every listed id. buildOrCondition writes the ids into the
     * clause, so no selection args are passed.
     */
    public void clearBookListUpdateTime(ArrayList<Integer> bookListUpdateIds) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            String whereClause = buildOrCondition(bookListUpdateIds, "book_id");
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_update_time", 0);
            database.update("book_info", contentValues, whereClause, null);
        } catch (Exception e) {
            throw new SQLException("clear book list update time error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * For a course, returns the lesson media rows (types 21 and 22) of one lesson number. Cover
     * and subtitle rows on the same page are skipped in code rather than in the query.
     */
    public ArrayList<FileInfo> getFilesByPage(int bookId, int pageNo) throws SQLException {
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
        String[] columns = new String[]{"file_type", "file_page_no", "file_media_id", "file_size", "file_url"};
        String selection = "file_book_id =? AND file_page_no =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, "file_page_no,file_type");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                    if (fileType != 21 && fileType != 22) continue;

                    fileInfoList.add(readFileInfo(cursor, bookId, 0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get course lesson jump file error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfoList;
    }

    /**
     * Returns the book's files to download up to maxPage, sorted by file_order_no and then type,
     * so the fixed rows with negative orders come first. The fixed rows sit on page 0 and pass the
     * page filter for any maxPage of 0 or more. When not full, the video list holds the book's
     * videos in media_file_state 4, which limits the video rows addFileIfNeeded keeps.
     */
    public ArrayList<FileInfo> getPdfFileInfos(int bookId, int maxPage, boolean isFull, boolean singlePdf) throws SQLException {
        ArrayList<Integer> mediaIds = !isFull ? getVideoMediaIdsByState(bookId, 4) : new ArrayList<Integer>();
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        String[] columns = new String[]{
                "file_type", "file_page_no", "file_media_id", "file_size", "file_download_status", "file_url"};
        String selection = "file_book_id =? AND file_page_no <=?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(maxPage)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, "file_order_no,file_type");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    addFileIfNeeded(bookId, isFull, mediaIds, fileInfos, cursor,
                            cursor.getInt(cursor.getColumnIndex("file_download_status")),
                            cursor.getInt(cursor.getColumnIndex("file_type")), singlePdf);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get pdf file info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileInfos;
    }

    /**
     * Builds type 14 FileInfo objects for the given pages, in memory only, all pointing at the
     * book's big PDF url; nothing is written to file_info.
     */
    public ArrayList<FileInfo> buildPageFiles(int bookId, ArrayList<Integer> pages) throws SQLException {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        String bigPdfUrl = getBigPdfUrl(bookId);
        for (Integer page : pages) {
            fileInfos.add(new FileInfo(bookId, 14, page.intValue(), 0, 0L, bigPdfUrl, 0, 0, 0));
        }
        return fileInfos;
    }

    /**
     * Moves every lesson of every course from status 1 to status 4.
     */
    public void pauseDownloadingLessons() throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 4);
        String[] whereArgs = new String[]{String.valueOf(1)};
        DatabaseHelper.getInstance().update("lesson_info", cv, "lesson_file_status =?", whereArgs);
    }

    /**
     * saveLinkSettings only inserts, so without this delete a second save leaves both sets of
     * settings in the table.
     */
    public void deleteLinkSettings(int bookId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().delete("book_link_setting", "link_book_id =?", whereArgs);
    }

    /**
     * Sets download_pdf_progress for one book and member.
     */
    public void updateDownloadPdfProgress(int bookId, int memberId, int progress) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_pdf_progress", progress);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        DatabaseHelper.getInstance().update("download_info", contentValues, "download_book_id =? AND download_member_id =?", whereArgs);
    }

    /**
     * Stores the book's read_auth_ts, which getEncryptInfo returns together with each page's
     * parser value.
     */
    public void updateReadAuthTs(int bookId, long ts) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            String[] whereArgs = new String[]{String.valueOf(bookId)};
            ContentValues contentValues = new ContentValues();
            contentValues.put("read_auth_ts", ts);
            database.update("book_info", contentValues, "book_id =?", whereArgs);
        } catch (Exception e) {
            throw new SQLException("update book ts time error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Replaces the book row by deleting and then inserting it; null is ignored. Columns that
     * buildBookInsertValues leaves out lose their old values.
     */
    public void saveBookInfo(BookInfo bookInfo) throws SQLException {
        if (bookInfo == null) return;

        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            database.delete("book_info", "book_id =?", new String[]{String.valueOf(bookInfo.bookId)});
            database.insert("book_info", "book_id", buildBookInsertValues(bookInfo));
        } catch (Exception e) {
            throw new SQLException("add book info data error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Inserts one book_link_setting row per item of a raw list whose elements must be LinkSetting.
     * Any other element throws ClassCastException, which is wrapped as SQLException, after the
     * earlier items have already been inserted.
     */
    public void saveLinkSettings(ArrayList linkSettingList) throws SQLException {
        if (linkSettingList == null || linkSettingList.isEmpty()) return;

        ContentValues contentValues = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = linkSettingList.size();
            for (int i = 0; i < length; i++) {
                LinkSetting item = (LinkSetting) linkSettingList.get(i);
                contentValues.clear();
                contentValues.put("link_book_id", item.getBookId());
                contentValues.put("link_type", item.getLinkType());
                contentValues.put("link_display", item.getDisplay());
                contentValues.put("link_border_color", item.getBorderColor());
                contentValues.put("link_fill_color", item.getFillColor());
                contentValues.put("link_border_opacity", item.getBorderOpacity());
                contentValues.put("link_fill_opacity", item.getFillOpacity());
                contentValues.put("link_blink", item.getBlink());
                database.insert("book_link_setting", "link_book_id", contentValues);
            }
        } catch (Exception e) {
            throw new SQLException("insert link setting error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Adds one parser value for a page; getEncryptInfo reads it and deleteParserEncrypt removes
     * it.
     */
    public long insertParserEncrypt(int bookId, int page, int encryptValue) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("parser_book_id", bookId);
        contentValues.put("parser_page_no", page);
        contentValues.put("parser_value", encryptValue);
        return DatabaseHelper.getInstance().insert("parser_encrypt_info", "parser_book_id", contentValues);
    }

    /**
     * Returns the first download row for the book and member, or null. Unlike getBookDownloadInfo,
     * it does not look the book up, so the urls are "", bookType is 0 and itemType is -1.
     */
    public DownloadInfo getDownloadInfo(int bookId, int memberId) throws SQLException {
        DownloadInfo downloadInfo = null;
        String[] columns = getDownloadColumns();
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("download_info", columns,
                "download_book_id =? AND download_member_id =?", selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    downloadInfo = readDownloadInfo(cursor, "", "", 0, -1);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get download info", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return downloadInfo;
    }

    /**
     * Moves every download row whose pdf status is 1 or 4, across all books and members, to status
     * 2.
     */
    public void markPdfDownloadPaused() throws SQLException {
        ContentValues fileContentValues = new ContentValues();
        fileContentValues.put("download_pdf_status", 2);
        String[] whereArgs = new String[]{String.valueOf(1), String.valueOf(4)};
        DatabaseHelper.getInstance().update("download_info", fileContentValues,
                "download_pdf_status =? OR download_pdf_status =?", whereArgs);
    }

    /**
     * Removes a book's menu rows; saveBookMenu only inserts.
     */
    public void deleteBookMenu(int bookId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().delete("book_menu", "menu_book_id =?", whereArgs);
    }

    /**
     * Writes only course_update_time, which saveCourseInfo leaves out; getCourseUpdateTime reads
     * it back.
     */
    public void updateCourseUpdateTime(int courseId, long updateTime) throws SQLException {
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            String[] whereArgs = new String[]{String.valueOf(courseId)};
            ContentValues contentValues = new ContentValues();
            contentValues.put("course_update_time", updateTime);
            database.update("course_info", contentValues, "course_id =?", whereArgs);
        } catch (Exception e) {
            throw new SQLException("update course update time error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Inserts one book_menu row per item of a raw list whose elements must be BookMenuItem;
     * getBookMenu reads them back in menu_order.
     */
    public void saveBookMenu(ArrayList menuItems) throws SQLException {
        if (menuItems == null || menuItems.isEmpty()) return;

        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = menuItems.size();
            for (int i = 0; i < length; i++) {
                BookMenuItem item = (BookMenuItem) menuItems.get(i);
                cv.clear();
                cv.put("menu_book_id", item.bookId);
                cv.put("menu_level", item.level);
                cv.put("menu_page", item.page);
                cv.put("menu_order", item.order);
                cv.put("menu_value", item.value);
                database.insert("book_menu", "menu_book_id", cv);
            }
        } catch (Exception e) {
            throw new SQLException("insert book menu error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Empties all sixteen tables that removeBookData clears per id, for every book, course and
     * member.
     */
    public void deleteAllBookData() throws SQLException {
        deleteTables(new String[]{
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "lesson_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info"
        });
    }

    /**
     * Removes a book's page background music rows; savePageBgms only inserts.
     */
    public void deleteBookPageBgm(int bookId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().delete("book_page_bgm", "bgm_book_id =?", whereArgs);
    }

    /**
     * Writes 2, the value readDownloadInfo reads as not offline.
     */
    public void clearOfflineFlag(int bookId, int memberId) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_is_offline", 2);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        DatabaseHelper.getInstance().update("download_info", contentValues, "download_book_id =? AND download_member_id =?", whereArgs);
    }

    /**
     * Moves the course's lessons from oldFileStatus to newFileStatus; lessons in any other status
     * are untouched.
     */
    public void updateLessonFileStatus(int newFileStatus, int courseId, int oldFileStatus) throws SQLException {
        ContentValues fileContentValues = new ContentValues();
        fileContentValues.put("lesson_file_status", newFileStatus);
        String[] whereArgs = new String[]{String.valueOf(courseId), String.valueOf(oldFileStatus)};
        DatabaseHelper.getInstance().update("lesson_info", fileContentValues, "lesson_course_id =? AND lesson_file_status =?", whereArgs);
    }

    /**
     * Inserts one book_page_bgm row per item of a raw list whose elements must be PageBgm;
     * collectBgmPages and getPageBgm read them by book and page.
     */
    public void savePageBgms(ArrayList pageBgmList) throws SQLException {
        if (pageBgmList == null || pageBgmList.isEmpty()) return;

        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = pageBgmList.size();
            for (int i = 0; i < length; i++) {
                PageBgm pageBgm = (PageBgm) pageBgmList.get(i);
                cv.clear();
                cv.put("bgm_id", pageBgm.getBgmId());
                cv.put("bgm_book_id", pageBgm.getBookId());
                cv.put("bgm_book_page", pageBgm.getPage());
                cv.put("bgm_media_id", pageBgm.getMediaId());
                cv.put("bgm_start", pageBgm.getStart());
                cv.put("bgm_end", pageBgm.getEnd());
                database.insert("book_page_bgm", "bgm_book_id", cv);
            }
        } catch (Exception e) {
            throw new SQLException("insert page bgm error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Removes all link rows of a book; saveBookLinks only inserts.
     */
    public void deleteBookLinks(int bookId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().delete("book_link", "link_book_id =?", whereArgs);
    }

    /**
     * Sets every file row of the given type in the book back to status 0, so listings that filter
     * on status 0, such as getPdfJumpFiles, pick them up again.
     */
    public void resetFileDownloadStatus(int bookId, int fileType) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("file_download_status", 0);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(fileType)};
        DatabaseHelper.getInstance().update("file_info", contentValues, "file_book_id =? AND file_type =?", whereArgs);
    }

    /**
     * Sets the status of one lesson, identified by course id and lesson_no.
     */
    public void updateDownloadLessonStatus(int lessonFileStatus, int courseId, int lessonNo) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lesson_file_status", lessonFileStatus);
        String[] whereArgs = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        DatabaseHelper.getInstance().update("lesson_info", contentValues, "lesson_course_id =? AND lesson_no =?", whereArgs);
    }

    /**
     * Inserts one book_link row per link. These rows are what readBookLink and the page and link
     * collectors read.
     */
    public void saveBookLinks(ArrayList<BookLink> bookLinks) throws SQLException {
        if (bookLinks == null || bookLinks.isEmpty()) return;

        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = bookLinks.size();
            for (int i = 0; i < length; i++) {
                BookLink link = bookLinks.get(i);
                cv.clear();
                cv.put("link_id", link.getLinkId());
                cv.put("link_book_id", link.getBookId());
                cv.put("link_page", link.getPage());
                cv.put("link_pos_x", link.getPosX());
                cv.put("link_pos_y", link.getPosY());
                cv.put("link_pos_w", link.getPosW());
                cv.put("link_pos_h", link.getPosH());
                cv.put("link_image_show_icon", link.getShowIcon());
                cv.put("link_show_type", link.getShowType());
                cv.put("link_show_value", link.getShowValue());
                cv.put("link_event_type", link.getEventType());
                cv.put("link_event_value", link.getEventValue());
                cv.put("link_show_font_color", link.getShowFontColor());
                cv.put("link_show_font_size", link.getShowFontSize());
                cv.put("link_event_font_color", link.getEventFontColor());
                cv.put("link_event_font_size", link.getEventFontSize());
                cv.put("link_audio_order", link.getAudioOrder());
                database.insert("book_link", "link_book_id", cv);
            }
        } catch (Exception e) {
            throw new SQLException("insert book link error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Removes the parser value of one page and returns whatever DatabaseHelper.delete returns.
     */
    public int deleteParserEncrypt(int bookId, int page) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        return DatabaseHelper.getInstance().delete("parser_encrypt_info", "parser_book_id =? AND parser_page_no =?", whereArgs);
    }

    /**
     * Removes a book's media rows; saveMediaList only inserts.
     */
    public void deleteMediaList(int bookId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().delete("media_list", "media_book_id =?", whereArgs);
    }

    /**
     * Sets the download progress of one lesson, identified by course id and lesson_no.
     */
    public void updateDownloadLessonProgress(int courseId, int lessonNo, int progress) throws SQLException {
        ContentValues fileContentValues = new ContentValues();
        fileContentValues.put("lesson_file_download_progress", progress);
        String[] whereArgs = new String[]{String.valueOf(courseId), String.valueOf(lessonNo)};
        DatabaseHelper.getInstance().update("lesson_info", fileContentValues, "lesson_course_id =? AND lesson_no =?", whereArgs);
    }

    /**
     * Inserts one media_list row per item of a raw list whose elements must be MediaInfo. These
     * rows feed getMediaInfoMap and the file list built by insertBookFiles.
     */
    public void saveMediaList(ArrayList mediaInfoList) throws SQLException {
        if (mediaInfoList == null || mediaInfoList.isEmpty()) return;

        ContentValues contentValues = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = mediaInfoList.size();
            for (int i = 0; i < length; i++) {
                MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(i);
                contentValues.clear();
                contentValues.put("media_id", mediaInfo.getMediaId());
                contentValues.put("media_book_id", mediaInfo.getBookId());
                contentValues.put("media_type", mediaInfo.getMediaType());
                contentValues.put("media_file_size", mediaInfo.getFileSize());
                contentValues.put("media_url", mediaInfo.getMediaUrl());
                contentValues.put("media_subtitle_url", mediaInfo.getSubtitleUrl());
                contentValues.put("media_file_state", mediaInfo.getFileState());
                database.insert("media_list", "media_id", contentValues);
            }
        } catch (Exception e) {
            throw new SQLException("error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Returns media_url for one media of the book, or "" when there is no row. The query runs
     * inside the try here, so its own failure is wrapped too.
     */
    public String getMediaUrl(int bookId, int mediaId) throws SQLException {
        String[] columns = new String[]{"media_url"};
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};
        String mediaUrl;
        try {
            Cursor cursor = DatabaseHelper.getInstance().query("media_list", columns, "media_id =? AND media_book_id =?", selectionArgs, null, null, null);
            if (cursor != null) {
                mediaUrl = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("media_url")) : "";
                cursor.close();
            } else {
                mediaUrl = "";
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media url by id ", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return mediaUrl;
    }

    /**
     * Removes all lessons of a course.
     */
    public void deleteLessonInfo(int courseId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        DatabaseHelper.getInstance().delete("lesson_info", "lesson_course_id =?", whereArgs);
    }

    /**
     * Sets media_file_state for one media of the book.
     */
    public void updateMediaFileState(int fileState, int bookId, int mediaId) throws SQLException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("media_file_state", fileState);
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(mediaId)};
        DatabaseHelper.getInstance().update("media_list", contentValues, "media_book_id =? AND media_id =?", whereArgs);
    }

    /**
     * Inserts one lesson_info row per item. Download progress always starts at 0, whatever the
     * item holds, while lesson_file_status is taken from the item.
     */
    public void saveLessonInfos(ArrayList<LessonInfo> lessonInfos) throws SQLException {
        if (lessonInfos == null || lessonInfos.isEmpty()) return;

        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = lessonInfos.size();
            for (int i = 0; i < length; i++) {
                LessonInfo info = lessonInfos.get(i);
                cv.clear();
                cv.put("lesson_id", info.lessonId);
                cv.put("lesson_course_id", info.courseId);
                cv.put("lesson_course_type", info.courseType);
                cv.put("lesson_no", info.lessonNo);
                cv.put("lesson_name", info.lessonName);
                cv.put("lesson_file_url", info.fileUrl);
                cv.put("lesson_subtitle_url", info.subtitleUrl);
                cv.put("lesson_has_subtitle", info.hasSubtitle);
                cv.put("lesson_duration", info.duration);
                cv.put("lesson_size", info.size);
                cv.put("lesson_file_download_progress", 0);
                cv.put("lesson_file_status", info.fileStatus);
                cv.put("lesson_width", info.width);
                cv.put("lesson_height", info.height);
                database.insert("lesson_info", "lesson_id", cv);
            }
        } catch (Exception e) {
            throw new SQLException("insert lesson info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Returns media_file_state for one video (media_type 2) of the book, or 0 when the media is
     * missing or is not a video.
     */
    public int getVideoFileState(int bookId, int mediaId) throws SQLException {
        String[] columns = new String[]{"media_file_state"};
        String[] selectionArgs = new String[]{String.valueOf(mediaId), String.valueOf(bookId)};
        int fileState;
        try {
            Cursor cursor = DatabaseHelper.getInstance().query("media_list", columns,
                    "media_type = 2 AND media_id =? AND media_book_id =?", selectionArgs, null, null, null);
            if (cursor != null) {
                fileState = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("media_file_state")) : 0;
                cursor.close();
            } else {
                fileState = 0;
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media video file status by id ", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return fileState;
    }

    /**
     * Adds a bookmark row for a page. Saving the same page twice adds a second row, and
     * deleteBookmark removes all rows for that page.
     */
    public long saveBookmark(int bookId, int page, int memberId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("bookmark_book_id", bookId);
        cv.put("bookmark_member_id", memberId);
        cv.put("bookmark_book_page", page);
        return DatabaseHelper.getInstance().insert("bookmark", "bookmark_book_id", cv);
    }

    /**
     * Removes all menu nodes of a course; saveCourseMenus only inserts.
     */
    public void deleteCourseMenu(int courseId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        DatabaseHelper.getInstance().delete("course_menu", "course_id =?", whereArgs);
    }

    /**
     * Inserts one course_menu row per item; getCourseMenuList reads them back in node_order.
     */
    public void saveCourseMenus(ArrayList<CourseMenuItem> menuList) throws SQLException {
        if (menuList == null || menuList.isEmpty()) return;

        ContentValues cv = new ContentValues();
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        try {
            int length = menuList.size();
            for (int i = 0; i < length; i++) {
                CourseMenuItem item = menuList.get(i);
                cv.clear();
                cv.put("course_id", item.courseId);
                cv.put("parent_node_id", item.parentNodeId);
                cv.put("node_id", item.nodeId);
                cv.put("menu_node_name", item.nodeName);
                cv.put("node_level", item.nodeLevel);
                cv.put("node_order", item.nodeOrder);
                cv.put("node_type", item.nodeType);
                cv.put("lesson_id", item.lessonId);
                cv.put("lesson_no", item.lessonNo);
                database.insert("course_menu", "course_id", cv);
            }
        } catch (Exception e) {
            throw new SQLException("insert course menu info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Removes the member's bookmark rows for one page of the book.
     */
    public int deleteBookmark(int bookId, int page, int memberId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(page), String.valueOf(memberId)};
        return DatabaseHelper.getInstance().delete("bookmark",
                "bookmark_book_id =? AND bookmark_book_page =? AND bookmark_member_id =?", whereArgs);
    }

    /**
     * Sums file_size over the book's media rows of types 4, 6, 7, 8, 21 and 22. Video covers (type
     * 5, size 0), subtitles, the fixed rows and the page rows are left out. getMediaFinishedSize
     * uses the same types, so the two can be compared as a progress ratio.
     */
    public long getMediaTotalSize(int bookId) throws SQLException {
        long totalSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + ")";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId)});
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    totalSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media size", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return totalSize;
    }

    /**
     * Returns the ids of the book's videos (media_type 2) in the given media_file_state;
     * getPdfFileInfos passes 4.
     */
    public ArrayList<Integer> getVideoMediaIdsByState(int bookId, int fileState) throws SQLException {
        ArrayList<Integer> mediaIds = new ArrayList<>();
        String[] columns = new String[]{"media_id"};
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(fileState)};
        try {
            Cursor cursor = DatabaseHelper.getInstance().query("media_list", columns,
                    "media_type = 2 AND media_book_id =? AND media_file_state =?", selectionArgs, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mediaIds.add(cursor.getInt(cursor.getColumnIndex("media_id")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media id status by status ", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return mediaIds;
    }

    /**
     * Removes the member's read records for one lesson of the course.
     */
    public int deleteCourseReadRecord(int courseId, int memberId, int lessonNo) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId), String.valueOf(lessonNo)};
        return DatabaseHelper.getInstance().delete("course_read_record", "course_id =? AND member_id =? AND lesson_no =?", whereArgs);
    }

    /**
     * Same sum as getMediaTotalSize, but only over rows in status 1, the value markFileDownloaded
     * sets. Example: 30 MB finished out of 120 MB total is 25%.
     */
    public long getMediaFinishedSize(int bookId) throws SQLException {
        long totalSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + ")";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, new String[]{String.valueOf(bookId), String.valueOf(1)});
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    totalSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get media finish size", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return totalSize;
    }

    /**
     * Returns the background music for one page as a LinkItem, or null when the page has none. The
     * item has linkId set to bgm_id and one audio entry using bgm_start and bgm_end. Only the
     * first row for the page is used.
     */
    public LinkItem getPageBgm(int bookId, int page) throws SQLException {
        LinkItem linkItem = null;
        String[] columns = new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"};
        String selection = "bgm_book_id =? AND bgm_book_page =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_page_bgm", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int pageBgmId = cursor.getInt(cursor.getColumnIndex("bgm_id"));
                    int pageBgmMediaId = cursor.getInt(cursor.getColumnIndex("bgm_media_id"));
                    String pageBgmStart = cursor.getString(cursor.getColumnIndex("bgm_start"));
                    String pageBgmEnd = cursor.getString(cursor.getColumnIndex("bgm_end"));

                    String mediaPath = getMediaFilePath(bookId, pageBgmMediaId);
                    linkItem = new LinkItem();
                    linkItem.linkId = pageBgmId;
                    linkItem.page = page;
                    linkItem.mediaList = new ArrayList<>();
                    HashMap<String, String> audioHashMap = new HashMap<>();

                    String keyAES = DemoTool.decode(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34,
                            12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});

                    audioHashMap.put("KEY_MEDIA_ID", String.valueOf(pageBgmMediaId));
                    audioHashMap.put("KEY_FILE_NAME", mediaPath);
                    audioHashMap.put("KEY_MEDIA_PWD", keyAES);
                    audioHashMap.put("KEY_START_TIME", pageBgmStart);
                    audioHashMap.put("KEY_END_TIME", pageBgmEnd);
                    linkItem.mediaList.add(audioHashMap);

                    // eventType 9 marks page music, apart from the book-wide music that
                    // getBookBgmMedia tags 8.
                    linkItem.eventType = 9;
                    linkItem.eventValue = String.valueOf(pageBgmMediaId);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get page bgm by page no", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return linkItem;
    }

    /**
     * Returns book_big_pdf_url, or "" when there is no row. With duplicate rows the last one read
     * wins, while getBookBigPdfUrl takes the first.
     */
    public String getBigPdfUrl(int bookId) throws SQLException {
        String[] columns = new String[]{"book_big_pdf_url"};
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        String bigPdfUrl = "";
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bigPdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get big pdf url", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bigPdfUrl;
    }

    /**
     * Returns the links of one page with their media resolved. The media map is built first, by a
     * read of its own. The links are then read sorted by link_audio_order and link_id.
     */
    public ArrayList<LinkItem> getBookLinks(int bookId, int pageNo) throws SQLException {
        ArrayList<LinkItem> bookLinks = new ArrayList<>();
        HashMap<String, ArrayList<Object>> mediaMap = getMediaInfoMap(bookId);
        String[] columns = new String[]{
                "link_id", "link_pos_x", "link_pos_y", "link_pos_w", "link_pos_h",
                "link_image_show_icon", "link_show_type", "link_show_value",
                "link_event_type", "link_event_value", "link_show_font_color",
                "link_show_font_size",
                "link_audio_order", "link_event_font_color", "link_event_font_size"};
        String selection = "link_book_id =? AND link_page =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(pageNo)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_link", columns, selection, selectionArgs, null, null,
                "link_page,link_audio_order,link_id");
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookLinks.add(readBookLink(pageNo, mediaMap, cursor));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book link data", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bookLinks;
    }

    /**
     * Returns book_update_time, or 0 when there is no row; with duplicates the last one read wins.
     */
    public long getBookUpdateTime(int bookId) throws SQLException {
        String[] columns = new String[]{"book_update_time"};
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        long updateTime = 0L;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    updateTime = cursor.getLong(cursor.getColumnIndex("book_update_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book update time", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return updateTime;
    }

    /**
     * Only 0 and 1 are written; any other play state is ignored without an error.
     */
    public void updateBgmPlayState(int bookId, int playState) throws SQLException {
        if (playState == 0 || playState == 1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("bgm_play_state", playState);
            String[] whereArgs = new String[]{String.valueOf(bookId)};
            DatabaseHelper.getInstance().update("book_info", contentValues, "book_id =?", whereArgs);
        }
    }

    /**
     * Returns course_update_time, or 0 when there is no row; with duplicates the last one read
     * wins.
     */
    public long getCourseUpdateTime(int courseId) throws SQLException {
        String[] columns = new String[]{"course_update_time"};
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(courseId)};
        Cursor cursor = DatabaseHelper.getInstance().query("course_info", columns, selection, selectionArgs, null, null, null);
        long updateTime = 0L;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    updateTime = cursor.getLong(cursor.getColumnIndex("course_update_time"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course update time", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return updateTime;
    }

    /**
     * Returns the bookmarked page numbers for the book and member, duplicates included, in
     * database order.
     */
    public ArrayList<Integer> getBookmarks(int bookId, int memberId) throws SQLException {
        ArrayList<Integer> pages = new ArrayList<>();
        String[] columns = new String[]{"bookmark_book_page"};
        String selection = "bookmark_book_id =? AND bookmark_member_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("bookmark", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    pages.add(cursor.getInt(cursor.getColumnIndex("bookmark_book_page")));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get bookmarks", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return pages;
    }

    /**
     * Returns the member's epub bookmarks; percent and addTime are both read as int.
     */
    public ArrayList<EpubBookmark> getEpubBookmarks(int bookId, int memberId) throws SQLException {
        ArrayList<EpubBookmark> bookmarks = new ArrayList<>();
        String[] columns = new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_add_time"};
        String selection = "bookmark_book_id =? AND bookmark_member_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("epub_bookmark", columns, selection, selectionArgs, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int sectionNo = cursor.getInt(cursor.getColumnIndex("bookmark_section_no"));
                    int percent = cursor.getInt(cursor.getColumnIndex("bookmark_percent"));
                    String text = cursor.getString(cursor.getColumnIndex("bookmark_text"));
                    int addTime = cursor.getInt(cursor.getColumnIndex("bookmark_add_time"));
                    bookmarks.add(new EpubBookmark(sectionNo, percent, text, addTime));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub bookmarks", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bookmarks;
    }

    /**
     * Returns {big PDF url, first PDF url}, both "" when there is no row.
     */
    public String[] getBigPdfAndFirstPdfUrls(int bookId) throws SQLException {
        String[] columns = new String[]{"book_big_pdf_url", "book_first_pdf_url"};
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        String firstPdfUrl = "";
        String bigPdfUrl = "";
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bigPdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                    firstPdfUrl = cursor.getString(cursor.getColumnIndex("book_first_pdf_url"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get big pdf and first zip url", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return new String[]{bigPdfUrl, firstPdfUrl};
    }

    /**
     * Moves every lesson of the course that is not in status 3 to status 4.
     */
    public void markLessonsUnfinished(int courseId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 4);
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        DatabaseHelper.getInstance().update("lesson_info", cv, "lesson_course_id =? AND lesson_file_status <> 3", whereArgs);
    }

    /**
     * Returns {sectionNo, percent} from the first read record found for the book and member, or
     * {0, 0f} when there is none. The values come back boxed as Integer and Float.
     */
    public Object[] getEpubReadRecord(int bookId, int memberId) throws SQLException {
        String[] columns = new String[]{"read_record_section_no", "read_record_percent"};
        String selection = "read_record_book_id =? AND read_record_member_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().query("epub_read_record", columns, selection, selectionArgs, null, null, null);
        int sectionNo = 0;
        float percent = 0.0F;
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    sectionNo = cursor.getInt(cursor.getColumnIndex("read_record_section_no"));
                    percent = cursor.getFloat(cursor.getColumnIndex("read_record_percent"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get epub read record", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return new Object[]{sectionNo, percent};
    }

    /**
     * Removes all of the member's epub read records for the book.
     */
    public int deleteEpubReadRecord(int bookId, int memberId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(memberId)};
        return DatabaseHelper.getInstance().delete("epub_read_record", "read_record_book_id =? AND read_record_member_id =?", whereArgs);
    }

    /**
     * Moves lessons to status 4 depending on course type: type 2 lessons from any status but 3,
     * type 3 lessons only from status 1. AND binds tighter than OR, so the two type conditions
     * stay separate.
     */
    public void markCourseLessonsUnfinished(int courseId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 4);
        String whereClause = "lesson_course_id =? AND (lesson_course_type = 2 AND lesson_file_status <> 3 OR lesson_course_type = 3 AND lesson_file_status = 1)";
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        DatabaseHelper.getInstance().update("lesson_info", cv, whereClause, whereArgs);
    }

    /**
     * Runs two updates. Type 2 lessons in status 1 go to 4, and type 3 lessons in status 1 or 4 go
     * to 2. The type conditions keep the first update from touching type 3 rows, so the order of
     * the two does not matter.
     */
    public void resetLessonStatuses(int courseId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        ContentValues fileContentValues = new ContentValues();
        fileContentValues.put("lesson_file_status", 4);
        DatabaseHelper.getInstance().update("lesson_info", fileContentValues,
                "lesson_course_id =? AND lesson_course_type = 2 AND lesson_file_status = 1", whereArgs);

        fileContentValues.clear();
        fileContentValues.put("lesson_file_status", 2);
        DatabaseHelper.getInstance().update("lesson_info", fileContentValues,
                "lesson_course_id =? AND lesson_course_type = 3 AND (lesson_file_status = 1 OR lesson_file_status = 4)", whereArgs);
    }

    /**
     * Returns {lessonNo, fraction played} for the member's newest course read record, joined with
     * its lesson to get the duration. Example: position 90 in a lesson of duration 360 gives 0.25.
     * A duration of 0 leaves the fraction at 0, and no record gives {0, 0f}. Records whose lesson
     * is gone drop out of the inner join.
     */
    Object[] getLastCourseReadProgress(int courseId, int memberId) throws SQLException {
        float readPercent = 0.0F;
        String sql = "SELECT course_read_record.lesson_no,position,lesson_duration FROM lesson_info INNER JOIN course_read_record ON lesson_info.lesson_course_id = course_read_record.course_id AND lesson_info.lesson_no = course_read_record.lesson_no WHERE course_id =? AND member_id =? ORDER BY last_read_time DESC ";
        String[] selectionArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, selectionArgs);
        int lessonNo = 0;
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    lessonNo = cursor.getInt(cursor.getColumnIndex("lesson_no"));
                    int position = cursor.getInt(cursor.getColumnIndex("position"));
                    int lessonDuration = cursor.getInt(cursor.getColumnIndex("lesson_duration"));
                    if (lessonDuration > 0) {
                        readPercent = (float) position / lessonDuration;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get last  course read record", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return new Object[]{lessonNo, readPercent};
    }

    /**
     * Moves the course's lessons in status 1 or 4 to status 2.
     */
    public void markLessonsWaiting(int courseId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("lesson_file_status", 2);
        String[] whereArgs = new String[]{String.valueOf(courseId)};
        DatabaseHelper.getInstance().update("lesson_info", cv,
                "lesson_course_id =? AND (lesson_file_status = 1 OR lesson_file_status = 4)", whereArgs);
    }

    /**
     * Returns {read_auth_ts, parser value} for one page of the book, or {-1, 0} when the page has
     * no parser row or the book has no row.
     */
    public Long[] getEncryptInfo(int bookId, int page) throws SQLException {
        long readAuthTs = -1L;
        long encryptValue = 0L;
        String sql = "SELECT book_info.read_auth_ts,parser_encrypt_info.parser_value FROM book_info INNER JOIN parser_encrypt_info ON book_info.book_id = parser_encrypt_info.parser_book_id WHERE parser_book_id =? AND parser_page_no =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(page)};
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, selectionArgs);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    readAuthTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
                    // parser_value is read as an int and widened to long.
                    encryptValue = cursor.getInt(cursor.getColumnIndex("parser_value"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get encrypt info ", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return new Long[]{readAuthTs, encryptValue};
    }

    /**
     * Removes all of the member's read records for the course.
     */
    public int deleteCourseReadRecords(int courseId, int memberId) throws SQLException {
        String[] whereArgs = new String[]{String.valueOf(courseId), String.valueOf(memberId)};
        return DatabaseHelper.getInstance().delete("course_read_record", "course_id =? AND member_id =?", whereArgs);
    }

    /**
     * Sets every video of the book that is not in state 3 to state 4.
     */
    public void markVideoMediaWaiting(int bookId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("media_file_state", 4);
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().update("media_list", cv,
                "media_book_id =? AND media_type = 2 AND media_file_state <> 3", whereArgs);
    }

    /**
     * Sets every video of the book that is not in state 3 to state 2.
     */
    public void markVideoMediaPaused(int bookId) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("media_file_state", 2);
        String[] whereArgs = new String[]{String.valueOf(bookId)};
        DatabaseHelper.getInstance().update("media_list", cv,
                "media_book_id =? AND media_type = 2 AND media_file_state <> 3", whereArgs);
    }

    /**
     * True only when the book has a download list and no type 15 row is still at status 0. A list
     * without any type 15 row, as bookType 1 books get, counts as complete once it exists.
     */
    public boolean hasCompletedBookDownload(int bookId) throws SQLException {
        boolean completed = false;
        // 检查是否有文件
        if (countBookFiles(bookId) != 0) {
            String[] columns = new String[]{"file_page_no"};
            String selection = "file_book_id =? AND file_type = 15 AND file_download_status = 0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
            // The value stays -1 when the cursor is null, which makes the result false.
            int count = -1;
            try {
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to check book download completed", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
            completed = count == 0;
        }
        return completed;
    }

    /**
     * True when no type 13 page row is still at status 0. Unlike the other checks, it does not
     * require the list to exist, so a book with no page rows counts as done. A null cursor gives
     * false.
     */
    public boolean isPageFilesDownloaded(int bookId) throws SQLException {
        String[] columns = new String[]{"file_page_no"};
        String selection = "file_book_id =? AND file_type = 13 AND file_download_status = 0";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
        int count = -1;
        try {
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check book download completed", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return count == 0;
    }

    /**
     * True only when the book has a download list and every row other than types 13, -1, 24 and 11
     * is past status 0.
     */
    public boolean isBookFilesDownloaded(int bookId) throws SQLException {
        boolean completed = false;
        if (countBookFiles(bookId) != 0) {
            String[] columns = new String[]{"file_page_no"};
            String selection = "file_book_id =? AND file_type <> 13 AND file_type <> -1 AND file_type <> 24 AND file_type <> 11 AND file_download_status = 0";
            String[] selectionArgs = new String[]{String.valueOf(bookId)};
            Cursor cursor = DatabaseHelper.getInstance().query("file_info", columns, selection, selectionArgs, null, null, null);
            int count = -1;
            try {
                if (cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to check book download completed", e);
            } finally {
                DatabaseHelper.getInstance().closeDatabase();
            }
            completed = count == 0;
        }
        return completed;
    }

    /**
     * Sums file_size over a course's lesson media rows (types 21 and 22), leaving out covers and
     * subtitles.
     */
    public long getCourseMediaSize(int courseId) throws SQLException {
        long totalSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + ")";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, new String[]{String.valueOf(courseId)});
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    totalSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course media size", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return totalSize;
    }

    /**
     * Same sum, over rows in status 1 only; dividing it by getCourseMediaSize gives the course's
     * downloaded fraction.
     */
    public long getCourseMediaFinishedSize(int courseId) throws SQLException {
        long totalSize = 0L;
        String sql = "SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + ")";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql, new String[]{String.valueOf(courseId), String.valueOf(1)});
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    totalSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get course media finish size", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return totalSize;
    }

    /**
     * Returns the book's settings and urls as a BookInfo, or null when there is no row; with
     * duplicate rows the last one read is returned.
     */
    public BookInfo getBookInfo(int bookId) throws SQLException {
        String[] columns = new String[]{
                "book_page", "book_free_page", "book_size", "book_width", "book_height",
                "book_bgm", "book_bgm_start", "book_bgm_end", "book_bgm_loop", "book_page_bgm_loop",
                "book_display", "book_menu_visible", "book_file_url", "book_font_url", "book_type",
                "book_update_time", "book_big_zip_url", "book_big_pdf_url", "book_big_pdf_map_url",
                "book_first_pdf_url", "book_big_auth_url", "book_big_auth_map_url",
                "book_orientation", "book_type_setting", "book_page_show_type", "ppt_page_show_type",
                "bgm_play_state", "read_auth_ts"
        };
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{String.valueOf(bookId)};
        Cursor cursor = DatabaseHelper.getInstance().query("book_info", columns, selection, selectionArgs, null, null, null);
        BookInfo bookInfo = null;
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int bookPage = cursor.getInt(cursor.getColumnIndex("book_page"));
                    int bookFreePage = cursor.getInt(cursor.getColumnIndex("book_free_page"));
                    long bookSize = cursor.getLong(cursor.getColumnIndex("book_size"));
                    int bookWidth = cursor.getInt(cursor.getColumnIndex("book_width"));
                    int bookHeight = cursor.getInt(cursor.getColumnIndex("book_height"));
                    int bookBgm = cursor.getInt(cursor.getColumnIndex("book_bgm"));
                    String bookBgmStart = cursor.getString(cursor.getColumnIndex("book_bgm_start"));
                    String bookBgmEnd = cursor.getString(cursor.getColumnIndex("book_bgm_end"));
                    int bookBgmLoop = cursor.getInt(cursor.getColumnIndex("book_bgm_loop"));
                    int bookPageBgmLoop = cursor.getInt(cursor.getColumnIndex("book_page_bgm_loop"));
                    int bookDisplay = cursor.getInt(cursor.getColumnIndex("book_display"));
                    int bookMenuVisible = cursor.getInt(cursor.getColumnIndex("book_menu_visible"));
                    String bookFileUrl = cursor.getString(cursor.getColumnIndex("book_file_url"));
                    String bookFontUrl = cursor.getString(cursor.getColumnIndex("book_font_url"));
                    int bookType = cursor.getInt(cursor.getColumnIndex("book_type"));
                    long bookUpdateTime = cursor.getLong(cursor.getColumnIndex("book_update_time"));
                    String bigZipUrl = cursor.getString(cursor.getColumnIndex("book_big_zip_url"));
                    String bigPdfUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
                    String firstPdfUrl = cursor.getString(cursor.getColumnIndex("book_first_pdf_url"));
                    String bigPdfMapUrl = cursor.getString(cursor.getColumnIndex("book_big_pdf_map_url"));
                    String bigAuthUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_url"));
                    String bigAuthMapUrl = cursor.getString(cursor.getColumnIndex("book_big_auth_map_url"));
                    int bookOrientation = cursor.getInt(cursor.getColumnIndex("book_orientation"));
                    int bookTypeSetting = cursor.getInt(cursor.getColumnIndex("book_type_setting"));
                    int bookPageShowType = cursor.getInt(cursor.getColumnIndex("book_page_show_type"));
                    int bookPPTPageShowType = cursor.getInt(cursor.getColumnIndex("ppt_page_show_type"));
                    int bgmPlayState = cursor.getInt(cursor.getColumnIndex("bgm_play_state"));
                    long readAuthTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));

                    // The constructor takes bookFontUrl before bookFileUrl, the reverse of the
                    // column list above, so keep that order when adding fields.
                    bookInfo = new BookInfo(bookId, bookPage, bookFreePage, bookSize, bookWidth, bookHeight,
                            bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop,
                            bookDisplay, bookMenuVisible, bookFontUrl, bookFileUrl, bookType, bookUpdateTime,
                            bigZipUrl, bigPdfUrl, firstPdfUrl, bigPdfMapUrl, bigAuthUrl, bigAuthMapUrl,
                            bookOrientation, bookTypeSetting, bookPageShowType, bookPPTPageShowType, bgmPlayState, readAuthTs);
                }
                cursor.close();
            }
        } catch (Exception e) {
            throw new SQLException("get book info error", e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        return bookInfo;
    }

    /**
     * Gives the signed-in member (whose id the caller passes) a download row for the course
     * (download_book_id holds the course id), as getBookDownloadInfo does for a book; an existing
     * row is kept.
     */
    public void bindCourseToUser(int courseId, int memberId) throws SQLException {
        // The insert takes the member from MyApplication, so memberId must be the signed-in
        // member's id for the check and the insert to concern the same row.
        if (getDownloadInfo(courseId, memberId) == null) {
            insertDownloadInfo(courseId, 0, false, false, null, null, 0);
        }
    }

    /**
     * Holder class: its static field is created only when getInstance first touches it.
     */
    private static final class InstanceHolder {
        private static final BookDao INSTANCE = new BookDao();
    }
}
