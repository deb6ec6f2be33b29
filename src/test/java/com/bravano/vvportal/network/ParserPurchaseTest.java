/*
 * Checks the purchase parsers: buy records, buy status for one scanned item or for coded messages,
 * and order creation. Before each test member 5 signs in to the app of company 9, and only records
 * bought by company 9 count as bought. Results are read back through PurchaseDao, ContentDao and
 * the returned objects.
 */
package com.bravano.vvportal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTestBase;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.entity.Message;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ParserPurchaseTest extends AppTestBase {

    @Before
    public void signIn() {
        app.member = new AccountEntity(5, 1, 1, 0, 0, "m5", "t", "", "", "", "", "", 1, 1, 0);
        app.setAppAndCompanyInfo(9, "c9", "a9", "coin", "", "");
    }

    private static String record(int company, int item, int period) {
        // Each record has item type 6, bought by the given company for the given plan at time 100.
        return "{'item_buy_company_id':" + company + ",'item_id':" + item + ",'item_identifier':'b" + item
                + "','item_company_id':1,'item_type':6,'item_name':'Paid" + item + "','item_buy_period_id':" + period + ",'item_buy_time':100}";
    }

    @Test
    public void buyRecordsOfTheAppsCompanyAreSavedAsBought() throws Exception {
        listen("purchase_changed");
        ServerResponseParser.parseBookUpdate("{'status':1,'book':[{'book_id':3,'book_name':'Old'}]}");
        String json = "{'status':1,'record':[" + record(9, 3, 11) + "," + record(8, 4, 12) + "]}";
        // The record for company 8 is not saved as bought.
        assertEquals(1, ServerResponseParser.parseBuyRecordsResponse(json, 5));

        ArrayList<BuyRecord> records = PurchaseDao.getInstance().loadBuyRecords();
        assertEquals(1, records.size());
        BuyRecord bought = records.get(0);
        assertEquals(3, bought.id);
        // Item type 6 in the record is stored as type 1.
        assertEquals(1, bought.type);
        assertEquals(11, bought.bookTag.periodGoodsId);
        assertTrue(bought.hasPermission);
        // Saving the record renames the stored book from Old to Paid3.
        assertEquals("Paid3", ContentDao.getInstance().getBookById(3).name);
        // Plan 12, bought by company 8, reads state 1.
        assertEquals(1, PurchaseDao.getInstance().getBuyRecordState(12));
        assertEquals(Arrays.asList("purchase_changed"), broadcasts());
    }

    @Test
    public void aBuyRecordOfABookNotStoredHereStaysInTheList() throws Exception {
        ServerResponseParser.parseBookUpdate("{'status':1,'book':[{'book_id':3,'book_name':'Old'}]}");
        String json = "{'status':1,'record':[" + record(9, 3, 11) + "," + record(9, 599, 12) + "]}";
        // Book 599 was never stored; its record is still counted and saved.
        assertEquals(1, ServerResponseParser.parseBuyRecordsResponse(json, 5));

        ArrayList<BuyRecord> records = PurchaseDao.getInstance().loadBuyRecords();
        assertEquals(2, records.size());
        // The order of records is not fixed, so the test picks the one with id 599.
        BuyRecord notStored = records.get(0).id == 599 ? records.get(0) : records.get(1);
        assertEquals(599, notStored.id);
        assertNull(notStored.book);
        // A record without a stored book has no book and a goodsTypeItemId of 0.
        assertEquals(0, notStored.goodsTypeItemId);
    }

    @Test
    public void buyStatusDecidesOneItemOrMarksListedMessages() throws Exception {
        String one = "{'status':1,'userId':5,'ret':[{'itemPeriodId':11,'status':1,'buyRecords':[{'buy_company_id':9,'buy_item_id':3,"
                + "'buy_item':1,'buy_period_id':11,'buy_time':100}]},{'itemPeriodId':12,'status':0}]}";
        BookContext context = new BookContext(1);
        // With a context and the single-item flag, the plan with status 1 (11) is chosen, and plan
        // 12 with status 0 is passed over.
        assertEquals(1, ServerResponseParser.parseBuyStatusResponse(one, context, true, null, null));
        assertEquals(11, context.periodGoods.periodGoodsId);
        assertTrue(context.bought);
        assertEquals(2, PurchaseDao.getInstance().getBuyRecordState(11));

        ArrayList<Book> books = ServerResponseParser.parseBookListResult("{'status':1,'book':["
                + "{'book_id':3,'period_e_book':[{'id':21,'item_id':3,'item_type':1,'is_active':1}]},"
                + "{'book_id':4,'period_e_book':[{'id':22,'item_id':4,'item_type':1,'is_active':1}]}]}");
        ArrayList<Message> messages = new ArrayList<>();
        HashMap<String, Integer> index = new HashMap<>();
        for (Book book : books) {
            BookTag tag = book.periodGoodsList.get(0);
            // The index maps each message's code, C3 or C4, to its position in the list.
            index.put("C" + book.id, messages.size());
            messages.add(new Message(book.id, "", "", 0, 1, "" + book.id, "C" + book.id, book, 1, 5, 1, tag));
        }
        String list = "{'status':1,'ret':[{'code':'C3','status':4005},{'code':'C4','status':0}]}";
        // C3 with status 4005 is marked bought and C4 with status 0 is not; this call returns
        // -11111.
        assertEquals(-11111, ServerResponseParser.parseBuyStatusResponse(list, null, false, messages, index));
        assertEquals(2, messages.get(0).bookTag.buyState);
        assertTrue(messages.get(0).item.hasPermission);
        assertEquals(1, messages.get(1).bookTag.buyState);
        assertFalse(messages.get(1).item.hasPermission);
        // A list that marks no code returns Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, ServerResponseParser.parseBuyStatusResponse(
                "{'status':1,'ret':[{'code':'C4','status':0}]}", null, false, messages, index));
    }

    private static AlipayOrder order(String json, BookTag tag) throws Exception {
        return ServerResponseParser.parseOrderResponse(json, 1, "3", 11, 1, "Title", 1, tag, "cover", "author", "cat", "c1", 1);
    }

    @Test
    public void orderIsMadeOnlyForAMemberAndAnAcceptedStatus() throws Exception {
        // The plan runs 30 days, the fifth constructor argument.
        BookTag open = new BookTag(11, 3, 1, 1, 30, 0, 0, 1, -1, -1, -1, -1, -1, 1, -1, -1, -1, false);
        AlipayOrder made = order("{'status':1,'payed':1,'orderNo':'N1','price':2.5,'timeStamp':1000}", open);
        assertEquals("N1", made.orderNo);
        assertEquals(0, made.payStatus);
        assertEquals(5, made.memberId);
        assertEquals(1000, made.startTime);
        // The expiry is timeStamp plus 30 days: 1000 + 30 * 86400 = 2593000.
        assertEquals(1000 + 30 * 86400L, made.expirationTime);

        // Status 4005 gives pay status 2 and takes the buy time, start and expiry straight from
        // the response.
        AlipayOrder had = order("{'status':4005,'buy_time':900,'buy_period_start':800,'buy_period':5000}", open);
        assertEquals(2, had.payStatus);
        assertEquals(900, had.time);
        assertEquals(800, had.startTime);
        assertEquals(5000, had.expirationTime);

        // Status 3 gives no order, and so does the signed-out case below.
        assertNull(order("{'status':3,'payed':2}", open));
        app.member = null;
        assertNull(order("{'status':1,'payed':2}", open));
    }
}
