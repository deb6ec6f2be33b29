package com.bravano.vvportal.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * Init and config state kept in the app's preferences. ConfigLoader uses the same file.
 */
public final class InitState {
    private InitState() {
    }

    static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences("init_state", Context.MODE_PRIVATE);
    }

    // Epoch seconds of the last accepted app config (parseAppConfig); 0 = never.
    public static long getLastAppInfoTime() {
        return prefs().getLong("config_request_time", 0L);
    }

    public static void setConfigRequestTime(long seconds) {
        prefs().edit().putLong("config_request_time", seconds).apply();
    }

    public static int getBuyRecordState() {
        return prefs().getInt("buy_record_state", 0);
    }

    public static void setBuyRecordState(int state) {
        prefs().edit().putInt("buy_record_state", state).apply();
    }

    public static boolean hasDeviceKeys() {
        return prefs().getBoolean("device_keys_created", false);
    }

    public static void setDeviceKeysCreated() {
        prefs().edit().putBoolean("device_keys_created", true).apply();
    }

    /**
     * Clears the flags that say an init step succeeded in this run (token checked, config
     * loaded). Stored account, keys, config and times are kept.
     */
    public static void reset() {
        prefs().edit().remove("token_valid").remove("config_loaded").apply();
    }

    public static void saveAccount(String uname, String upwd) {
        prefs().edit().putString("account_uname", uname).putString("account_upwd", upwd).apply();
    }

    public static void setTokenValid(boolean valid) {
        prefs().edit().putBoolean("token_valid", valid).apply();
    }

    public static void setUpgradeState(int state) {
        prefs().edit().putInt("upgrade_state", state).apply();
    }

    public static void setOpenType(int openType) {
        prefs().edit().putInt("open_type", openType).apply();
    }

    // The category list's display_style; saveAppConfig stores the app-wide one under the same key.
    public static void setChannelShowType(int showType) {
        prefs().edit().putInt("display_style", showType).apply();
    }

    public static void setMessageRequestTime(int memberId, long time) {
        prefs().edit().putLong("message_request_time_" + memberId, time).apply();
    }

    // The server time that setServerTime stored from the answer just parsed (0 = none yet).
    public static long getSignupTime() {
        return prefs().getLong("server_time", 0L);
    }

    public static void setServerTime(long time) {
        prefs().edit().putLong("server_time", time).apply();
    }

    // Page names are keyed by page id, as ConfigLoader.setPageName stores them.
    public static void setPageOneName(String name) {
        prefs().edit().putString("page_name_1", name).apply();
    }

    public static void setPageThreeName(String name) {
        prefs().edit().putString("page_name_3", name).apply();
    }

    public static void setPageSixName(String name) {
        prefs().edit().putString("page_name_6", name).apply();
    }

    public static void setPageFourName(String name) {
        prefs().edit().putString("page_name_4", name).apply();
    }

    public static void setCompanyInfoTime(long time) {
        prefs().edit().putLong("company_info_time", time).apply();
    }

    public static void saveAppConfig(int openType, int scanningStatus, int messageStatus, int loginPageStatus, int displayStyle,
                                     String forceVersion, String adviceVersion, int updateStatus, String shareUrl,
                                     int searchStatus, String searchTip) {
        prefs().edit()
                .putInt("open_type", openType)
                .putInt("scanning_status", scanningStatus)
                .putInt("message_status", messageStatus)
                .putInt("login_page_status", loginPageStatus)
                .putInt("display_style", displayStyle)
                .putString("force_version", forceVersion)
                .putString("advice_version", adviceVersion)
                .putInt("update_status", updateStatus)
                .putString("share_url", shareUrl)
                .putInt("search_status", searchStatus)
                .putString("search_tip", searchTip)
                .apply();
    }

    public static void setConfigLoaded() {
        prefs().edit().putBoolean("config_loaded", true).apply();
    }
}
