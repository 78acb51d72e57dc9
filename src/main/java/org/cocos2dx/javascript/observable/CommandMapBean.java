/*
 * Pairs a command URI with a map of values; both fields are public and mutable.
 */
package org.cocos2dx.javascript.observable;

import java.util.Map;

public class CommandMapBean {
    public String command;
    public Map<String, Object> object;

    public CommandMapBean(String command, Map<String, Object> object) {
        this.command = command;
        this.object = object;
    }
}
