/*
 * Runs one-off data clean-up when the app starts after an upgrade, judged by the version name that
 * was installed before. checkVersionUpgrade compares it with two thresholds and queues database
 * tasks on MyApplication.instance.dbExecutor. It returns before they finish, and any errors in
 * them are only logged.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.VersionNumber;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.logs.ErrorLogger;

import java.util.ArrayList;

public final class UpgradeManager {
    private UpgradeManager() {
    }

    private static class SingletonHolder {
        /**
         * The holder class loads on the first getInstance call, so the instance is created lazily,
         * and class initialisation ensures it is created once.
         */
        private static final UpgradeManager INSTANCE = new UpgradeManager();
    }

    public static UpgradeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void clearCompletedItems() {
        // Clears purchase records, then, for each type-0 book id, clears its list update time,
        // resets its file download status to 13 and notifies DownloadSync. An exception stops work
        // on the remaining books and is logged.
        MyApplication.instance.dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PurchaseDao.getInstance().clearBuyRecords();
                    ArrayList<Integer> bookBuyList = BookDao.getInstance().getBookIdsByType(0);
                    BookDao.getInstance().clearBookListUpdateTime(bookBuyList);
                    for (Integer bookId : bookBuyList) {
                        BookDao.getInstance().resetFileDownloadStatus(bookId, 13);
                        DownloadSync.onBookReset(bookId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void removeOldItems() {
        MyApplication.instance.dbExecutor.execute(new Runnable() {
            // Removes data for each type-1 book and notifies DownloadSync; an exception part-way
            // leaves the later books untouched.
            @Override
            public void run() {
                try {
                    ArrayList<Integer> oldBookList = BookDao.getInstance().getBookIdsByType(1);
                    for (Integer bookId : oldBookList) {
                        BookDao.getInstance().removeBookData(bookId);
                        DownloadSync.onBookRemoved(bookId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public void checkVersionUpgrade(String oldVersionName) {
        VersionNumber oldVN = new VersionNumber(oldVersionName);
        VersionNumber newVN2170 = new VersionNumber("2.17.0");
        VersionNumber newVN2190 = new VersionNumber("2.19.0");

        // The two thresholds are checked separately, so a version lower than both runs both
        // clean-ups. The upgrade state is set to 1 before the clean-up task is queued, not after
        // it completes.
        if (oldVN.isLowerThan(newVN2170)) {
            removeOldItems();
        }

        if (oldVN.isLowerThan(newVN2190)) {
            InitState.setUpgradeState(1);
            clearCompletedItems();
        }
    }
}
