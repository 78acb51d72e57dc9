package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.util.DeviceUtil;
import org.cocos2dx.javascript.util.NativeUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for the tests: starts MainActivity as the launcher would, and reads what
 * the app handed to the script engine.
 */
public final class AppHost {
    private static final List<ActivityController<MainActivity>> sStarted = new ArrayList<>();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent launchIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    public static ActivityController<MainActivity> start() {
        return start(launchIntent());
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        return build(intent).setup();
    }

    /** Prepares the host and the activity, as far as before its onCreate. */
    public static ActivityController<MainActivity> build(Intent intent) {
        // Install-time permissions, which the system grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // Nothing leaves this machine: Adjust keeps its packages queued, and logs each in full.
        Adjust.setOfflineMode(true);
        AdjustFactory.getLogger().setLogLevel(LogLevel.VERBOSE, false);
        AdjustFactory.getLogger().lockLogLevel();
        // A new process would start with the script not yet loaded.
        setStatic(NativeUtil.class, "mJsInitFinish", false);
        setStatic(MainActivity.class, "mJsInitFinish", false);
        setStatic(DeviceUtil.class, "mDeviceId", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        sStarted.add(controller);
        return controller;
    }

    /** Destroys what the test started, as the system does when the task ends. */
    public static void stop() {
        for (ActivityController<MainActivity> controller : sStarted) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        sStarted.clear();
    }

    /** The scripts that reached the engine so far, in order. */
    public static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg.substring("evalString: ".length()));
        }
        return scripts;
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private static void setStatic(Class<?> clazz, String name, Object value) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
