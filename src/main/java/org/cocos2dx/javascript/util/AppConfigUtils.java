/*
 * Stores ints and strings in the private preferences file "app_config". Writes use apply, so they
 * can be read back at once within the process while the disk write happens asynchronously. Strings
 * default to "", so a missing value cannot be told apart from an empty one.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps across starts, in its own SharedPreferences.
 */
public class AppConfigUtils {
    private static final String PREF_NAME = "app_config";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntFromPrefenence(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveIntToPrefenence(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringFromPrefenence(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveStringToPrefenence(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
