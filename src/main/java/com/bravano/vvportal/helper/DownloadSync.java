package com.bravano.vvportal.helper;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.BookDao;
import com.bravano.vvportal.exception.DecryptException;
import com.bravano.vvportal.storage.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Keeps files on disk in step with what the database says about them.
 */
public final class DownloadSync {
    private DownloadSync() {
    }

    /**
     * The book's page rows (type 13, all pointing at book_big_pdf_url) were reset to "not
     * downloaded", so the downloaded big pdf is deleted and fetched again.
     */
    public static void onBookReset(int bookId) throws SQLException, DecryptException {
        String bigPdfUrl = BookDao.getInstance().getBookBigPdfUrl(bookId);
        if (!TextUtils.isEmpty(bigPdfUrl)) {
            FileStorage.getMediaFile(bookId, bigPdfUrl).delete();
        }
    }

    // The book's rows were removed, so its downloaded files go too.
    public static void onBookRemoved(int bookId) {
        deleteTree(FileStorage.getBookDir(bookId));
    }

    public static void writeKey(String key, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(key.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The signed-in member's profile fields were just updated in place.
    public static void onUserUpdated() {
        MyApplication.instance.onMemberChanged();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
