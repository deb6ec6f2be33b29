package com.bravano.vvportal.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.DecryptException;

import java.io.File;

/**
 * Where the app keeps its files: media per book under files/media/<bookId>, device keys under
 * files/keys.
 */
public final class FileStorage {
    private FileStorage() {
    }

    public static File getBookDir(int bookId) {
        return new File(new File(MyApplication.instance.getFilesDir(), "media"), String.valueOf(bookId));
    }

    /**
     * The file is named after the URL's last path segment. A URL that names no file gives no
     * usable (decryptable) file, so DecryptException is thrown.
     */
    public static File getMediaFile(int bookId, String mediaUrl) throws DecryptException {
        String name = mediaUrl == null ? null : Uri.parse(mediaUrl).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            throw new DecryptException("no media file for url: " + mediaUrl);
        }
        return new File(getBookDir(bookId), name);
    }

    public static File getKeyFile() {
        return new File(new File(MyApplication.instance.getFilesDir(), "keys"), "device.key");
    }

    public static File getBackupKeyFile() {
        return new File(new File(MyApplication.instance.getFilesDir(), "keys"), "device_backup.key");
    }
}
