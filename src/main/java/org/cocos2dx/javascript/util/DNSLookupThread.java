package org.cocos2dx.javascript.util;

import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Looks up a host name within the timeout, then runs its runnable. getIP() is the address found,
 * or "" when the lookup failed or timed out.
 */
public class DNSLookupThread extends Thread {
    private final String mHostname;
    private final int mTimeout;
    private Runnable mRunnable;
    private volatile String mIP = "";

    public DNSLookupThread(String hostname, int timeout) {
        mHostname = hostname;
        mTimeout = timeout;
    }

    public void setRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    public String getIP() {
        return mIP;
    }

    @Override
    public void run() {
        FutureTask<String> lookup = new FutureTask<>(() -> InetAddress.getByName(mHostname).getHostAddress());
        Thread lookupThread = new Thread(lookup);
        lookupThread.setDaemon(true);
        lookupThread.start();
        try {
            mIP = lookup.get(mTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            lookup.cancel(true);
            mIP = "";
        }
        if (mRunnable != null) {
            mRunnable.run();
        }
    }
}
