/*
 * Tests the shelf. ContentDao and ShelfTasks add books and series to member 1's shelf and send
 * broadcasts. ShelfDao.getShelfAndRecords returns a map whose "shelf" list holds ShelfItem entries
 * and whose "record" list holds recently read books. ShelfDao also derives a series' state and
 * progress from its books. Books and series must be saved before shelf rows refer to them, and the
 * record count depends on the device configuration, which one test changes through Robolectric
 * qualifiers.
 */
package com.bravano.vvportal.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.shelf.ShelfTasks;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ShelfTest extends AppTestBase {
    private final ContentDao content = ContentDao.getInstance();
    private final ShelfDao shelf = ShelfDao.getInstance();

    /**
     * Minimal book with an id-based identifier and name; withStates overwrites its state.
     */
    static Book book(int id) {
        return new Book(id, "b" + id, 3, "co", "n" + id, "a", null, 0, null, 0, 0, null, 10, 0, 0, 0, 1,
                0, 0, 0, 0, 0, 0, 0, new ArrayList<>(), false);
    }

    /**
     * Series whose bookIds is a comma-separated id string such as "11,12"; its books list starts
     * empty and is filled when the shelf is read.
     */
    static Series series(int id, String bookIds) {
        return new Series(id, "s" + id, 3, "co", "n" + id, 1, null, null, 0, 0, 0, null, null, bookIds,
                new ArrayList<>(), 0, null, 0, 0, 1, null, 0, null, new ArrayList<>(), false);
    }

    @Before
    public void signIn() {
        app.member = AppDataDaoTest.account(1, 1, "one");
        app.setAppAndCompanyInfo(7, "co", "app", "coin", "speed", "share");
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ShelfItem> shelfItems() throws Exception {
        return shelf.getShelfAndRecords(1).get("shelf");
    }

    /**
     * Record ids as a set, so assertions ignore the order of recent reads.
     */
    private HashSet<Integer> recordIds() throws Exception {
        HashSet<Integer> ids = new HashSet<>();
        for (Object b : shelf.getShelfAndRecords(1).get("record")) {
            ids.add(((Book) b).id);
        }
        return ids;
    }

    @Test
    public void addShelfRecordAndAddBookToShelfPutBooksThenSeries() throws Exception {
        // broadcasts() later returns the received actions of these three kinds in arrival order.
        listen(BroadcastHelper.ACTION_BOOK_ADDED, BroadcastHelper.ACTION_SERIES_ADDED, BroadcastHelper.ACTION_SHELF_CHANGED);
        for (int id = 10; id <= 12; id++) {
            content.saveBook(book(id));
        }
        content.saveSeries(series(20, "11,12"), false);
        // The first add returns a positive value; adding the same book again returns -1.
        assertTrue(content.addShelfRecord(1, 10, 1) > 0);
        assertEquals(-1, content.addShelfRecord(1, 10, 1));
        assertTrue(ShelfTasks.addBookToShelf(1, 11, 1, 3, "co", "b11", null, false) > 0);
        // the row is added, but the book itself is not stored
        assertEquals(-66666L, ShelfTasks.addBookToShelf(1, 99, 1, 3, "co", "b99", null, false));
        assertTrue(content.addShelfRecord(1, 20, 2) > 0);
        // Each add sends its item broadcast and then shelf_changed, and book 99 still sends
        // book_added.
        assertEquals(Arrays.asList("book_added", "shelf_changed", "book_added", "shelf_changed",
                "book_added", "shelf_changed", "series_added", "shelf_changed"), broadcasts());

        ArrayList<ShelfItem> items = shelfItems();
        assertEquals(3, items.size());
        // Books come first in either order, then the series, whose books load in bookIds order.
        assertEquals(new HashSet<>(Arrays.asList(10, 11)), new HashSet<>(Arrays.asList(items.get(0).item.id, items.get(1).item.id)));
        assertEquals(1, items.get(1).type);
        assertEquals(2, items.get(2).type);
        Series s = (Series) items.get(2).item;
        assertEquals(20, s.id);
        assertEquals(11, s.books.get(0).id);
        assertEquals(12, s.books.get(1).id);

        // Book 99's row counts as on the shelf even though the book itself was never stored.
        assertEquals(1, shelf.isItemInShelf(99, 1, 1));
        assertEquals(0, shelf.isItemInShelf(20, 1, 1));
        assertEquals(0, shelf.isItemInShelf(10, 1, 2));
    }

    @Test
    public void recordsAreRecentReadsOnTheShelfFourOrSixByDevice() throws Exception {
        // All eight books get read records. Only books 1 to 5 and series 20 (books 7 and 8) go on
        // the shelf, so book 6 is never a record.
        for (int id = 1; id <= 8; id++) {
            content.saveBook(book(id));
            content.saveReadRecord(id, 3);
        }
        content.saveSeries(series(20, "7,8"), false);
        content.addShelfRecord(1, 20, 2);
        for (int id = 1; id <= 5; id++) {
            content.addShelfRecord(1, id, 1);
        }
        assertEquals(4, recordIds().size());
        // A 600dp-wide configuration raises the record limit from 4 to 6.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(6, recordIds().size());

        // Removing books 1, 2 and 3 leaves records 4, 5, 7 and 8, fewer than the limit of 6, and
        // three shelf items: books 4 and 5 and series 20.
        assertEquals(1, shelf.deleteShelfItem(1, 1, 1));
        ShelfTasks.removeShelfItems(new ArrayList<>(Arrays.asList(new ShelfItem(1, 0, 0, book(2), false),
                new ShelfItem(1, 0, 0, book(3), false))));
        assertEquals(0, shelf.isItemInShelf(2, 1, 1));
        // book 6 was read but is not on the shelf
        assertEquals(new HashSet<>(Arrays.asList(4, 5, 7, 8)), recordIds());
        assertEquals(3, shelfItems().size());

        // Signed out, both lists come back empty.
        app.member = null;
        assertTrue(shelfItems().isEmpty());
        assertTrue(recordIds().isEmpty());
    }

    @Test
    public void nestedCloseInSaveSeriesListKeepsOuterHandle() throws Exception {
        // ContentDao.saveSeriesList holds the database while ShelfDao.checkSeriesAddCount closes its query
        content.saveBook(book(11));
        content.saveSeries(series(20, "11"), false);
        content.addShelfRecord(1, 20, 2);
        Series newer = series(20, "11,12,13");
        newer.name = "renamed";
        newer.updateTime = 2;
        // Series 20 returns with three ids instead of one and a higher update time. addBookCount
        // is 2, the number of ids beyond the one stored before, even though books 12 and 13 are
        // not stored.
        content.saveSeriesList(new ArrayList<>(Arrays.asList(newer)));
        Series s = (Series) shelfItems().get(0).item;
        assertEquals("renamed", s.name);
        assertEquals(2, s.addBookCount);

        shelf.resetAddCount(20);
        assertEquals(0, ((Series) shelfItems().get(0).item).addBookCount);
    }

    /**
     * Series 20 with null bookIds whose books 1..n carry the given states in order.
     */
    private static Series withStates(int... states) {
        Series s = series(20, null);
        for (int i = 0; i < states.length; i++) {
            Book b = book(i + 1);
            b.state = states[i];
            s.books.add(b);
        }
        return s;
    }

    @Test
    public void seriesProgressFollowsBookStates() {
        // The result is {state, percent}, where percent is the truncated share of books in state
        // 3: 2 of 3 gives 66, 1 of 3 gives 33. For the state, a 1 or 4 among the books is
        // returned, and 3 with untouched books gives 2.
        assertArrayEquals(new int[]{3, 100}, shelf.computeSeriesProgress(withStates(3, 3, 3), -1));
        assertArrayEquals(new int[]{0, 0}, shelf.computeSeriesProgress(withStates(0, 0, 0), -1));
        assertArrayEquals(new int[]{1, 66}, shelf.computeSeriesProgress(withStates(3, 3, 1), -1));
        assertArrayEquals(new int[]{4, 33}, shelf.computeSeriesProgress(withStates(3, 4, 0), -1));
        assertArrayEquals(new int[]{2, 33}, shelf.computeSeriesProgress(withStates(3, 0, 0), -1));
        assertArrayEquals(new int[]{0, 0}, shelf.computeSeriesProgress(null, -1));
        // a complete series keeps a given state
        Series complete = withStates(3, 4, 0);
        complete.bookIdList = new ArrayList<>(Arrays.asList("1", "2", "3"));
        // With all three ids in bookIdList, the given state 5 is returned; the same books without
        // that list ignore it and give 4.
        assertArrayEquals(new int[]{5, 33}, shelf.computeSeriesProgress(complete, 5));
        assertArrayEquals(new int[]{4, 33}, shelf.computeSeriesProgress(withStates(3, 4, 0), 5));

        // 1 of 150 books is under 1 percent, yet updateSeriesProgress is expected to store
        // progress 1 and state 2.
        int[] states = new int[150];
        states[0] = 3;
        Series big = withStates(states);
        shelf.updateSeriesProgress(big);
        assertEquals(2, big.state);
        assertEquals(1, big.progress);
    }
}
