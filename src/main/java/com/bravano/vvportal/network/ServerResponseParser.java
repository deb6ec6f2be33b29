/*
 * Turns JSON text from server responses into entity objects, hands them to DAO singletons and to
 * shared state on MyApplication.instance and InitState, and returns status codes to callers. Most
 * response-level parsers follow the same path: toJsonObject builds the object and records any
 * nonzero "time" as server time, checkResponseStatus may refresh the guest session on 1215 or
 * broadcast "book_invalid" on 4012, and the caller then acts only when status is 1. Nested parsers
 * work bottom-up: channels pull in categories and series, series pull in books, web urls and
 * period goods, and each level hands its own list to a DAO before returning it upward. Message
 * parsing collects id maps and a comma-joined code list, then starts a buy-status query whose
 * callback re-enters parseBuyStatusResponse to mark those same messages bought. Several methods
 * read or replace MyApplication.instance.member, so it must be set before they run.
 */
package com.bravano.vvportal.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.touchv.aIJ3D34.R;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.ResponseCallback;
import com.bravano.vvportal.shelf.ShelfTasks;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.database.helper.DatabaseHelper;
import com.bravano.vvportal.util.DeviceUtils;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.AlipayOrder;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Book2;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.BookDetailResult;
import com.bravano.vvportal.entity.BookTag;
import com.bravano.vvportal.entity.BuyRecord;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.PurchaseInfo;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetailResult;
import com.bravano.vvportal.entity.ServiceRecord;
import com.bravano.vvportal.entity.WebUrl;
import com.bravano.vvportal.helper.AppInitHelper;
import com.bravano.vvportal.helper.ConfigLoader;
import com.bravano.vvportal.helper.DownloadSync;
import com.bravano.vvportal.helper.InitState;
import com.bravano.vvportal.helper.ProductUtil;
import com.bravano.vvportal.helper.cache.CatalogCache;

import com.bravano.vvportal.helper.qr.QrDataSaver;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.CourseMenuHelper;
import com.bravano.vvportal.permission.BookPermission;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.storage.FileStorage;
import com.bravano.vvportal.util.HashUtil;
import com.bravano.vvportal.util.StringUtil;
import com.bravano.vvportal.viewer.course.model.CourseInfo;
import com.bravano.vvportal.viewer.course.model.CourseMenuItem;
import com.bravano.vvportal.viewer.course.model.LessonInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器响应解析类，所有方法均为静态方法。
 */
public final class ServerResponseParser {

    /**
     * Folds accessory types 6, 7 and 8 into 1 and leaves every other value as it is, so
     * parseMessageList sends those messages down the type-1 path (reading a "book" object, shelf
     * adds as type 1, buy-status queueing). For example 7 becomes 1, while 2 stays 2 and 3 stays
     * 3.
     */
    private static int normalizeAccessoryType(int type) {
        if (type == 3) return type;
        if (type == 6 || type == 7 || type == 8) return 1;
        return type;
    }

