/*
 * Robolectric tests drive MainActivity through AppHost and NativeUtil's wegame_ entry points. They
 * check startup setup, the single-instance rule, cover-install detection, script delivery around
 * the JS handshake, the clipboard and preferences, sharing, orientation, the media store,
 * lifecycle teardown and other-app launching. Script output is read back through AppHost.scripts,
 * which idles the main looper and reads the bridge's log. Each test starts from AppHost's reset
 * statics, and the @After hook destroys everything started.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppHost.scripts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.observable.CommandObservable;
import org.cocos2dx.javascript.observable.ObservableManager;
import org.cocos2dx.javascript.util.NativeUtil;
import org.cocos2dx.javascript.webview.WEWebView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Without destroying activities after each test, network callbacks and observers from one test
     * would change the exact counts that later tests assert.
     */
    @After
    public void stop() {
        AppHost.stop();
    }

    @Test
    public void launcherStartSetsUpWindowStorageAndServices() {
        MainActivity activity = AppHost.start().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The notification permission is requested at launch.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNotNull(MainActivity.getClipboardManager());
        // Startup creates the script storage database, which coverInstallFlag later reads.
        assertTrue(activity.getDatabasePath("jsb.sqlite").exists());
        assertEquals(activity, Cocos2dxHelper.getActivity());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Exactly one callback is expected, which matches NetworkUtil's rule that registering
        // again is a no-op.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void copyThatIsNotTaskRootFinishesAndLeavesTheRunningOneAlone() {
        MainActivity first = AppHost.start().get();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, AppHost.launchIntent());
        // Pretends the second copy was launched into a task that already has a root, then runs
        // only onCreate.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();

        assertTrue(second.get().isFinishing());
        // The finishing copy must not replace the running activity as the helper's current
        // activity.
        assertEquals(first, Cocos2dxHelper.getActivity());
        // Destroying the copy must not unregister the first activity's network callback, so the
        // count stays at one.
        second.destroy();
        ConnectivityManager connectivity = first.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void onlyARaisedVersionCodeMarksCoverInstall() {
        AppHost.start();
        AppHost.stop();
        // The first launch has no stored version code and the second stores the same one, so
        // neither counts as a cover install.
        assertEquals(null, coverInstallFlag());

        AppHost.start();
        AppHost.stop();
        assertEquals(null, coverInstallFlag());

        // A stored version code of 0 is lower than the installed one, so this start looks like an
        // upgrade; commit writes synchronously, before the start.
        AppHost.context().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("version_code", 0).commit();
        AppHost.start();
        assertEquals("1", coverInstallFlag());
    }

    /**
     * Reads the value for app_cover_install from the data table, returning null when no row
     * exists.
     */
    private static String coverInstallFlag() {
        File file = AppHost.context().getDatabasePath("jsb.sqlite");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT value FROM data WHERE key = ?", new String[]{"app_cover_install"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void handshakeDeliversTheLaunchUriEscapedAndNothingBeforeIt() {
        AppHost.start(AppHost.launchIntent().setData(Uri.parse("game://open?name=o'neil")));
        // A script sent before the handshake must not reach the engine.
        NativeUtil.callJs("cc.early()");
        assertEquals(Collections.emptyList(), scripts());

        NativeUtil.wegame_initJsFinish();

        // The single quote in the URI arrives escaped as \' inside the JS string literal, and
        // cc.early() was dropped rather than queued.
        assertEquals(Collections.singletonList("cc.onAppLaunchData('game://open?name=o\\'neil')"), scripts());
    }

    @Test
    public void deepLinkWhileRunningReachesTheScript() {
        ActivityController<MainActivity> controller = AppHost.start();
        // The handshake comes first, so the new intent's data can be delivered at once.
        NativeUtil.wegame_initJsFinish();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://room/7")));

        assertEquals(Collections.singletonList("cc.onAppLaunchData('game://room/7')"), scripts());
    }

    @Test
    public void layoutReportsKeyboardHeight() {
        MainActivity activity = AppHost.start().get();
        NativeUtil.wegame_initJsFinish();
        View decorView = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        // The expected keyboard height is the decor view's height minus the bottom of its visible
        // frame, measured before the layout pass.
        decorView.getWindowVisibleDisplayFrame(visible);

        decorView.getViewTreeObserver().dispatchOnGlobalLayout();

        assertTrue(scripts().contains(String.format("cc.onKeyboardHeightChanged(%d, %d)",
                decorView.getHeight() - visible.bottom, decorView.getHeight())));
    }

    @Test
    public void clipboardAndPreferencesKeepWhatTheScriptGives() {
        AppHost.start();

        NativeUtil.wegame_copyText("room 7");
        NativeUtil.wegame_saveStringToPreference("nickname", "ace");

        assertEquals("room 7", NativeUtil.wegame_getClipboardText());
        assertEquals("ace", NativeUtil.wegame_getStringFromPreference("nickname"));
        // A key never stored reads as the empty string, not null.
        assertEquals("", NativeUtil.wegame_getStringFromPreference("unknown"));
    }

    @Test
    public void shareOpensTheChooserAndReportsItsResult() {
        MainActivity activity = AppHost.start().get();
        NativeUtil.wegame_initJsFinish();

        // The prefix and the link are joined in that order into the share text.
        NativeUtil.wegame_systemShareLink("https://game.test/i/7", "Join me: ");

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me: https://game.test/i/7", send.getStringExtra(Intent.EXTRA_TEXT));
        // A result asked for across a new task comes back cancelled at once.
        assertEquals(0, (chooser.intent.getFlags() | send.getFlags()) & Intent.FLAG_ACTIVITY_NEW_TASK);
        // A cancelled chooser reports 0, the value of RESULT_CANCELED.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList("cc.onSystemShareResult(0)"), scripts());
    }

    @Test
    public void orientationFollowsTheScript() {
        MainActivity activity = AppHost.start().get();
        // The script's values 0 to 3 map in order to portrait, landscape, sensor landscape and
        // sensor portrait.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT};
        // Starting from unspecified makes the first request a real change.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        for (int i = 0; i < 4; i++) {
            assertTrue(NativeUtil.wegame_setScreenOrientation(i));
            // scripts() idles the main looper, so an orientation change posted there takes effect
            // before the check.
            scripts();
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
        // Asking again for the orientation already in force returns false.
        assertFalse(NativeUtil.wegame_setScreenOrientation(3));
    }

    @Test
    public void downloadedPictureIsAddedToTheGallery() throws Exception {
        MainActivity activity = AppHost.start().get();
        File picture = new File(NativeUtil.wegame_getDownloadPath(), "shot.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The first image inserted into the media store gets this URI, so the copied bytes land in
        // this stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/images/media/1"), copy);

        NativeUtil.wegame_addToMedia(picture.getPath());

        assertArrayEquals(new byte[]{1, 2, 3}, copy.toByteArray());

        ContentValues inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The picture is filed under Pictures/, and a later update clears IS_PENDING once the
        // bytes are written.
        assertEquals("Pictures/", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        ContentValues updated = shadowOf(activity.getContentResolver()).getUpdateStatements().get(0).getContentValues();
        assertEquals(Integer.valueOf(0), updated.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void pauseAndResumeReachWebViewAndSdksThenDestroyTearsAllDown() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        NativeUtil.wegame_openWEWebView("https://game.test/help");
        // Idling the looper here lets the web view be created before it is fetched.
        scripts();
        WEWebView webView = activity.getWEWebView();

        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // Adjust works on its own thread, so the test polls its verbose log, which AppHost enables
        // together with offline mode, for up to about ten seconds.
        AppHost.await(() -> AppHost.logs("Adjust").contains("Subsession end"));
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        AppHost.await(() -> AppHost.logs("Adjust").contains("Subsession start"));

        // A full teardown must pause the web view and destroy it, unregister the network callback
        // and detach every CommandObservable observer.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // getObservable may build a fresh instance if the map was cleared; either way it must have
        // no observers.
        assertEquals(0, ObservableManager.getInstance().getObservable(CommandObservable.class).countObservers());
    }

    @Test
    public void backButtonWithoutOverlayLeavesTheGame() {
        MainActivity activity = AppHost.start().get();

        // With no overlay open, the back button finishes the activity.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAppsAreFoundLaunchedAndOpened() {
        MainActivity activity = AppHost.start().get();
        PackageInfo friend = new PackageInfo();
        friend.packageName = "friend.app";
        friend.applicationInfo = new ApplicationInfo();
        friend.applicationInfo.packageName = "friend.app";
        shadowOf(activity.getPackageManager()).installPackage(friend);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "friend.app";
        main.activityInfo.name = "friend.app.Main";
        // A launcher entry for the package is what lets its launch intent resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("friend.app"), main);

        assertTrue(NativeUtil.wegame_isAppInstalled("friend.app"));
        assertFalse(NativeUtil.wegame_isAppInstalled("gone.app"));
        NativeUtil.wegame_launchApp("friend.app");
        // Launching an app that is not installed starts nothing, so the next started activity is
        // the friend's.
        NativeUtil.wegame_launchApp("gone.app");
        assertEquals("friend.app.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // For an installed package, the app link opens with the package set on the intent.
        NativeUtil.wegame_openUrlByApp("friend://room/7", "friend.app", "https://friend.test/room/7");
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("friend://room/7", inApp.getDataString());
        assertEquals("friend.app", inApp.getPackage());
        // For a missing package, the web URL opens with no package, so any browser can handle it.
        NativeUtil.wegame_openUrlByApp("gone://room/7", "gone.app", "https://gone.test/room/7");
        Intent inBrowser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://gone.test/room/7", inBrowser.getDataString());
        assertEquals(null, inBrowser.getPackage());

        NativeUtil.wegame_nativeLog("boot", "ok");
        // The two arguments are joined with "--" and logged under the NativeUtil tag.
        assertTrue(AppHost.logs("NativeUtil").contains("boot--ok"));
    }
}
