/*
 * Keeps a process-wide map from each Observable subclass to a single instance created on first
 * request, so producers and observers that ask for the same class share it. Both methods lock the
 * singleton. After clearAllObservable, observers are detached and the next getObservable builds a
 * fresh instance with no observers.
 */
package org.cocos2dx.javascript.observable;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Holds one observable of each class, created on first use.
 */
public class ObservableManager {
    private static final ObservableManager sInstance = new ObservableManager();

    private final Map<Class<?>, Observable> mObservables = new HashMap<>();

    public static ObservableManager getInstance() {
        return sInstance;
    }

    public synchronized <T extends Observable> T getObservable(Class<T> clazz) {
        Observable observable = mObservables.get(clazz);
        if (observable == null) {
            try {
                // This needs an accessible no-argument constructor; on failure null is returned
                // and nothing is cached, so a later call tries again.
                observable = clazz.newInstance();
            } catch (Exception e) {
                return null;
            }
            mObservables.put(clazz, observable);
        }
        return clazz.cast(observable);
    }

    public synchronized void clearAllObservable() {
        for (Observable observable : mObservables.values()) {
            observable.deleteObservers();
        }
        mObservables.clear();
    }
}
