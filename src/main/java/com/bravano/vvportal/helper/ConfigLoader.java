package com.bravano.vvportal.helper;

/**
 * App config in the preferences file of InitState.
 */
public final class ConfigLoader {
    private ConfigLoader() {
    }

    /**
     * Reads the stored config back after InitState.reset(): a config saved by an earlier run
     * (InitState.saveAppConfig) counts as loaded again.
     */
    public static void load() {
        if (InitState.prefs().contains("scanning_status")) {
            InitState.setConfigLoaded();
        }
    }

    // channelListType is the page id (AppDataDao.saveSeriesChannelApiTime), so this shares the
    // keys of InitState.setPageOneName and the like.
    public static void setPageName(String pageName, int channelListType) {
        InitState.prefs().edit().putString("page_name_" + channelListType, pageName).apply();
    }

    public static void saveLoginStyle(int color, String loginCoverUrl) {
        InitState.prefs().edit().putInt("login_back_color", color).putString("login_cover_url", loginCoverUrl).apply();
    }
}
