/*
 * Called once with a context, init sets up DeviceUtil and NativeUtil, then the Adjust and
 * OneSignal clients with ids looked up by getMetaData, and finally starts an asynchronous
 * install-referrer query. The query's result later reaches NativeUtil from the client's callback.
 * After init, onResume and onPause forward to Adjust. One instance is made when the class loads
 * and is shared through getInstance.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.onesignal.OneSignal;

import org.cocos2dx.javascript.notification.NotificationHelper;
import org.cocos2dx.javascript.util.DeviceUtil;
import org.cocos2dx.javascript.util.NativeUtil;

/**
 * Starts the app's utilities and SDKs, and hands the activity's lifecycle on to those that need
 * it. The SDKs' ids are manifest meta-data.
 */
public class SDKWrapper {
    private static final String TAG = "SDKWrapper";
    /**
     * Built eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final SDKWrapper sInstance = new SDKWrapper();

    public static SDKWrapper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        DeviceUtil.init(context);
        // NativeUtil gets its notification implementation here, before the referrer callback
        // started at the end of init can hand it a value.
        NativeUtil.init(context, new NotificationHelper(context));
        // Either id is null when the manifest lacks the meta-data bundle or the key, since
        // getMetaData returns null in both cases.
        Adjust.onCreate(new AdjustConfig(context, getMetaData(context, "adjust_app_token"),
                getMetaData(context, "adjust_environment")));
        OneSignal.initWithContext(context, getMetaData(context, "onesignal_app_id"));
        fetchInstallReferrer(context);
    }

    /**
     * The store's answer, or "" when it has no referrer or is unavailable, goes to NativeUtil;
     * then the connection ends.
     */
    private void fetchInstallReferrer(Context context) {
        // startConnection returns at once; the listener runs later, once the store service
        // answers.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String referrer = "";
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // Reading the details can still throw after an OK setup; referrer then
                        // stays "" and is passed on regardless.
                        referrer = client.getInstallReferrer().getInstallReferrer();
                    } catch (Exception e) {
                        Log.e(TAG, "getInstallReferrer error", e);
                    }
                }
                NativeUtil.setInstallReferrer(referrer);
                // The connection is closed after the single read, so the referrer is fetched once
                // per init.
                client.endConnection();
            }

            // A dropped connection is ignored: there is no retry, and setInstallReferrer is called
            // only from the setup callback.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Returns null when the package is not found, when the manifest has no meta-data, or when the
     * key is absent; Bundle.getString also gives null for a value that is not a string, such as a
     * plain numeric meta-data value.
     */
    private static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData: " + key, e);
            return null;
        }
    }

    /**
     * Only Adjust receives resume and pause; the other SDKs set up in init get no lifecycle calls
     * from here.
     */
    public void onResume() {
        Adjust.onResume();
    }

    public void onPause() {
        Adjust.onPause();
    }

    // No SDK here needs the calls below; MainActivity makes them all the same.

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onBackPressed() {
    }
}
