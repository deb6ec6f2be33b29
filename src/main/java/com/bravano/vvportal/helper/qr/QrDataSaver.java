package com.bravano.vvportal.helper.qr;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.entity.BookContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the queue of books and series whose data must be fetched again from the server, in the
 * app's SharedPreferences: key "type_id", value "identifier|companyIdentifier".
 */
public class QrDataSaver {
    private static final String PREFS_NAME = "qr_pending_items";

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(int itemType, String itemId) {
        return itemType + "_" + itemId;
    }

    /**
     * Whether the book (type 1) or series (type 2, with all its books) is stored locally. A
     * present item leaves the queue; with auth a missing one is queued here, otherwise the caller
     * queues it.
     */
    public static boolean fetchItem(int itemId, int itemType, int companyId, String companyIdentifier,
                                    String itemIdentifier, BookContext context, boolean auth) throws SQLException {
        if (itemType != 1 && itemType != 2) {
            return false;
        }
        boolean exist = ContentDao.getInstance().checkItemAvailable(itemType, String.valueOf(itemId), true);
        String key = key(itemType, String.valueOf(itemId));
        if (exist) {
            prefs().edit().remove(key).apply();
        } else if (auth) {
            prefs().edit().putString(key, itemIdentifier + "|" + companyIdentifier).apply();
        }
        return exist;
    }

    public static void saveSeriesIds(HashMap<String, String> idToIdentifier, HashMap<String, String> idToCompanyIdentifier) {
        saveIds(2, idToIdentifier, idToCompanyIdentifier);
    }

    public static void saveBookIds(HashMap<String, String> idToIdentifier, HashMap<String, String> idToCompanyIdentifier) {
        saveIds(1, idToIdentifier, idToCompanyIdentifier);
    }

    public static void requestItemUpdate(int itemId, String identifier, int itemType, String companyIdentifier) {
        prefs().edit().putString(key(itemType, String.valueOf(itemId)),
                identifier + "|" + (companyIdentifier == null ? "" : companyIdentifier)).apply();
    }

    private static void saveIds(int itemType, HashMap<String, String> idToIdentifier,
                                HashMap<String, String> idToCompanyIdentifier) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, String> entry : idToIdentifier.entrySet()) {
            editor.putString(key(itemType, entry.getKey()),
                    entry.getValue() + "|" + idToCompanyIdentifier.get(entry.getKey()));
        }
        editor.apply();
    }
}
