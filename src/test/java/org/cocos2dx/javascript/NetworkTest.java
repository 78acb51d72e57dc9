/*
 * Checks under Robolectric how the native bridge reports the network to the game script. It covers
 * the state code the getter returns for each transport, the script call made when a network is
 * lost, and DNS lookups that answer asynchronously. Each test sets shadowed system state through
 * AppHost.context(), so the code under test reads that state from the same services. stop() shuts
 * the host down after every test.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppHost.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Collections;

import org.cocos2dx.javascript.util.NativeUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @After
    public void stop() {
        AppHost.stop();
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(AppHost.context().getSystemService(ConnectivityManager.class));
    }

    /**
     * Replaces the capabilities of the currently active network with ones holding only the given
     * transport. The next state query therefore sees that transport alone, and one test can step
     * through several transports in turn.
     */
    private static void useTransport(int transport) {
        ConnectivityManager manager = AppHost.context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        connectivity().setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test
    public void stateNamesWifiMobileOtherAndNone() {
        AppHost.start();

        // The codes traced by the asserts below are Wi-Fi "1", cellular "2", any other transport
        // (here Ethernet) "3", and no connection at all "0".
        useTransport(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("1", NativeUtil.wegame_getNetworkState());
        useTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("2", NativeUtil.wegame_getNetworkState());
        useTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("3", NativeUtil.wegame_getNetworkState());
        // Clearing both the default-network flag and the active network info leaves no connection
        // for the getter to find.
        connectivity().setDefaultNetworkActive(false);
        connectivity().setActiveNetworkInfo(null);
        assertEquals("0", NativeUtil.wegame_getNetworkState());
    }

    @Test
    public void aChangeOfNetworkReachesTheScript() {
        AppHost.start();
        // Marks the script as loaded before the network change that is expected to reach it.
        NativeUtil.wegame_initJsFinish();
        Network lost = AppHost.context().getSystemService(ConnectivityManager.class).getActiveNetwork();
        // The info is cleared before the callbacks fire, so the state they report is "no network",
        // which gives the 0 in the script call.
        connectivity().setActiveNetworkInfo(null);

        // Every registered callback gets onLost, as the system would deliver it. Together they
        // must still produce exactly one script call.
        for (ConnectivityManager.NetworkCallback callback : connectivity().getNetworkCallbacks()) {
            callback.onLost(lost);
        }

        assertEquals(Collections.singletonList("cc.onNetworkStateChanged(0)"), scripts());
    }

    @Test
    public void dnsLookupAnswersWithTheAddressOrNothing() throws Exception {
        AppHost.start();
        NativeUtil.wegame_initJsFinish();

        // The empty host makes no script call. The other two make one call each, so waiting for a
        // count of 2 covers all three.
        NativeUtil.wegame_dnsLookup("", 2000);
        NativeUtil.wegame_dnsLookup("localhost", 2000);
        NativeUtil.wegame_dnsLookup("no-such-host.invalid", 2000);

        // The answers come back asynchronously, so the code waits for the count first. A failed
        // lookup still answers, with an empty address.
        AppHost.await(() -> scripts().size() == 2);
        assertTrue(scripts().contains("cc.onDnsLookup('localhost', '127.0.0.1')"));
        assertTrue(scripts().contains("cc.onDnsLookup('no-such-host.invalid', '')"));
    }
}
