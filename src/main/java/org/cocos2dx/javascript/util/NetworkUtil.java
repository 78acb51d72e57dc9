/*
 * Maps DeviceUtil's network type name to a small integer. Once registered, it pushes that integer
 * to CommandMapObservable observers whenever any network becomes available or is lost. The single
 * callback lives in a static field, so registering again does nothing until unregister clears it.
 * Each post reads the current state instead of using the Network it is given.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.observable.CommandMapBean;
import org.cocos2dx.javascript.observable.CommandMapObservable;
import org.cocos2dx.javascript.observable.ObservableManager;

/**
 * The network state as the script knows it: 0 no network, 1 Wi-Fi, 2 mobile, 3 any other. While
 * registered, each change is posted as "message://network_state_changed" with {"state": n}.
 */
public class NetworkUtil {
    /**
     * Non-null exactly while a callback is registered, which makes register and unregister safe to
     * repeat.
     */
    private static ConnectivityManager.NetworkCallback sNetworkCallback;

    public static int getNetworkState(Context context) {
        switch (DeviceUtil.getNetworkTypeName(context)) {
            case "NONE":
                return 0;
            case "WIFI":
                return 1;
            case "MOBILE":
                return 2;
            // Any name other than the three listed, for example an ethernet or VPN type, maps to
            // 3.
            default:
                return 3;
        }
    }

    public static void register(Context context) {
        // The callback captures the application context, so it does not keep the calling activity
        // alive.
        final Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null || sNetworkCallback != null) {
            return;
        }
        sNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postNetworkState(appContext);
            }

            @Override
            public void onLost(Network network) {
                postNetworkState(appContext);
            }
        };
        // Callbacks come once per network, so one switch between Wi-Fi and mobile can post more
        // than once, each time with the state at that moment.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), sNetworkCallback);
    }

    public static void unregister(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && sNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(sNetworkCallback);
        }
        // Cleared even when no manager was found, so a later register is not blocked.
        sNetworkCallback = null;
    }

    private static void postNetworkState(Context context) {
        Map<String, Object> map = new HashMap<>();
        // On Wi-Fi, for example, the map is {"state": 1}.
        map.put("state", getNetworkState(context));
        CommandMapObservable observable = ObservableManager.getInstance().getObservable(CommandMapObservable.class);
        if (observable != null) {
            observable.setCommand(new CommandMapBean("message://network_state_changed", map));
            observable.notifyChanged();
        }
    }
}
