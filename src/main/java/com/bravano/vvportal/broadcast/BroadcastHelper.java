/*
 * Turns app-wide events into intents and sends each one through MyApplication.instance, which must
 * already be set by its onCreate. The book and series notices carry their id as an int extra;
 * every other send is a bare action.
 */
package com.bravano.vvportal.broadcast;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;

/**
 * App-wide broadcasts: every notify and send goes through the application context.
 */
public class BroadcastHelper {
    public static final String ACTION_BOOK_ADDED = "book_added";
    public static final String ACTION_SERIES_ADDED = "series_added";
    public static final String ACTION_SHELF_CHANGED = "shelf_changed";
    public static final String ACTION_BOOK_DATA_CHANGED = "book_data_changed";
    public static final String ACTION_CHANNEL_REFRESH = "channel_refresh";
    public static final String ACTION_LOGIN_EXPIRED = "login_expired";
    public static final String ACTION_PURCHASE_CHANGED = "purchase_changed";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_SERIES_ID = "series_id";

    public static void send(Intent intent) {
        // This is the context's global sendBroadcast, not an in-process bus, so the system's
        // broadcast rules decide which receivers get it.
        MyApplication.instance.sendBroadcast(intent);
    }

    public static void notifyBookAdded(int bookId) {
        Intent intent = new Intent(ACTION_BOOK_ADDED);
        // The extra is stored as an int, so a receiver must read it with getIntExtra; reading it
        // as another type gives back the default.
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        send(intent);
    }

    public static void notifySeriesAdded(int seriesId) {
        Intent intent = new Intent(ACTION_SERIES_ADDED);
        intent.putExtra(EXTRA_SERIES_ID, seriesId);
        send(intent);
    }

    public static void notifyShelfChanged() {
        send(new Intent(ACTION_SHELF_CHANGED));
    }

    public static void sendBookDataChanged() {
        send(new Intent(ACTION_BOOK_DATA_CHANGED));
    }

    public static void sendChannelRefresh() {
        send(new Intent(ACTION_CHANNEL_REFRESH));
    }

    public static void sendLoginExpired() {
        send(new Intent(ACTION_LOGIN_EXPIRED));
    }

    public static void sendPurchaseChanged() {
        send(new Intent(ACTION_PURCHASE_CHANGED));
    }
}
