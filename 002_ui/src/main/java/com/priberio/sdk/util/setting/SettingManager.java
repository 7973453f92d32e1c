package com.priberio.sdk.util.setting;

import android.content.Context;

/**
 * The scanning screen's settings, kept in SharedPreferences.
 */
public class SettingManager {
    private static final String PREFERENCES = "priberio_sdk_settings";
    private static final String KEY_FOCUS_TIME = "focus_time";
    private static SettingManager instance = null;

    public static synchronized SettingManager getInstance() {
        if (instance == null) {
            instance = new SettingManager();
        }
        return instance;
    }

    /** The auto focus interval in ms that the user chose. */
    public void setFocusTimeData(int focusTime, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(KEY_FOCUS_TIME, focusTime).apply();
    }
}
