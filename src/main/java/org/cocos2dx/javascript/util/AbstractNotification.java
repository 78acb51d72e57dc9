package org.cocos2dx.javascript.util;

/**
 * What NativeUtil needs of the app's local notifications.
 */
public abstract class AbstractNotification {

    public abstract void closePush();

    public abstract void sendPushNewsWithValue(String pushType, String content, String pushImgUrl, String subtitle, String title);
}