    /**
     * Applies a full buy-record sync. On status 1 it marks the buy-record state as 2, stamps
     * request time slot 5 and, when a "record" array is present, passes it to parseBuyRecords in
     * the older record format. Any other status, or a missing array, leaves stored records alone;
     * the status is returned either way.
     */
    public static int parseBuyRecordsResponse(String response, int userId) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);
        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            if (InitState.getBuyRecordState() != 2) {
                InitState.setBuyRecordState(2);
            }
            AppDataDao.getInstance().updateApiRequestTime(5);
            JSONArray recordArray = jsonObject.optJSONArray("record");
            if (recordArray != null) {
                parseBuyRecords(recordArray, userId);
            }
        }
        return status;
    }

    /**
     * Stores a channel list for one channelListType. The request-time stamp depends on apiType: -1
     * skips it, -2 stamps the series-channel time for channelListType (apiType -2 with
     * channelListType 3 calls saveSeriesChannelApiTime(3)), and any other value stamps that
     * apiType slot. The page name is saved before the channels so it is stored even when "channel"
     * is absent, in which case parseChannels returns without saving anything.
     */
    public static int parseChannelResponse(String response, int apiType, int channelListType)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);
        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            if (apiType != -1) {
                if (apiType == -2) {
                    AppDataDao.getInstance().saveSeriesChannelApiTime(channelListType);
                } else {
                    AppDataDao.getInstance().updateApiRequestTime(apiType);
                }
            }
            JSONArray channelArray = jsonObject.optJSONArray("channel");
            ConfigLoader.setPageName(jsonObject.optString("page_name"), channelListType);
            parseChannels(channelArray, channelListType);
        }
        return status;
    }

    /**
     * Returns Integer.MIN_VALUE unless an entry changes it; the response status is checked only
     * for its side effects. In single-item mode the first "ret" entry updates bookContext and its
     * status is returned. In list mode every entry goes through markMessageBought, and the result
     * becomes -11111 once any entry has status 1 or 4005 and never changes back. Buy records from
     * all processed entries are collected into one list and saved in a single call.
     */
    public static int parseBuyStatusResponse(String result, BookContext bookContext, boolean singleItem,
                                             ArrayList<Message> messageList,
                                             HashMap<String, Integer> messageIdxMap)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(result);
        checkResponseStatus(jsonObject, true);
        int buyStatus = Integer.MIN_VALUE;
        int userId = jsonObject.optInt("userId");
        JSONArray retArray = jsonObject.optJSONArray("ret");
        if (retArray != null) {
            int length = retArray.length();
            ArrayList<BuyRecord> buyRecords = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject retObject = retArray.getJSONObject(i);
                int itemPeriodId = retObject.optInt("itemPeriodId");
                String code = retObject.optString("code");
                int status = retObject.optInt("status");
                int isExistBuySeries = retObject.optInt("is_exist_buy_series");
                // Records accumulate across entries, and appendBuyRecords drops duplicates, so
                // each BuyRecord is saved at most once even when several entries list it.
                appendBuyRecords(buyRecords, retObject.optJSONArray("buyRecords"), userId, true);
                if (singleItem) {
                    // Runs after the records of this entry are appended, so applyBuyStatus sees
                    // the tags that arrived with the first entry.
                    applyBuyStatus(bookContext, buyRecords, itemPeriodId, isExistBuySeries);
                    buyStatus = status;
                } else {
                    markMessageBought(status, code, messageList, messageIdxMap, isExistBuySeries);
                    if (status == 1 || status == 4005) {
                        buyStatus = -11111;
                    }
                }
                // 单个商品只处理第一条结果
                if (i == 0 && singleItem) {
                    break;
                }
            }
            // Reached whenever "ret" exists, so an empty list is also handed to saveBuyRecords.
            PurchaseDao.getInstance().saveBuyRecords(buyRecords);
            return buyStatus;
        }
        return buyStatus;
    }

    /**
     * Stores a signed service entry together with its WebUrl. Service types -1 and 6 skip the
     * ServiceRecord but still save the WebUrl. An action of -1 (parseServiceDetail passes -1 when
     * "signed" is missing) also sets serviceListDirty on the application. Any exception is logged,
     * and the finally block closes the database so each openDatabase call is matched by one close.
     */
    private static void saveWebUrlRecord(int userId, int action, long signTime, WebUrl webUrl) {
        SQLiteDatabase db = DatabaseHelper.getInstance().openDatabase();
        try {
            if (webUrl.serviceType != -1 && webUrl.serviceType != 6) {
                ServiceRecord record = new ServiceRecord(webUrl.serviceId, userId, webUrl.title, signTime,
                        webUrl.summary, webUrl.url, action, webUrl.serviceType);
                ContentValues values = new ContentValues();
                ContentDao.getInstance().saveServiceRecord(userId, values, db, record);
                if (action == -1) {
                    MyApplication.instance.serviceListDirty = true;
                }
            }
            ContentDao.getInstance().saveWebUrl(webUrl);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * ClientSetting takes appIdentifier before companyId, unlike this method's parameter order, so
     * the arguments have to be reordered here.
     */
    private static void saveClientSettings(int appType, int companyId, String companyIdentifier,
                                           String appIdentifier, String pointUnit,
                                           String speedTestUrl, String shareUrl) throws SQLException {
        AppDataDao.getInstance().saveClientSetting(appType, appIdentifier, companyId,
                companyIdentifier, pointUnit, speedTestUrl, shareUrl);
    }

    /**
     * The itemPeriodId argument receives a message's code text, which is the key
     * collectMessageEntries used in messageIdxMap. Only statuses 1 and 4005 mark a message. The
     * looked-up index is bounds-checked against the list, so a stale or unknown code does nothing.
     */
    private static void markMessageBought(int status, String itemPeriodId,
                                          ArrayList<Message> tmpMessageList,
                                          HashMap<String, Integer> messageIdxMap,
                                          int isExistBuySeries) {
        if (tmpMessageList == null || messageIdxMap == null) return;
        if (status != 1 && status != 4005) return;

        Integer idx = messageIdxMap.get(itemPeriodId);
        if (idx != null && idx >= 0 && idx < tmpMessageList.size()) {
            Message message = tmpMessageList.get(idx);
            if (message.item != null && message.bookTag != null) {
                message.bookTag.buyState = 2;
                // For charge type 1 with a series-level purchase (isExistBuySeries 2), only
                // boughtBySeries is set; otherwise the purchase is applied to the item through its
                // tag.
                if (message.item.chargeType == 1 && isExistBuySeries == 2) {
                    message.item.boughtBySeries = true;
                } else {
                    BookPermission.applyPurchase(message.item, message.bookTag);
                }
            }
        }
    }

    /**
     * Unlike applyBuySeriesFlag, this sets boughtBySeries when isExistBuySeries is 2 without
     * looking at chargeType.
     */
    private static void applyBuyFlag(Book2 book2, int isExistBuySeries) {
        if (isExistBuySeries == 2) {
            book2.boughtBySeries = true;
        }
    }

    /**
     * Installs a member as the current one and notifies the application. A null member is replaced
     * by a built-in fallback whose arguments, in parseUser's constructor order, are user id 0,
     * user type 2, sex 1, birthday and signup time both the current millis, balance 0, all seven
     * strings empty, province 1 and source 1.
     */
    private static void resetGuestMember(AccountEntity member) {
        if (member == null) {
            long time = System.currentTimeMillis();
            member = new AccountEntity(0, 2, 1, time, 0,
                    "", "", "", "", "", "", "", 1, 1, time);
        }
        MyApplication.instance.member = member;
        MyApplication.instance.onMemberChanged();
    }

    /**
     * Updates bookContext from freshly parsed buy records; a null context makes this a no-op.
     * periodGoods is taken from the first record whose tag id equals currentPeriodId, and only if
     * no periodGoods was set before. bought is written only when periodGoods is set: charge type 1
     * with a series purchase (isExistBuySeries 2) forces true, otherwise BookPermission.isBought
     * decides over all collected tags, not just the matching one.
     */
    private static void applyBuyStatus(BookContext bookContext, ArrayList<BuyRecord> buyRecords,
                                       int currentPeriodId, int isExistBuySeries) {
        if (bookContext == null) return;

        ArrayList<BookTag> tagList = new ArrayList<>();
        for (BuyRecord buyRecord : buyRecords) {
            tagList.add(buyRecord.bookTag);
            if (bookContext.periodGoods == null && buyRecord.bookTag.periodGoodsId == currentPeriodId) {
                bookContext.periodGoods = buyRecord.bookTag;
            }
        }

        if (bookContext.periodGoods != null) {
            if (bookContext.chargeType == 1 && isExistBuySeries == 2) {
                bookContext.bought = true;
            } else {
                bookContext.bought = BookPermission.isBought(tagList);
            }
        }
    }

    /**
     * Fills bookIdList from bookIds. When bookIds is empty it is first rebuilt from the attached
     * books, so books with ids 12 and 15 give "12,15" before PurchaseDao.splitIds runs. books must
     * be non-null whenever bookIds is empty. If both are empty, bookIdList keeps whatever it held.
     */
    private static void loadSeriesBookIds(Series series) {
        if (TextUtils.isEmpty(series.bookIds) && !series.books.isEmpty()) {
            series.bookIds = joinBookIds(series.books);
        }
        if (!TextUtils.isEmpty(series.bookIds)) {
            series.bookIdList = PurchaseDao.getInstance().splitIds(series.bookIds);
        }
    }

    /**
     * Runs toJsonObject and the status check only for their side effects (server time,
     * guest-session refresh, book-invalid broadcast) and ignores the returned status.
     */
    static void checkStatus(String response) throws JSONException {
        JSONObject jsonObject = toJsonObject(response);
        checkResponseStatus(jsonObject, true);
    }

    /**
     * Reconciles local series with the server's book lists; only status 1 with a non-empty
     * "result" array does any work, and request-time slot 7 is stamped as soon as status is 1. For
     * each series it builds a comma-joined id string and counts ids missing from the local
     * bookIdList. For example, local ["1","2"] against server [1,2,3] gives "1,2,3", newBookNum 1
     * and ["3"]. A series with no local entry reports zero new books and is never queued for
     * QrDataSaver.
     */
    public static void parseSeriesResult(String resultText,
                                         SparseArray<Series> localSeriesSparseArray)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(resultText);
        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) return;

        AppDataDao.getInstance().updateApiRequestTime(7);

        JSONArray resultArray = jsonObject.optJSONArray("result");
        if (resultArray == null) return;

        int count = resultArray.length();
        if (count == 0) return;

        HashMap<String, String> type2BookIdMap = new HashMap<>();
        HashMap<String, String> type2RealBookIdMap = new HashMap<>();

        for (int i = 0; i < count; i++) {
            JSONObject seriesJson = resultArray.optJSONObject(i);
            if (seriesJson == null) continue;

            int seriesId = seriesJson.optInt("series_id");
            String thumbUrl = seriesJson.optString("thumbnail");
            // getJSONArray throws JSONException when "book_ids" is missing or not an array, which
            // ends the whole method; series handled earlier in the loop stay updated and nothing
            // is passed to QrDataSaver.
            JSONArray bookArray = seriesJson.getJSONArray("book_ids");

            Series localSeries = localSeriesSparseArray.get(seriesId);

            int newBookNum = 0;
            StringBuilder bookIds = new StringBuilder();
            ArrayList<String> newBookIdArray = new ArrayList<>();

            if (bookArray != null) {
                int bookCount = bookArray.length();
                for (int j = 0; j < bookCount; j++) {
                    String bookIdStr = bookArray.optString(j);
                    if (!TextUtils.isEmpty(bookIdStr)) {
                        bookIds.append(bookIdStr).append(",");
                        // localSeries.bookIdList must be non-null here; loadSeriesBookIds is what
                        // normally fills it.
                        if (localSeries != null && !localSeries.bookIdList.contains(bookIdStr)) {
                            newBookIdArray.add(bookIdStr);
                            newBookNum++;
                        }
                    }
                }
            }

            // Drops the trailing comma left by the loop, so "1,2,3," becomes "1,2,3"; an empty
            // builder stays empty.
            int strLen = bookIds.length();
            if (strLen > 0) {
                bookIds.deleteCharAt(--strLen);
            }
            String bookIdStrs = bookIds.toString();

            boolean updateOk = ContentDao.getInstance().updateSeriesInfo(
                    seriesId, thumbUrl, false, bookIdStrs, newBookNum, newBookIdArray);

            if (updateOk && localSeries != null) {
                // One map receives the local series identifier, the other its company identifier.
                // Entries are queued only when the DAO update succeeds.
                type2BookIdMap.put(String.valueOf(seriesId), String.valueOf(localSeries.identifier));
                type2RealBookIdMap.put(String.valueOf(seriesId), String.valueOf(localSeries.companyIdentifier));
            }
        }

        // Both maps receive an entry together for each successful series, so this effectively
        // checks whether at least one series was queued.
        if (!type2BookIdMap.isEmpty() && !type2RealBookIdMap.isEmpty()) {
            QrDataSaver.saveSeriesIds(type2BookIdMap, type2RealBookIdMap);
        }
    }

    /**
     * Converts a header-signed body with buildDecodedBody and then applies it as a normal login
     * response through parseUserLogin, which returns the status.
     */
    public static int parseSignedUserResponse(HashMap<String, String> headers, String result)
            throws SQLException, JSONException {
        String response = buildDecodedBody(headers, result);
        return parseUserLogin(response);
    }

    /**
     * Validates and stores the client configuration from a header-signed body. The values that
     * must be present are appType, companyId, the company and app identifiers, coinName, and
     * speedUrl and shareUrl from "config"; if any is missing or empty the method returns
     * Integer.MIN_VALUE before anything is saved. For example, a response without "config" leaves
     * speedTestUrl empty and yields MIN_VALUE. Stored settings are written first and the in-memory
     * app info last, so an IOException from ensureDeviceKeys leaves the settings saved but the
     * application fields unchanged.
     */
    public static int parseAppConfigResponse(HashMap<String, String> headers, String result,
                                              String appIdentifier, String pointUnit,
                                              String companyIdentifier)
            throws IOException, SQLException, JSONException {
        String response = buildDecodedBody(headers, result);
        JSONObject jsonObject = toJsonObject(response);
        // Passing false means status 1215 does not trigger a guest-session refresh here; status
        // 4012 still sends the book-invalid broadcast.
        int status = checkResponseStatus(jsonObject, false);
        if (status != 1) {
            return status;
        }

        // A default of -1 lets an absent appType or companyId be told apart from a real 0 in the
        // completeness check below.
        int appType = jsonObject.optInt("appType", -1);
        int companyId = jsonObject.optInt("companyId", -1);
        String serverCompanyIdentifier = jsonObject.optString("companyIdentifier", "");
        String serverAppIdentifier = jsonObject.optString("appIdentifier", "");
        // pageShowType defaults to 0 and is left out of the completeness check; it is only used to
        // resolve the open type.
        int pageShowType = jsonObject.optInt("pageShowType");
        String serverPointUnit = jsonObject.optString("coinName", "");
        String speedTestUrl = "";
        String shareUrl = "";
        JSONObject configObject = jsonObject.optJSONObject("config");
        if (configObject != null) {
            speedTestUrl = configObject.optString("speedUrl", "");
            shareUrl = configObject.optString("shareUrl", "");
        }

        if (appType == -1 || companyId == -1
                || TextUtils.isEmpty(serverCompanyIdentifier)
                || TextUtils.isEmpty(serverAppIdentifier)
                || TextUtils.isEmpty(serverPointUnit)
                || TextUtils.isEmpty(speedTestUrl)
                || TextUtils.isEmpty(shareUrl)) {
            return Integer.MIN_VALUE;
        }

        saveClientSettings(appType, companyId, serverCompanyIdentifier,
                serverAppIdentifier, serverPointUnit, speedTestUrl, shareUrl);
        ensureDeviceKeys();

        // The caller's appIdentifier, pointUnit and companyIdentifier go to DemoTool and
        // saveAccount. The server's values go to saveClientSettings and setAppAndCompanyInfo.
        DemoTool.socialERiven(MyApplication.instance, appIdentifier, pointUnit, companyIdentifier);

        int openType = AppInitHelper.resolveOpenType(appType, pageShowType);
        InitState.saveAccount(appIdentifier, pointUnit);
        MyApplication.instance.setAppAndCompanyInfo(companyId, serverCompanyIdentifier, serverAppIdentifier,
                serverPointUnit, speedTestUrl, shareUrl);
        InitState.setOpenType(openType);
        return status;
    }


    /**
     * Builds categories for one channel and returns the channel's display_style (0 when absent),
     * even when no categories exist. A category is kept when its open_book_count is nonzero or it
     * still has children after filtering: a category with open count 0 and one child whose open
     * count is 3 is kept, while one whose children all have open count 0 is dropped. The save runs
     * whenever the array is non-empty, so it may receive an empty list if every category was
     * filtered out.
     */
    private static int parseCategories(JSONObject jsonObject, ArrayList<Category> categories, int channelId)
            throws SQLException, JSONException {
        int channelShowType = jsonObject.optInt("display_style");
        String channelCoverUrl = jsonObject.optString("category_cover");
        JSONArray array = jsonObject.optJSONArray("category");
        if (array != null) {
            int categoryNum = array.length();
            if (categoryNum > 0) {
                for (int i = 0; i < categoryNum; i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object == null) continue;

                    int bookCount = object.optInt("book_count");
                    int openBookCount = object.optInt("open_book_count");
                    int categoryId = object.optInt("category_id");
                    String categoryText = object.optString("category_text");
                    int categoryOrder = object.optInt("category_order");

                    ArrayList<CategoryChild> categoryChildren = null;
                    JSONArray childArray = object.optJSONArray("child");
                    // Children are parsed only for a non-empty array, and parseCategoryChildren
                    // saves them under this category and channel before they are attached.
                    if (childArray != null && childArray.length() != 0) {
                        categoryChildren = parseCategoryChildren(childArray, categoryId, channelId);
                    }
                    if (categoryChildren == null) {
                        categoryChildren = new ArrayList<>();
                    }

                    if (openBookCount != 0 || !categoryChildren.isEmpty()) {
                        Category category = new Category(categoryId, categoryText, bookCount,
                                categoryChildren, categoryOrder, openBookCount, channelCoverUrl, channelId);
                        categories.add(category);
                    }
                }

                ContentDao.getInstance().saveCategories(categories, channelId);
            }
        }
        return channelShowType;
    }


    /**
     * A missing "status" reads as 0. Status 1215 refreshes the guest session only when
     * shouldHandleBookInvalid is true, while 4012 sends the book-invalid broadcast regardless of
     * the flag. With the flag false, 1215 matches neither branch. The status is returned unchanged
     * in every case.
     */
    public static int checkResponseStatus(JSONObject jsonObject, boolean shouldHandleBookInvalid) {
        int status = jsonObject.optInt("status");

        if (shouldHandleBookInvalid && status == 1215) {
            refreshGuestSession();
        } else if (status == 4012) {//书籍被禁用
            Intent intent = new Intent("book_invalid");
            BroadcastHelper.send(intent);
        }

        return status;
    }

    /**
     * Maps a book object field by field; the constructor receives fixed values 1, 0, 0 and 1.0f
     * for fields this response does not carry. Missing doubles read as NaN from optDouble, while
     * missing ints and longs read as 0. The bought flag is computed from the period-goods tags
     * parsed, and saved, just before.
     */
    public static Book parseBook(JSONObject bookJson) {
        int bookId = bookJson.optInt("book_id");
        String mBookIdentifier = bookJson.optString("book_identifier");
        int companyId = bookJson.optInt("company_id");
        String mCompanyIdentifier = bookJson.optString("company_identifier");
        String bookName = bookJson.optString("book_name");
        String bookAuthor = bookJson.optString("book_author");
        String bookCopyright = bookJson.optString("book_copyright");
        int hasChargePoint = bookJson.optInt("book_charge");
        String coverUrl = bookJson.optString("book_cover_url");
        double mVipPrice = bookJson.optDouble("book_real_price");
        double mNonVipPrice = bookJson.optDouble("book_base_price");
        String bookIntroduce = bookJson.optString("book_intr");
        long updateTime = bookJson.optLong("update_time");
        int bookPageCount = bookJson.optInt("book_page");
        long saleStartTime = bookJson.optLong("book_discount_start");
        long saleEndTime = bookJson.optLong("book_discount_end");
        double saleAmount = bookJson.optDouble("book_discount_price");
        int bookTrial = bookJson.optInt("book_trial");
        int bookType = bookJson.optInt("book_type");
        int bookSource = bookJson.optInt("book_view_type");

        JSONArray mPeriodGoodsArray = bookJson.optJSONArray("period_e_book");
        // parsePeriodGoods hands the tag list to PurchaseDao even when it is empty.
        ArrayList<BookTag> mBookTagList = parsePeriodGoods(mPeriodGoodsArray);

        boolean isBought = BookPermission.isBought(mBookTagList);

        return new Book(bookId, mBookIdentifier, companyId, mCompanyIdentifier, bookName,
                bookAuthor, bookCopyright, hasChargePoint,
                coverUrl, mVipPrice, mNonVipPrice, bookIntroduce, bookPageCount,
                1, 0, 0, updateTime, saleStartTime, saleEndTime, saleAmount,
                bookTrial, bookType, 1.0f, bookSource, mBookTagList, isBought);
    }

    /**
     * Returns a full BookDetailResult on status 1 with a "book" object, null on status 1 without
     * one, and a result that carries only the status otherwise. Related books come from the
     * top-level "relevant" array, a sibling of "book", and are saved as they are parsed. For a
     * course, loadCourseDetail may rebuild stored lessons, and the purchase state and time are
     * copied from CatalogCache. The data-changed broadcast fires only when shouldHandleBookInvalid
     * is true.
     */
    public static BookDetailResult parseBookDetail(String result, boolean shouldHandleBookInvalid)
            throws SQLException, JSONException {
        BookDetailResult bookDetailResult = null;
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, shouldHandleBookInvalid);
        if (status == 1) {
            JSONObject object = jsonObject.optJSONObject("book");
            if (object != null) {
                Book book = parseBook(object);
                String isbn = object.optString("book_isbn");
                String oidCode = object.optString("book_label");
                long publicTime = object.optLong("book_open_time");
                int categoryId = object.optInt("category_id");
                String fileSize = object.optString("book_size");
                int saled = object.optInt("saled");
                int visited = object.optInt("visited");
                int bookWordCount = object.optInt("book_word_count");
                String categoryText = object.optString("category_text");

                JSONArray array = jsonObject.optJSONArray("relevant");
                ArrayList<Book> relevant = parseBookArray(array);

                int isExistBuySeries = object.optInt("is_exist_buy_series");
                // The series flag is applied to the parsed book here because parseBook itself
                // ignores is_exist_buy_series.
                applyBuyFlag(book, isExistBuySeries);

                CourseInfo courseDetail = loadCourseDetail(book, object);
                if (ProductUtil.isCourse(book)) {
                    // payedStatus and payedCount from the cached PurchaseInfo become purchaseState
                    // and purchaseTime on the returned book.
                    PurchaseInfo info = CatalogCache.getInstance().getPurchaseInfo(book.id);
                    book.purchaseState = info.payedStatus;
                    book.purchaseTime = info.payedCount;
                }

                bookDetailResult = new BookDetailResult(book, isbn, oidCode, publicTime, fileSize, categoryId, categoryText, saled, visited, relevant, 0, status, bookWordCount, courseDetail);
                if (shouldHandleBookInvalid) {
                    BroadcastHelper.sendBookDataChanged();
                }
            }
        } else {
            bookDetailResult = new BookDetailResult(null, null, null, 0L, null, 0,
                    null, 0, 0, null, 0, status, 0, null);
        }

        return bookDetailResult;
    }

    /**
     * Type 1 reads a "book" object, type 2 a "series" object, and any other type returns null
     * without touching the maps. A parsed book is saved with its series-purchase flag already
     * applied. A series gets its bookIdList filled and is saved, and only when saveSeries reports
     * success are its id and company identifier queued in the caller's type-2 maps. The casts
     * compile because Book and Series are subtypes of Book2.
     */
    private static Book2 parseSeriesOrBookItem(JSONObject jsonObject, int type,
                                               HashMap<String, String> type2BookIdMap,
                                               HashMap<String, String> type2RealBookIdMap)
            throws SQLException, JSONException {
        Book2 book2 = null;
        if (type == 1) {
            JSONObject bookObject = jsonObject.optJSONObject("book");
            if (bookObject != null) {
                book2 = parseBook(bookObject);
                applyBuySeriesFlag(bookObject, book2);
                ContentDao.getInstance().saveBook((Book) book2);
            }
        } else if (type == 2) {
            JSONObject seriesObject = jsonObject.optJSONObject("series");
            if (seriesObject != null) {
                book2 = parseSeriesItem(seriesObject);
                loadSeriesBookIds((Series) book2);
                boolean updateOk = ContentDao.getInstance().saveSeries((Series) book2, false);
                if (updateOk) {
                    type2BookIdMap.put(String.valueOf(book2.id), String.valueOf(book2.identifier));
                    type2RealBookIdMap.put(String.valueOf(book2.id), String.valueOf(book2.companyIdentifier));
                }
            }
        }
        return book2;
    }

    /**
     * userObj must not be null. user_birthday is read as seconds and stored as milliseconds, so
     * 86400 becomes 86,400,000. balance defaults to 0 when absent. Every string field except the
     * identifier and login token goes through StringUtil.decode. source and signupTime come from
     * the caller rather than the JSON.
     */
    private static AccountEntity parseUser(JSONObject userObj, long signupTime, int source) {
        int userId = userObj.optInt("user_id");
        int userType = userObj.optInt("user_type");
        int sex = userObj.optInt("user_sex");
        long birthd = userObj.optLong("user_birthday") * 1000L;
        double userBalance = userObj.optDouble("balance", 0);
        String userIdentifier = userObj.optString("user_identifier");
        String loginToken = userObj.optString("user_login_token");
        String nick = StringUtil.decode(userObj.optString("user_nickname"));
        String account = StringUtil.decode(userObj.optString("user_account"));
        String pn = StringUtil.decode(userObj.optString("user_pn"));
        String mail = StringUtil.decode(userObj.optString("user_mail"));
        String headIconUrl = StringUtil.decode(userObj.optString("user_logo_url"));
        int pid = userObj.optInt("user_province_id");

        return new AccountEntity(userId, userType, sex, birthd, userBalance,
                userIdentifier, loginToken,
                nick, account, pn, mail, headIconUrl,
                pid, source, signupTime);
    }

    /**
     * Builds the payment order, or returns null when no member is signed in or the status is
     * neither 1 nor 4005. payStatus is 2 on status 4005 or when "payed" is 2, otherwise 0. payment
     * is buy_time on 4005 and timeStamp otherwise, -1 when absent. The period start and length
     * depend on the tag: a bought tag keeps its stored times, an open tag starts at payment, and
     * on status 4005 both of these use the server's buy_period values.
     */
    public static AlipayOrder parseOrderResponse(String result, int type, String itemId,
                                                 int currentPeriodId, int buyOper,
                                                 String title, int companyId,
                                                 BookTag bookTag, String livePlaneCoverUrl,
                                                 String bookAuthor, String category,
                                                 String publishCompany, int mCurrentType)
            throws JSONException {
        if (MyApplication.instance.member == null) return null;

        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        boolean isOk = status == 1 || status == 4005;
        if (!isOk) return null;

        int buyFlag = jsonObject.optInt("payed");
        int payStatus = 0;
        if (status == 4005) {
            payStatus = 2;//购买状态正确
        } else if (buyFlag == 2) {
            payStatus = 2;//数据库购买状态正确
        }

        // Boxed into a Double for the AlipayOrder constructor; an absent price becomes -1.0.
        Double price = jsonObject.optDouble("price", -1);
        String orderNo = jsonObject.optString("orderNo");
        long payment = -1;
        if (status == 4005) {
            payment = jsonObject.optLong("buy_time", -1);//发现书籍已购买时间
        } else {
            payment = jsonObject.optLong("timeStamp", -1);//成功创建订单的时间
        }
        int payMethod = jsonObject.optInt("payMethod", -1);
        String rcParnterId50 = jsonObject.optString("partnerId");
        String rcSignStr50 = jsonObject.optString("signStr");
        String rcParamStr = jsonObject.optString("paramStr");
        String rcSubject = jsonObject.optString("subject");
        String rcBody = jsonObject.optString("body");
        String rcService = jsonObject.optString("service");
        String rcCharSet = jsonObject.optString("charset");
        String rcSignType = jsonObject.optString("signType");
        String rcNotifyUrl = jsonObject.optString("notifyUrl");
        String rcPaymentType = jsonObject.optString("paymentType");
        String rcSellerId20 = jsonObject.optString("sellerId");
        String wxBPartnerId = jsonObject.optString("itBPay");
        String wxNoncestr = jsonObject.optString("noncestr");
        String wxPrepayId = jsonObject.optString("prepayId");
        String wxPackageStr = jsonObject.optString("packageStr");
        long buyPeriodStart = jsonObject.optLong("buy_period_start", -1);//书籍开始时间stamp
        long buyPeriod = jsonObject.optLong("buy_period", -1);//使用期限

        //需要更新的字段
        long startTime = buyPeriodStart;
        long buyPeriodNum = buyPeriod;
        // bookTag is dereferenced in the final branch, so it must be non-null whenever the bought
        // and open checks are both false.
        if (ProductUtil.isBought(bookTag)) {
            //已购买，使用已购买的数据
            if (status != 4005) {
                startTime = bookTag.buyStartTime;
                buyPeriodNum = bookTag.buyExpirationTime;
            }
        } else if (ProductUtil.isOpen(bookTag)) {
            //已开放，当前时间作为开始时间，计算使用期限
            if (status != 4005) {
                // An open item's period starts at the order timestamp and its length comes from
                // calcBuyPeriod with the tag's days.
                startTime = payment;
                buyPeriodNum = BookPermission.calcBuyPeriod(startTime, bookTag.days);
            }
        } else {
            //未开放，使用默认的数据
            startTime = bookTag.buyStartTime;
            buyPeriodNum = bookTag.buyExpirationTime;
        }

        // The constructor is positional, and rcParamStr is passed last even though it is read
        // right after signStr, so any change to this list must follow AlipayOrder's parameter
        // order exactly.
        return new AlipayOrder(type,
                itemId,
                currentPeriodId,
                buyOper,
                title,
                companyId,
                bookTag,
                livePlaneCoverUrl,
                bookAuthor,
                category,
                publishCompany,
                mCurrentType,
                payStatus,
                price,
                orderNo,
                payment,
                startTime,
                buyPeriodNum,
                payMethod,
                rcParnterId50,
                rcSignStr50,
                rcSubject,
                rcBody,
                rcService,
                rcCharSet,
                rcSignType,
                rcNotifyUrl,
                rcPaymentType,
                rcSellerId20,
                wxBPartnerId,
                wxNoncestr,
                wxPrepayId,
                wxPackageStr,
                rcParamStr);
    }

    /**
     * Builds course data from a book object and always returns what BookDao.getCourseInfo reports,
     * never the object built here; with update false the parsed lessons and the CourseInfo are not
     * stored. A non-empty cover becomes prefix + "/" + value + "/t1.jpg", so the empty prefix from
     * loadCourseDetail and value "abc" give "/abc/t1.jpg". With update true the menu and lesson
     * rows are deleted before the new ones are saved, so an empty lesson array leaves none.
     */
    public static CourseInfo buildCourseDetail(int bookId, int courseType, boolean update, JSONObject bookObject, long courseSize, int tmpBookPageCount, String coverUrlPrefix)
            throws SQLException {
        String bookAuthor = bookObject.optString("book_author");
        String coverUrl = bookObject.optString("book_cover_url");
        if (!TextUtils.isEmpty(coverUrl)) {
            coverUrl = coverUrlPrefix + "/" + bookObject.optString("book_cover_url") + "/t1.jpg";
        }
        String bookName = bookObject.optString("book_name");

        JSONArray lessonArray = bookObject.optJSONArray("lesson");
        ArrayList<CourseMenuItem> courseMenuItemList = new ArrayList<>();
        ArrayList<LessonInfo> lessonList = new ArrayList<>();

        if (lessonArray != null) {
            int lessonLen = lessonArray.length();
            if (lessonLen > 0) {
                parseCourseLessons(lessonArray, bookId, courseMenuItemList, lessonList);
                // The menu is arranged only after every lesson row is parsed, because
                // parseCourseLessons assigns the order indexes it works with.
                CourseMenuHelper.arrangeMenu(courseMenuItemList);
            }
        }
        CourseInfo courseInfo = new CourseInfo(bookId, courseType, bookName, bookAuthor, coverUrl, "", courseSize, tmpBookPageCount, lessonList.size(), 0L, null, null, 1);

        if (update) {
            BookDao.getInstance().deleteCourseMenu(bookId);
            if (!courseMenuItemList.isEmpty()) {
                BookDao.getInstance().saveCourseMenus(courseMenuItemList);
            }
            BookDao.getInstance().deleteLessonInfo(bookId);
            if (!lessonList.isEmpty()) {
                BookDao.getInstance().saveLessonInfos(lessonList);
            }

            BookDao.getInstance().saveCourseInfo(courseInfo);
            // Requires MyApplication.instance.member to be non-null whenever update is true.
            BookDao.getInstance().bindCourseToUser(courseInfo.courseId, MyApplication.instance.member.id);
            ArrayList<Integer> bookList = new ArrayList<>();
            bookList.add(courseInfo.courseId);
            // Clearing the update time for this course id lets a later book-list refresh treat it
            // as changed.
            BookDao.getInstance().clearBookListUpdateTime(bookList);
        }

        return BookDao.getInstance().getCourseInfo(bookId);
    }

    /**
     * Returns null for anything that is not a course. A course is rebuilt when no update time is
     * stored (0 or less) or the book is newer: stored 100 and book 150 rebuilds, while stored 150
     * and book 150 only reads back the stored course. On a rebuild the old book data is removed
     * before buildCourseDetail stores new rows, with course size -1 and an empty cover prefix.
     */
    private static CourseInfo loadCourseDetail(Book book, JSONObject bookObject) throws SQLException {
        boolean update = false;
        CourseInfo courseInfo;
        if (ProductUtil.isCourse(book)) {
            long lastUpdateTime = BookDao.getInstance().getCourseUpdateTime(book.id);
            if (lastUpdateTime <= 0L || book.updateTime > lastUpdateTime) {
                update = true;
            }
            if (update) {
                BookDao.getInstance().removeBookData(book.id);
            }
            courseInfo = buildCourseDetail(book.id, book.bookType, update, bookObject, -1L, book.bookPage, "");
        } else {
            courseInfo = null;
        }
        return courseInfo;
    }

    /**
     * Same parsing as parseAndSaveMessages but also returns the list. The save runs even when the
     * status was not 1 and the list is empty.
     */
    public static ArrayList<Message> parseMessages(String response, boolean shouldHandleBookInvalid, int userId, int userType)
            throws SQLException, JSONException {
        ArrayList<Message> messageArray = parseMessageList(response, shouldHandleBookInvalid, userId, userType);
        ContentDao.getInstance().saveMessages(messageArray, userId);

        return messageArray;
    }

    /**
     * Returns an empty list without saving when the array is null or empty; otherwise parses each
     * book, which also saves its period goods, and saves all books in one call. getJSONObject
     * throws JSONException for an entry that is not an object.
     */
    private static ArrayList<Book> parseBookArray(JSONArray array) throws SQLException, JSONException {
        ArrayList<Book> bookList = new ArrayList<>();
        if (array == null) return bookList;
        int length = array.length();
        if (length == 0) return bookList;
        JSONObject bookObject;
        for (int i = 0; i < length; i++) {
            bookObject = array.getJSONObject(i);
            if (bookObject != null) {
                Book book = parseBook(bookObject);
                bookList.add(book);
            }
        }

        ContentDao.getInstance().saveBooks(bookList);
        return bookList;
    }

    /**
     * A null array returns an empty list without saving, but an empty array still saves an empty
     * list for channelListType. For each channel, categories come from "cat" and may update the
     * global channel show type, series come from "series", and a cover url is collected for each
     * series in the same order. channel_show_num defaults to 1 rather than 0.
     */
    private static ArrayList<Channel> parseChannels(JSONArray array, int channelListType)
            throws SQLException, JSONException {
        ArrayList<Channel> channelList = new ArrayList<>();
        if (array == null) return channelList;
        int length = array.length();
        channelList = new ArrayList<>();
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                JSONObject channelObject = array.optJSONObject(i);
                if (channelObject == null) continue;

                int channelId = channelObject.optInt("channel_id");
                int channelTypeId = channelObject.optInt("channel_type_id");
                String channelName = channelObject.optString("channel_name");
                int showType = channelObject.optInt("channel_show_type");
                int channelPlace = channelObject.optInt("channel_show_in_client");
                int channelOrder = channelObject.optInt("channel_order");
                String seriesAll = channelObject.optString("series_all");
                String channelIdentifier = channelObject.optString("channel_identifier");
                int channelNum = channelObject.optInt("channel_show_num", 1);
                int phoneTopSplit = channelObject.optInt("phone_top_split");
                int padTopSplit = channelObject.optInt("s_pad_top_split");
                int hPadTopSplit = channelObject.optInt("h_pad_top_split");
                int phoneInsideSplit = channelObject.optInt("phone_inside_split");
                int sPadInsideSplit = channelObject.optInt("s_pad_inside_split");
                int hPadInsideSplit = channelObject.optInt("h_pad_inside_split");
                String secondChannelName = channelObject.optString("second_channel_name");
                int viewCount = channelObject.optInt("view_count");
                int viewCountStatus = channelObject.optInt("view_count_status");
                int showStyle = channelObject.optInt("show_style");

                JSONArray seriesObjectArray = channelObject.optJSONArray("series");
                JSONObject catObject = channelObject.optJSONObject("cat");
                ArrayList<Category> tmpCategoryList = parseCategoryArray(catObject, channelId);

                // parseSeriesArray fills this list as it goes, so covers line up index for index
                // with the returned series.
                ArrayList<String> channelCovers = new ArrayList<>();
                ArrayList<Series> seriesArrayList = parseSeriesArray(seriesObjectArray, channelCovers);

                Channel channel = new Channel(channelId, channelTypeId, channelNum, channelName, showType,
                        channelOrder, channelPlace, channelIdentifier, seriesAll, channelListType,
                        seriesArrayList, channelCovers,
                        phoneTopSplit, padTopSplit, hPadTopSplit,
                        phoneInsideSplit, sPadInsideSplit, hPadInsideSplit,
                        secondChannelName, viewCount, viewCountStatus, showStyle, tmpCategoryList);
                channelList.add(channel);
            }
        }

        ContentDao.getInstance().saveChannelList(channelList, channelListType);
        return channelList;
    }

    /**
     * Keeps only children whose open_book_count is nonzero and saves the result under this
     * category and channel, even when it ends up empty. Entries that are not objects are skipped.
     */
    private static ArrayList<CategoryChild> parseCategoryChildren(JSONArray array, int categoryId, int channelId)
            throws SQLException {
        ArrayList<CategoryChild> children = new ArrayList<>();
        if (array == null) return children;
        int count = array.length();

        for (int i = 0; i < count; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            int childId = object.optInt("category_id");
            String childText = object.optString("category_text");
            int childBookCount = object.optInt("book_count");
            int childOrderIndex = object.optInt("child_order");
            int openBookCount = object.optInt("open_book_count");

            if (openBookCount != 0) {
                CategoryChild categoryChild = new CategoryChild(childId, categoryId, childText, childBookCount, childOrderIndex, openBookCount, channelId);
                children.add(categoryChild);
            }
        }

        ContentDao.getInstance().saveChildCategories(children, categoryId, channelId);
        return children;
    }

    /**
     * Returns an empty list without saving when the array is null or empty. Each series is parsed
     * by parseSeriesItem, which already saves its books, web urls and period goods, then gets its
     * bookIdList filled and its channel cover collected, possibly as "". The whole list is saved
     * in one call at the end.
     */
    private static ArrayList<Series> parseSeriesArray(JSONArray array, ArrayList<String> channelCovers)
            throws SQLException, JSONException {
        ArrayList<Series> seriesArrayList = new ArrayList<>();
        if (array == null) return seriesArrayList;
        int length = array.length();
        if (length == 0) return seriesArrayList;

        for (int i = 0; i < length; i++) {
            JSONObject seriesObject = array.optJSONObject(i);
            if (seriesObject != null) {
                Series eSeries = parseSeriesItem(seriesObject);
                loadSeriesBookIds(eSeries);
                seriesArrayList.add(eSeries);
                channelCovers.add(eSeries.channelCover);
            }
        }

        ContentDao.getInstance().saveSeriesList(seriesArrayList);
        return seriesArrayList;
    }

    /**
     * A nonzero display_style overwrites the global channel show type, so when several channels
     * are parsed the last nonzero one wins; 0 leaves the stored value alone.
     */
    private static ArrayList<Category> parseCategoryArray(JSONObject object, int channelId)
            throws SQLException, JSONException {
        ArrayList<Category> categories = new ArrayList<>();
        if (object == null) return categories;

        int channelShowType = parseCategories(object, categories, channelId);
        if (channelShowType != 0) {
            InitState.setChannelShowType(channelShowType);
        }
        return categories;
    }

    /**
     * Creates the two device keys once. Each file gets the hash of its own random UUID, so the
     * main and backup keys differ. The created flag is set only after both writes succeed; if a
     * write throws, the next call generates and writes both keys again.
     */
    public static void ensureDeviceKeys() throws IOException {
        if (!InitState.hasDeviceKeys()) {
            DownloadSync.writeKey(HashUtil.hash(UUID.randomUUID().toString()), FileStorage.getKeyFile());
            DownloadSync.writeKey(HashUtil.hash(UUID.randomUUID().toString()), FileStorage.getBackupKeyFile());
            InitState.setDeviceKeysCreated();
        }
    }

    /**
     * Builds a challenge from the X-UID, X-TS, X-APPID and X-NO headers through RequestSigner.sign
     * and passes it with the raw body to DemoTool.socialEJinx; the returned string is what callers
     * feed to toJsonObject. A missing header reaches sign as null.
     */
    private static String buildDecodedBody(HashMap<String, String> headers, String result) {
        String jti = headers.get("X-NO");
        String challenge = RequestSigner.sign(headers.get("X-UID"), headers.get("X-TS"), headers.get("X-APPID"), jti);
        return DemoTool.socialEJinx(challenge, result);
    }

    /**
     * Types other than 3 use "code_str", "" when absent. Type 3 joins the service's service_type
     * and accessory_url with the literal separator "&qiuheti&", so "5" and "u" give "5&qiuheti&u",
     * and a missing "service" object gives "". A non-empty result counts as having an accessory
     * code later on.
     */
    private static String getCodeText(JSONObject jsonObject, int accessoryType) {
        if (accessoryType != 3) {
            return jsonObject.optString("code_str");
        } else {
            JSONObject serviceObject = jsonObject.optJSONObject("service");
            if (serviceObject != null) {
                return serviceObject.optString("service_type") + "&qiuheti&" + serviceObject.optString("accessory_url");
            }
        }
        return "";
    }

    /**
     * Returns an empty list unless status is 1, and stores the response "time" as this user's
     * message request time before reading messages. "has_bookshelf" is read with getInt, so a
     * message without it throws JSONException and aborts the whole parse. Messages of type 1 or 2
     * whose item failed to parse are dropped. After the loop, submitMessageSync saves the queued
     * ids and starts the buy-status query.
     */
    private static ArrayList<Message> parseMessageList(String result, boolean shouldHandleBookInvalid,
                                                       int userId, int userType)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, shouldHandleBookInvalid);
        ArrayList<Message> messageList = new ArrayList<>();
        if (status != 1) return messageList;

        long requestTime = jsonObject.optLong("time");
        InitState.setMessageRequestTime(userId, requestTime);

        JSONArray messages = jsonObject.optJSONArray("message");
        if (messages == null) return messageList;

        int dataLength = messages.length();
        HashMap<String, Integer> messageIdxMap = new HashMap<>();
        StringBuilder itemPeriodIdBuilder = new StringBuilder();
        HashMap<String, String> type1BookIdMap = new HashMap<>();
        HashMap<String, String> type2BookIdMap = new HashMap<>();
        HashMap<String, String> type1RealBookIdMap = new HashMap<>();
        HashMap<String, String> type2RealBookIdMap = new HashMap<>();
        boolean shouldRefreshChannelContent = false;

        for (int i = 0; i < dataLength; i++) {
            JSONObject messageObject = messages.getJSONObject(i);
            int messageId = messageObject.optInt("message_id");
            String msgBody = messageObject.optString("message_content");
            String msgTitle = messageObject.optString("message_title");
            long sendTime = messageObject.optLong("send_time");
            int accessoryType = messageObject.optInt("accessory_type_id");
            // Normalized before getCodeText and parseSeriesOrBookItem, so types 6 to 8 take the
            // type-1 code and item handling.
            accessoryType = normalizeAccessoryType(accessoryType);

            String accessoryContent = messageObject.optString("accessory_content");
            int shouldAddToBookshelf = messageObject.getInt("has_bookshelf");
            String codeText = getCodeText(messageObject, accessoryType);
            int currentPeriodId = messageObject.optInt("item_period_id");

            // The same type-2 maps go to both this call and collectMessageEntries, so series saved
            // here and series added to the shelf end up in one QrDataSaver call.
            Book2 book2 = parseSeriesOrBookItem(messageObject, accessoryType, type2BookIdMap, type2RealBookIdMap);
            // Once any message yields an item the flag stays true, which triggers a channel
            // refresh broadcast after the loop.
            shouldRefreshChannelContent = isItemPresent(shouldRefreshChannelContent, book2);

            BookTag bookTag = BookPermission.findBookTag(book2, currentPeriodId);
            boolean hasAccessoryCode = !TextUtils.isEmpty(codeText);
            if (isValidItem(accessoryType, book2)) {
                Message message = new Message(messageId, msgBody, msgTitle, sendTime, accessoryType,
                        accessoryContent, codeText, book2, 1, userId, userType, bookTag);
                messageList.add(message);

                // collectMessageEntries reads the last element of messageList, so it has to run
                // right after the add and only when a message was added.
                collectMessageEntries(messageList, type2BookIdMap, type2RealBookIdMap, type1BookIdMap, type1RealBookIdMap,
                        shouldAddToBookshelf, hasAccessoryCode, itemPeriodIdBuilder, messageIdxMap);
            }
        }

        submitMessageSync(messageList, shouldRefreshChannelContent, itemPeriodIdBuilder, messageIdxMap,
                type2BookIdMap, type2RealBookIdMap, type1BookIdMap, type1RealBookIdMap);
        return messageList;
    }

    /**
     * Works on the message just appended; its index size-1 is the value stored in messageIdxMap.
     * Only types 1 and 2 with an item continue. A code plus an unpaid tag queues the code, and a
     * code or has_bookshelf 1 adds the item to the current member's shelf. For example, the third
     * message (index 2) with code "A7" and buyState 1 appends "A7," and maps "A7" to 2. A repeated
     * code appears twice in the builder, and the map keeps the later index.
     */
    private static void collectMessageEntries(ArrayList<Message> messageList,
                                              HashMap<String, String> type2BookIdMap,
                                              HashMap<String, String> type2RealBookIdMap,
                                              HashMap<String, String> type1BookIdMap,
                                              HashMap<String, String> type1RealBookIdMap,
                                              int shouldAddToBookshelf,
                                              boolean hasAccessoryCode,
                                              StringBuilder itemPeriodIdBuilder,
                                              HashMap<String, Integer> messageIdxMap) {
        if (messageList.isEmpty()) return;

        int messageIdx = messageList.size() - 1;
        Message message = messageList.get(messageIdx);
        if (message.accessoryType != 1 && message.accessoryType != 2) return;
        if (message.item == null) return;

        // Only a message with a code and an unpaid tag (buyState 1) is queued for the buy-status
        // query. Paid or tagless items are never re-queried.
        if (hasAccessoryCode && message.bookTag != null && message.bookTag.buyState == 1) {
            itemPeriodIdBuilder.append(message.codeText).append(",");
            messageIdxMap.put(message.codeText, messageIdx);
        }

        if (hasAccessoryCode || shouldAddToBookshelf == 1) {
            int type = message.accessoryType == 1 ? 1 : 2;
            // Needs MyApplication.instance.member to be non-null.
            long result = ShelfTasks.addBookToShelf(MyApplication.instance.member.id, message.item.id, type,
                    message.item.companyId, message.item.companyIdentifier, message.item.identifier, null, false);
            // Only the result -66666L queues the item's ids; type 1 fills the book maps and type 2
            // the series maps.
            if (result == -66666L) {
                if (type == 1) {
                    type1BookIdMap.put(String.valueOf(message.item.id), String.valueOf(message.item.identifier));
                    type1RealBookIdMap.put(String.valueOf(message.item.id), String.valueOf(message.item.companyIdentifier));
                } else if (type == 2) {
                    type2BookIdMap.put(String.valueOf(message.item.id), String.valueOf(message.item.identifier));
                    type2RealBookIdMap.put(String.valueOf(message.item.id), String.valueOf(message.item.companyIdentifier));
                }
            }
        }
    }

    /**
     * QR ids are saved only for maps that received entries, and the channel refresh goes out only
     * when some message produced an item. A non-empty code list such as "A7,B3," loses its
     * trailing comma and is sent to NetUtil.queryBuyStatus. The callback reuses the same
     * messageList and messageIdxMap, so buy marks land on the Message objects the caller already
     * holds.
     */
    private static void submitMessageSync(ArrayList<Message> messageList,
                                          boolean shouldRefreshChannelContent,
                                          StringBuilder itemPeriodIdBuilder,
                                          HashMap<String, Integer> messageIdxMap,
                                          HashMap<String, String> type2BookIdMap,
                                          HashMap<String, String> type2RealBookIdMap,
                                          HashMap<String, String> type1BookIdMap,
                                          HashMap<String, String> type1RealBookIdMap) throws JSONException {
        if (!type1BookIdMap.isEmpty() && !type1RealBookIdMap.isEmpty()) {
            QrDataSaver.saveBookIds(type1BookIdMap, type1RealBookIdMap);
        }
        if (!type2BookIdMap.isEmpty() && !type2RealBookIdMap.isEmpty()) {
            QrDataSaver.saveSeriesIds(type2BookIdMap, type2RealBookIdMap);
        }

        if (shouldRefreshChannelContent) {
            BroadcastHelper.sendChannelRefresh();
        }

        int strLen = itemPeriodIdBuilder.length();
        if (strLen > 0) {
            itemPeriodIdBuilder.deleteCharAt(strLen - 1);
            try {
                NetUtil.queryBuyStatus(itemPeriodIdBuilder.toString(), new ResponseCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            int status = parseBuyStatusResponse(result, null, false, messageList, messageIdxMap);
                            // -11111 means at least one queried item came back as status 1 or
                            // 4005, so the current member's permissions are refreshed.
                            if (status == -11111) {
                                BookPermission.refreshPermissions(MyApplication.instance.member.id);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Converts the flat lesson array into menu rows and lesson rows; entries whose "is_type" is
     * neither "folder" nor "file" are skipped. Every kept entry advances menuOrderIdx, only files
     * advance lessonOrderIdx, and both start at 1. For [folder, file, file, folder, file], the
     * menu orders are 1 to 5, the files get lesson orders 1, 2 and 3, and the second folder
     * carries lesson order 2, the value reached so far.
     */
    private static void parseCourseLessons(JSONArray lessonArray, int bookId,
                                           ArrayList<CourseMenuItem> courseMenuItemList,
                                           ArrayList<LessonInfo> lessonList) {
        int menuOrderIdx = 0;
        int lessonOrderIdx = 0;

        for (int j = 0; j < lessonArray.length(); j++) {
            JSONObject lessonObject = lessonArray.optJSONObject(j);
            if (lessonObject == null) continue;
            String lessonIsType = lessonObject.optString("is_type");
            if ((lessonIsType == null) || !lessonIsType.equals("folder") && !lessonIsType.equals("file"))
                continue;

            int parentId = lessonObject.optInt("parent_id", 0);
            int depth = lessonObject.optInt("level_num", 0);
            int lessonId;
            int menuId;
            // 1 为目录，2 为课时
            int lessonSubType;
            String title;

            // A folder row has no lesson (lessonId -1) and keeps the server id as menuId and its
            // name as title.
            if (lessonIsType.equals("folder")) {
                lessonId = -1;
                menuId = lessonObject.optInt("id");
                lessonSubType = 1;
                title = lessonObject.optString("name");
            } else {
                lessonId = lessonObject.optInt("id");
                int hasVtt = lessonObject.optInt("has_subtitle");
                String lessonName = lessonObject.optString("name");
                // lesson_play_time is in seconds and stored as milliseconds, so 90 becomes 90000.
                int lessonPlayLength = lessonObject.optInt("lesson_play_time") * 1000;
                long lessonSize = lessonObject.optLong("lesson_size");
                int lessonVideoHeight = lessonObject.optInt("lesson_height");
                int lessonVideoWidth = lessonObject.optInt("lesson_width");
                // lesson_file_url must be an object for lesson types 2 and 3, since its fields are
                // read in those branches; any other type leaves the file and subtitle urls empty.
                JSONObject lessonPathObject = lessonObject.optJSONObject("lesson_file_url");
                String fileUrl = "";
                String subtitleUrl = "";
                int lessonFlag = 0;

                // 2 为音频，3 为视频
                int lessonType = lessonObject.optInt("lesson_type");
                if (lessonType == 2) {
                    fileUrl = lessonPathObject.optString("audio_file_url");
                    if (hasVtt == 1) {
                        subtitleUrl = lessonPathObject.optString("audio_subtitle_url");
                    }
                    // Only audio lessons get lessonFlag 4; video and other types keep 0.
                    lessonFlag = 4;
                } else if (lessonType == 3) {
                    fileUrl = lessonPathObject.optString("vidio_file_url");
                    if (hasVtt == 1) {
                        subtitleUrl = lessonPathObject.optString("vidia_subtitle_url");
                    }
                }
                lessonOrderIdx++;
                LessonInfo lessonInfo = new LessonInfo(lessonId, bookId, lessonType, lessonOrderIdx, lessonName, fileUrl, subtitleUrl, hasVtt, lessonPlayLength, lessonSize, 0, lessonFlag, 0, 0, lessonVideoWidth, lessonVideoHeight);
                lessonList.add(lessonInfo);
                // A file row points at its lesson through lessonId and lessonOrderIdx, with menuId
                // -1 and an empty title.
                lessonSubType = 2;
                menuId = -1;
                title = "";
            }
            menuOrderIdx++;

            CourseMenuItem courseMenuItem = new CourseMenuItem(bookId, parentId, menuId, title, depth, menuOrderIdx, lessonSubType, lessonId, lessonOrderIdx);
            courseMenuItemList.add(courseMenuItem);
        }
    }

    /**
     * Safe to call with a null item. Only charge type 1 with isExistBuySeries 2 sets
     * boughtBySeries; any other combination leaves the flag as it was.
     */
    private static void applyBuySeriesFlag(JSONObject bookObject, Book2 book2) {
        int isExistBuySeries = bookObject.optInt("is_exist_buy_series");
        if (book2 != null && book2.chargeType == 1 && isExistBuySeries == 2) {
            book2.boughtBySeries = true;
        }
    }

    /**
     * Since && binds tighter than ||, types other than 1 and 2 always pass, while types 1 and 2
     * need an item: type 3 with a null item passes, type 2 with a null item does not.
     */
    private static boolean isValidItem(int accessoryType, Book2 book2) {
        return accessoryType != 1 && accessoryType != 2 || book2 != null;
    }

    /**
     * Once true, the result stays true for the rest of the loop.
     */
    private static boolean isItemPresent(boolean current, Book2 book2) {
        return current || book2 != null;
    }

    /**
     * On status 1 it stamps request-time slot 9 and, for a non-empty "list", saves every entry as
     * a ServiceRecord with action 1 in one call. A missing or empty list leaves stored records
     * alone. getJSONObject throws JSONException for an entry that is not an object.
     */
    public static int parseBookshelfList(String response, int userId)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);

        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            AppDataDao.getInstance().updateApiRequestTime(9);
            JSONArray listArray = jsonObject.optJSONArray("list");
            if (listArray != null) {
                int count = listArray.length();
                if (count != 0) {
                    ArrayList<ServiceRecord> records = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        JSONObject recordObject = listArray.getJSONObject(i);
                        if (recordObject == null) continue;
                        int serviceId = recordObject.optInt("service_id");
                        long signTime = recordObject.optLong("signed_time");
                        String title = recordObject.optString("cmn_title");
                        String content = recordObject.optString("cmn_describe");
                        String url = recordObject.optString("url");
                        int type = recordObject.optInt("service_type");
                        ServiceRecord record = new ServiceRecord(serviceId, userId, title, signTime, content, url, 1, type);
                        records.add(record);
                    }

                    ContentDao.getInstance().saveServiceRecords(records, userId);
                }
            }
        }

        return status;
    }

    /**
     * A missing or zero "time" leaves both stored server times unchanged; any other value updates
     * InitState and MyApplication together.
     */
    private static long applyServerTime(JSONObject jsonObject) {
        long time = jsonObject.optLong("time");
        if (time != 0) {
            InitState.setServerTime(time);
            MyApplication.instance.serverTime = time;
        }
        return time;
    }

    /**
     * Returns null unless status is 1 and a "user" object exists. The member keeps the signup time
     * stored in InitState and source 1, and is inserted through AppDataDao.
     */
    public static AccountEntity parseUserInfo(String response)
            throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);
        int status = checkResponseStatus(jsonObject, true);
        long signupTime = InitState.getSignupTime();
        AccountEntity member = null;
        if (status == 1) {
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                member = parseUser(userObject, signupTime, 1);
                AppDataDao.getInstance().insertMember(member);
            }
        }

        return member;
    }

    /**
     * Reads a record in the older buy-record format. Records bought under another company than
     * MyApplication.instance.appInfo.companyId return null and are dropped by appendBuyRecords.
     * The tag is built as paid (2) with -1 for the price and time fields this format lacks, and it
     * is saved before the BuyRecord is returned.
     */
    private static BuyRecord parseBuyRecordItem(JSONObject buyObject, int userId) throws SQLException {
        int buyCompanyId = buyObject.optInt("item_buy_company_id");
        if (buyCompanyId != MyApplication.instance.appInfo.companyId) return null;

        int itemId = buyObject.optInt("item_id");
        String mIdentifier = buyObject.optString("item_identifier");
        int companyId = buyObject.optInt("item_company_id");
        String mCompanyIdentifier = buyObject.optString("item_company_identifier");
        int itemType = buyObject.optInt("item_type");
        itemType = ProductUtil.toItemType(itemType);
        String title = buyObject.optString("item_name");
        String cover = buyObject.optString("item_cover");
        String author = buyObject.optString("item_author");
        String category = buyObject.optString("item_category");
        long paymentTime = buyObject.optLong("item_buy_time", -1);//订单支付时间
        int bookSource = buyObject.optInt("item_book_type");
        int currentPeriodId = buyObject.optInt("item_buy_period_id");
        int itemValidStatus = buyObject.optInt("item_valid_status");
        int itemValidPeriod = buyObject.optInt("item_valid_period");
        int isActive = buyObject.optInt("item_is_active");
        long activeTime = buyObject.optLong("item_valid_start", -1);//上架时间stamp
        long inactiveTime = buyObject.optLong("item_valid_end", -1);//下架时间stamp
        long buyPeriodStart = buyObject.optLong("item_buy_period_start", -1);//书籍开始时间stamp
        long buyPeriod = buyObject.optLong("item_buy_period", -1);//使用期限
        int payed = 2;

        BookTag bookTag = new BookTag(currentPeriodId, itemId, itemType, itemValidStatus, itemValidPeriod, activeTime, inactiveTime, isActive,
                -1L, -1L,
                -1.0, -1.0, -1.0, payed, paymentTime, buyPeriodStart, buyPeriod, false);
        boolean isBought = BookPermission.isBought(bookTag);

        ContentValues values = new ContentValues();
        PurchaseDao.getInstance().savePeriodGoods(values, bookTag);

        return new BuyRecord(itemId, mIdentifier, companyId, mCompanyIdentifier, buyCompanyId, itemType, userId,
                bookSource, title, 0.0, cover, author, category, 0, null, paymentTime, buyPeriodStart, buyPeriod, bookTag, isBought);
    }

    /**
     * Returns a result carrying only the status on any status other than 1, and null on status 1
     * without a "series" object. Books from the top-level "book" array replace those parsed from
     * inside the series object before the id list is built, so the ids reflect the top-level
     * array. The data-changed broadcast fires only when shouldHandleBookInvalid is true.
     */
    public static SeriesDetailResult parseSeriesDetail(String json, boolean shouldHandleBookInvalid) throws SQLException, JSONException {
        SeriesDetailResult seriesResult = null;
        JSONObject jsonObject = toJsonObject(json);
        int status = checkResponseStatus(jsonObject, shouldHandleBookInvalid);

        if (status == 1) {
            JSONObject seriesObject = jsonObject.optJSONObject("series");
            if (seriesObject == null) return seriesResult;
            Series eSeries = parseSeriesItem(seriesObject);
            JSONArray bookArray = jsonObject.optJSONArray("book");

            ArrayList<Book> tmpBookList = parseBookArray(bookArray);
            eSeries.books = tmpBookList;
            loadSeriesBookIds(eSeries);

            seriesResult = new SeriesDetailResult(eSeries, 0, eSeries.extraInfo, status);

            if (shouldHandleBookInvalid) {
                BroadcastHelper.sendBookDataChanged();
            }
        } else {
            seriesResult = new SeriesDetailResult(null, 0, null, status);
        }

        return seriesResult;
    }

    /**
     * Parses price-period tags and always hands the list to PurchaseDao, empty or not. "payed"
     * defaults to 1, and the time fields default to -1 (pre-sale times to 0). clain is true for
     * any is_active other than 1, so is_active 0 gives true. Each entry must be an object, since
     * optJSONObject returns null otherwise.
     */
    private static ArrayList<BookTag> parsePeriodGoods(JSONArray array) {
        ArrayList<BookTag> bookTags = new ArrayList<>();
        if (array != null) {
            int bookTagNum = array.length();
            if (bookTagNum != 0) {
                for (int i = 0; i < bookTagNum; i++) {
                    JSONObject tagObject = array.optJSONObject(i);
                    int ePeriodId = tagObject.optInt("id");
                    int book_id = tagObject.optInt("item_id");
                    int type = tagObject.optInt("item_type");
                    type = ProductUtil.toItemType(type);
                    int isActive = tagObject.optInt("is_active");
                    int period_status = tagObject.optInt("use_period_status");
                    int period_day = tagObject.optInt("use_period");
                    long bookDiscountStart = tagObject.optLong("pre_sale_start");
                    long bookDiscountEnd = tagObject.optLong("pre_sale_end");
                    int paymentStatus = tagObject.optInt("payed", 1);
                    long payment = tagObject.optLong("buy_time", -1);
                    long buyPeriodStart = tagObject.optLong("buy_period_start", -1);//书籍开始时间stamp
                    long buyPeriod = tagObject.optLong("buy_period", -1);//使用期限
                    boolean clain = isActive != 1;

                    BookTag bookTag = new BookTag(ePeriodId, book_id, type, period_status,
                            period_day, bookDiscountStart, bookDiscountEnd, isActive, -1L, -1L,
                            -1.0, -1.0, -1.0,
                            paymentStatus, payment, buyPeriodStart, buyPeriod, clain);
                    bookTags.add(bookTag);
                }
            }
        }
        PurchaseDao.getInstance().savePeriodGoodsList(bookTags);
        return bookTags;
    }

    /**
     * Returns an empty list without saving for a null or empty array; otherwise saves every parsed
     * WebUrl under the given id, which parseSeriesItem passes as the series id.
     */
    private static ArrayList<WebUrl> parseWebUrls(JSONArray webArray, int id) throws SQLException, JSONException {
        ArrayList<WebUrl> webUrlArray = new ArrayList<>();
        if (webArray == null) return webUrlArray;
        int length = webArray.length();
        if (length == 0) return webUrlArray;
        JSONObject webObject;
        for (int i = 0; i < length; i++) {
            webObject = webArray.getJSONObject(i);
            if (webObject != null) {
                WebUrl w = parseWebItem(webObject);
                webUrlArray.add(w);
            }
        }

        ContentDao.getInstance().saveWebUrls(webUrlArray, id);
        return webUrlArray;
    }

    /**
     * When loading the guest member throws, the error is logged and the built-in fallback guest is
     * installed; the login-expired broadcast follows in both cases. If logoutNonGuestMembers
     * throws after the stored guest was installed, the fallback replaces it.
     */
    private static void refreshGuestSession() {
        try {
            refreshGuestMember();
        } catch (SQLException e) {
            ErrorLogger.log(e);
            resetGuestMember(null);
        }
        BroadcastHelper.sendLoginExpired();
    }

    /**
     * Copies ten profile and session fields into the current member; id, type, account, source and
     * signup time are kept. The current member must be non-null when source is non-null.
     */
    private static void copyMemberFields(AccountEntity source) {
        if (source != null) {
            MyApplication.instance.member.nickname = source.nickname;
            MyApplication.instance.member.phone = source.phone;
            MyApplication.instance.member.mail = source.mail;
            MyApplication.instance.member.logoUrl = source.logoUrl;
            MyApplication.instance.member.provinceId = source.provinceId;
            MyApplication.instance.member.birthday = source.birthday;
            MyApplication.instance.member.sex = source.sex;
            MyApplication.instance.member.identifier = source.identifier;
            MyApplication.instance.member.loginToken = source.loginToken;
            MyApplication.instance.member.yue = source.yue;
        }
    }

    /**
     * Identical parsing to parseMessages without returning the list; saveMessages runs even when
     * the list is empty.
     */
    public static void parseAndSaveMessages(String response, boolean shouldHandleBookInvalid, int userId, int userType)
            throws SQLException, JSONException {
        ArrayList<Message> messageArray = parseMessageList(response, shouldHandleBookInvalid, userId, userType);

        ContentDao.getInstance().saveMessages(messageArray, userId);
    }

    /**
     * Returns a two-element array holding the member (or null) and the status boxed as Integer.
     * Statuses 1 and 1216 both parse "user", which must then be present, and the account is
     * replaced by the phone number. Nothing is saved here.
     */
    public static Object[] parseTokenUser(HashMap<String, String> headers, String result)
            throws JSONException {
        Object[] objects = new Object[2];
        AccountEntity member = null;

        String response = buildDecodedBody(headers, result);
        JSONObject jsonObject = toJsonObject(response);

        int status = checkResponseStatus(jsonObject, false);
        if (status == 1 || status == 1216) {
            member = parseUser(jsonObject.optJSONObject("user"), System.currentTimeMillis(), 1);
            member.account = member.phone;
        }

        objects[0] = member;
        objects[1] = status;
        return objects;
    }

    /**
     * Maps one series object and parses and saves its nested books, web urls and period goods
     * along the way. The constructor receives zeros and nulls for fields this response does not
     * carry. Bought is derived from the series' own period goods, not from its books.
     */
    private static Series parseSeriesItem(JSONObject series) throws SQLException, JSONException {
        int seriesId = series.optInt("series_id");
        String mIdentifier = series.optString("series_identifier");
        int companyId = series.optInt("company_id");
        String mCompanyIdentifier = series.optString("company_identifier");
        String mTitle = series.optString("series_name");
        int seriesTypeId = series.optInt("series_type_id");
        // The cover variant is chosen from the orientation at parse time: landscape picks the x
        // url, otherwise the y url.
        String coverUrl = DeviceUtils.isLandscape() ? series.optString("series_cover_pad_x_url") : series.optString("series_cover_pad_y_url");
        String seriesThumbUrl = series.optString("series_thumhmail_url");
        int isUse = series.optInt("series_use");

        double mVipPrice = series.optDouble("series_real_price");
        double mNonVipPrice = series.optDouble("series_base_price");
        String zipUrl = series.optString("series_url");
        String channelCoverUrl = series.optString("channel_cover_url");
        String bookIds = series.optString("book_all");
        long seriesMaxUpdateTime = series.optLong("series_update_time");
        String seriesIntroduce = series.optString("series_intr");
        int pageId = series.optInt("series_page_id");

        JSONArray bookArray = series.optJSONArray("book");
        JSONArray webArray = series.optJSONArray("web");
        JSONArray buyArray = series.optJSONArray("period_e_book");
        ArrayList<Book> tmpBookList = parseBookArray(bookArray);
        ArrayList<WebUrl> tmpWebUrlList = parseWebUrls(webArray, seriesId);
        ArrayList<BookTag> ePeriodGoodsList = parsePeriodGoods(buyArray);
        boolean isBought = BookPermission.isBought(ePeriodGoodsList);

        return new Series(seriesId, mIdentifier, companyId, mCompanyIdentifier, mTitle, seriesTypeId, coverUrl,
                seriesThumbUrl, isUse, mVipPrice,
                mNonVipPrice, zipUrl, channelCoverUrl, bookIds, tmpBookList, 0, null, 0, 0,
                seriesMaxUpdateTime, seriesIntroduce, pageId, tmpWebUrlList, ePeriodGoodsList,
                isBought);
    }

    /**
     * A null result from queryGuestMember installs the fallback guest. Non-guest members are
     * logged out only after the new member is installed.
     */
    private static void refreshGuestMember() throws SQLException {
        resetGuestMember(AppDataDao.getInstance().queryGuestMember());
        ShelfTasks.logoutNonGuestMembers();
    }

    /**
     * Copies only province, sex, nickname, birthday and logo, so the login token, balance and
     * contact fields of the current member stay as they were.
     */
    private static void copyMemberPartial(AccountEntity source) {
        if (source != null) {
            MyApplication.instance.member.provinceId = source.provinceId;
            MyApplication.instance.member.sex = source.sex;
            MyApplication.instance.member.nickname = source.nickname;
            MyApplication.instance.member.birthday = source.birthday;
            MyApplication.instance.member.logoUrl = source.logoUrl;
        }
    }

    /**
     * Books are parsed and saved only on status 1, and the broadcast fires only when at least one
     * book came back.
     */
    public static void parseBookUpdate(String response) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);
        if (checkResponseStatus(jsonObject, true) == 1
                && !parseBookArray(jsonObject.optJSONArray("book")).isEmpty()) {
            BroadcastHelper.sendBookDataChanged();
        }
    }

    /**
     * Works only on status 1, and "info" must then be present. "signed" defaults to -1, which
     * makes saveWebUrlRecord mark the service list dirty. Type 6 starts at createdate and has no
     * end time; other types use startdate and enddate, each turned from seconds into milliseconds.
     * The WebUrl receives -10086 for web id, series id, order, style and expand status, and access
     * type 1.
     */
    public static void parseServiceDetail(String response, int userId) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);
        if (checkResponseStatus(jsonObject, false) == 1) {
            int serviceType = jsonObject.optInt("service_type");
            int serviceId = jsonObject.optInt("service_id");
            JSONObject infoObject = jsonObject.optJSONObject("info");
            int signed = infoObject.optInt("signed", -1);
            long signedTime = infoObject.optLong("signed_time");
            // A zero signed_time falls back to the current time in seconds: 5,000,999 ms becomes
            // 5000.
            long signTime = signedTime == 0L ? System.currentTimeMillis() / 1000L : signedTime;
            boolean hasLiked = ContentDao.getInstance().isNewsPraised(serviceId, serviceType);
            String newsTitle = infoObject.optString("cmn_title");
            String newsDes = infoObject.optString("cmn_describe");
            String newsAuthor = infoObject.optString("cmn_source");
            int newsCoverStyle = infoObject.optInt("cmn_cover_style");
            String newsCoverUrl = infoObject.optString("cmn_news_cover");
            String dailyCoverUrl = infoObject.optString("cmn_daily_cover");
            int isShowInClient = infoObject.optInt("cmn_title_show_in_client");

            long webStartTime;
            long webEndTime;
            if (serviceType == 6) {
                webStartTime = infoObject.optLong("createdate") * 1000L;
                webEndTime = 0L;
            } else {
                webStartTime = infoObject.optLong("startdate") * 1000L;
                webEndTime = infoObject.optLong("enddate") * 1000L;
            }
            String url = infoObject.optString("url");

            int likes = 0;
            int comment = 0;
            int share = 0;
            int praiseNum = 0;
            int commentNum = 0;
            int shareNum = 0;

            JSONObject funObject = infoObject.optJSONObject("cmn_fun");
            if (funObject != null) {
                likes = funObject.optInt("likes");
                comment = funObject.optInt("comment");
                share = funObject.optInt("share");
                praiseNum = funObject.optInt("likes_cnt");
                commentNum = funObject.optInt("comment_cnt");
                shareNum = funObject.optInt("share_cnt");
            }

            saveWebUrlRecord(userId, signed, signTime,
                    new WebUrl(-10086, -10086, newsTitle, newsDes, -10086, serviceType, serviceId, 1, -10086, -10086,
                            url, newsCoverUrl, hasLiked, newsAuthor, praiseNum, webStartTime, "", webEndTime, "",
                            isShowInClient, likes, comment, share, newsCoverStyle, commentNum, shareNum, dailyCoverUrl));
        }
    }

    /**
     * Picks page names for ids 1, 3, 4 and 6 and ignores other ids; a repeated id keeps its last
     * name. All four names are written every time, so a missing array or missing id stores "" and
     * clears the earlier value. getJSONObject throws JSONException for an entry that is not an
     * object.
     */
    private static void parsePageNames(JSONArray pageArray) throws JSONException {
        String pageOneName = "";
        String pageThreeName = "";
        String pageSixName = "";
        String pageFourName = "";
        if (pageArray != null) {
            int length = pageArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject pageObject = pageArray.getJSONObject(i);
                int pageId = pageObject.optInt("page_id");
                if (pageId == 1) {
                    pageOneName = pageObject.optString("page_name");
                } else if (pageId == 3) {
                    pageThreeName = pageObject.optString("page_name");
                } else if (pageId == 6) {
                    pageSixName = pageObject.optString("page_name");
                } else if (pageId == 4) {
                    pageFourName = pageObject.optString("page_name");
                }
            }
        }
        InitState.setPageOneName(pageOneName);
        InitState.setPageThreeName(pageThreeName);
        InitState.setPageSixName(pageSixName);
        InitState.setPageFourName(pageFourName);
    }

    /**
     * Type 6 takes its start from web_create, has no end and reads web_news_type; other types use
     * web_start, web_end and web_type, each time turned from seconds into milliseconds. Access
     * type 2 reads web_news_url, any other value web_access_url; for example type 6 with
     * web_news_type 2 yields the news url and an end time of 0. The liked flag comes from the
     * local database, not from the JSON.
     */
    private static WebUrl parseWebItem(JSONObject webObj) throws SQLException {
        int webId = webObj.optInt("id");
        int seriesId = webObj.optInt("series_id");
        int webOrder = webObj.optInt("web_order");
        int serviceType = webObj.optInt("web_service_type");
        int serviceId = webObj.optInt("web_service_id");
        int webStyle = webObj.optInt("web_style");
        int webExpandStatus = webObj.optInt("web_expand_status");
        boolean hasLiked = ContentDao.getInstance().isNewsPraised(serviceId, serviceType);
        String newsTitle = webObj.optString("cmn_title");
        String newsDes = webObj.optString("cmn_describe");
        String newsAuthor = webObj.optString("cmn_source");
        int newsCoverStyle = webObj.optInt("cmn_cover_style");
        String newsCoverUrl = webObj.optString("cmn_news_cover");
        String dailyCoverUrl = webObj.optString("cmn_daily_cover");
        int isShowInClient = webObj.optInt("cmn_title_show_in_client");

        long webStartTime = 0;
        long webEndTime = 0;
        int webAccessType = 1;
        if (serviceType == 6) {
            webStartTime = webObj.optLong("web_create") * 1000;
            webEndTime = 0;
            webAccessType = webObj.optInt("web_news_type", 1);
        } else {
            webStartTime = webObj.optLong("web_start") * 1000;
            webEndTime = webObj.optLong("web_end") * 1000;
            webAccessType = webObj.optInt("web_type", 1);
        }

        String webUrl = "";
        if (webAccessType == 2) {
            webUrl = webObj.optString("web_news_url");
        } else {
            webUrl = webObj.optString("web_access_url");
        }

        int likes = 0;
        int comment = 0;
        int share = 0;

        int praiseNum = 0;
        int commentNum = 0;
        int shareNum = 0;

        JSONObject object = webObj.optJSONObject("cmn_fun");
        if (object != null) {
            likes = object.optInt("likes");
            comment = object.optInt("comment");
            share = object.optInt("share");

            praiseNum = object.optInt("likes_cnt");
            commentNum = object.optInt("comment_cnt");
            shareNum = object.optInt("share_cnt");
        }

        return new WebUrl(webId, seriesId, newsTitle, newsDes, webOrder, serviceType, serviceId, webAccessType, webStyle, webExpandStatus, webUrl, newsCoverUrl, hasLiked, newsAuthor, praiseNum, webStartTime, "", webEndTime, "", isShowInClient, likes, comment, share, newsCoverStyle, commentNum, shareNum, dailyCoverUrl);
    }

    /**
     * Keeps the database open for the whole batch and closes it in finally. Older-format records,
     * filtered by company, go to updatePendingSync, which fills the four id maps handed to
     * QrDataSaver. Then the records are saved, the user's records are marked synced and a
     * purchase-changed broadcast goes out. Any exception is printed and the remaining steps are
     * skipped.
     */
    private static void parseBuyRecords(JSONArray recordArray, int userId) {
        DatabaseHelper.getInstance().openDatabase();
        try {
            ArrayList<BuyRecord> buyRecords = new ArrayList<>();
            appendBuyRecords(buyRecords, recordArray, userId, false);
            HashMap<String, String> type1BookIdMap = new HashMap<>();
            HashMap<String, String> type2BookIdMap = new HashMap<>();
            HashMap<String, String> type1RealBookIdMap = new HashMap<>();
            HashMap<String, String> type2RealBookIdMap = new HashMap<>();
            ContentDao.getInstance().updatePendingSync(type1BookIdMap, type1RealBookIdMap, type2BookIdMap, type2RealBookIdMap, buyRecords);

            if (!type1BookIdMap.isEmpty() && !type1RealBookIdMap.isEmpty()) {
                QrDataSaver.saveBookIds(type1BookIdMap, type1RealBookIdMap);
            }
            if (!type2BookIdMap.isEmpty() && !type2RealBookIdMap.isEmpty()) {
                QrDataSaver.saveSeriesIds(type2BookIdMap, type2RealBookIdMap);
            }

            PurchaseDao.getInstance().saveBuyRecords(buyRecords);
            PurchaseDao.getInstance().markBuyRecordsSynced(userId);
            BroadcastHelper.sendPurchaseChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    /**
     * Reads the newer record format used in buy-status replies. Unlike parseBuyRecordItem it does
     * no company filtering, and it fills the title, cover, author, category and price with "" or
     * -1. The paid tag (payed 2) is saved before returning.
     */
    private static BuyRecord parseBuyRecordNew(JSONObject buyObject, int userId) throws SQLException {
        int buyCompanyId = buyObject.optInt("buy_company_id");
        int buyItemId = buyObject.optInt("buy_item_id");
        String mIdentifier = buyObject.optString("item_identifier");
        int companyId = buyObject.optInt("company_id");
        String mCompanyIdentifier = buyObject.optString("company_identifier");
        int itemType = buyObject.optInt("buy_item");
        itemType = ProductUtil.toItemType(itemType);
        int currentPeriodId = buyObject.optInt("buy_period_id");
        int itemValidStatus = buyObject.optInt("buy_period_status");
        int itemValidPeriod = buyObject.optInt("use_period");
        int isActive = buyObject.optInt("is_active");
        long paymentTime = buyObject.optLong("buy_time", -1);//订单支付时间
        long activeTime = buyObject.optLong("pre_sale_start", -1);//上架时间stamp
        long inactiveTime = buyObject.optLong("pre_sale_end", -1);//下架时间stamp
        long buyPeriodStart = buyObject.optLong("buy_period_start", -1);//书籍开始时间stamp
        long buyPeriod = buyObject.optLong("buy_period", -1);//使用期限
        int payed = 2;

        BookTag bookTag = new BookTag(currentPeriodId, buyItemId, itemType, itemValidStatus, itemValidPeriod, activeTime, inactiveTime, isActive,
                -1L, -1L,
                -1.0, -1.0, -1.0, payed, paymentTime, buyPeriodStart, buyPeriod, false);
        boolean isBought = BookPermission.isBought(bookTag);

        ContentValues values = new ContentValues();
        PurchaseDao.getInstance().savePeriodGoods(values, bookTag);

        return new BuyRecord(buyItemId, mIdentifier, companyId, mCompanyIdentifier, buyCompanyId, itemType, userId,
                -1, "", -1.0, "", "", "", 0, null, paymentTime, buyPeriodStart, buyPeriod, bookTag, isBought);
    }

    /**
     * Each "list" entry holds a "series" object and a sibling "book" array, and every entry must
     * be an object. Entries without "series" are skipped. The list is saved even when every entry
     * was skipped, but the data-changed broadcast goes out only when at least one series was
     * parsed.
     */
    public static void parseSeriesList(String response) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) return;

        JSONArray series = jsonObject.optJSONArray("list");
        if (series == null) return;
        int length = series.length();
        if (length == 0) return;

        ArrayList<Series> seriesArray = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject object = series.optJSONObject(i);
            JSONObject seriesObject = object.optJSONObject("series");
            if (seriesObject == null) continue;
            Series eSeries = parseSeriesItem(seriesObject);
            JSONArray bookArray = object.optJSONArray("book");
            ArrayList<Book> tmpBookList = parseBookArray(bookArray);
            eSeries.books = tmpBookList;
            loadSeriesBookIds(eSeries);
            seriesArray.add(eSeries);
        }

        ContentDao.getInstance().saveSeriesList(seriesArray);
        if (!seriesArray.isEmpty()) {
            BroadcastHelper.sendBookDataChanged();
        }
    }

    /**
     * Returns the int value of the first key the "errorMessage" iterator yields, or -1 when the
     * object is missing or empty. {"errorMessage":{"phone":1102}} gives 1102, and a value that is
     * not numeric gives 0.
     */
    private static int parseErrorMessage(JSONObject jsonObject) {
        int errorStatus = -1;
        JSONObject messageObject = jsonObject.optJSONObject("errorMessage");
        if (messageObject != null) {
            for (Iterator<String> it = messageObject.keys(); it.hasNext(); ) {
                String key = it.next();
                errorStatus = messageObject.optInt(key);
                break;
            }
        }
        return errorStatus;
    }

    /**
     * newRecord selects the newer record parser. A null record (another company, older format) and
     * a record already in the list according to BuyRecord.equals are both skipped. getJSONObject
     * throws JSONException for an entry that is not an object.
     */
    private static void appendBuyRecords(ArrayList<BuyRecord> buyRecords, JSONArray recordArray,
                                         int userId, boolean newRecord) throws SQLException, JSONException {
        if (recordArray == null) return;

        int count = recordArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject buyObject = recordArray.getJSONObject(i);
            BuyRecord buyRecord = newRecord ? parseBuyRecordNew(buyObject, userId)
                    : parseBuyRecordItem(buyObject, userId);
            if (buyRecord != null && !buyRecords.contains(buyRecord)) {
                buyRecords.add(buyRecord);
            }
        }
    }

    /**
     * Books with ids 12 and 15 give "12,15"; an empty list gives "".
     */
    private static String joinBookIds(ArrayList<Book> books) {
        StringBuilder builder = new StringBuilder();
        for (Book book : books) {
            builder.append(book.id).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * A status other than 1 returns an empty list with no broadcast. On status 1 parseBookArray
     * always returns a list, so the broadcast fires even when "book" is missing or empty.
     */
    public static ArrayList<Book> parseBookListResult(String response) throws SQLException, JSONException {
        ArrayList<Book> bookList = null;
        JSONObject jsonObject = toJsonObject(response);
        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            JSONArray array = jsonObject.optJSONArray("book");
            bookList = parseBookArray(array);
        }

        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastHelper.sendBookDataChanged();
        }

        return bookList;
    }

    /**
     * On status 1 it stamps request-time slot 6 and collects each keyword_text. The list goes to
     * ShelfTasks.saveKeywords regardless of status, so a failed response saves an empty list.
     */
    public static ArrayList<String> parseKeywords(String keywordsJson) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(keywordsJson);

        int status = checkResponseStatus(jsonObject, true);
        ArrayList<String> keywordStrArray = new ArrayList<>();
        if (status == 1) {
            AppDataDao.getInstance().updateApiRequestTime(6);

            JSONArray keywordArray = jsonObject.optJSONArray("keyword");
            if (keywordArray != null) {
                for (int i = 0; i < keywordArray.length(); i++) {
                    JSONObject object = keywordArray.getJSONObject(i);
                    keywordStrArray.add(object.optString("keyword_text"));
                }
            }

        }
        ShelfTasks.saveKeywords(keywordStrArray);
        return keywordStrArray;
    }

    /**
     * Same behaviour as parseBookListResult: empty list without a broadcast unless status is 1,
     * and a broadcast on every status-1 reply.
     */
    public static ArrayList<Book> parseBookListAlt(String resultText) throws SQLException, JSONException {
        ArrayList<Book> bookList = null;
        JSONObject jsonObject = toJsonObject(resultText);
        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            JSONArray array = jsonObject.optJSONArray("book");
            bookList = parseBookArray(array);
        }

        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastHelper.sendBookDataChanged();
        }

        return bookList;
    }

    /**
     * Status 1 is returned as is; any other status is replaced by the first errorMessage value.
     * Status 1003 with {"x":2001} returns 2001, and without errorMessage it returns -1.
     */
    public static int parseStatusCode(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) {
            status = parseErrorMessage(jsonObject);
        }
        return status;
    }

    /**
     * Same rule as parseStatusCode: 1 passes through, anything else becomes the errorMessage value
     * or -1.
     */
    public static int parseStatusCodeAlt(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) {
            status = parseErrorMessage(jsonObject);
        }
        return status;
    }

    /**
     * Success reloads the guest member without the login-expired broadcast. 1215 is returned
     * unchanged, since checkResponseStatus has already refreshed the session and sent that
     * broadcast. Any other status becomes the errorMessage value.
     */
    public static int parseLogout(String result) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) {
            if (status != 1215) {
                status = parseErrorMessage(jsonObject);
            }
        } else {
            refreshGuestMember();
        }
        return status;
    }

    /**
     * Both 1 and 1215 are returned as they are, so callers can tell an expired session apart; any
     * other status becomes the errorMessage value.
     */
    public static int parseStatusWithExpiry(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1 && status != 1215) {
            status = parseErrorMessage(jsonObject);
        }
        return status;
    }

    /**
     * Status 1 with a "user" object saves the member; status 1 without one returns 1110 instead.
     * 1216 is returned without saving anything, and any other status becomes the errorMessage
     * value.
     */
    public static int parseUserLogin(String result) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                AccountEntity member = parseUser(userObject, System.currentTimeMillis(), 1);
                AppDataDao.getInstance().saveMemberInfo(member);
            } else {
                status = 1110;
            }
        } else if (status != 1216) {
            status = parseErrorMessage(jsonObject);
        }

        return status;
    }

    /**
     * On status 1 it stamps request-time slot 3 and, when "user" exists, copies the full field set
     * into the current member before passing the parsed member to ShelfTasks.updateMemberDetails.
     */
    public static void parseUserSync(String response) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(response);

        int status = checkResponseStatus(jsonObject, true);
        if (status == 1) {
            AppDataDao.getInstance().updateApiRequestTime(3);

            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                AccountEntity tmpMember = parseUser(userObject, System.currentTimeMillis(), 1);
                copyMemberFields(tmpMember);
                ShelfTasks.updateMemberDetails(tmpMember);
            }
        }
    }

    /**
     * Any status other than 1 becomes the errorMessage value. On success only the profile subset
     * is copied into the current member, followed by ShelfTasks.updateMemberProfile and
     * DownloadSync.onUserUpdated.
     */
    public static int parseUserUpdate(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, true);
        if (status != 1) {
            status = parseErrorMessage(jsonObject);
        } else {
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                AccountEntity tmpMember = parseUser(userObject, System.currentTimeMillis(), 1);
                copyMemberPartial(tmpMember);
                ShelfTasks.updateMemberProfile(tmpMember);
                DownloadSync.onUserUpdated();
            }
        }

        return status;
    }

    /**
     * Passing false keeps status 1215 from refreshing the guest session. Statuses 1 and 1216 both
     * parse and save "user", which must then be present, with the account replaced by the phone
     * number. Any other status becomes the errorMessage value.
     */
    public static int parseUserRefresh(String result) throws SQLException, JSONException {
        JSONObject jsonObject = toJsonObject(result);
        int status = checkResponseStatus(jsonObject, false);
        if (status != 1 && status != 1216) {
            status = parseErrorMessage(jsonObject);
        } else {
            AccountEntity member = parseUser(jsonObject.optJSONObject("user"), System.currentTimeMillis(), 1);
            member.account = member.phone;
            AppDataDao.getInstance().saveMemberInfo(member);
        }

        return status;
    }

    /**
     * Returns -1 unless status is 1 and the first "book" entry is an object; getInt throws
     * JSONException when that entry has no book_id.
     */
    public static int parseFirstBookId(String result) throws JSONException {
        int bookId = -1;
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, false);
        if (status == 1) {
            JSONArray array = jsonObject.optJSONArray("book");
            if (array != null && array.length() > 0) {
                JSONObject bObject = array.optJSONObject(0);
                if (bObject != null) {
                    bookId = bObject.getInt("book_id");
                }
            }
        }
        return bookId;
    }

    /**
     * The company-info time is taken from MyApplication.instance.serverTime, which toJsonObject
     * has just updated when this response carried a nonzero "time". On status 1 "info" must be
     * present, and the result is [name, logo url, tel, mail]; any other status returns null.
     */
    public static String[] parseCompanyInfo(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        String[] companyInfo = null;
        if (checkResponseStatus(jsonObject, false) == 1) {
            InitState.setCompanyInfoTime(MyApplication.instance.serverTime);
            JSONObject object = jsonObject.optJSONObject("info");
            String name = object.optString("company_name");
            String logoUrl = object.optString("company_logo_url");
            String tel = object.optString("helpdesk_tel");
            String mail = object.optString("helpdesk_mail");
            companyInfo = new String[]{name, logoUrl, tel, mail};
        }

        return companyInfo;
    }

    /**
     * The request time, in seconds, and the page names are stored before validation, so they
     * change even when the method returns Integer.MIN_VALUE. The required fields are
     * app_message_status, app_scanning_status and app_type_id, plus page_show_type when the app
     * type is 3: app type 3 without page_show_type fails. Only a valid config resolves the open
     * type, saves the settings and login style, and marks the config as loaded.
     */
    public static int parseAppConfig(String result) throws JSONException {
        JSONObject jsonObject = toJsonObject(result);

        int status = checkResponseStatus(jsonObject, false);
        if (status == 1) {
            long time = System.currentTimeMillis() / 1000;
            InitState.setConfigRequestTime(time);

            int appType = jsonObject.optInt("app_type_id", -1);
            int pageShowType = jsonObject.optInt("page_show_type", -1);
            int mScanningStatus = jsonObject.optInt("app_scanning_status", -1);
            int mMessageStatus = jsonObject.optInt("app_message_status", -1);
            String mBackColor = jsonObject.optString("app_backcolor");
            String mLoginCoverUrl = jsonObject.optString("app_login_cover_url");
            int mIsLoginPageShow = jsonObject.optInt("app_login_page_status");
            int displayStyle = jsonObject.optInt("display_style");
            String mForceVersion = jsonObject.optString("app_force_version");
            String mAdviceVersion = jsonObject.optString("app_advice_version");
            int mCheckVersion = jsonObject.optInt("app_update_status");
            String mShareUrl = jsonObject.optString("and_share_url");

            JSONArray pageArray = jsonObject.optJSONArray("page");

            int mIsSearchOpen = jsonObject.optInt("app_search_status");
            String mSearchTip = jsonObject.optString("app_search_tip_text");
            // An empty tip falls back to a string resource before it is saved.
            if (TextUtils.isEmpty(mSearchTip)) {
                Context context = MyApplication.instance;
                mSearchTip = context.getString(R.string.sts_19008);
            }

            parsePageNames(pageArray);

            if (mMessageStatus == -1 || mScanningStatus == -1 || appType == -1 || (appType == 3 && pageShowType == -1)) {
                status = Integer.MIN_VALUE;
            } else {
                int openType = AppInitHelper.resolveOpenType(appType, pageShowType);
                InitState.saveAppConfig(openType, mScanningStatus, mMessageStatus, mIsLoginPageShow, displayStyle, mForceVersion, mAdviceVersion, mCheckVersion, mShareUrl, mIsSearchOpen, mSearchTip);

                // An unparseable or empty app_backcolor makes Color.parseColor throw
                // IllegalArgumentException; the exception is printed and white is used, while
                // "#FF0000" parses directly.
                int color = Color.WHITE;
                try {
                    color = Color.parseColor(mBackColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ConfigLoader.saveLoginStyle(color, mLoginCoverUrl);
                InitState.setConfigLoaded();
            }
        }

        return status;
    }

    /**
     * Malformed text throws JSONException before any server time is touched; otherwise
     * applyServerTime runs on every parsed response.
     */
    private static JSONObject toJsonObject(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);
        applyServerTime(jsonObject);
        return jsonObject;
    }
}
