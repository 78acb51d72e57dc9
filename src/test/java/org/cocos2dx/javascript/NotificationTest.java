/*
 * Checks local push notifications built by the native bridge. It covers that they are posted with
 * their title and text, that a tap delivers the intent back into MainActivity and on to the
 * script, and that closing the push logs a single click report and empties the tray. It also
 * checks that a picture is attached only when it loads and that Firebase events need a name. Click
 * reports are read back from the FirebaseAnalytics log, which clickEvents() filters down to
 * push_click entries.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppHost.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.util.NativeUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @After
    public void stop() {
        AppHost.stop();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(AppHost.context().getSystemService(NotificationManager.class));
    }

    /**
     * Keeps only the push_click lines; removeIf edits the list that logs() returned in place.
     */
    private static List<String> clickEvents() {
        List<String> events = AppHost.logs("FirebaseAnalytics");
        events.removeIf(event -> !event.startsWith("logEvent: push_click"));
        return events;
    }

    @Test
    public void pushIsShownItsTapReachesTheScriptAndClosePushReportsItOnce() {
        ActivityController<MainActivity> controller = AppHost.start();
        NativeUtil.wegame_initJsFinish();

        NativeUtil.wegame_sendPushNewsWithValue("daily", "Your reward is ready", "", "Day 3", "Reward");
        NativeUtil.wegame_sendPushNewsWithValue("raid", "The boss is back", "", "", "Raid");

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(2, shown.size());
        // The code does not rely on posting order: it picks the notification titled Reward by its
        // title, whichever index it holds.
        Notification reward = shown.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Reward") ? shown.get(0) : shown.get(1);
        assertEquals("Your reward is ready", reward.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent is what the notification's pending intent would launch. Passing it to
        // newIntent replays the tap on the already running activity.
        Intent tap = shadowOf(reward.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertEquals(Collections.singletonList("cc.onNativeDisposePushNotification()"), scripts());

        // The second call finds nothing left to report. As a result, exactly one push_click is
        // logged, carrying the tapped push's title and type, and the tray ends up empty.
        NativeUtil.wegame_closePush();
        NativeUtil.wegame_closePush();

        assertEquals(1, clickEvents().size());
        assertTrue(clickEvents().get(0).contains("title=Reward"));
        assertTrue(clickEvents().get(0).contains("pushType=daily"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void startWithAnEmptyPushInfoRecordsNoClick() {
        // An empty pushInfoStr in the launch intent counts as no push, so closing afterwards logs
        // no click.
        AppHost.start(AppHost.launchIntent().putExtra("pushInfoStr", ""));

        NativeUtil.wegame_closePush();

        assertEquals(Collections.emptyList(), clickEvents());
    }

    @Test
    public void pictureIsShownWhenItLoadsAndLeftOutWhenItDoesNot() throws Exception {
        AppHost.start();
        // A real drawable from the project, given as a file URI, is expected to load. The missing
        // file fails to load, and that notification is still posted, only without a large icon.
        String picture = new File("src/main/res/drawable/float_menu_reload.png").toURI().toString();

        NativeUtil.wegame_sendPushNewsWithValue("news", "With a picture", picture, "", "Picture");
        NativeUtil.wegame_sendPushNewsWithValue("news", "Without a picture", "file:///missing.png", "", "Plain");

        // Pictures load asynchronously, so the code waits until both notifications are posted
        // before checking their icons.
        AppHost.await(() -> notifications().size() == 2);
        for (Notification notification : notifications().getAllNotifications()) {
            if (notification.extras.getString(Notification.EXTRA_TITLE).equals("Picture")) {
                assertNotNull(notification.getLargeIcon());
            } else {
                assertNull(notification.getLargeIcon());
            }
        }
    }

    @Test
    public void firebaseEventIsLoggedOnlyWithAName() {
        AppHost.start();

        // The empty name is dropped. The named event is logged once with no parameters, which the
        // log shows as null.
        NativeUtil.wegame_trackEventFirebase("");
        NativeUtil.wegame_trackEventFirebase("level_up");

        assertEquals(Arrays.asList("logEvent: level_up null"), AppHost.logs("FirebaseAnalytics"));
    }
}
