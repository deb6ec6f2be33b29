/*
 * Gathers static entry points that hand shelf, read-record, search, category, message and member
 * work to the DAOs. Most post a task to MyApplication.instance.executor and return at once.
 * markMessageRead uses dbExecutor instead, while addBookToShelf, buildOrClause, saveReadRecord and
 * updateCategoryOpenCount run on the caller's thread. Most background tasks catch Exception and
 * pass it to ErrorLogger; addBookInBackground(int) prints the stack trace instead, and savePraise
 * catches only SQLException. The class keeps no state of its own, but addBookInBackground(int)
 * writes shelfChanged and lastShelfBookId on MyApplication.instance.
 */
package com.bravano.vvportal.shelf;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.AppDataDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ShelfDao;
import com.bravano.vvportal.entity.AccountEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookContext;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.helper.qr.QrDataSaver;
import com.bravano.vvportal.logs.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;

public class ShelfTasks {

    /**
     * Returns the new shelf row id. Returns -1 when the shelf insert gives -1 or throws
     * SQLException, and -66666 when the row was added but fetchItem failed. With auth true a
     * failed save is not reported, and the row id comes back unchanged.
     */
    public static long addBookToShelf(int memberId, int itemId, int itemType, int companyId, String companyIdentifier, String itemIdentifier, BookContext context, boolean auth) {
        long rowId = -1;
        try {
            rowId = ContentDao.getInstance().addShelfRecord(memberId, itemId, itemType);
            // fetchItem runs only after a row was added, so a failed insert returns -1 without
            // fetching.
            if (rowId != -1) {
                boolean isSuccess = QrDataSaver.fetchItem(itemId, itemType, companyId, companyIdentifier, itemIdentifier, context, auth);
                if (!auth && !isSuccess) {
                    // sentinel: the shelf row was added but the follow-up save failed
                    rowId = -66666L;
                }
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }
        return rowId;
    }

    /**
     * Builds a fragment like " k = 'a' or k = 'b' " for keywordCombined "a,b" and column "k".
     * Only the values are escaped; column is appended as is. A null or empty input, or one of
     * commas only, gives an empty builder.
     */
    public static StringBuilder buildOrClause(String keywordCombined, String column) {
        StringBuilder sb = new StringBuilder();
        if (keywordCombined == null) return sb;
        String pattern = ",";
        // String.split drops trailing empty pieces but keeps inner and leading ones. So "a,,b"
        // yields an item "" and adds k = '' to the clause, while "a," yields only a.
        String[] items = keywordCombined.split(pattern);
        if (!TextUtils.isEmpty(keywordCombined) && items.length > 0) {
            for (String item : items) {
                sb.append(" ").append(column).append(" = ");
                // The value is wrapped in single quotes with any inner quote doubled, so it's
                // becomes 'it''s'.
                DatabaseUtils.appendEscapedSQLString(sb, item);
                sb.append(" ").append("or");
            }
            // The two deletions strip the final "or" and leave its leading space. This needs at
            // least one item, which the length check above guarantees.
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb;
    }

    /**
     * Returns before the logout runs, and a failure is only logged.
     */
    public static void logoutNonGuestMembers() {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDataDao.getInstance().logoutNonGuestMembers();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Clears the series add count off the caller's thread. resetAddCount does nothing when no
     * member is signed in.
     */
    public static void resetSeriesCount(final int serId) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShelfDao.getInstance().resetAddCount(serId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike most helpers here, and logs any failure without passing
     * it on.
     */
    public static void saveReadRecord(final int bookId, final int lastPage) {
        try {
            ContentDao.getInstance().saveReadRecord(bookId, lastPage);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Passes auth true, so the fetch result never turns the return into -66666, and the row id
     * that addBookToShelf returns is discarded.
     */
    public static void addBookInBackground(final int memberId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String itemIdentifier, final BookContext context) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addBookToShelf(memberId, itemId, itemType, companyId, companyIdentifier, itemIdentifier, context, true);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public static void saveMemberInfo(final AccountEntity member) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDataDao.getInstance().saveMemberInfo(member);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Collects the ids to clear. A type 1 item gives its own id, and any other type is cast to
     * Series and gives the ids of all its books. A series with no books leaves the list empty, yet
     * deleteReadRecords is still called.
     */
    public static void deleteReadRecords(final ShelfItem shelfItem) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Integer> list = new ArrayList<>();
                    if (shelfItem.type == 1) {
                        list.add(shelfItem.item.id);
                    } else {
                        Series s = (Series) shelfItem.item;
                        for (Book book : s.books) {
                            list.add(book.id);
                        }
                    }
                    ContentDao.getInstance().deleteReadRecords(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Queues the save and returns at once, and the word is captured as given.
     */
    public static void putSearchWord(String word) {
        MyApplication.instance.executor.execute(() -> {
            try {
                ContentDao.getInstance().putSearchWord(word);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * A null or empty list returns without queuing a task. The list is captured by reference, so
     * changes the caller makes before the task runs are part of what gets saved.
     */
    public static void saveKeywords(ArrayList<String> keyWords) {
        if (keyWords == null || keyWords.isEmpty()) {
            return;
        }

        MyApplication.instance.executor.execute(() -> {
            try {
                ContentDao.getInstance().saveKeywords(keyWords);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * The result depends only on level: true for 1, false for anything else. It is also false when
     * the update throws.
     */
    public static boolean updateCategoryOpenCount(int categoryId, int level, int count) {
        boolean isInsert = false;
        try {
            // count and level are passed in the opposite order to this method's own parameters.
            ContentDao.getInstance().updateCategoryOpenCount(categoryId, count, level);
            if (level == 1) {
                isInsert = true;
            } else if (level == 2) {
                isInsert = false;
            }
        } catch (SQLException e) {
            ErrorLogger.log(e);
        }

        return isInsert;
    }

    public static void clearSearchRecords() {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentDao.getInstance().clearSearchRecords();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Marks the shelf as changed and records bookId only when the insert result is not -1. Both
     * fields are written from the executor thread.
     */
    public static void addBookInBackground(final int bookId) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long result = ContentDao.getInstance().addBookToShelf(bookId);

                    if (result != -1) {
                        MyApplication.instance.shelfChanged = true;
                        MyApplication.instance.lastShelfBookId = bookId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses dbExecutor rather than executor, unlike the other background helpers.
     */
    public static void markMessageRead(final int messageId, final int memberId) {
        MyApplication.instance.dbExecutor.execute(() -> {
            try {
                ContentDao.getInstance().markMessageRead(messageId, memberId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * Only SQLException is caught here, and it is printed rather than logged.
     */
    public static void savePraise(int serviceId, int serviceType, int upCount) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentDao.getInstance().savePraise(serviceId, serviceType, upCount);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hands the list to deleteShelfItems on the executor, which matches type 1 rows only. The list
     * is read when the task runs, not when it is queued.
     */
    public static void removeShelfItems(final ArrayList<ShelfItem> shelfItems) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShelfDao.getInstance().deleteShelfItems(shelfItems);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Saves the profile off the caller's thread, and failures are only logged.
     */
    public static void updateMemberProfile(final AccountEntity entity) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDataDao.getInstance().updateMemberProfile(entity);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Same pattern as updateMemberProfile, but the call goes to updateMemberDetails.
     */
    public static void updateMemberDetails(final AccountEntity entity) {
        MyApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDataDao.getInstance().updateMemberDetails(entity);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
