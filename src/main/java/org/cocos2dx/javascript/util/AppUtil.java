/*
 * Static helpers for the app: clipboard read and write through the clipboard manager held by
 * MainActivity, package metadata and version lookups, process and task-state checks, URL
 * classification, and starting other apps. The invite code is the only state kept: getInviteCode
 * reads the app_preferences store and, on its first call, resolves a code through
 * resolveInviteCode. That method tries the channel in the APK and then the clipboard, and the
 * result is saved with flags so that later calls only read storage. Many methods return a default
 * instead of throwing when the context is null or a lookup fails.
 */
package org.cocos2dx.javascript.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.walle.WalleChannelReader;

import java.util.List;

import org.cocos2dx.javascript.activity.MainActivity;

public class AppUtil {

    private static final String TAG = "AppUtil";

    private static final String META_KEY_TENANT = "app_tenant";
    private static final String META_KEY_CHANEL = "app_channel";
    /**
     * Manifest meta-data key read by getInitVersion; the value can come back as a non-String type,
     * which is why getInitVersion has a toString branch.
     */
    private static final String META_KEY_INIT_VERSION = "app_init_version";

    // SharedPreferences 相关常量
    private static final String PREF_NAME = "app_preferences";
    /**
     * getInviteCode writes this code and the two flags below in a single apply, so all three
     * change together.
     */
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String KEY_INVITE_CODE_INITIALIZED = "invite_code_initialized";
    /**
     * Read with a default of true when absent, and set to false once an invite code has been
     * stored.
     */
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    private static final String DEFAULT_VALUE = "";

    /**
     * 复制文本到剪贴板
     */
    public static void copyText(Context context, String content) {
        // The passed context is not read; the manager comes from MainActivity, and nothing is
        // copied when it is null.
        ClipboardManager clipboardManager = MainActivity.getClipboardManager();
        if (clipboardManager != null) {
            ClipData clip = ClipData.newPlainText(null, content);
            clipboardManager.setPrimaryClip(clip);
        }
    }

    public static void exitApp() {
        // Kills this process by its own pid; the exit call after it is a further attempt to stop
        // the VM if the process is still running.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public static String getChannel(Context context) {
        // Returns a fixed channel string and logs it; the context argument is not used.
        String channel = "4611686018428227915";
        Log.i(TAG, channel);
        return channel;
    }

    public static String getChannelFromApk(Context context) {
        return "";
    }

