/*
 * Turns scan results of the form prefix//key=value?key=value into a BookContext and looks the item
 * up on MyApplication.instance.dbExecutor. When the entity is to be opened it records a purchase,
 * then reports the outcome as a "qr_worker_success" or "qr_worker_fail" broadcast carrying the
 * entity and a data extra. openQrItem chooses between a code-based open through QrItemOpener and
 * this lookup path. The file also holds layout arithmetic for the scan screen.
 */
package com.bravano.vvportal.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import cn.touchv.aIJ3D34.R;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.permission.BookPermission;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.network.NetUtil;
import com.bravano.vvportal.broadcast.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.helper.qr.QrDataSaver;
import com.bravano.vvportal.helper.qr.QrItemOpener;

import java.io.Serializable;
import java.sql.SQLException;

public final class QrCodeHelper {

    public static int getScanFrameHeight(int screenH) {
        Resources resources = MyApplication.instance.getResources();
        int scanH = resources.getDimensionPixelSize(R.dimen.scan_h);
        int scanBotH = resources.getDimensionPixelSize(R.dimen.scan_bot_h);
        int scanHintMargin = resources.getDimensionPixelSize(R.dimen.scan_hint_margin);
        int titleBarH = resources.getDimensionPixelSize(R.dimen.title_bar_height);

        // If the fixed frame plus title bar, bottom area and three hint margins do not fit, a
        // share of the screen is used instead. With screenH 1000 and a sum of 1100, a phone gets
        // 380 and a pad gets 500.
        if (screenH < titleBarH + scanH + scanBotH + 3 * scanHintMargin) {
            if (resources.getBoolean(R.bool.isPad)) {
                return (int) (screenH / 2.0f);
            } else {
                return (int) (screenH * 0.38f);
            }
        } else {
            return scanH;
        }
    }

    public static int getCenterOffset(int containerSize, int childSize) {
        // Integer division truncates, so a container of 101 and a child of 40 give 30. A child
        // larger than the container gives a negative offset.
        return (containerSize - childSize) / 2;
    }

    /**
     * 获得container的中间部分的起始偏移量
     * @param containerSize  容器大小
     * @param childSize 子区域大小
     * @param endMargin 另一侧偏移量
     * @param startMargin 起始一侧偏移量
     * @return 中心区域的起始偏移量
     */
    public static int getCenterOffsetWithMargin(int containerSize, int childSize, int endMargin, int startMargin) {
        // Example: container 100, child 40, end 10, start 20 give extra (100-40-10-20)/2 = 15, so
        // the result is 35.
        int extra = (containerSize - childSize - endMargin - startMargin) / 2;
        return startMargin + extra;
    }

    public static Point getScreenSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    public static BookContext parseQrCode(String qrCodeResult, int openType) {
        // The text must contain "//" exactly once, or null is returned. "x//itemid=5?itemtype=7"
        // yields itemId 5 and itemType 1. Parameters are separated by '?' rather than '&'.
        BookContext qrEntity = null;
        String[] parts = qrCodeResult.split("//");
        if (parts.length == 2) {
            qrEntity = new BookContext(openType);
            String[] params = parts[1].split("\\?");
            for (String param : params) {
                parseQrParam(qrEntity, param);
            }
        }
        return qrEntity;
    }

