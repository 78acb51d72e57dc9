/*
 * Gathers device, network and app facts on Android through static methods that share one Context
 * stored by init, along with cached device and advertising IDs. init stores the Context and
 * registers the advertising-ID callback, and the getters that read the stored Context (Android ID,
 * sensors, MAC address, device ID, memory) need init to have run first.
 * getCustomerDeviceReportJson runs the private probes and builds one JSON report from them. Each
 * probe logs a failure and falls back to an empty string, zero, false or "NONE". getDeviceId picks
 * one ID from preferences, the MAC address, the Android ID or a generated string, then saves and
 * caches it.
 */
package org.cocos2dx.javascript.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;

import java.io.File;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";

    /**
     * Set only by init. The getters that read it directly depend on init having been called.
     */
    private static Context mContext;

    /**
     * In-memory cache of getDeviceId's result; it stays null until the first call settles on an
     * ID.
     */
    private static String mDeviceId;

    /**
     * Filled only by the Adjust callback registered in getGoogleAdId, and null until that callback
     * runs.
     */
    private static String mGoogleAdId;

    /**
     * 1,048,576 bytes, the divisor for every byte-to-megabyte conversion here.
     */
    private static final long BYTES_PER_MB = 1024 * 1024;

    private static final String PREF_KEY_AID = "aid";
    /**
     * getMacAddress rejects an address equal to this just as it rejects an empty one.
     */
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * 私有化构造函数，防止实例化。
     */
    private DeviceUtil() {
    }

    /**
     * Anything under one MB, zero included, gives "" instead of a number. Larger values get two
     * decimals: 3221225472 bytes gives "3072.00".
     */
    private static String byteToMBString(long byteNum) {
        if (byteNum < BYTES_PER_MB) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数
        return df.format((double) byteNum / BYTES_PER_MB);
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rounds to two decimals through Math.round on the value times 100. For example, 2.625 becomes
     * 262.5, rounds to 263, and comes back as 2.63.
     */
    private static double roundDensity(float density) {
        return Math.round(density * 100d) / 100d;
    }

    /**
     * Joined with commas in the platform's preference order, for example "arm64-v8a,armeabi-v7a".
     */
    private static String getAbisString() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            return "";
        }
        return TextUtils.join(",", abis);
    }

    /**
     * Uses the default time zone but writes no offset, so the string does not say which zone it is
     * in. Returns "" when the package lookup fails.
     */
    private static String getFirstInstallTimeIso(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return sdf.format(new Date(packageInfo.firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getFirstInstallTimeIso error", e);
            return "";
        }
    }

    /**
     * Whole megabytes, truncated by integer division. Returns 0 when the service is missing or any
     * call throws.
     */
    private static long getTotalMemoryMb(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return 0;
            }
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            return memInfo.totalMem / BYTES_PER_MB;
        } catch (Exception e) {
            Log.e(TAG, "getTotalMemoryMb error", e);
            return 0;
        }
    }

    /**
     * Counts sensors of every type. It reads the stored Context rather than taking one as a
     * parameter, so it depends on init.
     */
    private static int getSensorCount() {
        try {
            SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return 0;
            }
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            return sensors == null ? 0 : sensors.size();
        } catch (Exception e) {
            Log.e(TAG, "getSensorCount error", e);
            return 0;
        }
    }

    /**
     * On API 23 and later it checks the active network's transports in the order Wi-Fi, cellular,
     * ethernet, so a network with both Wi-Fi and cellular reports WIFI. Older versions use the
     * NetworkInfo type, where ethernet falls through to OTHER. Any exception yields NONE.
     */
    static String getNetworkTypeName(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "NONE";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return "NONE";
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    return "NONE";
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI";
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "MOBILE";
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return "ETHERNET";
                }
                return "OTHER";
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "NONE";
            }
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return "MOBILE";
            }
            return "OTHER";
        } catch (Exception e) {
            Log.e(TAG, "getNetworkTypeName error", e);
            return "NONE";
        }
    }

    /**
     * On API 23 and later it checks the active network for the VPN transport. Older versions
     * instead look for an interface that is up and named tun0.
     */
    private static boolean isVpnActive(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && "tun0".equals(networkInterface.getName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "isVpnActive error", e);
            return false;
        }
    }

    /**
     * Only the JVM proxy system properties are read; a non-empty http or https proxy host counts
     * as enabled.
     */
    private static boolean isProxyEnabled() {
        try {
            if (!TextUtils.isEmpty(System.getProperty("http.proxyHost"))) {
                return true;
            }
            return !TextUtils.isEmpty(System.getProperty("https.proxyHost"));
        } catch (Exception e) {
            Log.e(TAG, "isProxyEnabled error", e);
            return false;
        }
    }

    /**
     * The build-tag check runs first and returns early. Only then is each listed su or Superuser
     * path probed, and any single existing file makes the result true.
     */
    private static boolean isRooted() {
        String[] paths = new String[]{
                "/system/app/Superuser.apk",
                "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"
        };
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default of 0 applies when the setting is absent, so only an explicit 1 counts as
     * enabled.
     */
    private static boolean isAdbEnabled(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            Log.e(TAG, "isAdbEnabled error", e);
            return false;
        }
    }

    /**
     * Returns "" both when no installer is recorded and when the lookup throws.
     */
    private static String getInstallerPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String installer = packageManager.getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            Log.e(TAG, "getInstallerPackageName error", e);
            return "";
        }
    }

    private static boolean isEmulatorDevice() {
        // safeString keeps a null build field from throwing on toLowerCase. Locale.US makes the
        // lower-casing independent of the device locale.
        String fingerprint = safeString(Build.FINGERPRINT).toLowerCase(Locale.US);
        String model = safeString(Build.MODEL).toLowerCase(Locale.US);
        String manufacturer = safeString(Build.MANUFACTURER).toLowerCase(Locale.US);
        String brand = safeString(Build.BRAND).toLowerCase(Locale.US);
        String product = safeString(Build.PRODUCT).toLowerCase(Locale.US);
        String hardware = safeString(Build.HARDWARE).toLowerCase(Locale.US);

        // One hit among these eleven substring tests is enough to report an emulator.
        return fingerprint.startsWith("generic")
                || fingerprint.contains("emulator")
                || fingerprint.contains("sdk_gphone")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for x86")
                || manufacturer.contains("genymotion")
                || brand.startsWith("generic")
                || product.contains("sdk")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu");
    }

    /**
     * The log call goes through getGoogleAdId, which also registers a lookup if no advertising ID
     * is stored yet. The method then returns the Adjust adid, or "" when it is empty.
     */
    public static String getAdjustId() {
        Log.i(TAG, "getGoogleAdId: " + getGoogleAdId());
        String adid = Adjust.getAdid();
        if (TextUtils.isEmpty(adid)) {
            return "";
        }
        return adid;
    }

    /**
     * Everything runs inside one try block, so an exception from any put or probe throws away the
     * partial report and returns "{}", as a null context also does. Flags are written as 1 or 0,
     * memory in whole MB, density to two decimals and uptime in milliseconds since boot.
     */
    public static String getCustomerDeviceReportJson(Context context) {
        if (context == null) {
            return "{}";
        }
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            JSONObject json = new JSONObject();
            // getAndroidId and getSensorCount read the stored Context, not this argument, so init
            // must already have run.
            json.put("androidId", getAndroidId());
            json.put("brand", safeString(Build.BRAND));
            json.put("model", safeString(Build.MODEL));
            json.put("manufacturer", safeString(Build.MANUFACTURER));
            json.put("device", safeString(Build.DEVICE));
            json.put("product", safeString(Build.PRODUCT));
            json.put("hardware", safeString(Build.HARDWARE));
            json.put("fingerprint", safeString(Build.FINGERPRINT));
            json.put("abis", getAbisString());
            json.put("sdkInt", Build.VERSION.SDK_INT);
            json.put("androidVersion", safeString(Build.VERSION.RELEASE));
            json.put("sensorCount", getSensorCount());
            json.put("cpuCount", Runtime.getRuntime().availableProcessors());
            json.put("totalMemory", getTotalMemoryMb(context));
            json.put("rooted", isRooted() ? 1 : 0);
            json.put("adbEnabled", isAdbEnabled(context) ? 1 : 0);
            json.put("emulator", isEmulatorDevice() ? 1 : 0);
            json.put("vpn", isVpnActive(context) ? 1 : 0);
            json.put("proxy", isProxyEnabled() ? 1 : 0);
            json.put("networkType", getNetworkTypeName(context));
            json.put("screenWidth", displayMetrics.widthPixels);
            json.put("screenHeight", displayMetrics.heightPixels);
            json.put("density", roundDensity(displayMetrics.density));
            json.put("installer", safeString(getInstallerPackageName(context)));
            json.put("appVersion", safeString(AppUtil.getVersionName(context)));
            json.put("channelCode", safeString(AppUtil.getChannel(context)));
            // Timezone is the zone ID, such as "Europe/Paris". Language is a full tag such as
            // "en-US", unlike the bare code that getLanguage returns.
            json.put("timezone", TimeZone.getDefault().getID());
            json.put("language", Locale.getDefault().toLanguageTag());
            json.put("uptime", SystemClock.elapsedRealtime());
            json.put("firstInstallTime", getFirstInstallTimeIso(context));

            // The ip field is always written as an empty string.
            json.put("ip", "");
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "getCustomerDeviceReportJson error", e);
            return "{}";
        }
    }

    /**
     * Returns "" both for an empty value and for the sixteen-zero string, so callers can treat
     * them the same way.
     */
    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId) || TextUtils.equals("0000000000000000", androidId)) {
            return "";
        }
        return androidId;
    }

    /**
     * 获取MAC地址。
     *
     * @return MAC地址。
     */
    public static String getMacAddress() {
        try {
            // 尝试通过 WifiManager 获取
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi connection info is tried first. Only when its address is empty or the
            // default value does the interface scan below run.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();
            if (!TextUtils.isEmpty(macAddress) && !DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                return macAddress;
            }

            // 备用方案：通过网络接口获取
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Only wlan0 and eth0 are considered, in the order the system lists interfaces, and
            // the first with a usable address is returned.
            for (NetworkInterface intf : interfaces) {
                String name = intf.getName().toLowerCase();
                if (name.equals("wlan0") || name.equals("eth0")) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) continue;
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits and a colon. Six bytes make
                        // 18 characters, and 17 remain once the trailing colon is removed.
                        sb.append(String.format("%02X:", b));
                    }
                    if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                    String addr = sb.toString();
                    // The default address contains only digits and colons, so comparing it against
                    // the uppercase string works.
                    if (!TextUtils.isEmpty(addr) && !DEFAULT_MAC_ADDRESS.equals(addr)) {
                        return addr;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting MAC address", e);
        }
        return "";
    }

    /**
     * IDs are tried in order: the cached field, the preference saved under "aid", the MAC address,
     * the Android ID, and finally "a-" plus a generated string. Once saved, the stored value is
     * reused on later runs even if the MAC address or Android ID changes.
     */
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(mDeviceId)) {
            return mDeviceId;
        }

        String deviceId = AppConfigUtils.getStringFromPrefenence(mContext, PREF_KEY_AID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getMacAddress();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getAndroidId();
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "a-" + GameIDUtil.createUUIDString(36);
            }
            // Reached only when nothing was stored, so an existing stored ID is never overwritten.
            AppConfigUtils.saveStringToPrefenence(mContext, PREF_KEY_AID, deviceId);
        }
        Log.i(TAG, "getDeviceId, deviceId: " + deviceId);
        mDeviceId = deviceId;
        return mDeviceId;
    }

    /**
     * A null or empty type means total. Any other value, not only a specific keyword, returns
     * available memory. Failures return "0.00", while a result under one MB comes back from
     * byteToMBString as "".
     */
    public static String getMemory(String type) {
        long result = 0;
        boolean isTypeNull = TextUtils.isEmpty(type);
        try {
            if (isTypeNull) {
                // 默认全部
                type = "total";
            }

            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return "0.00";
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);

            // 取得各项内存参数
            if (type.equals("total")) {
                result = memoryInfo.totalMem;
            } else {
                result = memoryInfo.availMem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting memory info", e);
            return "0.00";
        }
        return byteToMBString(result);
    }


    /**
     * Joins each sensor's integer type with colons, for example types 1, 4 and 2 give "1:4:2", and
     * repeated types are kept. Any exception gives "".
     */
    public static String getSensorType() {
        try {
            SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
            StringBuilder sb = new StringBuilder();
            for (Sensor s : sensors) {
                sb.append(s.getType());
                sb.append(":");
            }
            // Removes the trailing colon; with no sensors the builder is empty and "" is returned.
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error getting sensor types", e);
        }
        return "";
    }

    /**
     * Must be called before the getters that read the stored Context. It also registers the
     * advertising-ID callback early, so the ID may already be stored when it is first asked for.
     */
    public static void init(Context context) {
        mContext = context;
        getGoogleAdId();
    }

    /**
     * Bare ISO language code of the default locale, for example "en".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Country code of the default locale, which can be "" when the locale has no region.
     */
    public static String getCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceProduct() {
        return Build.PRODUCT;
    }


    /**
     * While no ID is stored, every call registers a new Adjust callback and returns what is stored
     * at that moment. It therefore returns "" until a callback has delivered an ID, and an empty
     * ID from the callback leads to another registration on the next call.
     */
    public static String getGoogleAdId() {
        if (TextUtils.isEmpty(mGoogleAdId)) {
            //注册回调
            Adjust.getGoogleAdId(mContext, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    Log.i(TAG, "getGoogleAdId, adId: " + googleAdId);
                    // Stored for later calls only; getGoogleAdId never waits for this assignment
                    // before returning.
                    mGoogleAdId = googleAdId;
                }
            });
        }
        return TextUtils.isEmpty(mGoogleAdId) ? "" : mGoogleAdId;
    }
}