    /**
     * 获取剪贴板中的文本内容
     *
     * @param context 上下文
     * @return 剪贴板中的文本，如果没有则返回空字符串
     */
    public static String getClipboardText(Context context) {
        // Only the first item of the primary clip is read; a missing manager, clip or item, or an
        // item without text, leaves the default.
        String text = DEFAULT_VALUE;
        ClipboardManager clipboardManager = MainActivity.getClipboardManager();
        if (clipboardManager != null) {
            ClipData clip = clipboardManager.getPrimaryClip();
            if (clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    // getText is null for items that hold only a URI or an intent.
                    CharSequence cs = item.getText();
                    if (cs != null) {
                        text = cs.toString();
                    }
                }
            }
        }
        return text;
    }

    public static String getInitVersion(Context context) {
        // Every failure path (null context, package not found, absent meta-data or key, empty
        // value, any exception) returns the same fixed version string.
        if (context == null) {
            Log.w(TAG, "getInitVersion: context is null");
            return "1.0.0.0";
        }

        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo == null) {
                Log.w(TAG, "getInitVersion: ApplicationInfo or metaData is null");
                return "1.0.0.0";
            }

            if (applicationInfo.metaData == null) {
                Log.w(TAG, "getInitVersion: ApplicationInfo or metaData is null");
                return "1.0.0.0";
            }

            Object metaValue = applicationInfo.metaData.get(META_KEY_INIT_VERSION);
            if (metaValue == null) {
                Log.w(TAG, "getInitVersion: version value is null");
                return "1.0.0.0";
            }

            // 处理不同类型的返回值
            String version;
            // Example: a manifest value written as 1.5 arrives as a Float and becomes "1.5", while
            // a String value passes through unchanged.
            if (metaValue instanceof String) {
                version = (String) metaValue;
            } else {
                // 如果是数字类型，转换为字符串
                version = metaValue.toString();
            }

            if (TextUtils.isEmpty(version)) {
                Log.w(TAG, "getInitVersion: version value is empty");
                return "1.0.0.0";
            }

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getInitVersion: Package name not found", e);
            return "1.0.0.0";
        } catch (Exception e) {
            Log.e(TAG, "getInitVersion: Unexpected error", e);
            return "1.0.0.0";
        }
    }

    /**
     * 获取邀请码:
     * 1. 首次从 APK WALLE 渠道获取邀请码，如果 APK 中没有，则从剪贴板解析
     * 2. 存储到 KV 存储中
     * 3. 之后直接从 KV 中读取
     *
     * @param context Android 上下文对象
     * @return 邀请码，如果不存在则返回默认值
     */
    public static String getInviteCode(Context context) {
        if (context == null) {
            Log.w(TAG, "getInviteCode: context is null");
            return DEFAULT_VALUE;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The initialized flag, not the stored code, decides whether storage is used, so a code
        // stored empty once is returned on every later call and never resolved again.
        boolean initialized = prefs.getBoolean(KEY_INVITE_CODE_INITIALIZED, false);

        if (initialized) {
            // 已经初始化，直接从存储中读取
            String inviteCode = prefs.getString(KEY_INVITE_CODE, DEFAULT_VALUE);
            Log.d(TAG, "getInviteCode: from storage: " + inviteCode);
            // putString below never stores null, but the guard keeps null away from callers even
            // if the store holds something else.
            return inviteCode != null ? inviteCode : DEFAULT_VALUE;
        }

        // 首次获取：从 APK渠道或剪贴板解析
        boolean isFirstLaunch = prefs.getBoolean(KEY_FIRST_LAUNCH, true);
        String inviteCode = isFirstLaunch ? resolveInviteCode(context) : getInviteCodeFromApk(context);
        if (inviteCode == null) {
            inviteCode = DEFAULT_VALUE;
        }

        // 存储到 SharedPreferences
        prefs.edit()
                .putString(KEY_INVITE_CODE, inviteCode)
                .putBoolean(KEY_INVITE_CODE_INITIALIZED, true)
                .putBoolean(KEY_FIRST_LAUNCH, false)
                .apply();

        Log.i(TAG, "getInviteCode: initialized and stored: " + inviteCode);
        return inviteCode;
    }

    /**
     * 从多渠道 apk v2 方式获取邀请码
     */
    public static String getInviteCodeFromApk(Context context) {
        if (context == null) {
            return DEFAULT_VALUE;
        }
        try {
            // Reads the channel string stored in the APK's v2 signing block; an empty result or
            // any exception gives DEFAULT_VALUE.
            String inviteCode = WalleChannelReader.getChannel(context);
            if (!TextUtils.isEmpty(inviteCode)) {
                Log.d(TAG, "getInviteCodeFromApk: " + inviteCode);
                return inviteCode;
            }
        } catch (Exception e) {
            Log.e(TAG, "getInviteCodeFromApk: Walle 读取失败", e);
        }
        return DEFAULT_VALUE;
    }

    public static String getPackageName(Context context) {
        // A null context gives an empty string instead of throwing.
        return context == null ? "" : context.getPackageName();
    }

    public static String getTenant(Context context) {
        // Returns a fixed tenant string; the context is not read.
        return "5046741586047664678";
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // Any exception, including the one a null context causes, leaves the result at 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            // On failure the result stays ""; versionName itself may be null when the package
            // declares none.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 根据APP包名来判断app是否已经安装在手机里
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        boolean isInstalled = false;
        try {
            // This flag also matches packages removed with their data kept, so those count as
            // installed; only NameNotFoundException is caught here.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            // 已安装
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // 未安装
            e.printStackTrace();
        }
        return isInstalled;
    }

    public static boolean isBackground(Context context) {
        boolean isBackground = false;
        if (context == null) {
            return isBackground;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return isBackground;
        }

        // Looks for this app's own process by name; the result is true only when its importance
        // equals IMPORTANCE_BACKGROUND exactly, and false if no process matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.processName.equals(context.getPackageName())) {
                isBackground = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
                break;
            }
        }
        return isBackground;
    }

    public static boolean isForeground(Context context, Class clazz) {
        boolean isForeground = false;
        if (context == null || clazz == null) {
            return isForeground;
        }

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one task, the most recent.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null) {
                if (runningTaskInfos.size() == 0) {
                    return false;
                }
                String className = clazz.getName();
                for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {
                    if (taskInfo.topActivity != null) {
                        // Match by substring: true when the top activity's short class name
                        // contains the full name of clazz.
                        if (taskInfo.topActivity.getShortClassName().contains(className)) {
                            isForeground = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a null activity manager, gives false.
            isForeground = false;
        }
        return isForeground;
    }

    /**
     * 是否是链接地址
     *
     * @param textUrl text/url
     */
    public static boolean isLink(String textUrl) {
        boolean isLink = false;
        if (TextUtils.isEmpty(textUrl)) {
            return isLink;
        }
        textUrl = textUrl.toLowerCase();
        if (textUrl.startsWith("http://") || textUrl.startsWith("https://")) {
            isLink = true;
        }
        return isLink;
    }

    /**
     * Determine whether it starts with the specified system scheme
     *
     * @param url url
     */
    public static boolean isSystemScheme(String url) {
        boolean isSystemScheme = false;
        if (TextUtils.isEmpty(url)) {
            return isSystemScheme;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                return isSystemScheme;
            }
            scheme = scheme.toLowerCase();
            if ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme) || "market".equals(scheme)) {
                isSystemScheme = true;
            }
        } catch (Exception e) {

        }
        return isSystemScheme;
    }

    public static void launchApp(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        // A null context makes isAppInstalled return false, so the method returns before it uses
        // the context.
        boolean isInstalled = isAppInstalled(context, pkg);
        if (!isInstalled) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(pkg);
        // 已安装但没有启动入口的应用
        if (intent == null) {
            return;
        }
        // NEW_TASK lets a non-Activity context start the intent; CLEAR_TOP finishes any activities
        // above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 通过APP去打开url地址,如果没有安装app则调用浏览器直接打开url
     *
     * @param appUrl    app scheme
     * @param pkg       包名
     * @param remoteUri 网络地址的url
     */
    public static void openUrlByApp(Context context, String appUrl, String pkg, String remoteUri) {
        // A package name is required even when the browser fallback would be used.
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        boolean isInstalled = isAppInstalled(context, pkg);

        // appUrl is used when the package is installed, otherwise remoteUri; with the package set,
        // the intent can only resolve inside that app, and if nothing there handles it,
        // startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(isInstalled ? appUrl : remoteUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isInstalled) {
            intent.setPackage(pkg);
        }
        context.startActivity(intent);
    }

    /**
     * 从剪贴板解析邀请码
     *
     * @param context Android 上下文对象
     * @return 邀请码，如果不存在则返回空字符串
     */
    private static String parseInviteCodeFromClipboard(Context context) {
        String inviteCode = DEFAULT_VALUE;
        String clipboardText = getClipboardText(context);
        if (TextUtils.isEmpty(clipboardText)) {
            Log.d(TAG, "getInviteCode: clipboard is empty");
            return inviteCode;
        }

        Log.d(TAG, "getInviteCode: clipboard content: " + clipboardText);

        // 从剪贴板文本中解析 inviteCode
        String keyStr = "inviteCode=";
        // Plain substring test, so keys such as "myinviteCode=" also match.
        if (!clipboardText.contains(keyStr)) {
            Log.d(TAG, "getInviteCode: no invite code found in clipboard");
            return inviteCode;
        }

        try {
            int startIndex = clipboardText.indexOf(keyStr);
            if (startIndex == -1) {
                return inviteCode;
            }

            startIndex = startIndex + keyStr.length();
            int endIndex = clipboardText.indexOf("&", startIndex);
            if (endIndex != -1) {
                inviteCode = clipboardText.substring(startIndex, endIndex);
            } else {
                inviteCode = clipboardText.substring(startIndex);
            }

            // An empty value, as in "inviteCode=&b=2", falls through to the default below.
            if (!TextUtils.isEmpty(inviteCode)) {
                Log.d(TAG, "getInviteCode: found invite code: " + inviteCode);
                return inviteCode;
            }
        } catch (Exception e) {
            Log.e(TAG, "getInviteCode: error parsing invite code", e);
        }
        Log.d(TAG, "getInviteCode: no invite code found in clipboard");
        return DEFAULT_VALUE;
    }

    private static String resolveInviteCode(Context context) {
        // The APK channel wins; the clipboard is parsed only when the APK gives nothing.
        String inviteCode = getInviteCodeFromApk(context);
        if (!TextUtils.isEmpty(inviteCode)) {
            return inviteCode;
        }
        return parseInviteCodeFromClipboard(context);
    }
}
