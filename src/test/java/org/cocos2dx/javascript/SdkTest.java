/*
 * Checks the bridge calls that forward to third-party SDKs and the getters that read from the
 * device, the manifest and stored preferences. It covers Adjust event forwarding, OneSignal calls,
 * the install referrer fetched from a store service registered with the shadow package manager,
 * and invite codes taken first from a channel in the APK signing block and then from the
 * clipboard. It also checks the stored device ID and the device and app getters. apkWithChannel
 * builds the smallest file the channel reader accepts. Several getters must keep their first
 * answer even after their source changes.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.util.NativeUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @After
    public void stop() {
        AppHost.stop();
    }

    /**
     * Adjust logs each request it sends. Lines starting with the event path are tracked events,
     * one for each call that reached the SDK.
     */
    private static List<String> adjustEvents() {
        return AppHost.logs("Adjust").stream().filter(m -> m.startsWith("Path:      /event")).collect(Collectors.toList());
    }

    @Test
    public void adjustEventReachesTheSdkWithCallbackParametersAndRevenue() throws Exception {
        AppHost.start();

        // The first call has no event token and is dropped, so only two events arrive. The second
        // carries 1.99 USD, which the log prints with five decimals as 1.99000, and its callback
        // parameter arrives as the string "3". The third has zero revenue, so its event carries no
        // revenue field.
        NativeUtil.wegame_trackAdjustEvent("", "{\"level\":2}", "");
        NativeUtil.wegame_trackAdjustEvent("abc123", "{\"level\":3}", "{\"revenue\":1.99,\"currency\":\"USD\"}");
        NativeUtil.wegame_trackAdjustEvent("def456", "", "{\"revenue\":0,\"currency\":\"USD\"}");

        AppHost.await(() -> adjustEvents().size() == 2);
        String event = adjustEvents().get(0);
        assertTrue(event.contains("event_token      abc123"));
        assertTrue(event.contains("callback_params  {\"level\":\"3\"}"));
        assertTrue(event.contains("revenue          1.99000"));
        assertTrue(event.contains("currency         USD"));
        assertTrue(adjustEvents().get(1).contains("event_token      def456"));
        assertFalse(adjustEvents().get(1).contains("revenue"));
    }

    @Test
    public void oneSignalCallsReachTheInitialisedSdk() {
        MainActivity activity = AppHost.start().get();

        // The tag with an empty key is dropped. The log therefore holds the initialisation plus
        // one line for each of the other four calls, in call order. The permission request uses
        // request code 1001.
        NativeUtil.wegame_oneSignalSetTag("", "1");
        NativeUtil.wegame_oneSignalSetTag("vip", "1");
        NativeUtil.wegame_oneSignalSetAliases("player", "p7");
        NativeUtil.wegame_oneSignalSetUserId("u7");
        NativeUtil.wegame_oneSignalRequestPermission();

        assertEquals(Arrays.asList("initWithContext: ONESIGNAL_APP_ID", "addTag: vip=1", "addAliases: {player=p7}",
                "login: u7", "optIn"), AppHost.logs("OneSignal"));
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void installReferrerIsEmptyUntilTheStoreAnswers() {
        // The store package, a resolvable bind intent for its referrer service, and a bound stub
        // are all registered before the activity is built. This lets the install-referrer client
        // find, bind and query the service.
        String store = "com.android.vending";
        PackageInfo storePackage = new PackageInfo();
        storePackage.packageName = store;
        storePackage.versionCode = 80837300;
        storePackage.applicationInfo = new ApplicationInfo();
        storePackage.applicationInfo.packageName = store;
        shadowOf(AppHost.context().getPackageManager()).installPackage(storePackage);
        ComponentName service = new ComponentName(store, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = store;
        resolveInfo.serviceInfo.name = service.getClassName();
        shadowOf(AppHost.context().getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // Whatever request arrives, the stub answers with the referrer string
                        // under install_referrer.
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", "utm_source=friend");
                        return answer;
                    }
                });

        // The store alone: Google Play services, which Adjust asks for the ad id, is not there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        // After create() alone the referrer is still empty. It arrives only after start and
        // resume, once the main looper has run the queued work, and then exactly one service
        // connection has been unbound.
        ActivityController<MainActivity> controller = AppHost.build(AppHost.launchIntent()).create();
        assertEquals("", NativeUtil.wegame_getInstallReferrer());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=friend", NativeUtil.wegame_getInstallReferrer());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /** An APK whose signing block holds the channel, before an empty central directory. */
    private static String apkWithChannel(String channel) throws Exception {
        // The value is a JSON object naming the channel. For "INV42" it is 19 bytes.
        byte[] value = ("{\"channel\":\"" + channel + "\"}").getBytes(StandardCharsets.UTF_8);
        // The block size excludes its own leading 8-byte field and counts the pair length (8), the
        // pair ID (4), the value, the trailing size copy (8) and the 16-byte magic. For INV42 that
        // is 8+4+19+8+16 = 55.
        int blockSize = 8 + 4 + value.length + 8 + 16;
        // The file holds the leading size field, the block, and a 22-byte end-of-central-directory
        // record with no comment, which is 85 bytes for INV42. ZIP and APK integers are
        // little-endian.
        ByteBuffer apk = ByteBuffer.allocate(8 + blockSize + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The pair length covers the ID plus the value (4+19 = 23 for INV42). The block size is
        // written both before the pair and after it, just ahead of the magic.
        apk.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value)
                .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The end-of-central-directory record declares no entries and a central directory of size
        // zero. Its offset, 8+blockSize (63 for INV42), points just past the magic, where a reader
        // expects the signing block to end.
        apk.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(8 + blockSize).putShort((short) 0);
        File file = File.createTempFile("base", ".apk");
        Files.write(file.toPath(), apk.array());
        return file.getPath();
    }

    @Test
    public void inviteCodeComesFromTheApkChannelAndIsKept() throws Exception {
        MainActivity activity = AppHost.start().get();
        // sourceDir points the app at the built file. Pointing it at a different channel
        // afterwards must not change the answer, because the first code read is kept.
        activity.getApplicationInfo().sourceDir = apkWithChannel("INV42");

        assertEquals("INV42", NativeUtil.wegame_getInviteCode());

        activity.getApplicationInfo().sourceDir = apkWithChannel("OTHER");
        assertEquals("INV42", NativeUtil.wegame_getInviteCode());
    }

    @Test
    public void inviteCodeComesFromTheClipboardWhenTheApkHasNoneAndIsKept() {
        AppHost.start();
        ClipboardManager clipboard = AppHost.context().getSystemService(ClipboardManager.class);
        // The code after inviteCode= ends at the next &, so the answer is AB12 and not AB12&t=1. A
        // later clipboard holding another code is ignored.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "Join https://game.test/?inviteCode=AB12&t=1"));

        assertEquals("AB12", NativeUtil.wegame_getInviteCode());

        clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://game.test/?inviteCode=ZZ99"));
        assertEquals("AB12", NativeUtil.wegame_getInviteCode());
    }

    @Test
    public void deviceIdIsKeptUnderAidAcrossStarts() {
        AppHost.start();
        // The ID is non-empty and stored in the app_config preferences under aid. A second start
        // reads the stored value back rather than making a new one.
        String deviceId = NativeUtil.wegame_getDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, AppHost.context().getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("aid", null));
        AppHost.stop();

        AppHost.start();
        assertEquals(deviceId, NativeUtil.wegame_getDeviceId());
    }

    @Test
    public void deviceAndAppGettersAnswerFromTheDeviceAndTheManifest() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Here 3 GiB total and 1 GiB available. The getter reports megabytes with two decimals:
        // "3072.00" for an empty kind and "1024.00" for avail.
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        shadowOf(AppHost.context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        SensorManager sensors = AppHost.context().getSystemService(SensorManager.class);
        // Accelerometer and gyroscope have the Android sensor types 1 and 4, which the getter
        // joins with a colon as "1:4". The report counts the same two sensors.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        AppHost.start();

        assertEquals(Build.BRAND, NativeUtil.wegame_getDeviceBrand());
        assertEquals(Build.MODEL, NativeUtil.wegame_getDeviceModel());
        assertEquals(Build.PRODUCT, NativeUtil.wegame_getDeviceProduct());
        assertEquals(Build.PRODUCT, NativeUtil.wegame_getDeviceProdut());
        assertEquals("3072.00", NativeUtil.wegame_getMemory(""));
        assertEquals("1024.00", NativeUtil.wegame_getMemory("avail"));
        assertEquals("1:4", NativeUtil.wegame_getSensorType());
        JSONObject report = new JSONObject(NativeUtil.wegame_getCustomerDeviceReport());
        assertEquals(3072, report.getInt("totalMemory"));
        assertEquals(2, report.getInt("sensorCount"));
        assertEquals("1.0.0", report.getString("appVersion"));
        // In this setup there is neither an ad ID nor an Adjust ID, so both read as empty strings.
        assertEquals("", NativeUtil.wegame_getGoogleAdId());
        assertEquals("", NativeUtil.wegame_getAdjustId());

        // These values come from the manifest of the app under test.
        assertEquals("1", NativeUtil.wegame_getVersionCode());
        assertEquals("1.0.0", NativeUtil.wegame_getVersionName());
        assertEquals("org.cocos2dx.javascript", NativeUtil.wegame_getPackageName());
        assertEquals("1.0.0.0", NativeUtil.wegame_getInitVersion());
        // With no store installed the referrer reads as the string "null". This differs from the
        // empty string returned while an installed store has not yet answered.
        assertEquals("null", NativeUtil.wegame_getInstallReferrer());
    }
}
