/*
 * Answers two layout questions from the application's resources: whether the device is a tablet,
 * read from the isPad boolean resource, and whether the screen is in landscape.
 */
package com.bravano.vvportal.util;

import android.content.res.Configuration;

import com.bravano.vvportal.MyApplication;

import cn.touchv.aIJ3D34.R;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isTablet() {
        return MyApplication.instance.getResources().getBoolean(R.bool.isPad);
    }

    public static boolean isLandscape() {
        // This reads the current configuration on every call, so the answer follows rotation.
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
