package org.cocos2dx.javascript.observable;

import java.util.Observable;

/**
 * Carries a command URI with its values, as a CommandMapBean, to its observers.
 */
public class CommandMapObservable extends Observable {
    private CommandMapBean mCommand;

    public void setCommand(CommandMapBean command) {
        mCommand = command;
    }

    public void notifyChanged() {
        setChanged();
        notifyObservers(mCommand);
    }
}
