package org.cocos2dx.javascript.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.javascript.R;
import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.observable.CommandObservable;
import org.cocos2dx.javascript.observable.ObservableManager;
import org.cocos2dx.javascript.util.AbstractNotification;
import org.cocos2dx.javascript.util.AppConfigUtils;
import org.json.JSONObject;

/**
 * Local push notifications. A tap opens MainActivity with the extra "pushInfoStr", the push's
 * values as JSON; the click is kept until reportTrack logs it.
 */
public class NotificationHelper extends AbstractNotification {
    private static final String TAG = "NotificationHelper";
    private static final String CHANNEL_ID = "push";
    private static final String KEY_TRACK_CLICK = "push_track_click";
    private static final String EVENT_PUSH_CLICK = "push_click";
    /**
     * Shared by all instances and starting at 0, so the first notification gets id 1; ids only
     * grow within a process.
     */
    private static final AtomicInteger sNextId = new AtomicInteger();

    private final Context mContext;

    public NotificationHelper(Context context) {
        // Keeps the application context, so the helper does not hold on to whichever context
        // created it.
        mContext = context.getApplicationContext();
    }

    @Override
    public void closePush() {
        // Cancels every notification this app has posted, not only the ones posted through this
        // class.
        getNotificationManager().cancelAll();
    }

    /**
     * The picture, when a URL is given, is loaded off the calling thread; the notification is
     * posted without it when it cannot be loaded.
     */
    @Override
    public void sendPushNewsWithValue(String pushType, String content, String pushImgUrl, String subtitle, String title) {
        final String pushInfo;
        try {
            // JSONObject.put with a null value removes the name, so any null argument is absent
            // from the JSON rather than stored as null.
            pushInfo = new JSONObject().put("pushType", pushType).put("content", content)
                    .put("pushImgUrl", pushImgUrl).put("subtitle", subtitle).put("title", title).toString();
        } catch (Exception e) {
            Log.e(TAG, "sendPushNewsWithValue error", e);
            return;
        }
        if (TextUtils.isEmpty(pushImgUrl)) {
            notify(pushInfo, content, subtitle, title, null);
            return;
        }
        // Opening the URL is blocking network I/O, which Android refuses on the main thread;
        // notify then runs on this new thread.
        new Thread(() -> notify(pushInfo, content, subtitle, title, loadPicture(pushImgUrl))).start();
    }

    private void notify(String pushInfo, String content, String subtitle, String title, Bitmap picture) {
        NotificationManager manager = getNotificationManager();
        // The same id serves as the notification id and the PendingIntent request code.
        int id = sNextId.incrementAndGet();
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("pushInfoStr", pushInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
        // pushInfoStr extra of an earlier, still-visible notification; the intent must also
        // declare its mutability on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating the same id again on each post keeps
            // the channel's existing settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setSubText(subtitle)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // picture is null when there was no URL, when the download failed, or when the bytes were
        // not an image.
        if (picture != null) {
            builder.setLargeIcon(picture).setStyle(new Notification.BigPictureStyle().bigPicture(picture));
        }
        manager.notify(id, builder.build());
    }

    private static Bitmap loadPicture(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream returns null for data it cannot decode, which leads to a text-only
            // notification rather than an error.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "loadPicture failed: " + url, e);
            return null;
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Overwrites any earlier click that has not been reported yet, so only the latest is kept; no
     * message is sent if the observable could not be created.
     */
    public static void saveTrackClick(Context context, String pushInfo) {
        AppConfigUtils.saveStringToPrefenence(context, KEY_TRACK_CLICK, pushInfo);
        CommandObservable observable = ObservableManager.getInstance().getObservable(CommandObservable.class);
        if (observable != null) {
            observable.setCommand("message://dispose_push_notification");
            observable.notifyChanged();
        }
    }

    /**
     * Logs the recorded click once as an analytics event with the push's values, then forgets it.
     */
    public static void reportTrack(Context context) {
        String pushInfo = AppConfigUtils.getStringFromPrefenence(context, KEY_TRACK_CLICK);
        // An empty string is both the default for a key that was never set and the value left
        // after a report, so either case logs nothing.
        if (TextUtils.isEmpty(pushInfo)) {
            return;
        }
        Bundle params = new Bundle();
        // If the stored text is not JSON, the constructor throws before any key is copied, and the
        // event is still logged, with no parameters.
        try {
            JSONObject json = new JSONObject(pushInfo);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is sent as a string; for example, {"pushType":"daily"} becomes the
                // parameter pushType="daily".
                params.putString(key, json.optString(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "reportTrack: click is not JSON: " + pushInfo, e);
        }
        FirebaseAnalytics.getInstance(context).logEvent(EVENT_PUSH_CLICK, params);
        // Clearing stores "" instead of removing the key, which getStringFromPrefenence reads back
        // the same way.
        AppConfigUtils.saveStringToPrefenence(context, KEY_TRACK_CLICK, "");
    }
}
