/*
 * Tests the BookDao singleton on a book's reader-side data: book info, links and the media they
 * point to, menus, background music, media download states, encryption info, the file plan used
 * for downloads, per-member download records, bookmarks, read records and bulk removal. The
 * factory helpers fill fixed defaults, so each test only changes the fields it checks. File
 * results are turned into lists of file types, so one assertion compares a whole plan, order
 * included.
 */
package com.bravano.vvportal.database;

import static com.bravano.vvportal.database.ContentDaoTest.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.bravano.vvportal.AppTestBase;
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

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookDaoTest extends AppTestBase {
    private final BookDao dao = BookDao.getInstance();

    /**
     * The URL fields hold fixed markers such as "first", "big" and "font" that later assertions
     * look for. Type 0 books are read through the pdf file queries and type 1 through the epub
     * ones.
     */
    static BookInfo info(int id, int pages, int bgm, int bookType) {
        return new BookInfo(id, pages, 1, 1000L, 600, 800, bgm, "2", "9", 1, 1, 1, 1, "font", "file", bookType, 0,
                "zip", "big", "first", "map", "auth", "amap", 0, 0, 0, 0, 0, 0);
    }

    private static MediaInfo media(int id, int type, long size, String url, String subtitle, int state) {
        return new MediaInfo(id, 1, type, size, "http://h/" + url, subtitle, state);
    }

    /**
     * The link covers the unit square on its page. The show and event pairs choose which media the
     * link displays or plays.
     */
    private static BookLink link(int id, int page, int showType, String showValue, int eventType, String eventValue) {
        return new BookLink(id, 1, page, 0f, 0f, 1f, 1f, 0, showType, showValue, eventType, eventValue, null, 0, null,
                0, 0);
    }

    /**
     * Keeps the order of the files, so a changed plan order makes the comparisons fail.
     */
    private static List<Integer> types(List<FileInfo> files) {
        List<Integer> types = new ArrayList<>();
        for (FileInfo f : files) {
            types.add(f.fileType);
        }
        return types;
    }

    @Test
    public void bookInfoSaveUpdateAndLoad() throws Exception {
        dao.saveBookInfo(info(1, 5, 0, 0));
        dao.updateBookUpdateTime(1, 99);
        BookInfo update = info(1, 9, 3, 0);
        update.firstPdfUrl = "first2";
        // The update is expected to change bgm and first URL but keep bookPage 5 from the save and
        // updateTime 99.
        dao.updateBookInfo(update);
        BookInfo i = dao.getBookInfo(1);
        assertEquals(5, i.bookPage);
        assertEquals(3, i.bookBgm);
        assertEquals("first2", i.firstPdfUrl);
        assertEquals("big", i.bigPdfUrl);
        assertEquals("font", i.fontUrl);
        assertEquals(99, i.updateTime);
        // A second save replaces the row, so bookPage becomes 8 and updateTime goes back to 0.
        dao.saveBookInfo(info(1, 8, 0, 0));
        assertEquals(8, dao.getBookInfo(1).bookPage);
        assertEquals(0, dao.getBookInfo(1).updateTime);
        assertNull(dao.getBookInfo(2));
    }

    @Test
    public void linksResolveTheirMediaAndSettings() throws Exception {
        dao.saveMediaList(list(media(7, 1, 100, "a/song.mp3", null, 0), media(8, 2, 200, "v/clip.mp4", "s.srt", 4)));
        // Link 2's value lists three segments joined by '|'. Only media 7 and 8 are stored, so two
        // segments are expected, and for "8_1_2" the start time read back is "1".
        dao.saveBookLinks(list(link(1, 3, 3, "8", 2, "7"), link(2, 3, 0, null, 3, "7_0_5|8_1_2|9_0_1"),
                link(3, 4, 0, null, 4, "8")));
        ArrayList<LinkItem> page3 = dao.getBookLinks(1, 3);
        assertEquals(2, page3.size());
        // Link 1 takes its shown path, subtitle and state 4 from media 8 and its played media from
        // media 7.
        LinkItem shown = page3.get(0);
        assertTrue(shown.showFilePath.endsWith("/media/1/clip.mp4"));
        assertEquals("s.srt", shown.subtitleUrl);
        assertEquals(4, shown.fileState);
        assertEquals("7", shown.mediaList.get(0).get("KEY_MEDIA_ID"));
        assertTrue(shown.mediaList.get(0).get("KEY_FILE_NAME").endsWith("/media/1/song.mp3"));
        ArrayList<HashMap<String, String>> segments = page3.get(1).mediaList;
        assertEquals(2, segments.size());
        assertEquals("8", segments.get(1).get("KEY_MEDIA_ID"));
        assertEquals("1", segments.get(1).get("KEY_START_TIME"));
        LinkItem event = dao.getBookLinks(1, 4).get(0);
        assertTrue(event.eventFilePath.endsWith("/media/1/clip.mp4"));
        assertEquals(4, event.fileState);

        // The settings come back as a map, and key 2 matches the second constructor argument.
        dao.saveLinkSettings(list(new LinkSetting(1, 2, 1, "#f00", "#0f0", 50, 60, 1)));
        assertEquals("#f00", dao.getLinkSettings(1).get(2).getBorderColor());
        dao.deleteLinkSettings(1);
        dao.deleteBookLinks(1);
        assertTrue(dao.getLinkSettings(1).isEmpty());
        assertTrue(dao.getBookLinks(1, 3).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void menuAndBackgroundMusic() throws Exception {
        // Items are saved out of order and expected back as a, b, c. Entry 1 maps 5 to 2: two
        // items have 5 in their third field, and "b"'s 2 is kept rather than "c"'s 3.
        dao.saveBookMenu(list(new BookMenuItem(1, 1, 5, 2, "b"), new BookMenuItem(1, 1, 3, 1, "a"),
                new BookMenuItem(1, 2, 5, 3, "c")));
        SparseArray<Object> menu = dao.getBookMenu(1);
        ArrayList<BookMenuItem> items = (ArrayList<BookMenuItem>) menu.get(0);
        assertEquals(List.of("a", "b", "c"), List.of(items.get(0).value, items.get(1).value, items.get(2).value));
        assertEquals(Integer.valueOf(2), ((HashMap<Integer, Integer>) menu.get(1)).get(5));

        dao.saveMediaList(list(media(7, 1, 100, "a/song.mp3", null, 0)));
        // The page entry takes link id 40 and event type 9 from the saved row. Page 3 has no row,
        // so it gives null.
        dao.savePageBgms(list(new PageBgm(40, 1, 2, 7, "1", "9")));
        LinkItem pageBgm = dao.getPageBgm(1, 2);
        assertEquals(40, pageBgm.linkId);
        assertEquals(9, pageBgm.eventType);
        assertTrue(pageBgm.mediaList.get(0).get("KEY_FILE_NAME").endsWith("/media/1/song.mp3"));
        assertNull(dao.getPageBgm(1, 3));
        // Book-level music is null until the book info names media 7. After that it reports event
        // type 8 and value "7".
        assertNull(dao.getBookBgmMedia(1));
        dao.saveBookInfo(info(1, 5, 7, 0));
        LinkItem bookBgm = dao.getBookBgmMedia(1);
        assertEquals(8, bookBgm.eventType);
        assertEquals("7", bookBgm.eventValue);
        assertEquals("2", bookBgm.mediaList.get(0).get("KEY_START_TIME"));
        assertTrue(bookBgm.mediaList.get(0).get("KEY_FILE_NAME").endsWith("/media/1/song.mp3"));
        dao.updateBgmPlayState(1, 1);
        dao.updateBgmPlayState(1, 5);
        assertEquals(1, dao.getBookInfo(1).bgmPlayState);
        dao.deleteBookMenu(1);
        dao.deleteBookPageBgm(1);
        // After deletion, menu entry 0 is an empty list, not a missing entry.
        assertTrue(((ArrayList<?>) dao.getBookMenu(1).get(0)).isEmpty());
        assertNull(dao.getPageBgm(1, 2));
    }

    @Test
    public void mediaStatesAndParserEncryptInfo() throws Exception {
        dao.saveMediaList(list(media(7, 1, 1, "a.mp3", null, 0), media(8, 2, 1, "b.mp4", null, 0),
                media(9, 2, 1, "c.mp4", null, 3)));
        // Only media 8 (type 2, state 0) is expected to move to state 4. Video 9 keeps 3 and audio
        // 7 keeps 0.
        dao.markVideoMediaWaiting(1);
        assertEquals(List.of(8), dao.getVideoMediaIdsByState(1, 4));
        assertEquals(3, dao.getVideoFileState(1, 9));
        assertEquals(0, dao.getVideoFileState(1, 7));
        // The first argument is the new state, so media 8 of book 1 reads 2.
        dao.updateMediaFileState(2, 1, 8);
        assertEquals(2, dao.getVideoFileState(1, 8));
        assertEquals("http://h/a.mp3", dao.getMediaUrl(1, 7));
        dao.deleteMediaList(1);
        // Once media rows are deleted, the URL reads as an empty string rather than null.
        assertEquals("", dao.getMediaUrl(1, 7));

        // The pair is filled only while a parser row exists: {77, 5} with it, and {-1, 0} again
        // after deletion even though the book still holds read-auth 77.
        assertArrayEquals(new Long[]{-1L, 0L}, dao.getEncryptInfo(1, 2));
        dao.saveBookInfo(info(1, 5, 0, 0));
        dao.updateReadAuthTs(1, 77);
        dao.insertParserEncrypt(1, 2, 5);
        assertArrayEquals(new Long[]{77L, 5L}, dao.getEncryptInfo(1, 2));
        assertEquals(1, dao.deleteParserEncrypt(1, 2));
        assertArrayEquals(new Long[]{-1L, 0L}, dao.getEncryptInfo(1, 2));
    }

    /**
     * The last argument is the book type that decides which file plan saveBookFiles builds.
     */
    private static DownloadInfo quest(int bookId, int bookType) {
        return new DownloadInfo(bookId, 1, 7, 0, 0, 0, 0, false, false, null, null, bookType);
    }

    @Test
    public void bookFilesBuildTheDownloadPlan() throws Exception {
        BookInfo book = info(1, 3, 0, 0);
        dao.saveBookInfo(book);
        dao.saveMediaList(list(media(7, 1, 100, "a/song.mp3", null, 0), media(8, 2, 200, "v/clip.mp4", "s.srt", 4),
                media(6, 3, 50, "x/doc.pdf", null, 0)));
        // video 8 is shown on page 2 and played from page 3: its file goes with the lower page
        dao.saveBookLinks(list(link(1, 2, 3, "8", 0, null), link(2, 3, 0, null, 4, "8"), link(3, 1, 0, null, 5, "6")));
        // Media 7 plays as page background music on page 3 and adds to the plan.
        dao.savePageBgms(list(new PageBgm(40, 1, 3, 7, "0", "9")));
        dao.saveBookFiles(quest(1, 0), book);

        // The expected types for page 2 are listed in order, with 13 twice, so any reordering
        // fails.
        assertEquals(List.of(11, 15, 1, 4, 12, 5, 23, 8, 13, 13), types(dao.getPdfFileInfos(1, 2, true, false)));
        assertEquals(List.of(4, 5), types(dao.getPdfJumpFiles(1, list(1, 2))));
        assertEquals(List.of(5, 8, 23), types(dao.getFilesByMedia(1, 8)));
        // Pages 2 and 3 each get a type 14 entry, and page 3's entry uses the "big" URL from the
        // book info.
        ArrayList<FileInfo> pages = dao.buildPageFiles(1, list(2, 3));
        assertEquals(List.of(14, 14), types(pages));
        assertEquals("big", pages.get(1).filePath);

        // Total media size is 100 + 200 + 50 = 350.
        assertEquals(350, dao.getMediaTotalSize(1));
        dao.markFileDownloaded(new FileInfo(1, 8, 2, 8, 200, null, 0));
        dao.markFileDownloaded(new FileInfo(1, 7, 3, 7, 99, null, 0));
        // Only media 8's 200 counts as finished. The second mark, with 99, adds nothing, and
        // resetting media 8 brings the total back to 0.
        assertEquals(200, dao.getMediaFinishedSize(1));
        dao.resetFileDownloadStatus(1, 8);
        assertEquals(0, dao.getMediaFinishedSize(1));

        assertFalse(dao.isPageFilesDownloaded(1));
        for (int page = 1; page <= 3; page++) {
            // Marking type 13 for pages 1 to 3 completes the page files, but the whole book is
            // expected to stay unfinished.
            dao.markFileDownloaded(new FileInfo(1, 13, page, 0, 0, null, 0));
        }
        assertTrue(dao.isPageFilesDownloaded(1));
        assertFalse(dao.isBookFilesDownloaded(1));
        // a fetched font stays fetched when the plan is rebuilt
        dao.markFileDownloaded(new FileInfo(1, 1, 0, 0, 0, null, 0));
        dao.saveBookFiles(quest(1, 0), book);
        assertFalse(types(dao.getPdfFileInfos(1, 0, true, true)).contains(1));
        // After the rebuild the total is still 350, not doubled.
        assertEquals(350, dao.getMediaTotalSize(1));

        dao.saveBookFiles(quest(2, 1), info(2, 3, 0, 1));
        // A type 1 book's plan splits by the flag: true gives [24] and false gives [16, 17].
        assertEquals(List.of(24), types(dao.getEpubFiles(2, true)));
        assertEquals(List.of(16, 17), types(dao.getEpubFiles(2, false)));
    }

    @Test
    public void downloadInfoPerMember() throws Exception {
        ContentDaoTest.signIn(7);
        ContentDao.getInstance().saveBook(ContentDaoTest.book(1, "A", 1, 0));
        // With member 7 signed in and the book saved, the record is expected to name member 7 and
        // be offline.
        DownloadInfo d = dao.getBookDownloadInfo(1, 1, true, false);
        assertTrue(d.isOffline);
        assertEquals(7, d.memberId);
        dao.updateDownloadPdfStatus(1, 7, 1);
        dao.updateDownloadPdfProgress(1, 7, 40);
        dao.clearOfflineFlag(1, 7);
        d = dao.getDownloadInfo(1, 7);
        assertEquals(1, d.pdfStatus);
        assertEquals(40, d.pdfProgress);
        assertFalse(d.isOffline);
        // getDownloadInfo shows the offline flag cleared, but this call, with its last argument
        // true, reports offline and audio again while keeping progress 40.
        d = dao.getBookDownloadInfo(1, 1, true, true);
        assertEquals(40, d.pdfProgress);
        assertTrue(d.isOffline);
        assertTrue(d.isAudio);
        dao.markPdfDownloadPaused();
        // The pause turns status 1 into 2. Member 8 has no record, so the result is null.
        assertEquals(2, dao.getDownloadInfo(1, 7).pdfStatus);
        assertNull(dao.getDownloadInfo(1, 8));
        dao.deleteDownloadInfo(1);
        assertNull(dao.getDownloadInfo(1, 7));
    }

    @Test
    public void pdfAndEpubBookmarksAndEpubReadRecord() throws Exception {
        dao.saveBookmark(1, 5, 7);
        dao.saveBookmark(1, 9, 7);
        dao.saveBookmark(1, 5, 8);
        // Bookmarks are kept per member: page 5 saved for member 8 is not in member 7's list.
        // Delete returns the number of rows removed.
        assertEquals(List.of(5, 9), dao.getBookmarks(1, 7));
        assertEquals(1, dao.deleteBookmark(1, 5, 7));
        assertEquals(List.of(9), dao.getBookmarks(1, 7));

        dao.saveEpubBookmark(1, new EpubBookmark(2, 25000, "x", 11), 7);
        dao.saveEpubBookmark(1, new EpubBookmark(2, 30000, "y", 12), 7);
        ReadProgress page3of10 = new ReadProgress();
        page3of10.sectionNo = 2;
        page3of10.currentPage = 3;
        page3of10.pageCount = 10;
        // Deleting for page 3 of 10 in section 2 removes the bookmark at 25000 and keeps the one
        // at 30000. A null progress removes nothing and returns 0.
        assertEquals(1, dao.deleteEpubBookmarks(1, page3of10, 7));
        assertEquals(0, dao.deleteEpubBookmarks(1, null, 7));
        ArrayList<EpubBookmark> left = dao.getEpubBookmarks(1, 7);
        assertEquals(1, left.size());
        assertEquals("y", left.get(0).text);
        assertEquals(12, left.get(0).addTime);

        dao.saveReadRecord(1, 7, 3, 0.5f, 100);
        assertArrayEquals(new Object[]{3, 0.5f}, dao.getEpubReadRecord(1, 7));
        assertEquals(1, dao.deleteEpubReadRecord(1, 7));
        // Once deleted, the record reads back as the defaults {0, 0f}.
        assertArrayEquals(new Object[]{0, 0f}, dao.getEpubReadRecord(1, 7));
    }

    @Test
    public void removeBookDataClearsOneIdAndDeleteAllClearsEvery() throws Exception {
        for (int id = 1; id <= 2; id++) {
            dao.saveBookInfo(info(id, 3, 0, 0));
            dao.saveBookmark(id, 1, 7);
            dao.saveMediaList(list(new MediaInfo(7, id, 1, 1, "http://h/a.mp3", null, 0)));
            dao.saveCourseInfo(CourseTest.course(id, 2));
        }
        // Both books have info, a bookmark, media and a course. Removing book 1 clears it in every
        // one of those tables and leaves book 2, and deleteAllBookData then clears the rest.
        dao.removeBookData(1);
        assertNull(dao.getBookInfo(1));
        assertTrue(dao.getBookmarks(1, 7).isEmpty());
        assertEquals("", dao.getMediaUrl(1, 7));
        assertNull(dao.getCourseInfo(1));
        assertNotNull(dao.getBookInfo(2));
        assertNotNull(dao.getCourseInfo(2));
        dao.deleteAllBookData();
        assertNull(dao.getBookInfo(2));
        assertTrue(dao.getBookmarks(2, 7).isEmpty());
        assertNull(dao.getCourseInfo(2));
    }
}
