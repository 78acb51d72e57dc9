package org.cocos2dx.javascript.observable;

import java.util.Observable;

/**
 * Carries a command URI such as "message://init_js_finish" to its observers.
 */
public class CommandObservable extends Observable {
    private String mCommand;

    public void setCommand(String command) {
        mCommand = command;
    }

    public void notifyChanged() {
        setChanged();
        notifyObservers(mCommand);
    }
}
