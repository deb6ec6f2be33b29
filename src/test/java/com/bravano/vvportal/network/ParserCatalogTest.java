/*
 * Feeds server JSON, written with single quotes, to the catalog parsers and reads the results back
 * from the database. It covers channels with their series, books and categories, series lists,
 * details and result counts, book updates and lists, and course details with lessons and menus. It
 * also covers the first book id and search keywords. Several parsers also record an API time, a
 * page name or a pending refetch. These checks are made through AppDataDao and shared preferences.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ShelfDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.BookDetailResult;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetailResult;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.viewer.course.model.CourseInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParserCatalogTest extends AppTestBase {
    private static final String CHANGED = "book_data_changed";

    /**
     * Builds one book object in company c1. book(3) has id 3, identifier b3 and name Book3.
     */
    static String book(int id) {
        return "{'book_id':" + id + ",'book_identifier':'b" + id + "','company_id':1,'company_identifier':'c1','book_name':'Book" + id + "'}";
    }

    /**
     * The books argument is pasted as the raw body of the series' book array, so an empty string
     * gives an empty array.
     */
    static String series(int id, String books) {
        return "{'series_id':" + id + ",'series_identifier':'s" + id + "','company_id':1,'company_identifier':'c1','series_name':'S"
                + id + "','channel_cover_url':'cov" + id + "','book':[" + books + "]}";
    }

    private Series loadSeries(int id) throws Exception {
        return ContentDao.getInstance().loadSeriesById(id, false, false, null, false, -1);
    }

    @Test
    public void channelResponseSavesChannelsSeriesBooksCategoriesPageNameAndTime() throws Exception {
        String json = "{'status':1,'page_name':'Home','channel':["
                + "{'channel_id':1,'channel_type_id':5,'channel_name':'New','channel_order':2,'series_all':'7','series':[" + series(7, book(3) + "," + book(5)) + "]},"
                + "{'channel_id':2,'channel_type_id':16,'channel_order':1,'cat':{'category':["
                + "{'category_id':20,'category_text':'Art','book_count':4,'child':[{'category_id':21,'category_text':'Oil','book_count':2,'open_book_count':2},{'category_id':22,'book_count':1}]},"
                + "{'category_id':30,'category_text':'Shut','book_count':3}]}}]}";
        // 6 is the id whose API time is then set, and 3 is the location whose channels and page
        // name are stored.
        assertEquals(1, ServerResponseParser.parseChannelResponse(json, 6, 3));

        ArrayList<Channel> channels = ContentDao.getInstance().loadChannelsWithDetails(3);
        assertEquals(2, channels.size());
        // New is expected first even though its channel_order is 2 and the other channel's is 1.
        Channel news = channels.get(0);
        assertEquals("New", news.name);
        assertEquals(Arrays.asList("cov7"), news.covers);
        Series s = news.seriesList.get(0);
        // The series keeps its book ids in order as text, "3,5".
        assertEquals("3,5", s.bookIds);
        assertEquals("Book5", s.books.get(1).name);
        // A category without open books and children is dropped, and so is a child without open books.
        List<Category> categories = channels.get(1).categories;
        // Category 20 stays because its child 21 has open books. Child 22 and category 30 have
        // none.
        assertEquals(1, categories.size());
        assertEquals("Oil", categories.get(0).children.get(0).name);
        assertEquals(1, categories.get(0).children.size());
        assertTrue(AppDataDao.getInstance().getApiLocalTime(6) > 0);
        // The page name is stored per location, under page_name_3.
        assertEquals("Home", app.getSharedPreferences("init_state", Context.MODE_PRIVATE).getString("page_name_3", null));

        // A response with no channels, given -2, sets the series channel API time for location 4.
        ServerResponseParser.parseChannelResponse("{'status':1}", -2, 4);
        assertTrue(AppDataDao.getInstance().getSeriesChannelApiTime(4) > 0);
        // Location 3 still has its two channels.
        assertEquals(2, ContentDao.getInstance().loadChannelsByLocation(3).size());
    }

    @Test
    public void seriesListAndSeriesDetailSaveTheirBooks() throws Exception {
        listen(CHANGED);
        ServerResponseParser.parseSeriesList("{'status':1,'list':[{'series':" + series(7, "") + ",'book':[" + book(3) + "]}]}");
        // The series takes its book ids from the book array next to it, not from its own empty
        // array.
        assertEquals("3", loadSeries(7).bookIds);
        assertEquals("Book3", loadSeries(7).books.get(0).name);

        SeriesDetailResult detail = ServerResponseParser.parseSeriesDetail(
                "{'status':1,'series':" + series(8, "") + ",'book':[" + book(4) + "," + book(6) + "]}", true);
        assertEquals("4,6", detail.series.bookIds);
        assertEquals("Book6", ContentDao.getInstance().getBookById(6).name);
        // Each of the two parses is expected to broadcast book_data_changed once.
        assertEquals(Arrays.asList(CHANGED, CHANGED), broadcasts());

        SeriesDetailResult failed = ServerResponseParser.parseSeriesDetail("{'status':3}", true);
        // A failing status gives a result with no series that keeps the status code.
        assertNull(failed.series);
        assertEquals(3, failed.status);
    }

    @Test
    public void seriesResultCountsNewBooksAgainstTheLocalSeries() throws Exception {
        app.member = new AccountEntity(5, 1, 1, 0, 0, "m5", "t", "", "", "", "", "", 1, 1, 0);
        app.setAppAndCompanyInfo(1, "c1", "a1", "coin", "", "");
        ServerResponseParser.parseSeriesList("{'status':1,'list':[{'series':" + series(7, "") + ",'book':[" + book(3) + "]}]}");
        // Shelving series 7 for member 5 is what lets the new-book count be read back from the
        // shelf.
        ContentDao.getInstance().addShelfRecord(5, 7, 2);
        // The series stored locally has only book 3, and it is the base the server's list is
        // compared against.
        SparseArray<Series> local = new SparseArray<>();
        local.put(7, loadSeries(7));

        // Series 7 now lists books 3 and 5. Series 8 is not in the local array.
        ServerResponseParser.parseSeriesResult("{'status':1,'result':[{'series_id':7,'thumbnail':'t7','book_ids':['3','5']},"
                + "{'series_id':8,'book_ids':['1']}]}", local);
        Series s = loadSeries(7);
        assertEquals("3,5", s.bookIds);
        assertEquals("t7", s.thumb);
        ShelfItem shelved = (ShelfItem) ShelfDao.getInstance().getShelfAndRecords(5).get("shelf").get(0);
        // Book 5 is new relative to the local "3", so the count is 1.
        assertEquals(1, ((Series) shelved.item).addBookCount);
        // The series with a missing book is queued for a refetch under identifier|companyIdentifier.
        assertEquals("s7|c1", app.getSharedPreferences("qr_pending_items", Context.MODE_PRIVATE).getString("2_7", null));
        // Series 8, absent from the local array, is not queued.
        assertFalse(app.getSharedPreferences("qr_pending_items", Context.MODE_PRIVATE).contains("2_8"));
        assertTrue(AppDataDao.getInstance().getApiLocalTime(7) > 0);
    }

    @Test
    public void bookUpdateAndBookListsSaveBooksAndTellOnlyWhenTheyRead() throws Exception {
        listen(CHANGED);
        // The second update has an empty book array and stores nothing.
        ServerResponseParser.parseBookUpdate("{'status':1,'book':[" + book(3) + "]}");
        ServerResponseParser.parseBookUpdate("{'status':1,'book':[]}");
        assertEquals(1, ServerResponseParser.parseBookListResult("{'status':1,'book':[" + book(4) + "]}").size());
        // Status 2 returns an empty list and book 5 is not stored.
        assertEquals(0, ServerResponseParser.parseBookListAlt("{'status':2,'book':[" + book(5) + "]}").size());
        assertEquals(1, ServerResponseParser.parseBookListAlt("{'status':1,'book':[" + book(6) + "]}").size());

        assertEquals("Book3", ContentDao.getInstance().getBookById(3).name);
        assertEquals("Book4", ContentDao.getInstance().getBookById(4).name);
        assertNull(ContentDao.getInstance().getBookById(5));
        assertEquals("Book6", ContentDao.getInstance().getBookById(6).name);
        // The five calls give three broadcasts, matching the three calls that stored a book.
        assertEquals(Arrays.asList(CHANGED, CHANGED, CHANGED), broadcasts());
    }

    @Test
    public void courseDetailBuildsItsLessonsAndMenuAndSavesRelevantBooks() throws Exception {
        app.member = new AccountEntity(5, 1, 1, 0, 0, "m5", "t", "", "", "", "", "", 1, 1, 0);
        // The folder becomes a menu node, the two files become lessons, and the 'other' entry is
        // left out of both.
        String lessons = "[{'is_type':'folder','id':100,'name':'Unit 1'},"
                + "{'is_type':'file','id':101,'parent_id':100,'level_num':1,'name':'Intro','lesson_type':3,'lesson_play_time':90,'lesson_file_url':{'vidio_file_url':'v.mp4'}},"
                + "{'is_type':'other','id':103},"
                + "{'is_type':'file','id':102,'parent_id':100,'level_num':1,'name':'Talk','lesson_type':2,'lesson_file_url':{'audio_file_url':'a.mp3'}}]";
        String json = "{'status':1,'book':{'book_id':9,'book_type':3,'book_name':'Course','book_cover_url':'abc','lesson':" + lessons + "},'relevant':[" + book(4) + "]}";
        BookDetailResult result = ServerResponseParser.parseBookDetail(json, false);

        assertEquals(9, result.book.id);
        assertEquals("Book4", ContentDao.getInstance().getBookById(4).name);
        CourseInfo course = BookDao.getInstance().getCourseInfo(9);
        // The bare cover key 'abc' is stored as the path /abc/t1.jpg.
        assertEquals("/abc/t1.jpg", course.coverUrl);
        assertEquals(2, course.lessonCount);
        assertEquals("v.mp4", course.lessonList.get(0).fileUrl);
        // lesson_play_time 90 in seconds is stored as 90000 milliseconds.
        assertEquals(90000, course.lessonList.get(0).duration);
        assertEquals("a.mp3", course.lessonList.get(1).fileUrl);
        // There are three menu entries: Unit 1 and its two lessons, with Talk (102) last.
        assertEquals(3, course.menuList.size());
        assertEquals("Unit 1", course.menuList.get(0).nodeName);
        assertEquals(102, course.menuList.get(2).lessonId);
        // The result carries the same two lessons that were saved.
        assertEquals(2, result.courseInfo.lessonList.size());

        BookDetailResult failed = ServerResponseParser.parseBookDetail("{'status':3}", false);
        assertNull(failed.book);
        assertEquals(3, failed.status);
    }

    @Test
    public void audioCourseKeepsItsTypeAndItsPlanStartsWithTheCover() throws Exception {
        app.member = new AccountEntity(5, 1, 1, 0, 0, "m5", "t", "", "", "", "", "", 1, 1, 0);
        String lessons = "[{'is_type':'file','id':201,'level_num':1,'name':'Talk','lesson_type':2,'lesson_file_url':{'audio_file_url':'a.mp3'}}]";
        ServerResponseParser.parseBookDetail("{'status':1,'book':{'book_id':702,'book_type':2,'company_id':5,"
                + "'book_cover_url':'abc','lesson':" + lessons + "}}", false);

        CourseInfo course = BookDao.getInstance().getCourseInfo(702);
        // book_type 2 is kept as course type 2.
        assertEquals(2, course.courseType);
        BookDao.getInstance().saveCourseFiles(702, course);
        // The files are saved first, and the first lesson file of the saved plan then has fileType
        // 18.
        assertEquals(18, BookDao.getInstance().getCourseLessonFiles(702, true, 0).get(0).fileType);
    }

    @Test
    public void firstBookIdAndKeywords() throws Exception {
        assertEquals(42, ServerResponseParser.parseFirstBookId("{'status':1,'book':[{'book_id':42},{'book_id':43}]}"));
        // Both an empty book array and status 2 give -1.
        assertEquals(-1, ServerResponseParser.parseFirstBookId("{'status':1,'book':[]}"));
        assertEquals(-1, ServerResponseParser.parseFirstBookId("{'status':2,'book':[{'book_id':42}]}"));

        // Saving keywords also sets the API time for id 6.
        ServerResponseParser.parseKeywords("{'status':1,'keyword':[{'keyword_text':'cat'},{'keyword_text':'dog'}]}");
        assertEquals(Arrays.asList("cat", "dog"), ContentDao.getInstance().getKeywords());
        assertTrue(AppDataDao.getInstance().getApiLocalTime(6) > 0);
        // A failed status gives no keywords, and the stored ones stay.
        assertEquals(0, ServerResponseParser.parseKeywords("{'status':2}").size());
        assertEquals(Arrays.asList("cat", "dog"), ContentDao.getInstance().getKeywords());
    }
}
