/*
 * Static bridge between the Cocos2d-x script layer and Android: its public static wegame_ entry
 * points forward to helper classes (AppUtil, DeviceUtil, NetworkUtil, AppConfigUtils), to the
 * Adjust, Firebase and OneSignal SDKs, to the WEWebView hosted by MainActivity, or to the
 * notification object handed to init. Results flow back to script either as plain return values or
 * asynchronously through callJs, which evaluates script on the GL thread. init must run first
 * because many methods read mContext, mFirebaseAnalytics and mAbstractNotification, and callJs
 * drops everything until wegame_initJsFinish sets the ready flag. Events for the rest of the app
 * are broadcast as CommandObservable commands.
 */
package org.cocos2dx.javascript.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.observable.CommandObservable;
import org.cocos2dx.javascript.observable.ObservableManager;
import org.cocos2dx.javascript.webview.WEWebView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class NativeUtil {

    private static final String TAG = "NativeUtil";
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Context mContext;
    /**
     * Stays false until wegame_initJsFinish runs; callJs checks it and discards calls made before
     * then rather than queueing them.
     */
    private static boolean mJsInitFinish;
    /**
     * Empty means no referrer has been reported since init; setInstallReferrer stores the text
     * "null" for an empty referrer, so script can tell "not yet known" apart from "known to be
     * empty".
     */
    private static String mInstallReferrer = "";
    /**
     * Can be null when init was not called or received null, so every use below is null-checked.
     */
    private static AbstractNotification mAbstractNotification;

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private NativeUtil() {
    }

    /**
     * Empty code, or any code sent before script init has finished, is silently dropped.
     * Evaluation is posted to the GL thread, where the Cocos2d-x script engine runs, so callers on
     * any thread can use this.
     */
    public static void callJs(final String jsCode) {
        if (TextUtils.isEmpty(jsCode) || !mJsInitFinish) {
            return;
        }
        Log.i(TAG, "callJs, eval: " + jsCode);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(jsCode);
            }
        });
    }

    /**
     * Must run before the context-, Firebase- or notification-based methods; the referrer is reset
     * so a value from an earlier init is not reported again.
     */
    public static void init(Context context, AbstractNotification abstractNotification) {
        mContext = context;
        mAbstractNotification = abstractNotification;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mInstallReferrer = "";
    }

    public static void setInstallReferrer(String referrer) {
        // A null or empty referrer becomes the literal string "null"; for example
        // setInstallReferrer("") makes wegame_getInstallReferrer return "null".
        mInstallReferrer = !TextUtils.isEmpty(referrer) ? referrer : "null";
        Log.i(TAG, "setInstallReferrer, referrer: " + mInstallReferrer);
    }

    /**
     * Makes an existing image file visible in the gallery: below Android 10 the file is only
     * media-scanned in place, while on Android 10 and later its bytes are copied into a new
     * MediaStore entry under Pictures. Any failure along the way is logged and ends in a plain
     * media scan of the original path.
     */
    public static void wegame_addToMedia(String imgPath) {
        if(TextUtils.isEmpty(imgPath)) return;
        Context context = MainActivity.getContext();
        if(context == null) return;

        File imageFile = new File(imgPath);
        if(!imageFile.exists()) {
            Log.e(TAG, "addToMedia file not exists: " + imgPath);
            return;
        }

        try {
            if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(context, new String[]{imgPath}, null, null);
                return;
            }

            // SDK_INT >= 29
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            // The MIME type is always image/png, whatever the file's extension or real format.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/");
            // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is done and
            // the flag is cleared below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if(uri == null) {
                Log.e(TAG, "addToMedia MediaStore insert failed: " + imgPath);
                return;
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(imageFile);
                out = resolver.openOutputStream(uri);
                // With no stream to write to, the empty pending entry is deleted before returning
                // so it does not linger.
                if(out == null) {
                    Log.e(TAG, "addToMedia openOutputStream failed: " + imgPath);
                    resolver.delete(uri, null, null);
                    return;
                }
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8192-byte chunks until read reports end of file.
                while((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                // The unfinished entry is removed, so no hidden partial image stays behind.
                resolver.delete(uri, null, null);
                // Rethrown so the outer catch logs it and falls back to scanning the original
                // file.
                throw e;
            } finally {
                // Streams are closed in finally on every path; an exception from close also
                // reaches the outer catch.
                if(in != null) in.close();
                if(out != null) out.close();
            }

            // Cleared so the update below changes only IS_PENDING, publishing the finished image.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            Log.i(TAG, "addToMedia saved to gallery: " + uri);
        } catch (Exception e) {
            // Reached on any failure, including the rethrown copy error; the scan still indexes
            // the file at its original path.
            Log.e(TAG, "addToMedia error: " + imgPath, e);
            // fallback
            MediaScannerConnection.scanFile(context, new String[]{imgPath}, null, null);
        }
    }

    /**
     * Broadcasts the report_notification_track command before closing push, so observers can act
     * on it first; each step is skipped when its target is missing.
     */
    public static void wegame_closePush() {
        CommandObservable observable = ObservableManager.getInstance().getObservable(CommandObservable.class);
        if(observable != null) {
            observable.setCommand("message://report_notification_track");
            observable.notifyChanged();
        }
        if(mAbstractNotification != null) {
            mAbstractNotification.closePush();
        }
    }

    /**
     * The web view is touched only on the UI thread; the instanceof check also rejects a null
     * activity.
     */
    public static void wegame_closeWEWebView() {
        final Activity activity = Cocos2dxHelper.getActivity();
        if(!(activity instanceof MainActivity)) {
            Log.e(TAG, "closeWEWebView: MainActivity is null");
            return;
        }
        final MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(() -> {
            WEWebView weWebView = mainActivity.getWEWebView();
            if(weWebView != null) {
                weWebView.close();
            }
        });
    }

    public static void wegame_copyText(String text) {
        AppUtil.copyText(mContext, text);
    }

    /**
     * Lookup runs on its own thread. The callback, set before start, reports back through callJs
     * as cc.onDnsLookup('host', 'ip') using getIP(), so the result is lost if script init has not
     * finished.
     */
    public static void wegame_dnsLookup(String hostname, int timeout) {
        if(TextUtils.isEmpty(hostname)) return;
        Log.i(TAG, "dnsLookup, hostname: " + hostname + ", timeout: " + timeout);
        final DNSLookupThread dnsLookupThread = new DNSLookupThread(hostname, timeout);
        dnsLookupThread.setRunnable(new Runnable() {
            @Override
            public void run() {
                NativeUtil.callJs(String.format("cc.onDnsLookup('%s', '%s')", hostname, dnsLookupThread.getIP()));
            }
        });
        dnsLookupThread.start();
    }

    public static void wegame_exitApp() {
        AppUtil.exitApp();
    }

    /**
     * The login, share, payment, review and AppsFlyer entry points in this class have empty bodies
     * and return without doing anything.
     */
    public static void wegame_facebookLogin() {
    }

    public static void wegame_facebookLogout() {
    }

    public static void wegame_facebookShareImage(String imgPath, String text) {
    }

    public static void wegame_facebookShareLink(String link, String title, String content) {
    }

    public static String wegame_getAdjustId() {
        return DeviceUtil.getAdjustId();
    }

    public static String wegame_getChannel() {
        return AppUtil.getChannel(mContext);
    }

    public static String wegame_getClipboardText() {
        return AppUtil.getClipboardText(mContext);
    }

    public static String wegame_getCustomerDeviceReport() {
        String json = DeviceUtil.getCustomerDeviceReportJson(mContext);
        Log.i(TAG, "wegame_getCustomerDeviceReport: " + json);
        return json;
    }

    public static String wegame_getDeviceBrand() {
        return DeviceUtil.getDeviceBrand();
    }

    public static String wegame_getDeviceId() {
        return DeviceUtil.getDeviceId();
    }

    public static String wegame_getDeviceModel() {
        return DeviceUtil.getDeviceModel();
    }

    public static String wegame_getDeviceProduct() {
        return DeviceUtil.getDeviceProduct();
    }

    /**
     * Returns the same value as wegame_getDeviceProduct.
     */
    public static String wegame_getDeviceProdut() {
        return DeviceUtil.getDeviceProduct();
    }

    /**
     * Returns the "capture" folder inside the app's external Pictures directory, creating it when
     * missing, or "" when MainActivity has no context.
     */
    public static String wegame_getDownloadPath() {
        Context context = MainActivity.getContext();
        if(context == null) return "";
        File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture");
        if(!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        return downloadDir.getAbsolutePath();
    }

    public static String wegame_getGoogleAdId() {
        return DeviceUtil.getGoogleAdId();
    }

    public static String wegame_getInitVersion() {
        return AppUtil.getInitVersion(mContext);
    }

    /**
     * Returns "" before any referrer is set and "null" when the reported referrer was empty.
     */
    public static String wegame_getInstallReferrer() {
        return mInstallReferrer;
    }

    public static String wegame_getInviteCode() {
        String inviteCode = AppUtil.getInviteCode(mContext);
        Log.i(TAG, "wegame_getInviteCode:" + inviteCode);
        return inviteCode;
    }

    public static String wegame_getMemory(String units) {
        return DeviceUtil.getMemory(units);
    }

    /**
     * The numeric network state from NetworkUtil is returned as its decimal string.
     */
    public static String wegame_getNetworkState() {
        return String.valueOf(NetworkUtil.getNetworkState(mContext));
    }

    public static String wegame_getPackageName() {
        return AppUtil.getPackageName(mContext);
    }

    /**
     * Always returns an empty string.
     */
    public static String wegame_getPayload() {
        return "";
    }

    public static String wegame_getSensorType() {
        return DeviceUtil.getSensorType();
    }

    public static final String wegame_getStringFromPreference(String key) {
        return AppConfigUtils.getStringFromPrefenence(mContext, key);
    }

    public static String wegame_getTenant() {
        return AppUtil.getTenant(mContext);
    }

    public static String wegame_getVersionCode() {
        return String.valueOf(AppUtil.getVersionCode(mContext));
    }

    public static String wegame_getVersionName() {
        return AppUtil.getVersionName(mContext);
    }

    public static void wegame_googleLogin() {
    }

    public static void wegame_googleLogout() {
    }

    public static void wegame_googlePayConsumeInApp(String productId, String purchaseToken) {
    }

    public static void wegame_googlePayProcessUncompleteTransaction(String callback) {
    }

    public static void wegame_googlePayPurchaseInApp(String productId, String orderId) {
    }

    /**
     * The flag is set before the command is sent, so callJs issued from this point on, including
     * from observers reacting to init_js_finish, is no longer discarded.
     */
    public static void wegame_initJsFinish() {
        mJsInitFinish = true;
        CommandObservable cmdObservable = ObservableManager.getInstance().getObservable(CommandObservable.class);
        if(cmdObservable != null) {
            cmdObservable.setCommand("message://init_js_finish");
            cmdObservable.notifyChanged();
        }
    }

    public static boolean wegame_isAppInstalled(String pkgName) {
        return AppUtil.isAppInstalled(mContext, pkgName);
    }

    public static void wegame_launchApp(String pkgName) {
        AppUtil.launchApp(mContext, pkgName);
    }

    public static void wegame_nativeLog(String cmd, String content) {
        Log.e(TAG, cmd + "--" + content);
    }

    /**
     * On Android 13 (TIRAMISU) and later, POST_NOTIFICATIONS is requested with request code 1001
     * when not yet granted; older versions need no runtime request. OneSignal opt-in follows right
     * away whatever the user answers, because requestPermissions only starts the dialog and
     * returns. Each stage catches and logs its own errors.
     */
    public static void wegame_oneSignalRequestPermission() {
        try {
            Activity activity = Cocos2dxHelper.getActivity();
            if (activity == null) {
                Log.e(TAG, "Activity is null, cannot request permission");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            1001
                    );
                    Log.i(TAG, "Requesting POST_NOTIFICATIONS permission");
                }else
                {
                    Log.i(TAG, "POST_NOTIFICATIONS permission already granted");
                }
            }

            try {
                OneSignal.getUser()
                        .getPushSubscription()
                        .optIn();

                Log.i(TAG, "OneSignal opt-in requested");
            } catch (Exception e) {
                Log.e(TAG, "Error requesting OneSignal permission", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in wegame_oneSignalRequestPermission", e);
        }
    }


    /**
     * Adds one alias through an anonymous HashMap holding the single key/value pair; an empty key
     * or value is skipped with a warning.
     */
    public static final void wegame_oneSignalSetAliases(final String key, final String value) {
        try {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                Log.w(TAG, "OneSignal aliases key or value is empty");
                return;
            }
            OneSignal.getUser().addAliases(new HashMap<String, String>() {{
                put(key, value);
            }});
            Log.i(TAG, "OneSignal Aliases set: " + key + " = " + value);
        } catch (Exception e) {
            Log.e(TAG, "Error setting OneSignal aliases", e);
        }
    }

    /**
     * An empty key or value is skipped with a warning; SDK errors are logged, not thrown.
     */
    public static final void wegame_oneSignalSetTag(String key, String value) {
        try {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                Log.w(TAG, "OneSignal tag key or value is empty");
                return;
            }
            OneSignal.getUser().addTag(key, value);
            Log.i(TAG, "OneSignal tag set: " + key + " = " + value);
        } catch (Exception e) {
            Log.e(TAG, "Error setting OneSignal tag", e);
        }
    }

    /**
     * Passes userId to OneSignal.login; an empty id is skipped with a warning.
     */
    public static final void wegame_oneSignalSetUserId(String userId) {
        try {
            if (TextUtils.isEmpty(userId)) {
                Log.w(TAG, "OneSignal userId is empty");
                return;
            }
            OneSignal.login(userId);
            Log.i(TAG, "OneSignal userId set: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "Error setting OneSignal userId", e);
        }
    }

    public static void wegame_openUrlByApp(String appUrl, String pkg, String remoteUri) {
        AppUtil.openUrlByApp(mContext, appUrl, pkg, remoteUri);
    }

    /**
     * The URL is checked with URLUtil before anything runs on the UI thread. There the web view is
     * created, then fetched back from MainActivity and opened only when present.
     */
    public static void wegame_openWEWebView(String url) {
        if(!URLUtil.isValidUrl(url)) {
            Log.e(TAG, "openWEWebView url is invalid");
            return;
        }

        final Activity activity = Cocos2dxHelper.getActivity();
        if(!(activity instanceof MainActivity)) {
            Log.e(TAG, "openWEWebView: MainActivity is null");
            return;
        }
        final MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(() -> {
            WEWebView.createWEWebView(mainActivity);
            WEWebView weWebView = mainActivity.getWEWebView();
            if(weWebView != null) {
                weWebView.open(url);
            }
        });
    }

    /**
     * Stores the value under key through AppConfigUtils, the store read by
     * wegame_getStringFromPreference.
     */
    public static final void wegame_saveStringToPreference(String key, String value) {
        AppConfigUtils.saveStringToPrefenence(mContext, key, value);
    }

    /**
     * Forwards all five values unchanged; nothing happens when init received no notification
     * object.
     */
    public static void wegame_sendPushNewsWithValue(String pushType, String content, String pushImgUrl, String subtitle, String title) {
        if(mAbstractNotification != null) {
            mAbstractNotification.sendPushNewsWithValue(pushType, content, pushImgUrl, subtitle, title);
        }
    }

    public static void wegame_setAppsflyerUserId(String appId) {
    }

    /**
     * Returns whatever MainActivity reports for the requested orientation.
     */
    public static boolean wegame_setScreenOrientation(int orientation) {
        return MainActivity.setScreenOrientation(orientation);
    }

    /**
     * Like close, runs on the UI thread and does nothing when no MainActivity or web view exists.
     */
    public static void wegame_setWEWebViewOpacity(final float value) {
        final Activity activity = Cocos2dxHelper.getActivity();
        if(!(activity instanceof MainActivity)) {
            Log.e(TAG, "setWEWebViewOpacity: MainActivity is null");
            return;
        }
        final MainActivity mainActivity = (MainActivity) activity;
        mainActivity.runOnUiThread(() -> {
            WEWebView weWebView = mainActivity.getWEWebView();
            if(weWebView != null) {
                weWebView.setOpacity(value);
            }
        });
    }

    public static void wegame_storeReviewInApp() {
    }

    public static void wegame_systemShareLink(String linkUrl, String content) {
        MainActivity.systemShareLink(linkUrl, content);
    }

    /**
     * Builds and sends one Adjust event. Each key of the eventParam JSON object becomes a callback
     * parameter, with its value as text via optString; for example {"level":5} gives level = "5".
     * revenueParam {"revenue":"1.99","currency":"USD"} sets revenue 1.99 USD. Malformed eventParam
     * JSON jumps to the catch and skips revenue handling too, yet the event is still tracked.
     */
    public static void wegame_trackAdjustEvent(String eventName, String eventParam, String revenueParam) {
        Log.i(TAG, "trackAdjustEvent--paramString1:" + eventName);
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(eventName);
        try {
            if(!TextUtils.isEmpty(eventParam)) {
                Log.i(TAG, "trackAdjustEvent--paramString2:" + eventParam);
                JSONObject jsonObject = new JSONObject(eventParam);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    adjustEvent.addCallbackParameter(key, jsonObject.optString(key));
                }
            }
            if(!TextUtils.isEmpty(revenueParam)) {
                Log.i(TAG, "trackAdjustEvent--paramString3:" + revenueParam);
                JSONObject revenueParamJson = new JSONObject(revenueParam);
                String revenueStr = revenueParamJson.optString("revenue");
                String currencyStr = revenueParamJson.optString("currency");
                if (!TextUtils.isEmpty(revenueStr)) {
                    // Starts at 0 so an unparsable revenue string fails the positive check and no
                    // revenue is set; "0", a negative value or a missing currency likewise leave
                    // the event without revenue.
                    double revenue = 0.0d;
                    try {
                        revenue = Double.parseDouble(revenueStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (revenue > 0 && !TextUtils.isEmpty(currencyStr)) {
                        adjustEvent.setRevenue(revenue, currencyStr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Adjust.trackEvent(adjustEvent);
    }

    public static void wegame_trackAppsFlyerEvent(String evnetName, String eventParam) {
    }

    /**
     * Logs the event without parameters and needs init to have created mFirebaseAnalytics; an
     * empty name is skipped.
     */
    public static void wegame_trackEventFirebase(String eventName) {
        if(TextUtils.isEmpty(eventName)) return;
        mFirebaseAnalytics.logEvent(eventName, null);
    }
}
