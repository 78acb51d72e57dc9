package org.cocos2dx.javascript.util;

import java.util.UUID;

public class GameIDUtil {

    /**
     * A random id of the given length, made of hex digits from random UUIDs.
     */
    public static String createUUIDString(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, length);
    }
}