    private static void parseQrParam(BookContext qrEntity, String param) {
        // Each prefix includes '=', so "itemid=" does not match "itemidentifier=" and "compyid="
        // does not match "compyidentifier=". A non-numeric value is logged and leaves only that
        // field unchanged; unknown keys are ignored.
        try {
            if (param.startsWith("itemid=")) {
                qrEntity.itemId = Integer.parseInt(getValueAfterEquals(param));
            } else if (param.startsWith("itemtype=")) {
                qrEntity.itemType = normalizeItemType(Integer.parseInt(getValueAfterEquals(param)));
            } else if (param.startsWith("itemidentifier=")) {
                qrEntity.itemIdentifier = getValueAfterEquals(param);
            } else if (param.startsWith("compyid=")) {
                qrEntity.companyId = Integer.parseInt(getValueAfterEquals(param));
            } else if (param.startsWith("compyidentifier=")) {
                qrEntity.companyIdentifier = getValueAfterEquals(param);
            } else if (param.startsWith("opentype=")) {
                // A scanned opentype replaces the openType passed to parseQrCode.
                qrEntity.openType = Integer.parseInt(getValueAfterEquals(param));
            } else if (param.startsWith("code=")) {
                qrEntity.code = getValueAfterEquals(param);
            } else if (param.startsWith("lessonid=")) {
                qrEntity.lessonId = Integer.parseInt(getValueAfterEquals(param));
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static int normalizeItemType(int itemType) {
        // Types 6, 7 and 8 become 1, so resolveQrEntity loads a Book for them as well.
        if (itemType == 7 || itemType == 6 || itemType == 8) {
            return 1;
        }
        return itemType;
    }

    private static String getValueAfterEquals(String param) {
        // The split is at the first '=', so "code=a=b" yields "a=b".
        return param.substring(param.indexOf("=") + 1);
    }

    public static void loadQrEntityAsync(BookContext entity, boolean needOpen) {
        // needOpen is stored on the entity before the task runs, so resolveQrEntity sees it. For
        // openType 3 and 4 the not-found check is skipped, and resolution goes ahead even if
        // fetchItem found nothing.
        entity.needOpen = needOpen;
        final boolean needFail = !(entity.openType == 3 || entity.openType == 4);
        MyApplication.instance.dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean exist = QrDataSaver.fetchItem(entity.itemId, entity.itemType, entity.companyId, entity.companyIdentifier, entity.itemIdentifier, entity, true);
                    // If the item is missing while the network is up, this branch sends no
                    // broadcast.
                    if (needFail && !exist) {
                        failIfNotConnected();
                    } else {
                        resolveQrEntity(entity);
                    }
                } catch (SQLException e) {
                    // Only SQLException is caught here; it is reported with a null entity and
                    // Integer.MIN_VALUE.
                    broadcastQrFail(null, Integer.MIN_VALUE);
                }
            }
        });
    }

    private static void failIfNotConnected() {
        if (!NetUtil.isNetworkAvailable()) {
            broadcastQrFail(null, Integer.MIN_VALUE);
        }
    }

    public static void resolveQrEntity(BookContext qrEntity) {
        // A Book is loaded only for itemType 1; it becomes the success payload and is null for
        // other types. When needOpen is set, owner, cover and title come from the series for type
        // 2, or from the book otherwise. They default to empty strings and subType -1, and are
        // saved as a purchase before BookPermission is updated from the entity's source.
        try {
            Book book = null;
            if (qrEntity.itemType == 1) {
                book = ContentDao.getInstance().getBookWithPayState(qrEntity.itemId);
            }

            if (qrEntity.needOpen) {
                String owner = "";
                String cover = "";
                String title = "";
                int subType = -1;

                if (qrEntity.itemType == 2) {
                    Series series = ContentDao.getInstance().loadSeriesById(qrEntity.itemId, true,
                            true, null, false, 0);
                    owner = series != null ? series.author : "";
                    title = series != null ? series.name : "";
                } else {
                    if (book != null) {
                        subType = book.bookType;
                        owner = book.author;
                        cover = book.cover;
                        title = book.name;
                    }
                }

                PurchaseDao.getInstance().saveBookPurchase(qrEntity, subType, owner, cover, title, "");
                BookPermission.update(qrEntity.source);
            }

            broadcastQrSuccess(qrEntity, book);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            broadcastQrFail(null, Integer.MIN_VALUE);
        }
    }


    private static void broadcastQrSuccess(BookContext qrEntity, Serializable data) {
        // Both broadcasts use the same two keys: the data extra holds the Book on success and the
        // int error code on failure.
        Intent intentSuccess = new Intent("qr_worker_success");
        intentSuccess.putExtra("bundle_key_qr_entity", qrEntity);
        intentSuccess.putExtra("bundle_key_qr_data", data);
        BroadcastHelper.send(intentSuccess);
    }

    public static void broadcastQrFail(BookContext qrEntity, int errorCode) {
        Intent intentFail = new Intent("qr_worker_fail");
        intentFail.putExtra("bundle_key_qr_entity", qrEntity);
        intentFail.putExtra("bundle_key_qr_data", errorCode);
        BroadcastHelper.send(intentFail);
    }


    //=================openItem======================
    public static void openQrItem(BookContext qrEntity) {
        // A code-based open needs a logged-in member and a non-empty code. Otherwise the item is
        // only looked up and reported with needOpen false, so no purchase is saved.
        if (MyApplication.instance.member != null && !TextUtils.isEmpty(qrEntity.code)) {
            QrItemOpener.open(qrEntity.code, MyApplication.instance.member.id, qrEntity.itemId, qrEntity.itemType, qrEntity.companyId, qrEntity.companyIdentifier, qrEntity.itemIdentifier, qrEntity);
        } else {
            QrCodeHelper.loadQrEntityAsync(qrEntity, false);
        }
    }
    //=================openItem======================
}
