/*
 * Stand-in for the OneSignal SDK (its package does not resolve under Maven, and its work is done
 * on its server): it logs what it gets and, like the SDK, refuses use before initWithContext.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class OneSignal {

    private static final String TAG = "OneSignal";
    private static final User sUser = new User();
    private static String sAppId;

    public static void initWithContext(Context context, String appId) {
        sAppId = appId;
        Log.i(TAG, "initWithContext: " + appId);
    }

    public static User getUser() {
        checkInitialized();
        return sUser;
    }

    public static void login(String externalId) {
        checkInitialized();
        Log.i(TAG, "login: " + externalId);
    }

    private static void checkInitialized() {
        if (sAppId == null) {
            throw new IllegalStateException("Must call 'initWithContext' before use");
        }
    }

    public static final class User {
        private final PushSubscription mPushSubscription = new PushSubscription();

        public PushSubscription getPushSubscription() {
            return mPushSubscription;
        }

        public void addAliases(Map<String, String> aliases) {
            Log.i(TAG, "addAliases: " + aliases);
        }

        public void addTag(String key, String value) {
            Log.i(TAG, "addTag: " + key + "=" + value);
        }
    }

    public static final class PushSubscription {
        public void optIn() {
            Log.i(TAG, "optIn");
        }
    }
}
