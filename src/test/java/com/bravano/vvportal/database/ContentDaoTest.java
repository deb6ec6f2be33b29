/*
 * Tests ContentDao, which stores the catalog: books, series, channels, categories, web links,
 * messages, service records, search words and read info. PurchaseDao, ShelfDao, BookDao and
 * ShelfTasks write some of the data it reads. Many results depend on the member held on
 * MyApplication.instance, which signIn sets. Permissions come from saved period goods (tags) and
 * buy records. The static helpers list, signIn and book are also used by BookDaoTest.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Book2;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceRecord;
import com.bravano.vvportal.entity.WebUrl;
import com.bravano.vvportal.shelf.ShelfTasks;
import com.bravano.vvportal.viewer.course.model.LessonInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentDaoTest extends AppTestBase {
    private final ContentDao dao = ContentDao.getInstance();

    /**
     * Copies into an ArrayList, because Arrays.asList returns a fixed-size list and callers may
     * change the result.
     */
    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Uses 5 and "co", the same values the book, series and record helpers pass in their matching
     * fields.
     */
    static void signIn(int id) {
        MyApplication.instance.member = new AccountEntity(id, 1, 0, 0, 0, "i", "t", "n", "a", "p", "m", "l", 0, 1, 0);
        MyApplication.instance.setAppAndCompanyInfo(5, "co", "app", "coin", "sp", "sh");
    }

    /**
     * The time decides which save wins in the first test. The read-info test treats type 1 as epub
     * and type 2 as course.
     */
    static Book book(int id, String name, long time, int bookType) {
        return new Book(id, "b" + id, 5, "co", name, "au", "cr", 1, "c" + id, 2, 3, "intro", 10, 0, 0, 0, time,
                0, 0, 0, 2, bookType, 1f, 0, new ArrayList<>(), false);
    }

    private static Series series(int id, int seriesType, String bookIds, long time) {
        return new Series(id, "s" + id, 5, "co", "S" + id, seriesType, "cov", "th", 1, 9, 10, null, null, bookIds,
                null, 0, null, 0, 0, time, null, 0, null, new ArrayList<>(), false);
    }

    /**
     * Saves the tag as period goods right away, so later purchase and permission checks can find
     * it.
     */
    private static BookTag tag(int id, int itemId, int itemType, int status) throws Exception {
        BookTag t = new BookTag(id, itemId, itemType, status, 30, 0, 0, 1, 0, 0, 0, 5, 6, 1, -1, -1, -1, true);
        PurchaseDao.getInstance().savePeriodGoods(new ContentValues(), t);
        return t;
    }

    /**
     * In the permission test, the last argument is compared with the current time in seconds: now
     * minus 1000 gives no permission, and 0 combined with the forever tag does.
     */
    private static BuyRecord record(int memberId, int itemId, int type, String name, BookTag t, long endSec) {
        return new BuyRecord(itemId, "i" + itemId, 5, "co" + itemId, 5, type, memberId, 0, name, 1, "cv", "au", null,
                0, null, 1, 1, endSec, t, false);
    }

    private static void buy(int memberId, int itemId, int type, BookTag t, long endSec) throws Exception {
        PurchaseDao.getInstance().saveBuyRecords(list(record(memberId, itemId, type, "n", t, endSec)));
    }

    private static List<Integer> ids(List<? extends Book2> items) {
        List<Integer> ids = new ArrayList<>();
        for (Book2 item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    private static WebUrl web(int serviceId, int order, int upCount) {
        return new WebUrl(serviceId, 20, "t" + serviceId, "s", order, 4, serviceId, 1, 1, 0, "u", "img", false, "f",
                upCount, 0, null, 0, null, 1, 1, 1, 1, 0, 0, 0, null);
    }

    @Test
    public void booksSaveAndLoadKeepingNewerRows() throws Exception {
        dao.saveBook(book(1, "A", 100, 0));
        // Time 50 is older than the stored 100, so name "A" stays. The next save has the same time
        // 100 and replaces it with "B".
        dao.saveBook(book(1, "old", 50, 0));
        assertEquals("A", dao.getBookById(1).name);
        dao.saveBook(book(1, "B", 100, 0));
        Book noIntro = book(2, "C", 1, 0);
        noIntro.intro = null;
        dao.saveBooks(list(book(1, "old", 90, 0), book(2, "C", 1, 0)));
        // Book 1 at time 90 is ignored. Saving book 2 with a null intro keeps the stored "intro".
        dao.saveBooks(list(noIntro));
        Book b = dao.getBookById(1);
        assertEquals("B", b.name);
        assertEquals(10, b.bookPage);
        assertFalse(b.hasPermission);
        assertEquals("intro", dao.getBookById(2).intro);
        // The check with false is expected to pass for stored id 2 and fail for id 3.
        assertTrue(dao.checkItemAvailable(1, "2", false));
        assertFalse(dao.checkItemAvailable(1, "3", false));
        assertNull(dao.getBookById(3));
    }

    @Test
    public void seriesSaveAndLoadWithBooksShelfInfoAndSync() throws Exception {
        signIn(7);
        dao.saveBooks(list(book(1, "A", 1, 0), book(2, "B", 1, 0)));
        dao.saveSeries(series(10, 1, "2,1,3", 1), false);
        // With the third argument true, series 10 (which lists the unstored book 3) is
        // unavailable, and series 11 with no ids is available later.
        assertFalse(dao.checkItemAvailable(2, "10", true));
        assertTrue(dao.checkItemAvailable(2, "10", false));
        assertEquals(List.of("2", "1", "3"), dao.getSeriesBookIds("10"));
        Series s = dao.loadSeriesById(10, false, false, null, false, -1);
        assertEquals("S10", s.name);
        // Books come back in the listed order 2, 1, and the unstored book 3 is skipped. A last
        // argument of -1 returns all of them, while 1 returns only book 2.
        assertEquals(List.of(2, 1), ids(s.books));
        assertNull(s.shelfInfo);
        assertEquals(List.of(2), ids(dao.loadSeriesById(10, false, false, null, false, 1).books));
        // hasBookId keeps the stored list when none is delivered
        dao.saveSeriesWithSync(series(10, 1, "", 2), true, false);
        assertEquals(3, dao.getSeriesBookIds("10").size());

        // Puts series 10 on member 7's shelf, which is why shelfInfo is filled from now on.
        ShelfDao.getInstance().insertShelfItem(7, 10, 2);
        assertNotNull(dao.loadSeriesById(10, false, false, null, false, -1).shelfInfo);
        // on the shelf, an added book that is not stored yet is reported back
        assertTrue(dao.saveSeriesWithSync(series(10, 1, "2,1,3,4", 3), true, false));
        // When the last argument is true, the new book 5 is not reported, yet the stored list
        // still grows to five ids.
        assertFalse(dao.saveSeriesWithSync(series(10, 1, "2,1,3,4,5", 4), true, true));
        assertEquals(5, dao.getSeriesBookIds("10").size());

        // Unlike the sync save, the list save replaces series 10's ids with the delivered "1".
        dao.saveSeriesList(list(series(10, 1, "1", 5), series(11, 1, "", 1)));
        assertEquals(List.of("1"), dao.getSeriesBookIds("10"));
        assertTrue(dao.checkItemAvailable(2, "11", true));
        assertTrue(dao.updateSeriesInfo(11, "t2", true, "1,9", 2, list("9")));
        assertEquals("t2", dao.loadSeriesById(11, false, false, null, false, -1).thumb);
        assertEquals(List.of("1", "9"), dao.getSeriesBookIds("11"));
    }

    @Test
    public void pendingPurchasesQueueMissingItemsAndRefreshStoredOnes() throws Exception {
        dao.saveBook(book(1, "A", 1, 0));
        dao.saveSeries(series(10, 1, "1,2", 1), false);
        HashMap<String, String> bookIds = new HashMap<>(), bookCos = new HashMap<>();
        HashMap<String, String> seriesIds = new HashMap<>(), seriesCos = new HashMap<>();
        // Book 1 is stored, so it is refreshed to "New" instead of being queued. Book 3 is queued
        // with "i3" and "co3" from the record helper, and series 10 is expected in seriesIds even
        // though it was saved.
        dao.updatePendingSync(bookIds, bookCos, seriesIds, seriesCos, list(record(7, 1, 1, "New", null, 0),
                record(7, 10, 2, "S", null, 0), record(7, 3, 1, "C", null, 0)));
        assertEquals(Map.of("3", "i3"), bookIds);
        assertEquals(Map.of("3", "co3"), bookCos);
        assertEquals(Map.of("10", "i10"), seriesIds);
        assertEquals("New", dao.getBookById(1).name);
    }

    private static Channel channel(int id, int type, String seriesIds, int order) {
        return new Channel(id, type, 3, "ch" + id, 1, order, 1, "id" + id, seriesIds, 1, null, list("a", "b"),
                0, 0, 0, 0, 0, 0, null, 0, 0, 0, null);
    }

    @Test
    public void channelsAndCategoriesSaveAndLoadByLocation() throws Exception {
        signIn(7);
        dao.saveBooks(list(book(1, "A", 1, 0), book(2, "B", 1, 0)));
        dao.saveSeries(series(10, 1, "1,2", 1), false);
        dao.saveSeries(series(11, 1, "", 1), false);
        // Only category 1 is expected back from loadCategories(4). The counts 9 and 8 land on
        // category 1 and its child 5.
        dao.saveCategories(list(new Category(1, "c1", 3, null, 2, 0, "u", 4),
                new Category(2, "none", 0, null, 1, 0, null, 4)), 4);
        dao.saveChildCategories(list(new CategoryChild(5, 1, "k", 2, 1, 0, 4)), 1, 4);
        dao.updateCategoryOpenCount(1, 9, 2);
        dao.updateCategoryOpenCount(5, 8, 1);
        ArrayList<Category> cats = dao.loadCategories(4);
        assertEquals(1, cats.size());
        assertEquals(9, cats.get(0).openBookCount);
        assertEquals(8, cats.get(0).children.get(0).openBookCount);

        dao.saveChannelList(list(channel(4, 16, null, 1), channel(3, 5, "11,10", 2), channel(2, 5, "", 3),
                channel(5, 5, ",", 0)), 1);
        ArrayList<Channel> plain = dao.loadChannelsByLocation(1);
        // The first two are expected to be 3 then 4, even though 4 was saved first and 5 has the
        // lowest order value.
        assertEquals(List.of(3, 4), List.of(plain.get(0).id, plain.get(1).id));
        // a series string of commas only names no series
        assertTrue(plain.get(2).seriesList.isEmpty());
        // The series come back in the listed order 11, 10, with covers a and b.
        assertEquals(List.of(11, 10), ids(plain.get(0).seriesList));
        assertEquals(List.of("a", "b"), plain.get(0).covers);
        assertEquals(1, plain.get(1).categories.size());
        // only the detailed load checks permissions: a bought series permits its books
        buy(7, 10, 2, tag(100, 10, 2, 0), 0);
        assertFalse(plain.get(0).seriesList.get(1).books.get(0).hasPermission);
        Series bought = dao.loadChannelsWithDetails(1).get(0).seriesList.get(1);
        assertTrue(bought.hasPermission);
        assertTrue(bought.books.get(1).hasPermission);
        // Saving an empty list for location 1 clears its channels.
        dao.saveChannelList(new ArrayList<>(), 1);
        assertTrue(dao.loadChannelsByLocation(1).isEmpty());
    }

    @Test
    public void bookPermissionComesFromTagsAndPurchases() throws Exception {
        signIn(7);
        dao.saveBooks(list(book(1, "A", 1, 0), book(2, "B", 1, 0)));
        BookTag timed = tag(100, 1, 1, 1), forever = tag(101, 1, 1, 0);
        Book b = dao.getBookWithPayState(1);
        // The two tags saved for book 1 show up as two period goods.
        assertEquals(2, b.periodGoodsList.size());
        assertFalse(b.hasPermission);
        long now = System.currentTimeMillis() / 1000;
        buy(8, 1, 1, forever, 0);
        buy(7, 1, 1, timed, now - 1000);
        b = dao.getBookWithPayState(1);
        // Member 8's purchase does not count for member 7. Member 7's timed purchase ended 1000
        // seconds ago, so the expected result is no permission, state 0 and purchase time 1.
        assertFalse(b.hasPermission);
        assertEquals(0, b.purchaseState);
        assertEquals(1, b.purchaseTime);
        buy(7, 1, 1, forever, 0);
        b = dao.getBookWithPayState(1);
        assertTrue(b.hasPermission);
        assertEquals(1, b.purchaseState);
        // getBookById is expected to leave hasPermission false even after the purchase that
        // getBookWithPayState reflects.
        assertFalse(dao.getBookById(1).hasPermission);

        dao.saveSeries(series(10, 1, "2", 1), false);
        assertFalse(dao.getBookWithPayState(2).hasPermission);
        buy(7, 10, 2, tag(102, 10, 2, 0), 0);
        // Book 2 gains permission through the bought series 10, which lists it.
        assertTrue(dao.getBookWithPayState(2).hasPermission);
    }

    @Test
    public void readingSeriesWebUrlsAndPraise() throws Exception {
        signIn(7);
        dao.saveSeries(series(20, 2, "1", 1), false);
        // The links come back ordered by the order field: 30 (order 1) before 31 (order 2). Web
        // link 99 is saved apart and is expected not to appear in series 20.
        dao.saveWebUrls(list(web(31, 2, 5), web(30, 1, 5)), 20);
        WebUrl changed = web(30, 1, 5);
        changed.title = "T";
        dao.saveWebUrl(changed);
        dao.saveWebUrl(web(99, 1, 5));
        dao.savePraise(30, 4, 10);
        // The count read back is 10, not the later 3.
        dao.savePraise(30, 4, 3);
        assertTrue(dao.isNewsPraised(30, 4));
        assertFalse(dao.isNewsPraised(31, 4));
        Series s = dao.loadSeriesById(20, false, false, null, false, -1);
        assertTrue(s.books.isEmpty());
        assertEquals(2, s.webUrlList.size());
        WebUrl w = s.webUrlList.get(0);
        assertEquals("T", w.title);
        assertEquals(10, w.upCount);
        assertTrue(w.isPraised);
        assertFalse(s.webUrlList.get(1).isPraised);
        // With no member, the praise check is expected to fail.
        MyApplication.instance.member = null;
        assertFalse(dao.isNewsPraised(30, 4));
    }

    @Test
    public void searchWordsAndKeywordsThroughShelfTasks() throws Exception {
        signIn(7);
        for (int i = 0; i <= 20; i++) {
            ShelfTasks.putSearchWord("w" + i);
            // The 2 ms sleep gives each word a distinct save time. Re-putting w0 moves it to the
            // front, and the list is capped at 20, so the oldest, w1, drops out.
            Thread.sleep(2);
        }
        ShelfTasks.putSearchWord("w0");
        ArrayList<String> words = dao.getRecentSearchWords();
        assertEquals(20, words.size());
        assertEquals(List.of("w0", "w20"), words.subList(0, 2));
        assertFalse(words.contains("w1"));
        signIn(8);
        // Search words are per member: member 8 sees none.
        assertTrue(dao.getRecentSearchWords().isEmpty());
        signIn(7);
        ShelfTasks.clearSearchRecords();
        assertTrue(dao.getRecentSearchWords().isEmpty());

        ShelfTasks.saveKeywords(list("a", "b"));
        // Saving an empty list through ShelfTasks keeps "a" and "b". The DAO's own save replaces
        // them with "c".
        ShelfTasks.saveKeywords(new ArrayList<>());
        assertEquals(List.of("a", "b"), dao.getKeywords());
        dao.saveKeywords(list("c"));
        assertEquals(List.of("c"), dao.getKeywords());
    }

    @Test
    public void readInfoOfPdfEpubAndCourseBooks() throws Exception {
        signIn(7);
        dao.saveBooks(list(book(1, "P", 1, 0), book(2, "P2", 1, 0), book(3, "E", 1, 1), book(4, "C", 1, 2)));
        dao.saveReadRecord(1, 12);
        dao.saveReadRecord(1, 15);
        dao.saveReadRecord(2, 3);
        // Last page 15 is the later of two records. Deleting book 1's records leaves book 2's 3,
        // and clearing removes that too.
        assertEquals(15, dao.getBookWithPayState(1).lastPageNo);
        dao.deleteReadRecords(list(1));
        assertEquals(0, dao.getBookWithPayState(1).lastPageNo);
        assertEquals(3, dao.getBookWithPayState(2).lastPageNo);
        dao.clearReadRecords();
        assertEquals(0, dao.getBookWithPayState(2).lastPageNo);

        BookDao bookDao = BookDao.getInstance();
        bookDao.saveReadRecord(3, 7, 4, 0.5f, 100);
        Book epub = dao.getBookWithPayState(3);
        assertEquals(4, epub.lastPageNo);
        assertEquals(0.5f, epub.buyPrice, 0);
        bookDao.saveLessonInfos(list(new LessonInfo(1, 4, 2, 3, "l", "u.mp3", null, 0, 120, 1, 0, 0, 0, 0, 0, 0)));
        bookDao.saveCourseReadRecord(4, 7, 3, 30, 100);
        Book course = dao.getBookWithPayState(4);
        assertEquals(3, course.lastPageNo);
        // The epub record's page 4 and 0.5 show up as lastPageNo and buyPrice. For the course,
        // 0.25 equals the read record's 30 divided by the lesson's 120.
        assertEquals(0.25f, course.buyPrice, 1e-6);
    }

    private static Message message(int id, int type, String content, long time, Book2 item, BookTag t) {
        return new Message(id, "c", "t", time, type, content, "code", item, 1, 7, 1, t);
    }

    @Test
    public void messagesSaveLoadAndMarkReadInBackground() throws Exception {
        signIn(7);
        Book b = book(1, "A", 1, 0);
        dao.saveBook(b);
        BookTag paid = tag(100, 1, 1, 0);
        paid.buyState = 2;
        b.periodGoodsList.add(paid);
        // Message 1 carries book 1 and a tag with buyState 2.
        dao.saveMessages(list(message(1, 1, "1", 100, b, paid), message(2, 1, "99", 200, null, null),
                message(3, 3, "x", 300, null, null)), 7);
        ArrayList<Message> messages = dao.loadMessages(7, 1);
        // Two of the three messages are expected, newest first: 3 (time 300), then 1 (time 100).
        // Message 2 is not returned.
        assertEquals(2, messages.size());
        assertEquals(3, messages.get(0).id);
        Message withBook = messages.get(1);
        assertEquals(1, withBook.item.id);
        assertEquals("code", withBook.codeText);
        assertEquals(100, withBook.bookTag.periodGoodsId);
        // the paid plan the message carried became a purchase
        assertTrue(dao.getBookWithPayState(1).hasPermission);

        // All three saved messages count as unread for member 7. Marking message 3 read leaves 2
        // and sets its readStatus to 2, and member 8 has 0.
        assertEquals(3, dao.getUnreadMessageCount(7));
        ShelfTasks.markMessageRead(3, 7);
        assertEquals(2, dao.getUnreadMessageCount(7));
        assertEquals(2, dao.loadMessages(7, 1).get(0).readStatus);
        assertEquals(0, dao.getUnreadMessageCount(8));
    }

    private static ServiceRecord service(int id, long date, int readType, String title) {
        return new ServiceRecord(id, 7, title, date, "C" + id, "u", readType, 4);
    }

    @Test
    public void serviceRecordsSplitUnreadAndReadPerMember() throws Exception {
        dao.saveSeries(series(20, 2, null, 1), false);
        dao.saveWebUrls(list(web(30, 1, 0)), 20);
        dao.saveServiceRecords(list(service(30, 100, -1, "T30"), service(31, 200, -1, "T31"),
                service(32, 300, 1, "T32")), 7);
        ArrayList<ArrayList<ServiceRecord>> lists = dao.loadServiceRecordsByMember(7);
        // Read type -1 puts records in the unread list, newest date first. Saving record 30 also
        // sets web link 30's title to "T30".
        assertEquals(List.of(31, 30), List.of(lists.get(0).get(0).serviceId, lists.get(0).get(1).serviceId));
        assertEquals(32, lists.get(1).get(0).serviceId);
        assertEquals("T30", dao.loadSeriesById(20, false, false, null, false, -1).webUrlList.get(0).title);

        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase();
        try {
            // The caller opens the database, and the finally block closes it even if the save
            // throws. Read type 1 moves record 30 into the read list, behind 32 with its later
            // date.
            dao.saveServiceRecord(7, new ContentValues(), db, service(30, 100, 1, "T30"));
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
        lists = dao.loadServiceRecordsByMember(7);
        assertEquals(1, lists.get(0).size());
        assertEquals(List.of(32, 30), List.of(lists.get(1).get(0).serviceId, lists.get(1).get(1).serviceId));
        assertTrue(dao.loadServiceRecordsByMember(8).get(0).isEmpty());
    }
}
